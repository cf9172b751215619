// Stub portal: the Messages area's paths: the client's notifications (pages of 50, marking read),
// support tickets and their replies, the phone-push config and device subscriptions, and the
// economic calendar. The calendar source cannot be had: `calendar` is a plain in-memory stand-in
// of it, a few high-impact events made here and dated relative to the stub's start, some past and
// some ahead.
package portalstub;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import portalstub.PortalStub.Call;
import portalstub.PortalStub.Reply;

public final class Messages {
    static final int PAGE = 50;
    static final long HOUR = 3_600_000L;
    /** The categories that the app's support form offers. */
    static final Set<String> CATEGORIES = Set.of("deposit", "withdrawal", "website", "news", "ib", "other");
    final PortalStub stub;
    /** Each client's support tickets (by client id), newest last. */
    public final Map<String, List<JSONObject>> tickets = new HashMap<>();
    /** Devices subscribed to phone push: token → client id (a device belongs to its latest client). */
    public final Map<String, String> devices = new HashMap<>();
    /** The portal's Firebase project as the app's config check wants it. */
    public final JSONObject firebase = PortalStub.json("appId", "1:240715830262:android:5d1f0e9a7c3b2a64",
            "projectId", "als-portal-stub", "senderId", "240715830262", "apiKey", "AIzaStubPortalKeyForTestsOnly_000000000");
    /** Stand-in of the economic calendar source: high-impact events, dated in the source's own offset. */
    public final List<JSONObject> calendar = new ArrayList<>();

    Messages(PortalStub stub) {
        this.stub = stub;
        stub.route("/api/notifications", this::notifications);
        stub.route("/api/support", this::support);
        stub.route("/api/support/read", this::read);
        stub.route("/api/mobile/config", call -> Reply.ok(PortalStub.json("firebase", firebase)));
        stub.route("/api/push/native", this::push);
        // The stand-in source is always reachable, so what it serves is never stale.
        stub.route("/api/economic-calendar", call -> Reply.ok(PortalStub.json("events", new JSONArray(calendar), "stale", false)));
        long start = PortalStub.now() / HOUR * HOUR;
        event(start, -30, "USD", "Non-Farm Payrolls", "الوظائف غير الزراعية", "151K", "170K");
        event(start, -3, "EUR", "ECB Interest Rate Decision", "قرار الفائدة من البنك المركزي الأوروبي", "2.50%", "2.25%");
        event(start, 2, "USD", "CPI m/m", "مؤشر أسعار المستهلك الشهري", "0.3%", "0.2%");
        event(start, 26, "GBP", "BoE Official Bank Rate", "سعر الفائدة من بنك إنجلترا", "4.50%", "4.25%");
        event(start, 50, "TRY", "CBRT Interest Rate Decision", "قرار الفائدة من البنك المركزي التركي", "42.50%", "40.00%");
        seed();
    }

    /** Seeds each client's messages: earlier request updates for the partner, an announcement for all, a replied ticket for the plain client. */
    void seed() {
        for (Client client : stub.clients.values()) {
            if (client.partner) {
                for (int i = 60; i > 0; i--) {
                    boolean deposit = i % 2 == 0;
                    JSONObject note = client.notify("request", (deposit ? "Deposit completed #" : "Withdrawal received #") + i,
                            (deposit ? "اكتمل الإيداع رقم " : "تم استلام طلب السحب رقم ") + i, deposit ? "Your deposit was credited to your wallet." : "Your withdrawal request is under review.",
                            deposit ? "أضيف الإيداع إلى محفظتك." : "طلب السحب قيد المراجعة.", "/requests");
                    put(note, "at", Instant.ofEpochMilli(PortalStub.now() - i * 6 * HOUR).toString());
                }
            }
            client.notify("announcement", "Holiday trading hours", "مواعيد التداول في العطلة",
                    "Markets close early on Friday at 21:00 Istanbul time. Pending orders stay in place.",
                    "تغلق الأسواق مبكرًا يوم الجمعة الساعة 21:00 بتوقيت إسطنبول. تبقى الأوامر المعلقة كما هي.", "/announcements?id=holiday-hours");
            if (!client.partner) {
                JSONObject ticket = open(client, UUID.randomUUID().toString(), "deposit", client.phone, "My bank transfer has not shown up in my wallet yet.");
                put(ticket, "created_at", Instant.ofEpochMilli(PortalStub.now() - 72 * HOUR).toString());
                reply(client, ticket, "We found your transfer and credited it to your wallet. Thank you for your patience.");
            }
        }
    }

    /** Sets a value (Android's org.json checks its exceptions). */
    static void put(JSONObject object, String key, Object value) {
        try { object.put(key, value); } catch (JSONException e) { throw new IllegalArgumentException(e); }
    }

    /** A calendar event the given hours from the start hour. */
    void event(long start, int hours, String currency, String english, String arabic, String previous, String forecast) {
        String date = DateTimeFormatter.ISO_OFFSET_DATE_TIME.format(OffsetDateTime.ofInstant(Instant.ofEpochMilli(start + hours * HOUR), ZoneOffset.ofHours(-5)));
        calendar.add(PortalStub.json("date", date, "currency", currency, "impact", "High", "title", arabic, "originalTitle", english,
                "previous", previous, "forecast", forecast));
    }

    /** The client's notifications, newest first. */
    static List<JSONObject> newest(Client client) {
        List<JSONObject> out = new ArrayList<>(client.notifications);
        Collections.reverse(out);
        out.sort(Comparator.comparing((JSONObject note) -> Instant.parse(note.optString("at"))).reversed());
        return out;
    }

