/*
 * Runs HTTPS requests against the fixed ORIGIN on a three-thread pool and hands JSON or image
 * bytes back on the main thread. Each request captures the current epoch and bearer token when it
 * is issued. clear() and close() bump the epoch, so results of requests issued before them are
 * dropped instead of reaching their callbacks. Paths must pass an allow check before any
 * connection opens, redirects are refused, and response bodies are read under a size cap.
 */
package com.talbelix.preview;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

class PortalApi {
    static final String ORIGIN = "https://portal.broker.example";
    interface Callback { void done(JSONObject body, String code, int status); }
    final ExecutorService worker = Executors.newFixedThreadPool(3);
    final Handler main = new Handler(Looper.getMainLooper());
    volatile boolean closed;
    /**
     * Generation counter compared on the main thread before each callback; any increment cancels
     * delivery of results already in flight.
     */
    volatile int epoch;

    /**
     * An empty token makes send() omit the Authorization header.
     */
    volatile String token = "";
    /**
     * Requires the "/api/" prefix and rejects backslash, CR, LF and '#', so the text appended to
     * ORIGIN cannot add header lines or a fragment; "/api/x#y" fails.
     */
    static boolean safePath(String p) { return p != null && p.startsWith("/api/") && !p.contains("\\") && !p.contains("\r") && !p.contains("\n") && !p.contains("#"); }
    void call(String path, JSONObject body, Callback callback) {
        // A null body gives a null payload, which send() turns into a GET instead of a POST.
        byte[] payload = body == null ? null : body.toString().getBytes(StandardCharsets.UTF_8);
        send(path, payload, "application/json", callback);
    }

    void send(String path, byte[] body, String type, Callback callback) {
        // Epoch and token are read on the caller's thread, so a clear() after this point discards
        // the result even though the request still goes out with the old token.
        int requestEpoch = epoch;
        String requestToken = token;
        // A rejected path calls back at once on the caller's thread with status 0, without the
        // epoch or closed check.
        if (!safePath(path)) { callback.done(null, "INVALID_URL", 0); return; }
        worker.execute(() -> {
            JSONObject response = null; String code = null; int status = 0;
            HttpsURLConnection c = null;
            try {
                c = (HttpsURLConnection) new URL(ORIGIN + path).openConnection();
                c.setInstanceFollowRedirects(false); c.setConnectTimeout(10_000); c.setReadTimeout(25_000);
                c.setRequestProperty("Accept", "application/json");
                c.setRequestProperty("Origin", ORIGIN);
                c.setRequestProperty("Cache-Control", "no-store");
                c.setRequestProperty("User-Agent", "Broker-Android/1.2.15");
                if (!requestToken.isEmpty()) c.setRequestProperty("Authorization", "Bearer " + requestToken);
                if (body != null) { c.setRequestMethod("POST"); c.setRequestProperty("Content-Type", type); c.setDoOutput(true); c.setFixedLengthStreamingMode(body.length); try (OutputStream o = c.getOutputStream()) { o.write(body); } }
                status = c.getResponseCode();
                // Redirects are not followed, so any 3xx is failed here and keeps its status with
                // a null body.
                if (status >= 300 && status < 400) throw new IOException("REDIRECT_BLOCKED");
                InputStream stream = status >= 400 ? c.getErrorStream() : c.getInputStream(); if (stream == null) throw new IOException("EMPTY_RESPONSE");
                ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] buf = new byte[8192]; int n;
                // The cap is 4,194,304 bytes: with 4,190,000 bytes buffered, a further 8,192-byte
                // read gives 4,198,192 and aborts.
                try (InputStream input = stream) { while ((n = input.read(buf)) != -1) { if (out.size() + n > 4 * 1024 * 1024) throw new IOException("RESPONSE_TOO_LARGE"); out.write(buf, 0, n); } }
                // A non-JSON body throws into the catch. Error statuses keep the parsed body and
                // take their code from its "error" field, or "UNAVAILABLE" when that field is
                // absent.
                response = new JSONObject(out.toString("UTF-8")); if (status >= 400) code = response.has("error") ? LiveFeatures.TradeRejections.code(response) : "UNAVAILABLE";
            } catch (Exception e) { code = body == null ? "CONNECTION_UNAVAILABLE" : "RESULT_UNCONFIRMED"; } finally { if (c != null) c.disconnect(); } JSONObject current = response; String currentCode = code; int currentStatus = status;
            main.post(() -> { if (!closed && requestEpoch == epoch) callback.done(current, currentCode, currentStatus); });
        });
    }

    /**
     * String.matches tests the whole path, so a trailing query or suffix beyond these three shapes
     * is rejected.
     */
    static boolean safeImagePath(String path) {
        return path != null && (path.matches("/api/payment-methods/[A-Za-z0-9_-]{3,80}/image([?]field=[A-Za-z0-9_-]{3,80})?")
                || path.matches("/api/images/[a-f0-9-]{36}") || path.matches("/api/ib/post-image[?]image=[a-f0-9-]{36}"));
    }
    void image(String path, Consumer<byte[]> callback) {
        if (!safeImagePath(path)) { callback.accept(null); return; }
        int requestEpoch = epoch; String requestToken = token;
        // Any non-200 status, read error or oversize body delivers null. Paths under /api/ib/ may
        // reach 5 MiB, all others 2 MiB.
        worker.execute(() -> { byte[] result = null; HttpsURLConnection c = null; try { c = (HttpsURLConnection) new URL(ORIGIN + path).openConnection(); c.setInstanceFollowRedirects(false); c.setConnectTimeout(8_000); c.setReadTimeout(10_000); c.setRequestProperty("Authorization", "Bearer " + requestToken); if (c.getResponseCode() != 200) throw new IOException(); try (var input = c.getInputStream()) { ByteArrayOutputStream out = new ByteArrayOutputStream(); byte[] b = new byte[4096]; int n; while ((n = input.read(b)) != -1) { int limit = path.startsWith("/api/ib/") ? 5 : 2; if (out.size() + n > limit * 1024 * 1024) throw new IOException(); out.write(b, 0, n); } result = out.toByteArray(); } } catch (Exception ignored) {} finally { if (c != null) c.disconnect(); } byte[] current = result; main.post(() -> { if (!closed && requestEpoch == epoch) callback.accept(current); }); });
    }

    void clear() { epoch++; token = ""; }
    /**
     * Clearing the Handler drops results already posted but not yet run.
     */
    void close() { closed = true; epoch++; worker.shutdownNow(); main.removeCallbacksAndMessages(null); }
}
