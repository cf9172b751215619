// Stub portal: the Money area's paths. The client's lab state (wallet ledger, deposit, withdrawal
// and verification requests, payment methods), USDT deposit requests, uploaded images and the
// methods' logo and QR images (small PNGs made here), the KYC upload settings and the traded lots.
// Traded lots are counted from the deals of the client's accounts in the trading stand-in
// (Trading). Stand-in for what cannot be had: the USDT deposit address is derived from the client.
package portalstub;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import portalstub.PortalStub.Call;
import portalstub.PortalStub.Reply;

public final class Money {
    static final String AMOUNT = "[0-9]{1,7}(\\.[0-9]{1,2})?";
    static final String BASE58 = "123456789ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz";
    static final long KYC_BYTES = 5_242_880, IMAGE_BYTES = 2_097_152;
    static final List<String> IMAGE_TYPES = Arrays.asList("image/jpeg", "image/png", "image/webp");

    /** An uploaded or shipped image; a shipped one has no owner. */
    static final class Image {
        final String owner, purpose, type;
        final byte[] bytes;

        Image(String owner, String purpose, String type, byte[] bytes) { this.owner = owner; this.purpose = purpose; this.type = type; this.bytes = bytes; }
    }

    final PortalStub stub;
    /** Deposit methods and other withdrawal methods; the app sends their version back with each request. */
    public final JSONArray methods = new JSONArray(), withdrawalMethods = new JSONArray();
    int methodsVersion = 1;
    final Map<String, List<JSONObject>> requests = new HashMap<>(), crypto = new HashMap<>();
    /** Answers given per client and operation id, repeated as they are for the same id. */
    final Map<String, Reply> operations = new HashMap<>();
    final Map<String, JSONObject> volumes = new HashMap<>();
    final Map<String, Image> images = new HashMap<>();
    int sequence;

    Money(PortalStub stub) {
        this.stub = stub;
        JSONObject bank = PortalStub.json("id", "bank-transfer", "kind", "bank", "name", "Bank transfer", "network", "USD · TRY", "enabled", true,
                "image", shipped(png("bank-transfer", 0x826336)), "instructions", "Write your reference in the transfer description.",
                "addresses", new JSONArray()
                        .put(PortalStub.json("id", "bank-usd", "label", "USD account", "network", "Anka Bank · USD", "enabled", true,
                                "bank", PortalStub.json("beneficiary", "ALS Markets Ltd", "iban", iban("TR", "0006400000112345678901"), "currency", "USD", "currencyType", "usd")))
                        .put(PortalStub.json("id", "bank-try", "label", "TRY account", "network", "Anka Bank · TRY", "enabled", true,
                                "bank", PortalStub.json("beneficiary", "ALS Markets Ltd", "iban", iban("TR", "0006400000112345678902"), "currency", "TRY", "currencyType", "local"))));
        JSONObject wallet = PortalStub.json("id", "cash-wallet", "kind", "custom", "name", "Cash wallet", "network", "Local e-wallet", "enabled", true,
                "image", shipped(png("cash-wallet", 0x14715e)),
                "addresses", new JSONArray().put(PortalStub.json("id", "cash-wallet-main", "label", "Cash wallet", "network", "Local", "enabled", true)),
                "custom", PortalStub.json("receipt", "required", "fields", new JSONArray()
                        .put(PortalStub.json("id", "wallet-qr", "label", "Wallet QR", "mode", "display", "type", "image", "value", shipped(png("cash-wallet-qr", 0x000000))))
                        .put(PortalStub.json("id", "wallet-number", "label", "Wallet number", "mode", "display", "type", "text", "value", "0933 120 450"))
                        .put(PortalStub.json("id", "sender-name", "label", "Sender name", "mode", "input", "type", "text", "required", true))
                        .put(PortalStub.json("id", "sender-wallet", "label", "Sender wallet number", "mode", "input", "type", "number", "required", false))));
        JSONObject usdt = PortalStub.json("id", "usdt-trc20", "kind", "crypto", "name", "USDT", "network", "TRC20", "enabled", true,
                "image", "/payments/usdt.svg", "addresses", new JSONArray().put(PortalStub.json("id", "usdt-trc20-main", "label", "USDT · TRC20",
                        "network", "TRC20", "address", address("company"), "enabled", true)));
        methods.put(bank).put(wallet).put(usdt);
        withdrawalMethods
                .put(other("shamcash", "شام كاش", "Sham Cash", new String[][]{{"recipient", "اسم صاحب الحساب", "Account holder", "text", "1"},
                        {"qr-code", "صورة QR code", "QR code image", "image", "1"}, {"wallet-link", "رابط المحفظة", "Wallet link", "url", ""}}))
                .put(other("bank", "حوالة بنكية", "Bank transfer", new String[][]{{"bank", "اسم البنك", "Bank name", "text", "1"},
                        {"recipient", "اسم صاحب الحساب", "Account holder", "text", "1"}, {"iban", "IBAN صاحب الحساب", "Account holder IBAN", "text", "1"}}))
                .put(other("western", "ويسترن يونيون", "Western Union", new String[][]{{"recipient", "اسم المستلم", "Recipient name", "text", "1"},
                        {"phone", "الهاتف مع رمز البلد", "Phone including country code", "tel", "1"}, {"country", "بلد المستلم", "Recipient country", "text", "1"}}));
        stub.route("/api/lab", this::lab);
        stub.route("/api/crypto/deposits", this::crypto);
        stub.route("/api/images", this::upload);
        stub.route("/api/images/*", this::image);
        stub.route("/api/payment-methods/*", this::methodImage);
        stub.route("/api/kyc/upload-settings", call -> Reply.ok(PortalStub.json("maxBytes", KYC_BYTES, "maxImageMB", KYC_BYTES >> 20, "types", new JSONArray(IMAGE_TYPES))));
        stub.route("/api/volume", this::volume);
    }

