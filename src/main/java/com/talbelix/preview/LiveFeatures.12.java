package com.talbelix.preview;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.net.Uri;
import android.os.PersistableBundle;
import android.text.InputType;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import java.time.OffsetDateTime;
import java.util.Arrays;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
    boolean busy;
    AlertDialog inputDialog;
    JSONObject chosen = new JSONObject();
    String accountId = "";
    String postId = "";
    final PreviewActivity a;
    final PreviewState s;
    final PortalApi api;
    final PhoneParity parity;

    void accountAccess(boolean ib) {
        // The IB account and a trading account use different endpoints, request actions and
        // response shapes, which the lines below follow.
        String url = ib ? "/api/ib/account" : "/api/trading/accounts/" + Uri.encode(accountId) + "/access";
        JSONObject body = ib ? LiveModel.json("action", "credentials") : LiveModel.json("action", "reveal");
        api.call(url, body, (response, error, statusCode) -> {
            if (error != null) {
                showError(error);
                return;
            }
            String login = ib ? response.optString("login") : LiveModel.obj(response, "account").optString("login");
            String server = response.optString(ib ? "server" : "serverName");
            // Trading accounts fall back to the "master" credential when "password" is absent;
            // both paths end with an empty string rather than null.
            String password = ib
                    ? response.optString("password", "")
                    : LiveModel.obj(response, "credentials")
                            .optString("password", LiveModel.obj(response, "credentials").optString("master", ""));
            LinearLayout content = a.column();
            content.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
            copyCard(content, t("رقم الحساب", "Account number"), login);
            copyCard(content, t("السيرفر", "Server"), server);
            TextView passwordText = a.text("••••••••", 17, a.ink, true);
            passwordText.setTextDirection(android.view.View.TEXT_DIRECTION_LTR);
            passwordText.setPadding(a.dp(14), 0, a.dp(14), 0);
            passwordText.setBackground(a.shape(a.surface, 12, a.line));
            a.add(content, passwordText, 52);
            a.gap(content, 10);
            LinearLayout actions = a.row();
            a.weighted(actions, a.button(t("إظهار / إخفاء", "Show / hide"), "eye", false, "reveal",
                    () -> passwordText.setText(passwordText.getText().toString().equals("••••••••") ? password : "••••••••")), 48);
            a.weighted(actions, a.button(t("نسخ كلمة السر", "Copy password"), null, false,
                    "copy-password", () -> {
                        ClipData data = ClipData.newPlainText("MT5 password", password);
                        PersistableBundle extras = new PersistableBundle();
                        // Flags the clip as sensitive so the system clipboard preview can hide the
                        // copied password.
                        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                        data.getDescription().setExtras(extras);
                        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
                        Toast.makeText(a, t("تم النسخ", "Copied"), Toast.LENGTH_SHORT).show();
                    }), 48);
            a.add(content, actions, 48);
            AlertDialog dialog = dialog()
                    .setTitle(t("معلومات الحساب", "Account details"))
                    .setView(content)
                    .setPositiveButton(t("إغلاق", "Close"), null)
                    .create();
            // Blanks the password view on dismissal so the revealed value does not stay in the
            // discarded view.
            dialog.setOnDismissListener(dismissed -> passwordText.setText(""));
            dialog.getWindow();
            dialog.show();
            // Marks the window secure so the password shown in it is kept out of screenshots,
            // screen recording and the recents thumbnail.
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }

    void ibRequest() {
        JSONObject existing = LiveModel.obj(get("ib", "/api/ib"), "request");
        a.title(t("كن وكيلًا معتمدًا IB", "Become an introducing broker"),
                t("ابدأ شراكتك مع Northbridge Capital", "Start your Northbridge Capital partnership"));
        a.add(a.body, new BrandArt(a, false, a.gold), 100);
        label(t("أرسل طلبك وستتواصل معك الإدارة لمراجعة الوكالة.",
                "Apply and our team will review your partnership request."));
        // A non-empty existing request shows its status and stops here, so the apply button
        // appears only when no request exists.
        if (existing.length() > 0) {
            a.info(t("حالة الطلب", "Application status"), status(existing.optString("status"),
                    s.arabic));
            a.info(t("المرجع", "Reference"), existing.optString("reference"));
            if (!existing.optString("rejection_reason").isEmpty()) {
                label(existing.optString("rejection_reason"));
            }
            a.fill(a.body);
            // The dashboard link appears only for the exact status "approved".
            if (existing.optString("status").equals("approved")) {
                button("الانتقال إلى لوحة الوكالة", "Open agency dashboard", "ib-hub",
                        () -> go("ib-hub"));
            }
            return;
        }
        a.fill(a.body);
        button("إرسال طلب الوكالة", "Apply to become an IB", "ib-apply",
                () -> confirm(t("طلب الوكالة", "IB application"), t("إرسال بيانات حسابك للإدارة لمراجعة طلب الوكالة؟",
                        "Submit your account details for partnership review?"),
                        () -> mutate("/api/ib", new JSONObject(), "ib-request")));
    }

    void agency() {
        JSONObject community = get("community", "/api/ib/community");
        JSONObject membership = LiveModel.obj(community, "membership");
        a.title(t("تحليلات الوكيل", "Partner analysis"),
                membership.optString("name", t("محتوى مخصص لعملاء الوكلاء", "Exclusive content for partner clients")));
        if (!membership.optString("status").equals("active")) {
            label(t("أهلًا بك، عزيزي العميل.", "Welcome, dear client."));
            TextView invitation = a.text(t("هذه المساحة للعملاء التابعين لوكيل. ألصق رابط الوكيل الذي تريد الانضمام إليه، وسنرسل طلبك للإدارة للموافقة.",
                    "This area is for clients assigned to an introducing broker. Paste your partner's referral link to request approval."),
                    16, a.ink, false);
            a.add(a.body, invitation, a.compact() ? 88 : 115);
            boolean waiting = false;
            JSONArray requests = LiveModel.arr(community, "requests");
            for (int index = 0; index < requests.length(); index++) {
                // Any single request in "pending" or "processing" state is enough to show the
                // waiting message instead of the referral form.
                if (Arrays.asList("pending", "processing")
                        .contains(requests.optJSONObject(index).optString("status"))) {
                    waiting = true;
                }
            }
            if (waiting) {
                label(t("طلبك قيد المراجعة. تظهر التحليلات بعد الموافقة.",
                        "Your request is under review. Analysis becomes available after approval."));
                a.fill(a.body);
                return;
            }
            field("referralUrl", t("رابط الوكيل المعرف", "Partner referral link"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "");
            a.fill(a.body);
            button("مراجعة طلب الانضمام", "Review join request", "review-join", () -> {
                // Marks the screen busy while the preview request is pending; the callback clears
                // it on both success and error.
                busy = true;
                api.call("/api/ib/community", LiveModel.json("action", "preview", "referralUrl",
                        v("referralUrl", "")), (preview, previewError, code) -> {
                            busy = false;
                            if (previewError != null) {
                                showError(previewError);
                                return;
                            }
                            JSONObject partner = LiveModel.obj(preview, "partner");
                            confirm(t("تأكيد طلب الانضمام", "Confirm join request"),
                                    partner.optString("name") + "\n" + t("سيراجع المدير طلب ربط حساباتك بهذا الوكيل.",
                                            "The administrator will review linking your accounts to this partner."),
                                    () -> mutate("/api/ib/community", LiveModel.json("referralUrl",
                                            v("referralUrl", "")), "ib-feed"));
                        });
            });
            return;
        }
        JSONArray posts = LiveModel.arr(community, "posts");
        // An empty list still reaches the list call below, after the empty-state message.
        if (posts.length() == 0) {
            empty("community", "لا توجد تحليلات منشورة بعد.", "No published analysis yet.");
        }
        list(posts, 110, item -> tile(item.optString("title"), item.optString("symbol") + " · "
                + item.optString("published_at"), "markets", "post-" + item.optString("id"), () -> {
                    chosen = item;
                    go("article");
                }));
    }

    void ibHub() {
        parity.ibHome();
    }

    void requestIbTransfer() {
        // Only one transfer dialog may be open at a time; a repeat tap while it shows does
        // nothing.
        if (inputDialog != null && inputDialog.isShowing()) {
            return;
        }
        String title = t("رقم حساب التداول", "Trading account number");
        var column = a.column();
        column.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(18));
        var account = numberEditor(title, "", "ib-account-number");
        account.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        a.add(column, account, 58);
        AlertDialog dialog = dialog()
                .setCustomTitle(numberTitle(title))
                .setView(column)
                .setNegativeButton(t("رجوع", "Back"), null)
                .setPositiveButton(t("مراجعة", "Review"), null)
                .create();
        inputDialog = dialog;
        dialog.setOnDismissListener(answered -> {
            // Clears the reference only if it still points at this dialog, so a later dialog's
            // reference is not wiped by an older one closing.
            if (inputDialog == dialog) {
                inputDialog = null;
            }
        });
        // Validation runs in the show listener so the positive button can be rebound; the default
        // handler would dismiss the dialog even when the number is rejected.
        dialog.setOnShowListener(answered -> {
            Runnable submit = () -> {
                String login = cleanNumber(account.getText().toString().trim());
                // Accepts 1 to 18 ASCII digits and rejects all-zero input, so "00123" passes while
                // "0", "000" and "12.5" show the error and keep the dialog open.
                if (!login.matches("[0-9]{1,18}") || login.matches("0+")) {
                    account.setError(t("أدخل رقم حساب صحيحًا بدون فواصل.",
                            "Enter a valid account number without decimal separators."));
                    return;
                }
                dialog.dismiss();
                // The UUID is created only when the confirmation runs, so each confirmed transfer
                // carries a fresh id.
                confirm(t("طلب نقل الحساب", "Account transfer request"), login, () -> mutate("/api/ib/transfers",
                        LiveModel.json("id", UUID.randomUUID().toString(), "login", login), "ib-clients"));
            };
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> submit.run());
            // Returning true consumes the keyboard action so the IME does not act on it again
            // after submit.
            account.setOnEditorActionListener((editor, action, event) -> {
                submit.run();
                return true;
            });
            focusNumber(dialog, account);
        });
        dialog.show();
    }

    void ibClients() {
        parity.ibClients();
    }

    void ibAnalytics() {
        parity.ibAnalytics();
    }

    void ibCompose() {
        a.title(t("نشر تحليل أو توصية", "Publish analysis or recommendation"),
                t("يظهر لعملاء وكالتك فقط", "Visible to your agency clients only"));
        // The id is created once and reused, so repeated publish attempts for the same draft send
        // the same id.
        if (postId.isEmpty()) {
            postId = UUID.randomUUID().toString();
        }
        // Step 0 collects title, instrument and body; any other step picks the kind, an optional
        // image and publishes.
        if (s.step == 0) {
            field("post-title", t("العنوان", "Title"), InputType.TYPE_CLASS_TEXT, "");
            field("post-symbol", t("الأداة (اختياري)", "Instrument (optional)"), InputType.TYPE_CLASS_TEXT, "");
            label(t("نص التحليل", "Analysis text"));
            EditText body = a.input("post-body", t("اكتب التحليل…", "Write your analysis…"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
            body.setSingleLine(false);
            body.setMaxLines(3);
            a.fill(a.body);
            button("متابعة", "Continue", "post-next", () -> {
                s.step = 1;
                redraw();
            });
        } else {
            button(v("post-kind", "analysis").equals("analysis") ? "تحليل" : "توصية",
                    v("post-kind", "analysis").equals("analysis") ? "Analysis" : "Recommendation",
                    "post-kind", () -> select(t("نوع المنشور", "Post type"), new String[] {
                            t("تحليل", "Analysis"), t("توصية", "Recommendation")
                    }, item -> {
                        put("post-kind", item == 0 ? "analysis" : "recommendation");
                        redraw();
                    }));
            button(v("post-image", "").isEmpty() ? "إضافة صورة توضيحية (اختياري)"
                    : "الصورة مرفوعة · تغيير",
                    v("post-image", "").isEmpty() ? "Add image (optional)" : "Image uploaded · Change",
                    "post-image", () -> pick("post-image", "ib"));
            label(v("post-title", ""));
            a.fill(a.body);
            button("نشر التحليل", "Publish analysis", "publish-post", () -> confirm(
                    t("نشر للعملاء", "Publish to clients"),
                    t("نشر هذا المحتوى لعملاء وكالتك؟", "Publish this content to your agency clients?"),
                    () -> mutate("/api/ib/posts", LiveModel.json(
                            "id", postId,
                            "kind", v("post-kind", "analysis"),
                            "title", v("post-title", ""), "body", v("post-body", ""),
                            "symbol", v("post-symbol", ""), "image_id", v("post-image", ""),
                            "status", "published", "version", Integer.parseInt(v("post-version", "0"))),
                            "ib-posts")));
        }
    }

    /**
     * True only when "date" is an ISO-8601 timestamp with an offset that lies after now, e.g.
     * "2030-01-01T00:00:00Z"; a missing, empty or unparsable value gives false.
     */
    static boolean futureNews(JSONObject item) {
        try {
            return OffsetDateTime.parse(item.optString("date")).toInstant().toEpochMilli() > System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }
}
