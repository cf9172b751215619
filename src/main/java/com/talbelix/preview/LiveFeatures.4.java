package com.talbelix.preview;

import android.app.AlertDialog;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.core.widget.TextViewCompat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.IntSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
    final PreviewActivity a;
    final PreviewState s;
    final PhoneParity parity;
    final Map<String, JSONObject> cache = new HashMap<>();
    final Map<String, String> failures = new HashMap<>();
    boolean busy;
    AlertDialog inputDialog;
    int walletScrollY;
    /**
     * Supplies the hour 0–23 that drives automatic dark mode. It can be replaced to control the
     * hour independently of the clock.
     */
    IntSupplier appearanceHour = () -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY);

    void wallet() {
        JSONObject state = state();
        // The wallet counts as loaded only once a "lab" response is cached. Until then the amounts
        // show "—" and the list shows a loading message.
        boolean loaded = cache.containsKey("lab");
        boolean small = a.compact();
        int block = small ? 6 : 8;
        a.add(a.body, a.text(t("محفظتك", "Your wallet"), small ? 23 : 27, a.ink, true), small ? 36 : 42); a.gap(a.body, block);
        LinearLayout hero = a.column(); hero.setPadding(a.dp(16), a.dp(small ? 10 : 14), a.dp(16), a.dp(small ? 10 : 14)); homeSurface(hero, true, 22);
        a.add(hero, a.text(t("الرصيد · USD", "Balance · USD"), 12, a.muted, false), 22);
        // Single line with auto-size from 20 sp up to 30 or 36 sp, so a long balance shrinks
        // instead of wrapping. LTR direction keeps the digits and sign in order under Arabic.
        TextView balance = a.text(loaded ? a.money(wallet(state)) : "—", small ? 30 : 36, a.ink, true); balance.setTag("wallet-balance"); balance.setMaxLines(1); balance.setTextDirection(View.TEXT_DIRECTION_LTR); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(balance, 20, small ? 30 : 36, 1, TypedValue.COMPLEX_UNIT_SP); a.add(hero, balance, small ? 43 : 50);
        // Reserved is derived as total minus available, e.g. a total of 10000 with 7500 available
        // shows 2500 reserved. Both cells show "—" until the "lab" cache entry exists.
        LinearLayout balanceGrid = a.row(); String[] balanceLabels = {t("متاح", "Available"), t("محجوز", "Reserved")}; long[] balanceValues = {walletAvailable(state), wallet(state) - walletAvailable(state)};
        // Each cell takes an equal share of the row. Index 0 is tagged as available and index 1 as
        // reserved.
        for (int index = 0; index < balanceLabels.length; index++) { LinearLayout cell = a.column(); a.add(cell, a.text(balanceLabels[index], 12, a.muted, false), 22); TextView value = a.text(loaded ? a.money(balanceValues[index]) : "—", 16, a.ink, true); value.setTag(index == 0 ? "wallet-available" : "wallet-reserved"); value.setTextDirection(View.TEXT_DIRECTION_LTR); a.add(cell, value, 26); balanceGrid.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
        a.add(hero, balanceGrid, 48); a.add(a.body, hero, small ? 137 : 158); a.gap(a.body, block);
        LinearLayout actions = a.row();
        a.weighted(actions, homeButton(t("إيداع", "Deposit"), "in", "deposit", false, () -> go("deposit")), 44); a.weighted(actions, homeButton(t("سحب", "Withdraw"), "out", "withdraw", false, () -> go("withdraw")), 44); a.weighted(actions, homeButton(t("نقل", "Transfer"), "transfer", "transfer", false, () -> go("transfer")), 44);
        a.add(a.body, actions, 44); a.gap(a.body, block);
        a.add(a.body, homeButton(t("متابعة طلبات الإيداع والسحب", "Deposit & withdrawal requests"), "history", "requests", false, () -> go("requests")), 42); a.gap(a.body, block);
        a.add(a.body, a.text(t("حركة المحفظة", "Wallet activity"), 17, a.ink, true), 30);
        // A recorded failure does not hide cached values. The notice is shown above whatever the
        // last cached state holds.
        if (failures.containsKey("lab")) a.add(a.body, a.text(t("نعرض آخر رصيد محفوظ؛ تعذر التحديث مؤقتًا.", "Showing the last saved balance; updates are temporarily unavailable."), 12, a.gold, false), -2);
        ScrollView entryScroll = new ScrollView(a); entryScroll.setTag("wallet-activity-scroll"); entryScroll.setFillViewport(false); LinearLayout entryList = a.column(); entryScroll.addView(entryList, new FrameLayout.LayoutParams(-1, -2)); int shown = 0;
        JSONArray entries = LiveModel.arr(state, "entries");
        // Newest entries first, at most 60 non-zero ones
        for (int index = entries.length() - 1; index >= 0 && shown < 60; index--) {
            JSONObject entry = entries.optJSONObject(index); long amount = walletEntryDelta(entry);
            // Zero-delta entries are skipped and do not count toward the 60-row limit, so up to 60
            // visible rows can come from further back in the list.
            int sign = amount < 0 ? -1 : amount == 0 ? 0 : 1; if (sign == 0) continue; shown++;
            LinearLayout row = a.column(); row.setTag("wallet-entry-" + entry.optString("id")); row.setPadding(a.dp(12), a.dp(9), a.dp(12), a.dp(9)); homeSurface(row, false, 16);
            LinearLayout top = a.row(); TextView title = a.text(t(sign > 0 ? "إضافة للمحفظة" : "خصم من المحفظة", sign > 0 ? "Wallet credit" : "Wallet debit"), 13, a.ink, true); top.addView(title, new LinearLayout.LayoutParams(0, a.dp(26), 1));
            TextView value = a.text(a.money(amount), 15, sign > 0 ? a.green : a.red, true); value.setTag("wallet-entry-amount-" + entry.optString("id")); value.setTextDirection(View.TEXT_DIRECTION_LTR); LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-2, a.dp(26)); valueParams.setMarginStart(a.dp(8)); top.addView(value, valueParams); a.add(row, top, 26);
            a.add(row, a.text(walletEntryTime(entry.optString("at")), 11, a.muted, false), 22);
            // Falls back to the entry id when there is no operationId. With neither, the reference
            // is an empty string.
            String reference = entry.optString("operationId", entry.optString("id")); TextView refText = a.text(reference, 10, a.muted, false); refText.setTextIsSelectable(true); refText.setTextDirection(View.TEXT_DIRECTION_LTR); a.add(row, refText, -2);
            homeAction(row, "wallet-entry-" + entry.optString("id"), title.getText() + " · " + value.getText(), () -> { LinearLayout box = a.column(); box.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8)); copyCard(box, t("المبلغ", "Amount"), a.money(amount)); copyCard(box, t("التاريخ", "Date"), walletEntryTime(entry.optString("at"))); copyCard(box, t("رقم العملية", "Reference"), reference); ScrollView scroll = new ScrollView(a); scroll.addView(box); dialog().setTitle(t("حركة المحفظة", "Wallet activity")).setView(scroll).setPositiveButton(t("رجوع", "Back"), null).show(); });
            a.add(entryList, row, -2); a.gap(entryList, block);
        }
        if (shown == 0) a.add(entryList, a.text(t(loaded ? "لا توجد حركة حتى الآن." : "جارٍ جلب حركة المحفظة…", loaded ? "No activity yet." : "Loading wallet activity…"), 13, a.muted, false), 42);
        // Height 0 with weight 1 gives the activity list whatever space is left in the body, so it
        // scrolls on its own while the balance and actions stay fixed above it.
        a.body.addView(entryScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Restore the previous scroll position and keep tracking it
        int saved = walletScrollY; entryScroll.post(() -> { entryScroll.scrollTo(0, saved); entryScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> walletScrollY = y); });
    }

    /**
     * Expects an ISO-8601 instant in UTC form and shows it in the device zone. Null, empty or
     * unparsable input is returned unchanged instead of failing the row.
     */
    String walletEntryTime(String value) {
        try {
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(s.arabic ? Locale.forLanguageTag("ar") : Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault()).format(Instant.parse(value));
        } catch (Exception ignored) {
            return value;
        }
    }

    void accountsScreen() { parity.accounts(); }

    void accountScreen() {
        JSONObject account = selectedAccount();
        a.title("MT5 · " + account.optString("login", "—"), account.optString("currency"));
        tile(t("التداول", "Trade"), "", "trade", "trade", () -> go("trade"));
        tile(t("الصفقات المفتوحة", "Open positions"), "", "trade", "positions", () -> go("positions"));
        tile(t("سجل التداول", "Trading history"), "", "history", "trade-history", () -> go("trade-history"));
        tile(t("معلومات الحساب", "Account details"), t("رقم الحساب والسيرفر", "Account number and server"), "document", "access", () -> accountAccess(false));
        a.fill(a.body);
    }

    void newAccount() {
        a.title(t("فتح حساب تداول", "Open trading account"), t("الإعدادات المعتمدة من الشركة", "Company account settings"));
        JSONObject trading = trading();
        a.info(t("السيرفر", "Server"), trading.optString("serverName", "—"));
        label(t("سيصدر رقم حسابك وكلمات مروره من الخادم ويصلك بريد بمعلوماته.", "The server will create your account and credentials and email the details."));
        a.fill(a.body);
        // The UUID is generated only after the user confirms, so every confirmation sends a
        // distinct id.
        button("فتح الحساب", "Create account", "create-account", () -> confirm(t("فتح حساب تداول", "Create trading account"), t("تأكيد إنشاء حساب حقيقي باسمك؟", "Create a real trading account in your name?"), () -> mutate("/api/trading", LiveModel.json("id", UUID.randomUUID().toString(), "kind", "create"), "accounts")));
    }

    void more() { parity.more(); }

    String appearanceMode() {
        // The stored mode is normalized on every read and defaults to "auto" when nothing is
        // saved.
        return AppearancePolicy.normalize(a.getPreferences(PreviewActivity.MODE_PRIVATE)
                .getString("appearance-mode", "auto"));
    }

    String appearanceTitle() {
        // Any mode other than "auto" or "dark" is labelled as always light.
        String mode = appearanceMode();
        return t("المظهر: ", "Appearance: ") + (mode.equals("auto")
                ? t("تلقائي حسب الوقت", "Automatic by time")
                : mode.equals("dark")
                ? t("ليلي دائمًا", "Always dark")
                : t("نهاري دائمًا", "Always light"));
    }

    String appearanceDetail() {
        return appearanceMode().equals("auto")
                ? t("نهاري ٧ صباحًا–٧ مساءً · حسب توقيت جهازك", "Light 7 AM–7 PM · Device local time")
                : t("التلقائي متوقف · اضغط للتغيير", "Automatic is off · Tap to change");
    }

    void setAppearance(String mode) {
        String normalized = AppearancePolicy.normalize(mode);
        // The dark flag is resolved from the current hour right away, so choosing "auto" takes
        // effect without waiting for the next sync. Both the mode and the resolved flag are saved.
        s.dark = AppearancePolicy.dark(normalized, appearanceHour.getAsInt());
        a.getPreferences(PreviewActivity.MODE_PRIVATE).edit()
                .putString("appearance-mode", normalized)
                .putBoolean("dark", s.dark)
                .apply();
        redraw();
    }

    void syncAppearance() {
        // While capturing, the theme stays as it is.
        if (a.captureMode) return;
        // The desired theme is recomputed on every call. A switch skipped while the user is busy
        // happens on a later call once the blocking conditions have cleared.
        boolean desired = AppearancePolicy.dark(appearanceMode(), appearanceHour.getAsInt());
        // Do not switch while the user is busy typing or in a dialog
        if (desired == s.dark || busy || a.keyboard
                || (inputDialog != null && inputDialog.isShowing())
                || a.stage.findFocus() instanceof EditText) return;
        s.dark = desired;
        redraw();
    }

    /**
     * Toggling always stores a fixed mode, so it turns automatic switching off.
     */
    void changeTheme() { setAppearance(s.dark ? "light" : "dark"); }

    void showAppearance() {
        String[] modes = {"auto", "light", "dark"};
        String[] labels = {t("تلقائي حسب الوقت · نهاري ٧ ص–٧ م",
                "Automatic by time · Light 7 AM–7 PM"),
                t("نهاري دائمًا", "Always light"),
                t("ليلي دائمًا", "Always dark")};
        // Labels stay index-aligned with modes. The selected index maps straight back to modes,
        // and the current mode gets a check mark.
        for (int index = 0; index < modes.length; index++) {
            if (modes[index].equals(appearanceMode())) labels[index] = "✓ " + labels[index];
        }
        select(t("اختر المظهر", "Choose appearance"), labels,
                selected -> setAppearance(modes[selected]));
    }

    void settings() {
        a.title(t("الإعدادات", "Settings"), "");
        button("العربية / English", "العربية / English", "language", this::changeLanguage);
        button(appearanceTitle(), appearanceTitle(), "theme", this::showAppearance);
        button("تفعيل إشعارات الهاتف", "Enable phone notifications", "push-enable", this::enablePush);
        button("جولة تعريفية", "App tour", "tour", () -> go("tour"));
        a.fill(a.body);
        button("تسجيل الخروج", "Sign out", "logout", this::signOut);
    }
}
