package com.talbelix.preview;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.InputType;
import android.widget.EditText;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveFeatures {
  final PreviewActivity a;
  final PreviewState s;
  final PortalApi api;
  final Map<String, JSONObject> cache = new HashMap<>();
  String notice = "";
  String pickedKey = "";
  String pickedPurpose = "";
  String cameraPath = "";
  boolean busy, imageBusy, pushPromptShowing, pushRegisteredThisSession;
  JSONObject chosen = new JSONObject();
  String postId = "";

  void picked(int requestCode, int result, Intent data) {
    // 610: picked from the gallery, 612: captured with the camera
    if (requestCode != 610 && requestCode != 612) return;
    // Only a cancelled camera capture leaves a temp file to clean up. A cancelled gallery pick has
    // nothing to delete.
    if (result != Activity.RESULT_OK) {
      if (requestCode == 612) discardCapture();
      return;
    }
    Uri uri;
    File captured = null;
    if (requestCode == 612) {
      if (cameraPath.isEmpty()) { showError("IMAGE_UNAVAILABLE"); return; }
      captured = new File(cameraPath);
      // An empty or missing capture file counts as a failed capture and is deleted.
      if (!captured.isFile() || captured.length() == 0) { discardCapture(); showError("IMAGE_UNAVAILABLE"); return; }
      // The key and purpose are copied now because the dialog answer arrives later, and another
      // pick could overwrite the fields before then. The file is copied into a final local so the
      // lambda can use it.
      String capturedKey = pickedKey; String capturedPurpose = pickedPurpose; File file = captured;
      dialog()
        .setTitle(t("\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0635\u0648\u0631\u0629\u061f", "Use this photo?"))
        .setMessage(t("\u0628\u0639\u062f \u0627\u0644\u062a\u0623\u0643\u064a\u062f \u0633\u062a\u064f\u0631\u0641\u0639 \u0635\u0648\u0631\u0629 \u0627\u0644\u0645\u0633\u062a\u0646\u062f \u0625\u0644\u0649 \u0628\u0648\u0627\u0628\u0629 ALS \u0627\u0644\u0622\u0645\u0646\u0629 \u0644\u0644\u062a\u0648\u062b\u064a\u0642.", "After confirmation, this document photo will be uploaded to the secure ALS portal for verification."))
        .setNegativeButton(t("\u0625\u0644\u063a\u0627\u0621", "Cancel"), (dialog, which) -> discardCapture())
        .setPositiveButton(t("\u062a\u0623\u0643\u064a\u062f \u0648\u0631\u0641\u0639 \u0627\u0644\u0635\u0648\u0631\u0629", "Confirm & upload"), (dialog, which) -> {
          try {
            // The authority must match the FileProvider declared for this package. getUriForFile
            // throws for paths outside its roots, and the catch discards the capture.
            uploadPicked(FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", file),
              capturedKey, capturedPurpose, "image/jpeg", file);
          } catch (Exception e) {
            discardCapture();
            showError("IMAGE_UNAVAILABLE");
          }
        })
        .show();
      return;
    }
    else if (data != null && data.getData() != null) uri = data.getData();
    else return;
    // captured is always null here, so gallery picks are never deleted after upload.
    uploadPicked(uri, pickedKey, pickedPurpose, a.getContentResolver().getType(uri), captured);
  }

  void uploadPicked(Uri uri, String key, String purpose, String mime, File camera) {
    List<String> allowed = Arrays.asList("image/jpeg", "image/png", "image/webp");
    if (key.isEmpty() || !allowed.contains(mime)) { discardCapture(); showError("INVALID_IMAGE_TYPE"); return; }
    // KYC uploads use the server limit, or 5,242,880 bytes (5 MiB) if the field is absent. Every
    // other purpose is capped at 2,097,152 bytes (2 MiB).
    long maxBytes = purpose.equals("kyc") ? get("kyc-limit", "/api/kyc/upload-settings").optLong("maxBytes", 5_242_880)
      : 2_097_152;
    // imageBusy is cleared on both the read-failure path and the send callback. Any new exit path
    // must clear it too.
    imageBusy = true; notice = t("\u062c\u0627\u0631\u064d \u0631\u0641\u0639 \u0627\u0644\u0635\u0648\u0631\u0629\u2026", "Uploading image\u2026"); redraw();
    api.worker.execute(() -> {
      byte[] bytes;
      try (InputStream input = a.getContentResolver().openInputStream(uri);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (input == null) throw new IOException();
        byte[] chunk = new byte[8192]; int read;
        while ((read = input.read(chunk)) != -1) {
          // The size is checked before each write, so the buffer never grows past maxBytes. A file
          // of exactly maxBytes passes. With 2,097,152 allowed and 2,093,056 held, a read of 8192
          // gives 2,101,248 and the upload is refused.
          if (output.size() + read > maxBytes) throw new IOException("IMAGE_TOO_LARGE");
          output.write(chunk, 0, read);
        }
        bytes = output.toByteArray();
      } catch (Exception error) {
        // Only the tagged IOException maps to IMAGE_TOO_LARGE. A null stream, a read failure or an
        // untagged exception all report IMAGE_UNAVAILABLE. State is reset on the main thread
        // because the read runs on the worker.
        api.main.post(() -> { if (camera != null) discardCapture(); imageBusy = false; showError("IMAGE_TOO_LARGE".equals(error.getMessage()) ? "IMAGE_TOO_LARGE" : "IMAGE_UNAVAILABLE"); });
        return;
      }
      // The camera temp file is deleted once its bytes are in memory, before the upload starts, so
      // a failed upload leaves no file behind.
      if (camera != null) api.main.post(this::discardCapture);
      // IB images are attached to the current postId, and the response field differs: "id" for ib,
      // "url" for every other purpose.
      String endpoint = purpose.equals("ib") ? "/api/ib/post-image?post=" + Uri.encode(postId) : "/api/images?purpose=" + Uri.encode(purpose);
      api.send(endpoint, bytes, mime, (response, err, code) -> { imageBusy = false; notice = ""; if (err != null) { showError(err); return; }
        put(key, response.optString(purpose.equals("ib") ? "id" : "url")); redraw(); });
    });
  }

  void support() {
    a.title(t("\u0627\u0644\u0625\u0628\u0644\u0627\u063a \u0639\u0646 \u0645\u0634\u0643\u0644\u0629", "Report a problem"), t("3 \u0628\u0644\u0627\u063a\u0627\u062a \u0644\u0643\u0644 \u0633\u0627\u0639\u062a\u064a\u0646", "3 tickets per two hours"));
    String[] keys = {"deposit", "withdrawal", "website", "news", "ib", "other"};
    String[] labels = {t("\u0625\u064a\u062f\u0627\u0639", "Deposit"), t("\u0633\u062d\u0628", "Withdrawal"), t("\u0627\u0644\u0645\u0648\u0642\u0639", "Website"), t("\u0627\u0644\u0623\u062e\u0628\u0627\u0631", "News"), t("\u0627\u0644\u0648\u0643\u0627\u0644\u0629", "Agency"), t("\u0623\u062e\u0631\u0649", "Other")};
    // keys and labels are index-aligned. Reordering one array without the other stores the wrong
    // category.
    button(v("category-label", labels[0]), v("category-label", labels[0]), "category", () ->
      select(t("\u0646\u0648\u0639 \u0627\u0644\u0645\u0634\u0643\u0644\u0629", "Problem category"), labels, which -> { put("category", keys[which]); put("category-label", labels[which]); redraw(); }));
    field("support-phone", t("\u0631\u0642\u0645 \u0644\u0644\u062a\u0648\u0627\u0635\u0644", "Contact number"), InputType.TYPE_CLASS_PHONE, LiveModel.obj(profile(), "profile").optString("phone"));
    label(t("\u0646\u0635 \u0627\u0644\u0645\u0634\u0643\u0644\u0629", "Describe the problem"));
    EditText message = a.input("support-message", t("\u0627\u0643\u062a\u0628 \u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644\u2026", "Write the details\u2026"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
    message.setSingleLine(false); message.setMaxLines(3); message.setMinLines(2); a.fill(a.body);
    button("\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0628\u0644\u0627\u063a", "Submit ticket", "ticket-submit", () -> confirm(t("\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0628\u0644\u0627\u063a", "Submit ticket"), t("\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0628\u0644\u0627\u063a \u0644\u0641\u0631\u064a\u0642 \u0627\u0644\u062f\u0639\u0645\u061f", "Send your report to support?"),
      () -> mutate("/api/support", LiveModel.json("id", UUID.randomUUID().toString(), "category", v("category", keys[0]), "phone", v("support-phone", ""),
        "message", v("support-message", "")), "tickets")));
    button("\u0628\u0644\u0627\u063a\u0627\u062a\u064a \u0648\u0627\u0644\u0631\u062f\u0648\u062f", "My tickets & replies", "tickets", () -> go("tickets"));
  }

  void tickets() {
    a.title(t("\u0628\u0644\u0627\u063a\u0627\u062a\u064a \u0648\u0627\u0644\u0631\u062f\u0648\u062f", "My tickets & replies"), "");
    JSONObject data = get("support", "/api/support"); JSONArray items = LiveModel.arr(data, "tickets");
    if (items.length() == 0) empty("support", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0628\u0644\u0627\u063a\u0627\u062a.", "No tickets yet.");
    list(items, 100, item -> {
      // A ticket shows the unread dot while the server reply version is ahead of the version the
      // customer has read.
      boolean unread = item.optInt("reply_version") > item.optInt("customer_read_reply_version");
      tile(item.optString("category") + " \u00b7 " + status(item.optString("status"), s.arabic),
        item.optString("reference") + (unread ? " \u25cf" : ""), "document", "ticket-" + item.optString("id"), () -> {
          dialog().setTitle(item.optString("reference"))
            .setMessage(item.optString("message") + "\n\n" + t("\u0631\u062f \u0627\u0644\u062f\u0639\u0645:\n", "Support reply:\n") + item.optString("reply", t("\u0644\u0627 \u064a\u0648\u062c\u062f \u0631\u062f \u0628\u0639\u062f.", "No reply yet.")))
            .setPositiveButton(t("\u0631\u062c\u0648\u0639", "Back"), null).show();
          // Each open of a replied ticket re-reports the read version. Clearing the support cache
          // on success makes the dot disappear on redraw.
          if (item.optInt("reply_version") > 0) api.call("/api/support/read", LiveModel.json("id", item.optString("id"), "replyVersion", item.optInt("reply_version")), (ignored, err, code) -> { if (err == null) { cache.remove("support"); refreshKey("notifications"); } else notice = message(err); redraw(); });
        });
    });
  }

  void notifications() {
    a.title(t("\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a", "Notifications"), s.unread + " " + t("\u063a\u064a\u0631 \u0645\u0642\u0631\u0648\u0621\u0629", "unread"));
    JSONObject data = get("notifications", "/api/notifications");
    button("\u062a\u0641\u0639\u064a\u0644 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0647\u0627\u062a\u0641", "Enable phone notifications", "push-enable", this::enablePush);
    JSONArray items = LiveModel.arr(data, "items");
    if (items.length() == 0) empty("notifications", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0628\u0639\u062f.", "No notifications yet.");
    list(items, 175, item -> {
      tile(item.optString(s.arabic ? "titleAr" : "titleEn", item.optString("type")),
        item.optString("reference", item.optString("at")) + (item.optBoolean("unread") ? " \u25cf" : ""), "bell", "notification-" + item.optString("id"), () -> {
          String href = item.optString("href");
          // Support links open the ticket dialog instead of navigating. The other prefixes are
          // tested in order, and anything unmatched falls through to requests.
          if (href.startsWith("/support")) { openSupportNotification(item); return; }
          String target = href.startsWith("/ib") ? "ib-hub" : href.startsWith("/agency") ? "ib-feed"
            : href.startsWith("/announcements") ? "article" : "requests";
          // The article screen reads chosen, so it must be set before go().
          if (target.equals("article")) chosen = item;
          go(target);
          // The notification is marked read only after navigation. On failure the notice is set,
          // but it appears only at the next redraw.
          api.call("/api/notifications", LiveModel.json("ids", new JSONArray().put(item.optString("id"))), (ignored, err, code) -> {
            if (err == null) refreshKey("notifications"); else notice = message(err); });
        });
    });
  }

  void openSupportNotification(JSONObject item) {
    // A missing "ticket" parameter never matches any id, so the user lands on the ticket list.
    String ticketId = Uri.parse(item.optString("href")).getQueryParameter("ticket"); api.call("/api/support", null, (data, error, code) -> {
      if (error != null) { showError(error); return; } JSONArray tickets = LiveModel.arr(data, "tickets");
      for (int i = 0; i < tickets.length(); i++) { JSONObject ticket = tickets.optJSONObject(i);
        if (ticket != null && ticket.optString("id").equals(ticketId)) {
          dialog().setTitle(ticket.optString("reference"))
            .setMessage(ticket.optString("message") + "\n\n" + t("\u0631\u062f \u0627\u0644\u062f\u0639\u0645:\n", "Support reply:\n") + ticket.optString("reply"))
            .setPositiveButton(t("\u0631\u062c\u0648\u0639", "Back"), null).show();
          api.call("/api/notifications", LiveModel.json("ids", new JSONArray().put(item.optString("id"))), (ignored, err, status) -> {
            if (err == null) { cache.remove("support"); refreshKey("notifications"); } else showError(err); });
          return;
        } }
      go("tickets");
    });
  }

  void maybePromptPush() {
    // Prompting requires a session token. pushPromptShowing stops a second dialog from stacking
    // while one is open.
    if (api.token.isEmpty() || pushPromptShowing || a.isFinishing()) return;
    SharedPreferences nativePush = a.getSharedPreferences("als_native_push", Context.MODE_PRIVATE);
    if (nativePush.getBoolean("enabled", false)) {
      // When push is already enabled, the token is re-registered at most once per session and no
      // prompt is shown.
      if (!pushRegisteredThisSession) { pushRegisteredThisSession = true; enablePush(); }
      return;
    }
    SharedPreferences preferences = a.getPreferences(Context.MODE_PRIVATE);
    if (preferences.getBoolean("push-onboarding-v1", false)) return;
    // The onboarding flag is stored before the dialog opens, so the prompt appears once even if
    // the user chooses Later or dismisses it.
    pushPromptShowing = true; preferences.edit().putBoolean("push-onboarding-v1", true).apply();
    dialog().setTitle(t("\u0627\u0628\u0642\u064e \u0639\u0644\u0649 \u0627\u0637\u0644\u0627\u0639", "Stay informed"))
      .setMessage(t("\u0641\u0639\u0651\u0644 \u0625\u0634\u0639\u0627\u0631\u0627\u062a ALS \u0644\u062a\u0635\u0644\u0643 \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0627\u0644\u0625\u064a\u062f\u0627\u0639 \u0648\u0627\u0644\u0633\u062d\u0628 \u0648\u0627\u0644\u0631\u062f\u0648\u062f \u0648\u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0627\u0644\u0645\u0647\u0645\u0629.", "Enable ALS notifications for deposits, withdrawals, replies and important alerts."))
      .setPositiveButton(t("\u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a", "Enable notifications"), (dialog, which) -> enablePush())
      .setNegativeButton(t("\u0644\u0627\u062d\u0642\u064b\u0627", "Later"), null)
      .setOnDismissListener(dialog -> pushPromptShowing = false)
      .show();
  }

  void enablePush() {
    // 611: notification permission request
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 611); return; }
    api.call("/api/mobile/config", null, (config, error, status) -> {
      // Firebase is set up from server-supplied config. A fetch error or failed initialization
      // stops before any token is requested.
      if (error != null || !AlsApplication.initialize(a, LiveModel.obj(config, "firebase").toString())) { showError("PUSH_UNAVAILABLE"); return; }
      FirebaseMessaging messaging = FirebaseMessaging.getInstance(); messaging.setAutoInitEnabled(true); messaging.getToken().addOnCompleteListener(task -> {
        if (!task.isSuccessful()) { showError("PUSH_UNAVAILABLE"); return; }
        String token = task.getResult(); api.call("/api/push/native", LiveModel.json("action", "subscribe", "token", token), (ignored, err, code) -> {
          if (err != null) { showError(err); return; }
          // The enabled flag and token are saved only after the server accepts the subscription,
          // so a failed subscribe can be retried.
          a.getSharedPreferences("als_native_push", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).putString("token", token).apply();
          notice = t("\u062a\u0645 \u062a\u0641\u0639\u064a\u0644 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0647\u0627\u062a\u0641.", "Phone notifications enabled."); redraw();
        });
      });
    });
  }

  /**
   * The whole profile is resent with its current version, and only preferredLanguage changes.
   */
  void changeLanguage() { JSONObject current = profile(), p = LiveModel.obj(current, "profile"); String next = s.arabic ? "en" : "ar";
    JSONObject body = LiveModel.json("version", current.optInt("version"), "firstName", p.optString("firstName"), "lastName", p.optString("lastName"), "country", p.optString("country"),
      "phone", p.optString("phone"), "email", p.optString("email"), "avatar", p.optString("avatar"), "preferredLanguage", next);
    busy = true; api.call("/api/profile", body, (response, error, status) -> { busy = false;
      // The language flips locally only after the server accepts the update, and it is persisted
      // so it applies on the next launch.
      if (error != null) showError(error); else { cache.put("profile", response); s.arabic = next.equals("ar"); a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("arabic", s.arabic).apply(); redraw(); } });
  }
}
