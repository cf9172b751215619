package com.talbelix.preview;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.core.widget.TextViewCompat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the welcome and home screens from cached responses. Every home control is gated on the
 * busy flags.
 */
final class LiveFeatures {
    final PreviewActivity a;
    final PreviewState s;
    final CustomerVolume customerVolume;
    final PhoneParity parity;
    final Map<String, JSONObject> cache = new HashMap<>();
    final Handler timer = new Handler(Looper.getMainLooper());
    boolean busy;

    boolean imageBusy;
    void welcome(String registrationSession) {
        a.title(t("عالم التداول، بين يديك.", "Your trading. In focus."), t("حساباتك ومحفظتك، بتجربة أوضح.", "Your accounts and wallet, one clear experience."));
        FrameLayout hero = new FrameLayout(a);
        hero.setBackground(a.shape(0xff0b101b, 26, 0));
        hero.addView(new BrandArt(a, true, 0xffd2d7de), new FrameLayout.LayoutParams(-1, -1));
        ImageView logo = new ImageView(a);
        logo.setImageResource(com.talbelix.portal.R.drawable.als_logo);
        hero.addView(logo, new FrameLayout.LayoutParams(a.dp(155), a.dp(155), Gravity.CENTER));
        // A zero height with weight 1 lets the hero take whatever the buttons below leave.
        a.body.addView(hero, new LinearLayout.LayoutParams(-1, 0, 1));
        gap();
        button("تسجيل الدخول الآمن", "Secure sign-in", "login", () -> beginLogin(false));
        button("إنشاء حساب", "Create account", "register", () -> beginLogin(true));
        LinearLayout row = a.row();
        a.weighted(row, a.button("العربية / English", null, false, "language", () -> {
            s.arabic = !s.arabic;
            // The choice is saved before redraw so it survives a restart.
            a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("arabic", s.arabic).apply();
            redraw();
        }), 48);
        // The path follows the current language, either "ar" or "en".
        a.weighted(row, a.button(t("موقعنا والتواصل", "Website & contact"), null, false, "website", () -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://brokerage.example/".concat(s.arabic ? "ar" : "en"))))), 48);
        a.add(a.body, row, 48);
    }

    View homeSurface(LinearLayout box, boolean accent, int radius) {
        GradientDrawable fill = a.shape(a.surface, radius, accent ? a.gold : a.line);
        fill.setOrientation(GradientDrawable.Orientation.TL_BR);
        fill.setColors(s.dark
                ? new int[]{0xff2b374a, 0xff1b2535, 0xff182232}
                : new int[]{0xfffeffff, 0xffedf3f9, 0xffe5edf5});
        box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22d2d7de), fill, null));
        return box;
    }

    void homeAction(View view, String action, String title, Runnable clicked) {
        view.setTag(action);
        view.setContentDescription(title);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            // Every home control ignores taps while busy or imageBusy, so an in-flight request
            // cannot be doubled.
            if (busy || imageBusy) return;
            v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            clicked.run();
        });
    }

    /** Home button; deposit, withdraw and transfer get the metal style. */
    View homeButton(String label, String icon, String action, boolean ghost, Runnable clicked) {
        LinearLayout box = a.row();
        box.setGravity(Gravity.CENTER);
        box.setPadding(a.dp(9), 0, a.dp(9), 0);
        homeSurface(box, ghost, 16);
        // The primary style depends only on the action string. It replaces the background
        // homeSurface just set, so the ghost flag has no visible border for these three.
        boolean primary = action.equals("deposit") || action.equals("withdraw") || action.equals("transfer");
        if (primary) {
            box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x229bb7dd),
                    a.metal(16), null));
        }
        if (icon != null) {
            box.addView(new LineIcon(a, icon, primary ? (s.dark ? 0xff7d6336 : 0xffdfc798) : a.gold),
                    new LinearLayout.LayoutParams(
                            a.dp(18), a.dp(18)));
            box.addView(new View(a), new LinearLayout.LayoutParams(a.dp(6), 1));
        }
        TextView text = a.text(label, 12, primary ? (s.dark ? 0xff1c2a40 : 0xfff0f5ff) : (ghost ? a.gold : a.ink), true);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(text, new LinearLayout.LayoutParams(-2, -1));
        homeAction(box, action, label, clicked);
        return box;
    }

    /**
     * Feature tile. Below 76dp the padding and icon shrink; below 96dp the
     * subtitle is left out.
     */
    View homeTile(String title, String subtitle, String icon, String action, int tileHeight) {
        LinearLayout tile = a.column();
        // Short tiles trade padding for text room. Below 76 the vertical padding drops to 8dp.
        int padding = tileHeight < 76 ? 8 : 12;
        tile.setPadding(a.dp(12), a.dp(padding), a.dp(12), a.dp(padding));
        homeSurface(tile, false, 20);
        int iconSize = tileHeight < 76 ? 20 : 24;
        tile.addView(new LineIcon(a, icon, a.gold), new LinearLayout.LayoutParams(a.dp(iconSize), a.dp(iconSize)));
        a.fill(tile);
        TextView heading = a.text(title, 14, a.ink, true);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        a.add(tile, heading, 23);
        if (tileHeight >= 96) {
            TextView detail = a.text(subtitle, 11, a.muted, false);
            detail.setMaxLines(1);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            a.add(tile, detail, 20);
        }
        homeAction(tile, action, title, () -> go(action));
        return tile;
    }

    void maybeShowKycRejection(JSONObject data) {
        String reviewedAt = data.optString("kycReviewedAt");
        String email = LiveModel.obj(data, "profile").optString("email");
        String key = "kyc-rejection:" + email;
        // The rejection screen opens once per review: the stored timestamp is keyed by email, so a
        // new kycReviewedAt or another account shows it again. An empty timestamp never triggers
        // it.
        if (!data.optString("kycStatus").equals("rejected") || reviewedAt.isEmpty() || reviewedAt.equals(a.getPreferences(Context.MODE_PRIVATE).getString(key, ""))) return;
        // The timestamp is stored before the post, so it counts as seen even if the posted check
        // below skips navigation.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString(key, reviewedAt).apply();
        // Posting defers navigation until after the current build. It then runs only if the user
        // is still on home and not busy, and clears both stored images first so verification
        // starts empty.
        timer.post(() -> {
            if (s.screen.equals("home") && !busy) {
                put("identityImage", "");
                put("addressImage", "");
                go("verification");
            }
        });
    }

    void home() {
        JSONObject profileData = profile();
        JSONObject profile = LiveModel.obj(profileData, "profile");
        JSONObject status = state();
        JSONObject allocation = trading();
        JSONObject agencyData = get("ib-balance", "/api/ib/balance-summary");
        JSONObject ibStatus = LiveModel.obj(get("ib", "/api/ib"), "request");
        maybeShowKycRejection(profileData);

        boolean compact = a.bodyHeight < 570;
        boolean verified = LiveModel.verified(profileData);
        // The agency entry counts as a partner if either the balance summary or an approved
        // request says so.
        boolean partner = agencyData.optBoolean("partner") || "approved".equals(ibStatus.optString("status"));

        int gap = compact ? 6 : 8;
        int header = compact ? 64 : 76;
        int segmented = compact ? 38 : 42;
        int balance = compact ? 92 : 114;
        int actions = compact ? 44 : 48;
        int support = compact ? 36 : 40;
        // The two tile rows share what is left after the fixed rows and seven gaps, clamped to
        // 60..112. For example, a compact body of 500 gives (500 - 18 - 64 - 38 - 92 - 44 - 36 -
        // 42) / 2 = 83. That keeps the 12dp padding but drops the subtitle. A body of 700 or more
        // hits the 112 cap.
        int tileHeight = Math.max(60, Math.min(112, (a.bodyHeight - 18 - header - segmented - balance - actions - support - 7 * gap) / 2));

        LinearLayout hero = a.row();
        LinearLayout identity = a.column();
        a.add(identity, a.text(t("أهلاً بك،", "Welcome back,"), 12, a.muted, false), 20);
        // A blank or whitespace-only first name falls back to "name", then to a generic greeting.
        String firstName = profile.optString("firstName").trim();
        if (firstName.isEmpty()) {
            firstName = profile.optString("name", t("عزيزي العميل", "Dear client"));
        }
        TextView name = a.text(firstName, compact ? 21 : 25, a.ink, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        a.add(identity, name, compact ? 24 : 31);
        TextView verification = a.text((verified ? "✓ " : "◇ ") + LiveModel.identityStatus(profileData, s.arabic), 11, verified ? a.green : a.gold, true);
        verification.setTag("verification-badge");
        verification.setMaxLines(1);
        verification.setEllipsize(TextUtils.TruncateAt.END);
        verification.setContentDescription(LiveModel.identityStatus(profileData, s.arabic));
        verification.setClickable(true);
        verification.setFocusable(true);
        verification.setOnClickListener(v -> go("verification"));
        a.add(identity, verification, compact ? 20 : 25);
        hero.addView(identity, new LinearLayout.LayoutParams(0, -1, 1));

        String ibText = t(partner ? "لوحة الوكالة" : "كن وكيلًا IB", partner ? "Agency" : "Become an IB");
        LinearLayout agency = a.column();
        agency.setGravity(Gravity.CENTER);
        homeSurface(agency, true, 18);
        agency.addView(new LineIcon(a, "ib", a.gold), new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
        TextView agencyText = a.text(ibText, 11, a.gold, true);
        agencyText.setGravity(Gravity.CENTER);
        a.add(agency, agencyText, 24);
        // The destination is fixed when home is built and changes only on the next redraw.
        homeAction(agency, "home-ib-request", ibText, () -> go(partner ? "ib-hub" : "ib-request"));
        LinearLayout.LayoutParams agencyParams = new LinearLayout.LayoutParams(a.dp(105), a.dp(compact ? 57 : 64));
        agencyParams.setMarginStart(a.dp(8));
        hero.addView(agency, agencyParams);
        a.add(a.body, hero, header);
        a.gap(a.body, gap);

        LinearLayout utilities = a.row();
        // The label leads with the language the user would switch to.
        a.weighted(utilities, homeButton(t("English · اللغة", "العربية · Language"), "globe", "home-language", true, this::changeLanguage), segmented);
        a.weighted(utilities, homeButton(t("الأخبار ★★★", "News ★★★"), "book", "home-news", true, () -> go("news")), segmented);
        a.add(a.body, utilities, segmented);
        a.gap(a.body, gap);

        Long total = LiveModel.totalCents(status, allocation, agencyData);
        // A non-null total is not enough. The dash stays until all three cache entries exist, so a
        // total appears only once every source is cached.
        boolean totalReady = cache.containsKey("lab") && cache.containsKey("trading") && cache.containsKey("ib-balance") && total != null;
        LinearLayout balanceRow = a.row();
        LinearLayout totalPanel = a.column();
        totalPanel.setPadding(a.dp(12), a.dp(compact ? 7 : 11), a.dp(12), a.dp(compact ? 7 : 11));
        homeSurface(totalPanel, true, 22);
        a.add(totalPanel, a.text(t("إجمالي الرصيد · USD", "Total balance · USD"), 10, a.muted, false), 20);
        TextView totalValue = a.text(totalReady ? a.money(total) : "—", compact ? 23 : 27, a.ink, true);
        totalValue.setTag("home-total-balance");
        totalValue.setMaxLines(1);
        // An amount forced left-to-right keeps its sign and digits in order on the Arabic layout.
        totalValue.setTextDirection(View.TEXT_DIRECTION_LTR);
        // With one line, long amounts shrink from the full size down to 16sp instead of being cut
        // off.
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(totalValue, 16, compact ? 23 : 27, 1, TypedValue.COMPLEX_UNIT_SP);
        a.add(totalPanel, totalValue, compact ? 33 : 41);
        // The wallet line waits for the same "lab" entry the total needs.
        a.add(totalPanel, a.text(t("المحفظة ", "Wallet ") + (cache.containsKey("lab") ? a.money(wallet(status)) : "—"), 11, a.muted, false), 24);
        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(0, -1, 1.08f);
        totalParams.setMarginEnd(a.dp(gap));
        balanceRow.addView(totalPanel, totalParams);

        LinearLayout storePanel = a.column();
        LinearLayout tradedPanel = a.column();
        tradedPanel.setPadding(a.dp(8), a.dp(5), a.dp(8), a.dp(5));
        homeSurface(tradedPanel, true, 17);
        String lotsTitle;
        // A failure takes precedence over pending or busy. After a failure, a previously known
        // value is labelled as the last total rather than hidden.
        if (customerVolume.failed) {
            lotsTitle = customerVolume.hasValue()
                    ? t("اللوتات · آخر عدد", "Lots · last total")
                    : t("تعذّر التحديث", "Update unavailable");
        } else if (customerVolume.pending || customerVolume.busy) {
            lotsTitle = t("اللوتات · جارٍ التحديث", "Lots · updating");
        } else {
            lotsTitle = t("اللوتات المتداولة", "Traded lots");
        }
        TextView tradedLotsTitle = a.text(lotsTitle,
                10, a.muted, false);
        tradedLotsTitle.setTag("home-lots-status");
        tradedLotsTitle.setGravity(Gravity.CENTER);
        a.add(tradedPanel, tradedLotsTitle, 20);
        JSONObject volume = get("volume", "/api/volume?live=1");
        // A missing or non-numeric "lots" becomes NaN and shows a dash. US symbols keep the
        // separators the same in both languages: 1234.5 shows "1,234.50" and 2.125 shows "2.125".
        double lotsValue = volume.optDouble("lots", Double.NaN);
        String lots = Double.isFinite(lotsValue)
                ? new DecimalFormat("#,##0.00##", DecimalFormatSymbols.getInstance(Locale.US)).format(lotsValue)
                : "—";
        TextView lotsText = a.text(lots, compact ? 18 : 23, a.ink, true);
        lotsText.setGravity(Gravity.CENTER);
        lotsText.setTag("home-traded-lots");
        a.add(tradedPanel, lotsText, compact ? 24 : 32);
        int storeHeight = compact ? 32 : 38;
        storePanel.addView(tradedPanel, new LinearLayout.LayoutParams(-1, 0, 1));
        a.gap(storePanel, gap);
        a.add(storePanel, homeButton(t("متجر ALS", "ALS Store"), "gift", "home-store", true, () -> go("store")), storeHeight);
        LinearLayout.LayoutParams storeParams = new LinearLayout.LayoutParams(0, -1, 1);
        balanceRow.addView(storePanel, storeParams);
        a.add(a.body, balanceRow, balance);
        a.gap(a.body, gap);

        LinearLayout primary = a.row();
        a.weighted(primary, homeButton(t("إيداع", "Deposit"), "in", "deposit", false, () -> go("deposit")), actions);
        a.weighted(primary, homeButton(t("سحب", "Withdraw"), "out", "withdraw", false, () -> go("withdraw")), actions);
        a.weighted(primary, homeButton(t("نقل", "Transfer"), "transfer", "transfer", false, () -> go("transfer")), actions);
        a.add(a.body, primary, actions);
        a.gap(a.body, gap);

        String[] tiles = {t("حساباتي", "My accounts"), t("الصفقات", "Positions"), t("تحليلات الوكيل", "Partner insights"), t("الدعم", "Support")};
        String[] details = {t("إدارة حسابات التداول", "Manage trading accounts"), t("مفتوحة ومعلّقة", "Open & pending"), t("رؤى وأفكار جديدة", "Fresh perspectives"), t("نحن هنا لمساعدتك", "Here to help")};
        String[] tileIcons = {"wallet", "markets", "book", "support"};
        String[] tileActions = {"accounts", "positions", "ib-feed", "support"};
        // These four arrays are read by the same index into a 2×2 grid, so they must stay the same
        // length and order.
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            LinearLayout rowBox = a.row();
            for (int column = 0; column < 2; column++) {
                int tileIndex = rowIndex * 2 + column;
                a.weighted(rowBox, homeTile(tiles[tileIndex], details[tileIndex], tileIcons[tileIndex], tileActions[tileIndex], tileHeight), tileHeight);
            }
            a.add(a.body, rowBox, tileHeight);
            a.gap(a.body, gap);
        }

        a.add(a.body, homeButton(t("متابعة طلباتي", "Track my requests"), "history", "requests", false, () -> go("requests")), support);
        a.fill(a.body);
    }

    void profileScreen() {
        parity.profile();
    }

    /**
     * This sums the amounts of postings whose account is exactly "wallet" and ignores other
     * accounts and null entries. No postings gives 0. For example, wallet -200 plus fees +200
     * gives -200.
     */
    static long walletEntryDelta(JSONObject entry) {
        long delta = 0;
        JSONArray postings = LiveModel.arr(entry, "postings");
        for (int i = 0; i < postings.length(); i++) {
            JSONObject posting = postings.optJSONObject(i);
            if (posting != null && posting.optString("account").equals("wallet")) delta += posting.optLong("amount");
        }
        return delta;
    }

}
