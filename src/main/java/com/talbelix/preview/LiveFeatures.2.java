package com.talbelix.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
    final PreviewActivity a;
    final PhoneParity parity;
    final PreviewState s;
    final PortalApi api; final Map<String, JSONObject> cache = new HashMap<>();
    final Map<String, String> failures = new HashMap<>();
    final Set<String> loading = new HashSet<>(); boolean busy; boolean imageBusy;
    String accountId = "";
    final LinkedHashMap<String, ArrayList<Double>> priceSamples = new LinkedHashMap<>();
    long quoteReceivedAt;

    void button(String ar, String en, String id, Runnable action) {
        // The busy flags are checked again at tap time because a tap can land after a redraw has
        // begun work but before this button was disabled.
        View b = a.button(t(ar, en), null, true, id, () -> { if (!busy && !imageBusy) action.run(); });
        b.setEnabled(!busy && !imageBusy); a.add(a.body, b, 48); gap();
    }
    void gap() { a.gap(a.body, 8); }
    void label(String text) {
        a.add(a.body, a.text(text, 13, a.muted, false), 30);
    }
    void tile(String title, String price, String subtitle, String tag, Runnable action) {
        a.add(a.body, a.tile(title, price, subtitle, tag, action), a.compact() ? 62 : 76); a.gap(a.body, 7);
    }
    void field(String key, String ar, int type, String example) {
        label(ar); a.input(key, ar, type, example);
        // Masking keeps only the input class, so decimal or signed number fields still count as
        // numeric and get the extra spacing.
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) gap();
    }
    void confirm(String title, String body, Runnable action) {
        dialog().setTitle(title).setMessage(body).setNegativeButton(t("رجوع", "Back"), null)
            .setPositiveButton(t("تأكيد", "Confirm"), (d,w) -> action.run()).show();
    }
    void empty(String key, String ar, String en) {
        label(t(ar, en));
        if (failures.containsKey(key)) {
            label(message(failures.get(key)));
            // The failure is cleared before the refresh so the next draw shows the loading line
            // instead of the old error.
            button("إعادة المحاولة", "Try again", "retry-"+key, () -> { failures.remove(key); refreshKey(key); });
        } else if (loading.contains(key)) label(t("جارٍ جلب البيانات…", "Retrieving data…"));
    }
    AlertDialog.Builder dialog() {
        return new PhoneDialogBuilder(a);
    }
    void select(String title, String[] items, IntConsumer action) {
        dialog().setTitle(title).setItems(items, (d,w) -> action.accept(w))
            .setNegativeButton(t("رجوع", "Back"), null).show();
    }
    void list(JSONArray rows, int limit, Consumer<JSONObject> action) {
        parity.list(rows, action);
    }
    JSONArray accounts() { return LiveModel.arr(trading(), "accounts"); }
    JSONObject profile() { return get("profile", "/api/profile"); }
    JSONObject state() { return LiveModel.obj(get("lab", "/api/lab"), "state"); }
    JSONObject trading() { return get("trading", "/api/trading"); }
    /**
     * Returns the account whose id matches accountId, or else the first account. An empty list
     * returns an empty object and leaves accountId as it is.
     */
    JSONObject selectedAccount() {
        JSONArray rows = accounts();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("id").equals(accountId)) return rows.optJSONObject(i);
        if (rows.length() > 0) {
            JSONObject first = rows.optJSONObject(0);
            // Switching to the first account drops the terminal and symbol data and the price
            // history, since they belong to the previous account. Positions and trade history are
            // not cleared on this path.
            if (!accountId.equals(first.optString("id"))) {
                accountId = first.optString("id");
                cache.remove("terminal");
                cache.remove("symbols");
                priceSamples.clear();
                quoteReceivedAt = 0;
            }
            return first;
        }
        return new JSONObject();
    }
    void chooseAccount() {
        JSONArray rows = accounts(); String[] values = new String[rows.length()];
        for (int i = 0; i < rows.length(); i++) values[i] = rows.optJSONObject(i).optString("login") + " · " + rows.optJSONObject(i).optString("currency");
        select(t("حساب التداول", "Trading account"), values, i -> {
            accountId = rows.optJSONObject(i).optString("id"); priceSamples.clear();
            quoteReceivedAt = 0;
            // Failures are cleared along with the cached data so an error from the previous
            // account does not show under the new one.
            for (String key : Arrays.asList("terminal", "symbols", "positions", "trade-history")) {
                cache.remove(key); failures.remove(key);
            }
            redraw();
        });
    }
    void accountSelector() {
        JSONObject account = selectedAccount();
        // "—" stands in when the account has no login, for example when there are no accounts.
        a.add(a.body, homeButton(t("الحساب ", "Account ") + account.optString("login", "—") + " · " + account.optString("currency"), "next", "choose-account", false, this::chooseAccount), 48); gap();
    }
    /** Renders the given screen; every route, known or not, is reported as handled. */
    boolean render(String screen) {
        // Without a token, every route shows the welcome screen.
        if (api.token.isEmpty()) {
            welcome(screen);
            return true;
        }
        // While a field is being typed into, the editor takes over the whole screen. Symbol search
        // is excluded and keeps its own layout.
        if (!screen.equals("symbol-search") && a.keyboard
                && !a.editingKey.isEmpty()
                && a.fieldLabels.containsKey(a.editingKey)) {
            editField();
            return true;
        }
        // The profile and notifications are requested on every signed-in draw, before the screen
        // is chosen.
        profile(); get("notifications", "/api/notifications");
        switch (screen) {
            case "home" -> home();
            case "wallet" -> wallet();
            case "more" -> more();
            case "account" -> accountScreen();
            case "accounts" -> accountsScreen();
            case "profile" -> profileScreen();
            case "settings" -> settings();
            case "tour" -> tour();
            case "new-account" -> newAccount();
            case "withdraw" -> payment();
            case "deposit" -> payment();
            case "receipt" -> receipt();
            case "markets" -> markets();
            case "symbol-search" -> symbolSearch();
            case "store" -> a.store();
            case "trade" -> trade();
            // Pending orders share the positions view and are told apart only by the flag.
            case "positions", "pending-orders" -> parity.positions(screen.equals("pending-orders"));
            case "trade-history" -> tradeHistory();
            case "transfer" -> transfer(false);
            case "ib-transfer" -> transfer(true);
            case "history" -> walletHistory();
            case "requests" -> requests();
            case "verification" -> verification();
            case "support" -> parity.support();
            case "support-compose" -> support();
            case "tickets" -> tickets();
            case "ib-request" -> ibRequest();
            case "ib-join" -> agency();
            case "ib-requests" -> parity.ibRequests();
            case "ib" -> ibHub();
            case "ib-hub" -> ibHub();
            case "ib-clients" -> ibClients();
            case "ib-history" -> parity.ibHistory();
            case "ib-feed" -> agency();
            case "ib-analytics" -> ibAnalytics();
            case "ib-compose" -> ibCompose();
            case "ib-posts" -> parity.ibPosts();
            case "notifications" -> parity.notifications();
            case "news" -> news();
            case "article" -> article();
            case "other-withdrawal" -> new OtherWithdrawals(this).render();
            // Once signed in, the welcome, login and register routes all lead to home.
            case "welcome" -> home();
            case "login", "register" -> home();
            default -> { a.title(t("القسم", "Section"), ""); label(t("اختر القسم من القائمة.", "Choose a section from the menu.")); button("القائمة", "Menu", "more", () -> go("more")); }
        }
        return true;
    }
    void editField() {
        String key = a.editingKey;
        label(a.fieldLabels.get(key));
        EditText input = a.input(key, a.fieldLabels.get(key), a.fieldTypes.getOrDefault(key, InputType.TYPE_CLASS_TEXT), "");
        // This clears the editing state before redrawing. Otherwise render would route straight
        // back into this editor.
        Runnable done = () -> {
            InputMethodManager input_method = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            input_method.hideSoftInputFromWindow(input.getWindowToken(), 0);
            a.keyboard = false; a.editingKey = ""; redraw();
        };
        // Any editor action finishes editing. Returning true consumes the event, so the keyboard
        // does not handle it as well.
        input.setOnEditorActionListener((v,actionId,e) -> { done.run(); return true; });
        a.fill(a.body);
        button("تم · العودة للنموذج", "Done · Back to form", "field-done", done);
    }
    String message(String code) {
        // Trade rejection texts take priority. A null result means the code is not a trade
        // rejection.
        String rejected = TradeRejections.message(code, s.arabic);
        if (rejected != null) return rejected;
        return switch (code) {
            case "KYC_REQUIRED" -> t("وثّق حسابك أولًا لإتمام هذه العملية.", "Verify your identity to use this service.");
            case "HUMAN_REQUIRED" -> t("أكمل التحقق في نافذة الدخول الآمنة.", "Complete verification in secure sign-in.");
            case "INSUFFICIENT_FUNDS" -> t("الرصيد المتاح غير كافٍ.", "Insufficient available balance.");
            case "INVALID_PROFILE" -> t("راجع الاسم والبريد ورقم الهاتف.", "Check your name, email and phone number.");
            case "INVALID_WITHDRAWAL_IBAN" -> t("رقم IBAN غير صحيح. راجعه وأعد المحاولة.", "Invalid IBAN. Check it and try again.");
            case "INVALID_PAYMENT_FIELDS" -> t("راجع الحقول المطلوبة في بيانات وسيلة الدفع.", "Check the required payment method fields.");
            case "INVALID_WITHDRAWAL_DETAILS" -> t("راجع بيانات المستلم المطلوبة.", "Check the required recipient details.");
            case "INVALID_RANGE" -> t("اختر فترة صحيحة لا تتجاوز 31 يومًا.", "Choose a valid period up to 31 days.");
            case "INVALID_WITHDRAWAL_PHONE" -> t("اكتب الهاتف مع رمز البلد مثل +905551234567.", "Include the country code, such as +905551234567.");
            case "SUPPORT_LIMIT" -> t("الحد 3 بلاغات لكل ساعتين. حاول لاحقًا.", "The limit is 3 tickets per two hours. Try later.");
            case "IB_NOT_ACTIVE" -> t("الوكالة غير مفعّلة بعد.", "Your agency is not active yet.");
            case "WATCHLIST_LIMIT" -> t("يمكن اختيار حتى 12 أداة في المفضلة.", "Choose up to 12 watchlist instruments.");
            case "IB_AGENT_MISMATCH" -> t("تعذر تأكيد ارتباط الحساب بوكالتك. اطلب من الإدارة مراجعة الربط.", "The account agency link could not be confirmed. Please contact administration.");
            case "IB_GROUPS_REQUIRED" -> t("لم تكتمل إعدادات غروبات العمولة لوكالتك. اطلب من الإدارة مراجعتها.", "Your agency commission groups need configuration. Please contact administration.");
            case "IB_ACCOUNT_NOT_FLAT" -> t("لا يمكن تغيير غروب العمولة أثناء وجود صفقات مفتوحة أو أوامر معلقة على الحساب.", "The commission group cannot change while the account has open positions or pending orders.");
            case "INVALID_SELL_STOPS" -> t("لصفقة بيع، يجب أن يكون وقف الخسارة أعلى من هدف الربح. يمكنك استخدام أحدهما فقط.", "For a sell, stop loss must be above take profit. You can set either one alone.");
            case "INVALID_BUY_STOPS" -> t("لصفقة شراء، يجب أن يكون وقف الخسارة أقل من هدف الربح. يمكنك استخدام أحدهما فقط.", "For a buy, stop loss must be below take profit. You can set either one alone.");
            case "RESULT_UNCONFIRMED" -> t("انقطع الاتصال قبل تأكيد النتيجة. راجع سجل الطلبات قبل تكرار العملية.", "Connection interrupted before confirmation. Check your request history before repeating the operation.");
            // Unknown codes are shown as they are after the generic text. This keeps the raw code
            // visible to the user.
            default -> t("تعذّر إكمال العملية. ", "Could not complete this operation. ") + code;
        };
    }
}
