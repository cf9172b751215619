package com.talbelix.preview;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
    final PreviewActivity a;
    final PreviewState s;
    final PhoneParity parity;
    long lastNewsRefresh;

    void news() {
        a.title(t("الأخبار الاقتصادية ★★★", "Economic news ★★★"), t("أهمية عالية · توقيت تركيا (UTC+3) · تحديث كل ساعة", "High impact · Türkiye time (UTC+3) · updates hourly"));
        JSONObject n = get("economic-news", "/api/economic-calendar");
        // Set only on the first call, and later calls keep the earlier time.
        if (lastNewsRefresh == 0) lastNewsRefresh = System.currentTimeMillis();
        if (n.optBoolean("stale")) label(t("آخر بيانات متاحة؛ المصدر قيد التحديث.", "Last available data; source is being refreshed."));
        JSONArray arr = LiveModel.arr(n, "events");
        if (arr.length() == 0)
            empty("economic-news", "لا توجد أخبار متاحة.", "No news available.");
        ScrollView sv = new ScrollView(a);
        LinearLayout inner = a.column();
        sv.addView(inner, new FrameLayout.LayoutParams(-1, -2));
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            // Only entries marked High impact (case-insensitive) that also pass futureNews are
            // shown. Null array entries are skipped.
            if (o != null && o.optString("impact").equalsIgnoreCase("High") && futureNews(o)) {
                LinearLayout card = a.panel();
                card.setBackground(a.shape(a.surface, 16, a.gold));
                // Arabic uses "title". Otherwise "originalTitle" is preferred, with "title" as the
                // fallback.
                TextView ti = a.text(s.arabic ? o.optString("title") : o.optString("originalTitle", o.optString("title")), 16, a.ink, true);
                ti.setGravity(Gravity.TOP | Gravity.START); a.add(card, a.text(o.optString("currency") + "    ★★★", 12, a.gold, true), 25); a.add(card, ti, -2);
                a.add(card, a.text(EconomicNewsTime.format(o.optString("date")), 12, a.muted, false), 28);
                a.add(card, a.text(t("السابق: ", "Previous: ") + o.optString("previous", "—") + "    " + t("المتوقع: ", "Forecast: ") + o.optString("forecast", "—"), 12, a.muted, false), 28);
                a.add(inner, card, -2);
                a.gap(inner, 10);
            }
        }
        // Zero height with weight 1 makes the list fill the space left in the body below the
        // title.
        a.body.addView(sv, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void article() {
        parity.article();
    }

    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // Declared to return RuntimeException so a caller can write throw rethrow$(e). The method
        // itself never returns normally.
        throw (T) thrown;
    }

    static final class TradeRejections {
        static String code(JSONObject response) {
            if (response == null) return "UNKNOWN";
            String code = response.optString("error", "TRADE_REJECTED");
            // Only the three generic errors are refined with a numeric code. Any other error
            // string is returned as it is, and a missing "error" counts as TRADE_REJECTED.
            if (!Arrays.asList("MT5_REJECTED", "TRADE_REJECTED", "OPERATION_FAILED").contains(code)) return code;
            // "retcode" wins over "sdkCode". If both are absent, the empty string fails the digit
            // match below and the generic code is kept.
            String raw = response.optString("retcode", response.optString("sdkCode", ""));
            // At most six digits, so parseInt cannot overflow and signs or decimals are never
            // accepted.
            if (raw.matches("[0-9]{1,6}")) {
                int value = Integer.parseInt(raw);
                // Zero, 10008, 10009 and 10010 never become an MT5_CODE_ code, so the generic
                // error is returned for them. Example: {"error":"MT5_REJECTED","retcode":"10019"}
                // gives "MT5_CODE_10019".
                if (value != 0 && value != 10008 && value != 10009 && value != 10010) return "MT5_CODE_" + value;
            }
            return code;
        }

        static String message(String code, boolean arabic) {
            // Codes not produced in the MT5_CODE_ form get null, so callers need their own text
            // for them.
            if (code == null || !code.matches("MT5_CODE_[0-9]{1,6}")) return null;
            int mt5 = Integer.parseInt(code.substring("MT5_CODE_".length()));
            String reason;
            switch (mt5) {
                case 10006: reason = arabic ? "رفض السيرفر الطلب دون تحديد سبب إضافي." : "The server rejected the request without a more specific reason."; break;
                case 10012: reason = arabic ? "انتهت مهلة الطلب. تحقّق من حالته قبل أي محاولة جديدة." : "The request timed out. Check its status before trying again."; break;
                case 10013: reason = arabic ? "بيانات أمر التداول غير صالحة لدى السيرفر." : "The server reported an invalid trade request."; break;
                case 10014: reason = arabic ? "حجم الصفقة غير صالح. راجع الحد الأدنى والأقصى وخطوة اللوت للأداة." : "Invalid volume. Check the instrument’s minimum, maximum and lot step."; break;
                case 10015: reason = arabic ? "سعر الأمر غير صالح." : "The order price is invalid."; break;
                case 10016: reason = arabic ? "وقف الخسارة أو الهدف غير صالح. للشراء: الوقف أسفل السعر والهدف أعلاه؛ للبيع: العكس. راعِ المسافة الدنيا المسموحة. يمكنك تحديد أحدهما فقط." : "Invalid stop loss or take profit. Buy: stop below price, target above; sell: the reverse. Respect the minimum distance. Either level can be used alone."; break;
                case 10017: reason = arabic ? "التداول معطّل لهذا الحساب أو الأداة حاليًا." : "Trading is currently disabled for this account or instrument."; break;
                case 10018: reason = arabic ? "السوق مغلق حاليًا لهذه الأداة." : "The market is currently closed for this instrument."; break;
                case 10019: reason = arabic ? "الهامش المتاح في حساب التداول غير كافٍ لتنفيذ هذا الطلب." : "Insufficient available margin in the trading account to execute this request."; break;
                case 10020: reason = arabic ? "تغيّر السعر أثناء معالجة الطلب." : "The price changed while the request was being processed."; break;
                case 10021: reason = arabic ? "لا يوجد سعر متاح حاليًا لتنفيذ الطلب." : "No quote is currently available to execute the request."; break;
                case 10024: reason = arabic ? "طلبات كثيرة خلال وقت قصير. انتظر قليلًا." : "Too many requests in a short time. Please wait."; break;
                case 10028: reason = arabic ? "الطلب مقفل أثناء المعالجة. تحقّق من حالته قبل إرساله مجددًا." : "The request is locked for processing. Check its status before submitting again."; break;
                case 10029: reason = arabic ? "الأمر أو الصفقة مجمّد ولا يمكن تعديله حاليًا." : "The order or position is frozen and cannot currently be modified."; break;
                case 10030: reason = arabic ? "طريقة تنفيذ الأمر غير مسموحة لهذه الأداة." : "This filling policy is not allowed for the instrument."; break;
                case 10031: reason = arabic ? "لا يوجد اتصال بسيرفر التداول. تحقّق من حالة الطلب قبل المحاولة مجددًا." : "No connection to the trading server. Check the request status before trying again."; break;
                case 10033: reason = arabic ? "وصل الحساب إلى الحد المسموح للأوامر المعلقة." : "The account reached its pending-order limit."; break;
                case 10034: reason = arabic ? "وصل الحساب إلى حد الحجم المسموح لهذه الأداة." : "The account reached the volume limit for this instrument."; break;
                case 10035: reason = arabic ? "نوع الأمر غير مسموح لهذه الأداة." : "This order type is not allowed for the instrument."; break;
                case 10036: reason = arabic ? "الصفقة مغلقة مسبقًا. حدّث قائمة الصفقات." : "The position is already closed. Refresh the positions list."; break;
                case 10038: reason = arabic ? "حجم الإغلاق أكبر من حجم الصفقة المتبقي." : "The closing volume exceeds the remaining position volume."; break;
                case 10039: reason = arabic ? "يوجد طلب إغلاق لهذه الصفقة مسبقًا. تحقّق من حالته." : "A closing order already exists for this position. Check its status."; break;
                case 10042: reason = arabic ? "يسمح لهذه الأداة بصفقات الشراء فقط." : "Only buy positions are allowed for this instrument."; break;
                case 10043: reason = arabic ? "يسمح لهذه الأداة بصفقات البيع فقط." : "Only sell positions are allowed for this instrument."; break;
                case 10044: reason = arabic ? "يسمح لهذه الأداة بإغلاق الصفقات فقط حاليًا." : "Only closing positions is currently allowed for this instrument."; break;
                // Numbers not listed above still get a message, and the number is kept in the
                // suffix for support.
                default: reason = arabic ? "لم يوضّح السيرفر سبب الرفض. تواصل مع الدعم واذكر رمز الخطأ." : "The server did not provide a specific rejection reason. Contact support with the error code."; break;
            }
            // Example: code "MT5_CODE_10019" in English gives "Insufficient available margin ...
            // (MT5 10019)".
            return reason + " (MT5 " + mt5 + ")";
        }
    }
}
