package com.talbelix.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.text.method.DigitsKeyListener;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.Locale;
import java.util.UUID;
import org.json.JSONObject;

final class LiveFeatures {
    final PreviewActivity a;
    final PreviewState s;

    String accountId = "";
    AlertDialog inputDialog;

    void positionMenu(JSONObject p, boolean pending) {
        // Choice 0 cancels or closes, choice 1 opens the editor, and choice 2 (Back) does nothing
        // beyond closing the menu.
        select(p.optString("symbol") + " · " + p.optString("ticket"), new String[]{pending ? t("إلغاء الأمر", "Cancel order") : t("إغلاق الصفقة", "Close position"), pending ? t("تعديل السعر والهدف والستوب", "Modify price / SL / TP") : t("الهدف ووقف الخسارة", "Take profit / Stop loss"), t("رجوع", "Back")}, choice -> {
            if (choice == 0) {
                // A close sends the position's full volume, so it is never a partial close. Each
                // request gets a fresh UUID as its id.
                confirm(t("تأكيد", "Confirm"), p.optString("ticket"), () -> mutate("/api/trading", pending
                        ? LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", accountId, "action", "cancel", "ticket", p.optString("ticket"))
                        : LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", accountId, "action", "close", "ticket", p.optString("ticket"), "volume", p.optDouble("volume")),
                        pending ? "pending-orders" : "positions"));
            } else if (choice == 1) editPosition(p, pending);
        });
    }

