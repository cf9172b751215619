/*
 * Drives push notifications end to end with Robolectric. The tests enable push from the sign-in
 * prompt, hand messages straight to AlsMessagingService, and follow a notification tap back into
 * PreviewActivity. The preferences under AlsApplication.PREFS hold the enabled flag, the token and
 * the stored config, and the tests read or seed them. deliver builds a new service for each
 * message. shown reads every notification the shadow NotificationManager has recorded, so counts
 * add up across deliveries within one test.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PushTest extends PortalDriver {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Mode 0 is private mode. The key names read here ("enabled", "token", "config") match what
     * the app writes, so the test sees the app's state directly.
     */
    final SharedPreferences push = app.getSharedPreferences(AlsApplication.PREFS, 0);

    /**
     * The shadow keeps every notification posted so far in the test, so a size check counts all
     * earlier deliveries, not just the last one.
     */
    List<Notification> shown() { return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications(); }

    static void deliver(String url, Long expiresAt) {
        Bundle data = new Bundle();
        data.putString("title", "Update");
        data.putString("body", "Open " + url);
        data.putString("url", url);
        // When expiresAt is null the key is left out entirely, which is how a test sends a message
        // that has no expiry.
        if (expiresAt != null) data.putString("expiresAt", String.valueOf(expiresAt));
        // onMessageReceived is called directly on a freshly created service, so whatever it posts
        // is already visible when deliver returns.
        Robolectric.buildService(AlsMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
    }

    /** Enabling push subscribes this device; a message shows a notification whose tap opens its screen. */
    @Test public void enabledPushShowsAMessageThatOpensItsScreen() throws Exception {
        // The permission is granted before sign-in, so it is already held both when the prompt is
        // confirmed and when the message is posted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        signIn(CLIENT);
        waitFor("Stay informed");
        confirm();
        // Polls until the app has stored enabled=true, because that happens after the confirm
        // rather than during it.
        settle(() -> push.getBoolean("enabled", false));
        waitFor("Phone notifications enabled.");
        // The portal's device map must link the stored token to the signed-in client's id; if no
        // token was stored, the empty default finds no entry.
        assertEquals(portal.byEmail(CLIENT).id, portal.messages.devices.get(push.getString("token", "")));
        assertFalse(push.getString("config", "").isEmpty());
        // The expiry is ten minutes ahead (600 000 ms), so this message is live.
        deliver("/support", System.currentTimeMillis() + 600_000);
        assertEquals(1, shown().size());
        assertEquals("Update", shown().get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // Sending the PendingIntent only records an activity start on the shadow application,
        // which getNextStartedActivity then returns.
        shown().get(0).contentIntent.send();
        Intent tapped = shadowOf(app).getNextStartedActivity();
        assertEquals(PreviewActivity.class.getName(), tapped.getComponent().getClassName());
        // The tap intent goes to the running activity as a new intent, and it must route to the
        // support screen named by the "/support" url.
        controller.newIntent(tapped);
        settle(() -> activity.state.screen.equals("support"));
        waitFor("How can we help?");
    }

    /** App start: Firebase is set up again from the config that enabling push stored. */
    @Test public void appStartReinitialisesFirebaseFromStoredConfig() {
        // No FirebaseApp exists yet, so any app found after onCreate must have come from the
        // stored config.
        assertTrue(FirebaseApp.getApps(app).isEmpty());
        push.edit().putString("config", portal.messages.firebase.toString()).commit();
        // Rerunning application start-up makes it read the config just written.
        app.onCreate();
        // Matching the sender id shows that the stored JSON's values reached the FirebaseOptions.
        assertEquals(portal.messages.firebase.optString("senderId"), FirebaseApp.getApps(app).get(0).getOptions().getGcmSenderId());
    }

    /** A message past its expiresAt, without one, or with a link other than an allowed portal path shows nothing. */
    @Test public void expiredOrUnsafeMessagesShowNothing() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // The flag is set directly instead of going through the prompt.
        push.edit().putBoolean("enabled", true).commit();
        SessionVault vault = new SessionVault(app);
        long now = System.currentTimeMillis();
        vault.put("session", "a-session");
        // The vault holds a session valid for an hour (now + 3 600 000 ms), so only the message
        // itself varies below.
        vault.put("sessionExpires", String.valueOf(now + 3_600_000));
        // An expiry one millisecond in the past makes the message already expired.
        deliver("/news", now - 1);
        deliver("/news", null);
        // Each url is sent with a live expiry, so only the url decides whether a notification
        // shows.
        for (String url : new String[]{"//other.example/news", "https://other.example/news", "/news/1", "/news\\1", "/news\nx", "/settings"}) {
            deliver(url, now + 600_000);
        }
        assertEquals(0, shown().size());
        deliver("/news?id=3", now + 600_000);
        assertEquals(1, shown().size());
        // The tap intent's data is PortalApi.ORIGIN joined with the path and query exactly as they
        // were sent.
        assertEquals(PortalApi.ORIGIN + "/news?id=3", shadowOf(shown().get(0).contentIntent).getSavedIntent().getDataString());
    }
}
