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

/**
 * Glue between PreviewActivity and the portal API. It caches JSON per key, runs the main-thread
 * poll loops and handles the sign-in and session lifecycle. All fields are touched on the main
 * looper only.
 */
final class LiveFeatures {
    static final String[] ORDER_NAMES = {
        "Buy · Market", "Sell · Market", "Buy Limit", "Sell Limit",
        "Buy Stop", "Sell Stop", "Buy Stop Limit", "Sell Stop Limit"
    };

    final PreviewActivity a;
    final PreviewState s;
    final PortalApi api;
    final SessionVault vault;
    /**
     * A key is in at most one of cache or failures. A failed key is not loaded again by get()
     * until its path changes or the data is reset. refreshKey() still retries it.
     */
    final Map<String, JSONObject> cache = new HashMap<>();
    final Map<String, String> failures = new HashMap<>();
    final Map<String, String> paths = new HashMap<>();
    final Set<String> loading = new HashSet<>();
    final Handler timer = new Handler(Looper.getMainLooper());
    String notice = "";
    boolean active;
    boolean busy;
    boolean exchanging;
    boolean imageBusy;
    int receiptSequence;
    long lastPoll;
    String pickedKey = "";
    String pickedPurpose = "";
    String cameraPath = "";
    final CustomerVolume customerVolume;
    final PhoneParity parity;
    String updateRevision = "";
    boolean revisionBusy;
    long lastRevisionCheck;
    long revisionDelay = 2_500L;

