/*
 * Covers the partner's insight posts and a client joining an agency through a referral link. The
 * tests drive the app, then check the stub's Agency records. Images are fed in through gallery()
 * as raw bytes with a MIME type, and the stored upload is compared byte for byte. Each post
 * carries a version: raising it in the portal before a save makes that save fail with a conflict.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Agency;

/** The partner's own insights with an image, and a client joining an agency to read them. */
public class InsightsTest extends PortalDriver {
    Agency.Office office() { return portal.agency.office(PARTNER); }


    /** Waits for the text that the app's update poll brings: it asks at most every 2.5 s of real time, on a tick of the paused looper. */
    void waitForPoll(String text) {
        // Allows up to 30 s of real time. Each settle ticks the looper so the poll can fire, and
        // the final waitFor fails with its own message if the text never came.
        long end = System.nanoTime() + 30_000_000_000L;
        while (!screenText().contains(text) && System.nanoTime() < end) settle(() -> true);
        waitFor(text);
    }

    static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A small, valid PNG, so the upload gets past the portal's image-type check.
        ImageIO.write(new BufferedImage(40, 24, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test public void newPostWithAnImageIsPublishedThenEdited() throws Exception {
        signIn(PARTNER);
        tap("home-ib-request");
        tap("ib-posts");
        tap("ib-new-post");
        type("post-title", "Oil builds a base");
        type("post-symbol", "USOIL");
        type("post-body", "Support held three times this month.");
        tap("post-next");
        tap("post-image");
        byte[] png = png();
        gallery(png, "image/png");
        waitFor("Image uploaded · Change");
        tap("publish-post");
        confirm();
        waitFor("Publication saved.");
        // The id the portal returned for the new post is read from the app's state.
        String id = activity.live.postId;
        JSONObject post = office().post(id);
        assertEquals("Oil builds a base", post.optString("title"));
        assertEquals("published", post.optString("status"));
        // The stored upload must equal the picked bytes exactly.
        assertArrayEquals(png, portal.agency.images.get(post.optString("image_id")).bytes());
        settle(() -> activity.state.screen.equals("ib-posts") && screenText().contains("Oil builds a base\npublished"));

        tap("ib-post-" + id);
        // Tapping the post reopens the editor filled with the saved title.
        assertEquals("Oil builds a base", ((EditText) view("field-post-title")).getText().toString());
        type("post-title", "Oil builds a higher base");
        tap("post-next");
        // The uploaded image carries over into the edit without a new upload.
        assertTrue(screenText().contains("Image uploaded · Change"));
        tap("publish-post");
        confirm();
        waitFor("Publication saved.");
        // A new post starts at version 1, so one edit brings it to 2.
        assertEquals(2, post.optInt("version"));
        assertEquals("Oil builds a higher base", post.optString("title"));
        settle(() -> activity.state.screen.equals("ib-posts") && screenText().contains("Oil builds a higher base"));
    }

    @Test public void staleEditAndWrongImageTypeAreRefused() throws Exception {
        signIn(PARTNER);
        tap("home-ib-request");
        tap("ib-posts");
        JSONObject post = office().posts.get(0);
        String title = post.optString("title");
        tap("ib-post-" + post.optString("id"));
        synchronized (portal) { post.put("version", post.optInt("version") + 1); } // saved meanwhile from another device
        type("post-title", "Changed twice");
        tap("post-next");
        tap("post-image");
        // Plain text is refused with INVALID_IMAGE_TYPE. Once the dialog is dismissed, the post
        // can still be published.
        gallery("not an image".getBytes(), "text/plain");
        waitFor("INVALID_IMAGE_TYPE");
        press(android.content.DialogInterface.BUTTON_POSITIVE);
        tap("publish-post");
        confirm();
        // The app sends the version it loaded, which is now behind, so the save is refused and the
        // title stays as it was.
        waitFor("POST_VERSION_CONFLICT");
        assertEquals(title, post.optString("title"));
    }

    @Test public void clientJoinsThroughAReferralLinkAndReadsPostsOnceApproved() {
        signIn(CLIENT);
        tap("ib-feed");
        type("referralUrl", "https://portal.northwind.example/register?ib=" + office().code);
        tap("review-join");
        // The review shows the agency's owner and a note that an administrator decides.
        waitFor("Lina Saleh\nThe administrator will review");
        confirm();
        waitFor("Your request was received");
        List<Agency.Join> joins = portal.agency.joins;
        // Joins are appended, so the last one is this client's, still pending.
        assertEquals("pending", joins.get(joins.size() - 1).status);
        tap("return");
        waitFor("Your request is under review.");
        // The join button disappears while the request is pending.
        assertNull(activity.stage.findViewWithTag("review-join"));

        // Waiting for a first revision means the approval lands as a later change, which the poll
        // then picks up.
        settle(() -> !activity.live.updateRevision.isEmpty()); // the app polls for changes before the administrator approves
        portal.agency.approveJoin(CLIENT);
        JSONObject post = office().posts.get(1);
        waitForPoll(post.optString("title"));
        assertTrue(screenText().contains("Lina Saleh"));
        tap("post-" + post.optString("id"));
        waitFor(post.optString("body"));
        ArrayList<View> found = new ArrayList<>();
        // Exactly one image carries that description. Its drawable loads asynchronously, so settle
        // waits for it.
        activity.stage.findViewsWithText(found, "Insight illustration", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        assertEquals(1, found.size());
        settle(() -> ((ImageView) found.get(0)).getDrawable() != null);
    }

    @Test public void aReferralLinkWithoutAKnownAgencyIsRefused() {
        signIn(PARTNER);
        tap("ib-feed");
        type("referralUrl", "https://portal.northwind.example/register?ib=NW0000");
        tap("review-join");
        waitFor("INVALID_REFERRAL");
        // An unknown code is refused with INVALID_REFERRAL, and the app stays on the feed screen.
        assertTrue(activity.state.screen.equals("ib-feed"));
    }
}
