/*
 * Checks the More menu's rows and contact links, back handling across screens, where a receipt's
 * return leads, and what survives activity re-creation. Each test starts through PortalDriver,
 * drives the activity by tags, onBackPressed and the Robolectric controller, and asserts on
 * activity.state.screen after each step.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.widget.EditText;

import org.junit.Test;

import portalstub.PortalStub;

/** The More menu and its links, back navigation, the receipt's return, re-creation. */
public class NavigationTest extends PortalDriver {
    @Test public void moreMenuRowsLinksAndVersion() {
        signIn(CLIENT);
        tap("more");
        String text = screenText();
        for (String row : new String[]{"Personal details", "Verification", "Trading accounts", "Trading history",
                "Support tickets", "Partner insights", "Become an IB", "Northwind Store", "Notifications",
                "My requests", "Settings & appearance", "Contact us", "Sign out", "NORTHWIND · Android 1.2.15"}) {
            // The row itself is the assertion message, so a failure names the missing row.
            assertTrue(row, text.contains(row));
        }
        // startedUrl takes the next started activity, so each assertion checks the intent from the
        // tap just made.
        tap("contact-WhatsApp");
        assertEquals("https://wa.me/905550000000", startedUrl());
        tap("contact-+90 555 000 0000");
        assertEquals("tel:+905550000000", startedUrl());
        tap("store");
        waitFor("ALS Store");
        tap("more");
        tap("settings");
        tap("tour");
        waitFor("Welcome to ALS");
        tap("tour-done");
        assertEquals("home", activity.state.screen);
    }

    @Test public void backStepsThroughScreens() {
        launch("en");
        // Back on the welcome screen finishes the activity; the controller is then torn down by
        // hand and activity nulled, so signIn launches a fresh one.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
        activity = null;
        signIn(CLIENT);
        tap("more");
        tap("settings");
        tap("tour");
        // Back from the tour returns to settings, and from more goes home.
        activity.onBackPressed();
        assertEquals("settings", activity.state.screen);
        tap("nav-back");
        assertEquals("more", activity.state.screen);
        activity.onBackPressed();
        assertEquals("home", activity.state.screen);
    }

    @Test public void receiptReturnsToItsSection() {
        signIn(CLIENT);
        tap("more");
        tap("profile");
        // Calling handleMutation directly with a completed operation brings up the receipt without
        // any network call.
        activity.live.handleMutation("/api/profile", PortalStub.json("operation", PortalStub.json("status", "completed")), "profile");
        waitFor("The operation completed successfully.");
        // The receipt left its flow behind: back leads home, not into the flow.
        activity.onBackPressed();
        assertEquals("home", activity.state.screen);
        activity.live.handleMutation("/api/profile", PortalStub.json("operation", PortalStub.json("status", "completed")), "profile");
        // Unlike back, the receipt's return button leads to the section named when the mutation
        // was handled.
        tap("return");
        assertEquals("profile", activity.state.screen);
        // A completed trade's receipt returns by itself.
        activity.live.handleMutation("/api/trading", PortalStub.json("operation", PortalStub.json("kind", "trade",
                "status", "completed", "result", PortalStub.json("retcode", 10009))), "positions");
        // A completed trade shows its receipt first, then the app moves to positions on its own.
        assertEquals("receipt", activity.state.screen);
        settle(() -> activity.state.screen.equals("positions"));
    }

    @Test public void stateKeptAcrossRecreation() {
        signIn(CLIENT);
        tap("more");
        tap("profile");
        ((EditText) view("field-profile-first")).setText("Omid");
        ((EditText) view("field-profile-password")).setText("secret");
        // recreate builds a new instance, so the activity field is reassigned before it is read.
        controller.recreate();
        activity = controller.get();
        settle(() -> true);
        assertEquals("profile", activity.state.screen);
        // The typed first name survives re-creation while the password field comes back empty.
        assertEquals("Omid", ((EditText) view("field-profile-first")).getText().toString());
        assertEquals("", ((EditText) view("field-profile-password")).getText().toString());
        activity.onBackPressed();
        // Back still leads to more, so the screen history also survived re-creation.
        assertEquals("more", activity.state.screen);
    }
}
