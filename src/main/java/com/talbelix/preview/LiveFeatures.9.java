package com.talbelix.preview;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
    final PreviewActivity a;
    final PreviewState s;
    final PortalApi api;
    final SessionVault vault;
    final Map<String, JSONObject> cache = new HashMap<>();
    boolean busy;
    JSONObject chosen = new JSONObject();

    View methodCard(JSONObject method, Runnable action) {
        LinearLayout row = a.row(); row.setPadding(a.dp(12), a.dp(9),
                a.dp(12), a.dp(9));
        row.setBackground(a.shape(a.surface, 16, a.gold));
        FrameLayout media = new FrameLayout(a); media.setBackground(a.shape(
                0xFF0B101B, 12, a.line));
        String name = method.optString("name").toUpperCase(Locale.ROOT);
        TextView fallback = a.text(name.contains("USDT") ? "₮" : "▤", 27,
                a.gold, true); fallback.setGravity(Gravity.CENTER); media.addView(
                fallback, new FrameLayout.LayoutParams(-1, -1));
        String image = method.optString("image");
        // This one path uses the bundled drawable with no network request.
        if (image.equals("/payments/usdt.svg")) {
            ImageView logo = new ImageView(a); logo.setScaleType(
                    ImageView.ScaleType.FIT_CENTER); logo.setImageResource(com.talbelix.portal.R.drawable.payment_usdt);
            media.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            fallback.setVisibility(View.GONE);
        }
        // Only image paths shaped like a 36-character id trigger a download, and the bytes are
        // fetched by the method's id, not by this path.
        if (image.matches("/api/images/[a-f0-9-]{36}")) {
            ImageView logo = new ImageView(a); logo.setScaleType(
                    ImageView.ScaleType.FIT_CENTER);
            media.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            api.image("/api/payment-methods/" + Uri.encode(method.optString("id")) + "/image", data -> {
                if (data != null) {
                    // Read the size first, then decode downsampled to roughly 200px
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // Sample size is the longer side divided by 200, never below 1: an 800×600
                    // image gives 4 and decodes at 200×150, while anything up to 399px gives 1 and
                    // decodes at full size.
                    bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 200);
                    bounds.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // If decoding fails the fallback glyph stays visible and the empty logo view
                    // sits over it.
                    if (bitmap != null) { logo.setImageBitmap(bitmap); fallback.setVisibility(View.GONE); }
                }
            });
        }
        row.addView(media, new LinearLayout.LayoutParams(a.dp(58), a.dp(54)));
        LinearLayout texts = a.column(); texts.setPadding(a.dp(10), 0, a.dp(10), 0);
        a.add(texts, a.text(method.optString("name", t("طريقة الدفع", "Payment method")),
                16, a.ink, true), 29);
        a.add(texts, a.text(method.optString("network", t("اختيار الطريقة", "Select method")),
                12, a.muted, false), 23);
        row.addView(texts, new LinearLayout.LayoutParams(0, a.dp(54), 1));
        row.setTag("payment-method-" + method.optString("id"));
        row.setOnClickListener(ignored -> action.run());
        row.setClickable(true);
        row.setFocusable(true);
        return row;
    }

    void copyCard(LinearLayout body, String label, String value) {
        // Null or empty values add no row, so absent fields leave no empty cards.
        if (value == null || value.isEmpty()) return;
        LinearLayout row = a.row();
        row.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
        row.setBackground(a.shape(a.surface, 12, a.line));
        LinearLayout texts = a.column();
        a.add(texts, a.text(label, 11, a.muted, false), -2);
        a.gap(texts, 4);
        TextView content = a.text(value, 14, a.ink, true);
        content.setTextIsSelectable(true); content.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        a.add(texts, content, -2); row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        View copy = a.button(t("نسخ", "Copy"), null, false, "copy-" + label, () -> {
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(label, value));
            Toast.makeText(a, t("تم النسخ", "Copied"), Toast.LENGTH_SHORT).show();
        });
        copy.setBackground(a.shape(a.surface, 10, a.gold));
        LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(a.dp(64), a.dp(40));
        c.setMarginStart(a.dp(8)); row.addView(copy, c); a.add(body, row, -2);
        a.gap(body, 8);
    }

    void paymentDetails(JSONObject method, JSONObject address, boolean automatic, boolean withdrawal) {
        if (!method.optString("instructions").isEmpty()) { TextView note = a.text(
                method.optString("instructions"), 13, a.muted, false);
            a.add(a.body, note, -2); gap(); }
        // For automatic deposits the address exists only after the request is created, so no
        // address cards are shown.
        if (automatic && !withdrawal) {
            label(t("يظهر عنوان الدفع بعد إنشاء الطلب.", "Payment address appears after creating the request."));
            return;
        }
        if (method.optString("kind").equals("custom")) { new CustomPayments(this).details(method); return; }
        JSONObject bank = LiveModel.obj(address, "bank");
        // Bank details take precedence; a plain receiving address is shown only for deposits.
        if (bank.length() > 0) {
            copyCard(a.body, t("المستفيد", "Beneficiary"), bank.optString("beneficiary"));
            copyCard(a.body, "IBAN", bank.optString("iban"));
            copyCard(a.body, t("عملة الحساب", "Account currency"), bank.optString("currency"));
        } else if (!withdrawal) copyCard(a.body, t("عنوان الاستلام", "Receiving address"),
                address.optString("address"));
        copyCard(a.body, t("الشبكة / الحساب", "Network / account"),
                address.optString("network"));
    }

    void chooseAddress() {
        JSONArray addresses = LiveModel.arr(method(), "addresses");
        ArrayList<JSONObject> enabled = new ArrayList<>();
        // Only enabled addresses are listed, and picker indices map onto this filtered list.
        for (int i = 0; i < addresses.length(); i++) if (addresses.optJSONObject(i).optBoolean("enabled"))
            enabled.add(addresses.optJSONObject(i));
        String[] labels = new String[enabled.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = enabled.get(i).optString("label")
                + " · " + enabled.get(i).optString("network");
        select(t("الشبكة أو الحساب البنكي", "Network or bank account"), labels,
                selected -> { put("address", enabled.get(selected).optString("id")); redraw(); });
    }

    /**
     * Automatic needs a kind other than bank or custom, a name containing "usdt", and the server's
     * crypto config flag.
     */
    boolean automatic() {
        JSONObject method = method();
        return !Arrays.asList("bank", "custom").contains(method.optString("kind")) && method.optString("name")
                .toLowerCase(Locale.ROOT).contains("usdt") && LiveModel.obj(get("crypto",
                "/api/crypto/deposits"), "config").optBoolean("automatic");
    }

    void payment() {
        boolean withdrawal = s.screen.equals("withdraw");
        JSONObject method = method();
        JSONObject address = address();
        a.title(withdrawal ? t("طلب سحب", "Withdrawal request") : t("إيداع في المحفظة", "Wallet deposit"),
                t("الرصيد ", "Balance ") + a.money(wallet(state())));
        get("crypto", "/api/crypto/deposits");
        if (withdrawal) button("طرق أخرى للسحب", "Other withdrawal methods", "other-withdrawals", () -> {
            put("other-kind", ""); go("other-withdrawal");
        });
        // The method list shows until payment-picked is "1".
        if (!v("payment-picked", "").equals("1")) {
            label(t("١ · اختر طريقة الدفع", "1 · Choose payment method"));
            a.body.addView(paymentChoices(),
                    new LinearLayout.LayoutParams(-1, 0, 1));
            return;
        }
        if (s.step == 0) {
            LinearLayout wizardBody = a.body; LinearLayout bodyColumn = a.column();
            ScrollView bodyScroll = new ScrollView(a); bodyScroll.setFillViewport(false);
            bodyScroll.addView(bodyColumn, new FrameLayout.LayoutParams(-1, -2));
            a.body = bodyColumn;
            button("العودة إلى وسائل الدفع", "Back to payment methods", "payment-methods-back", () -> {
                put("payment-picked", ""); redraw();
            });
            a.add(bodyColumn, methodCard(method, this::chooseMethod), 76); gap();
            field("amount", t("المبلغ بالدولار USD", "Amount in USD"), InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL, "");
            // The address picker is skipped for automatic deposits and custom methods, which need
            // no saved address.
            if (!automatic() || withdrawal) if (!method.optString("kind").equals("custom")) button(
                    address.optString("label", t("الشبكة / الحساب", "Network / account")),
                    address.optString("label", t("الشبكة / الحساب", "Network / account")),
                    "address", this::chooseAddress);
            paymentDetails(method, address, automatic(), withdrawal);
            a.body = wizardBody; wizardBody.addView(bodyScroll,
                    new LinearLayout.LayoutParams(-1, 0, 1)); gap();
            button("متابعة", "Continue", "payment-next", () -> {
                // The cleaned amount is stored back before validation, so the check and the later
                // request use the same text.
                put("amount", cleanNumber(v("amount", "")));
                // Accepts up to 7 integer digits and up to 2 decimals, and rejects zero:
                // "1234567.89" passes, "0.00" and "12.345" fail.
                if (!v("amount", "").matches("[0-9]{1,7}(\\.[0-9]{1,2})?") || number("amount", 0) <= 0) {
                    showError("INVALID_AMOUNT"); return;
                }
                // A method is required, and an address too unless this is an automatic deposit.
                if (method.length() == 0 || !(automatic() && !withdrawal || address.length() != 0)) {
                    showError("INVALID_METHOD"); return;
                }
                // Automatic deposits skip step 1 and create the crypto request right after
                // confirmation.
                if (!withdrawal && automatic()) {
                    confirm(t("إنشاء طلب USDT", "Create USDT request"), v("amount", "")
                            + " USD", this::createCrypto);
                    return;
                }
                s.step = 1; redraw();
            }); return;
        }
        if (!withdrawal && method.optString("kind").equals("custom")) {
            new CustomPayments(this).form(method, address); return;
        }
        if (withdrawal) {
            field("destination", t("عنوان الاستلام", "Destination address"),
                    InputType.TYPE_CLASS_TEXT, "");
            field("paymentNote", t("ملاحظة (اختياري)", "Note (optional)"),
                    InputType.TYPE_CLASS_TEXT, "");
        } else {
            label(method.optString("name") + " · " + address.optString("network"));
            TextView addressText = a.text(address.optString("address"), 14,
                    a.ink, true);
            addressText.setTextIsSelectable(true); a.add(a.body, addressText, 54);
            button(v("receiptImage", "").isEmpty() ? "رفع صورة إثبات الدفع"
                    : "تم رفع الإثبات · تغيير",
                    v("receiptImage", "").isEmpty() ? "Upload payment receipt" : "Receipt uploaded · Change",
                    "receipt-upload", () -> pick("receiptImage", "receipt"));
            field("transactionId", t("رقم التحويل (اختياري)", "Transaction reference (optional)"),
                    InputType.TYPE_CLASS_TEXT, "");
            if (method.optString("kind").equals("bank")
                    && LiveModel.obj(address, "bank").optString("currencyType").equals("local"))
                field("transferredAmount", t("المبلغ المحوّل بالعملة المحلية", "Transferred amount in local currency"),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "");
        }
        a.fill(a.body);
        button("مراجعة وإرسال الطلب", "Review & submit request",
                "payment-submit", () -> {
                    // Deposits require a receipt; withdrawals always send an empty receiptImage.
                    if (!withdrawal && v("receiptImage", "").isEmpty()) {
                        showError("RECEIPT_REQUIRED");
                        return;
                    }
                    JSONObject payment = LiveModel.json("addressId", address.optString("id"),
                            "destination", v("destination", ""), "transactionId", v("transactionId", ""),
                            "receiptImage", withdrawal ? "" : v("receiptImage", ""),
                            "note", v("paymentNote", ""));
                    // transferredAmount is sent only when entered.
                    try { if (!v("transferredAmount", "").isEmpty())
                        payment.put("transferredAmount", v("transferredAmount", "")); } catch (Exception ignored) { }
                    // Each submit press builds a new operationId, and the request carries the
                    // payment methods version it was built from.
                    JSONObject body = LiveModel.json("type", withdrawal ? "withdrawal" : "deposit",
                            "operationId", UUID.randomUUID().toString(),
                            "amount", v("amount", ""), "methodId", method.optString("id"),
                            "paymentMethodsVersion", state().optInt("paymentMethodsVersion"), "payment", payment);
                    confirm(t("تأكيد إرسال الطلب", "Confirm request"), v("amount", "") + " USD · "
                            + method.optString("name") + "\n" + t("يخضع الطلب لمراجعة الإدارة.",
                            "Your request will be reviewed by administration."),
                            () -> mutate("/api/lab", body, "wallet"));
                });
    }

    void createCrypto() {
        // A stored mutation means an earlier crypto request has no confirmed result, so no second
        // request is created until it is cleared.
        if (busy || !vault.get("mutation").isEmpty()) { showError("RESULT_UNCONFIRMED"); return; }
        JSONObject command = LiveModel.json("action", "create", "id",
                UUID.randomUUID().toString(), "amount", v("amount", ""));
        // The mutation is written to the vault before the call, so a request whose response never
        // arrives is still on record.
        busy = true; vault.put("mutation", LiveModel.json("path", "/api/crypto/deposits",
                "body", command, "returnTo", "requests").toString());
        api.call("/api/crypto/deposits", command, (response, error, status) -> {
            busy = false;
            // Only a 4xx clears the stored mutation; any other error keeps it, and later creates
            // stop at RESULT_UNCONFIRMED.
            if (error != null) { if (status >= 400 && status < 500) vault.put("mutation", null);
                showError(error); return; }
            // Dropping the cached crypto entry makes the next read fetch fresh deposit data.
            vault.put("mutation", null); cache.remove("crypto");
            chosen = LiveModel.obj(response, "deposit");
            showDetails(t("طلب إيداع USDT", "USDT deposit request"), chosen); go("requests");
        });
    }

    /**
     * Returns cents for the matching login, or null when no entry matches or the value is missing
     * or not finite: 12.34 becomes 1234.
     */
    static Long accountCents(JSONArray live, String login, boolean free) {
        for (int i = 0; i < live.length(); i++) {
            JSONObject candidate = live.optJSONObject(i);
            if (candidate != null && login.equals(candidate.optString("login"))) {
                double value = candidate.optDouble(free ? "freeMargin" : "balance", Double.NaN);
                return Double.isFinite(value) ? Math.round(value * 100) : null;
            }
        }
        return null;
    }

    /**
     * Subtracts pending or approved withdrawals and MT5 reservations taken from the wallet: 10000
     * with a 2500 pending withdrawal and a 1000 reservation gives 6500. The result is not clamped
     * and can go negative.
     */
    static long walletAvailable(JSONObject data) {
        long available = LiveModel.wallet(data);
        JSONArray requests = LiveModel.arr(data, "requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item != null && item.optString("kind").equals("withdrawal") && Arrays
                    .asList("pending", "approved").contains(item.optString("status")))
                available -= item.optLong("amount");
        }
        JSONObject reservations = LiveModel.obj(data, "mt5Reservations");
        for (Iterator<String> keys = reservations.keys(); keys.hasNext();) {
            JSONObject reservation = LiveModel.obj(reservations, keys.next());
            if (reservation.optString("from").equals("wallet")) available -= reservation.optLong("amount");
        }
        return available;
    }

    /**
     * Returns "—" whenever the amount is unknown; free selects the available or margin figure over
     * the plain balance.
     */
    String transferMoney(String source, JSONArray accounts, boolean free) {
        Long cents = null;
        // Wallet amounts are shown only once a lab entry is cached.
        if (source.equals("wallet")) { JSONObject lab = state(); if (cache.containsKey("lab")) cents = free ? walletAvailable(lab) : wallet(lab); }
        else if (source.equals("ib")) { JSONObject summary = get("ib-balance", "/api/ib/balance-summary");
            // A missing or null agencyCents leaves the amount unknown.
            if (summary.has("agencyCents") && !summary.isNull("agencyCents")) cents = summary.optLong("agencyCents"); }
        else for (int i = 0; i < accounts.length(); i++) { JSONObject account = accounts.optJSONObject(i);
            if (account != null && source.equals(account.optString("id"))) { cents = accountCents(
                LiveModel.arr(trading(), "balances"), account.optString("login"), free); break; } }
        return cents == null ? "—" : a.money(cents);
    }

}