    static int unread(Client client) {
        int count = 0;
        for (JSONObject note : client.notifications) if (note.optBoolean("unread")) count++;
        return count;
    }

    /** GET: a page of 50 (page 0 without ?page=) with the total and unread count; POST {ids}: marks them read. */
    Reply notifications(Call call) throws Exception {
        Client client = call.client;
        if (call.post()) {
            JSONArray ids = call.body().optJSONArray("ids");
            if (ids == null || ids.length() == 0) return Reply.error(400, "INVALID_REQUEST");
            Set<String> read = new HashSet<>();
            for (int i = 0; i < ids.length(); i++) read.add(ids.optString(i));
            for (JSONObject note : client.notifications) if (read.contains(note.optString("id"))) note.put("unread", false);
            return Reply.ok(PortalStub.json("ok", true, "unread", unread(client)));
        }
        String raw = call.param("page");
        if (!raw.isEmpty() && !raw.matches("[0-9]{1,6}")) return Reply.error(400, "INVALID_REQUEST");
        int page = raw.isEmpty() ? 0 : Integer.parseInt(raw);
        List<JSONObject> all = newest(client);
        JSONArray items = new JSONArray();
        for (int i = page * PAGE; i < Math.min(all.size(), (page + 1) * PAGE); i++) items.put(all.get(i));
        return Reply.ok(PortalStub.json("items", items, "page", page, "total", all.size(), "unread", unread(client)));
    }

    List<JSONObject> tickets(Client client) { return tickets.computeIfAbsent(client.id, id -> new ArrayList<>()); }

    JSONObject open(Client client, String id, String category, String phone, String message) {
        List<JSONObject> own = tickets(client);
        JSONObject ticket = PortalStub.json("id", id, "reference", String.format("SUP-%05d", 1000 + own.size() + 1), "category", category,
                "status", "open", "phone", phone, "message", message, "reply_version", 0, "customer_read_reply_version", 0,
                "created_at", Instant.ofEpochMilli(PortalStub.now()).toString());
        own.add(ticket);
        client.touch();
        return ticket;
    }

    /** Support's answer to a ticket: a new reply version, and a notification that opens the ticket. */
    void reply(Client client, JSONObject ticket, String text) {
        put(ticket, "reply", text);
        put(ticket, "reply_version", ticket.optInt("reply_version") + 1);
        put(ticket, "status", "resolved");
        String reference = ticket.optString("reference");
        client.notify("support", "Support replied to " + reference, "ردّ الدعم على البلاغ " + reference, text, text,
                "/support?ticket=" + ticket.optString("id"));
    }

    /** GET: the client's tickets, newest first; POST: a new ticket, at most 3 in two hours (a repeated id returns its ticket). */
    Reply support(Call call) {
        List<JSONObject> own = tickets(call.client);
        if (!call.post()) {
            JSONArray out = new JSONArray();
            for (int i = own.size() - 1; i >= 0; i--) out.put(own.get(i));
            return Reply.ok(PortalStub.json("tickets", out));
        }
        JSONObject body = call.body();
        String id = body.optString("id"), category = body.optString("category");
        String phone = body.optString("phone").trim(), message = body.optString("message").trim();
        for (JSONObject ticket : own) if (ticket.optString("id").equals(id)) return Reply.ok(PortalStub.json("ticket", ticket));
        if (!id.matches("[a-f0-9-]{36}") || !CATEGORIES.contains(category) || message.length() < 5 || message.length() > 2000
                || !(phone.isEmpty() || phone.matches("\\+?[0-9 ]{6,20}"))) return Reply.error(400, "INVALID_REQUEST");
        int recent = 0;
        for (JSONObject ticket : own) if (PortalStub.now() - Instant.parse(ticket.optString("created_at")).toEpochMilli() < 2 * HOUR) recent++;
        if (recent >= 3) return Reply.error(429, "SUPPORT_LIMIT");
        return Reply.ok(PortalStub.json("ticket", open(call.client, id, category, phone, message)));
    }

    /** The client has read a ticket's reply up to replyVersion; the reply's notifications are read with it. */
    Reply read(Call call) throws Exception {
        JSONObject body = call.body(), ticket = null;
        for (JSONObject own : tickets(call.client)) if (own.optString("id").equals(body.optString("id"))) ticket = own;
        if (ticket == null) return Reply.error(404, "NOT_FOUND");
        int version = body.optInt("replyVersion", -1);
        if (version < 1 || version > ticket.optInt("reply_version")) return Reply.error(400, "INVALID_REQUEST");
        ticket.put("customer_read_reply_version", Math.max(version, ticket.optInt("customer_read_reply_version")));
        if (version == ticket.optInt("reply_version")) {
            for (JSONObject note : call.client.notifications) {
                if (note.optString("href").equals("/support?ticket=" + ticket.optString("id"))) note.put("unread", false);
            }
        }
        return Reply.ok(PortalStub.json("ok", true));
    }

    /** A device's push token subscribed for the signed-in client. */
    Reply push(Call call) {
        JSONObject body = call.body();
        String token = body.optString("token");
        if (!"subscribe".equals(body.optString("action")) || !token.matches("[A-Za-z0-9:_-]{20,4096}")) return Reply.error(400, "INVALID_REQUEST");
        devices.put(token, call.client.id);
        return Reply.ok(PortalStub.json("ok", true));
    }
}
