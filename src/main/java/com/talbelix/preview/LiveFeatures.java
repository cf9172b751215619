/*
 * Runs the signed-in screens of a bilingual trading client: it fetches JSON for each screen into a
 * keyed cache, redraws the activity when responses land, and builds each screen's views from that
 * cache. get starts a load for a key only when nothing is cached, in flight or failed, and load
 * passes results to dataChanged, which either updates market, search or chart views in place or
 * asks for a full render. A main-looper Handler drives two repeating runnables, the poll loop and
 * the appearance check; resume starts them and pause or destroy stops them. mutate, closeAll and
 * createCrypto store each request in the vault before sending it, so a result that never arrives
 * blocks new writes until checkPending or a later response settles it. The busy and imageBusy
 * flags disable buttons while a request or an upload runs.
 */
package com.talbelix.preview;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntSupplier;
import org.json.JSONObject;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import org.json.JSONArray;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import androidx.core.widget.TextViewCompat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;
import android.widget.ScrollView;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.List;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import java.util.Comparator;
import android.content.DialogInterface;
import android.text.method.DigitsKeyListener;
import android.view.WindowManager;
import android.app.DatePickerDialog;
import android.view.ContextThemeWrapper;
import java.time.LocalDate;
import java.util.Iterator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.Toast;
import android.provider.MediaStore;
import androidx.core.content.FileProvider;
import java.io.File;
import java.io.IOException;
import android.Manifest;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import androidx.core.content.ContextCompat;
import com.google.firebase.messaging.FirebaseMessaging;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import android.content.ClipDescription;
import android.os.PersistableBundle;
import java.time.OffsetDateTime;

final class LiveFeatures {
    /**
     * Display names indexed by order type 0–7. Even indices are buy sides and odd ones are sell
     * sides, the same parity that stopPairError and stopHint test. reviewOrder prints plain Buy or
     * Sell for types 0 and 1 and uses these names for the rest.
     */
    static final String[] ORDER_NAMES = {
        "Buy · Market", "Sell · Market", "Buy Limit", "Sell Limit",
        "Buy Stop", "Sell Stop", "Buy Stop Limit", "Sell Stop Limit"
    };

    final PreviewActivity a;
    final PreviewState s;
    final PortalApi api;
    final SessionVault vault;
    /**
     * Last successful response for each cache key, such as profile, lab or terminal. Screens read
     * it through get and load fills it. A failed load leaves the previous entry in place, so
     * screens keep showing older data while failures records the error.
     */
    final Map<String, JSONObject> cache = new HashMap<>();
    /**
     * Error code of the latest failed load for each key. While a key is listed here, get will not
     * reload it, so every retry path removes the entry before it calls refreshKey.
     */
    final Map<String, String> failures = new HashMap<>();
    /**
     * Endpoint last requested under each key. refreshKey reloads from here. load ignores any
     * response whose path no longer equals this entry, so a reply for an older account or symbol
     * list cannot overwrite newer data.
     */
    final Map<String, String> paths = new HashMap<>();
    /**
     * Keys that have a request in flight. load refuses to start a second call for the same key,
     * and empty() and the market status text use this set to show loading messages.
     */
    final Set<String> loading = new HashSet<>();
    /**
     * One main-looper Handler for all delayed work: the poll loop, the appearance tick, the
     * receipt auto-return, the verification redirect, and the volume helper it is passed to.
     * destroy clears every message on it in one call.
     */
    final Handler timer = new Handler(Looper.getMainLooper());
    /**
     * Text for the status line. status() returns it ahead of any default, showError stores the
     * translated error here, and enter() empties it on each screen change.
     */
    String notice = "";
    boolean active;
    /**
     * True while a user-triggered request runs. While it is set, buttons are disabled and their
     * clicks ignored, the poll loop skips refreshes, and syncAppearance holds off theme switches.
     */
    boolean busy;
    /**
     * Guards exchange(), which the poll loop calls on every tick while a pending sign-in exists,
     * so only one session exchange is outstanding at a time.
     */
    boolean exchanging;
    /**
     * True while an image is being read and uploaded. It blocks buttons, home actions and new
     * picks the same way busy does.
     */
    boolean imageBusy;
    /**
     * Counter for receipt screens. handleMutation captures the new value in its delayed
     * auto-return, which only navigates if no later receipt has raised the counter in the
     * meantime.
     */
    int receiptSequence;
    /**
     * Time of the last 12-second refresh batch in the poll loop. resume sets it to zero so the
     * first tick after returning to the app runs that batch at once.
     */
    long lastPoll;
    /**
     * Target field key, upload purpose and camera file path of an image pick in progress.
     * saveCapture stores them and start restores them, so an activity result that arrives after
     * recreation still lands in the right field.
     */
    String pickedKey = "";
    String pickedPurpose = "";
    String cameraPath = "";
    final CustomerVolume customerVolume;
    final PhoneParity parity;
    /**
     * Last revision string returned by the updates endpoint. Empty means none has been seen yet,
     * so the first response only records a baseline and triggers no refresh.
     */
    String updateRevision = "";
    boolean revisionBusy;
    long lastRevisionCheck;
    /**
     * Minimum gap between revision checks. It doubles on each failure up to 30 seconds (2.5 s, 5
     * s, 10 s, 20 s, then 30 s) and returns to 2.5 s after any success.
     */
    long revisionDelay = 2_500L;

