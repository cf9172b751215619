/*
 * Provides the static helpers that turn loosely shaped JSON into display values, such as labels
 * for verification and workflow statuses and an account total. The helpers `obj` and `arr` return
 * empty containers in place of null, so the other methods can chain lookups without null checks.
 * `totalCents` starts from the sum of the wallet ledger postings. It then adds either a partner
 * session total or the balances of the USD brokerage accounts, and returns null when any needed
 * figure is missing.
 */
package com.talbelix.preview;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class LiveModel {
    /**
     * Returns a fresh empty object when the source is null or the key is absent or not an object.
     */
    static JSONObject obj(JSONObject source, String key) {
        JSONObject value = source == null ? null : source.optJSONObject(key);
        return value == null ? new JSONObject() : value;
    }

    static JSONArray arr(JSONObject source, String key) {
        JSONArray value = source == null ? null : source.optJSONArray(key);
        return value == null ? new JSONArray() : value;
    }

    /**
     * Treats the arguments as alternating key, value pairs. With an odd count, the last
     * `values[index + 1]` throws, and that exception is rethrown as IllegalArgumentException.
     */
    static JSONObject json(Object... values) {
        JSONObject object = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                object.put(String.valueOf(values[index]), values[index + 1]);
            }
            return object;
        } catch (Exception error) {
            throw new IllegalArgumentException(error);
        }
    }

    /**
     * The two arrays are parallel by index. With `ar` set, a known code maps to the entry at the
     * same position. Anything else falls back to the raw code with underscores turned into spaces,
     * so "in_progress" becomes "in progress".
     */
    static String status(String value, boolean ar) {
        String[] english = {"approved", "verified", "pending", "not_submitted", "rejected", "completed", "failed", "unknown", "processing", "open", "resolved", "in_progress", "sending", "active"};
        String[] arabic = {"مقبول", "موثّق", "قيد المراجعة", "غير موثّق", "مرفوض", "مكتمل", "لم يُنفّذ", "بانتظار تأكيد النتيجة", "جارٍ التنفيذ", "جديد", "تم الحل", "قيد المعالجة", "جارٍ الإرسال", "نشط"};
        if (ar) for (int index = 0; index < english.length; index++) if (english[index].equals(value)) return arabic[index];
        return value.replace('_', ' ');
    }

    static String identityStatus(JSONObject identity, boolean ar) {
        if (verified(identity)) return ar ? "الحساب موثّق" : "Verified account";
        if ("pending".equals(identity.optString("kycStatus"))) return ar ? "التوثيق قيد المراجعة" : "Verification pending";
        return ar ? "الحساب غير موثّق" : "Unverified account";
    }

    /**
     * A null result means the total cannot be shown. It is never a partial figure.
     */
    static Long totalCents(JSONObject ledger, JSONObject brokerage, JSONObject session) {
        long wallet = wallet(ledger);
        // Partner sessions skip the brokerage data entirely. They need a non-null "totalCents",
        // which is added to the wallet sum.
        if (session.optBoolean("partner")) {
            return session.has("totalCents") && !session.isNull("totalCents") ? wallet + session.optLong("totalCents") : null;
        }
        JSONArray accounts = arr(brokerage, "accounts"), summaries = arr(brokerage, "balances");
        Set<String> seen = new HashSet<>();
        for (int index = 0; index < accounts.length(); index++) {
            JSONObject account = accounts.optJSONObject(index);
            if (account == null || !"USD".equals(account.optString("currency"))) continue;
            String login = account.optString("login");
            // Duplicate logins are counted only once.
            if (!seen.add(login)) continue;
            JSONObject summary = null;
            for (int candidate = 0; candidate < summaries.length(); candidate++) {
                JSONObject value = summaries.optJSONObject(candidate);
                if (value != null && login.equals(value.optString("login"))) { summary = value; break; }
            }
            // A single unmatched account makes the whole total null. So does a summary without
            // exactly 2 currency digits or one with a non-finite balance.
            if (summary == null || summary.optInt("currencyDigits", -1) != 2 || !Double.isFinite(summary.optDouble("balance", Double.NaN))) return null;
            // Converts the balance to cents with rounding, so a balance of 10.5 adds 1050.
            wallet += Math.round(summary.optDouble("balance") * 100d);
        }
        return wallet;
    }

    static boolean verified(JSONObject identity) { return "approved".equals(identity.optString("kycStatus")); }
    /**
     * Sums "amount" across every posting whose account is "wallet", in all entries, without
     * scaling. Entries without "postings" contribute nothing.
     */
    static long wallet(JSONObject ledger) {
        JSONArray entries = arr(ledger, "entries");
        long value = 0;
        for (int entryIndex = 0; entryIndex < entries.length(); entryIndex++) {
            JSONArray postings = arr(entries.optJSONObject(entryIndex), "postings");
            for (int postingIndex = 0; postingIndex < postings.length(); postingIndex++) {
                JSONObject posting = postings.optJSONObject(postingIndex);
                if (posting != null && "wallet".equals(posting.optString("account"))) value += posting.optLong("amount");
            }
        }
        return value;
    }
}
