package com.talbelix.preview;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.LinearLayout;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
    boolean busy;
    boolean imageBusy;
    final Map<String, String> failures = new HashMap<>();
    String pickedKey = "";
    String pickedPurpose = "";
    String cameraPath = "";
    final PreviewActivity a;
    final PreviewState s;

    String transferLabel(String id, JSONArray accounts) {
        // An empty id means nothing is chosen yet, as with the initial "to" account.
        if (id.isEmpty()) return t("اختر الحساب", "Choose account");
        String name;
        if (id.equals("wallet")) name = t("المحفظة", "Wallet");
        else if (id.equals("ib")) name = t("رصيد الوكالة", "Agency balance");
        else name = "";
        if (name.isEmpty()) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                if (account != null && id.equals(account.optString("id"))) {
                    name = "MT5 · " + account.optString("login");
                    break;
                }
            }
        }
        // If no account matches, the name stays empty and the label starts with " · ".
        return name + " · " + transferMoney(id, accounts, false);
    }

    void transfer(boolean agency) {
        a.title(t(agency ? "نقل رصيد الوكالة" : "نقل الأموال", agency ? "Transfer agency funds" : "Transfer funds"), t("بين حساباتك الخاصة فقط", "Between your own accounts only"));
        JSONArray sources = agency ? LiveModel.arr(get("ib-funds", "/api/ib/funds"), "accounts") : accounts();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ids.add("wallet");
        labels.add(transferLabel("wallet", sources));
        for (int i = 0; i < sources.length(); i++) {
            JSONObject account = sources.optJSONObject(i);
            ids.add(account.optString("id"));
            labels.add(transferLabel(account.optString("id"), sources));
        }
        // The agency balance is always the last option when present
        if (!agency && LiveModel.obj(get("ib-dashboard", "/api/ib/dashboard"), "partner").length() > 0) {
            ids.add("ib");
            labels.add(transferLabel("ib", sources));
        }
        if (!agency) {
            String from = t("من: ", "From: ") + transferLabel(v("from-id", "wallet"), sources);
            button(from, from, "transfer-from", () -> select(t("من الحساب", "From account"), labels.toArray(new String[0]), index -> {
                // Picking the agency balance as source opens the agency transfer screen instead of
                // storing it, so "ib" never reaches from-id.
                if (ids.get(index).equals("ib")) { go("ib-transfer"); return; }
                put("from-id", ids.get(index));
                put("from-label", labels.get(index));
                redraw();
            }));
        }
        String to = t("إلى: ", "To: ") + transferLabel(v("to-id", ""), sources);
        // Drops the last label when "ib" was appended, so the agency balance can be a source but
        // never a target. Because it is always last, the remaining indices still line up with ids.
        button(to, to, "transfer-to", () -> select(t("إلى الحساب", "To account"), (ids.contains("ib") ? labels.subList(0, labels.size() - 1) : labels).toArray(new String[0]), index -> {
            put("to-id", ids.get(index));
            put("to-label", labels.get(index));
            redraw();
        }));
        LinearLayout panel = a.panel();
        panel.setTag("transfer-balances");
        // In agency mode the panel always shows the agency balance as the source.
        a.add(panel, a.text(transferLabel(agency ? "ib" : v("from-id", "wallet"), sources), 15, a.ink, true), -2);
        a.gap(panel, 6);
        a.add(panel, a.text(t("المتاح / الهامش الحر: ", "Available / free margin: ") + transferMoney(agency ? "ib" : v("from-id", "wallet"), sources, true), 13, a.muted, false), -2);
        a.gap(panel, 6);
        a.add(panel, a.text(t("المستلم: ", "Recipient: ") + transferLabel(v("to-id", ""), sources), 13, a.ink, false), -2);
        a.add(a.body, panel, -2);
        gap();
        // A stale flag or a failed trading or lab load adds a warning but leaves the form usable.
        if (trading().optBoolean("stale") || failures.containsKey("trading") || failures.containsKey("lab")) {
            label(t("الأرصدة المعروضة قديمة؛ جارٍ تحديثها.", "Balances may be out of date; updating."));
        }
        // 8194: decimal number input
        field("transfer-amount", t("المبلغ USD", "Amount USD"), 8194, "");
        a.fill(a.body);
        button("مراجعة التحويل", "Review transfer", "transfer-review", () -> {
            String fromId = v("from-id", "wallet");
            String toId = v("to-id", "");
            // In agency mode the source is fixed, so only the target is checked.
            if (toId.isEmpty() || (!agency && fromId.equals(toId))) { showError("INVALID_ACCOUNTS"); return; }
            String amount = cleanNumber(v("transfer-amount", ""));
            // Stored back before validating, so the field keeps the cleaned text even when an
            // error is shown.
            put("transfer-amount", amount);
            // Up to 7 integer digits and 2 decimals, so "1234567.89" passes and "12.345" fails.
            // "0" matches the pattern but is rejected as not positive.
            if (!amount.matches("[0-9]{1,7}(\\.[0-9]{1,2})?") || number("transfer-amount", 0.0) <= 0.0) { showError("INVALID_AMOUNT"); return; }
            // Built once per review press. The confirm callback sends this same payload, id
            // included.
            final JSONObject payload;
            if (agency) {
                // An agency payload names only the target, because the source is always the agency
                // balance.
                payload = LiveModel.json("id", UUID.randomUUID().toString(), "amount", amount, "target", toId);
            } else if (!fromId.equals("wallet") && !toId.equals("wallet")) {
                payload = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "account-transfer", "accountId", fromId, "targetAccountId", toId, "amount", amount);
            } else {
                // One side is the wallet. Going from the wallet is a deposit into toId, and going
                // to it is a withdrawal from fromId.
                payload = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "transfer", "accountId", fromId.equals("wallet") ? toId : fromId, "direction", fromId.equals("wallet") ? "deposit" : "withdrawal", "amount", amount);
            }
            String source = agency ? t("رصيد الوكالة", "Agency funds") : transferLabel(fromId, sources);
            confirm(t("تأكيد نقل الأموال", "Confirm funds transfer"), amount + " USD\n" + source + " → " + transferLabel(toId, sources),
                    () -> mutate(agency ? "/api/ib/funds" : "/api/trading", payload, agency ? "ib-hub" : "wallet"));
        });
    }

    void walletHistory() {
        a.title(t("سجل المحفظة", "Wallet history"), "");
        JSONArray ledger = LiveModel.arr(state(), "entries");
        JSONArray newest = new JSONArray();
        // Copies in reverse so the last ledger entry is listed first.
        for (int i = ledger.length() - 1; i >= 0; i--) newest.put(ledger.optJSONObject(i));
        list(newest, 100, item -> tile(item.optString("description"), item.optString("at"), "history", "entry-" + item.optString("id"), () -> showDetails(t("العملية", "Operation"), item)));
    }

    void requests() {
        RequestCards cards = new RequestCards(this);
        cards.render();
    }

    void verification() {
        JSONObject profile = profile();
        String kyc = profile.optString("kycStatus", "not_submitted");
        a.title(t("توثيق الحساب", "Identity verification"), status(kyc, s.arabic));
        JSONObject settings = get("kyc-limit", "/api/kyc/upload-settings");
        // Only these two statuses get the upload form. Every other status gets the message branch.
        if (kyc.equals("not_submitted") || kyc.equals("rejected")) {
            if (kyc.equals("rejected")) { a.add(a.body, a.text(t("رُفض التوثيق. أعد رفع المستندات: ", "Verification rejected. Please resubmit: ") + profile.optString("kycReason"), 14, a.red, true), -2); gap(); }
            label(t("الحد لكل صورة: ", "Limit per image: ") + settings.optInt("maxImageMB", 5) + " MB");
            String[] identityValues = {"id", "passport", "residence", "driving"}; String[] identityLabels = {t("هوية شخصية", "National ID"), t("جواز سفر", "Passport"), t("إقامة", "Residence permit"), t("رخصة قيادة", "Driving licence")};
            String[] addressValues = {"phone", "electricity", "water"}; String[] addressLabels = {t("فاتورة هاتف", "Phone bill"), t("كهرباء", "Electricity bill"), t("ماء", "Water bill")};
            // The first label is shown until a choice is made, matching the "id" default sent on
            // submit.
            button(v("identity-label", identityLabels[0]), v("identity-label", identityLabels[0]), "identity-type", () -> select(t("إثبات الهوية", "Identity document"), identityLabels, i -> { put("identityType", identityValues[i]); put("identity-label", identityLabels[i]); redraw(); }));
            button(v("identityImage", "").isEmpty() ? "رفع صورة الهوية" : "الهوية مرفوعة · تغيير", v("identityImage", "").isEmpty() ? "Upload identity image" : "Identity uploaded · Change", "identity-upload", () -> pick("identityImage", "kyc"));
            button(v("address-label", addressLabels[0]), v("address-label", addressLabels[0]), "address-type", () -> select(t("إثبات العنوان", "Address document"), addressLabels, i -> { put("addressType", addressValues[i]); put("address-label", addressLabels[i]); redraw(); }));
            button(v("addressImage", "").isEmpty() ? "رفع صورة إثبات العنوان" : "إثبات العنوان مرفوع · تغيير", v("addressImage", "").isEmpty() ? "Upload address proof" : "Address uploaded · Change", "address-upload", () -> pick("addressImage", "kyc"));
            a.fill(a.body);
            // Both images are required. Unselected types fall back to "id" and "phone", the first
            // options shown.
            button("إرسال للتوثيق", "Submit for review", "kyc-submit", () -> { if (v("identityImage", "").isEmpty() || v("addressImage", "").isEmpty()) { showError("INVALID_DOCUMENTS"); return; } confirm(t("إرسال المستندات", "Submit documents"), t("تأكيد إرسال مستنداتك لمراجعة الإدارة؟", "Submit your documents for review?"), () -> mutate("/api/lab", LiveModel.json("type", "submit-kyc", "operationId", UUID.randomUUID().toString(), "kyc", LiveModel.json("identityType", v("identityType", "id"), "addressType", v("addressType", "phone"), "identityImage", v("identityImage", ""), "addressImage", v("addressImage", ""))), "verification")); });
        } else {
            // Any status other than approved is shown as under review.
            label(kyc.equals("approved") ? t("حسابك موثّق بنجاح.", "Your identity is verified.") : t("مستنداتك قيد مراجعة الإدارة.", "Your documents are under review."));
            a.fill(a.body);
            button("العودة للرئيسية", "Back home", "home", () -> go("home"));
        }
    }

    void pick(String key, String purpose) {
        // Ignored while either flag is set, so a new picker cannot overwrite pickedKey
        // mid-operation.
        if (imageBusy || busy) return;
        // Only verification documents offer the camera. Other purposes go straight to the gallery.
        if (purpose.equals("kyc")) {
            dialog().setTitle(t("صورة مستند التوثيق", "Verification document photo"))
                    .setItems(new String[] { t("📷 تصوير بالكاميرا", "📷 Take photo"), t("اختيار من الصور", "Choose from gallery") }, (dialog, which) -> { if (which == 0) takePhoto(key); else choosePhoto(key, purpose); })
                    .show();
            return;
        }
        choosePhoto(key, purpose);
    }

    void choosePhoto(String key, String purpose) {
        // Kept in fields because the picker result arrives later under request code 610.
        pickedKey = key;
        pickedPurpose = purpose;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp"});
        a.startActivityForResult(pick, 610);
    }

    void takePhoto(String key) {
        if (imageBusy || busy) return;
        pickedKey = key;
        pickedPurpose = "kyc";
        try {
            File directory = new File(a.getCacheDir(), "kyc_photos");
            // Throws so that a storage failure goes through the same catch path as a camera
            // failure.
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("CAMERA_STORAGE_UNAVAILABLE");
            File photo = File.createTempFile("identity-", ".jpg", directory);
            // Remembered so the capture can be read after request 612 returns, or deleted.
            cameraPath = photo.getAbsolutePath();
            // The authority must match the FileProvider declared for this package.
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            // ClipData plus the grant flags let the camera app write to the content URI.
            camera.setClipData(ClipData.newRawUri("identity", uri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            a.startActivityForResult(camera, 612);
        } catch (Exception error) { discardCapture(); showError("CAMERA_UNAVAILABLE"); }
    }

    /**
     * Clearing the path makes a repeated call a no-op.
     */
    void discardCapture() { if (!cameraPath.isEmpty()) { new File(cameraPath).delete(); cameraPath = ""; } }

}
