package com.talbelix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowContentResolver;

import portalstub.Client;

/** The money tests' helpers: a fresh client, typing, list dialogs, and the run acting as gallery and camera. */
abstract class MoneyDriver extends PortalDriver {
    /** A 1×1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    /** A new client made on the create-account page, with a wallet, landed on home. */
    Client client(long cents) {
        Client client = register();
        synchronized (portal) {
            if (cents != 0) client.post("Opening deposit", "open-" + client.id, cents, "deposits");
        }
        home();
        return client;
    }

    /** The create-account page's part: a new client, whose session the app has yet to take up. */
    Client register() {
        launch("en");
        tap("register");
        String email = "m" + UUID.randomUUID().toString().substring(0, 8) + "@test.example";
        browser(startedUrl(), email);
        return portal.byEmail(email);
    }

    void home() { settle(() -> activity.state.screen.equals("home") && !activity.live.api.token.isEmpty()); }

    void type(String key, String value) { ((EditText) view("field-" + key)).setText(value); }

    String text(String tag) { return ((TextView) view(tag)).getText().toString(); }

    /** Picks a row of the list dialog on top. */
    void choose(int position) {
        dialog().getListView().performItemClick(null, position, position);
        settle(() -> true);
    }

    /** The error dialog on top says this; it is dismissed. */
    void refused(String text) {
        assertTrue(screenText(), dialog() != null && screenText().contains(text));
        confirm();
    }

    /** A PNG padded to the given size. */
    static byte[] png(int size) { return Arrays.copyOf(PNG, size); }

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

    /** The camera: writes the photo where the app asked and returns RESULT_OK. */
    void camera(byte[] bytes) throws IOException {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(bytes); }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle(() -> true);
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