    static JSONObject other(String id, String ar, String en, String[][] fields) {
        JSONArray list = new JSONArray();
        for (String[] f : fields) list.put(PortalStub.json("id", f[0], "ar", f[1], "en", f[2], "type", f[3], "required", !f[4].isEmpty()));
        return PortalStub.json("id", id, "ar", ar, "en", en, "enabled", true, "fields", list);
    }

    public List<JSONObject> requests(Client client) { return requests.computeIfAbsent(client.id, id -> new ArrayList<>()); }

    public List<JSONObject> deposits(Client client) { return crypto.computeIfAbsent(client.id, id -> new ArrayList<>()); }

    /** Wallet balance less pending or approved withdrawals and the MT5 transfers that hold wallet money. */
    long available(Client client) {
        long available = client.wallet();
        for (JSONObject r : requests(client)) {
            if (r.optString("kind").equals("withdrawal") && Arrays.asList("pending", "approved").contains(r.optString("status"))) available -= r.optLong("amount");
        }
        for (JSONObject r : client.reservations.values()) if (r.optString("from").equals("wallet")) available -= r.optLong("amount");
        return available;
    }

    Reply lab(Call call) throws Exception {
        Client client = call.client;
        if (!call.post()) {
            JSONObject reservations = new JSONObject();
            for (Map.Entry<String, JSONObject> r : client.reservations.entrySet()) reservations.put(r.getKey(), r.getValue());
            return Reply.ok(PortalStub.json("state", PortalStub.json("entries", new JSONArray(client.entries), "requests", new JSONArray(requests(client)),
                    "methods", methods, "withdrawalMethods", withdrawalMethods, "paymentMethodsVersion", methodsVersion, "mt5Reservations", reservations)));
        }
        JSONObject body = call.body();
        String operationId = body.optString("operationId"), type = body.optString("type");
        if (!operationId.matches("[A-Za-z0-9-]{8,80}")) return Reply.error(400, "INVALID_REQUEST");
        String key = client.id + ":" + operationId;
        if (operations.containsKey(key)) return operations.get(key);
        Reply reply = type.equals("deposit") ? deposit(client, body) : type.equals("withdrawal") ? withdrawal(client, body)
                : type.equals("submit-kyc") ? kyc(client, body) : Reply.error(400, "INVALID_REQUEST");
        operations.put(key, reply);
        return reply;
    }

    static long cents(String amount) {
        return amount.matches(AMOUNT) ? new BigDecimal(amount).movePointRight(2).longValueExact() : 0;
    }

