/*
 * Exercises My requests and identity verification through the MoneyDriver steps. The first test
 * catches the mutation record the app keeps in its vault while a withdrawal is in flight, then
 * restores it and restarts the activity. It checks that resending from the pending check creates a
 * single request with that record's operationId and clears the record. The second test uploads an
 * identity photo from the camera and an address image from the gallery, including a refused file
 * type, then submits for review.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Client;

/** My requests with the resumption of an unconfirmed request, and identity verification. */
public class RequestsTest extends MoneyDriver {
    @Test public void myRequestsListsThemAndResumesAnUnconfirmedOne() throws Exception {
        Client client = client(100_000);
        client.kycStatus = "approved";
        tap("withdraw");
        usdtWithdrawal("300");
        String record;
        // Holding the portal's monitor while the click runs and the main looper idles lets the app
        // write its record before any answer can arrive.
        synchronized (portal) {
            // The portal answers only once the record that the app keeps before sending is read.
            dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The record is JSON. Its body.operationId is later compared with the operationId of
            // the single request the portal keeps.
            record = activity.live.vault.get("mutation");
        }
        waitFor("Your request was received.");
        // The app stops before it can handle that answer: only the record it kept is left.
        activity.live.vault.put("mutation", record);
        // The activity is fully destroyed, so the relaunched one can learn of the request only
        // from the vault.
        controller.pause().stop().destroy();
        launch("en");
        waitFor("A previous request awaits confirmation. Check My requests before repeating it.");
        tap("requests");
        tap("check-pending");
        // The resend reuses the record's operationId, and the portal then holds exactly one
        // request rather than two.
        confirm();
        waitFor("Your request was received.");
        assertEquals("", activity.live.vault.get("mutation"));
        List<JSONObject> requests = portal.money.requests(client);
        assertEquals(1, requests.size());
        assertEquals(new JSONObject(record).getJSONObject("body").getString("operationId"), requests.get(0).optString("operationId"));
        go("deposit");
        tap("payment-method-usdt-trc20");
        type("amount", "150");
        tap("payment-next");
        confirm();
        // The deposit flow ends on the requests screen before the list is checked.
        settle(() -> activity.state.screen.equals("requests"));
        confirm();
        waitFor("Withdrawal · $300.00");
        // Newest first: the USDT deposit made after the withdrawal is listed above it.
        assertTrue(screenText().matches("(?s).*USDT deposit · 150\\.00 USD.*Withdrawal · \\$300\\.00.*"));
        // requests was captured while the withdrawal was the only request, so its first entry is
        // the withdrawal and not the later deposit.
        tap("request-" + requests.get(0).optString("id"));
        assertTrue(screenText().contains(TRC20) && screenText().contains(requests.get(0).optString("reference")));
    }

    @Test public void verificationWithCameraAndGallery() throws Exception {
        Client client = client(0);
        tap("verification-badge");
        // The 5 MB notice shows that the verification screen has opened.
        waitFor("Limit per image: 5 MB");
        tap("identity-type");
        // Choice 1 is the type that the portal later records as "passport".
        choose(1);
        tap("identity-upload");
        choose(0);
        // The captured bytes are shown for approval ("Use this photo?") before they are used.
        camera(new byte[]{(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16, 'J', 'F', 'I', 'F', 0, (byte) 0xff, (byte) 0xd9});
        assertTrue(screenText().contains("Use this photo?"));
        confirm();
        // Waits for image processing to end and the identity image to be stored in state, before
        // the address image is started.
        settle(() -> !activity.live.imageBusy && !activity.state.value("identityImage", "").isEmpty());
        tap("address-upload");
        choose(1);
        gallery(new byte[]{'G', 'I', 'F', '8', '9', 'a'}, "image/gif");
        // The file sent as image/gif is refused with INVALID_IMAGE_TYPE, so the address upload is
        // started again with a PNG.
        refused("INVALID_IMAGE_TYPE");
        tap("address-upload");
        choose(1);
        gallery(PNG, "image/png");
        tap("kyc-submit");
        confirm();
        waitFor("Your request was received.");
        // Submitting moves the portal client's KYC status to pending.
        assertEquals("pending", client.kycStatus);
        assertEquals("passport", portal.money.requests(client).get(0).optString("identityType"));
        tap("return");
        waitFor("Your documents are under review.");
    }
}