    View numberTitle(String text) {
        TextView title = a.text(text, 20, a.ink, true);
        title.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(8));
        title.setMaxLines(2);
        title.setMinHeight(a.dp(64));
        return title;
    }

    EditText numberEditor(String name, String value, String tag) {
        EditText field = new EditText(a);
        field.setTag(tag);
        field.setContentDescription(name);
        field.setSingleLine(true);
        field.setIncludeFontPadding(true);
        field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setTypeface(a.regular);
        field.setTextColor(a.ink);
        field.setHintTextColor(a.muted);
        field.setTextSize(18);
        field.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        field.setBackground(a.shape(a.surface, 14, a.gold));
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The accepted characters include Arabic-Indic and Extended Arabic-Indic digits, the
        // Arabic decimal separator and a comma. The strict pattern in priceDraft matches only
        // ASCII digits and a dot, so anything else still present after cleanNumber is rejected.
        field.setKeyListener(DigitsKeyListener.getInstance("0123456789٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹.٫,"));
        // setKeyListener replaces the input type with one derived from the listener. Setting the
        // raw type afterwards restores the numeric decimal keyboard without touching the listener.
        field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return field;
    }

    void focusNumber(AlertDialog dialog, EditText field) {
        // Clearing these flags lets the soft keyboard attach to the field inside the dialog
        // window.
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        field.requestFocus();
        field.setSelection(field.length());
        // The keyboard request is posted so it runs after the window has taken focus. It is
        // skipped if the dialog was dismissed in the meantime.
        field.post(() -> {
            if (dialog.isShowing()) {
                ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    double priceDraft(EditText field, boolean required) {
        String raw = cleanNumber(field.getText().toString().trim());
        // An empty optional field means 0, which removes that level.
        if (raw.isEmpty() && !required) return 0;
        // This accepts "12", "12." and ".5", but rejects ".", signs, exponents and grouping.
        if (!raw.matches("([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) throw new IllegalArgumentException("INVALID_PRICE");
        double value = Double.parseDouble(raw);
        // A required price must be strictly positive. Optional values may be 0.
        if (!Double.isFinite(value) || value < 0 || (required && value <= 0)) throw new IllegalArgumentException("INVALID_PRICE");
        return value;
    }

    void editNumber(String key, String label) {
        // Only one input dialog is open at a time, so repeated taps are ignored while one is
        // showing.
        if (inputDialog != null && inputDialog.isShowing()) return;
        LinearLayout box = a.column();
        box.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(16));
        boolean phone = (a.fieldTypes.getOrDefault(key, InputType.TYPE_CLASS_NUMBER) & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE;
        EditText field = numberEditor(label, v(key, ""), "number-editor-" + key);
        if (phone) {
            field.setKeyListener(DigitsKeyListener.getInstance("0123456789٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹+()- "));
            field.setRawInputType(InputType.TYPE_CLASS_PHONE);
            field.setText(v(key, ""));
        }
        a.add(box, field, 58);
        a.gap(box, 12);
        TextView hint = a.text(t("أدخل القيمة، ثم اضغط تم للعودة.", "Enter a value, then tap Done to return."), 13, a.muted, false);
        a.add(box, hint, 40);
        AlertDialog dialog = dialog().setCustomTitle(numberTitle(label)).setView(box).setNegativeButton(t("إلغاء", "Cancel"), null).setPositiveButton(t("تم · حفظ القيمة", "Done · Save value"), null).create();
        inputDialog = dialog;
        dialog.setOnDismissListener(d -> {
            // The reference is cleared only if it still points to this dialog, so a newer dialog's
            // reference survives a late dismiss.
            if (inputDialog == dialog) inputDialog = null;
        });
        dialog.setOnShowListener(shown -> {
            Runnable commit = () -> {
                try {
                    String value = cleanNumber(field.getText().toString().trim());
                    if (phone) {
                        // A phone value may be empty. Otherwise it needs an optional leading "+",
                        // then digits, spaces, parentheses or dashes, and at least one digit, so
                        // "()-" fails.
                        if (!value.isEmpty() && (!value.matches("\\+?[0-9 ()-]+") || !value.matches(".*[0-9].*"))) throw new IllegalArgumentException("INVALID_PHONE");
                    }
                    else priceDraft(field, false);
                    put(key, value);
                    dialog.dismiss();
                    a.editingKey = "";
                    a.keyboard = false;
                    redraw();
                } catch (Exception e) {
                    field.setError(t(phone ? "أدخل رقم هاتف صحيحًا." : "أدخل رقمًا صحيحًا أكبر من أو يساوي صفرًا.", phone ? "Enter a valid phone number." : "Enter a valid number greater than or equal to zero."));
                }
            };
            // The click listener is replaced after show, which stops AlertDialog from dismissing
            // on its own. A failed validation therefore keeps the dialog open and shows the error.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> commit.run());
            field.setOnEditorActionListener((v, action, event) -> { commit.run(); return true; });
            focusNumber(dialog, field);
        });
        dialog.show();
    }

    static String stopPairError(int side, double stopLoss, double takeProfit) {
        // A level of 0 means unset, so the pair is checked only when both levels are set and the
        // side is in 0..7.
        if (side < 0 || side > 7 || stopLoss <= 0 || takeProfit <= 0) return "";
        // Even side values are buy and odd values are sell. For example, side 0 with SL 1.20 and
        // TP 1.10 gives INVALID_BUY_STOPS.
        boolean buy = side % 2 == 0;
        if (buy && stopLoss >= takeProfit) return "INVALID_BUY_STOPS";
        if (!buy && stopLoss <= takeProfit) return "INVALID_SELL_STOPS";
        return "";
    }

    String stopHint(int type, boolean pending) {
        String generic = t("يمكنك تحديد الوقف وحده أو الهدف وحده أو كليهما. الخانة الفارغة أو صفر تلغي ذلك المستوى.", "Set stop loss, take profit, or both. Empty or zero removes that level.");
        if (type < 0 || type > 7) return generic;
        String basis = t(pending ? "سعر الأمر" : "السعر الحالي", pending ? "the order price" : "the current price");
        String direction = type % 2 == 0
                ? t("شراء: الوقف أسفل " + basis + " والهدف أعلاه.", "Buy: stop loss below " + basis + "; take profit above it.")
                : t("بيع: الوقف أعلى " + basis + " والهدف أسفله.", "Sell: stop loss above " + basis + "; take profit below it.");
        return String.valueOf(direction) + " " + generic;
    }

    static int positionSide(JSONObject position) {
        return position.optInt("side", -1);
    }
    String positionSideLabel(JSONObject position) {
        int side = positionSide(position);
        // Only side 0 and side 1 get a label. Any other value shows as Unknown in muted colour.
        return t(side == 0 ? "شراء" : side == 1 ? "بيع" : "غير محدد", side == 0 ? "Buy" : side == 1 ? "Sell" : "Unknown");
    }

    void positionRow(JSONObject p, boolean pending) {
        LinearLayout card = a.panel();
        card.setTag("position-" + p.optString("ticket"));
        card.setBackground(a.shape(a.surface, 16, a.gold));
        a.add(card, a.text(p.optString("symbol") + " · #" + p.optString("ticket"), 15, a.ink, true), 30);
        LinearLayout stats = a.row();
        // The price falls back to "price" when a position has no "openPrice".
        String[] values = new String[]{pending ? p.optString("type") : positionSideLabel(p), p.optString("volume"), p.optString(pending ? "price" : "openPrice", p.optString("price"))};
        String[] labels = new String[]{t("النوع", "Type"), t("الحجم · لوت", "Volume · lots"), t("السعر", "Price")};
        int positionSide = positionSide(p);
        for (int i = 0; i < 3; i++) {
            LinearLayout column = a.column();
            column.setGravity(Gravity.CENTER);
            TextView value = a.text(values[i], 14, i == 0 ? positionSide == 0 ? a.green : positionSide == 1 ? a.red : a.muted : a.ink, true);
            value.setGravity(Gravity.CENTER);
            if (i == 0) value.setTag("position-side-" + p.optString("ticket"));
            a.add(column, value, 28);
            TextView caption = a.text(labels[i], 11, a.muted, false);
            caption.setGravity(Gravity.CENTER);
            a.add(column, caption, 24);
            a.weighted(stats, column, 52);
        }
        a.add(card, stats, 52);
        // Locale.US keeps '.' as the decimal mark, and the forced sign gives, for example, 3.456 →
        // "+3.46" and -0.5 → "-0.50".
        if (!pending) a.add(card, a.text(String.valueOf(t("الربح: ", "Profit: ")) + String.format(Locale.US, "%+.2f", p.optDouble("profit")), 13, p.optDouble("profit") >= 0 ? a.green : a.red, true), 25);
        card.setOnClickListener(v -> positionMenu(p, pending));
        card.setFocusable(true);
        a.add(a.body, card, -2);
        gap();
    }

    void editPosition(JSONObject p, boolean pending) {
        if (inputDialog != null && inputDialog.isShowing()) return;
        // The account is captured now, so a change to accountId while the dialog is open does not
        // redirect the request.
        String target = accountId;
        LinearLayout box = a.column();
        box.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(18));
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.addView(box, new FrameLayout.LayoutParams(-1, -2));
        // Pending orders are described by their order type and open positions by their side. Both
        // use the 0..7 even/odd buy/sell rule.
        a.add(box, a.text(stopHint(pending ? p.optInt("type", -1) : positionSide(p), pending), 13, a.muted, false), -2);
        a.gap(box, 12);
        String[] keys = pending ? new String[]{"price", "sl", "tp"} : new String[]{"sl", "tp"};
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String label = t(key.equals("price") ? "سعر الأمر" : key.equals("sl") ? "وقف الخسارة · SL" : "هدف الربح · TP", key.equals("price") ? "Order price" : key.equals("sl") ? "Stop Loss · SL" : "Take Profit · TP");
            a.add(box, a.text(label, 14, a.muted, false), 32);
            // A missing level is shown as "0", which reads as unset.
            fields[i] = numberEditor(label, p.optString(key, "0"), "position-editor-" + key);
            a.add(box, fields[i], 56);
            a.gap(box, 14);
        }
        TextView error = a.text("", 13, a.red, false);
        error.setVisibility(View.GONE);
        a.add(box, error, -2);
        AlertDialog dialog = dialog().setCustomTitle(numberTitle(p.optString("symbol") + " · " + (pending ? p.optString("ticket") : positionSideLabel(p)))).setView(scroll).setNegativeButton(t("رجوع", "Back"), null).setPositiveButton(t("مراجعة", "Review"), null).create();
        inputDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (inputDialog == dialog) inputDialog = null;
        });
        dialog.setOnShowListener(shown -> {
            Runnable commit = () -> {
                try {
                    // Field indices shift when the order price occupies slot 0.
                    double sl = priceDraft(fields[pending ? 1 : 0], false), tp = priceDraft(fields[pending ? 2 : 1], false);
                    String error2 = stopPairError(pending ? p.optInt("type", -1) : positionSide(p), sl, tp);
                    if (!error2.isEmpty()) {
                        error.setText(message(error2));
                        error.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONObject body = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", target,
                            "action", pending ? "modify" : "sltp", "ticket", p.optString("ticket"), "sl", sl, "tp", tp);
                    if (pending) {
                        body.put("price", priceDraft(fields[0], true));
                        // The original trigger is passed back unchanged, defaulting to 0.
                        body.put("trigger", p.optDouble("trigger", 0));
                    }
                    // The body is fully built before dismissing, so the confirm dialog replaces
                    // the editor rather than stacking on it.
                    dialog.dismiss();
                    confirm(t("حفظ التعديل", "Save changes"), p.optString("symbol") + " · #" + p.optString("ticket") + "\nSL: " + sl + " · TP: " + tp,
                            () -> mutate("/api/trading", body, pending ? "pending-orders" : "positions"));
                } catch (Exception e) {
                    error.setText(t("راجع الأرقام المدخلة. اترك الهدف أو الوقف فارغًا لإزالته.", "Check the numbers. Leave stop loss or take profit empty to remove it."));
                    error.setVisibility(View.VISIBLE);
                }
            };
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> commit.run());
            // Only the last field's Done action submits the form.
            fields[fields.length - 1].setOnEditorActionListener((v, action, event) -> { commit.run(); return true; });
            focusNumber(dialog, fields[0]);
        });
        dialog.show();
    }

}
