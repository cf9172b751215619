/*
 * Stores each new messaging token and turns data messages into portal notifications. A message is
 * shown only after it passes several gates in turn: the user's enabled flag, POST_NOTIFICATIONS on
 * API 33 and up, a non-empty and unexpired session in SessionVault, a future expiresAt, and a url
 * approved by safeTarget. The first gate that fails drops the message without any trace. A passing
 * message opens PreviewActivity on PortalApi.ORIGIN plus that path. Its tag keys both the
 * PendingIntent and the posted notification.
 */
package com.talbelix.preview;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Arrays;
import java.util.Map;

public final class AlsMessagingService extends FirebaseMessagingService {
  static final String CHANNEL = "als_announcements";

  // Only relative, allow-listed portal paths may be opened from a notification.
  static boolean safeTarget(String value) {
    // These checks run before parsing. "//host/x" is rejected here because it would parse with an
    // authority, and backslashes and line breaks never reach Uri.parse.
    if (value == null
        || !value.startsWith("/")
        || value.startsWith("//")
        || value.indexOf('\\') >= 0
        || value.indexOf('\n') >= 0
        || value.indexOf('\r') >= 0) return false;
    Uri uri = Uri.parse(value);
    // Only the path must match one of the seven entries exactly, and the query is not checked. For
    // example, "/news?id=3" passes, while "/news/3" fails.
    return uri.getScheme() == null
        && uri.getAuthority() == null
        && Arrays.asList("/announcements", "/requests", "/support", "/kyc", "/ib", "/agency", "/news").contains(uri.getPath());
  }

  @Override
  public void onNewToken(String token) {
    getSharedPreferences(AlsApplication.PREFS, MODE_PRIVATE).edit().putString("token", token).apply();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    if (!getSharedPreferences(AlsApplication.PREFS, MODE_PRIVATE).getBoolean("enabled", false)
        || Build.VERSION.SDK_INT >= 33
            && ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) return;
    SessionVault vault = new SessionVault(this);
    if (vault.get("session").isEmpty()) return;
    try {
      // sessionExpires is compared as epoch milliseconds. A missing or non-numeric value throws,
      // and the catch drops the message.
      if (Long.parseLong(vault.get("sessionExpires")) <= System.currentTimeMillis()) return;
    } catch (Exception ignored) {
      return;
    }
    Map<String, String> data = message.getData();
    try {
      // A missing expiresAt defaults to "0", which is never in the future, so a message without an
      // expiry is never shown.
      if (Long.parseLong(data.getOrDefault("expiresAt", "0")) <= System.currentTimeMillis()) return;
    } catch (Exception ignored) {
      return;
    }
    String url = data.getOrDefault("url", "/announcements");
    if (!safeTarget(url)) return;
    // Only a path approved by safeTarget is appended to the portal's origin, so the notification
    // always opens the host that LiveFeatures.openNotificationIntent accepts.
    url = PortalApi.ORIGIN + url;
    NotificationManager manager = getSystemService(NotificationManager.class);
    if (manager == null) return;
    manager.createNotificationChannel(
        new NotificationChannel(CHANNEL, "TRADE HUB", NotificationManager.IMPORTANCE_HIGH));
    String tag = data.getOrDefault("tag", "als-announcement");
    Intent intent =
        new Intent(this, PreviewActivity.class)
            .setAction(Intent.ACTION_VIEW)
            .setData(Uri.parse(url))
            .addFlags(
                Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // The request code comes from the tag. Messages with the same tag therefore reuse one
    // PendingIntent, and FLAG_UPDATE_CURRENT swaps in the newest URL.
    PendingIntent pending =
        PendingIntent.getActivity(
            this,
            tag.hashCode(),
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = data.getOrDefault("title", "TRADE HUB");
    String body = data.getOrDefault("body", "");
    Notification note =
        new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(com.talbelix.portal.R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
            .setColor(0xFFC7A45A)
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setOnlyAlertOnce(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build();
    // The id is fixed at 1, so the tag alone decides replacement. A later message with the same
    // tag updates the earlier notification, and setOnlyAlertOnce keeps that update silent.
    NotificationManagerCompat.from(this).notify(tag, 1, note);
  }
}
