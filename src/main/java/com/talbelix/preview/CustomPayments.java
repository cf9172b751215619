/*
 * Runs the deposit flow for payment methods whose "custom" object lists fields with mode "display"
 * or "input", plus a receipt mode. details shows display fields. form builds the input widgets,
 * the receipt upload, the note and the submit button. submit checks the receipt, gathers input
 * through values(), builds the deposit request, and posts it to /api/lab only after the user
 * confirms. Input widgets are keyed "payment-custom-" plus the field id, and values() reads them
 * back under the same key, so the two must stay aligned.
 */
package com.talbelix.preview;

import android.net.Uri;
import android.text.InputType;
import android.widget.LinearLayout;

import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class CustomPayments {
  final LiveFeatures features;
  final PreviewActivity a;

  CustomPayments(LiveFeatures bridge) {
    features = bridge;
    a = bridge.a;
  }

  String t(String arabic, String english) {
    return a.t(arabic, english);
  }

  /**
   * Any mode other than "none" or "optional", including a missing one, falls back to "required".
   */
  String receipt(JSONObject method) {
    String mode = LiveModel.obj(method, "custom").optString("receipt", "required");
    return Arrays.asList("none", "optional").contains(mode) ? mode : "required";
  }

  void details(JSONObject method) {
    JSONArray fields = LiveModel.arr(LiveModel.obj(method, "custom"), "fields");
    for (int index = 0; index < fields.length(); index += 1) {
      JSONObject field = fields.optJSONObject(index);
      if (field == null || !field.optString("mode").equals("display")) continue;
      String value = field.optString("value");
      if (value.isEmpty()) continue;
      if (field.optString("type").equals("image")) {
        // For image fields the value only has to be non-empty. The picture itself is loaded from
        // the method's image endpoint, with both ids URI-encoded.
        PaymentQr.show(
            features,
            a.body,
            "/api/payment-methods/"
                + Uri.encode(method.optString("id"))
                + "/image?field="
                + Uri.encode(field.optString("id")),
            field.optString("label"));
      } else features.copyCard(a.body, field.optString("label"), value);
    }
  }

  void form(JSONObject method, JSONObject destination) {
    String receipt = receipt(method);
    // The panel key includes the method id, so each method gets its own scrolling panel.
    LinearLayout panel = features.parity.scroll("custom-payment-form-" + method.optString("id"));
    features.parity.within(
        panel,
        () -> {
          a.add(
              a.body,
              a.text(method.optString("name") + " · " + features.v("amount", "") + " USD", 13, a.muted, false),
              LinearLayout.LayoutParams.WRAP_CONTENT);
          a.gap(a.body, 8);
          JSONArray fields = LiveModel.arr(LiveModel.obj(method, "custom"), "fields");
          for (int index = 0; index < fields.length(); index += 1) {
            JSONObject field = fields.optJSONObject(index);
            if (field == null || !field.optString("mode").equals("input")) continue;
            String label = field.optString("label") + (field.optBoolean("required") ? "" : t(" (اختياري)", " (optional)"));
            a.add(a.body, a.text(label, 13, a.muted, false), LinearLayout.LayoutParams.WRAP_CONTENT);
            a.gap(a.body, 5);
            // Number fields accept decimals, and the widget key is the one values() reads back.
            a.input("payment-custom-" + field.optString("id"), label, field.optString("type").equals("number") ? InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL : InputType.TYPE_CLASS_TEXT, "");
            a.gap(a.body, 10);
          }
          if (!receipt.equals("none")) {
            features.label(
                receipt.equals("required")
                    ? t("صورة إشعار التحويل مطلوبة", "Transfer receipt is required")
                    : t("صورة إشعار التحويل اختيارية", "Transfer receipt is optional"));
            // The label switches once receiptImage holds a value. The picker is told to store its
            // result under that same key.
            features.button(
                features.v("receiptImage", "").isEmpty()
                    ? "رفع صورة إشعار التحويل"
                    : "تم رفع الإشعار · تغيير",
                features.v("receiptImage", "").isEmpty()
                    ? "Upload transfer receipt"
                    : "Receipt uploaded · Change",
                "receipt-upload",
                () -> features.pick("receiptImage", "receipt"));
          }
          features.field("paymentNote", t("ملاحظات (اختياري)", "Notes (optional)"), InputType.TYPE_CLASS_TEXT, "");
        });
    a.gap(a.body, 10);
    features.button(
        "مراجعة وإرسال الطلب",
        "Review & submit request",
        "payment-submit",
        () -> submit(method, destination));
  }

  /**
   * Input fields are trimmed and keyed by field id. A value over 500 characters, or an empty
   * required one, throws with the field's label. Number values are cleaned and must be 1 to 40
   * digits with an optional 1 to 12 decimals. For example, "12.50" passes, while ".5" and "1e3"
   * throw. An empty optional number is sent as "".
   */
  JSONObject values(JSONObject method) throws JSONException {
    JSONObject values = new JSONObject();
    JSONArray fields = LiveModel.arr(LiveModel.obj(method, "custom"), "fields");
    for (int index = 0; index < fields.length(); index += 1) {
      JSONObject field = fields.optJSONObject(index);
      if (field == null || !field.optString("mode").equals("input")) continue;
      String value = features.v("payment-custom-" + field.optString("id"), "").trim();
      if (value.length() > 500
          || (field.optBoolean("required") && value.isEmpty())) throw new IllegalArgumentException(field.optString("label"));
      if (field.optString("type").equals("number") && !value.isEmpty()) {
        value = features.cleanNumber(value);
        if (!value.matches("[0-9]{1,40}(\\.[0-9]{1,12})?")) throw new IllegalArgumentException(field.optString("label"));
      }
      values.put(field.optString("id"), value);
    }
    return values;
  }

  void submit(JSONObject method, JSONObject destination) {
    String receipt = receipt(method);
    if (receipt.equals("required") && features.v("receiptImage", "").isEmpty()) {
      features.showError("RECEIPT_REQUIRED");
      return;
    }
    try {
      // The body is built before the confirm dialog, so a field error appears without a
      // confirmation step. Every submit gets a fresh operationId. Under receipt mode "none", an
      // uploaded image is not sent.
      JSONObject body =
          LiveModel.json(
              "type",
              "deposit",
              "operationId",
              UUID.randomUUID().toString(),
              "amount",
              features.v("amount", ""),
              "methodId",
              method.optString("id"),
              "paymentMethodsVersion",
              features.state().optInt("paymentMethodsVersion"),
              "payment",
              LiveModel.json(
                  "addressId",
                  destination.optString("id"),
                  "receiptImage",
                  receipt.equals("none") ? "" : features.v("receiptImage", ""),
                  "note",
                  features.v("paymentNote", ""),
                  "fields",
                  values(method)));
      // Nothing is sent unless the user confirms. The message summarises amount and method.
      features.confirm(
          t("تأكيد إرسال الطلب", "Confirm request"),
          features.v("amount", "") + " USD · " + method.optString("name") + "\n"
              + t(
                  "يخضع الطلب لمراجعة الإدارة قبل إضافة الرصيد.",
                  "Your request requires administrator review before wallet credit."),
          () -> features.mutate("/api/lab", body, "requests"));
    } catch (Exception error) {
      // Both IllegalArgumentException from values() and JSONException land here, and the message
      // shows the offending field label.
      features.dialog()
          .setTitle(t("راجع بيانات الطلب", "Check request details"))
          .setMessage(
              t("أكمل الحقل بالقيمة المطلوبة: ", "Complete this field with a valid value: ")
                  + error.getMessage())
          .setPositiveButton(t("رجوع", "Back"), null)
          .show();
    }
  }
}
