/*
 * Tests the notifications bell, the paged list, link routing, push links and the news screen
 * against the stub's notification data. Unread counts are read from the stub's client under the
 * portal lock and compared with the bell's content description, which loses its count once nothing
 * is unread. A page holds 50 notices, and showing a page marks its notices read on the portal, so
 * the counts fall as the pages are viewed.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.Intent;
import android.net.Uri;

import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Client;

public class NotificationsTest extends PortalDriver {
    /**
     * Counts the notices whose "unread" flag is set, holding the portal's lock as the other stub
     * accesses in these tests do.
     */
    static int unread(Client client) {
        synchronized (portal) {
            int count = 0;
            for (JSONObject note : client.notifications) if (note.optBoolean("unread")) count++;
            return count;
        }
    }

    String bell() { return view("notifications").getContentDescription().toString(); }

    /** The bell's count, the list and its second page, shown ones marked read, one opened. */
    @Test public void listPagesMarksShownReadAndOpensOne() {
        Client partner = portal.byEmail(PARTNER);
        signIn(PARTNER);
        // The partner starts with 61 unread notices; the first page shows 50 of them, leaving 61 -
        // 50 = 11 unread.
        settle(() -> bell().equals("Notifications · 61"));
        tap("notifications");
        waitFor("Holiday trading hours");
        // The trailing newline from screenText makes each title match whole, so "#49" cannot be
        // matched by a longer number.
        assertTrue(screenText().contains("Withdrawal received #49\n"));
        assertFalse(screenText().contains("Deposit completed #50\n"));
        settle(() -> unread(partner) == 11 && bell().equals("Notifications · 11"));
        tap("notification-next");
        waitFor("Deposit completed #60");
        assertFalse(screenText().contains("Holiday trading hours"));
        // Next is disabled on the last page, and once both pages are shown nothing is left unread
        // and the bell drops its count.
        assertFalse(view("notification-next").isEnabled());
        settle(() -> unread(partner) == 0 && bell().equals("Notifications"));
        // The stub's first notice is the oldest; opening it shows its body, and confirming follows
        // its link to requests.
        JSONObject oldest = partner.notifications.get(0);
        tap("notification-" + oldest.optString("id"));
        waitFor("Your deposit was credited to your wallet.");
        confirm();
        assertEquals("requests", activity.state.screen);
    }

    /** Paging: exactly 50 notices make one page; a 51st, seen through the update poll, adds a second. */
    @Test public void pagerAppearsOnlyPastFifty() {
        // A newly registered client starts without notices, so the 50 added below are exactly one
        // page and no next button appears.
        launch("en");
        tap("register");
        browser(startedUrl(), "pages@demo.example");
        settle(() -> activity.state.screen.equals("home") && !activity.live.api.token.isEmpty());
        Client client = portal.byEmail("pages@demo.example");
        synchronized (portal) {
            for (int i = 1; i <= 50; i++) client.notify("request", "Request update " + i, "تحديث الطلب " + i, "", "", "/requests");
        }
        tap("notifications");
        waitFor("Request update 50");
        assertNull(activity.stage.findViewWithTag("notification-next"));
        // Waits until the app has seen the client's current revision, so the 51st notice reaches
        // it through the update poll.
        settle(() -> activity.live.updateRevision.equals(String.valueOf(client.revision)));
        synchronized (portal) { client.notify("request", "Request update 51", "تحديث الطلب 51", "", "", "/requests"); }
        settle(() -> activity.stage.findViewWithTag("notification-next") != null);
        tap("notification-next");
        // The second page holds only the oldest notice; the newline keeps "Request update 1" from
        // matching updates 10 to 19.
        waitFor("Request update 1\n");
        assertFalse(screenText().contains("Request update 2\n"));
        assertFalse(view("notification-next").isEnabled());
        assertTrue(view("notification-prev").isEnabled());
    }

    /** Routing: a notice opens the screen its link names; a push link opens only on the portal's own host. */
    @Test public void linksRouteToTheirScreens() {
        Client client = portal.byEmail(CLIENT);
        JSONObject kyc, news, other, reply = null;
        synchronized (portal) {
            // The last notice linking to a support ticket is kept as the reply case.
            for (JSONObject note : client.notifications) if (note.optString("href").startsWith("/support?ticket=")) reply = note;
            kyc = client.notify("kyc", "Verification approved", "تم قبول التوثيق", "", "", "/kyc");
            news = client.notify("news", "Rate decision ahead", "قرار الفائدة قريبًا", "", "", "/news?id=3");
            other = client.notify("other", "Account notice", "إشعار الحساب", "", "", "/unknown");
        }
        signIn(CLIENT);
        // Each pair is a notice id and the screen its link must open; the unknown link falls back
        // to requests.
        String[][] cases = {{kyc.optString("id"), "verification"}, {news.optString("id"), "news"}, {other.optString("id"), "requests"}};
        for (String[] c : cases) {
            go("notifications");
            tap("notification-" + c[0]);
            confirm();
            assertEquals(c[1], activity.state.screen);
        }
        go("notifications");
        tap("notification-" + reply.optString("id"));
        confirm();
        waitFor("Support reply:\nWe found your transfer");
        // These links differ from the portal's origin in host, scheme or port, and each must leave
        // the notifications screen in place.
        for (String url : new String[]{"https://portal.broker.example.other/news", "http://portal.broker.example/news", "https://portal.broker.example:8443/news"}) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            settle(() -> true);
            assertEquals(url, "notifications", activity.state.screen);
        }
        // Only a link on the portal's own origin opens its screen.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(PortalApi.ORIGIN + "/news")));
        settle(() -> activity.state.screen.equals("news"));
    }

    /** Economic news shows only the events ahead, in Istanbul time; an announcement opens as an article. */
    @Test public void economicNewsAndAnnouncementArticle() {
        signIn(CLIENT);
        tap("home-news");
        waitFor("CPI m/m");
        String text = screenText();
        // Event times are rendered in the Europe/Istanbul zone, as the news screen is expected to
        // show them.
        DateTimeFormatter istanbul = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm").withZone(ZoneId.of("Europe/Istanbul"));
        for (JSONObject event : portal.messages.calendar) {
            long at = OffsetDateTime.parse(event.optString("date")).toInstant().toEpochMilli();
            // Each calendar event appears on screen exactly when it lies in the future, and then
            // with its Istanbul time as well.
            assertEquals(event.toString(), at > System.currentTimeMillis(), text.contains(event.optString("originalTitle")));
            if (at > System.currentTimeMillis()) assertTrue(text.contains(istanbul.format(java.time.Instant.ofEpochMilli(at))));
        }
        JSONObject announcement = null;
        // The last announcement in the client's notices opens as an article once its dialog is
        // confirmed.
        for (JSONObject note : portal.byEmail(CLIENT).notifications) if (note.optString("type").equals("announcement")) announcement = note;
        go("notifications");
        tap("notification-" + announcement.optString("id"));
        confirm();
        assertEquals("article", activity.state.screen);
        waitFor("Markets close early on Friday at 21:00 Istanbul time.");
    }
}