    JSONObject chosen = new JSONObject();
    String accountId = "";
    String postId = "";
    int selectedOrderType;
    int marketFirst;
    int walletScrollY;
    final Map<String, TextView[]> marketLabels = new HashMap<>();
    final Map<String, MarketSparkline> marketCharts = new HashMap<>();
    TextView marketStatus;
    EditText searchInput;
    LinearLayout searchResults;
    TextView searchStatus;
    final LinkedHashMap<String, ArrayList<Double>> priceSamples = new LinkedHashMap<>();
    long quoteReceivedAt;
    AlertDialog inputDialog;
    boolean pushRegisteredThisSession;
    boolean pushPromptShowing;
    long lastNewsRefresh;
    IntSupplier appearanceHour = () -> Calendar.getInstance()
        .get(Calendar.HOUR_OF_DAY);
    /**
     * Re-posts itself every 15 s while active, so a time-based dark mode can flip without user
     * input.
     */
    final Runnable appearanceTick = new Runnable() {
        @Override public void run() {
            if (!active) return;
            syncAppearance();
            timer.postDelayed(this, 15000L);
        }
    };
    /**
     * Main loop. It re-posts itself every 1.2 s on trade or markets and every 2.5 s elsewhere. It
     * stops only when inactive, and even a busy tick still schedules the next one.
     */
    final Runnable poll = new Runnable() {
        @Override public void run() {
            if (!active) return;
            if (!vault.get("pending").isEmpty()) exchange();
            if (!api.token.isEmpty() && !busy) {
                pollUpdates();
                String screen = s.screen;
                if (screen.equals("news")) dataChanged("news-clock");
                // Price bars refresh at most every 30 s, and economic news at most hourly
                // (3,600,000 ms), however often the loop ticks.
                if (screen.equals("trade") && System.currentTimeMillis() - parity.lastBars > 30_000L) {
                    parity.lastBars = System.currentTimeMillis();
                    refreshKey("price-bars");
                }
                if (screen.equals("news") && System.currentTimeMillis() - lastNewsRefresh >= 3_600_000L) {
                    lastNewsRefresh = System.currentTimeMillis();
                    refreshKey("economic-news");
                }
                if (screen.equals("trade") || screen.equals("markets")
                    || screen.equals("positions") || screen.equals("pending-orders")) refreshKey("terminal");
                // The slower group runs at most every 12 s. resume() zeroes lastPoll so it runs on
                // the first tick.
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
            timer.postDelayed(this, s.screen.equals("trade") || s.screen.equals("markets") ? 1_200 : 2_500);
        }
    };

    LiveFeatures(PreviewActivity activity, PortalApi api, SessionVault vault) {
        this.a = activity;
        this.s = activity.state;
        this.api = api;
        this.vault = vault;
        this.customerVolume = new CustomerVolume(api, timer, () -> dataChanged("volume"));
        this.parity = new PhoneParity(this);
    }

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

    void redraw() {
        if (!a.isFinishing() && !a.isDestroyed()) a.render(false);
    }

    String t(String ar, String en) {
        return a.t(ar, en);
    }

    String v(String key, String fallback) {
        return s.value(key, fallback);
    }

    void start(Bundle saved) {
        api.token = vault.get("session");
        s.positions.clear();
        s.pending.clear();
        s.walletCents = 0L;
        s.unread = 0;
        s.signedIn = !api.token.isEmpty();
        if (saved == null) {
            s.arabic = a.getPreferences(Context.MODE_PRIVATE).getBoolean("arabic", false);
            s.dark = a.getPreferences(Context.MODE_PRIVATE).getBoolean("dark", true);
            s.screen = s.signedIn ? "home" : "welcome";
        } else {
            pickedKey = saved.getString("captureKey", "");
            pickedPurpose = saved.getString("capturePurpose", "");
            cameraPath = saved.getString("capturePath", "");
        }
        // The appearance policy overrides the saved dark flag except in capture mode.
        if (!a.captureMode) s.dark = AppearancePolicy.dark(appearanceMode(), appearanceHour.getAsInt());
        if (!vault.get("mutation").isEmpty()) notice = t(
            "يوجد طلب سابق بانتظار تأكيد النتيجة. راجع طلباتي قبل تكراره.",
            "A previous request awaits confirmation. Check My requests before repeating it.");
        String stored = a.getPreferences(Context.MODE_PRIVATE).getString("favorites", "");
        // Favorites are stored as one '|'-joined string. An empty string means none rather than
        // one empty entry.
        if (!stored.isEmpty()) s.favorites.addAll(Arrays.asList(stored.split("\\|")));
    }

    void saveCapture(Bundle saved) {
        saved.putString("captureKey", pickedKey);
        saved.putString("capturePurpose", pickedPurpose);
        saved.putString("capturePath", cameraPath);
    }

    void resume() {
        openNotificationIntent();
        active = true;
        // Removing before posting keeps a single copy of each loop when resume() runs more than
        // once.
        timer.removeCallbacks(appearanceTick);
        timer.post(appearanceTick);
        customerVolume.setActive(s.screen.equals("home"));
        lastPoll = 0;
        refreshAgency();
        timer.removeCallbacks(poll);
        timer.post(poll);
    }

    void pollUpdates() {
        long now = System.currentTimeMillis();
        // Backoff on failure doubles the delay up to 30 s: 2.5, 5, 10, 20, 30, 30 s. Any success
        // resets it to 2.5 s.
        if (revisionBusy || now - lastRevisionCheck < revisionDelay) return;
        revisionBusy = true;
        lastRevisionCheck = now;
        String token = api.token;
        api.call("/api/updates", null, (json, error, code) -> {
            revisionBusy = false;
            // Drops replies that belong to a session that has since signed out or changed.
            if (!token.equals(api.token)) return;
            if (error != null) {
                revisionDelay = Math.min(30_000L, revisionDelay * 2);
                return;
            }
            revisionDelay = 2_500L;
            String revision = json.optString("revision");
            // The first revision seen is only recorded. Reloads start from the second differing
            // revision, so a fresh session does not refetch everything.
            boolean changed = !updateRevision.isEmpty() && !updateRevision.equals(revision);
            updateRevision = revision;
            if (!changed) return;
            for (String key : new String[]{"profile", "lab", "notifications", "notification-list",
                "trading", "ib", "ib-dashboard", "ib-account", "ib-balance", "community",
                "ib-posts", "ib-transfers", "ib-funds", "support", "crypto"}) refreshKey(key);
        });
    }

    void refreshAgency() {
        if (api.token.isEmpty()) return;
        for (String key : new String[]{"ib", "ib-dashboard", "ib-account", "ib-balance"}) refreshKey(key);
    }

    void openNotificationIntent() {
        Uri uri = a.getIntent().getData();
        if (uri == null || api.token.isEmpty()) return;
        String path = uri.getPath();
        // Only an https link to this exact host with no explicit port is honoured.
        if (!"https".equals(uri.getScheme()) || !"portal.broker.example".equals(uri.getHost()) || uri.getPort() != -1) return;
        String screen = path.equals("/news") ? "news"
            : path.equals("/kyc") ? "verification"
            : path.equals("/ib") ? "ib-hub"
            : path.equals("/agency") ? "ib-feed"
            : path.equals("/support") ? "support"
            : path.equals("/requests") ? "requests"
            : path.equals("/announcements") ? "notifications" : "";
        // Clears the link so a later resume() does not navigate to it again.
        a.getIntent().setData(null);
        if (!screen.isEmpty()) go(screen);
    }

    void pause() {
        customerVolume.setActive(false);
        active = false;
        timer.removeCallbacks(poll);
        timer.removeCallbacks(appearanceTick);
    }

    void destroy() {
        customerVolume.reset();
        if (inputDialog != null) inputDialog.dismiss();
        active = false;
        timer.removeCallbacksAndMessages(null);
        api.close();
    }

    /**
     * Returns true when the back press was consumed. On step 0 of deposit or withdraw, it goes
     * back from the chosen method to the method list.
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

    void enter() {
        customerVolume.setActive(s.screen.equals("home"));
        if (s.screen.equals("home") && customerVolume.requested) customerVolume.refresh();
        // The profile password field is dropped whenever the user enters another screen.
        if (!s.screen.equals("profile")) s.fields.remove("profile-password");
        notice = "";
        s.step = 0;
        if (s.screen.equals("deposit") || s.screen.equals("withdraw")) {
            put("payment-picked", "");
        }
    }

    /**
     * Priority: a pending notice first, then signed-out, then busy, then the default banner.
     */
    String status() {
        if (!notice.isEmpty()) return notice;
        if (api.token.isEmpty()) return t("اتصال آمن بحسابك", "Secure access to your account");
        if (busy) return t("جارٍ تأكيد الطلب…", "Confirming request…");
        return t("بوابة العميل · اتصال مشفّر", "CLIENT PORTAL · ENCRYPTED CONNECTION");
    }

    JSONObject get(String key, String path) {
        if (key.equals("volume")) {
            paths.put(key, path);
            return customerVolume.get();
        }
        // A new path for a key invalidates its cached data, failure and in-flight mark, so the
        // next check loads the new path.
        String previous = paths.put(key, path);
        if (previous != null && !previous.equals(path)) {
            cache.remove(key);
            failures.remove(key);
            loading.remove(key);
        }
        if (!cache.containsKey(key) && !loading.contains(key) && !failures.containsKey(key)) load(key, path);
        // Returns an empty object while loading or after a failure. Callers must treat missing
        // fields as not yet known.
        return cache.getOrDefault(key, new JSONObject());
    }

    void load(String key, String path) {
        if (key.equals("volume")) {
            customerVolume.refresh();
            return;
        }
        if (loading.contains(key) || api.token.isEmpty()) return;
        loading.add(key);
        api.call(path, null, (json, error, code) -> {
            // Ignores a reply whose path was replaced meanwhile. get() already cleared the loading
            // mark for that key.
            if (!path.equals(paths.get(key))) return;
            loading.remove(key);
            // A 401 ends the session instead of being stored as a failure.
            if (code == 401) expired();
            else {
                if (error != null) failures.put(key, error);
                else {
                    cache.put(key, json);
                    failures.remove(key);
                    if (key.equals("profile")) {
                        String language = LiveModel.obj(json, "profile").optString("preferredLanguage");
                        // The server language applies only when it is exactly "ar" or "en".
                        if (language.equals("ar") || language.equals("en")) s.arabic = language.equals("ar");
                    }
                    if (key.equals("notifications")) s.unread = json.optInt("unread");
                    if (key.equals("terminal")) rememberQuotes(json);
                }
                dataChanged(key);
                if (key.equals("profile")) maybePromptPush();
            }
        });
    }

    void refreshKey(String key) {
        String source = paths.get(key);
        if (source != null) load(key, source);
    }

    /**
     * Clears every per-account value, so the next account starts with no stale data or pending
     * loads.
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

    void expired() {
        // Push is marked disabled because the session it was registered with is gone.
        a.getSharedPreferences("als_native_push", Context.MODE_PRIVATE)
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

    void beginLogin(boolean registration) {
        try {
            // PKCE-style pair. 32 random bytes give a 43-character base64url verifier. Its SHA-256
            // digest, also base64url, gives a 43-character challenge. Only the challenge leaves
            // the device in the URL.
            byte[] random = new byte[32];
            new SecureRandom().nextBytes(random);
            String verifier = Base64.encodeToString(random, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            String challenge = Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
            String id = UUID.randomUUID().toString();
            // The pending login stays valid for 600,000 ms (10 minutes). exchange() discards it
            // after that.
            vault.put("pending", LiveModel.json("id", id, "verifier", verifier,
                "until", System.currentTimeMillis() + 600_000L).toString());
            String target = "/mobile/connect?id=" + id + "&challenge=" + challenge;
            String path = registration ? "/register?next=" + Uri.encode(target) : target;
            a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://portal.broker.example" + path)));
        } catch (Exception e) {
            notice = t("تعذّر فتح نافذة الدخول الآمنة.", "Could not open secure sign-in.");
            redraw();
        }
    }

    void exchange() {
        // The poll loop calls this on every tick, so this flag keeps the exchange request to one
        // at a time.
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
                (json, error, code) -> {
                    exchanging = false;
                    // A reply is kept only if its token is exactly 64 lowercase hex characters.
                    // Otherwise pending stays and the next tick retries until it expires.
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
            // An unreadable pending record is discarded rather than retried.
            exchanging = false;
            vault.put("pending", null);
        }
    }

    void signOut() {
        // Local session data is cleared only after the server confirms logout. On error the user
        // stays signed in.
        if (busy) return;
        confirm(t("تسجيل الخروج", "Sign out"),
            t("هل تريد تسجيل الخروج من التطبيق؟", "Sign out of the app?"), () -> {
                busy = true;
                api.call("/api/login", LiveModel.json("action", "logout"), (json, error, code) -> {
                    busy = false;
                    if (error != null) showError(error);
                    else {
                        a.getSharedPreferences("als_native_push", Context.MODE_PRIVATE)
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

    void showError(String value) {
        notice = message(value);
        dialog()
            .setTitle(t("تعذّر إكمال الطلب", "Request not completed"))
            .setMessage(notice)
            .setPositiveButton(t("فهمت", "OK"), null)
            .show();
        redraw();
    }

}
