// Stub portal: the agency (IB) area. A client's IB application; a partner's agency: its dashboard
// (default commission, linked client accounts and their tiers, volume reports), its agency account
// (balance, credentials, history), its posts with images, account link requests and agency funds;
// and the partner insights that clients join through a referral link.
// The trading server cannot be had, so each agency keeps plain in-memory stand-ins of what it needs
// from it: the linked client accounts (whether each is flat, their closed deals), the agency
// account's records. Agency funds to an account credit the partner's own account in Trading.
package portalstub;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import portalstub.PortalStub.Call;
import portalstub.PortalStub.Reply;

public final class Agency {
    static final List<Integer> TIERS = List.of(5, 10, 15, 20);
    static final String[] SYMBOLS = {"EURUSD", "XAUUSD", "US30"};
    /** A small chart-coloured PNG, the seeded post's illustration. */
    static final String SEED_IMAGE = "iVBORw0KGgoAAAANSUhEUgAAAAQAAAADCAIAAAA7ljmRAAAAEElEQVR4nGM4sSAKjhhwcgCgshUZSUOuDAAAAABJRU5ErkJggg==";

    /** A partner's agency. */
    public static final class Office {
        public final Client partner;
        public final String code, agentLogin, server = "Northbridge-Live", password;
        public int tier = 10, version = 1;
        /** Linked client accounts: login, name, tier, commission_selected. */
        public final List<JSONObject> members = new ArrayList<>();
        /** Logins of linked accounts that have open positions or pending orders. */
        public final Set<String> open = new HashSet<>();
        /** The linked accounts' closed deals: login, symbol, hundredths of a lot, time in seconds. */
        final List<JSONObject> deals = new ArrayList<>();
        /** The agency account's records, oldest first: ticket, time in seconds, signed cents, comment, activity. */
        public final List<JSONObject> records = new ArrayList<>();
        /** Own posts, oldest first. */
        public final List<JSONObject> posts = new ArrayList<>();
        /** Account link requests, oldest first: id, login, status, reason. */
        public final List<JSONObject> transfers = new ArrayList<>();
        public final Map<String, Report> reports = new LinkedHashMap<>();
        public Report report;

        Office(Client partner, String code, String agentLogin, String password) {
            this.partner = partner; this.code = code; this.agentLogin = agentLogin; this.password = password;
        }

        public long balance() {
            long sum = 0;
            for (JSONObject record : records) sum += record.optLong("cents");
            return sum;
        }

        public JSONObject member(String login) {
            for (JSONObject member : members) if (member.optString("login").equals(login)) return member;
            return null;
        }


        public JSONObject post(String id) {
            for (JSONObject post : posts) if (post.optString("id").equals(id)) return post;
            return null;
        }
    }

    /** A volume report over [from, to) in seconds; it completes after a few polls. */
    public static final class Report {
        public final JSONObject json;
        final long from, to;
        int polls = 2;

        Report(JSONObject json, long from, long to) { this.json = json; this.from = from; this.to = to; }
    }

    /** A client's request to join an agency's insights. */
    public static final class Join {
        public final Client client;
        public final Office office;
        public String status = "pending";

        Join(Client client, Office office) { this.client = client; this.office = office; }
    }

    /** A post image: its owner, the post it was sent for, its type and bytes. */
    public record Image(Office office, String post, String type, byte[] bytes) {}

    final PortalStub stub;
    final Map<Client, Office> offices = new LinkedHashMap<>();
    /** IB applications: status, reference, rejection_reason. */
    public final Map<Client, JSONObject> applications = new LinkedHashMap<>();
    public final List<Join> joins = new ArrayList<>();
    public final Map<String, Image> images = new LinkedHashMap<>();
    /** Agency funds transfers by the app's id, with the agency that sent them. */
    final Map<String, JSONObject> funds = new LinkedHashMap<>();
    final Map<String, Office> fundsOffice = new LinkedHashMap<>();
    int references = 1040, tickets = 9_100_000;

