// Stub portal: a small working replacement of the broker's client portal (PortalApi.ORIGIN,
// https://portal.broker.example), which cannot be had here. An HTTPS server on port 443 of the
// address that the portal's host name resolves to (a hosts file maps it to this machine), JSON in
// and out, state in memory. Every answer is computed from its state and the requests it got.
// This file holds the server, the bearer-token sessions, the sign-in stand-in pages, the profile
// and the update revision; the areas (Money, Trading, Agency, Messages) add their own paths.
package portalstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class PortalStub {
    public static final String HOST = "portal.broker.example";
    /** How long a session token lasts. */
    static final long SESSION_MILLIS = 8 * 60 * 60 * 1000L;

    /** A path's handler. The call carries the signed-in client for every /api path but the session exchange. */
    interface Route { Reply handle(Call call) throws Exception; }

    /** A parsed request. */
    public static final class Call {
        public final String method, path;
        public final Map<String, String> query;
        public final byte[] raw;
        public final String type;
        Client client;
        String token;
        /** The query as sent, for a name given more than once. */
        String rawQuery = "";
        private JSONObject json;

        Call(String method, String path, Map<String, String> query, byte[] raw, String type) {
            this.method = method; this.path = path; this.query = query; this.raw = raw; this.type = type == null ? "" : type;
        }

        public boolean post() { return method.equals("POST"); }

        /** The JSON body, or an empty object when there is none or it does not parse. */
        public JSONObject body() {
            if (json == null) {
                try { json = new JSONObject(new String(raw, StandardCharsets.UTF_8)); } catch (Exception e) { json = new JSONObject(); }
            }
            return json;
        }

        public String param(String name) { return query.getOrDefault(name, ""); }
    }

    /** An answer: JSON, or bytes of another type. */
    public static final class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) { this.status = status; this.body = body; this.type = type; }

        public static Reply ok(JSONObject json) { return json(200, json); }

        public static Reply json(int status, JSONObject json) {
            return new Reply(status, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
        }

        public static Reply error(int status, String code) { return json(status, PortalStub.json("error", code)); }

        public static Reply bytes(byte[] body, String type) { return new Reply(200, body, type); }

        static Reply html(int status, String page) { return new Reply(status, page.getBytes(StandardCharsets.UTF_8), "text/html; charset=utf-8"); }
    }

    final HttpsServer server;
    public final Map<String, Client> clients = new LinkedHashMap<>();
    final Map<String, Client> sessions = new HashMap<>();
    final Map<String, Long> expiries = new HashMap<>();
    /** Sign-ins begun by the app: id → challenge, and the client that the page approved. */
    final Map<String, String> challenges = new HashMap<>();
    final Map<String, Client> approved = new HashMap<>();
    final Map<String, Route> routes = new HashMap<>();
    final SecureRandom random = new SecureRandom();
    public final Money money;
    public final Trading trading;
    public final Agency agency;
    public final Messages messages;

    private PortalStub(HttpsServer server) {
        this.server = server;
        Client.seed(this);
        route("/api/mobile/session", this::session);
        route("/api/login", this::login);
        route("/api/profile", this::profile);
        route("/api/updates", call -> Reply.ok(json("revision", String.valueOf(call.client.revision))));
        money = new Money(this);
        trading = new Trading(this);
        agency = new Agency(this);
        messages = new Messages(this);
    }

    /** Starts a fresh portal on port 443 of the address that HOST resolves to. */
    public static PortalStub start() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        char[] password = System.getProperty("portal.password", "").toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("portal.keystore"))) { store.load(in, password); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(HOST), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newFixedThreadPool(4));
        PortalStub stub = new PortalStub(server);
        server.createContext("/", stub::serve);
        server.start();
        return stub;
    }

    public void stop() { server.stop(0); ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow(); }

    /** Runs the portal as its own process until it is ended. */
    public static void main(String[] args) throws Exception {
        start();
        System.out.println("stub portal on https://" + HOST);
    }

    public static long now() { return System.currentTimeMillis(); }

    /** A JSON object from alternating keys and values (Android's org.json checks its exceptions). */
    public static JSONObject json(Object... pairs) {
        try {
            JSONObject out = new JSONObject();
            for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1]);
            return out;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Adds a route; a path ending in "/*" takes every path below it. */
    void route(String path, Route route) { routes.put(path, route); }

    private void serve(HttpExchange exchange) {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            byte[] raw;
            try (InputStream in = exchange.getRequestBody()) { raw = in.readAllBytes(); }
            Call call = new Call(exchange.getRequestMethod(), uri.getPath(), parse(uri.getRawQuery()), raw,
                    exchange.getRequestHeaders().getFirst("Content-Type"));
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            call.token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            if (uri.getRawQuery() != null) call.rawQuery = uri.getRawQuery();
            synchronized (this) { reply = dispatch(call); }
        } catch (Exception e) {
            reply = Reply.error(500, "SERVER_ERROR");
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
        } catch (Exception ignored) {
        } finally {
            exchange.close();
        }
    }

    Reply dispatch(Call call) throws Exception {
        if (call.path.equals("/mobile/connect")) return connectPage(call);
        if (call.path.equals("/register")) return registerPage(call);
        if (!call.path.startsWith("/api/")) return Reply.error(404, "NOT_FOUND");
        Route route = routes.get(call.path);
        for (int slash = call.path.lastIndexOf('/'); route == null && slash > 0; slash = call.path.lastIndexOf('/', slash - 1)) {
            route = routes.get(call.path.substring(0, slash) + "/*");
        }
        if (route == null) return Reply.error(404, "NOT_FOUND");
        if (!call.path.equals("/api/mobile/session")) {
            call.client = sessions.get(call.token);
            Long expires = expiries.get(call.token);
            if (call.client == null || expires == null || expires <= now()) return Reply.error(401, "UNAUTHORIZED");
        }
        return route.handle(call);
    }

    static Map<String, String> parse(String raw) {
        Map<String, String> out = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
            out.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return out;
    }

    static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The sign-in page: the person picks a demo client, and submitting approves the app's pending sign-in. */
    Reply connectPage(Call call) {
        Map<String, String> form = call.post() ? parse(new String(call.raw, StandardCharsets.UTF_8)) : call.query;
        String id = form.getOrDefault("id", ""), challenge = form.getOrDefault("challenge", "");
        if (!id.matches("[a-f0-9-]{36}") || !challenge.matches("[A-Za-z0-9_-]{43}")) return Reply.html(400, "<p>Invalid sign-in link.</p>");
        if (!call.post()) {
            StringBuilder page = new StringBuilder("<form method=\"post\" action=\"/mobile/connect\"><input type=\"hidden\" name=\"id\" value=\"")
                    .append(id).append("\"><input type=\"hidden\" name=\"challenge\" value=\"").append(challenge).append("\"><select name=\"client\">");
            for (Client client : clients.values()) page.append("<option value=\"").append(escape(client.email)).append("\">").append(escape(client.name())).append("</option>");
            return Reply.html(200, page.append("</select><button>Sign in</button></form>").toString());
        }
        Client client = byEmail(form.getOrDefault("client", ""));
        if (client == null) return Reply.html(403, "<p>Unknown client.</p>");
        challenges.put(id, challenge);
        approved.put(id, client);
        return Reply.html(200, "<p>Signed in. Return to the app.</p>");
    }

    /** The create-account page: a new client is made from the form, then signed in as on the sign-in page that "next" names. */
    Reply registerPage(Call call) {
        Map<String, String> form = call.post() ? parse(new String(call.raw, StandardCharsets.UTF_8)) : call.query;
        String next = form.getOrDefault("next", "");
        if (!next.startsWith("/mobile/connect?")) return Reply.html(400, "<p>Invalid link.</p>");
        if (!call.post()) {
            return Reply.html(200, "<form method=\"post\" action=\"/register\"><input type=\"hidden\" name=\"next\" value=\"" + escape(next)
                    + "\"><input name=\"firstName\"><input name=\"lastName\"><input name=\"email\"><input name=\"phone\"><button>Create account</button></form>");
        }
        String email = form.getOrDefault("email", "").trim();
        if (form.getOrDefault("firstName", "").trim().length() < 2 || form.getOrDefault("lastName", "").trim().length() < 2
                || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || byEmail(email) != null) return Reply.html(400, "<p>Check your details.</p>");
        Client client = Client.add(this, form.get("firstName").trim(), form.get("lastName").trim(), email, form.getOrDefault("phone", "").trim(), false);
        Map<String, String> link = parse(next.substring(next.indexOf('?') + 1));
        link.put("client", client.email);
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : link.entrySet()) body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
        return connectPage(new Call("POST", "/mobile/connect", Map.of(), body.toString().getBytes(StandardCharsets.UTF_8), ""));
    }

    public Client byEmail(String email) {
        for (Client client : clients.values()) if (client.email.equalsIgnoreCase(email)) return client;
        return null;
    }

    /** The app's exchange of an approved sign-in for a session token, checked against the PKCE challenge. */
    Reply session(Call call) throws Exception {
        JSONObject body = call.body();
        if (!"exchange".equals(body.optString("action"))) return Reply.error(400, "INVALID_REQUEST");
        String id = body.optString("id");
        if (!approved.containsKey(id)) return Reply.error(409, "LOGIN_PENDING");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.optString("verifier").getBytes(StandardCharsets.US_ASCII));
        if (!Base64.getUrlEncoder().withoutPadding().encodeToString(digest).equals(challenges.get(id))) return Reply.error(403, "INVALID_VERIFIER");
        Client client = approved.remove(id);
        challenges.remove(id);
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b));
        long expires = now() + SESSION_MILLIS;
        sessions.put(token.toString(), client);
        expiries.put(token.toString(), expires);
        return Reply.ok(json("token", token.toString(), "expires", expires));
    }

    /** Ends every session at once, as the portal does when they time out. */
    public synchronized void expireSessions() { expiries.replaceAll((token, expires) -> 0L); }

    Reply login(Call call) {
        if (!"logout".equals(call.body().optString("action"))) return Reply.error(400, "INVALID_REQUEST");
        sessions.remove(call.token);
        expiries.remove(call.token);
        return Reply.ok(json("ok", true));
    }

    Reply profile(Call call) throws Exception {
        Client client = call.client;
        if (!call.post()) return Reply.ok(client.profile());
        JSONObject body = call.body();
        if (body.optInt("version") != client.version) return Reply.error(409, "PROFILE_VERSION_CONFLICT");
        String first = body.optString("firstName").trim(), last = body.optString("lastName").trim();
        String email = body.optString("email").trim(), phone = body.optString("phone").trim();
        String language = body.optString("preferredLanguage", client.language);
        if (first.length() < 2 || last.length() < 2 || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
                || !phone.matches("\\+?[0-9 ]{6,20}") || !(language.equals("ar") || language.equals("en"))) return Reply.error(400, "INVALID_PROFILE");
        boolean contact = !email.equalsIgnoreCase(client.email) || !phone.equals(client.phone);
        if (contact && !client.password.equals(body.optString("currentPassword"))) return Reply.error(403, "PASSWORD_REQUIRED");
        Client other = byEmail(email);
        if (other != null && other != client) return Reply.error(409, "EMAIL_TAKEN");
        client.firstName = first; client.lastName = last; client.email = email; client.phone = phone; client.language = language;
        client.version++;
        client.touch();
        return Reply.ok(client.profile());
    }
}
