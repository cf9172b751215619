package com.talbelix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.net.Uri;
import android.database.Cursor;
import android.content.ContentValues;
import android.content.ContentProvider;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.UUID;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.Duration;
import java.util.Locale;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import portalstub.Client;
import portalstub.PortalStub;

/**
 * The shared driver: a fresh stub portal for each test class, PreviewActivity under Robolectric,
 * the browser's part of sign-in, taps by tag, and settling the looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class PortalDriver {
    static final String CLIENT = "client@demo.example", PARTNER = "partner@demo.example";
    static PortalStub portal;
    ActivityController<PreviewActivity> controller;
    PreviewActivity activity;

    @BeforeClass public static void startPortal() throws Exception { portal = PortalStub.start(); }

    @AfterClass public static void stopPortal() { portal.stop(); }

    @After public void closeActivity() {
        if (controller != null) controller.pause().stop().destroy();
        controller = null;
    }

    /** Starts PreviewActivity as the launcher does, in English unless told otherwise. */
    PreviewActivity launch(String lang) {
        controller = Robolectric.buildActivity(PreviewActivity.class, new Intent(Intent.ACTION_MAIN).putExtra("lang", lang)).setup();
        activity = controller.get();
        settle(() -> true);
        return activity;
    }

    /** Signs the given demo client in from the welcome screen, doing the browser's part, and lands on home. */
    PreviewActivity signIn(String email) {
        if (activity == null) launch("en");
        tap("login");
        browser(startedUrl(), email);
        settle(() -> activity.state.screen.equals("home") && !activity.live.api.token.isEmpty());
        return activity;
    }

    /** The URL of the browser view that the app just started. */
    String startedUrl() {
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no browser started", started);
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        return started.getDataString();
    }

    /** The person's visit to the sign-in page: it loads, and the chosen client is submitted. */
    static void browser(String url, String email) {
        try {
            HttpsURLConnection page = (HttpsURLConnection) new URL(url).openConnection();
            assertEquals(200, page.getResponseCode());
            String html = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            String action = html.contains("action=\"/register\"") ? "/register" : "/mobile/connect";
            StringBuilder form = new StringBuilder("client=" + URLEncoder.encode(email, StandardCharsets.UTF_8));
            for (String field : new String[]{"id", "challenge", "next"}) {
                int at = html.indexOf("name=\"" + field + "\" value=\"");
                if (at >= 0) {
                    int start = at + field.length() + 15;
                    form.append('&').append(field).append('=').append(URLEncoder.encode(
                            html.substring(start, html.indexOf('"', start)).replace("&amp;", "&"), StandardCharsets.UTF_8));
                }
            }
            if (action.equals("/register")) form.append("&firstName=Sara&lastName=Nouri&phone=%2B905550001122&email=").append(URLEncoder.encode(email, StandardCharsets.UTF_8));
            HttpsURLConnection submit = (HttpsURLConnection) new URL("https://" + PortalStub.HOST + action).openConnection();
            submit.setDoOutput(true);
            submit.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = submit.getOutputStream()) { out.write(form.toString().getBytes(StandardCharsets.UTF_8)); }
            assertEquals(200, submit.getResponseCode());
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper, letting the portal answer, until the condition holds (10 s at most). */
    void settle(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (condition.getAsBoolean() && !activity.live.busy && activity.live.loading.isEmpty()) return;
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        } while (System.nanoTime() < end);
        fail("did not settle on " + activity.state.screen + ":\n" + screenText());
    }

    /** Waits until the screen shows the text. */
    void waitFor(String text) { settle(() -> screenText().contains(text)); }

    String text(String tag) { return ((TextView) view(tag)).getText().toString(); }

    /** The client's traded lots as the stub counts them, formatted as home shows them. */
    static String tradedLots(Client client) {
        return new DecimalFormat("#,##0.00##", DecimalFormatSymbols.getInstance(Locale.US)).format(portal.money.tradedLots(client));
    }

    View view(String tag) {
        View view = activity.stage.findViewWithTag(tag);
        assertNotNull("no view tagged " + tag + " on " + activity.state.screen + ":\n" + screenText(), view);
        return view;
    }

    void tap(String tag) {
        view(tag).performClick();
        settle(() -> true);
    }

    void go(String screen) {
        activity.go(screen);
        settle(() -> true);
    }

    /** Every text that the screen shows, one a line, dialogs last. */
    String screenText() {
        StringBuilder out = new StringBuilder();
        texts(activity.getWindow().getDecorView(), out);
        if (dialog() != null) texts(dialog().getWindow().getDecorView(), out);
        return out.toString();
    }

    static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The dialog on top, or null. */
    AlertDialog dialog() {
        android.app.Dialog latest = ShadowDialog.getLatestDialog();
        return latest instanceof AlertDialog && latest.isShowing() ? (AlertDialog) latest : null;
    }

    /** Presses a button of the dialog on top: DialogInterface.BUTTON_POSITIVE confirms. */
    void press(int which) {
        assertNotNull("no dialog", dialog());
        dialog().getButton(which).performClick();
        settle(() -> true);
    }

    void confirm() { press(DialogInterface.BUTTON_POSITIVE); }

    void type(String key, String text) { ((EditText) view("field-" + key)).setText(text); }

    /** Picks a row of the list dialog on top. */
    void choose(int position) {
        assertNotNull("no dialog", dialog());
        dialog().getListView().performItemClick(null, position, position);
        settle(() -> true);
    }

    /** The gallery: answers the app's pick with an image of the given type, then waits for its upload. */
    void gallery(byte[] bytes, String type) {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.getAction());
        Uri uri = Uri.parse("content://gallery.test/" + UUID.randomUUID());
        ShadowContentResolver.registerProviderInternal("gallery.test", new Gallery(type));
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        settle(() -> !activity.live.imageBusy);
    }

    /** The gallery's provider: only the type of what it hands out. */
    static final class Gallery extends ContentProvider {
        final String type;

        Gallery(String type) { this.type = type; }

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return type; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