    static JSONObject find(JSONArray list, String id) {
        for (int i = 0; list != null && i < list.length(); i++) if (list.optJSONObject(i).optString("id").equals(id) && list.optJSONObject(i).optBoolean("enabled")) return list.optJSONObject(i);
        return null;
    }

    /** True when the url names an image that this client uploaded for the purpose. */
    boolean uploaded(Client client, String url, String purpose) {
        Image image = url.startsWith("/api/images/") ? images.get(url.substring(12)) : null;
        return image != null && image.owner.equals(client.id) && image.purpose.equals(purpose);
    }

    Reply deposit(Client client, JSONObject body) throws Exception {
        long cents = cents(body.optString("amount"));
        if (cents <= 0) return Reply.error(400, "INVALID_AMOUNT");
        if (body.optInt("paymentMethodsVersion") != methodsVersion) return Reply.error(409, "PAYMENT_METHOD_CHANGED");
        JSONObject method = find(methods, body.optString("methodId")), payment = body.optJSONObject("payment");
        JSONObject address = method == null || payment == null ? null : find(method.optJSONArray("addresses"), payment.optString("addressId"));
        if (address == null) return Reply.error(400, "INVALID_METHOD");
        JSONObject custom = method.optJSONObject("custom");
        String receipt = custom == null ? "required" : custom.optString("receipt", "required");
        String image = payment.optString("receiptImage");
        if (receipt.equals("required") ? !uploaded(client, image, "receipt") : !image.isEmpty() && !uploaded(client, image, "receipt")) return Reply.error(400, "RECEIPT_REQUIRED");
        JSONObject request = request(client, "deposit", "DP", body, cents, method, address.optString("network"))
                .put("addressId", address.optString("id")).put("receiptImage", image).put("transactionId", payment.optString("transactionId")).put("note", payment.optString("note"));
        if ("local".equals(address.optJSONObject("bank") == null ? "" : address.optJSONObject("bank").optString("currencyType"))) {
            String local = payment.optString("transferredAmount");
            if (cents(local) <= 0) return Reply.error(400, "INVALID_AMOUNT");
            request.put("transferredAmount", local + " " + address.optJSONObject("bank").optString("currency"));
        }
        if (custom != null) {
            JSONObject values = payment.optJSONObject("fields"), kept = new JSONObject();
            JSONArray fields = custom.optJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (!field.optString("mode").equals("input")) continue;
                String value = values == null ? "" : values.optString(field.optString("id")).trim();
                if (value.length() > 500 || field.optBoolean("required") && value.isEmpty()
                        || field.optString("type").equals("number") && !value.isEmpty() && !value.matches("[0-9]{1,40}(\\.[0-9]{1,12})?")) return Reply.error(400, "INVALID_PAYMENT_FIELDS");
                kept.put(field.optString("id"), value);
            }
            request.put("fields", kept);
        }
        return received(client, request, "Deposit request received", "تم استلام طلب الإيداع");
    }

    Reply withdrawal(Client client, JSONObject body) throws Exception {
        long cents = cents(body.optString("amount"));
        if (cents <= 0) return Reply.error(400, "INVALID_AMOUNT");
        if (body.optInt("paymentMethodsVersion") != methodsVersion) return Reply.error(409, "PAYMENT_METHOD_CHANGED");
        if (!client.kycStatus.equals("approved")) return Reply.error(403, "KYC_REQUIRED");
        JSONObject other = body.optJSONObject("otherWithdrawal"), request;
        if (other != null) {
            JSONObject method = find(withdrawalMethods, other.optString("kind"));
            if (method == null) return Reply.error(400, "INVALID_METHOD");
            JSONObject values = other.optJSONObject("fields"), kept = new JSONObject();
            JSONArray fields = method.optJSONArray("fields");
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                String id = field.optString("id"), type = field.optString("type"), value = values == null ? "" : values.optString(id).trim();
                String error = value.isEmpty() ? (field.optBoolean("required") ? "INVALID_WITHDRAWAL_DETAILS" : null)
                        : value.length() > 500 || type.equals("image") && !uploaded(client, value, "withdrawal") || type.equals("url") && !value.matches("https?://\\S+") ? "INVALID_WITHDRAWAL_DETAILS"
                        : id.equals("iban") && !validIban(value) ? "INVALID_WITHDRAWAL_IBAN"
                        : type.equals("tel") && !value.replaceAll("[ ()-]", "").matches("\\+[1-9][0-9]{7,14}") ? "INVALID_WITHDRAWAL_PHONE" : null;
                if (error != null) return Reply.error(400, error);
                kept.put(id, value);
            }
            request = request(client, "withdrawal", "WD", body, cents, null, "").put("method", method.optString("en")).put("otherKind", method.optString("id"))
                    .put("fields", kept).put("note", other.optString("note"));
        } else {
            JSONObject method = find(methods, body.optString("methodId")), payment = body.optJSONObject("payment");
            if (method == null || Arrays.asList("bank", "custom").contains(method.optString("kind"))) return Reply.error(400, "INVALID_METHOD");
            JSONObject address = payment == null ? null : find(method.optJSONArray("addresses"), payment.optString("addressId"));
            if (address == null) return Reply.error(400, "INVALID_METHOD");
            String destination = payment.optString("destination").trim();
            if (!destination.matches(address.optString("network").equals("TRC20") ? "T[" + BASE58 + "]{33}" : "\\S{10,120}")) return Reply.error(400, "INVALID_WITHDRAWAL_DETAILS");
            request = request(client, "withdrawal", "WD", body, cents, method, address.optString("network"))
                    .put("addressId", address.optString("id")).put("destination", destination).put("note", payment.optString("note"));
        }
        if (available(client) < cents) return Reply.error(400, "INSUFFICIENT_FUNDS");
        return received(client, request, "Withdrawal request received", "تم استلام طلب السحب");
    }

    JSONObject request(Client client, String kind, String prefix, JSONObject body, long cents, JSONObject method, String network) throws Exception {
        String at = Instant.ofEpochMilli(PortalStub.now()).toString();
        JSONObject request = PortalStub.json("id", UUID.randomUUID().toString(), "operationId", body.optString("operationId"), "kind", kind,
                "status", "pending", "amount", cents, "currency", "USD", "reference", String.format(Locale.ROOT, "%s%06d", prefix, ++sequence),
                "createdAt", at, "updatedAt", at);
        if (method != null) request.put("methodId", method.optString("id")).put("method", method.optString("name")).put("network", network);
        return request;
    }

    /** Records an accepted request, tells the client and answers with its operation. */
    Reply received(Client client, JSONObject request, String titleEn, String titleAr) throws Exception {
        requests(client).add(request);
        String money = String.format(Locale.US, "$%,.2f", request.optLong("amount") / 100.0), reference = request.optString("reference");
        client.notify("request", titleEn, titleAr, money + " · " + reference + " is under review.", money + " · " + reference + " قيد المراجعة.", "/requests");
        return Reply.ok(PortalStub.json("operation", PortalStub.json("id", request.optString("operationId"), "kind", request.optString("kind"),
                "status", request.optString("status"), "requestId", request.optString("id"), "reference", reference)));
    }

    Reply kyc(Client client, JSONObject body) throws Exception {
        if (!client.kycStatus.equals("not_submitted") && !client.kycStatus.equals("rejected")) return Reply.error(409, "KYC_ALREADY_SUBMITTED");
        JSONObject kyc = body.optJSONObject("kyc");
        if (kyc == null || !Arrays.asList("id", "passport", "residence", "driving").contains(kyc.optString("identityType"))
                || !Arrays.asList("phone", "electricity", "water").contains(kyc.optString("addressType"))
                || !uploaded(client, kyc.optString("identityImage"), "kyc") || !uploaded(client, kyc.optString("addressImage"), "kyc")
                || kyc.optString("identityImage").equals(kyc.optString("addressImage"))) return Reply.error(400, "INVALID_DOCUMENTS");
        String at = Instant.ofEpochMilli(PortalStub.now()).toString();
        JSONObject request = PortalStub.json("id", UUID.randomUUID().toString(), "operationId", body.optString("operationId"), "kind", "kyc", "status", "pending",
                "identityType", kyc.optString("identityType"), "addressType", kyc.optString("addressType"), "createdAt", at, "updatedAt", at);
        requests(client).add(request);
        client.kycStatus = "pending";
        client.kycReason = "";
        client.notify("kyc", "Verification documents received", "تم استلام مستندات التوثيق", "Your documents are under review.", "مستنداتك قيد المراجعة.", "/kyc");
        return Reply.ok(PortalStub.json("operation", PortalStub.json("id", request.optString("operationId"), "kind", "kyc", "status", "pending", "requestId", request.optString("id"))));
    }

    /** The client's USDT deposit requests, and `action: create` for a new one (once per id). */
    Reply crypto(Call call) throws Exception {
        Client client = call.client;
        List<JSONObject> deposits = deposits(client);
        if (!call.post()) {
            return Reply.ok(PortalStub.json("config", PortalStub.json("automatic", true, "network", "TRC20", "minimumUsd", 10), "deposits", new JSONArray(deposits)));
        }
        JSONObject body = call.body();
        String id = body.optString("id");
        if (!body.optString("action").equals("create") || !id.matches("[A-Za-z0-9-]{8,80}")) return Reply.error(400, "INVALID_REQUEST");
        for (JSONObject deposit : deposits) if (deposit.optString("requestId").equals(id)) return Reply.ok(PortalStub.json("deposit", deposit));
        long cents = cents(body.optString("amount"));
        if (cents < 1000) return Reply.error(400, "INVALID_AMOUNT");
        String at = Instant.ofEpochMilli(PortalStub.now()).toString();
        // The pay amount carries a per-client tag in its last digits, so each transfer to the shared address can be told apart.
        BigDecimal requested = BigDecimal.valueOf(cents, 2);
        JSONObject deposit = PortalStub.json("id", UUID.randomUUID().toString(), "requestId", id, "reference", String.format(Locale.ROOT, "UT%06d", ++sequence),
                "status", "pending", "network", "TRC20", "address", address(client.id), "requestedUsd", requested.toPlainString(),
                "payAmount", requested.add(BigDecimal.valueOf(deposits.size() + 1, 4)).toPlainString(), "createdAt", at, "updatedAt", at,
                "expiresAt", Instant.ofEpochMilli(PortalStub.now() + 3_600_000L).toString());
        deposits.add(deposit);
        client.notify("request", "USDT deposit request created", "تم إنشاء طلب إيداع USDT", "Send " + deposit.optString("payAmount") + " USDT (TRC20) · " + deposit.optString("reference"),
                "أرسل " + deposit.optString("payAmount") + " USDT (TRC20) · " + deposit.optString("reference"), "/requests");
        return Reply.ok(PortalStub.json("deposit", deposit));
    }

    /** Raw image bytes: one of the app's types, matching its signature, within the purpose's limit. */
    Reply upload(Call call) {
        String purpose = call.param("purpose");
        if (!call.post() || !Arrays.asList("receipt", "kyc", "withdrawal").contains(purpose)) return Reply.error(400, "INVALID_REQUEST");
        if (!IMAGE_TYPES.contains(call.type) || !call.type.equals(sniff(call.raw))) return Reply.error(415, "INVALID_IMAGE_TYPE");
        if (call.raw.length > (purpose.equals("kyc") ? KYC_BYTES : IMAGE_BYTES)) return Reply.error(413, "IMAGE_TOO_LARGE");
        String id = UUID.randomUUID().toString();
        images.put(id, new Image(call.client.id, purpose, call.type, call.raw));
        return Reply.ok(PortalStub.json("url", "/api/images/" + id));
    }

    static String sniff(byte[] b) {
        if (b.length > 3 && (b[0] & 255) == 0xff && (b[1] & 255) == 0xd8 && (b[2] & 255) == 0xff) return "image/jpeg";
        if (b.length > 8 && (b[0] & 255) == 0x89 && new String(b, 1, 3, StandardCharsets.US_ASCII).equals("PNG")) return "image/png";
        if (b.length > 12 && new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF") && new String(b, 8, 4, StandardCharsets.US_ASCII).equals("WEBP")) return "image/webp";
        return "";
    }

    Reply image(Call call) {
        Image image = images.get(call.path.substring(12));
        if (image == null || !image.owner.isEmpty() && !image.owner.equals(call.client.id)) return Reply.error(404, "NOT_FOUND");
        return Reply.bytes(image.bytes, image.type);
    }

    /** A method's logo, or with ?field= a display field's image (its QR code). */
    Reply methodImage(Call call) {
        String[] parts = call.path.split("/");
        JSONObject method = parts.length == 5 && parts[4].equals("image") ? find(methods, parts[3]) : null;
        String url = method == null ? "" : method.optString("image");
        if (method != null && !call.param("field").isEmpty()) {
            JSONObject custom = method.optJSONObject("custom");
            JSONArray fields = custom == null ? new JSONArray() : custom.optJSONArray("fields");
            url = "";
            for (int i = 0; i < fields.length(); i++) {
                JSONObject field = fields.optJSONObject(i);
                if (field.optString("id").equals(call.param("field")) && field.optString("type").equals("image")) url = field.optString("value");
            }
        }
        Image image = url.startsWith("/api/images/") ? images.get(url.substring(12)) : null;
        return image == null ? Reply.error(404, "NOT_FOUND") : Reply.bytes(image.bytes, image.type);
    }

    /** The lots of every trade the client opened: the opening buy and sell deals of the client's trading accounts. */
    public double tradedLots(Client client) {
        BigDecimal lots = BigDecimal.ZERO;
        for (Trading.Account account : stub.trading.accounts.values()) {
            if (account.client != client) continue;
            for (JSONObject deal : account.deals) {
                if (deal.optInt("action") <= 1 && deal.optInt("entry") == 0) lots = lots.add(BigDecimal.valueOf(deal.optDouble("volume")));
            }
        }
        return lots.doubleValue();
    }

    /** GET ?live=1 gives the last figure while it is fresh (under a minute), else asks for a refresh; POST counts the lots anew. */
    Reply volume(Call call) {
        Client client = call.client;
        JSONObject last = volumes.get(client.id);
        if (call.post() || last != null && PortalStub.now() - last.optLong("asOf") < 60_000) {
            if (call.post()) volumes.put(client.id, last = PortalStub.json("lots", tradedLots(client), "asOf", PortalStub.now()));
            return Reply.ok(last);
        }
        return Reply.ok(PortalStub.json("needsRefresh", true));
    }

    String shipped(byte[] png) {
        String id = UUID.randomUUID().toString();
        images.put(id, new Image("", "method", "image/png", png));
        return "/api/images/" + id;
    }

    /** A TRC20-style address derived from a seed. */
    static String address(String seed) {
        byte[] hash = sha256(seed);
        StringBuilder out = new StringBuilder("T");
        for (int i = 0; i < 33; i++) out.append(BASE58.charAt((hash[i % 32] & 255) % 58));
        return out.toString();
    }

    static String iban(String country, String bban) {
        int check = 98 - new BigInteger(digits(bban + country + "00")).mod(BigInteger.valueOf(97)).intValue();
        return country + String.format(Locale.ROOT, "%02d", check) + bban;
    }

    static boolean validIban(String value) {
        String iban = value.replace(" ", "").toUpperCase(Locale.ROOT);
        return iban.matches("[A-Z]{2}[0-9]{2}[A-Z0-9]{11,30}") && new BigInteger(digits(iban.substring(4) + iban.substring(0, 4))).mod(BigInteger.valueOf(97)).intValue() == 1;
    }

    static String digits(String text) {
        StringBuilder out = new StringBuilder();
        for (char c : text.toCharArray()) out.append(Character.isDigit(c) ? String.valueOf(c) : String.valueOf(c - 'A' + 10));
        return out.toString();
    }

    /** A small PNG: a 21×21 grid of 8-pixel cells, coloured where the seed's hash has a bit set (a QR-like pattern). */
    static byte[] png(String seed, int rgb) {
        byte[] hash = sha256(seed);
        int cells = 21, side = cells * 8;
        BufferedImage picture = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                int cell = (y / 8 * cells + x / 8) % 256;
                picture.setRGB(x, y, (hash[cell / 8] >> (cell % 8) & 1) == 1 ? rgb : 0xffffff);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(picture, "png", out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    static byte[] sha256(String text) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
