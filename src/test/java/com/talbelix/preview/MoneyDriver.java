package com.talbelix.preview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.robolectric.shadows.ShadowActivity.IntentForResult;

import portalstub.Client;

/** The money tests' helpers: a fresh client, typing, list dialogs, and the run acting as gallery and camera. */
abstract class MoneyDriver extends PortalDriver {
    /** A 1×1 PNG. */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAQAAAC1HAwCAAAAC0lEQVR42mNkYAAAAAYAAjCB0C8AAAAASUVORK5CYII=");

    static final String TRC20 = "TWd4WrZ9wn84f5x1hZhL4DHvk738ns5jwb";

    /** On the withdraw screen: USDT on TRC20, the amount, the first network and the TRC20 destination, submitted for confirmation. */
    void usdtWithdrawal(String amount) {
        tap("payment-method-usdt-trc20");
        type("amount", amount);
        tap("address");
        choose(0);
        tap("payment-next");
        type("destination", TRC20);
        tap("payment-submit");
    }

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


    /** The error dialog on top says this; it is dismissed. */
    void refused(String text) {
        assertTrue(screenText(), dialog() != null && screenText().contains(text));
        confirm();
    }

    /** A PNG padded to the given size. */
    static byte[] png(int size) { return Arrays.copyOf(PNG, size); }

    /** The camera: writes the photo where the app asked and returns RESULT_OK. */
    void camera(byte[] bytes) throws IOException {
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class);
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) { out.write(bytes); }
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        settle(() -> true);
    }

}