    Agency(PortalStub stub) {
        this.stub = stub;
        for (Client client : stub.clients.values()) if (client.partner) seed(client);
        stub.route("/api/ib", this::application);
        stub.route("/api/ib/balance-summary", this::summary);
        stub.route("/api/ib/dashboard", this::dashboard);
        stub.route("/api/ib/account", this::account);
        stub.route("/api/ib/community", this::community);
        stub.route("/api/ib/posts", this::posts);
        stub.route("/api/ib/post-image", this::postImage);
        stub.route("/api/ib/transfers", this::transfers);
        stub.route("/api/ib/funds", this::funds);
        stub.route("/api/ib/tier", this::tier);
        stub.route("/api/ib/defaults", this::defaults);
    }

    /** An approved agency with linked accounts (one of them not flat), their deals, commissions and two posts. */
    void seed(Client partner) {
        int n = 4101 + offices.size();
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 12; i++) password.append("abcdefghjkmnpqrstuvwxyzABCDEFGHJKLMNPQRSTUVWXYZ23456789".charAt(stub.random.nextInt(55)));
        Office office = new Office(partner, "NW" + n, "700" + n, password.toString());
        offices.put(partner, office);
        applications.put(partner, PortalStub.json("status", "approved", "reference", "IB-" + references++, "rejection_reason", ""));
        String[][] members = {{"5100101", "Karim Aziz"}, {"5100102", "Karim Aziz"}, {"5100203", "Huda Mansour"}};
        long now = PortalStub.now() / 1000;
        for (int i = 0; i < members.length; i++) {
            office.members.add(PortalStub.json("login", members[i][0], "name", members[i][1], "tier", 10, "commission_selected", i == 2 ? 0 : 1));
            for (int k = 0; k < 60; k++) {
                office.deals.add(PortalStub.json("login", members[i][0], "symbol", SYMBOLS[(k + i) % 3], "lots", 10 * (1 + (k * 7 + i) % 10), "time", now - 3600 - k * 8 * 3600L));
            }
        }
        office.open.add("5100102");
        for (int k = 179; k >= 0; k--) {
            entry(office, now - 1800 - k * 6 * 3600L, 300 + (k * 53) % 700, "Commission #" + members[k % 3][0], "Commission", "عمولة", "in");
        }
        post(office, "Gold holds above its support", "Buyers defended the zone twice this week; a close below it would change the picture.", "XAUUSD", "analysis", "");
        String image = UUID.randomUUID().toString();
        post(office, "EURUSD: range ahead of inflation data", "Sell near the top of the range with a tight stop; wait for the release before adding.", "EURUSD", "recommendation", image);
        images.put(image, new Image(office, office.posts.get(1).optString("id"), "image/png", java.util.Base64.getDecoder().decode(SEED_IMAGE)));
    }

    void entry(Office office, long time, long cents, String comment, String labelEn, String labelAr, String direction) {
        office.records.add(PortalStub.json("ticket", String.valueOf(tickets++), "time", time, "cents", cents, "comment", comment,
                "activity", PortalStub.json("labelEn", labelEn, "labelAr", labelAr, "direction", direction)));
    }

    void post(Office office, String title, String body, String symbol, String kind, String image) {
        office.posts.add(PortalStub.json("id", UUID.randomUUID().toString(), "kind", kind, "title", title, "body", body, "symbol", symbol,
                "image_id", image, "status", "published", "version", 1, "published_at", Instant.ofEpochMilli(PortalStub.now()).toString()));
    }

    public Office office(String email) { return offices.get(stub.byEmail(email)); }

    /** The administrator's approval of a client's pending join request: the client becomes a member of that agency. */
    public void approveJoin(String email) {
        synchronized (stub) {
            for (Join join : joins) if (join.client.email.equals(email) && join.status.equals("pending")) join.status = "approved";
            stub.byEmail(email).touch();
        }
    }

    /** The agency whose insights the client reads, or null. */
    Office membership(Client client) {
        for (Join join : joins) if (join.client == client && join.status.equals("approved")) return join.office;
        return null;
    }

    static Reply inactive() { return Reply.error(403, "IB_NOT_ACTIVE"); }

    Reply application(Call call) {
        JSONObject request = applications.get(call.client);
        if (!call.post()) return Reply.ok(PortalStub.json("request", request == null ? new JSONObject() : request));
        if (request != null) return Reply.error(409, "IB_REQUEST_EXISTS");
        request = PortalStub.json("status", "pending", "reference", "IB-" + references++, "rejection_reason", "");
        applications.put(call.client, request);
        call.client.touch();
        return Reply.ok(PortalStub.json("request", request));
    }

    /** totalCents is what the partner holds besides the wallet: the agency balance and the own trading accounts' balances. */
    Reply summary(Call call) {
        Office office = offices.get(call.client);
        if (office == null) return Reply.ok(PortalStub.json("partner", false));
        long total = office.balance();
        for (Trading.Account account : stub.trading.accounts.values()) if (account.client == call.client) total += Math.round(account.balance() * 100);
        return Reply.ok(PortalStub.json("partner", true, "agencyCents", office.balance(), "totalCents", total));
    }

    Reply dashboard(Call call) throws Exception {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        if (!call.post()) {
            Set<String> names = new HashSet<>();
            for (JSONObject member : office.members) names.add(member.optString("name"));
            return Reply.ok(PortalStub.json("partner", PortalStub.json("name", office.partner.name(), "code", office.code, "agentLogin", office.agentLogin),
                    "defaultCommission", PortalStub.json("tier", office.tier, "version", office.version),
                    "members", new JSONArray(office.members), "totalClients", names.size(), "totalAccounts", office.members.size(),
                    "report", office.report == null ? new JSONObject() : office.report.json));
        }
        JSONObject body = call.body();
        if (body.optString("action").equals("start")) {
            long from = body.optLong("from"), to = body.optLong("to");
            if (from <= 0 || to <= from || to - from > 32 * 86400L) return Reply.error(400, "INVALID_RANGE");
            Report report = new Report(PortalStub.json("id", UUID.randomUUID().toString(), "status", "processing"), from, to);
            office.reports.put(report.json.optString("id"), report);
            office.report = report;
            return Reply.ok(PortalStub.json("report", report.json));
        }
        if (!body.optString("action").equals("advance")) return Reply.error(400, "INVALID_REQUEST");
        Report report = office.reports.get(body.optString("report"));
        if (report == null) return Reply.error(404, "NOT_FOUND");
        if (report.polls > 0 && --report.polls == 0) complete(office, report);
        return Reply.ok(PortalStub.json("report", report.json));
    }

    /** Sums the linked accounts' lots in the report's range: in all, by symbol and by account and symbol. */
    static void complete(Office office, Report report) throws Exception {
        Map<String, Integer> bySymbol = new TreeMap<>(), byAccount = new TreeMap<>();
        int total = 0;
        for (JSONObject deal : office.deals) {
            long time = deal.optLong("time");
            if (time < report.from || time >= report.to) continue;
            int lots = deal.optInt("lots");
            total += lots;
            bySymbol.merge(deal.optString("symbol"), lots, Integer::sum);
            byAccount.merge(deal.optString("login") + " " + deal.optString("symbol"), lots, Integer::sum);
        }
        JSONArray symbols = new JSONArray(), accounts = new JSONArray();
        for (Map.Entry<String, Integer> e : bySymbol.entrySet()) symbols.put(PortalStub.json("symbol", e.getKey(), "lots", lots(e.getValue())));
        for (Map.Entry<String, Integer> e : byAccount.entrySet()) {
            String[] key = e.getKey().split(" ");
            accounts.put(PortalStub.json("login", key[0], "symbol", key[1], "lots", lots(e.getValue())));
        }
        report.json.put("status", "completed").put("lots", lots(total)).put("bySymbol", symbols).put("byAccountSymbol", accounts);
    }

    static String lots(int hundredths) { return String.format(Locale.US, "%.2f", hundredths / 100.0); }

    Reply account(Call call) {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        if (!call.post()) return Reply.ok(PortalStub.json("account", PortalStub.json("balanceCents", office.balance())));
        JSONObject body = call.body();
        if (body.optString("action").equals("credentials")) {
            return Reply.ok(PortalStub.json("login", office.agentLogin, "server", office.server, "password", office.password));
        }
        if (!body.optString("action").equals("history")) return Reply.error(400, "INVALID_REQUEST");
        long from = body.optLong("from"), to = body.optLong("to");
        int offset = body.optInt("offset");
        if (from <= 0 || to <= from || to - from > 367 * 86400L) return Reply.error(400, "INVALID_RANGE");
        if (offset < 0) return Reply.error(400, "INVALID_REQUEST");
        List<JSONObject> found = new ArrayList<>();
        for (int i = office.records.size() - 1; i >= 0; i--) {
            JSONObject record = office.records.get(i);
            if (record.optLong("time") >= from && record.optLong("time") < to) found.add(record);
        }
        JSONArray page = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + 100); i++) {
            JSONObject record = found.get(i);
            page.put(PortalStub.json("ticket", record.optString("ticket"), "time", record.optLong("time"), "cents", Math.abs(record.optLong("cents")),
                    "comment", record.optString("comment"), "activity", record.optJSONObject("activity")));
        }
        return Reply.ok(PortalStub.json("records", page, "hasMore", offset + 100 < found.size()));
    }

    /** The agency a referral link names by its "ib" code, or null. */
    Office referral(String url) {
        String query;
        try { query = java.net.URI.create(url.trim()).getRawQuery(); } catch (IllegalArgumentException e) { return null; }
        String code = PortalStub.parse(query).getOrDefault("ib", "");
        for (Office office : offices.values()) if (office.code.equalsIgnoreCase(code)) return office;
        return null;
    }

    Reply community(Call call) {
        Client client = call.client;
        if (!call.post()) {
            Office member = membership(client);
            JSONArray requests = new JSONArray(), posts = new JSONArray();
            for (Join join : joins) if (join.client == client) requests.put(PortalStub.json("status", join.status));
            if (member != null) for (int i = member.posts.size() - 1; i >= 0; i--) {
                if (member.posts.get(i).optString("status").equals("published")) posts.put(member.posts.get(i));
            }
            return Reply.ok(PortalStub.json("membership", member == null ? new JSONObject() : PortalStub.json("status", "active", "name", member.partner.name()),
                    "requests", requests, "posts", posts));
        }
        JSONObject body = call.body();
        Office office = referral(body.optString("referralUrl"));
        if (office == null || office.partner == client) return Reply.error(400, "INVALID_REFERRAL");
        if (membership(client) != null) return Reply.error(409, "IB_ALREADY_MEMBER");
        if (body.optString("action").equals("preview")) return Reply.ok(PortalStub.json("partner", PortalStub.json("name", office.partner.name())));
        for (Join join : joins) if (join.client == client && join.status.equals("pending")) return Reply.error(409, "IB_JOIN_PENDING");
        Join join = new Join(client, office);
        joins.add(join);
        client.touch();
        return Reply.ok(PortalStub.json("request", PortalStub.json("status", join.status)));
    }

    Reply posts(Call call) throws Exception {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        if (!call.post()) {
            JSONArray posts = new JSONArray();
            for (int i = office.posts.size() - 1; i >= 0; i--) posts.put(office.posts.get(i));
            return Reply.ok(PortalStub.json("posts", posts));
        }
        JSONObject body = call.body();
        String id = body.optString("id"), title = body.optString("title").trim(), text = body.optString("body").trim();
        String symbol = body.optString("symbol").trim().toUpperCase(Locale.ROOT), kind = body.optString("kind"), status = body.optString("status");
        String image = body.optString("image_id");
        if (!id.matches("[a-f0-9-]{36}") || title.length() < 3 || title.length() > 120 || text.isEmpty() || text.length() > 5000
                || !symbol.matches("[A-Z0-9.]{0,20}") || !List.of("analysis", "recommendation").contains(kind)
                || !List.of("published", "draft").contains(status)) return Reply.error(400, "INVALID_POST");
        Image picture = images.get(image);
        if (!image.isEmpty() && (picture == null || picture.office != office || !picture.post.equals(id))) return Reply.error(400, "INVALID_IMAGE");
        JSONObject post = office.post(id);
        for (Office other : offices.values()) if (other != office && other.post(id) != null) return Reply.error(404, "NOT_FOUND");
        if (body.optInt("version", -1) != (post == null ? 0 : post.optInt("version"))) return Reply.error(409, "POST_VERSION_CONFLICT");
        if (post == null) {
            post = PortalStub.json("id", id, "version", 0, "published_at", "");
            office.posts.add(post);
        }
        post.put("kind", kind).put("title", title).put("body", text).put("symbol", symbol).put("image_id", image).put("status", status)
                .put("version", post.optInt("version") + 1);
        if (status.equals("published") && post.optString("published_at").isEmpty()) post.put("published_at", Instant.ofEpochMilli(PortalStub.now()).toString());
        office.partner.touch();
        for (Join join : joins) if (join.office == office && join.status.equals("approved")) join.client.touch();
        return Reply.ok(PortalStub.json("post", post));
    }

    /** POST ?post=id takes the raw image for a post (new or own); GET ?image=id gives it to its agency and that agency's members. */
    Reply postImage(Call call) {
        Office office = offices.get(call.client);
        if (!call.post()) {
            Image image = images.get(call.param("image"));
            if (image == null || (image.office != office && image.office != membership(call.client))) return Reply.error(404, "NOT_FOUND");
            return Reply.bytes(image.bytes, image.type);
        }
        if (office == null) return inactive();
        String post = call.param("post");
        if (!post.matches("[a-f0-9-]{36}")) return Reply.error(400, "INVALID_REQUEST");
        for (Office other : offices.values()) if (other != office && other.post(post) != null) return Reply.error(404, "NOT_FOUND");
        String type = call.type.split(";")[0].trim();
        if (!List.of("image/jpeg", "image/png", "image/webp").contains(type) || call.raw.length == 0) return Reply.error(400, "INVALID_IMAGE_TYPE");
        if (call.raw.length > 2_097_152) return Reply.error(400, "IMAGE_TOO_LARGE");
        String id = UUID.randomUUID().toString();
        images.put(id, new Image(office, post, type, call.raw));
        return Reply.ok(PortalStub.json("id", id));
    }

    Reply transfers(Call call) {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        if (!call.post()) {
            JSONArray requests = new JSONArray();
            for (int i = office.transfers.size() - 1; i >= 0; i--) requests.put(office.transfers.get(i));
            return Reply.ok(PortalStub.json("requests", requests));
        }
        JSONObject body = call.body();
        String id = body.optString("id"), login = body.optString("login").trim();
        if (id.isEmpty() || !login.matches("[0-9]{1,18}") || login.matches("0+")) return Reply.error(400, "INVALID_ACCOUNT");
        for (JSONObject request : office.transfers) if (request.optString("id").equals(id)) return Reply.ok(PortalStub.json("request", request));
        if (office.member(login) != null) return Reply.error(409, "IB_ALREADY_LINKED");
        for (JSONObject request : office.transfers) {
            if (request.optString("login").equals(login) && request.optString("status").equals("pending")) return Reply.error(409, "IB_TRANSFER_PENDING");
        }
        JSONObject request = PortalStub.json("id", id, "login", login, "status", "pending", "reason", "");
        office.transfers.add(request);
        office.partner.touch();
        return Reply.ok(PortalStub.json("request", request));
    }

    /** Agency funds to the partner's wallet (a ledger entry) or to an own account (credited in this area's record of it). */
    Reply funds(Call call) throws Exception {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        if (!call.post()) {
            JSONArray accounts = new JSONArray();
            for (Trading.Account account : stub.trading.accounts.values()) if (account.client == call.client) accounts.put(PortalStub.json("id", account.id, "login", account.login));
            return Reply.ok(PortalStub.json("accounts", accounts));
        }
        JSONObject body = call.body();
        String id = body.optString("id");
        JSONObject done = funds.get(id);
        if (done != null && fundsOffice.get(id) != office) return Reply.error(409, "INVALID_REQUEST");
        if (body.optString("action").equals("check")) {
            return Reply.ok(PortalStub.json("transfer", done != null ? done : PortalStub.json("id", id, "status", "failed", "error", "NOT_FOUND")));
        }
        if (done != null) return Reply.ok(PortalStub.json("transfer", done));
        String amount = body.optString("amount"), target = body.optString("target");
        if (id.isEmpty() || id.length() > 80) return Reply.error(400, "INVALID_REQUEST");
        if (!amount.matches("[0-9]{1,7}(\\.[0-9]{1,2})?")) return Reply.error(400, "INVALID_AMOUNT");
        long cents = Math.round(Double.parseDouble(amount) * 100);
        if (cents <= 0) return Reply.error(400, "INVALID_AMOUNT");
        Trading.Account account = stub.trading.account(call.client, target);
        if (!target.equals("wallet") && account == null) return Reply.error(400, "INVALID_ACCOUNTS");
        if (cents > office.balance()) return Reply.error(409, "INSUFFICIENT_FUNDS");
        if (account == null) {
            entry(office, PortalStub.now() / 1000, -cents, "Transfer to wallet", "Transfer to wallet", "تحويل إلى المحفظة", "out");
            office.partner.post("Agency funds transfer", id, cents, "agency");
        } else {
            entry(office, PortalStub.now() / 1000, -cents, "Transfer to #" + account.login, "Transfer to account", "تحويل إلى حساب", "out");
            stub.trading.balance(account, PortalStub.now() / 1000, cents / 100.0, "Agency funds");
            office.partner.touch();
        }
        JSONObject transfer = PortalStub.json("id", id, "status", "completed");
        funds.put(id, transfer);
        fundsOffice.put(id, office);
        return Reply.ok(PortalStub.json("transfer", transfer));
    }

    /** A linked account's commission tier; refused while the account has open positions or pending orders. */
    Reply tier(Call call) throws Exception {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        JSONObject body = call.body();
        JSONObject member = office.member(body.optString("login"));
        if (!TIERS.contains(body.optInt("tier"))) return Reply.error(409, "IB_GROUPS_REQUIRED");
        if (member == null) return Reply.error(409, "IB_AGENT_MISMATCH");
        if (office.open.contains(member.optString("login"))) return Reply.error(409, "IB_ACCOUNT_NOT_FLAT");
        member.put("tier", body.optInt("tier")).put("commission_selected", 1);
        office.partner.touch();
        return Reply.ok(PortalStub.json("member", member));
    }

    /** The default tier for new accounts, against the version the app last read. */
    Reply defaults(Call call) {
        Office office = offices.get(call.client);
        if (office == null) return inactive();
        JSONObject body = call.body();
        if (body.optInt("version") != office.version) return Reply.error(409, "IB_VERSION_CONFLICT");
        if (!TIERS.contains(body.optInt("tier"))) return Reply.error(409, "IB_GROUPS_REQUIRED");
        office.tier = body.optInt("tier");
        office.version++;
        office.partner.touch();
        return Reply.ok(PortalStub.json("defaultCommission", PortalStub.json("tier", office.tier, "version", office.version)));
    }
}
