// Stub portal: a client of the portal and the state that every area shares: the profile, the
// wallet ledger, the notifications and the update revision that changes with the client's data.
package portalstub;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Client {
    public final String id;
    public String firstName, lastName, email, phone, country = "TR", avatar = "", language = "en";
    public String password = "demo-password";
    public int version = 1;
    public String kycStatus = "not_submitted", kycReason = "", kycReviewedAt = "";
    /** An approved agency (IB) partner. */
    public boolean partner;
    public long revision = 1;
    /** Wallet ledger: entries with postings in cents; the "wallet" account's sum is the balance. */
    public final List<JSONObject> entries = new ArrayList<>();
    /** Wallet money held for MT5 transfers still in flight: id → {from, to, amount (cents)}; not yet in the ledger. */
    public final Map<String, JSONObject> reservations = new LinkedHashMap<>();
    /** Newest last; each has id, type, titles and bodies in both languages, href, unread, at. */
    public final List<JSONObject> notifications = new ArrayList<>();

    Client(String id, String firstName, String lastName, String email, String phone) {
        this.id = id; this.firstName = firstName; this.lastName = lastName; this.email = email; this.phone = phone;
    }

    /** The demo clients: a plain client with a funded wallet, and an agency partner. */
    static void seed(PortalStub stub) {
        Client plain = add(stub, "Omar", "Haddad", "client@demo.example", "+905551234567", false);
        plain.post("Opening deposit", "seed-1", 250_000, "deposits");
        Client partner = add(stub, "Lina", "Saleh", "partner@demo.example", "+905559876543", true);
        partner.kycStatus = "approved";
        partner.kycReviewedAt = "2026-01-10T09:00:00Z";
        partner.post("Opening deposit", "seed-2", 100_000, "deposits");
    }

    static Client add(PortalStub stub, String first, String last, String email, String phone, boolean partner) {
        Client client = new Client("c" + (stub.clients.size() + 1), first, last, email, phone);
        client.partner = partner;
        stub.clients.put(client.id, client);
        return client;
    }

    public String name() { return firstName + " " + lastName; }

    /** Marks the client's data as changed, so the app's update poll reloads it. */
    public void touch() { revision++; }

    public JSONObject profile() {
        return PortalStub.json("profile", PortalStub.json("firstName", firstName, "lastName", lastName, "email", email,
                        "phone", phone, "country", country, "avatar", avatar, "preferredLanguage", language),
                "kycStatus", kycStatus, "kycReviewedAt", kycReviewedAt, "kycReason", kycReason, "version", version);
    }

    /** The wallet balance in cents. */
    public long wallet() {
        long sum = 0;
        for (JSONObject entry : entries) {
            JSONArray postings = entry.optJSONArray("postings");
            for (int i = 0; i < postings.length(); i++) {
                JSONObject posting = postings.optJSONObject(i);
                if ("wallet".equals(posting.optString("account"))) sum += posting.optLong("amount");
            }
        }
        return sum;
    }

    /** Records a balanced ledger entry that moves cents into the wallet (negative: out of it) from another account. */
    public JSONObject post(String description, String operationId, long cents, String counterAccount) {
        JSONObject entry = PortalStub.json("id", UUID.randomUUID().toString(), "operationId", operationId,
                "description", description, "at", java.time.Instant.ofEpochMilli(PortalStub.now()).toString(),
                "postings", new JSONArray()
                        .put(PortalStub.json("account", "wallet", "amount", cents))
                        .put(PortalStub.json("account", counterAccount, "amount", -cents)));
        entries.add(entry);
        touch();
        return entry;
    }

    /** Records a notification for the client, in both languages, with the portal path it opens. */
    public JSONObject notify(String type, String titleEn, String titleAr, String bodyEn, String bodyAr, String href) {
        JSONObject note = PortalStub.json("id", UUID.randomUUID().toString(), "type", type,
                "titleEn", titleEn, "titleAr", titleAr, "bodyEn", bodyEn, "bodyAr", bodyAr,
                "href", href, "unread", true, "at", java.time.Instant.ofEpochMilli(PortalStub.now()).toString());
        notifications.add(note);
        touch();
        return note;
    }
}