    /**
     * Item handed to detail screens. It is set to a notification or a post before going to
     * article, and to a newly created crypto deposit before that deposit's details dialog.
     */
    JSONObject chosen = new JSONObject();
    String accountId = "";
    String postId = "";
    int selectedOrderType;
    /**
     * Index of the first watchlist row visible in the markets scroll. snapshot requests quotes for
     * up to 12 favourites starting here, and markets() clamps it and scrolls back to it on each
     * render.
     */
    int marketFirst;
    /**
     * Scroll offset of the wallet activity list, kept across redraws so a poll-driven render does
     * not jump the list back to the top.
     */
    int walletScrollY;
    /**
     * Views built by markets(), keyed by symbol: the bid and ask labels and the sparkline. They
     * are cleared and refilled on each markets render so updateMarketPrices can change quotes in
     * place without a full redraw.
     */
    final Map<String, TextView[]> marketLabels = new HashMap<>();
    final Map<String, MarketSparkline> marketCharts = new HashMap<>();
    TextView marketStatus;
    EditText searchInput;
    LinearLayout searchResults;
    TextView searchStatus;
    /**
     * Recent bid prices for each symbol, used for sparklines and price colour. Insertion order
     * lets rememberQuotes evict the oldest symbol first. The map holds at most 64 symbols with 24
     * samples each.
     */
    final LinkedHashMap<String, ArrayList<Double>> priceSamples = new LinkedHashMap<>();
    /**
     * Time the last terminal snapshot was stored, or zero when none has arrived since the account
     * changed. Quotes older than 30 seconds are shown as stale.
     */
    long quoteReceivedAt;
    /**
     * The single number-entry dialog that is open, if any. Dialog builders return early while it
     * shows so two cannot stack, and dataChanged skips redraws under it. Each dialog's dismiss
     * listener clears it only if it is still the current dialog.
     */
    AlertDialog inputDialog;
    /**
     * pushRegisteredThisSession makes maybePromptPush register an already enabled device again at
     * most once for this object. pushPromptShowing stops a second prompt while the first is on
     * screen.
     */
    boolean pushRegisteredThisSession;
    boolean pushPromptShowing;
    /**
     * Time of the last economic calendar refresh. news() sets it on first view, so the poll loop
     * waits a full hour before it reloads the calendar.
     */
    long lastNewsRefresh;
    /**
     * Supplies the local hour (0–23) that every appearance decision reads.
     */
    IntSupplier appearanceHour = () -> Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
    /**
     * Applies the time-based appearance again every 15 seconds. It stops rescheduling once active
     * is false, and pause also removes it from the timer.
     */
    final Runnable appearanceTick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            syncAppearance();
            timer.postDelayed(this, 15000L);
        }
    };
    /**
     * Main refresh loop. Each tick finishes a pending sign-in, checks the server revision,
     * refreshes the data for the current screen and then reschedules itself. It ends through the
     * check at the top once active turns false.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!active) return;
            // Runs before the token check, because a pending sign-in exists before any session
            // token does.
            if (!vault.get("pending").isEmpty()) exchange();
            // No refresh starts while a user request runs; the loop still reschedules itself at
            // the end.
            if (!api.token.isEmpty() && !busy) {
                pollUpdates();
                String screen = s.screen;
                // No load uses this key, so dataChanged falls through to a redraw. The news list
                // is rebuilt on each tick, and futureNews drops events whose time has passed.
                if (screen.equals("news")) dataChanged("news-clock");
                // Chart bars reload at most every 30 seconds while the trade screen is open.
                if (screen.equals("trade") && System.currentTimeMillis() - parity.lastBars > 30_000L) {
                    parity.lastBars = System.currentTimeMillis();
                    refreshKey("price-bars");
                }
                // The calendar reloads at most once an hour. refreshKey does nothing until the
                // news screen has called get, which records the path.
                if (screen.equals("news") && System.currentTimeMillis() - lastNewsRefresh >= 3_600_000L) {
                    lastNewsRefresh = System.currentTimeMillis();
                    refreshKey("economic-news");
                }
                // Quote screens refresh the terminal snapshot on every tick, reusing the last path
                // that snapshot built.
                if (screen.equals("trade") || screen.equals("markets")
                    || screen.equals("positions") || screen.equals("pending-orders")) refreshKey("terminal");
                // Slower batch every 12 seconds. Profile and notifications always reload, agency
                // data reloads on home and IB screens, and balances reload on the screens that
                // show them.
                if (System.currentTimeMillis() - lastPoll > 12_000L) {
                    lastPoll = System.currentTimeMillis();
                    refreshKey("profile");
                    refreshKey("notifications");
                    if (screen.equals("home") || screen.startsWith("ib")) refreshAgency();
                    if (screen.equals("home") || screen.equals("wallet")
                        || screen.equals("transfer") || screen.equals("ib-transfer")) {
                        refreshKey("lab");
                        refreshKey("trading");
                        refreshKey("ib-balance");
                        refreshKey("volume");
                    }
                }
            }
            // Next tick is 1.2 s on the two quote screens and 2.5 s elsewhere. Because
            // rescheduling happens only here, the early return at the top is what ends the loop.
            timer.postDelayed(this, s.screen.equals("trade") || s.screen.equals("markets") ? 1_200 : 2_500);
        }
    };

    /**
     * Main constructor. The volume helper shares the timer and reports through
     * dataChanged("volume"), the same path ordinary loads use. parity receives this object.
     */
    LiveFeatures(PreviewActivity activity, PortalApi api, SessionVault vault) {
        this.a = activity;
        this.s = activity.state;
        this.api = api;
        this.vault = vault;
        this.customerVolume = new CustomerVolume(api, timer, () -> dataChanged("volume"));
        this.parity = new PhoneParity(this);
    }

    /**
     * Builds its own API client and session vault for the given activity.
     */
    LiveFeatures(PreviewActivity activity) {
        this(activity, new PortalApi(), new SessionVault(activity));
    }

    String status(String value, boolean arabic) {
        return LiveModel.status(value, arabic);
    }

    long wallet(JSONObject trading) {
        return LiveModel.wallet(trading);
    }

    void go(String screen) {
        a.go(screen);
    }

    void put(String key, String value) {
        s.fields.put(key, value);
    }

    /**
     * Async callbacks can finish after the activity has started closing; rendering is skipped
     * then.
     */
    void redraw() {
        if (!a.isFinishing() && !a.isDestroyed()) a.render(false);
    }

    String t(String ar, String en) {
        return a.t(ar, en);
    }

    String v(String key, String fallback) {
        return s.value(key, fallback);
    }

    /**
     * Restores session state for a new or recreated activity. A stored session token marks the
     * user as signed in. Positions, pending orders, wallet and unread count are reset because they
     * only come from fresh loads. A fresh start reads language and theme from preferences and
     * picks home or welcome; a restore recovers the pending image pick. Must run before resume,
     * which reads the token.
     */
    void start(Bundle saved) {
        api.token = vault.get("session");
        s.positions.clear();
        s.pending.clear();
        s.walletCents = 0L;
        s.unread = 0;
        s.signedIn = !api.token.isEmpty();
        if (saved == null) {
            s.arabic = a.getPreferences(Context.MODE_PRIVATE).getBoolean("arabic", s.arabic);
            s.dark = a.getPreferences(Context.MODE_PRIVATE).getBoolean("dark", s.dark);
            s.screen = s.signedIn ? "home" : "welcome";
        } else {
            pickedKey = saved.getString("captureKey", "");
            pickedPurpose = saved.getString("capturePurpose", "");
            cameraPath = saved.getString("capturePath", "");
        }
        // Outside capture mode, the time-based appearance overrides the stored dark flag.
        if (!a.captureMode) s.dark = AppearancePolicy.dark(appearanceMode(), appearanceHour.getAsInt());
        // A mutation record left in the vault means an earlier write has no confirmed result, so
        // the user is warned before repeating it.
        if (!vault.get("mutation").isEmpty()) notice = t(
            "يوجد طلب سابق بانتظار تأكيد النتيجة. راجع طلباتي قبل تكراره.",
            "A previous request awaits confirmation. Check My requests before repeating it.");
        // Favourites are stored joined by '|', so "A|B" gives two symbols. The isEmpty check stops
        // a single blank entry from being added.
        String stored = a.getPreferences(Context.MODE_PRIVATE).getString("favorites", "");
        if (!stored.isEmpty()) s.favorites.addAll(Arrays.asList(stored.split("\\|")));
    }

    /**
     * Counterpart of the restore branch in start; the three key names must match it.
     */
    void saveCapture(Bundle saved) {
        saved.putString("captureKey", pickedKey);
        saved.putString("capturePurpose", pickedPurpose);
        saved.putString("capturePath", cameraPath);
    }

    /**
     * Called when the activity returns to the foreground. Deep links are handled first. active is
     * set before posting, because both runnables return at once while it is false. Each runnable
     * is removed before it is posted, so repeated resumes never run two copies.
     */
    void resume() {
        openNotificationIntent();
        active = true;
        timer.removeCallbacks(appearanceTick);
        timer.post(appearanceTick);
        // Live volume polling runs only while home is showing.
        customerVolume.setActive(s.screen.equals("home"));
        // Forces the 12-second batch on the first poll tick.
        lastPoll = 0;
        refreshAgency();
        timer.removeCallbacks(poll);
        timer.post(poll);
    }

    /**
     * Cheap change detection. It asks the server for a revision string and refreshes the main keys
     * only when that string differs from the last one seen. Calls are spaced by revisionDelay and
     * never overlap.
     */
    void pollUpdates() {
        long now = System.currentTimeMillis();
        if (revisionBusy || now - lastRevisionCheck < revisionDelay) return;
        revisionBusy = true;
        lastRevisionCheck = now;
        // The token is captured so that a reply arriving after sign-out or a new sign-in is
        // ignored.
        String token = api.token;
        api.call("/api/updates", null, (json, error, status) -> {
            revisionBusy = false;
            if (!token.equals(api.token)) return;
            if (error != null) {
                // Exponential backoff, capped at 30 seconds.
                revisionDelay = Math.min(30_000L, revisionDelay * 2);
                return;
            }
            revisionDelay = 2_500L;
            String revision = json.optString("revision");
            // The first revision after a reset only sets the baseline; a change needs a previous
            // value that differs.
            boolean changed = !updateRevision.isEmpty() && !updateRevision.equals(revision);
            updateRevision = revision;
            if (!changed) return;
            // refreshKey skips any of these keys that no screen has requested yet, because it
            // needs a recorded path.
            for (String key : new String[]{"profile", "lab", "notifications", "notification-list",
                "trading", "ib", "ib-dashboard", "ib-account", "ib-balance", "community",
                "ib-posts", "ib-transfers", "ib-funds", "support", "crypto"}) refreshKey(key);
        });
    }

    /**
     * Reloads the four agency keys. It runs on resume and in the 12-second batch on home and IB
     * screens.
     */
    void refreshAgency() {
        if (api.token.isEmpty()) return;
        for (String key : new String[]{"ib", "ib-dashboard", "ib-account", "ib-balance"}) refreshKey(key);
    }

    /**
     * Opens the screen named by a deep link in the launch intent. It accepts only signed-in users,
     * the https scheme, one expected host and the default port. A path that maps to no screen is
     * consumed without navigating.
     */
    void openNotificationIntent() {
        Uri uri = a.getIntent().getData();
        if (uri == null || api.token.isEmpty()) return;
        String path = uri.getPath();
        if (!"https".equals(uri.getScheme()) || !"portal.broker.example".equals(uri.getHost()) || uri.getPort() != -1) return;
        // For example, a link whose path is /kyc opens verification and /agency opens the IB feed.
        String screen = path.equals("/news") ? "news"
            : path.equals("/kyc") ? "verification"
            : path.equals("/ib") ? "ib-hub"
            : path.equals("/agency") ? "ib-feed"
            : path.equals("/support") ? "support"
            : path.equals("/requests") ? "requests"
            : path.equals("/announcements") ? "notifications" : "";
        // Clearing the data stops the same link from navigating again on the next resume.
        a.getIntent().setData(null);
        if (!screen.isEmpty()) go(screen);
    }

    /**
     * Stops both repeating runnables and live volume polling. Cached data stays, so resume can
     * redraw at once.
     */
    void pause() {
        customerVolume.setActive(false);
        active = false;
        timer.removeCallbacks(poll);
        timer.removeCallbacks(appearanceTick);
    }

    /**
     * Final teardown: closes any number dialog, drops every pending message on the shared timer
     * and closes the API client.
     */
    void destroy() {
        customerVolume.reset();
        if (inputDialog != null) inputDialog.dismiss();
        active = false;
        timer.removeCallbacksAndMessages(null);
        api.close();
    }

    /**
     * Custom back handling. On the first step of deposit or withdraw with a method picked, back
     * returns to the method list and reports the press as consumed. Otherwise it returns false and
     * the activity handles the press.
     */
    boolean back() {
        if ((s.screen.equals("deposit") || s.screen.equals("withdraw"))
            && s.step == 0 && v("payment-picked", "").equals("1")) {
            put("payment-picked", "");
            redraw();
            return true;
        }
        return false;
    }

    /**
     * Resets per-screen state after navigation: the step returns to 0 and the notice is cleared.
     * The profile password field is dropped whenever the screen is not profile, so it does not
     * linger in state.
     */
    void enter() {
        customerVolume.setActive(s.screen.equals("home"));
        // Volume is reloaded here only if it was requested before; the first request comes through
        // get on the home screen.
        if (s.screen.equals("home") && customerVolume.requested) customerVolume.refresh();
        if (!s.screen.equals("profile")) s.fields.remove("profile-password");
        notice = "";
        s.step = 0;
        if (s.screen.equals("deposit") || s.screen.equals("withdraw")) {
            put("payment-picked", "");
        }
    }

    /**
     * Status line text, in priority order: the notice, the signed-out text, the busy text, then
     * the default banner.
     */
    String status() {
        if (!notice.isEmpty()) return notice;
        if (api.token.isEmpty()) return t("اتصال آمن بحسابك", "Secure access to your account");
        if (busy) return t("جارٍ تأكيد الطلب…", "Confirming request…");
        return t("بوابة العميل · اتصال مشفّر", "CLIENT PORTAL · ENCRYPTED CONNECTION");
    }

    /**
     * Read-through cache. It returns the cached response for key, or an empty object, and starts a
     * load when nothing is cached, in flight or recorded as failed. If the same key is requested
     * with a different path, such as the terminal snapshot after scrolling to other symbols, the
     * old data, failure and in-flight mark are dropped so the new path loads. Volume goes to its
     * own helper, but its path is still recorded.
     */
    JSONObject get(String key, String path) {
        if (key.equals("volume")) {
            paths.put(key, path);
            return customerVolume.get();
        }
        String previous = paths.put(key, path);
        if (previous != null && !previous.equals(path)) {
            cache.remove(key);
            failures.remove(key);
            loading.remove(key);
        }
        if (!cache.containsKey(key) && !loading.contains(key) && !failures.containsKey(key)) load(key, path);
        return cache.getOrDefault(key, new JSONObject());
    }

    /**
     * Fetches path and stores the result under key. A 401 ends the session. An error is recorded
     * in failures while the old cache entry stays; a success replaces the entry and clears the
     * failure. Both outcomes end with dataChanged, so the screen shows either the data or its
     * retry button.
     */
    void load(String key, String path) {
        if (key.equals("volume")) {
            customerVolume.refresh();
            return;
        }
        // Prevents duplicate calls and any call without a session token.
        if (loading.contains(key) || api.token.isEmpty()) return;
        loading.add(key);
        api.call(path, null, (json, error, status) -> {
            // A reply for a path that has since been replaced is dropped without touching loading.
            // get has already cleared that mark, and the newer call now owns it.
            if (!path.equals(paths.get(key))) return;
            loading.remove(key);
            if (status == 401) expired();
            else {
                if (error != null) failures.put(key, error);
                else {
                    cache.put(key, json);
                    failures.remove(key);
                    if (key.equals("profile")) {
                        // The server's stored language overrides the local choice, but only when
                        // it is exactly ar or en.
                        String language = LiveModel.obj(json, "profile").optString("preferredLanguage");
                        if (language.equals("ar") || language.equals("en")) s.arabic = language.equals("ar");
                    }
                    if (key.equals("notifications")) s.unread = json.optInt("unread");
                    // Each stored terminal snapshot also feeds the sparkline samples.
                    if (key.equals("terminal")) rememberQuotes(json);
                }
                dataChanged(key);
                // Push onboarding is offered after the profile loads, so it only appears once a
                // profile response has arrived.
                if (key.equals("profile")) maybePromptPush();
            }
        });
    }

    /**
     * Reloads a key from its last path. A key that get has never seen has no path and is skipped.
     */
    void refreshKey(String key) {
        String source = paths.get(key);
        if (source != null) load(key, source);
    }

    /**
     * Drops everything tied to the signed-in user: cached responses, errors, paths, revision
     * tracking, watchlist, reports, scroll positions and the selected account. Clearing paths also
     * means refreshKey does nothing until screens call get again.
     */
    void resetData() {
        customerVolume.reset();
        updateRevision = "";
        lastRevisionCheck = 0;
        revisionDelay = 2_500L;
        parity.readNoticeIds.clear();
        parity.scrollPositions.clear();
        parity.watchlistKey = "";
        s.favorites.clear();
        parity.report = new JSONObject();
        parity.agencyHistory = new JSONObject();
        parity.reportBusy = false;
        walletScrollY = 0;
        priceSamples.clear();
        quoteReceivedAt = 0;
        cache.clear();
        failures.clear();
        loading.clear();
        paths.clear();
        accountId = "";
        chosen = new JSONObject();
    }

    /**
     * Handles a 401. It turns off the native push flag, forgets the token, clears user data and
     * form fields, and shows the login screen with an expiry notice.
     */
    void expired() {
        a.getSharedPreferences(AlsApplication.PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("enabled", false).apply();
        api.clear();
        vault.put("session", null);
        resetData();
        s.fields.clear();
        s.signedIn = false;
        s.screen = "login";
        notice = t("انتهت الجلسة. سجّل الدخول مجددًا.", "Your session expired. Sign in again.");
        redraw();
    }

    /**
     * Starts browser sign-in with a verifier and challenge pair in the PKCE style. 32 random bytes
     * become a 43-character unpadded base64url verifier. Its SHA-256 digest, also base64url, is
     * the challenge sent in the link. The verifier stays in the vault with a random id and a
     * 10-minute deadline until exchange trades it for a session.
     */
    void beginLogin(boolean registration) {
        try {
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String verifier = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String id = UUID.randomUUID().toString();
            // 600000 ms is the 10 minutes after which exchange discards the pending sign-in.
            vault.put("pending", LiveModel.json("id", id, "verifier", verifier,
                "until", System.currentTimeMillis() + 600_000L).toString());
            String target = "/mobile/connect?id=" + id + "&challenge=" + challenge;
            // For registration, the connect link is URL-encoded into the next parameter, so the
            // browser goes there after sign-up.
            String path = registration ? "/register?next=" + Uri.encode(target) : target;
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(PortalApi.ORIGIN + path)));
        } catch (Exception e) {
            notice = t("تعذّر فتح نافذة الدخول الآمنة.", "Could not open secure sign-in.");
            redraw();
        }
    }

    /**
     * Second half of sign-in, called on each poll tick. An expired record is dropped; otherwise
     * the id and verifier are posted, one call at a time. A reply without a 64-character lowercase
     * hex token leaves the record in place, so the next tick tries again until the deadline. On
     * success, the new token replaces all user state and home is shown.
     */
    void exchange() {
        if (exchanging) return;
        String pending = vault.get("pending");
        if (pending.isEmpty()) return;
        try {
            JSONObject saved = new JSONObject(pending);
            if (saved.optLong("until") < System.currentTimeMillis()) {
                vault.put("pending", null);
                return;
            }
            exchanging = true;
            api.call("/api/mobile/session",
                LiveModel.json("action", "exchange", "id", saved.getString("id"),
                    "verifier", saved.getString("verifier")),
                (json, error, status) -> {
                    exchanging = false;
                    if (error != null || json == null || !json.optString("token").matches("[a-f0-9]{64}")) return;
                    vault.put("session", json.optString("token"));
                    vault.put("sessionExpires", String.valueOf(json.optLong("expires")));
                    vault.put("pending", null);
                    api.token = json.optString("token");
                    resetData();
                    s.fields.clear();
                    s.signedIn = true;
                    s.screen = "home";
                    notice = "";
                    redraw();
                });
        } catch (Exception e) {
            // An unreadable record is dropped so the poll loop stops retrying it.
            exchanging = false;
            vault.put("pending", null);
        }
    }

    /**
     * Signs out after confirmation. The server call must succeed before local state is cleared. On
     * success, the vault keys, API token, cached data, fields and navigation history are wiped and
     * the welcome screen is shown.
     */
    void signOut() {
        if (busy) return;
        confirm(t("تسجيل الخروج", "Sign out"),
            t("هل تريد تسجيل الخروج من التطبيق؟", "Sign out of the app?"), () -> {
                busy = true;
                api.call("/api/login", LiveModel.json("action", "logout"), (json, error, status) -> {
                    busy = false;
                    if (error != null) showError(error);
                    else {
                        a.getSharedPreferences(AlsApplication.PREFS, Context.MODE_PRIVATE)
                            .edit().putBoolean("enabled", false).apply();
                        vault.put("session", null);
                        vault.put("pending", null);
                        vault.put("mutation", null);
                        api.clear();
                        resetData();
                        s.fields.clear();
                        s.navigation.clear();
                        s.screen = "welcome";
                        s.signedIn = false;
                        redraw();
                    }
                });
            });
    }

    /**
     * Translates an error code, shows it in a dialog and keeps it as the status notice.
     */
    void showError(String value) {
        notice = message(value);
        dialog()
            .setTitle(t("تعذّر إكمال الطلب", "Request not completed"))
            .setMessage(notice)
            .setPositiveButton(t("فهمت", "OK"), null)
            .show();
        redraw();
    }

    /**
     * Full-width body button. Its enabled state reflects busy and imageBusy at draw time. The
     * click handler checks them again, because they can change before the next render.
     */
    void button(String ar, String en, String id, Runnable action) {
        View b = a.button(t(ar, en), null, true, id, () -> { if (!busy && !imageBusy) action.run(); });
        b.setEnabled(!busy && !imageBusy); a.add(a.body, b, 48); gap();
    }
    void gap() { a.gap(a.body, 8); }
    void label(String text) {
        a.add(a.body, a.text(text, 13, a.muted, false), 30);
    }
    void tile(String title, String price, String subtitle, String tag, Runnable action) {
        a.add(a.body, a.tile(title, price, subtitle, tag, action), a.compact() ? 62 : 76); a.gap(a.body, 7);
    }
    /**
     * Labelled input bound to a field key; number inputs get an extra gap below.
     */
    void field(String key, String ar, int type, String example) {
        label(ar); a.input(key, ar, type, example);
        if ((type & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_NUMBER) gap();
    }
    void confirm(String title, String body, Runnable action) {
        dialog().setTitle(title).setMessage(body).setNegativeButton(t("رجوع", "Back"), null)
            .setPositiveButton(t("تأكيد", "Confirm"), (d,w) -> action.run()).show();
    }
    /**
     * Placeholder for an empty list. It shows the text, then either the stored error with a retry
     * button that clears the failure, or a loading line while a request is in flight.
     */
    void empty(String key, String ar, String en) {
        label(t(ar, en));
        if (failures.containsKey(key)) {
            label(message(failures.get(key)));
            button("إعادة المحاولة", "Try again", "retry-"+key, () -> { failures.remove(key); refreshKey(key); });
        } else if (loading.contains(key)) label(t("جارٍ جلب البيانات…", "Retrieving data…"));
    }
    AlertDialog.Builder dialog() {
        return new PhoneDialogBuilder(a);
    }
    /**
     * Single-choice list dialog that passes the tapped index to action.
     */
    void select(String title, String[] items, IntConsumer action) {
        dialog().setTitle(title).setItems(items, (d,w) -> action.accept(w))
            .setNegativeButton(t("رجوع", "Back"), null).show();
    }
    void list(JSONArray rows, int limit, Consumer<JSONObject> action) {
        parity.list(rows, action);
    }
    /**
     * Shortcuts for the main cached keys. Each goes through get, so calling one from a render also
     * starts its load.
     */
    JSONArray accounts() { return LiveModel.arr(trading(), "accounts"); }
    JSONObject profile() { return get("profile", "/api/profile"); }
    JSONObject state() { return LiveModel.obj(get("lab", "/api/lab"), "state"); }
    JSONObject trading() { return get("trading", "/api/trading"); }
    /**
     * Returns the account whose id is accountId, or falls back to the first account. The fallback
     * has a side effect: when it changes accountId, the terminal and symbols caches and the price
     * samples are dropped, because they belong to the old account. With no accounts it returns an
     * empty object.
     */
    JSONObject selectedAccount() {
        JSONArray rows = accounts();
        for (int i = 0; i < rows.length(); i++) if (rows.optJSONObject(i).optString("id").equals(accountId)) return rows.optJSONObject(i);
        if (rows.length() > 0) {
            JSONObject first = rows.optJSONObject(0);
            if (!accountId.equals(first.optString("id"))) {
                accountId = first.optString("id");
                cache.remove("terminal");
                cache.remove("symbols");
                priceSamples.clear();
                quoteReceivedAt = 0;
            }
            return first;
        }
        return new JSONObject();
    }
    /**
     * Lets the user pick a trading account. Per-account keys lose both cache and failure, so the
     * next render reloads them for the new id.
     */
    void chooseAccount() {
        JSONArray rows = accounts(); String[] values = new String[rows.length()];
        for (int i = 0; i < rows.length(); i++) values[i] = rows.optJSONObject(i).optString("login") + " · " + rows.optJSONObject(i).optString("currency");
        select(t("حساب التداول", "Trading account"), values, i -> {
            accountId = rows.optJSONObject(i).optString("id"); priceSamples.clear();
            quoteReceivedAt = 0;
            for (String key : Arrays.asList("terminal", "symbols", "positions", "trade-history")) {
                cache.remove(key); failures.remove(key);
            }
            redraw();
        });
    }
    /**
     * Account button showing login and currency; it opens chooseAccount.
     */
    void accountSelector() {
        JSONObject account = selectedAccount();
        a.add(a.body, homeButton(t("الحساب ", "Account ") + account.optString("login", "—") + " · " + account.optString("currency"), "next", "choose-account", false, this::chooseAccount), 48); gap();
    }
    /** Renders the given screen; every route, known or not, is reported as handled. */
    boolean render(String screen) {
        // Without a token, every route shows the welcome screen.
        if (api.token.isEmpty()) {
            welcome(screen);
            return true;
        }
        // While a form field is being edited full-screen, that editor replaces the screen. Symbol
        // search is excluded because it edits its own field in place.
        if (!screen.equals("symbol-search") && a.keyboard
                && !a.editingKey.isEmpty()
                && a.fieldLabels.containsKey(a.editingKey)) {
            editField();
            return true;
        }
        // Requested on every signed-in render, so the language preference and unread count keep
        // loading whatever the screen.
        profile(); get("notifications", "/api/notifications");
        switch (screen) {
            case "home" -> home();
            case "wallet" -> wallet();
            case "more" -> more();
            case "account" -> accountScreen();
            case "accounts" -> accountsScreen();
            case "profile" -> profileScreen();
            case "settings" -> settings();
            case "tour" -> tour();
            case "new-account" -> newAccount();
            case "withdraw" -> payment();
            case "deposit" -> payment();
            case "receipt" -> receipt();
            case "markets" -> markets();
            case "symbol-search" -> symbolSearch();
            case "store" -> a.store();
            case "trade" -> trade();
            case "positions", "pending-orders" -> parity.positions(screen.equals("pending-orders"));
            case "trade-history" -> tradeHistory();
            case "transfer" -> transfer(false);
            case "ib-transfer" -> transfer(true);
            case "history" -> walletHistory();
            case "requests" -> requests();
            case "verification" -> verification();
            case "support" -> parity.support();
            case "support-compose" -> support();
            case "tickets" -> tickets();
            case "ib-request" -> ibRequest();
            case "ib-join" -> agency();
            case "ib-requests" -> parity.ibRequests();
            case "ib" -> ibHub();
            case "ib-hub" -> ibHub();
            case "ib-clients" -> ibClients();
            case "ib-history" -> parity.ibHistory();
            case "ib-feed" -> agency();
            case "ib-analytics" -> ibAnalytics();
            case "ib-compose" -> ibCompose();
            case "ib-posts" -> parity.ibPosts();
            case "notifications" -> parity.notifications();
            case "news" -> news();
            case "article" -> article();
            case "other-withdrawal" -> new OtherWithdrawals(this).render();
            case "welcome" -> home();
            case "login", "register" -> home();
            // Unknown routes show a small fallback with a button to the menu.
            default -> { a.title(t("القسم", "Section"), ""); label(t("اختر القسم من القائمة.", "Choose a section from the menu.")); button("القائمة", "Menu", "more", () -> go("more")); }
        }
        return true;
    }
    /**
     * Full-screen editor for the field named by editingKey, using the label and input type
     * recorded for it. Done, from the keyboard action or the button, hides the keyboard, leaves
     * edit mode and renders the form again.
     */
    void editField() {
        String key = a.editingKey;
        label(a.fieldLabels.get(key));
        EditText input = a.input(key, a.fieldLabels.get(key), a.fieldTypes.getOrDefault(key, InputType.TYPE_CLASS_TEXT), "");
        Runnable done = () -> {
            InputMethodManager inputMethod = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethod.hideSoftInputFromWindow(input.getWindowToken(), 0);
            a.keyboard = false; a.editingKey = ""; redraw();
        };
        input.setOnEditorActionListener((v,actionId,e) -> { done.run(); return true; });
        a.fill(a.body);
        button("تم · العودة للنموذج", "Done · Back to form", "field-done", done);
    }
    /**
     * Turns an error code into user text. Numbered trade rejections are tried first, and known
     * codes get fixed texts. Any other code becomes a generic sentence followed by the raw code,
     * so an unlisted code X shows "Could not complete this operation. X".
     */
    String message(String code) {
        String rejected = TradeRejections.message(code, s.arabic);
        if (rejected != null) return rejected;
        return switch (code) {
            case "KYC_REQUIRED" -> t("وثّق حسابك أولًا لإتمام هذه العملية.", "Verify your identity to use this service.");
            case "HUMAN_REQUIRED" -> t("أكمل التحقق في نافذة الدخول الآمنة.", "Complete verification in secure sign-in.");
            case "INSUFFICIENT_FUNDS" -> t("الرصيد المتاح غير كافٍ.", "Insufficient available balance.");
            case "INVALID_PROFILE" -> t("راجع الاسم والبريد ورقم الهاتف.", "Check your name, email and phone number.");
            case "INVALID_WITHDRAWAL_IBAN" -> t("رقم IBAN غير صحيح. راجعه وأعد المحاولة.", "Invalid IBAN. Check it and try again.");
            case "INVALID_PAYMENT_FIELDS" -> t("راجع الحقول المطلوبة في بيانات وسيلة الدفع.", "Check the required payment method fields.");
            case "INVALID_WITHDRAWAL_DETAILS" -> t("راجع بيانات المستلم المطلوبة.", "Check the required recipient details.");
            case "INVALID_RANGE" -> t("اختر فترة صحيحة لا تتجاوز 31 يومًا.", "Choose a valid period up to 31 days.");
            case "INVALID_WITHDRAWAL_PHONE" -> t("اكتب الهاتف مع رمز البلد مثل +905551234567.", "Include the country code, such as +905551234567.");
            case "SUPPORT_LIMIT" -> t("الحد 3 بلاغات لكل ساعتين. حاول لاحقًا.", "The limit is 3 tickets per two hours. Try later.");
            case "IB_NOT_ACTIVE" -> t("الوكالة غير مفعّلة بعد.", "Your agency is not active yet.");
            case "WATCHLIST_LIMIT" -> t("يمكن اختيار حتى 12 أداة في المفضلة.", "Choose up to 12 watchlist instruments.");
            case "IB_AGENT_MISMATCH" -> t("تعذر تأكيد ارتباط الحساب بوكالتك. اطلب من الإدارة مراجعة الربط.", "The account agency link could not be confirmed. Please contact administration.");
            case "IB_GROUPS_REQUIRED" -> t("لم تكتمل إعدادات غروبات العمولة لوكالتك. اطلب من الإدارة مراجعتها.", "Your agency commission groups need configuration. Please contact administration.");
            case "IB_ACCOUNT_NOT_FLAT" -> t("لا يمكن تغيير غروب العمولة أثناء وجود صفقات مفتوحة أو أوامر معلقة على الحساب.", "The commission group cannot change while the account has open positions or pending orders.");
            case "INVALID_SELL_STOPS" -> t("لصفقة بيع، يجب أن يكون وقف الخسارة أعلى من هدف الربح. يمكنك استخدام أحدهما فقط.", "For a sell, stop loss must be above take profit. You can set either one alone.");
            case "INVALID_BUY_STOPS" -> t("لصفقة شراء، يجب أن يكون وقف الخسارة أقل من هدف الربح. يمكنك استخدام أحدهما فقط.", "For a buy, stop loss must be below take profit. You can set either one alone.");
            case "RESULT_UNCONFIRMED" -> t("انقطع الاتصال قبل تأكيد النتيجة. راجع سجل الطلبات قبل تكرار العملية.", "Connection interrupted before confirmation. Check your request history before repeating the operation.");
            default -> t("تعذّر إكمال العملية. ", "Could not complete this operation. ") + code;
        };
    }

    /**
     * Signed-out landing screen: artwork, the two browser sign-in buttons, a language toggle saved
     * to preferences, and a button that opens the public website.
     */
    void welcome(String registrationSession) {
        a.title(t("عالم التداول، بين يديك.", "Your trading. In focus."), t("حساباتك ومحفظتك، بتجربة أوضح.", "Your accounts and wallet, one clear experience."));
        FrameLayout hero = new FrameLayout(a);
        hero.setBackground(a.shape(a.navy, 26, 0));
        hero.addView(new BrandArt(a, true, 0xffd2d7de), new FrameLayout.LayoutParams(-1, -1));
        ImageView logo = new ImageView(a);
        logo.setImageResource(com.talbelix.portal.R.drawable.als_logo);
        hero.addView(logo, new FrameLayout.LayoutParams(a.dp(155), a.dp(155), Gravity.CENTER));
        a.body.addView(hero, new LinearLayout.LayoutParams(-1, 0, 1));
        gap();
        button("تسجيل الدخول الآمن", "Secure sign-in", "login", () -> beginLogin(false));
        button("إنشاء حساب", "Create account", "register", () -> beginLogin(true));
        LinearLayout row = a.row();
        a.weighted(row, a.button("العربية / English", null, false, "language", () -> {
            s.arabic = !s.arabic;
            a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("arabic", s.arabic).apply();
            redraw();
        }), 48);
        a.weighted(row, a.button(t("موقعنا والتواصل", "Website & contact"), null, false, "website", () -> a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://brokerage.example/".concat(s.arabic ? "ar" : "en"))))), 48);
        a.add(a.body, row, 48);
    }

    /**
     * Gives box a three-stop diagonal gradient matched to the theme, with a gold border when
     * accent is true and the line colour otherwise, wrapped in a ripple for touch feedback.
     * Returns box.
     */
    View homeSurface(LinearLayout box, boolean accent, int radius) {
        GradientDrawable fill = a.shape(a.surface, radius, accent ? a.gold : a.line);
        fill.setOrientation(GradientDrawable.Orientation.TL_BR);
        fill.setColors(s.dark
                ? new int[]{0xff2b374a, 0xff1b2535, 0xff182232}
                : new int[]{0xfffeffff, 0xffedf3f9, 0xffe5edf5});
        box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22d2d7de), fill, null));
        return box;
    }

    /**
     * Makes any view act as a button. It is tagged with the action and described for
     * accessibility, ignores taps while busy or uploading, and plays a short haptic tap before
     * running the action.
     */
    void homeAction(View view, String action, String title, Runnable clicked) {
        view.setTag(action);
        view.setContentDescription(title);
        view.setClickable(true);
        view.setFocusable(true);
        view.setOnClickListener(v -> {
            if (busy || imageBusy) return;
            v.performHapticFeedback(android.view.HapticFeedbackConstants.KEYBOARD_TAP);
            clicked.run();
        });
    }

    /** Home button; deposit, withdraw and transfer get the metal style. */
    View homeButton(String label, String icon, String action, boolean ghost, Runnable clicked) {
        // Horizontal box holding an optional line icon, a spacer and a one-line label ellipsised
        // at the end.
        LinearLayout box = a.row();
        box.setGravity(Gravity.CENTER);
        box.setPadding(a.dp(9), 0, a.dp(9), 0);
        homeSurface(box, ghost, 16);
        // Primary actions replace the gradient with the metal background and use contrasting icon
        // and text colours.
        boolean primary = action.equals("deposit") || action.equals("withdraw") || action.equals("transfer");
        if (primary) {
            box.setBackground(new RippleDrawable(ColorStateList.valueOf(0x229bb7dd),
                    a.metal(16), null));
        }
        if (icon != null) {
            box.addView(new LineIcon(a, icon, primary ? (s.dark ? 0xff7d6336 : 0xffdfc798) : a.gold),
                    new LinearLayout.LayoutParams(
                            a.dp(18), a.dp(18)));
            box.addView(new View(a), new LinearLayout.LayoutParams(a.dp(6), 1));
        }
        TextView text = a.text(label, 12, primary ? (s.dark ? 0xff1c2a40 : 0xfff0f5ff) : (ghost ? a.gold : a.ink), true);
        text.setGravity(Gravity.CENTER);
        text.setMaxLines(1);
        text.setEllipsize(TextUtils.TruncateAt.END);
        box.addView(text, new LinearLayout.LayoutParams(-2, -1));
        homeAction(box, action, label, clicked);
        return box;
    }

    /**
     * Feature tile. Below 76dp the padding and icon shrink; below 96dp the
     * subtitle is left out.
     */
    View homeTile(String title, String subtitle, String icon, String action, int tileHeight) {
        LinearLayout tile = a.column();
        // Example: tileHeight 70 gives 8dp padding and a 20dp icon. tileHeight 100 gives 12dp
        // padding, a 24dp icon and also shows the subtitle.
        int padding = tileHeight < 76 ? 8 : 12;
        tile.setPadding(a.dp(12), a.dp(padding), a.dp(12), a.dp(padding));
        homeSurface(tile, false, 20);
        int iconSize = tileHeight < 76 ? 20 : 24;
        tile.addView(new LineIcon(a, icon, a.gold), new LinearLayout.LayoutParams(a.dp(iconSize), a.dp(iconSize)));
        a.fill(tile);
        TextView heading = a.text(title, 14, a.ink, true);
        heading.setMaxLines(1);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        a.add(tile, heading, 23);
        if (tileHeight >= 96) {
            TextView detail = a.text(subtitle, 11, a.muted, false);
            detail.setMaxLines(1);
            detail.setEllipsize(TextUtils.TruncateAt.END);
            a.add(tile, detail, 20);
        }
        homeAction(tile, action, title, () -> go(action));
        return tile;
    }

    /**
     * Sends the user to verification once per rejection. The last seen review time is stored per
     * email, so the redirect happens again only when a newer rejection arrives. Navigation is
     * posted so it runs after the current render, and only if home is still showing and nothing is
     * busy.
     */
    void maybeShowKycRejection(JSONObject data) {
        String reviewedAt = data.optString("kycReviewedAt");
        String email = LiveModel.obj(data, "profile").optString("email");
        String key = "kyc-rejection:" + email;
        if (!data.optString("kycStatus").equals("rejected") || reviewedAt.isEmpty() || reviewedAt.equals(a.getPreferences(Context.MODE_PRIVATE).getString(key, ""))) return;
        a.getPreferences(Context.MODE_PRIVATE).edit().putString(key, reviewedAt).apply();
        timer.post(() -> {
            if (s.screen.equals("home") && !busy) {
                put("identityImage", "");
                put("addressImage", "");
                go("verification");
            }
        });
    }

    /**
     * Home dashboard. Sizes adapt to body height, with a compact set below 570, and the four
     * feature tiles take whatever height is left. It reads profile, lab, trading, agency balance,
     * IB request and volume data, each of which starts loading on its first call.
     */
    void home() {
        JSONObject profileData = profile();
        JSONObject profile = LiveModel.obj(profileData, "profile");
        JSONObject status = state();
        JSONObject allocation = trading();
        JSONObject agencyData = get("ib-balance", "/api/ib/balance-summary");
        JSONObject ibStatus = LiveModel.obj(get("ib", "/api/ib"), "request");
        maybeShowKycRejection(profileData);

        boolean compact = a.bodyHeight < 570;
        boolean verified = LiveModel.verified(profileData);
        boolean partner = agencyData.optBoolean("partner") || "approved".equals(ibStatus.optString("status"));

        int gap = compact ? 6 : 8;
        int header = compact ? 64 : 76;
        int segmented = compact ? 38 : 42;
        int balance = compact ? 92 : 114;
        int actions = compact ? 44 : 48;
        int support = compact ? 36 : 40;
        // Tile height is what remains after the fixed rows and seven gaps, halved for two rows and
        // clamped to 60–112. Example: bodyHeight 500 is compact, so 500-18-64-38-92-44-36-42 =
        // 166, and half of that is 83. At 700 the result 153 is clamped to 112.
        int tileHeight = Math.max(60, Math.min(112, (a.bodyHeight - 18 - header - segmented - balance - actions - support - 7 * gap) / 2));

        LinearLayout hero = a.row();
        LinearLayout identity = a.column();
        a.add(identity, a.text(t("أهلاً بك،", "Welcome back,"), 12, a.muted, false), 20);
        // The greeting falls back from first name to full name to a generic form of address.
        String firstName = profile.optString("firstName").trim();
        if (firstName.isEmpty()) firstName = profile.optString("name").trim();
        if (firstName.isEmpty()) firstName = t("عزيزي العميل", "Dear client");
        TextView name = a.text(firstName, compact ? 21 : 25, a.ink, true);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        a.add(identity, name, compact ? 24 : 31);
        TextView verification = a.text((verified ? "✓ " : "◇ ") + LiveModel.identityStatus(profileData, s.arabic), 11, verified ? a.green : a.gold, true);
        verification.setTag("verification-badge");
        verification.setMaxLines(1);
        verification.setEllipsize(TextUtils.TruncateAt.END);
        verification.setContentDescription(LiveModel.identityStatus(profileData, s.arabic));
        verification.setClickable(true);
        verification.setFocusable(true);
        verification.setOnClickListener(v -> { if (!busy && !imageBusy) go("verification"); });
        a.add(identity, verification, compact ? 20 : 25);
        hero.addView(identity, new LinearLayout.LayoutParams(0, -1, 1));

        // Partners go to the agency hub; everyone else goes to the IB request screen.
        String ibText = t(partner ? "لوحة الوكالة" : "كن وكيلًا IB", partner ? "Agency" : "Become an IB");
        LinearLayout agency = a.column();
        agency.setGravity(Gravity.CENTER);
        homeSurface(agency, true, 18);
        agency.addView(new LineIcon(a, "ib", a.gold), new LinearLayout.LayoutParams(a.dp(22), a.dp(22)));
        TextView agencyText = a.text(ibText, 11, a.gold, true);
        agencyText.setGravity(Gravity.CENTER);
        a.add(agency, agencyText, 24);
        homeAction(agency, "home-ib-request", ibText, () -> go(partner ? "ib-hub" : "ib-request"));
        LinearLayout.LayoutParams agencyParams = new LinearLayout.LayoutParams(a.dp(105), a.dp(compact ? 57 : 64));
        agencyParams.setMarginStart(a.dp(8));
        hero.addView(agency, agencyParams);
        a.add(a.body, hero, header);
        a.gap(a.body, gap);

        LinearLayout utilities = a.row();
        a.weighted(utilities, homeButton(t("English · اللغة", "العربية · Language"), "globe", "home-language", true, this::changeLanguage), segmented);
        a.weighted(utilities, homeButton(t("الأخبار ★★★", "News ★★★"), "book", "home-news", true, () -> go("news")), segmented);
        a.add(a.body, utilities, segmented);
        a.gap(a.body, gap);

        // The total appears only when all three sources have loaded and the sum is not null. Until
        // then a dash is shown, so a partial sum is never displayed.
        Long total = LiveModel.totalCents(status, allocation, agencyData);
        boolean totalReady = cache.containsKey("lab") && cache.containsKey("trading") && cache.containsKey("ib-balance") && total != null;
        LinearLayout balanceRow = a.row();
        LinearLayout totalPanel = a.column();
        totalPanel.setPadding(a.dp(12), a.dp(compact ? 7 : 11), a.dp(12), a.dp(compact ? 7 : 11));
        homeSurface(totalPanel, true, 22);
        a.add(totalPanel, a.text(t("إجمالي الرصيد · USD", "Total balance · USD"), 10, a.muted, false), 20);
        TextView totalValue = a.text(totalReady ? a.money(total) : "—", compact ? 23 : 27, a.ink, true);
        totalValue.setTag("home-total-balance");
        totalValue.setMaxLines(1);
        totalValue.setTextDirection(View.TEXT_DIRECTION_LTR);
        TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(totalValue, 16, compact ? 23 : 27, 1, TypedValue.COMPLEX_UNIT_SP);
        a.add(totalPanel, totalValue, compact ? 33 : 41);
        a.add(totalPanel, a.text(t("المحفظة ", "Wallet ") + (cache.containsKey("lab") ? a.money(wallet(status)) : "—"), 11, a.muted, false), 24);
        LinearLayout.LayoutParams totalParams = new LinearLayout.LayoutParams(0, -1, 1.08f);
        totalParams.setMarginEnd(a.dp(gap));
        balanceRow.addView(totalPanel, totalParams);

        LinearLayout storePanel = a.column();
        LinearLayout tradedPanel = a.column();
        tradedPanel.setPadding(a.dp(8), a.dp(5), a.dp(8), a.dp(5));
        homeSurface(tradedPanel, true, 17);
        String lotsTitle;
        // Lots caption: after a failure it keeps the last value if there is one, and pending or
        // busy shows "updating".
        if (customerVolume.failed) {
            lotsTitle = customerVolume.hasValue()
                    ? t("اللوتات · آخر عدد", "Lots · last total")
                    : t("تعذّر التحديث", "Update unavailable");
        } else if (customerVolume.pending || customerVolume.busy) {
            lotsTitle = t("اللوتات · جارٍ التحديث", "Lots · updating");
        } else {
            lotsTitle = t("اللوتات المتداولة", "Traded lots");
        }
        TextView tradedLotsTitle = a.text(lotsTitle,
                10, a.muted, false);
        tradedLotsTitle.setTag("home-lots-status");
        tradedLotsTitle.setGravity(Gravity.CENTER);
        a.add(tradedPanel, tradedLotsTitle, 20);
        // Volume comes from its own helper through get, and a NaN or absent lots value shows a
        // dash. US symbols keep the decimal point fixed, so 1234.5 shows as 1,234.50.
        JSONObject volume = get("volume", "/api/volume?live=1");
        double lotsValue = volume.optDouble("lots", Double.NaN);
        String lots = Double.isFinite(lotsValue)
                ? new DecimalFormat("#,##0.00##", DecimalFormatSymbols.getInstance(Locale.US)).format(lotsValue)
                : "—";
        TextView lotsText = a.text(lots, compact ? 18 : 23, a.ink, true);
        lotsText.setGravity(Gravity.CENTER);
        lotsText.setTag("home-traded-lots");
        a.add(tradedPanel, lotsText, compact ? 24 : 32);
        int storeHeight = compact ? 32 : 38;
        storePanel.addView(tradedPanel, new LinearLayout.LayoutParams(-1, 0, 1));
        a.gap(storePanel, gap);
        a.add(storePanel, homeButton(t("متجر ALS", "ALS Store"), "gift", "home-store", true, () -> go("store")), storeHeight);
        LinearLayout.LayoutParams storeParams = new LinearLayout.LayoutParams(0, -1, 1);
        balanceRow.addView(storePanel, storeParams);
        a.add(a.body, balanceRow, balance);
        a.gap(a.body, gap);

        LinearLayout primary = a.row();
        a.weighted(primary, homeButton(t("إيداع", "Deposit"), "in", "deposit", false, () -> go("deposit")), actions);
        a.weighted(primary, homeButton(t("سحب", "Withdraw"), "out", "withdraw", false, () -> go("withdraw")), actions);
        a.weighted(primary, homeButton(t("نقل", "Transfer"), "transfer", "transfer", false, () -> go("transfer")), actions);
        a.add(a.body, primary, actions);
        a.gap(a.body, gap);

        String[] tiles = {t("حساباتي", "My accounts"), t("الصفقات", "Positions"), t("تحليلات الوكيل", "Partner insights"), t("الدعم", "Support")};
        String[] details = {t("إدارة حسابات التداول", "Manage trading accounts"), t("مفتوحة ومعلّقة", "Open & pending"), t("رؤى وأفكار جديدة", "Fresh perspectives"), t("نحن هنا لمساعدتك", "Here to help")};
        String[] tileIcons = {"wallet", "markets", "book", "support"};
        String[] tileActions = {"accounts", "positions", "ib-feed", "support"};
        // Two rows of two tiles; tileIndex 0–3 walks the four parallel arrays.
        for (int rowIndex = 0; rowIndex < 2; rowIndex++) {
            LinearLayout rowBox = a.row();
            for (int column = 0; column < 2; column++) {
                int tileIndex = rowIndex * 2 + column;
                a.weighted(rowBox, homeTile(tiles[tileIndex], details[tileIndex], tileIcons[tileIndex], tileActions[tileIndex], tileHeight), tileHeight);
            }
            a.add(a.body, rowBox, tileHeight);
            a.gap(a.body, gap);
        }

        a.add(a.body, homeButton(t("متابعة طلباتي", "Track my requests"), "history", "requests", false, () -> go("requests")), support);
        a.fill(a.body);
    }

    void profileScreen() {
        parity.profile();
    }

    /**
     * Net change to the wallet from one ledger entry. It sums the amounts of postings whose
     * account is wallet and ignores the rest. Example: a wallet posting of -2500 and another
     * account's +2500 give -2500; an entry with no wallet posting gives 0.
     */
    static long walletEntryDelta(JSONObject entry) {
        long delta = 0;
        JSONArray postings = LiveModel.arr(entry, "postings");
        for (int i = 0; i < postings.length(); i++) {
            JSONObject posting = postings.optJSONObject(i);
            if (posting != null && posting.optString("account").equals("wallet")) delta += posting.optLong("amount");
        }
        return delta;
    }

    /**
     * Wallet screen: balance, available and reserved amounts, action buttons, and a scrollable
     * list of recent wallet movements. Amounts show a dash until lab has loaded.
     */
    void wallet() {
        JSONObject state = state();
        boolean loaded = cache.containsKey("lab");
        boolean small = a.compact();
        int block = small ? 6 : 8;
        a.add(a.body, a.text(t("محفظتك", "Your wallet"), small ? 23 : 27, a.ink, true), small ? 36 : 42); a.gap(a.body, block);
        LinearLayout hero = a.column(); hero.setPadding(a.dp(16), a.dp(small ? 10 : 14), a.dp(16), a.dp(small ? 10 : 14)); homeSurface(hero, true, 22);
        a.add(hero, a.text(t("الرصيد · USD", "Balance · USD"), 12, a.muted, false), 22);
        TextView balance = a.text(loaded ? a.money(wallet(state)) : "—", small ? 30 : 36, a.ink, true); balance.setTag("wallet-balance"); balance.setMaxLines(1); balance.setTextDirection(View.TEXT_DIRECTION_LTR); TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(balance, 20, small ? 30 : 36, 1, TypedValue.COMPLEX_UNIT_SP); a.add(hero, balance, small ? 43 : 50);
        // Reserved is the full wallet minus what walletAvailable leaves after pending withdrawals
        // and reservations.
        LinearLayout balanceGrid = a.row(); String[] balanceLabels = {t("متاح", "Available"), t("محجوز", "Reserved")}; long[] balanceValues = {walletAvailable(state), wallet(state) - walletAvailable(state)};
        for (int index = 0; index < balanceLabels.length; index++) { LinearLayout cell = a.column(); a.add(cell, a.text(balanceLabels[index], 12, a.muted, false), 22); TextView value = a.text(loaded ? a.money(balanceValues[index]) : "—", 16, a.ink, true); value.setTag(index == 0 ? "wallet-available" : "wallet-reserved"); value.setTextDirection(View.TEXT_DIRECTION_LTR); a.add(cell, value, 26); balanceGrid.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
        a.add(hero, balanceGrid, 48); a.add(a.body, hero, small ? 137 : 158); a.gap(a.body, block);
        LinearLayout actions = a.row();
        a.weighted(actions, homeButton(t("إيداع", "Deposit"), "in", "deposit", false, () -> go("deposit")), 44); a.weighted(actions, homeButton(t("سحب", "Withdraw"), "out", "withdraw", false, () -> go("withdraw")), 44); a.weighted(actions, homeButton(t("نقل", "Transfer"), "transfer", "transfer", false, () -> go("transfer")), 44);
        a.add(a.body, actions, 44); a.gap(a.body, block);
        a.add(a.body, homeButton(t("متابعة طلبات الإيداع والسحب", "Deposit & withdrawal requests"), "history", "requests", false, () -> go("requests")), 42); a.gap(a.body, block);
        a.add(a.body, a.text(t("حركة المحفظة", "Wallet activity"), 17, a.ink, true), 30);
        // A failed refresh keeps showing the cached balance with a warning.
        if (failures.containsKey("lab")) a.add(a.body, a.text(t("نعرض آخر رصيد محفوظ؛ تعذر التحديث مؤقتًا.", "Showing the last saved balance; updates are temporarily unavailable."), 12, a.gold, false), -2);
        ScrollView entryScroll = new ScrollView(a); entryScroll.setTag("wallet-activity-scroll"); entryScroll.setFillViewport(false); LinearLayout entryList = a.column(); entryScroll.addView(entryList, new FrameLayout.LayoutParams(-1, -2)); int shown = 0;
        JSONArray entries = LiveModel.arr(state, "entries");
        // Newest entries first, at most 60 non-zero ones
        for (int index = entries.length() - 1; index >= 0 && shown < 60; index--) {
            JSONObject entry = entries.optJSONObject(index); long amount = walletEntryDelta(entry);
            // Entries whose postings do not touch the wallet are skipped and do not count toward
            // the 60.
            int sign = amount < 0 ? -1 : amount == 0 ? 0 : 1; if (sign == 0) continue; shown++;
            LinearLayout row = a.column(); row.setTag("wallet-entry-" + entry.optString("id")); row.setPadding(a.dp(12), a.dp(9), a.dp(12), a.dp(9)); homeSurface(row, false, 16);
            LinearLayout top = a.row(); TextView title = a.text(t(sign > 0 ? "إضافة للمحفظة" : "خصم من المحفظة", sign > 0 ? "Wallet credit" : "Wallet debit"), 13, a.ink, true); top.addView(title, new LinearLayout.LayoutParams(0, a.dp(26), 1));
            TextView value = a.text(a.money(amount), 15, sign > 0 ? a.green : a.red, true); value.setTag("wallet-entry-amount-" + entry.optString("id")); value.setTextDirection(View.TEXT_DIRECTION_LTR); LinearLayout.LayoutParams valueParams = new LinearLayout.LayoutParams(-2, a.dp(26)); valueParams.setMarginStart(a.dp(8)); top.addView(value, valueParams); a.add(row, top, 26);
            a.add(row, a.text(walletEntryTime(entry.optString("at")), 11, a.muted, false), 22);
            // Uses the operation id when present, else the entry id; the text is selectable so it
            // can be copied.
            String reference = entry.optString("operationId", entry.optString("id")); TextView refText = a.text(reference, 10, a.muted, false); refText.setTextIsSelectable(true); refText.setTextDirection(View.TEXT_DIRECTION_LTR); a.add(row, refText, -2);
            // Tapping a row opens the amount, date and reference as copyable cards.
            homeAction(row, "wallet-entry-" + entry.optString("id"), title.getText() + " · " + value.getText(), () -> { LinearLayout box = a.column(); box.setPadding(a.dp(16), a.dp(8), a.dp(16), a.dp(8)); copyCard(box, t("المبلغ", "Amount"), a.money(amount)); copyCard(box, t("التاريخ", "Date"), walletEntryTime(entry.optString("at"))); copyCard(box, t("رقم العملية", "Reference"), reference); ScrollView scroll = new ScrollView(a); scroll.addView(box); dialog().setTitle(t("حركة المحفظة", "Wallet activity")).setView(scroll).setPositiveButton(t("رجوع", "Back"), null).show(); });
            a.add(entryList, row, -2); a.gap(entryList, block);
        }
        if (shown == 0) a.add(entryList, a.text(t(loaded ? "لا توجد حركة حتى الآن." : "جارٍ جلب حركة المحفظة…", loaded ? "No activity yet." : "Loading wallet activity…"), 13, a.muted, false), 42);
        a.body.addView(entryScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Restore the previous scroll position and keep tracking it
        int saved = walletScrollY; entryScroll.post(() -> { entryScroll.scrollTo(0, saved); entryScroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> walletScrollY = y); });
    }

    /**
     * Formats an ISO instant in the device zone for the current language; text that does not parse
     * is returned unchanged.
     */
    String walletEntryTime(String value) {
        try {
            return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
                    .withLocale(s.arabic ? Locale.forLanguageTag("ar") : Locale.ENGLISH)
                    .withZone(ZoneId.systemDefault()).format(Instant.parse(value));
        } catch (Exception ignored) {
            return value;
        }
    }

    void accountsScreen() { parity.accounts(); }

    /**
     * Account menu: trade, positions, history and the credentials dialog.
     */
    void accountScreen() {
        JSONObject account = selectedAccount();
        a.title("MT5 · " + account.optString("login", "—"), account.optString("currency"));
        tile(t("التداول", "Trade"), "", "trade", "trade", () -> go("trade"));
        tile(t("الصفقات المفتوحة", "Open positions"), "", "trade", "positions", () -> go("positions"));
        tile(t("سجل التداول", "Trading history"), "", "history", "trade-history", () -> go("trade-history"));
        tile(t("معلومات الحساب", "Account details"), t("رقم الحساب والسيرفر", "Account number and server"), "document", "access", () -> accountAccess(false));
        a.fill(a.body);
    }

    /**
     * Requests a new trading account. The server issues the number and passwords; the body carries
     * only a random id and the kind.
     */
    void newAccount() {
        a.title(t("فتح حساب تداول", "Open trading account"), t("الإعدادات المعتمدة من الشركة", "Company account settings"));
        JSONObject trading = trading();
        a.info(t("السيرفر", "Server"), trading.optString("serverName", "—"));
        label(t("سيصدر رقم حسابك وكلمات مروره من الخادم ويصلك بريد بمعلوماته.", "The server will create your account and credentials and email the details."));
        a.fill(a.body);
        button("فتح الحساب", "Create account", "create-account", () -> confirm(t("فتح حساب تداول", "Create trading account"), t("تأكيد إنشاء حساب حقيقي باسمك؟", "Create a real trading account in your name?"), () -> mutate("/api/trading", LiveModel.json("id", UUID.randomUUID().toString(), "kind", "create"), "accounts")));
    }

    void more() { parity.more(); }

    /**
     * Stored appearance mode, normalised by AppearancePolicy, with auto as the default.
     */
    String appearanceMode() {
        return AppearancePolicy.normalize(a.getPreferences(PreviewActivity.MODE_PRIVATE)
                .getString("appearance-mode", "auto"));
    }

    String appearanceTitle() {
        String mode = appearanceMode();
        return t("المظهر: ", "Appearance: ") + (mode.equals("auto")
                ? t("تلقائي حسب الوقت", "Automatic by time")
                : mode.equals("dark")
                ? t("ليلي دائمًا", "Always dark")
                : t("نهاري دائمًا", "Always light"));
    }

    String appearanceDetail() {
        return appearanceMode().equals("auto")
                ? t("نهاري ٧ صباحًا–٧ مساءً · حسب توقيت جهازك", "Light 7 AM–7 PM · Device local time")
                : t("التلقائي متوقف · اضغط للتغيير", "Automatic is off · Tap to change");
    }

    /**
     * Saves the mode and the dark flag it implies for the current hour, then redraws.
     */
    void setAppearance(String mode) {
        String normalized = AppearancePolicy.normalize(mode);
        s.dark = AppearancePolicy.dark(normalized, appearanceHour.getAsInt());
        a.getPreferences(PreviewActivity.MODE_PRIVATE).edit()
                .putString("appearance-mode", normalized)
                .putBoolean("dark", s.dark)
                .apply();
        redraw();
    }

    /**
     * Periodic check run from appearanceTick. In auto mode the wanted theme follows the hour. The
     * switch waits while the user types, a number dialog is open, a request runs or an edit field
     * has focus, and later ticks try again.
     */
    void syncAppearance() {
        if (a.captureMode) return;
        boolean desired = AppearancePolicy.dark(appearanceMode(), appearanceHour.getAsInt());
        // Do not switch while the user is busy typing or in a dialog
        if (desired == s.dark || busy || a.keyboard
                || (inputDialog != null && inputDialog.isShowing())
                || a.stage.findFocus() instanceof EditText) return;
        s.dark = desired;
        redraw();
    }

    /**
     * Toggle that leaves auto mode by choosing the opposite of the current theme as a fixed mode.
     */
    void changeTheme() { setAppearance(s.dark ? "light" : "dark"); }

    /**
     * Appearance picker in which the current mode gets a check mark. The labels array must stay in
     * the same order as modes.
     */
    void showAppearance() {
        String[] modes = {"auto", "light", "dark"};
        String[] labels = {t("تلقائي حسب الوقت · نهاري ٧ ص–٧ م",
                "Automatic by time · Light 7 AM–7 PM"),
                t("نهاري دائمًا", "Always light"),
                t("ليلي دائمًا", "Always dark")};
        for (int index = 0; index < modes.length; index++) {
            if (modes[index].equals(appearanceMode())) labels[index] = "✓ " + labels[index];
        }
        select(t("اختر المظهر", "Choose appearance"), labels,
                selected -> setAppearance(modes[selected]));
    }

    void settings() {
        a.title(t("الإعدادات", "Settings"), "");
        button("العربية / English", "العربية / English", "language", this::changeLanguage);
        button(appearanceTitle(), appearanceTitle(), "theme", this::showAppearance);
        button("تفعيل إشعارات الهاتف", "Enable phone notifications", "push-enable", this::enablePush);
        button("جولة تعريفية", "App tour", "tour", () -> go("tour"));
        a.fill(a.body);
        button("تسجيل الخروج", "Sign out", "logout", this::signOut);
    }

 /**
  * Fixed tour text: four lines in the active language and a button back to home.
  */
 void tour() {
 a.title(t("أهلًا بك في ALS", "Welcome to ALS"),
 t("كل ما تحتاجه في متناول يدك", "Everything within reach"));
 String[] arabic={"الرئيسية تجمع أرصدتك وحالة التوثيق.",
 "الأسواق: اختر أدواتك المفضلة ثم تداول.",
 "المحفظة للإيداع والسحب والنقل.",
 "الجرس يعرض الردود وتحديثات الطلبات."};
 String[] english={"Home brings together balances and verification.",
 "Markets: choose your favourites, then trade.",
 "Wallet handles deposits, withdrawals and transfers.",
 "The bell shows replies and request updates."};
 a.add(a.body, new BrandArt(a, false, a.gold), 110);
 for (int i=0;i<4;i++) label(s.arabic ? arabic[i] : english[i]);
 a.fill(a.body);
 button("فهمت، ابدأ", "Got it, continue", "tour-done", () -> go("home"));
 }

 /**
  * Outcome screen for a write. handleMutation sets s.receipt before navigating here.
  */
 void receipt() {
 a.title(t("حالة الطلب", "Request status"), "");
 TextView lead=a.text(s.receipt, 19, a.ink, true);
 lead.setGravity(Gravity.CENTER);
 a.body.addView(lead, new LinearLayout.LayoutParams(-1,0,1));
 button("طلباتي", "My requests", "requests", () -> go("requests"));
 button("العودة للقسم", "Back to section", "return", () -> go(v("returnTo", "home")));
 }

 /**
  * Sends a write while guarding against duplicates. Only one write can be unconfirmed at a time:
  * if a record remains in the vault, the write is refused with RESULT_UNCONFIRMED. The record
  * (path, body and return screen) is stored before the call, so if the app dies or the connection
  * fails mid-request, checkPending can later query or resend it with the same id.
  */
 void mutate(String path, JSONObject body, String returnTo) {
 if (busy) return;
 // A stored mutation means an earlier request still has no confirmed result
 if (!vault.get("mutation").isEmpty()) {showError("RESULT_UNCONFIRMED");return;}
 busy=true;vault.put("mutation",LiveModel.json("path",path,"body",body,"returnTo",returnTo).toString());redraw();
 api.call(path,body,(data,error,status)->{
 busy=false;
 if (error!=null) {
 // A 4xx reply is a definite rejection, so the record is cleared. Other failures keep it, because
 // the server may still have applied the write.
 if (status>=400&&status<500) vault.put("mutation",null);
 showError(error);return;
 }
 handleMutation(path,data,returnTo);
 });
 }

 /**
  * Settles a write from its response. The status comes from operation, else from transfer. Pending
  * statuses keep the vault record and all others clear it. The whole cache is dropped so every
  * screen reloads, the receipt text is chosen, navigation history is cleared and the receipt is
  * shown.
  */
 void handleMutation(String path, JSONObject data, String returnTo) {
 JSONObject operation=LiveModel.obj(data,"operation");
 JSONObject transfer=LiveModel.obj(data,"transfer");
 String status=operation.optString("status",transfer.optString("status",""));
 // These statuses mean the outcome is not final yet.
 boolean pending=Arrays.asList("created","sending","reserved","unknown","processing","deducting").contains(status);
 if (!pending) vault.put("mutation",null);
 cache.clear();failures.clear();
 // A completed trade changes traded volume, so the volume helper reloads if it was in use.
 if (path.equals("/api/trading")&&status.equals("completed")&&customerVolume.requested) customerVolume.refresh();
 put("returnTo",returnTo);
 // Failure text uses the operation's trade rejection code when an operation object exists, else
 // the transfer's error field.
 if (status.equals("failed")) s.receipt=t("لم يتم تنفيذ العملية. ","The operation did not complete. ")+message(operation.length()>0 ? TradeRejections.code(LiveModel.obj(operation,"result")) : transfer.optString("error"));
 else if (pending) s.receipt=t("الطلب بانتظار تأكيد النتيجة. لا تكرّر الإرسال؛ راجع طلباتي.","Your request awaits confirmation. Do not resubmit; check My requests.");
 else if (status.equals("completed")) s.receipt=t("اكتملت العملية بنجاح.","The operation completed successfully.");
 else s.receipt=t("تم استلام طلبك. تابع حالته من طلباتي.","Your request was received. Follow its status in My requests.");
 // These paths replace the generic receipt text with their own.
 if (path.equals("/api/ib/defaults")||path.equals("/api/ib/tier")) s.receipt=t("تم حفظ العمولة الجديدة.","New commission saved.");
 if (path.equals("/api/ib/posts")) s.receipt=t("تم حفظ المنشور.","Publication saved.");
 s.screen="receipt";s.navigation.clear();redraw();
 // Identifies this receipt for the delayed return below.
 int token=++receiptSequence;
 // Returns automatically after two seconds for completed trades whose retcode is not 10010, and
 // for saved posts and commission changes. The captured token and the screen check stop the jump
 // if another receipt appeared or the user has left.
 boolean returnsAutomatically=("trade".equals(operation.optString("kind"))&&status.equals("completed")&&LiveModel.obj(operation,"result").optInt("retcode")!=10010)
 || (!pending&&!status.equals("failed")&&(path.equals("/api/ib/posts")||path.equals("/api/ib/defaults")||path.equals("/api/ib/tier")));
 if (returnsAutomatically) timer.postDelayed(() -> {if (token==receiptSequence&&s.screen.equals("receipt")) go(returnTo);},2000);
 }

 /**
  * Resolves a write left unconfirmed in the vault. Trading operations are looked up by id, and IB
  * fund moves are queried with a check action. Anything else is resent with the same body, and so
  * the same id, after the user confirms. Every reply goes through handleMutation. An unreadable
  * record shows INVALID_REQUEST.
  */
 void checkPending() {
 String raw=vault.get("mutation");
 if (raw.isEmpty()) return;
 try {
 JSONObject record=new JSONObject(raw);JSONObject body=LiveModel.obj(record,"body");
 String path=record.getString("path");
 // Bodies carry the request id under either id or operationId.
 String operation=body.optString("id",body.optString("operationId"));
 if (path.equals("/api/trading")) {
 busy=true;
 api.call("/api/trading?operation="+Uri.encode(operation),null,(data,error,status)->{
 busy=false;
 if (error!=null) showError(error);else handleMutation(path,data,record.optString("returnTo","requests"));
 });
 } else if (path.equals("/api/ib/funds")) {
 busy=true;
 api.call(path,LiveModel.json("id",operation,"action","check"),(data,error,status)->{
 busy=false;
 if (error!=null) showError(error);else handleMutation(path,data,record.optString("returnTo","requests"));
 });
 } else {
 confirm(t("متابعة الطلب السابق","Resume previous request"),
 t("سنعيد التحقق بنفس معرف الطلب الأصلي لمنع التكرار.","We will use the original request identifier to prevent duplication."),
 () -> {
 busy=true;
 api.call(path,body,(data,error,status)->{
 busy=false;
 if (error!=null) {
 if (status>=400&&status<500) vault.put("mutation",null);
 showError(error);
 } else handleMutation(path,data,record.optString("returnTo","requests"));
 });
 });
 }
 } catch (Exception e) {showError("INVALID_REQUEST");}
 }

 // Maps Arabic-Indic and Persian digits to ASCII and decimal separators to '.'
 String cleanNumber(String value) {
 // Example: "1,5" becomes "1.5", and the Arabic-Indic digit at U+0667 becomes 7. All other
 // characters pass through unchanged.
 StringBuilder b=new StringBuilder();
 for (char ch:value.trim().toCharArray()) {
 // Each range is ten consecutive code points, so subtracting the range's start gives the digit
 // value.
 if (ch>=0x0660&&ch<=0x0669) ch=(char)('0'+ch-0x0660);
 else if (ch>=0x06F0&&ch<=0x06F9) ch=(char)('0'+ch-0x06F0);
 else if (ch==0x066B||ch==',') ch='.';
 b.append(ch);
 }
 return b.toString();
 }

 /**
  * Parses a field after cleanNumber. The fallback is passed to v as its default text. Any parse
  * failure returns NaN, so callers test the result with Double.isFinite.
  */
 double number(String key, double fallback) {
 try {return Double.parseDouble(cleanNumber(v(key,String.valueOf(fallback))));}
 catch (Exception e){return Double.NaN;}
 }

 /**
  * Symbol list for the selected account, empty when there is none. Calling selectedAccount first
  * also settles accountId before the path is built.
  */
 JSONArray instruments() {
 if (selectedAccount().length()==0) return new JSONArray();
 return LiveModel.arr(get("symbols","/api/terminal?kind=symbols&accountId="+Uri.encode(accountId)),"symbols");
 }

 void seedFavorites(JSONArray symbols) {parity.seedWatchlist(symbols);}

 void saveFavorites() {parity.saveWatchlist();}

 /**
  * Number of rows that fit on the markets screen. If there are 1–7 favourites and all fit (135dp
  * plus one row each), that count is used; otherwise (height - 190) / row, clamped to 1–7.
  * Example: height 600 with a 71dp row and five favourites: 135 + 355 = 490 fits, so 5.
  */
 int marketPageSize() {
 int favorites=MarketData.favourites(LiveModel.arr(cache.getOrDefault("symbols",new JSONObject()),"symbols"),s.favorites).length();
 int row=a.compact() ? 67 : 71;
 if (favorites>0&&favorites<=7&&a.bodyHeight>=135+row*favorites) return favorites;
 return Math.max(1,Math.min(7,(a.bodyHeight-190)/row));
 }

 /**
  * Terminal state for the current quotes. On markets it asks for up to 12 favourites starting at
  * marketFirst; elsewhere it asks only for the current instrument. The symbol list is part of the
  * path, so scrolling to other rows changes the path and get drops the cached snapshot until the
  * new one loads.
  */
 JSONObject snapshot() {
 if (selectedAccount().length()==0) return new JSONObject();
 StringBuilder endpoint=new StringBuilder("/api/terminal?kind=state&accountId=").append(Uri.encode(accountId));
 List<String> symbols=new ArrayList<>();
 if (s.screen.equals("markets")) {
 JSONArray favorites=MarketData.favourites(instruments(),s.favorites);
 for (int i=Math.max(0,marketFirst),end=Math.min(favorites.length(),marketFirst+12);i<end;i++) {
 symbols.add(favorites.optJSONObject(i).optString("symbol"));
 }
 } else symbols.add(instrument().optString("symbol"));
 for (String symbol:symbols) if (!symbol.isEmpty()) endpoint.append("&symbol=").append(Uri.encode(symbol));
 return get("terminal",endpoint.toString());
 }

 JSONObject quote(String symbol) {return MarketData.quote(snapshot(),symbol);}
 /**
  * Current instrument: the symbol in state if found, else the first default symbol, else the first
  * listed one. The chosen symbol is written back to state.
  */
 JSONObject instrument() {
 JSONArray symbols=instruments();JSONObject found=MarketData.find(symbols,s.symbol);
 if (found.length()>0) return found;
 List<String> defaults=MarketData.defaults(symbols);
 if (!defaults.isEmpty()) {s.symbol=defaults.get(0);return MarketData.find(symbols,s.symbol);}
 if (symbols.length()>0) {s.symbol=symbols.optJSONObject(0).optString("symbol");return symbols.optJSONObject(0);}
 return new JSONObject();
 }

 /**
  * Formats a quote field with the instrument's digits clamped to 0–8. Absent, non-positive or
  * non-finite values show a dash. Example: bid 1.234567 with 5 digits gives 1.23457.
  */
 String price(JSONObject quote,String key,int digits) {
 if (!quote.has(key)||quote.optDouble(key)<=0||!Double.isFinite(quote.optDouble(key))) return "—";
 return String.format(Locale.US,"%."+Math.min(8,Math.max(0,digits))+"f",quote.optDouble(key));
 }

 /**
  * Appends each fresh bid to its symbol's sample list. Quotes without a price or marked stale are
  * skipped, and a quote without a stale flag counts as stale.
  */
 void rememberQuotes(JSONObject state) {
 JSONArray quotes=LiveModel.arr(state,"quotes");
 for (int i=0;i<quotes.length();i++) {
 JSONObject quote=quotes.optJSONObject(i);
 if (quote==null||!MarketData.hasPrice(quote)||quote.optBoolean("stale",true)) continue;
 String symbol=quote.optString("symbol");
 ArrayList<Double> samples=priceSamples.get(symbol);
 if (samples==null) {samples=new ArrayList<>();priceSamples.put(symbol,samples);}
 samples.add(quote.optDouble("bid"));
 // Keeps the last 24 bids per symbol.
 if (samples.size()>24) samples.remove(0);
 }
 while (priceSamples.size()>64) priceSamples.remove(priceSamples.keySet().iterator().next());
 // Stamps the snapshot time even when no quote was usable; the freshness checks rely on it.
 quoteReceivedAt=System.currentTimeMillis();
 }

 /**
  * Decides how to show new data for a key. Trade terminal updates and chart bars are handled in
  * place, and nothing redraws while a number dialog is open. Search results and market prices
  * update their own views when those views are on screen. A focused text field blocks a full
  * redraw so typing is not lost. Otherwise the whole screen renders again.
  */
 void dataChanged(String endpoint) {
 // A true result from updateTrade ends here without a redraw.
 if (s.screen.equals("trade")&&endpoint.equals("terminal")&&parity.updateTrade()) return;
 if (s.screen.equals("trade")&&endpoint.equals("price-bars")&&parity.chart!=null) {
  parity.chart.update(LiveModel.arr(cache.getOrDefault(endpoint,new JSONObject()),"bars"),failures.containsKey(endpoint));
  return;
 }
 if (inputDialog!=null&&inputDialog.isShowing()) return;
 if (s.screen.equals("symbol-search")&&searchResults!=null&&searchResults.getParent()==a.body) {updateSearchResults();return;}
 // The getParent check confirms that the views stored by the last markets render are still the
 // ones on screen.
 if (s.screen.equals("markets")&&endpoint.equals("terminal")&&marketStatus!=null&&marketStatus.getParent()==a.body) {updateMarketPrices();return;}
 if (a.stage.findFocus() instanceof EditText) return;
 redraw();
 }

 /**
  * Updates the market rows in place from the cached terminal snapshot and sets the status line.
  * Quotes count as fresh only within 30 seconds of the last snapshot and without a terminal
  * failure.
  */
 void updateMarketPrices() {
 JSONObject state=cache.getOrDefault("terminal",new JSONObject());
 boolean fresh=!failures.containsKey("terminal")&&quoteReceivedAt!=0&&System.currentTimeMillis()-quoteReceivedAt<=30000;
 boolean hasAny=false,usable=false;
 for (String symbol:marketLabels.keySet()) {
 JSONObject quote=MarketData.quote(state,symbol);
 JSONObject item=MarketData.find(instruments(),symbol);
 TextView[] labels=marketLabels.get(symbol);
 boolean hasPrice=MarketData.hasPrice(quote);
 boolean stale=!fresh||quote.optBoolean("stale",true);
 hasAny|=hasPrice;usable|=hasPrice&&!stale;
 labels[0].setText(price(quote,"bid",item.optInt("digits",2)));
 labels[1].setText("ASK  "+price(quote,"ask",item.optInt("digits",2)));
 ArrayList<Double> samples=priceSamples.get(symbol);
 // Colour is gold when stale, red when the last bid is below the one before, and green otherwise.
 // Example: samples 1.10 then 1.09 give red.
 int tone=stale ? a.gold : samples!=null&&samples.size()>1&&samples.get(samples.size()-1)<samples.get(samples.size()-2) ? a.red : a.green;
 labels[0].setTextColor(a.ink);labels[1].setTextColor(tone);
 marketCharts.get(symbol).update(samples,tone);
 }
 // Status wording: live if any price is fresh, last available if only stale prices exist, loading
 // while the call runs, else a retry hint.
 if (marketStatus!=null) {
  marketStatus.setText(t("الحساب ","Account ")+selectedAccount().optString("login","—")+" · "
      +(usable ? t("أسعار مباشرة · بيع / شراء","Live quotes · Bid / Ask") : hasAny ? t("آخر أسعار متاحة","Last available quotes") : loading.contains("terminal") ? t("جارٍ جلب الأسعار…","Fetching quotes…") : t("الأسعار غير متاحة · اضغط لإعادة المحاولة","Quotes unavailable · Tap to retry")));
  marketStatus.setTextColor(usable ? a.green : a.gold);
 }
 }

    /**
     * Markets screen: watchlist rows with icon, name, sparkline, bid and ask. Row views are stored
     * by symbol for in-place updates. Tapping a row opens trade; long-pressing removes the
     * favourite after confirmation.
     */
    void markets() {
        marketLabels.clear();
        marketCharts.clear();
        a.add(a.body, a.text(t("الأسواق", "Markets"), a.compact() ? 23 : 27, a.ink, true), 40);
        JSONArray instruments = instruments();
        seedFavorites(instruments);
        LinearLayout actions = a.row();
        a.weighted(actions, a.button(t("بحث وإضافة", "Search & add"), "search", false,
                "symbol-search", () -> {
                    put("search", "");
                    go("symbol-search");
                }), 44);
        a.weighted(actions, a.button(t("اختيار الحساب", "Select account"), "trade", false,
                "choose-account", this::chooseAccount), 44);
        a.add(a.body, actions, 44);
        marketStatus = a.text("", 11, a.muted, false);
        marketStatus.setMaxLines(2);
        marketStatus.setTag("market-quote-status");
        // Retries both the symbol list and the quotes. Failures must be cleared first, or get
        // would not reload.
        marketStatus.setOnClickListener(ignored -> {
            failures.remove("symbols");
            refreshKey("symbols");
            failures.remove("terminal");
            refreshKey("terminal");
        });
        a.add(a.body, marketStatus, 35);

        JSONArray watchlist = MarketData.favourites(instruments, s.favorites);
        // Keeps marketFirst in range after the list shrinks; with an empty list it becomes 0.
        marketFirst = Math.max(0, Math.min(marketFirst, Math.max(0, watchlist.length() - 1)));
        // Starts the quote request for the visible rows before the rows are built.
        snapshot();
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.setTag("market-scroll");
        LinearLayout column = a.column();
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        if (watchlist.length() == 0) {
            empty("symbols", selectedAccount().length() == 0
                            ? "افتح حساب تداول أولًا لعرض أسعاره."
                            : "اختر أدواتك المفضلة من البحث.",
                    selectedAccount().length() == 0
                            ? "Open a trading account to view its quotes."
                            : "Choose favourite instruments using search.");
        }
        for (int i = 0; i < watchlist.length(); i++) {
            JSONObject item = watchlist.optJSONObject(i);
            String symbol = item.optString("symbol");
            LinearLayout row = a.row();
            row.setPadding(a.dp(12), a.dp(4), a.dp(12), a.dp(4));
            row.setBackground(a.shape(a.surface, 17, a.line));
            LinearLayout textBlock = a.column();
            TextView code = a.text(symbol, 16, a.ink, true);
            code.setMaxLines(1);
            code.setHorizontallyScrolling(false);
            code.setEllipsize(TextUtils.TruncateAt.END);
            a.add(textBlock, code, 27);
            TextView name = a.text(MarketData.name(item, s.arabic), 11, a.muted, false);
            name.setMaxLines(1);
            name.setHorizontallyScrolling(false);
            name.setEllipsize(TextUtils.TruncateAt.END);
            a.add(textBlock, name, 23);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    a.dp(28), a.dp(28));
            iconParams.setMarginEnd(a.dp(7));
            row.addView(new InstrumentIcon(a, symbol), iconParams);
            row.addView(textBlock, new LinearLayout.LayoutParams(0, a.dp(50), 1f));

            MarketSparkline chart = new MarketSparkline(a, a.muted);
            row.addView(chart, new LinearLayout.LayoutParams(a.dp(43), a.dp(28)));

            LinearLayout prices = a.column();
            prices.setPadding(a.dp(8), 0, 0, 0);
            // Left-to-right, so prices keep their order in the Arabic layout.
            prices.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            TextView bid = a.text("—", 16, a.ink, true);
            TextView ask = a.text("ASK  —", 11, a.muted, false);
            bid.setTextDirection(View.TEXT_DIRECTION_LTR);
            ask.setTextDirection(View.TEXT_DIRECTION_LTR);
            bid.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ask.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            a.add(prices, bid, 27);
            a.add(prices, ask, 23);
            row.addView(prices, new LinearLayout.LayoutParams(a.dp(98), a.dp(50)));
            marketLabels.put(symbol, new TextView[]{bid, ask});
            marketCharts.put(symbol, chart);

            row.setTag("symbol-" + symbol);
            row.setContentDescription(symbol + " · " + MarketData.name(item, s.arabic));
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(ignored -> {
                s.symbol = symbol;
                go("trade");
            });
            row.setOnLongClickListener(ignored -> {
                confirm(symbol, t("إزالة من المفضلة؟", "Remove from favourites?"), () -> {
                    s.favorites.remove(symbol);
                    saveFavorites();
                    redraw();
                });
                return true;
            });
            a.add(column, row, a.compact() ? 60 : 64);
            a.gap(column, 7);
        }
        a.body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Track the first visible row and refresh the snapshot when it changes.
        scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            // Row height plus gap in dp (60+7 or 64+7), so scrollY divided by it gives the first
            // visible row. A new value requests quotes again.
            int first = Math.max(0, scrollY / a.dp(a.compact() ? 67 : 71));
            if (first != marketFirst) {
                marketFirst = first;
                snapshot();
            }
        });
        // Posted so the scroll happens after layout, restoring the previous first row.
        scroll.post(() -> scroll.scrollTo(0,
                marketFirst * a.dp(a.compact() ? 67 : 71)));
        updateMarketPrices();
    }

    /**
     * Instrument search: a text input, a market group filter, a status line and a result list that
     * is rebuilt on every keystroke and on data changes.
     */
    void symbolSearch() {
        seedFavorites(instruments());
        a.title(t("بحث الأدوات", "Find instruments"),
                t("ابحث باسم الأداة، مثل ذهب أو نفط، أو برمزها",
                        "Search by name, such as gold or oil, or symbol"));
        searchInput = a.input("search", t("اسم الأداة أو الرمز…",
                "Instrument name or symbol…"), InputType.TYPE_CLASS_TEXT, "");
        searchInput.setHorizontallyScrolling(false);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            InputMethodManager manager = (InputMethodManager) a.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            searchInput.clearFocus();
            return true;
        });
        gap();
        String group = v("search-group", "");
        button(group.isEmpty() ? t("كل الأسواق", "All markets") : group,
                group.isEmpty() ? t("كل الأسواق", "All markets") : group,
                "search-group", parity::marketGroup);
        searchStatus = a.text("", 12, a.muted, false);
        a.add(a.body, searchStatus, 30);
        searchResults = a.column();
        a.body.addView(searchResults, new LinearLayout.LayoutParams(-1, 0, 1f));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                updateSearchResults();
            }
            @Override public void afterTextChanged(Editable editable) {}
        });
        updateSearchResults();
    }

    /**
     * Rebuilds the result list from the symbol cache, filtered by group and search text and sorted
     * by path then symbol. It does nothing when search is not the current screen.
     */
    void updateSearchResults() {
        if (searchResults == null || !s.screen.equals("symbol-search")) return;
        JSONArray instruments = instruments();
        ArrayList<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < instruments.length(); i++) {
            JSONObject item = instruments.optJSONObject(i);
            if (item != null && parity.matchesGroup(item)
                    && MarketData.matches(item, v("search", ""))) matches.add(item);
        }
        matches.sort(Comparator.comparing(item -> item.optString("path")
                + item.optString("symbol")));
        searchStatus.setText(loading.contains("symbols")
                ? t("جارٍ جلب الأدوات…", "Loading instruments…")
                : failures.containsKey("symbols")
                ? t("تعذّر تحميل الأدوات. اضغط للمحاولة.",
                        "Unable to load instruments. Tap to retry.")
                : matches.isEmpty() ? t("لا توجد نتائج بهذا الاسم",
                        "No matching instruments") : matches.size()
                        + t(" أداة · اضغط للاختيار", " instruments · Tap to select"));
        // Tapping the status line retries the symbol load.
        searchStatus.setOnClickListener(ignored -> {
            failures.remove("symbols");
            refreshKey("symbols");
        });
        searchResults.removeAllViews();
        ListView list = new ListView(a);
        list.setDivider(null);
        list.setDividerHeight(a.dp(6));
        list.setBackgroundColor(a.background);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return matches.size(); }
            @Override public Object getItem(int index) { return matches.get(index); }
            @Override public long getItemId(int index) { return index; }
            @Override public View getView(int index, View convertView, ViewGroup parent) {
                JSONObject item = matches.get(index);
                String symbol = item.optString("symbol");
                View row = a.tile(symbol + (s.favorites.contains(symbol) ? " ★" : ""),
                        MarketData.name(item, s.arabic) + " · " + item.optString("path"),
                        "instrument:" + symbol, "select-" + symbol,
                        () -> chooseSymbol(item));
                // Fixed 74dp rows inside the list.
                row.setLayoutParams(new AbsListView.LayoutParams(-1, a.dp(74)));
                return row;
            }
        });
        searchResults.addView(list, new LinearLayout.LayoutParams(-1, -1));
    }

    /**
     * Action menu for a search result: trade it, or toggle it as a favourite. Adding is refused
     * once there are 12 favourites.
     */
    void chooseSymbol(JSONObject item) {
        String symbol = item.optString("symbol");
        InputMethodManager manager = (InputMethodManager) a.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
        select(symbol, new String[]{
                        t("التداول", "Trade"),
                        t(s.favorites.contains(symbol) ? "إزالة من المفضلة" : "إضافة للمفضلة",
                                s.favorites.contains(symbol) ? "Remove favourite" : "Add favourite")},
                index -> {
                    if (index == 0) {
                        s.symbol = symbol;
                        go("trade");
                    } else if (s.favorites.contains(symbol)) {
                        s.favorites.remove(symbol);
                        saveFavorites();
                        updateSearchResults();
                    } else {
                        if (s.favorites.size() >= 12) {
                            showError("WATCHLIST_LIMIT");
                        } else {
                            s.favorites.add(symbol);
                            saveFavorites();
                            updateSearchResults();
                        }
                    }
                });
    }

    void trade() {
        parity.trade();
    }
    /**
     * Validates and confirms a new order of the given type. Volume must be finite, within the
     * instrument's minimum and maximum (with 1e-9 slack) and a whole number of steps. Example:
     * with step 0.01, volume 0.15 gives 15 steps and passes, while 0.015 gives 1.5 and fails.
     */
    void reviewOrder(int type) {
        JSONObject instrument = instrument();
        double volume = number("volume", instrument.optDouble("volumeMin", Double.NaN));
        double minimum = instrument.optDouble("volumeMin");
        double maximum = instrument.optDouble("volumeMax");
        double step = instrument.optDouble("volumeStep");
        if (!Double.isFinite(volume) || !Double.isFinite(minimum) || volume < minimum - 1e-9
                || volume > maximum + 1e-9 || step <= 0
                || Math.abs(volume / step - Math.rint(volume / step)) > 1e-6) {
            showError("INVALID_VOLUME");
            return;
        }
        // Types 0 and 1 execute at market, so they send price 0; the other types need a positive
        // entry price.
        double entry = type >= 2 ? number("entry", Double.NaN) : 0;
        // An empty stop loss or take profit field means no level and is sent as 0.
        double stop = v("sl", "").isEmpty() ? 0 : number("sl", 0);
        double target = v("tp", "").isEmpty() ? 0 : number("tp", 0);
        if (!Double.isFinite(entry) || !Double.isFinite(stop) || !Double.isFinite(target)
                || stop < 0 || target < 0 || (type >= 2 && entry <= 0)) {
            showError("INVALID_PRICE");
            return;
        }
        // Catches a buy or sell whose stop loss and take profit are on the wrong sides before
        // anything is sent.
        String localError = stopPairError(type, stop, target);
        if (!localError.isEmpty()) {
            showError(localError);
            return;
        }

        // Random id per order; checkPending looks the operation up by it.
        JSONObject order = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade",
                "accountId", accountId, "action", "open", "symbol", s.symbol, "type", type,
                "volume", volume, "price", entry, "sl", stop, "tp", target);
        confirm(t("تأكيد أمر حقيقي", "Confirm live order"),
                selectedAccount().optString("login") + " · " + s.symbol + "\n"
                        + (type < 2 ? (type == 0 ? "Buy" : "Sell") : ORDER_NAMES[type])
                        + " · " + volume + " lot\nSL: " + stop + " · TP: " + target + "\n"
                        + t("قد يتغير سعر التنفيذ حسب السوق.",
                        "Execution price can change with the market."),
                () -> mutate("/api/trading", order, "positions"));
    }
    /**
     * Open positions or pending orders for the selected account, taken from the terminal snapshot,
     * with a close-all action for positions.
     */
    void positions(boolean pending) {
        a.title(pending ? t("الأوامر المعلقة", "Pending orders") : t("الصفقات المفتوحة", "Open positions"),
                selectedAccount().optString("login", "—"));
        JSONObject data = snapshot();
        JSONArray rows = LiveModel.arr(data, pending ? "orders" : "positions");
        LinearLayout actions = a.row();
        a.weighted(actions, a.button(pending ? t("الصفقات", "Positions") : t("الأوامر المعلقة", "Pending orders"),
                null, false, "switch-orders", () -> go(pending ? "positions" : "pending-orders")), 48);
        a.weighted(actions, a.button(t("الحساب", "Account"), null, false, "choose-account", this::chooseAccount), 48);
        a.add(a.body, actions, 48);
        gap();
        if (!pending && rows.length() > 0) {
            button("إغلاق الجميع", "Close all", "close-all", () -> confirm(
                    t("إغلاق جميع الصفقات", "Close all positions"),
                    t("إغلاق الصفقات الحالية لهذا الحساب فقط؟",
                            "Close current positions of this account only?"),
                    () -> closeAll(rows, 0, accountId)));
        }
        if (rows.length() == 0) {
            empty("terminal", "لا توجد صفقات أو أوامر مفتوحة.",
                    "No open positions or orders.");
        }
        list(rows, 220, item -> positionRow(item, pending));
    }

    /**
     * Menu for each row: cancel or close after confirmation, or edit levels. The third item only
     * closes the menu.
     */
    void positionMenu(JSONObject p, boolean pending) {
        select(p.optString("symbol") + " · " + p.optString("ticket"), new String[]{pending ? t("إلغاء الأمر", "Cancel order") : t("إغلاق الصفقة", "Close position"), pending ? t("تعديل السعر والهدف والستوب", "Modify price / SL / TP") : t("الهدف ووقف الخسارة", "Take profit / Stop loss"), t("رجوع", "Back")}, choice -> {
            if (choice == 0) {
                confirm(t("تأكيد", "Confirm"), p.optString("ticket"), () -> mutate("/api/trading", pending
                        ? LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", accountId, "action", "cancel", "ticket", p.optString("ticket"))
                        : LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", accountId, "action", "close", "ticket", p.optString("ticket"), "volume", p.optDouble("volume")),
                        pending ? "pending-orders" : "positions"));
            } else if (choice == 1) editPosition(p, pending);
        });
    }

    View numberTitle(String text) {
        TextView title = a.text(text, 20, a.ink, true);
        title.setPadding(a.dp(18), a.dp(18), a.dp(18), a.dp(8));
        title.setMaxLines(2);
        title.setMinHeight(a.dp(64));
        return title;
    }

    /**
     * Single-line decimal field for dialogs. It accepts ASCII, Arabic-Indic and Persian digits
     * plus '.', the Arabic decimal separator and ','; cleanNumber normalises them later.
     */
    EditText numberEditor(String name, String value, String tag) {
        EditText field = new EditText(a);
        field.setTag(tag);
        field.setContentDescription(name);
        field.setSingleLine(true);
        field.setIncludeFontPadding(true);
        field.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        field.setTextDirection(View.TEXT_DIRECTION_LTR);
        field.setTypeface(a.regular);
        field.setTextColor(a.ink);
        field.setHintTextColor(a.muted);
        field.setTextSize(18);
        field.setPadding(a.dp(14), a.dp(8), a.dp(14), a.dp(8));
        field.setBackground(a.shape(a.surface, 14, a.gold));
        field.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setKeyListener(DigitsKeyListener.getInstance("0123456789٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹.٫,"));
        // The raw input type is set after the key listener so the keyboard shows digits with a
        // decimal key.
        field.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field.setText(value);
        field.setImeOptions(EditorInfo.IME_ACTION_DONE);
        return field;
    }

    /**
     * Makes a dialog's window focusable and able to show the keyboard, focuses the field with the
     * cursor at the end, and requests the keyboard after layout if the dialog is still showing.
     */
    void focusNumber(AlertDialog dialog, EditText field) {
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        field.requestFocus();
        field.setSelection(field.length());
        field.post(() -> {
            if (dialog.isShowing()) {
                ((InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(field, InputMethodManager.SHOW_IMPLICIT);
            }
        });
    }

    /**
     * Reads a price field. Empty returns 0 when the field is not required. Otherwise the text must
     * be digits with at most one '.', such as 12, 12., .5 or 12.50. A sign, an exponent or a
     * second point throws INVALID_PRICE, as does zero when the field is required.
     */
    double priceDraft(EditText field, boolean required) {
        String raw = cleanNumber(field.getText().toString().trim());
        if (raw.isEmpty() && !required) return 0;
        if (!raw.matches("([0-9]+(\\.[0-9]*)?|\\.[0-9]+)")) throw new IllegalArgumentException("INVALID_PRICE");
        double value = Double.parseDouble(raw);
        if (!Double.isFinite(value) || value < 0 || (required && value <= 0)) throw new IllegalArgumentException("INVALID_PRICE");
        return value;
    }

    /**
     * Dialog for editing a number or phone field. Save validates before storing and keeps the
     * dialog open with an error otherwise. Any dismissal clears inputDialog if it still points to
     * this dialog.
     */
    void editNumber(String key, String label) {
        if (inputDialog != null && inputDialog.isShowing()) return;
        LinearLayout box = a.column();
        box.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(16));
        // Phone fields swap in a character set with +, parentheses, hyphen and space, and the text
        // is set again after the listener changes.
        boolean phone = (a.fieldTypes.getOrDefault(key, InputType.TYPE_CLASS_NUMBER) & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_PHONE;
        EditText field = numberEditor(label, v(key, ""), "number-editor-" + key);
        if (phone) {
            field.setKeyListener(DigitsKeyListener.getInstance("0123456789٠١٢٣٤٥٦٧٨٩۰۱۲۳۴۵۶۷۸۹+()- "));
            field.setRawInputType(InputType.TYPE_CLASS_PHONE);
            field.setText(v(key, ""));
        }
        a.add(box, field, 58);
        a.gap(box, 12);
        TextView hint = a.text(t("أدخل القيمة، ثم اضغط تم للعودة.", "Enter a value, then tap Done to return."), 13, a.muted, false);
        a.add(box, hint, 40);
        // The positive button gets no listener here. It is replaced in the show listener so that a
        // validation error does not close the dialog.
        AlertDialog dialog = dialog().setCustomTitle(numberTitle(label)).setView(box).setNegativeButton(t("إلغاء", "Cancel"), null).setPositiveButton(t("تم · حفظ القيمة", "Done · Save value"), null).create();
        inputDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (inputDialog == dialog) inputDialog = null;
        });
        dialog.setOnShowListener(shown -> {
            Runnable commit = () -> {
                try {
                    String value = cleanNumber(field.getText().toString().trim());
                    if (phone) {
                        // Phone: an optional leading +, then digits, spaces, parentheses or
                        // hyphens, with at least one digit. Empty is allowed.
                        if (!value.isEmpty() && (!value.matches("\\+?[0-9 ()-]+") || !value.matches(".*[0-9].*"))) throw new IllegalArgumentException("INVALID_PHONE");
                    }
                    else priceDraft(field, false);
                    // Stores the normalised text, not the raw input.
                    put(key, value);
                    dialog.dismiss();
                    a.editingKey = "";
                    a.keyboard = false;
                    redraw();
                } catch (Exception e) {
                    field.setError(t(phone ? "أدخل رقم هاتف صحيحًا." : "أدخل رقمًا صحيحًا أكبر من أو يساوي صفرًا.", phone ? "Enter a valid phone number." : "Enter a valid number greater than or equal to zero."));
                }
            };
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> commit.run());
            field.setOnEditorActionListener((v, action, event) -> { commit.run(); return true; });
            focusNumber(dialog, field);
        });
        dialog.show();
    }

    /**
     * Checks that stop loss and take profit sit on the correct sides of each other. It applies
     * only when both are positive and side is 0–7, and even sides are buys. Example: a buy with SL
     * 1.10 and TP 1.20 passes; a sell with the same levels returns INVALID_SELL_STOPS. Equal
     * levels fail either way.
     */
    static String stopPairError(int side, double stopLoss, double takeProfit) {
        if (side < 0 || side > 7 || stopLoss <= 0 || takeProfit <= 0) return "";
        boolean buy = side % 2 == 0;
        if (buy && stopLoss >= takeProfit) return "INVALID_BUY_STOPS";
        if (!buy && stopLoss <= takeProfit) return "INVALID_SELL_STOPS";
        return "";
    }

    /**
     * Help text for the level editor: the side rule for buys or sells, relative to the order price
     * or the current price, followed by the general note.
     */
    String stopHint(int type, boolean pending) {
        String generic = t("يمكنك تحديد الوقف وحده أو الهدف وحده أو كليهما. الخانة الفارغة أو صفر تلغي ذلك المستوى.", "Set stop loss, take profit, or both. Empty or zero removes that level.");
        if (type < 0 || type > 7) return generic;
        String basis = t(pending ? "سعر الأمر" : "السعر الحالي", pending ? "the order price" : "the current price");
        String direction = type % 2 == 0
                ? t("شراء: الوقف أسفل " + basis + " والهدف أعلاه.", "Buy: stop loss below " + basis + "; take profit above it.")
                : t("بيع: الوقف أعلى " + basis + " والهدف أسفله.", "Sell: stop loss above " + basis + "; take profit below it.");
        return direction + " " + generic;
    }

    /**
     * Side from the row, or -1 when absent, which labels and colours treat as unknown.
     */
    static int positionSide(JSONObject position) {
        return position.optInt("side", -1);
    }
    String positionSideLabel(JSONObject position) {
        int side = positionSide(position);
        return t(side == 0 ? "شراء" : side == 1 ? "بيع" : "غير محدد", side == 0 ? "Buy" : side == 1 ? "Sell" : "Unknown");
    }

    /**
     * Position or order card: symbol and ticket, type, volume and price, plus signed profit for
     * positions. Tapping opens positionMenu.
     */
    void positionRow(JSONObject p, boolean pending) {
        LinearLayout card = a.panel();
        card.setTag("position-" + p.optString("ticket"));
        card.setBackground(a.shape(a.surface, 16, a.gold));
        a.add(card, a.text(p.optString("symbol") + " · #" + p.optString("ticket"), 15, a.ink, true), 30);
        LinearLayout stats = a.row();
        // Pending orders show their type text and positions their side. Positions show openPrice,
        // falling back to price.
        String[] values = new String[]{pending ? p.optString("type") : positionSideLabel(p), p.optString("volume"), p.optString(pending ? "price" : "openPrice", p.optString("price"))};
        String[] labels = new String[]{t("النوع", "Type"), t("الحجم · لوت", "Volume · lots"), t("السعر", "Price")};
        int positionSide = positionSide(p);
        for (int i = 0; i < 3; i++) {
            LinearLayout column = a.column();
            column.setGravity(Gravity.CENTER);
            TextView value = a.text(values[i], 14, i == 0 ? positionSide == 0 ? a.green : positionSide == 1 ? a.red : a.muted : a.ink, true);
            value.setGravity(Gravity.CENTER);
            if (i == 0) value.setTag("position-side-" + p.optString("ticket"));
            a.add(column, value, 28);
            TextView caption = a.text(labels[i], 11, a.muted, false);
            caption.setGravity(Gravity.CENTER);
            a.add(column, caption, 24);
            a.weighted(stats, column, 52);
        }
        a.add(card, stats, 52);
        if (!pending) a.add(card, a.text(t("الربح: ", "Profit: ") + String.format(Locale.US, "%+.2f", p.optDouble("profit")), 13, p.optDouble("profit") >= 0 ? a.green : a.red, true), 25);
        card.setOnClickListener(v -> positionMenu(p, pending));
        card.setFocusable(true);
        a.add(a.body, card, -2);
        gap();
    }

    /**
     * Dialog to change stop loss and take profit, plus the price for pending orders. The account
     * id is captured when the dialog opens, so the request targets that account even if the
     * selection changes.
     */
    void editPosition(JSONObject p, boolean pending) {
        if (inputDialog != null && inputDialog.isShowing()) return;
        String target = accountId;
        LinearLayout box = a.column();
        box.setPadding(a.dp(18), a.dp(10), a.dp(18), a.dp(18));
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.addView(box, new FrameLayout.LayoutParams(-1, -2));
        a.add(box, a.text(stopHint(pending ? p.optInt("type", -1) : positionSide(p), pending), 13, a.muted, false), -2);
        a.gap(box, 12);
        // Field order matters: with price first, sl and tp sit at indices 1 and 2; without it, at
        // 0 and 1.
        String[] keys = pending ? new String[]{"price", "sl", "tp"} : new String[]{"sl", "tp"};
        EditText[] fields = new EditText[keys.length];
        for (int i = 0; i < keys.length; i++) {
            String key = keys[i];
            String label = t(key.equals("price") ? "سعر الأمر" : key.equals("sl") ? "وقف الخسارة · SL" : "هدف الربح · TP", key.equals("price") ? "Order price" : key.equals("sl") ? "Stop Loss · SL" : "Take Profit · TP");
            a.add(box, a.text(label, 14, a.muted, false), 32);
            fields[i] = numberEditor(label, p.optString(key, "0"), "position-editor-" + key);
            a.add(box, fields[i], 56);
            a.gap(box, 14);
        }
        TextView error = a.text("", 13, a.red, false);
        error.setVisibility(View.GONE);
        a.add(box, error, -2);
        AlertDialog dialog = dialog().setCustomTitle(numberTitle(p.optString("symbol") + " · " + (pending ? p.optString("ticket") : positionSideLabel(p)))).setView(scroll).setNegativeButton(t("رجوع", "Back"), null).setPositiveButton(t("مراجعة", "Review"), null).create();
        inputDialog = dialog;
        dialog.setOnDismissListener(d -> {
            if (inputDialog == dialog) inputDialog = null;
        });
        dialog.setOnShowListener(shown -> {
            Runnable commit = () -> {
                try {
                    // Both levels are optional; an empty field becomes 0, which removes that
                    // level.
                    double sl = priceDraft(fields[pending ? 1 : 0], false), tp = priceDraft(fields[pending ? 2 : 1], false);
                    String stopError = stopPairError(pending ? p.optInt("type", -1) : positionSide(p), sl, tp);
                    if (!stopError.isEmpty()) {
                        error.setText(message(stopError));
                        error.setVisibility(View.VISIBLE);
                        return;
                    }
                    JSONObject body = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", target,
                            "action", pending ? "modify" : "sltp", "ticket", p.optString("ticket"), "sl", sl, "tp", tp);
                    if (pending) {
                        body.put("price", priceDraft(fields[0], true));
                        // The order's existing trigger value is sent back unchanged.
                        body.put("trigger", p.optDouble("trigger", 0));
                    }
                    // The edit dialog closes before the confirmation opens.
                    dialog.dismiss();
                    confirm(t("حفظ التعديل", "Save changes"), p.optString("symbol") + " · #" + p.optString("ticket") + "\nSL: " + sl + " · TP: " + tp,
                            () -> mutate("/api/trading", body, pending ? "pending-orders" : "positions"));
                } catch (Exception e) {
                    error.setText(t("راجع الأرقام المدخلة. اترك الهدف أو الوقف فارغًا لإزالته.", "Check the numbers. Leave stop loss or take profit empty to remove it."));
                    error.setVisibility(View.VISIBLE);
                }
            };
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> commit.run());
            fields[fields.length - 1].setOnEditorActionListener((v, action, event) -> { commit.run(); return true; });
            focusNumber(dialog, fields[0]);
        });
        dialog.show();
    }


    /**
     * Closes positions one at a time, each with the same vault record that mutate uses. A
     * completed close clears the record and recurses with the next index. Any other result stops
     * the chain with busy cleared, the record kept and its error shown. Past the last index, busy
     * is cleared and the terminal cache dropped. Example: three positions close at indices 0, 1
     * and 2, then index 3 ends the chain.
     */
    void closeAll(JSONArray positions, int index, String selectedAccount) {
        if (index >= positions.length()) {
            vault.put("mutation", null);
            busy = false;
            cache.remove("terminal");
            notice = t("اكتمل إغلاق الصفقات المحددة.", "Selected positions closed.");
            redraw();
            return;
        }

        // A record left over from earlier blocks the whole chain; at later indices the vault was
        // cleared by this chain's own successful steps.
        if (index == 0 && !vault.get("mutation").isEmpty()) {
            showError("RESULT_UNCONFIRMED");
            return;
        }

        JSONObject body = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade", "accountId", selectedAccount, "action", "close", "ticket", positions.optJSONObject(index).optString("ticket"), "volume", positions.optJSONObject(index).optDouble("volume"));
        JSONObject intent = LiveModel.json("path", "/api/trading", "body", body, "returnTo", "positions");
        busy = true;
        vault.put("mutation", intent.toString());
        api.call("/api/trading", body, (json, error, status) -> {
            if (error == null && "completed".equals(LiveModel.obj(json, "operation").optString("status"))) {
                vault.put("mutation", null);
                closeAll(positions, index + 1, selectedAccount);
                return;
            }
            busy = false;
            // A failed operation shows its trade rejection code; a reply with any other status is
            // treated as unconfirmed.
            String finalError = error == null
                    ? "failed".equals(LiveModel.obj(json, "operation").optString("status")) ? TradeRejections.code(LiveModel.obj(LiveModel.obj(json, "operation"), "result")) : "RESULT_UNCONFIRMED"
                    : error;
            showError(finalError);
        });
    }

    /**
     * Trade history for the selected account. The default range is the last seven days including
     * today. Dates become epoch seconds in the device zone, with the end moved to the next
     * midnight so the last day is included. Results page by 100 through history-offset.
     */
    void tradeHistory() {
        JSONObject account = selectedAccount();
        a.title(t("سجل التداول", "Trading history"), account.optString("login", "—"));
        String todayFrom = LocalDate.now().minusDays(6).toString();
        String todayTo = LocalDate.now().toString();
        button(v("from", todayFrom) + " → " + v("to", todayTo), v("from", todayFrom) + " → " + v("to", todayTo), "history-range", this::historyRange);
        String kind = v("history-kind", "deals");
        button(kind, kind, "history-kind", () -> select(t("نوع السجل", "History type"), new String[]{"Deals", "Orders"}, choice -> { put("history-kind", choice == 0 ? "deals" : "orders"); put("history-offset", "0"); s.page = 0; redraw(); }));
        try {
            long from = LocalDate.parse(v("from", todayFrom)).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            long to = LocalDate.parse(v("to", todayTo)).plusDays(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
            // Example: day 1 through day 31 spans 31 days of seconds (2,678,400), under the cap of
            // 2,764,800, so it loads; a reversed range is refused.
            if (to <= from || to - from > 32L * 24 * 60 * 60) { label(t("اختر فترة حتى 31 يومًا في المرة الواحدة.", "Choose up to 31 days per request.")); return; }
            JSONObject result = get("trade-history", "/api/trading/accounts/" + Uri.encode(accountId) + "?kind=history&from=" + from + "&to=" + to + "&offset=" + v("history-offset", "0"));
            JSONArray records = LiveModel.arr(result, kind);
            if (records.length() == 0) empty("trade-history", "لا توجد عمليات في هذه الفترة.", "No records for this period.");
            ScrollView scroll = new ScrollView(a); LinearLayout recordList = a.column(); scroll.addView(recordList, new FrameLayout.LayoutParams(-1, -2));
            for (int index = 0; index < records.length(); index++) { JSONObject record = records.optJSONObject(index); if (record != null) { a.add(recordList, compactHistory(record, records, kind), -2); a.gap(recordList, 9); } }
            a.body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
            // Previous and Next move the offset by 100, and Previous never goes below 0.
            int offset = Integer.parseInt(v("history-offset", "0"));
            if (offset > 0 || result.optBoolean("hasMore")) {
                LinearLayout navigation = a.row();
                if (offset > 0) a.weighted(navigation, a.button(t("السابق", "Previous"), null, false, "history-prev", () -> { put("history-offset", String.valueOf(Math.max(0, offset - 100))); redraw(); }), 42);
                if (result.optBoolean("hasMore")) a.weighted(navigation, a.button(t("التالي", "Next"), null, false, "history-next", () -> { put("history-offset", String.valueOf(offset + 100)); redraw(); }), 42);
                a.add(a.body, navigation, 42);
            }
        } catch (Exception exception) { label(t("اختر فترة صحيحة.", "Choose a valid date range.")); }
    }

    /**
     * Formats epoch seconds in the device zone with date and time on separate lines; 0 or less
     * shows a dash.
     */
    String historyTime(long seconds) {
        if (seconds <= 0) return "—";
        return DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault()).format(Instant.ofEpochSecond(seconds)).replace(" ", "\n");
    }

    /**
     * Card for one history record. A record counts as a trade when action is 0 or 1 and it has a
     * symbol; balance operations show no volume or exit time. Entry and exit times come from
     * TradeHistoryTimes.
     */
    LinearLayout compactHistory(JSONObject item, JSONArray records, String kind) {
        LinearLayout card = a.column(); card.setTag("deal-" + item.optString("ticket")); card.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(10)); card.setBackground(a.shape(a.surface, 14, a.line));
        boolean trade = (item.optInt("action", 99) == 0 || item.optInt("action", 99) == 1) && !item.optString("symbol").isEmpty();
        LinearLayout firstRow = a.row();
        historyCell(firstRow, t("الأداة", "Instrument"), item.optString("symbol", t("عملية رصيد", "Balance operation")), a.ink, "instrument", item, 60);
        historyCell(firstRow, t("الحجم · لوت", "Volume · lots"), trade || kind.equals("orders") ? item.optString("volume", "—") : "—", a.ink, "volume", item, 60);
        double profit = item.optDouble("profit", Double.NaN);
        historyCell(firstRow, t("النتيجة", "Result"), Double.isFinite(profit) ? new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(profit) : "—", profit >= 0 ? a.green : a.red, "result", item, 60);
        a.add(card, firstRow, 60);
        long[] times = TradeHistoryTimes.of(item, records, kind);
        LinearLayout secondRow = a.row();
        historyCell(secondRow, trade ? t("الدخول", "Entry") : t("التاريخ", "Date"), historyTime(times[0]), a.muted, "entry", item, 58);
        if (trade || kind.equals("orders")) historyCell(secondRow, t("الخروج", "Exit"), historyTime(times[1]), a.muted, "exit", item, 58);
        a.add(card, secondRow, 58);
        // A trade whose entry time could not be found shows a note.
        if (trade && times[0] == 0) a.add(card, a.text(t("وقت الدخول غير متاح ضمن السجل المحمّل.", "Entry time is not available in the loaded history."), 11, a.muted, false), -2);
        return card;
    }

    /**
     * Weighted cell with a small caption and a value of up to two lines; times use a smaller text
     * size.
     */
    void historyCell(LinearLayout row, String label, String value, int color, String role, JSONObject item, int height) {
        LinearLayout cell = a.column(); TextView body = a.text(label, 10, a.muted, false); body.setGravity(Gravity.CENTER); a.add(cell, body, 20);
        TextView result = a.text(value, role.equals("entry") || role.equals("exit") ? 10 : 13, color, true); result.setTextDirection(View.TEXT_DIRECTION_LTR); result.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL); result.setTag("history-" + role + "-" + item.optString("ticket")); result.setMaxLines(2); a.add(cell, result, height - 20);
        a.weighted(row, cell, height);
    }

    /**
     * Preset ranges end today and start 0, 6 or 29 days back; the last two entries open a date
     * picker for one end of the range.
     */
    void historyRange() {
        select(t("الفترة", "Date range"), new String[]{t("اليوم", "Today"), t("آخر أسبوع", "Last week"), t("آخر شهر", "Last month"), t("من تاريخ", "From date"), t("إلى تاريخ", "To date")}, choice -> {
            LocalDate today = LocalDate.now();
            if (choice < 3) { put("from", today.minusDays(choice == 0 ? 0 : choice == 1 ? 6 : 29).toString()); put("to", today.toString()); put("history-offset", "0"); redraw(); }
            else date(choice == 3 ? "from" : "to");
        });
    }

    void date(String key) {
        // Starts from the stored date, or today if it is absent or does not parse.
        LocalDate value; try { value = LocalDate.parse(v(key, LocalDate.now().toString())); } catch (Exception exception) { value = LocalDate.now(); }
        // DatePickerDialog months are 0-based, hence the +1 and -1; picking a date resets paging.
        new DatePickerDialog(new ContextThemeWrapper(a, s.dark ? com.talbelix.portal.R.style.AlsDialogDark : com.talbelix.portal.R.style.AlsDialogLight), (picker, year, month, day) -> { put(key, LocalDate.of(year, month + 1, day).toString()); s.page = 0; put("history-offset", "0"); redraw(); }, value.getYear(), value.getMonthValue() - 1, value.getDayOfMonth()).show();
    }

    void showDetails(String title, JSONObject data) { showDetails(title, data, false); }

    /**
     * Dialog listing an object's scalar fields as copyable cards; nested objects and arrays are
     * skipped. With money set, a numeric amount is treated as cents and formatted.
     */
    void showDetails(String title, JSONObject data, boolean money) {
        LinearLayout box = a.column(); box.setPadding(a.dp(18), a.dp(8), a.dp(18), a.dp(8));
        for (Iterator<String> keys = data.keys(); keys.hasNext();) {
            String key = keys.next(); Object value = data.opt(key); if (!(value instanceof String || value instanceof Number || value instanceof Boolean)) continue;
            String label = detailLabel(key); String output = money && key.equals("amount") && value instanceof Number ? a.money(((Number) value).longValue()) : String.valueOf(value); copyCard(box, label, output);
        }
        ScrollView scroll = new ScrollView(a); scroll.addView(box); dialog().setTitle(title).setView(scroll).setPositiveButton(t("رجوع", "Back"), null).show();
    }

    /**
     * Arabic label for known keys. The English side is the key itself, and unknown keys are shown
     * as they are.
     */
    String detailLabel(String key) {
        String[] keys = {"id", "reference", "status", "address", "payAmount", "requestedUsd", "creditedUsd", "createdAt", "updatedAt", "at", "amount", "symbol", "lots", "login", "network", "description", "trackingReference", "paymentId"};
        String[] labels = {"المعرّف", "المرجع", "الحالة", "العنوان", "مبلغ التحويل", "المبلغ المطلوب بالدولار", "المضاف للمحفظة", "تاريخ الإنشاء", "آخر تحديث", "التاريخ", "المبلغ", "الأداة", "اللوتات", "رقم الحساب", "الشبكة", "الوصف", "مرجع المتابعة", "رقم الدفعة"};
        for (int index = 0; index < keys.length; index += 1) if (keys[index].equals(key)) return t(labels[index], key); return key;
    }

    /**
     * The enabled payment method whose id is in the method field. On withdraw, bank and custom
     * kinds are never returned. Returns an empty object when nothing matches.
     */
    JSONObject method() { JSONArray methods = LiveModel.arr(state(), "methods"); String id = v("method", ""); for (int index = 0; index < methods.length(); index += 1) { JSONObject item = methods.optJSONObject(index); if (item.optBoolean("enabled") && item.optString("id").equals(id) && (!s.screen.equals("withdraw") || !Arrays.asList("bank", "custom").contains(item.optString("kind")))) return item;} return new JSONObject(); }

    /**
     * The chosen enabled address of that method. For custom methods, the first enabled address is
     * used whatever the address field holds.
     */
    JSONObject address() { JSONArray addresses = LiveModel.arr(method(), "addresses"); for (int index = 0; index < addresses.length(); index += 1) { JSONObject item = addresses.optJSONObject(index); if (item.optBoolean("enabled") && (method().optString("kind").equals("custom") || item.optString("id").equals(v("address", "")))) return item;} return new JSONObject(); }

    /**
     * Returns to the method list.
     */
    void chooseMethod() { put("payment-picked", ""); redraw(); }

    /* Payment methods are presented as two-column selectable logo tiles. */
    ScrollView paymentChoices() {
        // Builds the method picker as a grid of two cards per row, skipping disabled methods and,
        // on withdraw, bank and custom kinds. A new row starts at each even count. An odd total
        // gets a blank half-width view so the last card keeps its width.
        JSONArray methods = LiveModel.arr(state(), "methods");
        ScrollView scroll = new ScrollView(a);
        LinearLayout grid = a.column();
        grid.setPadding(a.dp(2), a.dp(4), a.dp(2), a.dp(4));
        scroll.addView(grid, new FrameLayout.LayoutParams(-1, -2));
        int count = 0;
        LinearLayout row = null;
        for (int index = 0; index < methods.length(); index += 1) {
            JSONObject method = methods.optJSONObject(index);
            if (method == null || !method.optBoolean("enabled") || s.screen.equals("withdraw") && Arrays.asList("bank", "custom").contains(method.optString("kind"))) continue;
            if (count % 2 == 0) {
                row = a.row();
                row.setGravity(Gravity.TOP);
                a.add(grid, row, 126);
                a.gap(grid, 10);
            }
            String selectedId = method.optString("id");
            LinearLayout card = (LinearLayout) methodCard(method, () -> {
                // Choosing a method clears the previous method's address, receipt, note and custom
                // fields and returns to step 0.
                put("method", selectedId); put("payment-picked", "1");
                s.fields.remove("address"); s.fields.remove("receiptImage"); s.fields.remove("paymentNote");
                s.fields.keySet().removeIf(key -> key.startsWith("payment-custom-")); s.step = 0; redraw();
            });
            card.setOrientation(LinearLayout.VERTICAL);
            card.setGravity(Gravity.CENTER);
            card.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(5));
            // methodCard puts the media at child 0 and the text column at child 1; both are
            // resized for the vertical tile layout.
            card.getChildAt(0).setLayoutParams(new LinearLayout.LayoutParams(a.dp(60), a.dp(49)));
            LinearLayout description = (LinearLayout) card.getChildAt(1);
            description.setLayoutParams(new LinearLayout.LayoutParams(-1, a.dp(52)));
            for (int item = 0; item < description.getChildCount(); item += 1) if (description.getChildAt(item) instanceof TextView) {
                TextView text = (TextView) description.getChildAt(item); text.setGravity(Gravity.CENTER); text.setMaxLines(1); text.setEllipsize(TextUtils.TruncateAt.END);
            }
            LinearLayout.LayoutParams cell = new LinearLayout.LayoutParams(0, -1, 1);
            if (count % 2 == 0) cell.setMarginEnd(a.dp(8));
            row.addView(card, cell);
            count += 1;
        }
        if (count % 2 == 1) row.addView(new View(a), new LinearLayout.LayoutParams(0, 1, 1));
        return scroll;
    }

    /**
     * Card for a payment method, with a logo area and the name and network. A fallback glyph shows
     * until a logo is available: either the bundled image for one known path, or a server image
     * fetched when the image field holds an image-id path.
     */
    View methodCard(JSONObject method, Runnable action) {
        LinearLayout row = a.row(); row.setPadding(a.dp(12), a.dp(9),
                a.dp(12), a.dp(9));
        row.setBackground(a.shape(a.surface, 16, a.gold));
        FrameLayout media = new FrameLayout(a); media.setBackground(a.shape(
                a.navy, 12, a.line));
        String name = method.optString("name").toUpperCase(Locale.ROOT);
        TextView fallback = a.text(name.contains("USDT") ? "₮" : "▤", 27,
                a.gold, true); fallback.setGravity(Gravity.CENTER); media.addView(
                fallback, new FrameLayout.LayoutParams(-1, -1));
        String image = method.optString("image");
        if (image.equals("/payments/usdt.svg")) {
            ImageView logo = new ImageView(a); logo.setScaleType(
                    ImageView.ScaleType.FIT_CENTER); logo.setImageResource(com.talbelix.portal.R.drawable.payment_usdt);
            media.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            fallback.setVisibility(View.GONE);
        }
        if (image.matches("/api/images/[a-f0-9-]{36}")) {
            ImageView logo = new ImageView(a); logo.setScaleType(
                    ImageView.ScaleType.FIT_CENTER);
            media.addView(logo, new FrameLayout.LayoutParams(-1, -1));
            api.image("/api/payment-methods/" + Uri.encode(method.optString("id")) + "/image", data -> {
                if (data != null) {
                    // Read the size first, then decode downsampled to roughly 200px
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    // Decodes near 200 px. For a 1000×800 image the sample size is 1000 / 200 = 5,
                    // which the decoder rounds down to the power of two 4.
                    bounds.inSampleSize = Math.max(1, Math.max(bounds.outWidth, bounds.outHeight) / 200);
                    bounds.inJustDecodeBounds = false;
                    Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
                    if (bitmap != null) { logo.setImageBitmap(bitmap); fallback.setVisibility(View.GONE); }
                }
            });
        }
        row.addView(media, new LinearLayout.LayoutParams(a.dp(58), a.dp(54)));
        LinearLayout texts = a.column(); texts.setPadding(a.dp(10), 0, a.dp(10), 0);
        a.add(texts, a.text(method.optString("name", t("طريقة الدفع", "Payment method")),
                16, a.ink, true), 29);
        a.add(texts, a.text(method.optString("network", t("اختيار الطريقة", "Select method")),
                12, a.muted, false), 23);
        row.addView(texts, new LinearLayout.LayoutParams(0, a.dp(54), 1));
        row.setTag("payment-method-" + method.optString("id"));
        row.setOnClickListener(ignored -> action.run());
        row.setClickable(true);
        row.setFocusable(true);
        return row;
    }

    void copyCard(LinearLayout body, String label, String value) {
        // Nothing is added for empty or null values, so callers can pass optional fields directly.
        if (value == null || value.isEmpty()) return;
        LinearLayout row = a.row();
        row.setPadding(a.dp(10), a.dp(6), a.dp(10), a.dp(6));
        row.setBackground(a.shape(a.surface, 12, a.line));
        LinearLayout texts = a.column();
        a.add(texts, a.text(label, 11, a.muted, false), -2);
        a.gap(texts, 4);
        TextView content = a.text(value, 14, a.ink, true);
        content.setTextIsSelectable(true); content.setTextDirection(View.TEXT_DIRECTION_FIRST_STRONG);
        a.add(texts, content, -2); row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
        // Copies the value with the label as the clip label and confirms with a toast.
        View copy = a.button(t("نسخ", "Copy"), null, false, "copy-" + label, () -> {
            ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE))
                    .setPrimaryClip(ClipData.newPlainText(label, value));
            Toast.makeText(a, t("تم النسخ", "Copied"), Toast.LENGTH_SHORT).show();
        });
        copy.setBackground(a.shape(a.surface, 10, a.gold));
        LinearLayout.LayoutParams c = new LinearLayout.LayoutParams(a.dp(64), a.dp(40));
        c.setMarginStart(a.dp(8)); row.addView(copy, c); a.add(body, row, -2);
        a.gap(body, 8);
    }

    /**
     * Instructions and copyable destination details for the chosen method. Automatic deposits get
     * their address only after the request exists, and custom methods hand off to CustomPayments.
     * Bank addresses show beneficiary, IBAN and currency; other deposits show the receiving
     * address.
     */
    void paymentDetails(JSONObject method, JSONObject address, boolean automatic, boolean withdrawal) {
        if (!method.optString("instructions").isEmpty()) { TextView note = a.text(
                method.optString("instructions"), 13, a.muted, false);
            a.add(a.body, note, -2); gap(); }
        if (automatic && !withdrawal) {
            label(t("يظهر عنوان الدفع بعد إنشاء الطلب.", "Payment address appears after creating the request."));
            return;
        }
        if (method.optString("kind").equals("custom")) { new CustomPayments(this).details(method); return; }
        JSONObject bank = LiveModel.obj(address, "bank");
        if (bank.length() > 0) {
            copyCard(a.body, t("المستفيد", "Beneficiary"), bank.optString("beneficiary"));
            copyCard(a.body, "IBAN", bank.optString("iban"));
            copyCard(a.body, t("عملة الحساب", "Account currency"), bank.optString("currency"));
        } else if (!withdrawal) copyCard(a.body, t("عنوان الاستلام", "Receiving address"),
                address.optString("address"));
        copyCard(a.body, t("الشبكة / الحساب", "Network / account"),
                address.optString("network"));
    }

    /**
     * Lets the user pick among the method's enabled addresses. The label array is built from the
     * filtered list, so indices line up.
     */
    void chooseAddress() {
        JSONArray addresses = LiveModel.arr(method(), "addresses");
        ArrayList<JSONObject> enabled = new ArrayList<>();
        for (int i = 0; i < addresses.length(); i++) if (addresses.optJSONObject(i).optBoolean("enabled"))
            enabled.add(addresses.optJSONObject(i));
        String[] labels = new String[enabled.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = enabled.get(i).optString("label")
                + " · " + enabled.get(i).optString("network");
        select(t("الشبكة أو الحساب البنكي", "Network or bank account"), labels,
                selected -> { put("address", enabled.get(selected).optString("id")); redraw(); });
    }

    /**
     * True for a method whose name contains usdt and whose kind is not bank or custom, when the
     * crypto config enables automatic deposits. Such deposits skip the receipt step and go through
     * createCrypto.
     */
    boolean automatic() {
        JSONObject method = method();
        return !Arrays.asList("bank", "custom").contains(method.optString("kind")) && method.optString("name")
                .toLowerCase(Locale.ROOT).contains("usdt") && LiveModel.obj(get("crypto",
                "/api/crypto/deposits"), "config").optBoolean("automatic");
    }

    /**
     * Deposit and withdrawal wizard. Without a picked method it shows the method grid. Step 0 asks
     * for amount and address; step 1 collects the proof or the destination and submits. Automatic
     * USDT deposits leave the flow at step 0 through createCrypto.
     */
    void payment() {
        boolean withdrawal = s.screen.equals("withdraw");
        JSONObject method = method();
        JSONObject address = address();
        a.title(withdrawal ? t("طلب سحب", "Withdrawal request") : t("إيداع في المحفظة", "Wallet deposit"),
                t("الرصيد ", "Balance ") + a.money(wallet(state())));
        get("crypto", "/api/crypto/deposits");
        if (withdrawal) button("طرق أخرى للسحب", "Other withdrawal methods", "other-withdrawals", () -> {
            put("other-kind", ""); go("other-withdrawal");
        });
        if (!v("payment-picked", "").equals("1")) {
            label(t("١ · اختر طريقة الدفع", "1 · Choose payment method"));
            a.body.addView(paymentChoices(),
                    new LinearLayout.LayoutParams(-1, 0, 1));
            return;
        }
        if (s.step == 0) {
            // Swaps a.body for a column inside a scroll view, so the field and button helpers,
            // which add to a.body, build step 0 inside the scroll. The real body is restored
            // before Continue, so that button stays fixed below.
            LinearLayout wizardBody = a.body; LinearLayout bodyColumn = a.column();
            ScrollView bodyScroll = new ScrollView(a); bodyScroll.setFillViewport(false);
            bodyScroll.addView(bodyColumn, new FrameLayout.LayoutParams(-1, -2));
            a.body = bodyColumn;
            button("العودة إلى وسائل الدفع", "Back to payment methods", "payment-methods-back", () -> {
                put("payment-picked", ""); redraw();
            });
            a.add(bodyColumn, methodCard(method, this::chooseMethod), 76); gap();
            field("amount", t("المبلغ بالدولار USD", "Amount in USD"), InputType.TYPE_CLASS_NUMBER
                    | InputType.TYPE_NUMBER_FLAG_DECIMAL, "");
            if (!automatic() || withdrawal) if (!method.optString("kind").equals("custom")) button(
                    address.optString("label", t("الشبكة / الحساب", "Network / account")),
                    address.optString("label", t("الشبكة / الحساب", "Network / account")),
                    "address", this::chooseAddress);
            paymentDetails(method, address, automatic(), withdrawal);
            a.body = wizardBody; wizardBody.addView(bodyScroll,
                    new LinearLayout.LayoutParams(-1, 0, 1)); gap();
            button("متابعة", "Continue", "payment-next", () -> {
                put("amount", cleanNumber(v("amount", "")));
                // Amount: 1–7 digits with up to two decimals, and above zero. Example: 100.5
                // passes; 0 and 12345678 fail.
                if (!v("amount", "").matches("[0-9]{1,7}(\\.[0-9]{1,2})?") || number("amount", 0) <= 0) {
                    showError("INVALID_AMOUNT"); return;
                }
                // Needs a method and either an automatic deposit or a chosen address.
                if (method.length() == 0 || !(automatic() && !withdrawal || address.length() != 0)) {
                    showError("INVALID_METHOD"); return;
                }
                if (!withdrawal && automatic()) {
                    confirm(t("إنشاء طلب USDT", "Create USDT request"), v("amount", "")
                            + " USD", this::createCrypto);
                    return;
                }
                s.step = 1; redraw();
            }); return;
        }
        if (!withdrawal && method.optString("kind").equals("custom")) {
            new CustomPayments(this).form(method, address); return;
        }
        if (withdrawal) {
            field("destination", t("عنوان الاستلام", "Destination address"),
                    InputType.TYPE_CLASS_TEXT, "");
            field("paymentNote", t("ملاحظة (اختياري)", "Note (optional)"),
                    InputType.TYPE_CLASS_TEXT, "");
        } else {
            label(method.optString("name") + " · " + address.optString("network"));
            TextView addressText = a.text(address.optString("address"), 14,
                    a.ink, true);
            addressText.setTextIsSelectable(true); a.add(a.body, addressText, 54);
            button(v("receiptImage", "").isEmpty() ? "رفع صورة إثبات الدفع"
                    : "تم رفع الإثبات · تغيير",
                    v("receiptImage", "").isEmpty() ? "Upload payment receipt" : "Receipt uploaded · Change",
                    "receipt-upload", () -> pick("receiptImage", "receipt"));
            field("transactionId", t("رقم التحويل (اختياري)", "Transaction reference (optional)"),
                    InputType.TYPE_CLASS_TEXT, "");
            if (method.optString("kind").equals("bank")
                    && LiveModel.obj(address, "bank").optString("currencyType").equals("local"))
                field("transferredAmount", t("المبلغ المحوّل بالعملة المحلية", "Transferred amount in local currency"),
                        InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "");
        }
        a.fill(a.body);
        button("مراجعة وإرسال الطلب", "Review & submit request",
                "payment-submit", () -> {
                    // Deposits need a receipt image; withdrawals send an empty one.
                    if (!withdrawal && v("receiptImage", "").isEmpty()) {
                        showError("RECEIPT_REQUIRED");
                        return;
                    }
                    JSONObject payment = LiveModel.json("addressId", address.optString("id"),
                            "destination", v("destination", ""), "transactionId", v("transactionId", ""),
                            "receiptImage", withdrawal ? "" : v("receiptImage", ""),
                            "note", v("paymentNote", ""));
                    try { if (!v("transferredAmount", "").isEmpty())
                        payment.put("transferredAmount", v("transferredAmount", "")); } catch (Exception ignored) { }
                    // The method list version is sent with the request. checkPending reads
                    // operationId here, since the body has no id.
                    JSONObject body = LiveModel.json("type", withdrawal ? "withdrawal" : "deposit",
                            "operationId", UUID.randomUUID().toString(),
                            "amount", v("amount", ""), "methodId", method.optString("id"),
                            "paymentMethodsVersion", state().optInt("paymentMethodsVersion"), "payment", payment);
                    confirm(t("تأكيد إرسال الطلب", "Confirm request"), v("amount", "") + " USD · "
                            + method.optString("name") + "\n" + t("يخضع الطلب لمراجعة الإدارة.",
                            "Your request will be reviewed by administration."),
                            () -> mutate("/api/lab", body, "wallet"));
                });
    }

    /**
     * Creates an automatic USDT deposit with the same vault record protocol as mutate, then shows
     * the returned deposit and opens the request list.
     */
    void createCrypto() {
        if (busy || !vault.get("mutation").isEmpty()) { showError("RESULT_UNCONFIRMED"); return; }
        JSONObject command = LiveModel.json("action", "create", "id",
                UUID.randomUUID().toString(), "amount", v("amount", ""));
        busy = true; vault.put("mutation", LiveModel.json("path", "/api/crypto/deposits",
                "body", command, "returnTo", "requests").toString());
        api.call("/api/crypto/deposits", command, (response, error, status) -> {
            busy = false;
            if (error != null) { if (status >= 400 && status < 500) vault.put("mutation", null);
                showError(error); return; }
            vault.put("mutation", null); cache.remove("crypto");
            chosen = LiveModel.obj(response, "deposit");
            showDetails(t("طلب إيداع USDT", "USDT deposit request"), chosen); go("requests");
        });
    }

    /**
     * Balance or free margin of the live account with this login, in cents. Example: a balance of
     * 12.34 gives 1234. Returns null when no account matches or the value is absent or not finite.
     */
    static Long accountCents(JSONArray live, String login, boolean free) {
        for (int i = 0; i < live.length(); i++) {
            JSONObject candidate = live.optJSONObject(i);
            if (candidate != null && login.equals(candidate.optString("login"))) {
                double value = candidate.optDouble(free ? "freeMargin" : "balance", Double.NaN);
                return Double.isFinite(value) ? Math.round(value * 100) : null;
            }
        }
        return null;
    }

    /**
     * Wallet balance minus pending or approved withdrawals and wallet-funded reservations, all in
     * cents. Example: a wallet of 10000 with one pending withdrawal of 3000 and a reservation of
     * 2000 leaves 5000.
     */
    static long walletAvailable(JSONObject data) {
        long available = LiveModel.wallet(data);
        JSONArray requests = LiveModel.arr(data, "requests");
        for (int i = 0; i < requests.length(); i++) {
            JSONObject item = requests.optJSONObject(i);
            if (item != null && item.optString("kind").equals("withdrawal") && Arrays
                    .asList("pending", "approved").contains(item.optString("status")))
                available -= item.optLong("amount");
        }
        JSONObject reservations = LiveModel.obj(data, "mt5Reservations");
        for (Iterator<String> keys = reservations.keys(); keys.hasNext();) {
            JSONObject reservation = LiveModel.obj(reservations, keys.next());
            if (reservation.optString("from").equals("wallet")) available -= reservation.optLong("amount");
        }
        return available;
    }

    /**
     * Formatted amount for a transfer source: the wallet (full or available), agency funds, or a
     * trading account matched by id (balance or free margin). Shows a dash when the value is not
     * loaded yet.
     */
    String transferMoney(String source, JSONArray accounts, boolean free) {
        Long cents = null;
        if (source.equals("wallet")) { JSONObject lab = state(); if (cache.containsKey("lab")) cents = free ? walletAvailable(lab) : wallet(lab); }
        else if (source.equals("ib")) { JSONObject summary = get("ib-balance", "/api/ib/balance-summary");
            if (summary.has("agencyCents") && !summary.isNull("agencyCents")) cents = summary.optLong("agencyCents"); }
        else for (int i = 0; i < accounts.length(); i++) { JSONObject account = accounts.optJSONObject(i);
            if (account != null && source.equals(account.optString("id"))) { cents = accountCents(
                LiveModel.arr(trading(), "balances"), account.optString("login"), free); break; } }
        return cents == null ? "—" : a.money(cents);
    }

    /**
     * Name plus balance for a source id; unknown ids get an empty name.
     */
    String transferLabel(String id, JSONArray accounts) {
        if (id.isEmpty()) return t("اختر الحساب", "Choose account");
        String name;
        if (id.equals("wallet")) name = t("المحفظة", "Wallet");
        else if (id.equals("ib")) name = t("رصيد الوكالة", "Agency balance");
        else name = "";
        if (name.isEmpty()) {
            for (int i = 0; i < accounts.length(); i++) {
                JSONObject account = accounts.optJSONObject(i);
                if (account != null && id.equals(account.optString("id"))) {
                    name = "MT5 · " + account.optString("login");
                    break;
                }
            }
        }
        return name + " · " + transferMoney(id, accounts, false);
    }

    /**
     * Transfer form. ids and labels are parallel lists: wallet first, then accounts, then the
     * agency balance when the user is a partner. Agency mode takes its accounts from the IB funds
     * list and has no From picker. The submitted payload has one of three shapes, depending on the
     * source and target.
     */
    void transfer(boolean agency) {
        a.title(t(agency ? "نقل رصيد الوكالة" : "نقل الأموال", agency ? "Transfer agency funds" : "Transfer funds"), t("بين حساباتك الخاصة فقط", "Between your own accounts only"));
        JSONArray sources = agency ? LiveModel.arr(get("ib-funds", "/api/ib/funds"), "accounts") : accounts();
        ArrayList<String> ids = new ArrayList<>();
        ArrayList<String> labels = new ArrayList<>();
        ids.add("wallet");
        labels.add(transferLabel("wallet", sources));
        for (int i = 0; i < sources.length(); i++) {
            JSONObject account = sources.optJSONObject(i);
            ids.add(account.optString("id"));
            labels.add(transferLabel(account.optString("id"), sources));
        }
        // The agency balance is always the last option when present
        if (!agency && LiveModel.obj(get("ib-dashboard", "/api/ib/dashboard"), "partner").length() > 0) {
            ids.add("ib");
            labels.add(transferLabel("ib", sources));
        }
        if (!agency) {
            String from = t("من: ", "From: ") + transferLabel(v("from-id", "wallet"), sources);
            button(from, from, "transfer-from", () -> select(t("من الحساب", "From account"), labels.toArray(new String[0]), index -> {
                // Choosing the agency balance switches to the agency transfer screen instead of
                // storing the choice.
                if (ids.get(index).equals("ib")) { go("ib-transfer"); return; }
                put("from-id", ids.get(index));
                put("from-label", labels.get(index));
                redraw();
            }));
        }
        String to = t("إلى: ", "To: ") + transferLabel(v("to-id", ""), sources);
        // The To list drops the last entry when the agency balance is present, so it cannot be a
        // target, and the remaining indices still match ids.
        button(to, to, "transfer-to", () -> select(t("إلى الحساب", "To account"), (ids.contains("ib") ? labels.subList(0, labels.size() - 1) : labels).toArray(new String[0]), index -> {
            put("to-id", ids.get(index));
            put("to-label", labels.get(index));
            redraw();
        }));
        LinearLayout panel = a.panel();
        panel.setTag("transfer-balances");
        a.add(panel, a.text(transferLabel(agency ? "ib" : v("from-id", "wallet"), sources), 15, a.ink, true), -2);
        a.gap(panel, 6);
        a.add(panel, a.text(t("المتاح / الهامش الحر: ", "Available / free margin: ") + transferMoney(agency ? "ib" : v("from-id", "wallet"), sources, true), 13, a.muted, false), -2);
        a.gap(panel, 6);
        a.add(panel, a.text(t("المستلم: ", "Recipient: ") + transferLabel(v("to-id", ""), sources), 13, a.ink, false), -2);
        a.add(a.body, panel, -2);
        gap();
        if (trading().optBoolean("stale") || failures.containsKey("trading") || failures.containsKey("lab")) {
            label(t("الأرصدة المعروضة قديمة؛ جارٍ تحديثها.", "Balances may be out of date; updating."));
        }
        field("transfer-amount", t("المبلغ USD", "Amount USD"), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, "");
        a.fill(a.body);
        button("مراجعة التحويل", "Review transfer", "transfer-review", () -> {
            String fromId = v("from-id", "wallet");
            String toId = v("to-id", "");
            // A target is required, and outside agency mode it must differ from the source.
            if (toId.isEmpty() || (!agency && fromId.equals(toId))) { showError("INVALID_ACCOUNTS"); return; }
            String amount = cleanNumber(v("transfer-amount", ""));
            put("transfer-amount", amount);
            if (!amount.matches("[0-9]{1,7}(\\.[0-9]{1,2})?") || number("transfer-amount", 0.0) <= 0.0) { showError("INVALID_AMOUNT"); return; }
            final JSONObject payload;
            // Agency funds go to one target; account-to-account has its own kind; anything
            // involving the wallet becomes a deposit to or withdrawal from the trading account.
            if (agency) {
                payload = LiveModel.json("id", UUID.randomUUID().toString(), "amount", amount, "target", toId);
            } else if (!fromId.equals("wallet") && !toId.equals("wallet")) {
                payload = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "account-transfer", "accountId", fromId, "targetAccountId", toId, "amount", amount);
            } else {
                payload = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "transfer", "accountId", fromId.equals("wallet") ? toId : fromId, "direction", fromId.equals("wallet") ? "deposit" : "withdrawal", "amount", amount);
            }
            String source = agency ? t("رصيد الوكالة", "Agency funds") : transferLabel(fromId, sources);
            confirm(t("تأكيد نقل الأموال", "Confirm funds transfer"), amount + " USD\n" + source + " → " + transferLabel(toId, sources),
                    () -> mutate(agency ? "/api/ib/funds" : "/api/trading", payload, agency ? "ib-hub" : "wallet"));
        });
    }

    /**
     * Ledger in reverse order, newest first; each entry opens its details.
     */
    void walletHistory() {
        a.title(t("سجل المحفظة", "Wallet history"), "");
        JSONArray ledger = LiveModel.arr(state(), "entries");
        JSONArray newest = new JSONArray();
        for (int i = ledger.length() - 1; i >= 0; i--) newest.put(ledger.optJSONObject(i));
        list(newest, 100, item -> tile(item.optString("description"), item.optString("at"), "history", "entry-" + item.optString("id"), () -> showDetails(t("العملية", "Operation"), item)));
    }

    void requests() {
        new RequestCards(this).render();
    }

    /**
     * Identity verification. An unsubmitted or rejected status shows document type pickers, two
     * image uploads and a submit button; any other status shows only the current status.
     */
    void verification() {
        JSONObject profile = profile();
        String kyc = profile.optString("kycStatus", "not_submitted");
        a.title(t("توثيق الحساب", "Identity verification"), status(kyc, s.arabic));
        // The upload settings drive the displayed per-image limit and the byte cap in
        // uploadPicked.
        JSONObject settings = get("kyc-limit", "/api/kyc/upload-settings");
        if (kyc.equals("not_submitted") || kyc.equals("rejected")) {
            if (kyc.equals("rejected")) { a.add(a.body, a.text(t("رُفض التوثيق. أعد رفع المستندات: ", "Verification rejected. Please resubmit: ") + profile.optString("kycReason"), 14, a.red, true), -2); gap(); }
            label(t("الحد لكل صورة: ", "Limit per image: ") + settings.optInt("maxImageMB", 5) + " MB");
            String[] identityValues = {"id", "passport", "residence", "driving"}; String[] identityLabels = {t("هوية شخصية", "National ID"), t("جواز سفر", "Passport"), t("إقامة", "Residence permit"), t("رخصة قيادة", "Driving licence")};
            String[] addressValues = {"phone", "electricity", "water"}; String[] addressLabels = {t("فاتورة هاتف", "Phone bill"), t("كهرباء", "Electricity bill"), t("ماء", "Water bill")};
            button(v("identity-label", identityLabels[0]), v("identity-label", identityLabels[0]), "identity-type", () -> select(t("إثبات الهوية", "Identity document"), identityLabels, i -> { put("identityType", identityValues[i]); put("identity-label", identityLabels[i]); redraw(); }));
            button(v("identityImage", "").isEmpty() ? "رفع صورة الهوية" : "الهوية مرفوعة · تغيير", v("identityImage", "").isEmpty() ? "Upload identity image" : "Identity uploaded · Change", "identity-upload", () -> pick("identityImage", "kyc"));
            button(v("address-label", addressLabels[0]), v("address-label", addressLabels[0]), "address-type", () -> select(t("إثبات العنوان", "Address document"), addressLabels, i -> { put("addressType", addressValues[i]); put("address-label", addressLabels[i]); redraw(); }));
            button(v("addressImage", "").isEmpty() ? "رفع صورة إثبات العنوان" : "إثبات العنوان مرفوع · تغيير", v("addressImage", "").isEmpty() ? "Upload address proof" : "Address uploaded · Change", "address-upload", () -> pick("addressImage", "kyc"));
            a.fill(a.body);
            button("إرسال للتوثيق", "Submit for review", "kyc-submit", () -> { if (v("identityImage", "").isEmpty() || v("addressImage", "").isEmpty()) { showError("INVALID_DOCUMENTS"); return; } confirm(t("إرسال المستندات", "Submit documents"), t("تأكيد إرسال مستنداتك لمراجعة الإدارة؟", "Submit your documents for review?"), () -> mutate("/api/lab", LiveModel.json("type", "submit-kyc", "operationId", UUID.randomUUID().toString(), "kyc", LiveModel.json("identityType", v("identityType", "id"), "addressType", v("addressType", "phone"), "identityImage", v("identityImage", ""), "addressImage", v("addressImage", ""))), "verification")); });
        } else {
            label(kyc.equals("approved") ? t("حسابك موثّق بنجاح.", "Your identity is verified.") : t("مستنداتك قيد مراجعة الإدارة.", "Your documents are under review."));
            a.fill(a.body);
            button("العودة للرئيسية", "Back home", "home", () -> go("home"));
        }
    }

    /**
     * Starts an image pick for a form field. KYC documents offer camera or gallery; other purposes
     * go straight to the gallery.
     */
    void pick(String key, String purpose) {
        if (imageBusy || busy) return;
        if (purpose.equals("kyc")) {
            dialog().setTitle(t("صورة مستند التوثيق", "Verification document photo"))
                    .setItems(new String[] { t("📷 تصوير بالكاميرا", "📷 Take photo"), t("اختيار من الصور", "Choose from gallery") }, (dialog, which) -> { if (which == 0) takePhoto(key); else choosePhoto(key, purpose); })
                    .show();
            return;
        }
        choosePhoto(key, purpose);
    }

    /**
     * Opens the document picker for JPEG, PNG or WebP; the result comes back through picked with
     * request code 610.
     */
    void choosePhoto(String key, String purpose) {
        pickedKey = key;
        pickedPurpose = purpose;
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "image/png", "image/webp"});
        a.startActivityForResult(pick, 610);
    }

    /**
     * Captures a photo into a new temp file under the cache directory, exposed to the camera app
     * through the FileProvider with read and write grants; the clip data carries the grant to the
     * receiving app. Any failure deletes the file and shows CAMERA_UNAVAILABLE.
     */
    void takePhoto(String key) {
        if (imageBusy || busy) return;
        pickedKey = key;
        pickedPurpose = "kyc";
        try {
            File directory = new File(a.getCacheDir(), "kyc_photos");
            if (!directory.exists() && !directory.mkdirs()) throw new IOException("CAMERA_STORAGE_UNAVAILABLE");
            File photo = File.createTempFile("identity-", ".jpg", directory);
            cameraPath = photo.getAbsolutePath();
            Uri uri = FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", photo);
            Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            camera.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            camera.setClipData(ClipData.newRawUri("identity", uri));
            camera.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            a.startActivityForResult(camera, 612);
        } catch (Exception error) { discardCapture(); showError("CAMERA_UNAVAILABLE"); }
    }

    void discardCapture() { if (!cameraPath.isEmpty()) { new File(cameraPath).delete(); cameraPath = ""; } }

  /**
   * Routes picker and camera results. A cancelled camera capture deletes its file. A camera photo
   * must exist and be non-empty, and is confirmed in a dialog before upload. A gallery result is
   * uploaded with the type reported by the content resolver.
   */
  void picked(int requestCode, int result, Intent data) {
    // 610: picked from the gallery, 612: captured with the camera
    if (requestCode != 610 && requestCode != 612) return;
    if (result != Activity.RESULT_OK) {
      if (requestCode == 612) discardCapture();
      return;
    }
    Uri uri;
    File captured = null;
    if (requestCode == 612) {
      if (cameraPath.isEmpty()) { showError("IMAGE_UNAVAILABLE"); return; }
      captured = new File(cameraPath);
      if (!captured.isFile() || captured.length() == 0) { discardCapture(); showError("IMAGE_UNAVAILABLE"); return; }
      // Copies are taken now, because a later pick may change the fields before the dialog is
      // answered.
      String capturedKey = pickedKey; String capturedPurpose = pickedPurpose; File file = captured;
      dialog()
        .setTitle(t("\u0627\u0633\u062a\u062e\u062f\u0627\u0645 \u0627\u0644\u0635\u0648\u0631\u0629\u061f", "Use this photo?"))
        .setMessage(t("\u0628\u0639\u062f \u0627\u0644\u062a\u0623\u0643\u064a\u062f \u0633\u062a\u064f\u0631\u0641\u0639 \u0635\u0648\u0631\u0629 \u0627\u0644\u0645\u0633\u062a\u0646\u062f \u0625\u0644\u0649 \u0628\u0648\u0627\u0628\u0629 ALS \u0627\u0644\u0622\u0645\u0646\u0629 \u0644\u0644\u062a\u0648\u062b\u064a\u0642.", "After confirmation, this document photo will be uploaded to the secure ALS portal for verification."))
        .setNegativeButton(t("\u0625\u0644\u063a\u0627\u0621", "Cancel"), (dialog, which) -> discardCapture())
        .setPositiveButton(t("\u062a\u0623\u0643\u064a\u062f \u0648\u0631\u0641\u0639 \u0627\u0644\u0635\u0648\u0631\u0629", "Confirm & upload"), (dialog, which) -> {
          try {
            uploadPicked(FileProvider.getUriForFile(a, a.getPackageName() + ".fileprovider", file),
              capturedKey, capturedPurpose, "image/jpeg", file);
          } catch (Exception e) {
            discardCapture();
            showError("IMAGE_UNAVAILABLE");
          }
        })
        .show();
      return;
    }
    else if (data != null && data.getData() != null) uri = data.getData();
    else return;
    uploadPicked(uri, pickedKey, pickedPurpose, a.getContentResolver().getType(uri), captured);
  }

  /**
   * Checks the type, then reads the image on the API worker thread in 8,192-byte chunks, stopping
   * as soon as the total would exceed the cap. UI updates go back through api.main. The upload
   * response supplies the image id (for IB posts) or the URL that is stored in the field.
   */
  void uploadPicked(Uri uri, String key, String purpose, String mime, File camera) {
    List<String> allowed = Arrays.asList("image/jpeg", "image/png", "image/webp");
    if (key.isEmpty() || !allowed.contains(mime)) { discardCapture(); showError("INVALID_IMAGE_TYPE"); return; }
    // The cap is the server's KYC setting with 5 MiB as default for KYC, and 2 MiB otherwise.
    long maxBytes = purpose.equals("kyc") ? get("kyc-limit", "/api/kyc/upload-settings").optLong("maxBytes", 5_242_880)
      : 2_097_152;
    imageBusy = true; notice = t("\u062c\u0627\u0631\u064d \u0631\u0641\u0639 \u0627\u0644\u0635\u0648\u0631\u0629\u2026", "Uploading image\u2026"); redraw();
    api.worker.execute(() -> {
      byte[] bytes;
      try (InputStream input = a.getContentResolver().openInputStream(uri);
           ByteArrayOutputStream output = new ByteArrayOutputStream()) {
        if (input == null) throw new IOException();
        byte[] chunk = new byte[8192]; int read;
        while ((read = input.read(chunk)) != -1) {
          // Checked before each write, so an oversized file is never held in full.
          if (output.size() + read > maxBytes) throw new IOException("IMAGE_TOO_LARGE");
          output.write(chunk, 0, read);
        }
        bytes = output.toByteArray();
      } catch (Exception error) {
        api.main.post(() -> { if (camera != null) discardCapture(); imageBusy = false; showError("IMAGE_TOO_LARGE".equals(error.getMessage()) ? "IMAGE_TOO_LARGE" : "IMAGE_UNAVAILABLE"); });
        return;
      }
      // The camera temp file is deleted once its bytes are in memory.
      if (camera != null) api.main.post(this::discardCapture);
      // IB images attach to the current draft post id.
      String endpoint = purpose.equals("ib") ? "/api/ib/post-image?post=" + Uri.encode(postId) : "/api/images?purpose=" + Uri.encode(purpose);
      api.send(endpoint, bytes, mime, (response, err, status) -> { imageBusy = false; notice = ""; if (err != null) { showError(err); return; }
        put(key, response.optString(purpose.equals("ib") ? "id" : "url")); redraw(); });
    });
  }

  /**
   * Support ticket form: category, a contact phone prefilled from the profile, and the message,
   * sent through mutate with a random id.
   */
  void support() {
    a.title(t("\u0627\u0644\u0625\u0628\u0644\u0627\u063a \u0639\u0646 \u0645\u0634\u0643\u0644\u0629", "Report a problem"), t("3 \u0628\u0644\u0627\u063a\u0627\u062a \u0644\u0643\u0644 \u0633\u0627\u0639\u062a\u064a\u0646", "3 tickets per two hours"));
    String[] keys = {"deposit", "withdrawal", "website", "news", "ib", "other"};
    String[] labels = {t("\u0625\u064a\u062f\u0627\u0639", "Deposit"), t("\u0633\u062d\u0628", "Withdrawal"), t("\u0627\u0644\u0645\u0648\u0642\u0639", "Website"), t("\u0627\u0644\u0623\u062e\u0628\u0627\u0631", "News"), t("\u0627\u0644\u0648\u0643\u0627\u0644\u0629", "Agency"), t("\u0623\u062e\u0631\u0649", "Other")};
    button(v("category-label", labels[0]), v("category-label", labels[0]), "category", () ->
      select(t("\u0646\u0648\u0639 \u0627\u0644\u0645\u0634\u0643\u0644\u0629", "Problem category"), labels, which -> { put("category", keys[which]); put("category-label", labels[which]); redraw(); }));
    field("support-phone", t("\u0631\u0642\u0645 \u0644\u0644\u062a\u0648\u0627\u0635\u0644", "Contact number"), InputType.TYPE_CLASS_PHONE, LiveModel.obj(profile(), "profile").optString("phone"));
    label(t("\u0646\u0635 \u0627\u0644\u0645\u0634\u0643\u0644\u0629", "Describe the problem"));
    EditText message = a.input("support-message", t("\u0627\u0643\u062a\u0628 \u0627\u0644\u062a\u0641\u0627\u0635\u064a\u0644\u2026", "Write the details\u2026"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
    message.setSingleLine(false); message.setMaxLines(3); message.setMinLines(2); a.fill(a.body);
    button("\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0628\u0644\u0627\u063a", "Submit ticket", "ticket-submit", () -> confirm(t("\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0628\u0644\u0627\u063a", "Submit ticket"), t("\u0625\u0631\u0633\u0627\u0644 \u0627\u0644\u0628\u0644\u0627\u063a \u0644\u0641\u0631\u064a\u0642 \u0627\u0644\u062f\u0639\u0645\u061f", "Send your report to support?"),
      () -> mutate("/api/support", LiveModel.json("id", UUID.randomUUID().toString(), "category", v("category", keys[0]), "phone", v("support-phone", ""),
        "message", v("support-message", "")), "tickets")));
    button("\u0628\u0644\u0627\u063a\u0627\u062a\u064a \u0648\u0627\u0644\u0631\u062f\u0648\u062f", "My tickets & replies", "tickets", () -> go("tickets"));
  }

  /**
   * Support tickets. A ticket is unread while its reply version is above the version the customer
   * has read. Opening a ticket that has a reply marks that version read and reloads tickets and
   * notifications.
   */
  void tickets() {
    a.title(t("\u0628\u0644\u0627\u063a\u0627\u062a\u064a \u0648\u0627\u0644\u0631\u062f\u0648\u062f", "My tickets & replies"), "");
    JSONObject data = get("support", "/api/support"); JSONArray items = LiveModel.arr(data, "tickets");
    if (items.length() == 0) empty("support", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0628\u0644\u0627\u063a\u0627\u062a.", "No tickets yet.");
    list(items, 100, item -> {
      boolean unread = item.optInt("reply_version") > item.optInt("customer_read_reply_version");
      tile(item.optString("category") + " \u00b7 " + status(item.optString("status"), s.arabic),
        item.optString("reference") + (unread ? " \u25cf" : ""), "document", "ticket-" + item.optString("id"), () -> {
          dialog().setTitle(item.optString("reference"))
            .setMessage(item.optString("message") + "\n\n" + t("\u0631\u062f \u0627\u0644\u062f\u0639\u0645:\n", "Support reply:\n") + item.optString("reply", t("\u0644\u0627 \u064a\u0648\u062c\u062f \u0631\u062f \u0628\u0639\u062f.", "No reply yet.")))
            .setPositiveButton(t("\u0631\u062c\u0648\u0639", "Back"), null).show();
          if (item.optInt("reply_version") > 0) api.call("/api/support/read", LiveModel.json("id", item.optString("id"), "replyVersion", item.optInt("reply_version")), (ignored, err, status) -> { if (err == null) { cache.remove("support"); refreshKey("notifications"); } else notice = message(err); redraw(); });
        });
    });
  }

  /**
   * Notification list with a push-enable button. Tapping an item opens the screen its href points
   * to, or the support ticket, then marks the item read.
   */
  void notifications() {
    a.title(t("\u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a", "Notifications"), s.unread + " " + t("\u063a\u064a\u0631 \u0645\u0642\u0631\u0648\u0621\u0629", "unread"));
    JSONObject data = get("notifications", "/api/notifications");
    button("\u062a\u0641\u0639\u064a\u0644 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0647\u0627\u062a\u0641", "Enable phone notifications", "push-enable", this::enablePush);
    JSONArray items = LiveModel.arr(data, "items");
    if (items.length() == 0) empty("notifications", "\u0644\u0627 \u062a\u0648\u062c\u062f \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0628\u0639\u062f.", "No notifications yet.");
    list(items, 175, item -> {
      tile(item.optString(s.arabic ? "titleAr" : "titleEn", item.optString("type")),
        item.optString("reference", item.optString("at")) + (item.optBoolean("unread") ? " \u25cf" : ""), "bell", "notification-" + item.optString("id"), () -> {
          String href = item.optString("href");
          if (href.startsWith("/support")) { openSupportNotification(item); return; }
          // IB links open the hub, agency links the feed, and announcements open the item itself
          // as an article; everything else opens requests.
          String target = href.startsWith("/ib") ? "ib-hub" : href.startsWith("/agency") ? "ib-feed"
            : href.startsWith("/announcements") ? "article" : "requests";
          if (target.equals("article")) chosen = item;
          go(target);
          api.call("/api/notifications", LiveModel.json("ids", new JSONArray().put(item.optString("id"))), (ignored, err, status) -> {
            if (err == null) refreshKey("notifications"); else notice = message(err); });
        });
    });
  }

  /**
   * Fetches tickets and shows the one named by the href's ticket parameter, then marks the
   * notification read. If no ticket matches, it opens the ticket list.
   */
  void openSupportNotification(JSONObject item) {
    String ticketId = Uri.parse(item.optString("href")).getQueryParameter("ticket"); api.call("/api/support", null, (data, error, code) -> {
      if (error != null) { showError(error); return; } JSONArray tickets = LiveModel.arr(data, "tickets");
      for (int i = 0; i < tickets.length(); i++) { JSONObject ticket = tickets.optJSONObject(i);
        if (ticket != null && ticket.optString("id").equals(ticketId)) {
          dialog().setTitle(ticket.optString("reference"))
            .setMessage(ticket.optString("message") + "\n\n" + t("\u0631\u062f \u0627\u0644\u062f\u0639\u0645:\n", "Support reply:\n") + ticket.optString("reply"))
            .setPositiveButton(t("\u0631\u062c\u0648\u0639", "Back"), null).show();
          api.call("/api/notifications", LiveModel.json("ids", new JSONArray().put(item.optString("id"))), (ignored, err, status) -> {
            if (err == null) { cache.remove("support"); refreshKey("notifications"); } else showError(err); });
          return;
        } }
      go("tickets");
    });
  }

  /**
   * Called after each profile load. If push was enabled earlier, the device token is registered
   * again once per session; otherwise a one-time prompt is offered. The flag is saved before the
   * dialog shows, so the prompt appears at most once even if dismissed.
   */
  void maybePromptPush() {
    if (api.token.isEmpty() || pushPromptShowing || a.isFinishing()) return;
    SharedPreferences nativePush = a.getSharedPreferences(AlsApplication.PREFS, Context.MODE_PRIVATE);
    if (nativePush.getBoolean("enabled", false)) {
      if (!pushRegisteredThisSession) { pushRegisteredThisSession = true; enablePush(); }
      return;
    }
    SharedPreferences preferences = a.getPreferences(Context.MODE_PRIVATE);
    if (preferences.getBoolean("push-onboarding-v1", false)) return;
    pushPromptShowing = true; preferences.edit().putBoolean("push-onboarding-v1", true).apply();
    dialog().setTitle(t("\u0627\u0628\u0642\u064e \u0639\u0644\u0649 \u0627\u0637\u0644\u0627\u0639", "Stay informed"))
      .setMessage(t("\u0641\u0639\u0651\u0644 \u0625\u0634\u0639\u0627\u0631\u0627\u062a ALS \u0644\u062a\u0635\u0644\u0643 \u062a\u062d\u062f\u064a\u062b\u0627\u062a \u0627\u0644\u0625\u064a\u062f\u0627\u0639 \u0648\u0627\u0644\u0633\u062d\u0628 \u0648\u0627\u0644\u0631\u062f\u0648\u062f \u0648\u0627\u0644\u062a\u0646\u0628\u064a\u0647\u0627\u062a \u0627\u0644\u0645\u0647\u0645\u0629.", "Enable ALS notifications for deposits, withdrawals, replies and important alerts."))
      .setPositiveButton(t("\u062a\u0641\u0639\u064a\u0644 \u0627\u0644\u0625\u0634\u0639\u0627\u0631\u0627\u062a", "Enable notifications"), (dialog, which) -> enablePush())
      .setNegativeButton(t("\u0644\u0627\u062d\u0642\u064b\u0627", "Later"), null)
      .setOnDismissListener(dialog -> pushPromptShowing = false)
      .show();
  }

  /**
   * Enables push in steps: request notification permission on API level 33 and above, fetch the
   * app config, initialise the messaging client from it, get a token, subscribe it on the server,
   * then store the enabled flag and the token. A failure shows PUSH_UNAVAILABLE or the server
   * error.
   */
  void enablePush() {
    // 611: notification permission request
    if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(a, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { a.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 611); return; }
    api.call("/api/mobile/config", null, (config, error, status) -> {
      if (error != null || !AlsApplication.initialize(a, LiveModel.obj(config, "firebase").toString())) { showError("PUSH_UNAVAILABLE"); return; }
      FirebaseMessaging messaging = FirebaseMessaging.getInstance(); messaging.setAutoInitEnabled(true); messaging.getToken().addOnCompleteListener(task -> {
        if (!task.isSuccessful()) { showError("PUSH_UNAVAILABLE"); return; }
        String token = task.getResult(); api.call("/api/push/native", LiveModel.json("action", "subscribe", "token", token), (ignored, err, code) -> {
          if (err != null) { showError(err); return; }
          a.getSharedPreferences(AlsApplication.PREFS, Context.MODE_PRIVATE).edit().putBoolean("enabled", true).putString("token", token).apply();
          notice = t("\u062a\u0645 \u062a\u0641\u0639\u064a\u0644 \u0625\u0634\u0639\u0627\u0631\u0627\u062a \u0627\u0644\u0647\u0627\u062a\u0641.", "Phone notifications enabled."); redraw();
        });
      });
    });
  }

  /**
   * Flips the language by sending the full profile with its version value and the new preference.
   * The local flag and the stored preference change only after the server accepts.
   */
  void changeLanguage() { JSONObject current = profile(), p = LiveModel.obj(current, "profile"); String next = s.arabic ? "en" : "ar";
    JSONObject body = LiveModel.json("version", current.optInt("version"), "firstName", p.optString("firstName"), "lastName", p.optString("lastName"), "country", p.optString("country"),
      "phone", p.optString("phone"), "email", p.optString("email"), "avatar", p.optString("avatar"), "preferredLanguage", next);
    busy = true; api.call("/api/profile", body, (response, error, status) -> { busy = false;
      if (error != null) showError(error); else { cache.put("profile", response); s.arabic = next.equals("ar"); a.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("arabic", s.arabic).apply(); redraw(); } });
  }

    /**
     * Shows login, server and password for a trading or IB account. The password starts masked and
     * toggles on tap. Copying marks the clip as sensitive, and dismissing blanks the text view.
     * FLAG_SECURE on the window keeps the dialog out of screenshots and the recent apps view.
     */
    void accountAccess(boolean ib) {
        String url = ib ? "/api/ib/account" : "/api/trading/accounts/" + Uri.encode(accountId) + "/access";
        JSONObject body = ib ? LiveModel.json("action", "credentials") : LiveModel.json("action", "reveal");
        api.call(url, body, (response, error, statusCode) -> {
            if (error != null) {
                showError(error);
                return;
            }
            String login = ib ? response.optString("login") : LiveModel.obj(response, "account").optString("login");
            String server = response.optString(ib ? "server" : "serverName");
            // Trading accounts return a credentials object; the password falls back to master,
            // then to empty.
            String password = ib
                    ? response.optString("password", "")
                    : LiveModel.obj(response, "credentials")
                            .optString("password", LiveModel.obj(response, "credentials").optString("master", ""));
            LinearLayout content = a.column();
            content.setPadding(a.dp(20), a.dp(8), a.dp(20), a.dp(8));
            copyCard(content, t("رقم الحساب", "Account number"), login);
            copyCard(content, t("السيرفر", "Server"), server);
            TextView passwordText = a.text("••••••••", 17, a.ink, true);
            passwordText.setTextDirection(View.TEXT_DIRECTION_LTR);
            passwordText.setPadding(a.dp(14), 0, a.dp(14), 0);
            passwordText.setBackground(a.shape(a.surface, 12, a.line));
            a.add(content, passwordText, 52);
            a.gap(content, 10);
            LinearLayout actions = a.row();
            a.weighted(actions, a.button(t("إظهار / إخفاء", "Show / hide"), "eye", false, "reveal",
                    () -> passwordText.setText(passwordText.getText().toString().equals("••••••••") ? password : "••••••••")), 48);
            a.weighted(actions, a.button(t("نسخ كلمة السر", "Copy password"), null, false,
                    "copy-password", () -> {
                        ClipData data = ClipData.newPlainText("MT5 password", password);
                        PersistableBundle extras = new PersistableBundle();
                        extras.putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true);
                        data.getDescription().setExtras(extras);
                        ((ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(data);
                        Toast.makeText(a, t("تم النسخ", "Copied"), Toast.LENGTH_SHORT).show();
                    }), 48);
            a.add(content, actions, 48);
            AlertDialog dialog = dialog()
                    .setTitle(t("معلومات الحساب", "Account details"))
                    .setView(content)
                    .setPositiveButton(t("إغلاق", "Close"), null)
                    .create();
            dialog.setOnDismissListener(dismissed -> passwordText.setText(""));
            dialog.show();
            dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        });
    }

    /**
     * IB application. If a request exists, it shows the status, reference and any rejection
     * reason, with a link to the hub once approved; otherwise it shows an apply button that posts
     * an empty body.
     */
    void ibRequest() {
        JSONObject existing = LiveModel.obj(get("ib", "/api/ib"), "request");
        a.title(t("كن وكيلًا معتمدًا IB", "Become an introducing broker"),
                t("ابدأ شراكتك مع Northbridge Capital", "Start your Northbridge Capital partnership"));
        a.add(a.body, new BrandArt(a, false, a.gold), 100);
        label(t("أرسل طلبك وستتواصل معك الإدارة لمراجعة الوكالة.",
                "Apply and our team will review your partnership request."));
        if (existing.length() > 0) {
            a.info(t("حالة الطلب", "Application status"), status(existing.optString("status"),
                    s.arabic));
            a.info(t("المرجع", "Reference"), existing.optString("reference"));
            if (!existing.optString("rejection_reason").isEmpty()) {
                label(existing.optString("rejection_reason"));
            }
            a.fill(a.body);
            if (existing.optString("status").equals("approved")) {
                button("الانتقال إلى لوحة الوكالة", "Open agency dashboard", "ib-hub",
                        () -> go("ib-hub"));
            }
            return;
        }
        a.fill(a.body);
        button("إرسال طلب الوكالة", "Apply to become an IB", "ib-apply",
                () -> confirm(t("طلب الوكالة", "IB application"), t("إرسال بيانات حسابك للإدارة لمراجعة طلب الوكالة؟",
                        "Submit your account details for partnership review?"),
                        () -> mutate("/api/ib", new JSONObject(), "ib-request")));
    }

    /**
     * Partner content for clients. Without an active membership, a pending or processing join
     * request shows a wait message. Otherwise the user pastes a referral link, the server previews
     * the partner, and confirming sends the join request through mutate. Active members see the
     * published posts.
     */
    void agency() {
        JSONObject community = get("community", "/api/ib/community");
        JSONObject membership = LiveModel.obj(community, "membership");
        a.title(t("تحليلات الوكيل", "Partner analysis"),
                membership.optString("name", t("محتوى مخصص لعملاء الوكلاء", "Exclusive content for partner clients")));
        if (!membership.optString("status").equals("active")) {
            label(t("أهلًا بك، عزيزي العميل.", "Welcome, dear client."));
            TextView invitation = a.text(t("هذه المساحة للعملاء التابعين لوكيل. ألصق رابط الوكيل الذي تريد الانضمام إليه، وسنرسل طلبك للإدارة للموافقة.",
                    "This area is for clients assigned to an introducing broker. Paste your partner's referral link to request approval."),
                    16, a.ink, false);
            a.add(a.body, invitation, a.compact() ? 88 : 115);
            boolean waiting = false;
            JSONArray requests = LiveModel.arr(community, "requests");
            for (int index = 0; index < requests.length(); index++) {
                if (Arrays.asList("pending", "processing")
                        .contains(requests.optJSONObject(index).optString("status"))) {
                    waiting = true;
                }
            }
            if (waiting) {
                label(t("طلبك قيد المراجعة. تظهر التحليلات بعد الموافقة.",
                        "Your request is under review. Analysis becomes available after approval."));
                a.fill(a.body);
                return;
            }
            field("referralUrl", t("رابط الوكيل المعرف", "Partner referral link"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI, "");
            a.fill(a.body);
            button("مراجعة طلب الانضمام", "Review join request", "review-join", () -> {
                busy = true;
                api.call("/api/ib/community", LiveModel.json("action", "preview", "referralUrl",
                        v("referralUrl", "")), (preview, previewError, status) -> {
                            busy = false;
                            if (previewError != null) {
                                showError(previewError);
                                return;
                            }
                            JSONObject partner = LiveModel.obj(preview, "partner");
                            confirm(t("تأكيد طلب الانضمام", "Confirm join request"),
                                    partner.optString("name") + "\n" + t("سيراجع المدير طلب ربط حساباتك بهذا الوكيل.",
                                            "The administrator will review linking your accounts to this partner."),
                                    () -> mutate("/api/ib/community", LiveModel.json("referralUrl",
                                            v("referralUrl", "")), "ib-feed"));
                        });
            });
            return;
        }
        JSONArray posts = LiveModel.arr(community, "posts");
        if (posts.length() == 0) {
            empty("community", "لا توجد تحليلات منشورة بعد.", "No published analysis yet.");
        }
        list(posts, 110, item -> tile(item.optString("title"), item.optString("symbol") + " · "
                + item.optString("published_at"), "markets", "post-" + item.optString("id"), () -> {
                    chosen = item;
                    go("article");
                }));
    }

    void ibHub() {
        parity.ibHome();
    }

    /**
     * Dialog asking for an account number to move under the agency. It accepts 1–18 digits that
     * are not all zeros; Arabic digits are normalised first.
     */
    void requestIbTransfer() {
        if (inputDialog != null && inputDialog.isShowing()) {
            return;
        }
        String title = t("رقم حساب التداول", "Trading account number");
        var column = a.column();
        column.setPadding(a.dp(18), a.dp(12), a.dp(18), a.dp(18));
        var account = numberEditor(title, "", "ib-account-number");
        account.setRawInputType(InputType.TYPE_CLASS_NUMBER);
        a.add(column, account, 58);
        AlertDialog dialog = dialog()
                .setCustomTitle(numberTitle(title))
                .setView(column)
                .setNegativeButton(t("رجوع", "Back"), null)
                .setPositiveButton(t("مراجعة", "Review"), null)
                .create();
        inputDialog = dialog;
        dialog.setOnDismissListener(answered -> {
            if (inputDialog == dialog) {
                inputDialog = null;
            }
        });
        dialog.setOnShowListener(answered -> {
            Runnable submit = () -> {
                String login = cleanNumber(account.getText().toString().trim());
                if (!login.matches("[0-9]{1,18}") || login.matches("0+")) {
                    account.setError(t("أدخل رقم حساب صحيحًا بدون فواصل.",
                            "Enter a valid account number without decimal separators."));
                    return;
                }
                dialog.dismiss();
                confirm(t("طلب نقل الحساب", "Account transfer request"), login, () -> mutate("/api/ib/transfers",
                        LiveModel.json("id", UUID.randomUUID().toString(), "login", login), "ib-clients"));
            };
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(click -> submit.run());
            account.setOnEditorActionListener((editor, action, event) -> {
                submit.run();
                return true;
            });
            focusNumber(dialog, account);
        });
        dialog.show();
    }

    void ibClients() {
        parity.ibClients();
    }

    void ibAnalytics() {
        parity.ibAnalytics();
    }

    /**
     * Two-step post editor. postId is created once and reused, so image uploads and resubmits
     * refer to the same post. Step 0 collects title, symbol and body; step 1 chooses the kind and
     * image and publishes with the stored version number.
     */
    void ibCompose() {
        a.title(t("نشر تحليل أو توصية", "Publish analysis or recommendation"),
                t("يظهر لعملاء وكالتك فقط", "Visible to your agency clients only"));
        if (postId.isEmpty()) {
            postId = UUID.randomUUID().toString();
        }
        if (s.step == 0) {
            field("post-title", t("العنوان", "Title"), InputType.TYPE_CLASS_TEXT, "");
            field("post-symbol", t("الأداة (اختياري)", "Instrument (optional)"), InputType.TYPE_CLASS_TEXT, "");
            label(t("نص التحليل", "Analysis text"));
            EditText body = a.input("post-body", t("اكتب التحليل…", "Write your analysis…"),
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, "");
            body.setSingleLine(false);
            body.setMaxLines(3);
            a.fill(a.body);
            button("متابعة", "Continue", "post-next", () -> {
                s.step = 1;
                redraw();
            });
        } else {
            button(v("post-kind", "analysis").equals("analysis") ? "تحليل" : "توصية",
                    v("post-kind", "analysis").equals("analysis") ? "Analysis" : "Recommendation",
                    "post-kind", () -> select(t("نوع المنشور", "Post type"), new String[] {
                            t("تحليل", "Analysis"), t("توصية", "Recommendation")
                    }, item -> {
                        put("post-kind", item == 0 ? "analysis" : "recommendation");
                        redraw();
                    }));
            button(v("post-image", "").isEmpty() ? "إضافة صورة توضيحية (اختياري)"
                    : "الصورة مرفوعة · تغيير",
                    v("post-image", "").isEmpty() ? "Add image (optional)" : "Image uploaded · Change",
                    "post-image", () -> pick("post-image", "ib"));
            label(v("post-title", ""));
            a.fill(a.body);
            button("نشر التحليل", "Publish analysis", "publish-post", () -> confirm(
                    t("نشر للعملاء", "Publish to clients"),
                    t("نشر هذا المحتوى لعملاء وكالتك؟", "Publish this content to your agency clients?"),
                    () -> mutate("/api/ib/posts", LiveModel.json(
                            "id", postId,
                            "kind", v("post-kind", "analysis"),
                            "title", v("post-title", ""), "body", v("post-body", ""),
                            "symbol", v("post-symbol", ""), "image_id", v("post-image", ""),
                            "status", "published", "version", Integer.parseInt(v("post-version", "0"))),
                            "ib-posts")));
        }
    }

    /**
     * True when the event's offset date-time is later than now; unparseable dates count as past.
     */
    static boolean futureNews(JSONObject item) {
        try {
            return OffsetDateTime.parse(item.optString("date")).toInstant().toEpochMilli() > System.currentTimeMillis();
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * High-impact economic events that are still ahead, each with currency, title in the active
     * language, time, previous and forecast.
     */
    void news() {
        a.title(t("الأخبار الاقتصادية ★★★", "Economic news ★★★"), t("أهمية عالية · توقيت تركيا (UTC+3) · تحديث كل ساعة", "High impact · Türkiye time (UTC+3) · updates hourly"));
        JSONObject calendar = get("economic-news", "/api/economic-calendar");
        // The first view starts the hourly refresh clock.
        if (lastNewsRefresh == 0) lastNewsRefresh = System.currentTimeMillis();
        if (calendar.optBoolean("stale")) label(t("آخر بيانات متاحة؛ المصدر قيد التحديث.", "Last available data; source is being refreshed."));
        JSONArray events = LiveModel.arr(calendar, "events");
        if (events.length() == 0) {
            empty("economic-news", "لا توجد أخبار متاحة.", "No news available.");
            return;
        }
        ScrollView scroll = new ScrollView(a);
        LinearLayout inner = a.column();
        scroll.addView(inner, new FrameLayout.LayoutParams(-1, -2));
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.optJSONObject(i);
            if (event != null && event.optString("impact").equalsIgnoreCase("High") && futureNews(event)) {
                LinearLayout card = a.panel();
                card.setBackground(a.shape(a.surface, 16, a.gold));
                TextView title = a.text(s.arabic ? event.optString("title") : event.optString("originalTitle", event.optString("title")), 16, a.ink, true);
                title.setGravity(Gravity.TOP | Gravity.START); a.add(card, a.text(event.optString("currency") + "    ★★★", 12, a.gold, true), 25); a.add(card, title, -2);
                a.add(card, a.text(EconomicNewsTime.format(event.optString("date")), 12, a.muted, false), 28);
                a.add(card, a.text(t("السابق: ", "Previous: ") + event.optString("previous", "—") + "    " + t("المتوقع: ", "Forecast: ") + event.optString("forecast", "—"), 12, a.muted, false), 28);
                a.add(inner, card, -2);
                a.gap(inner, 10);
            }
        }
        a.body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    void article() {
        parity.article();
    }

    // Throws any throwable without declaring it as checked.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Declared to return RuntimeException so a caller can write throw rethrow(e). The method
        // itself never returns normally.
        throw (T) thrown;
    }

    /**
     * Maps trade failures to numbered codes and their texts.
     */
    static final class TradeRejections {
        /**
         * A generic error with a numeric retcode (or SDK code) of up to six digits becomes the
         * numbered code. Values 0, 10008, 10009 and 10010 keep the generic code, as do non-numeric
         * ones. Example: TRADE_REJECTED with retcode 10019 becomes the code ending in 10019; any
         * other error string is returned unchanged.
         */
        static String code(JSONObject response) {
            if (response == null) return "UNKNOWN";
            String code = response.optString("error", "TRADE_REJECTED");
            if (!Arrays.asList("MT5_REJECTED", "TRADE_REJECTED", "OPERATION_FAILED").contains(code)) return code;
            String raw = response.optString("retcode", response.optString("sdkCode", ""));
            if (raw.matches("[0-9]{1,6}")) {
                int value = Integer.parseInt(raw);
                if (value != 0 && value != 10008 && value != 10009 && value != 10010) return "MT5_CODE_" + value;
            }
            return code;
        }

        /**
         * Returns null for codes that are not in the numbered form, so the caller falls back to
         * its own switch. Known numbers get a specific text and others a default one; the number
         * is always appended.
         */
        static String message(String code, boolean arabic) {
            if (code == null || !code.matches("MT5_CODE_[0-9]{1,6}")) return null;
            int mt5 = Integer.parseInt(code.substring("MT5_CODE_".length()));
            String reason;
            switch (mt5) {
                case 10006: reason = arabic ? "رفض السيرفر الطلب دون تحديد سبب إضافي." : "The server rejected the request without a more specific reason."; break;
                case 10012: reason = arabic ? "انتهت مهلة الطلب. تحقّق من حالته قبل أي محاولة جديدة." : "The request timed out. Check its status before trying again."; break;
                case 10013: reason = arabic ? "بيانات أمر التداول غير صالحة لدى السيرفر." : "The server reported an invalid trade request."; break;
                case 10014: reason = arabic ? "حجم الصفقة غير صالح. راجع الحد الأدنى والأقصى وخطوة اللوت للأداة." : "Invalid volume. Check the instrument’s minimum, maximum and lot step."; break;
                case 10015: reason = arabic ? "سعر الأمر غير صالح." : "The order price is invalid."; break;
                case 10016: reason = arabic ? "وقف الخسارة أو الهدف غير صالح. للشراء: الوقف أسفل السعر والهدف أعلاه؛ للبيع: العكس. راعِ المسافة الدنيا المسموحة. يمكنك تحديد أحدهما فقط." : "Invalid stop loss or take profit. Buy: stop below price, target above; sell: the reverse. Respect the minimum distance. Either level can be used alone."; break;
                case 10017: reason = arabic ? "التداول معطّل لهذا الحساب أو الأداة حاليًا." : "Trading is currently disabled for this account or instrument."; break;
                case 10018: reason = arabic ? "السوق مغلق حاليًا لهذه الأداة." : "The market is currently closed for this instrument."; break;
                case 10019: reason = arabic ? "الهامش المتاح في حساب التداول غير كافٍ لتنفيذ هذا الطلب." : "Insufficient available margin in the trading account to execute this request."; break;
                case 10020: reason = arabic ? "تغيّر السعر أثناء معالجة الطلب." : "The price changed while the request was being processed."; break;
                case 10021: reason = arabic ? "لا يوجد سعر متاح حاليًا لتنفيذ الطلب." : "No quote is currently available to execute the request."; break;
                case 10024: reason = arabic ? "طلبات كثيرة خلال وقت قصير. انتظر قليلًا." : "Too many requests in a short time. Please wait."; break;
                case 10028: reason = arabic ? "الطلب مقفل أثناء المعالجة. تحقّق من حالته قبل إرساله مجددًا." : "The request is locked for processing. Check its status before submitting again."; break;
                case 10029: reason = arabic ? "الأمر أو الصفقة مجمّد ولا يمكن تعديله حاليًا." : "The order or position is frozen and cannot currently be modified."; break;
                case 10030: reason = arabic ? "طريقة تنفيذ الأمر غير مسموحة لهذه الأداة." : "This filling policy is not allowed for the instrument."; break;
                case 10031: reason = arabic ? "لا يوجد اتصال بسيرفر التداول. تحقّق من حالة الطلب قبل المحاولة مجددًا." : "No connection to the trading server. Check the request status before trying again."; break;
                case 10033: reason = arabic ? "وصل الحساب إلى الحد المسموح للأوامر المعلقة." : "The account reached its pending-order limit."; break;
                case 10034: reason = arabic ? "وصل الحساب إلى حد الحجم المسموح لهذه الأداة." : "The account reached the volume limit for this instrument."; break;
                case 10035: reason = arabic ? "نوع الأمر غير مسموح لهذه الأداة." : "This order type is not allowed for the instrument."; break;
                case 10036: reason = arabic ? "الصفقة مغلقة مسبقًا. حدّث قائمة الصفقات." : "The position is already closed. Refresh the positions list."; break;
                case 10038: reason = arabic ? "حجم الإغلاق أكبر من حجم الصفقة المتبقي." : "The closing volume exceeds the remaining position volume."; break;
                case 10039: reason = arabic ? "يوجد طلب إغلاق لهذه الصفقة مسبقًا. تحقّق من حالته." : "A closing order already exists for this position. Check its status."; break;
                case 10042: reason = arabic ? "يسمح لهذه الأداة بصفقات الشراء فقط." : "Only buy positions are allowed for this instrument."; break;
                case 10043: reason = arabic ? "يسمح لهذه الأداة بصفقات البيع فقط." : "Only sell positions are allowed for this instrument."; break;
                case 10044: reason = arabic ? "يسمح لهذه الأداة بإغلاق الصفقات فقط حاليًا." : "Only closing positions is currently allowed for this instrument."; break;
                default: reason = arabic ? "لم يوضّح السيرفر سبب الرفض. تواصل مع الدعم واذكر رمز الخطأ." : "The server did not provide a specific rejection reason. Contact support with the error code."; break;
            }
            return reason + " (MT5 " + mt5 + ")";
        }
    }
}
