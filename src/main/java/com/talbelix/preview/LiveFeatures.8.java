package com.talbelix.preview;
import android.app.DatePickerDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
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
    final PortalApi api;
    final SessionVault vault;
    final PreviewState s;
    final Map<String, JSONObject> cache = new HashMap<>();
    boolean busy;
    String notice = "";
    String accountId = "";

    /**
     * Positions close one at a time. Each request starts only after the previous one reports
     * "completed", and the first failure stops the chain with the remaining positions left open.
     */
    void closeAll(JSONArray positions, int index, String selectedAccount) {
        if (index >= positions.length()) {
            vault.put("mutation", null);
            busy = false;
            // Drops the cached terminal entry so the closed positions are not reused from the
            // cache.
            cache.remove("terminal");
            notice = t("اكتمل إغلاق الصفقات المحددة.", "Selected positions closed.");
            redraw();
            return;
        }

        // A leftover mutation entry means an earlier close never confirmed its result, so a new
        // batch is refused rather than risk sending duplicate closes.
        if (index == 0 && !vault.get("mutation").isEmpty()) {
            showError("RESULT_UNCONFIRMED");
            return;
        }

        // Each close gets a fresh id and sends the position's full volume.
        JSONObject body = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", selectedAccount, "action", "close", "ticket", positions.optJSONObject(index).optString("ticket"), "volume", positions.optJSONObject(index).optDouble("volume"));
        JSONObject intent = LiveModel.json("path", "/api/trading", "body", body, "returnTo", "positions");
        busy = true;
        // The intent is stored before the request goes out, so an interrupted request still leaves
        // a record. On any outcome other than "completed", the entry is not cleared, and the next
        // batch is blocked at the check above.
        vault.put("mutation", intent.toString());
        api.call("/api/trading", body, (json, error, status) -> {
            if (error == null && "completed".equals(LiveModel.obj(json, "operation").optString("status"))) {
                vault.put("mutation", null);
                closeAll(positions, index + 1, selectedAccount);
                return;
            }
            busy = false;
            // A transport error takes precedence. A "failed" operation maps to its rejection code,
            // and any other status counts as unconfirmed.
            String finalError = error == null
                    ? "failed".equals(LiveModel.obj(json, "operation").optString("status")) ? TradeRejections.code(LiveModel.obj(LiveModel.obj(json, "operation"), "result")) : "RESULT_UNCONFIRMED"
                    : error;
            showError(finalError);
        });
    }

    void tradeHistory() {
        JSONObject account = selectedAccount();
        a.title(t("سجل التداول", "Trading history"), account.optString("login", "—"));
        // The default range is seven days including today, for example from the 4th to the 10th.
        String todayFrom = LocalDate.now().minusDays(6).toString();
        String todayTo = LocalDate.now().toString();
        button(v("from", todayFrom) + " → " + v("to", todayTo), v("from", todayFrom) + " → " + v("to", todayTo), "history-range", this::historyRange);
        String kind = v("history-kind", "deals");
        button(kind, kind, "history-kind", () -> select(t("نوع السجل", "History type"), new String[]{"Deals", "Orders"}, choice -> { put("history-kind", choice == 0 ? "deals" : "orders"); s.page = 0; redraw(); }));
        try {
            // A malformed stored date, or a malformed offset, falls through to the catch below.
            long from = LocalDate.parse(v("from", todayFrom)).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            // The end is midnight after the "to" day, which makes the whole last day inclusive.
            long to = LocalDate.parse(v("to", todayTo)).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            // Rejects reversed or empty ranges and spans over 32 × 86,400 = 2,764,800 seconds.
            if (to <= from || to - from > 32L * 24 * 60 * 60) { label(t("اختر فترة حتى 31 يومًا في المرة الواحدة.", "Choose up to 31 days per request.")); return; }
            JSONObject result = get("trade-history", "/api/trading/accounts/" + Uri.encode(accountId) + "?kind=history&from=" + from + "&to=" + to + "&offset=" + v("history-offset", "0"));
            JSONArray records = LiveModel.arr(result, kind);
            if (records.length() == 0) empty("trade-history", "لا توجد عمليات في هذه الفترة.", "No records for this period.");
            ScrollView scroll = new ScrollView(a); LinearLayout records2 = a.column(); scroll.addView(records2, new FrameLayout.LayoutParams(-1, -2));
            for (int index = 0; index < records.length(); index++) { JSONObject record = records.optJSONObject(index); if (record != null) { a.add(records2, compactHistory(record, records, kind), -2); a.gap(records2, 9); } }
            a.body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            int offset = Integer.parseInt(v("history-offset", "0"));
            if (offset > 0 || result.optBoolean("hasMore")) {
                LinearLayout navigation = a.row();
                // Pages hold 100 records, and going back from offset 50 clamps to 0.
                if (offset > 0) a.weighted(navigation, a.button(t("السابق", "Previous"), null, false, "history-prev", () -> { put("history-offset", String.valueOf(Math.max(0, offset - 100))); redraw(); }), 42);
                if (result.optBoolean("hasMore")) a.weighted(navigation, a.button(t("التالي", "Next"), null, false, "history-next", () -> { put("history-offset", String.valueOf(offset + 100)); redraw(); }), 42);
                a.add(a.body, navigation, 42);
            }
        } catch (Exception exception) { label(t("اختر فترة صحيحة.", "Choose a valid date range.")); }
    }

    String historyTime(long seconds) {
        if (seconds <= 0) return "—";
        // The space becomes a line break so the date and the time fill the two lines allowed for
        // the value.
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(seconds)).replace(" ", "\n");
    }

    LinearLayout compactHistory(JSONObject item, JSONArray records, String kind) {
        LinearLayout card = a.column(); card.setTag("deal-" + item.optString("ticket")); card.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10)); card.setBackground(a.shape(a.surface, 14, a.line));
        // A record counts as a trade only when its action is 0 or 1 and it has a symbol. A missing
        // action defaults to 99, so such a record is never a trade.
        boolean trade = (item.optInt("action", 99) == 0 || item.optInt("action", 99) == 1) && !item.optString("symbol").isEmpty();
        LinearLayout firstRow = a.row();
        historyCell(firstRow, t("الأداة", "Instrument"), item.optString("symbol", t("عملية رصيد", "Balance operation")), a.ink, "instrument", item, 60);
        historyCell(firstRow, t("الحجم · لوت", "Volume · lots"), trade || kind.equals("orders") ? item.optString("volume", "—") : "—", a.ink, "volume", item, 60);
        double profit = item.optDouble("profit", Double.NaN);
        // Locale.US fixes the format to "1,234.50" whatever the device locale is. A missing profit
        // shows "—" in red, because NaN >= 0 is false.
        historyCell(firstRow, t("النتيجة", "Result"), Double.isFinite(profit) ? new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(profit) : "—", profit >= 0 ? a.green : a.red, "result", item, 60);
        a.add(card, firstRow, 60);
        long[] times = TradeHistoryTimes.of(item, records, kind);
        LinearLayout secondRow = a.row();
        historyCell(secondRow, trade ? t("الدخول", "Entry") : t("التاريخ", "Date"), historyTime(times[0]), a.muted, "entry", item, 58);
        if (trade || kind.equals("orders")) historyCell(secondRow, t("الخروج", "Exit"), historyTime(times[1]), a.muted, "exit", item, 58);
        a.add(card, secondRow, 58);
        // An entry time of 0 means the opening record was not found among the loaded records.
        if (trade && times[0] == 0) a.add(card, a.text(t("وقت الدخول غير متاح ضمن السجل المحمّل.", "Entry time is not available in the loaded history."), 11, a.muted, false), -2);
        return card;
    }

    void historyCell(LinearLayout row, String label, String value, int color, String role, JSONObject item, int height) {
        LinearLayout cell = a.column(); TextView body = a.text(label, 10, a.muted, false); body.setGravity(Gravity.CENTER); a.add(cell, body, 20);
        // Forced left-to-right so numbers and dates keep their order in the Arabic layout.
        TextView result = a.text(value, role.equals("entry") || role.equals("exit") ? 10 : 13, color, true); result.setTextDirection(View.TEXT_DIRECTION_LTR); result.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); result.setTag("history-" + role + "-" + item.optString("ticket")); result.setMaxLines(2); a.add(cell, result, height - 20);
        a.weighted(row, cell, height);
    }

    void historyRange() {
        select(t("الفترة", "Date range"), new String[]{t("اليوم", "Today"), t("آخر أسبوع", "Last week"), t("آخر شهر", "Last month"), t("من تاريخ", "From date"), t("إلى تاريخ", "To date")}, choice -> {
            LocalDate today = LocalDate.now();
            // Choices 0 to 2 step back 0, 6 or 29 days, giving 1, 7 or 30 days including today.
            if (choice < 3) { put("from", today.minusDays(choice == 0 ? 0 : choice == 1 ? 6 : 29).toString()); put("to", today.toString()); put("history-offset", "0"); redraw(); }
            else date(choice == 3 ? "from" : "to");
        });
    }

    void date(String key) {
        LocalDate value; try { value = LocalDate.parse(v(key, LocalDate.now().toString())); } catch (Exception exception) { value = LocalDate.now(); }
        // The picker uses zero-based months, hence the −1 here and +1 in the callback. Picking a
        // date restarts paging.
        new DatePickerDialog(new ContextThemeWrapper(a, s.dark ? com.talbelix.portal.R.style.AlsDialogDark : com.talbelix.portal.R.style.AlsDialogLight), (picker, year, month, day) -> { put(key, LocalDate.of(year, month + 1, day).toString()); s.page = 0; put("history-offset", "0"); redraw(); }, value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show();
    }

    void showDetails(String title, JSONObject data) { showDetails(title, data, false); }

    void showDetails(String title, JSONObject data, boolean money) {
        LinearLayout box = a.column(); box.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(8));
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            // Only scalar values are listed, so nested objects and arrays are skipped.
            String key = keys.next(); Object value = data.opt(key); if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) continue;
            // Money formatting applies only to a numeric "amount", and any fraction is dropped by
            // longValue().
            String label = detailLabel(key); String output = money && key.equals("amount") && value instanceof Number ? a.money(((Number) value).longValue()) : String.valueOf(value); copyCard(box, label, output);
        }
        ScrollView scroll = new ScrollView(a); scroll.addView(box); dialog().setTitle(title).setView(scroll).setPositiveButton(t("رجوع", "Back"), null).show();
    }

    String detailLabel(String key) {
        // Keys and labels are parallel arrays and must stay the same length and order. In English
        // the raw key is used as its label.
        String[] keys = {"id", "reference", "status", "address", "payAmount", "requestedUsd", "creditedUsd", "createdAt", "updatedAt", "at", "amount", "symbol", "lots", "login", "network", "description", "trackingReference", "paymentId"};
        String[] labels = {"المعرّف", "المرجع", "الحالة", "العنوان", "مبلغ التحويل", "المبلغ المطلوب بالدولار", "المضاف للمحفظة", "تاريخ الإنشاء", "آخر تحديث", "التاريخ", "المبلغ", "الأداة", "اللوتات", "رقم الحساب", "الشبكة", "الوصف", "مرجع المتابعة", "رقم الدفعة"};
        for (int index = 0; index < keys.length; index += 1) if (keys[index].equals(key)) return t(labels[index], key); return key;
    }

    /**
     * Returns an empty object when no enabled method matches. On the withdraw screen, bank and
     * custom kinds are never selectable.
     */
    JSONObject method() { JSONArray methods = LiveModel.arr(state(), "methods"); String id = v("method", ""); for (int index = 0; index < methods.length(); index += 1) { JSONObject item = methods.optJSONObject(index); if (item.optBoolean("enabled") && item.optString("id").equals(id) && (!s.screen.equals("withdraw") || !Arrays.asList("bank", "custom").contains(item.optString("kind")))) return item;} return new JSONObject(); }

    /**
     * For a custom method, the first enabled address is used regardless of the stored selection.
     */
    JSONObject address() { JSONArray addresses = LiveModel.arr(method(), "addresses"); for (int index = 0; index < addresses.length(); index += 1) { JSONObject item = addresses.optJSONObject(index); if (item.optBoolean("enabled") && (method().optString("kind").equals("custom") || item.optString("id").equals(v("address", "")))) return item;} return new JSONObject(); }

    void chooseMethod() { put("payment-picked", ""); redraw(); }

    /* Payment methods are presented as two-column selectable logo tiles. */
    ScrollView paymentChoices() {
        JSONArray methods = LiveModel.arr(state(), "methods");
        ScrollView scroll = new ScrollView(a);
        LinearLayout grid = a.column();
        grid.setPadding(a.dp(2), a.dp(4), a.dp(2), a.dp(4));
        scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        int count = 0;
        LinearLayout row = null;
        for (int index = 0; index < methods.length(); index += 1) {
            JSONObject method = methods.optJSONObject(index);
            // The filter must match the one in method(), or a tile could select a method that
            // method() then rejects.
            if (method == null || !method.optBoolean("enabled") || s.screen.equals("withdraw") && Arrays.asList("bank", "custom").contains(method.optString("kind"))) continue;
            if (count % 2 == 0) {
                row = a.row();
                row.setGravity(Gravity.TOP);
                a.add(grid, row, 126);
                a.gap(grid, 10);
            }
            String selectedId = method.optString("id");
            LinearLayout card = (LinearLayout) methodCard(method, () -> {
                put("method", selectedId); put("payment-picked", "1");
                // Changing the method clears the previous method's address, receipt, note and
                // custom fields, and restarts at step 0.
                s.fields.remove("address"); s.fields.remove("receiptImage"); s.fields.remove("paymentNote");
                s.fields.keySet().removeIf(key -> key.startsWith("payment-custom-")); s.step = 0; redraw();
            });
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(5));
            // This relies on the card's first child being the logo and its second child being a
            // LinearLayout of text.
            card.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(a.dp(60), a.dp(49)));
            LinearLayout description = (LinearLayout) card.getChildAt(1);
            description.setLayoutParams(new LinearLayout.LayoutParams(-1, a.dp(52)));
            for (int item = 0; item < description.getChildCount(); item += 1) if (description.getChildAt(item) instanceof TextView) {
                TextView text = (TextView) description.getChildAt(item); text.setGravity(Gravity.CENTER); text.setMaxLines(1); text.setEllipsize(TextUtils.TruncateAt.END);
            }
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -1, 1);
            // Only the left tile of each row gets the gap.
            if (count % 2 == 0) cell.setMarginEnd(a.dp(8));
            row.addView(card, cell);
            count += 1;
        }
        // An odd count pads the last row with an empty weighted cell so the lone tile keeps half
        // width.
        if (count % 2 == 1) row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        return scroll;
    }

}
