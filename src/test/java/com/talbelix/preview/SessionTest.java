/*
 * Covers the account lifecycle through PortalDriver: the welcome language, sign-in and sign-out,
 * account creation, the sign-in challenge check, session expiry, appearance modes, the profile
 * language and profile saves. register starts from the welcome screen, completes the browser step,
 * and waits for home with a token present. status calls the portal's profile endpoint directly,
 * which lets tests check whether the server still accepts a token after sign-out or expiry. After
 * app actions the tests read fields of the portal's Client objects, such as firstName, language,
 * email and version, expecting the portal's writes to show there.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.os.SystemClock;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;

import portalstub.Client;
import portalstub.PortalStub;

/** Welcome, sign-in and sign-out, session expiry, appearance, language and profile. */
public class SessionTest extends PortalDriver {
    /** Creates an account from the welcome screen, doing the browser's part, and lands on home. */
    Client register(String email) {
        launch("en");
        tap("register");
        // startedUrl is the url the app opened, and browser completes the portal's part there as
        // the given email.
        browser(startedUrl(), email);
        // Both conditions are needed, since the home screen alone could appear before the token is
        // stored.
        settle(() -> activity.state.screen.equals("home") && !activity.live.api.token.isEmpty());
        return portal.byEmail(email);
    }

    /** The status the portal answers to GET /api/profile with the given bearer token (none when null). */
    static int status(String token) throws Exception {
        // This goes straight to PortalStub.HOST over HTTPS, independent of the app's own API
        // client.
        HttpsURLConnection call = (HttpsURLConnection) new URL("https://" + PortalStub.HOST + "/api/profile").openConnection();
        if (token != null) call.setRequestProperty("Authorization", "Bearer " + token);
        // getResponseCode returns a 401 as a number instead of throwing, so callers can assert on
        // it.
        return call.getResponseCode();
    }


    @Test public void welcomeLanguageKeptAcrossRestartAndWebsiteLink() {
        launch("en");
        tap("language");
        // The Arabic form of the same sign-in heading confirms that the language switched.
        waitFor("تسجيل الدخول الآمن");
        controller.pause().stop().destroy();
        // Relaunching with "en" still shows Arabic, so the stored choice wins over the launch
        // language.
        launch("en");
        waitFor("تسجيل الدخول الآمن");
        tap("website");
        // The website link carries the chosen language as the last segment of its path.
        assertEquals("https://brokerage.example/ar", startedUrl());
    }

    @Test public void signInAndSignOut() throws Exception {
        signIn(CLIENT);
        waitFor("Omar");
        String token = activity.live.api.token;
        assertEquals(200, status(token));
        tap("more");
        tap("logout");
        waitFor("Sign out of the app?");
        confirm();
        settle(() -> activity.state.screen.equals("welcome"));
        waitFor("Secure sign-in");
        // The token that worked before sign-out is now refused by the server, not just dropped by
        // the app.
        assertEquals(401, status(token));
    }

    @Test public void createAccountSignsTheNewClientIn() {
        assertNotNull(register("new@demo.example"));
        waitFor("Sara");
    }

    @Test public void signInNeedsTheVerifierOfItsChallenge() {
        launch("en");
        tap("login");
        String url = startedUrl();
        // An approval of another challenge than the app's own is never exchanged for a session.
        browser(url.replaceAll("challenge=[^&]+", "challenge=" + "A".repeat(43)), CLIENT);
        long until = SystemClock.uptimeMillis() + 8_000;
        // Keeps advancing for eight seconds of uptime, giving any exchange time to happen before
        // the checks that none did.
        settle(() -> SystemClock.uptimeMillis() >= until);
        assertTrue(activity.live.api.token.isEmpty());
        assertEquals("welcome", activity.state.screen);
        // The untouched url then succeeds, which shows the earlier refusal came from the challenge
        // alone.
        browser(url, CLIENT);
        settle(() -> activity.state.screen.equals("home") && !activity.live.api.token.isEmpty());
    }

    @Test public void expiredSessionEndsWithLoginNotice() throws Exception {
        assertEquals(401, status(null));
        // A well-formed 64-character token that the portal never issued is also refused.
        assertEquals(401, status("ab".repeat(32)));
        signIn(CLIENT);
        String token = activity.live.api.token;
        // Sessions are expired on the portal side only; the app has to notice it through its own
        // calls.
        portal.expireSessions();
        waitFor("Your session expired. Sign in again.");
        assertEquals("login", activity.state.screen);
        assertTrue(activity.live.api.token.isEmpty());
        assertEquals(401, status(token));
        signIn(CLIENT);
        waitFor("Omar");
    }

    @Test public void appearanceFromHeaderMoreAndSettings() {
        signIn(CLIENT);
        // The hour is fixed at 8 so the automatic mode chosen later resolves to light.
        activity.live.appearanceHour = () -> 8;
        tap("theme-toggle");
        choose(1);
        assertFalse(activity.state.dark);
        tap("more");
        tap("appearance-toggle");
        // Choice 2 is Always dark, choice 1 gave light, and choice 0 below is Automatic.
        choose(2);
        assertTrue(activity.state.dark);
        waitFor("Appearance: Always dark");
        tap("settings");
        tap("theme");
        choose(0);
        assertFalse(activity.state.dark);
        // Automatic follows the hour on the next appearance tick.
        activity.live.appearanceHour = () -> 20;
        settle(() -> activity.state.dark);
    }

    @Test public void languageChangesThroughTheProfile() {
        Client client = register("lang@demo.example");
        tap("more");
        tap("settings");
        tap("language");
        waitFor("الإعدادات");
        // The language is saved to the portal's client, not only on the device.
        assertEquals("ar", client.language);
        tap("more");
        tap("language");
        waitFor("Everything you need.");
        assertEquals("en", client.language);
    }

    @Test public void profileEditAndSave() {
        Client client = register("edit@demo.example");
        tap("more");
        tap("profile");
        type("profile-first", "Samira");
        tap("profile-save");
        confirm();
        settle(() -> activity.state.screen.equals("home"));
        waitFor("Samira");
        assertEquals("Samira", client.firstName);
    }

    @Test public void profileSaveErrors() {
        Client client = register("rules@demo.example");
        tap("more");
        tap("profile");
        type("profile-first", "S");
        tap("profile-save");
        waitFor("Check your name, email and phone number.");
        confirm();
        // The version is still 1, so the one-letter name never reached the portal.
        assertEquals(1, client.version);
        // Another device saved meanwhile: the draft's version is behind.
        type("profile-first", "Samira");
        client.version++;
        client.touch();
        tap("profile-save");
        confirm();
        waitFor("PROFILE_VERSION_CONFLICT");
        confirm();
        // The conflict left the portal's name unchanged.
        assertEquals("Sara", client.firstName);
        // Once the app has the new version, a changed email still needs the current password.
        settle(() -> activity.live.profile().optInt("version") == 2);
        type("profile-email", "samira@demo.example");
        tap("profile-save");
        confirm();
        waitFor("PASSWORD_REQUIRED");
        confirm();
        type("profile-password", client.password);
        tap("profile-save");
        confirm();
        settle(() -> activity.state.screen.equals("home"));
        assertEquals("samira@demo.example", client.email);
        // The name typed before the conflict stayed in the draft and was saved together with the
        // email.
        assertEquals("Samira", client.firstName);
    }
}
