package com.talbelix.preview;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "requests" screen (My requests): the client's deposit and withdrawal requests from the lab
 * state and the USDT deposits, newest first, each opening its details. A request whose result is
 * still unconfirmed (the vault's "mutation") is offered for checking, and the wallet history is
 * one tap away.
 */
final class RequestCards {
    final LiveFeatures features;

    RequestCards(LiveFeatures features) { this.features = features; }

    void render() {
        LiveFeatures f = features;
        f.a.title(f.t("طلباتي", "My requests"), f.t("الإيداع والسحب", "Deposits and withdrawals"));
        if (!f.vault.get("mutation").isEmpty()) {
            f.label(f.t("طلب سابق بانتظار تأكيد النتيجة.", "A previous request awaits confirmation."));
            f.button("التحقق من الطلب", "Check the request", "check-pending", f::checkPending);
        }
        f.button("سجل المحفظة", "Wallet history", "wallet-history", () -> f.go("history"));
        List<JSONObject> rows = new ArrayList<>();
        JSONArray requests = LiveModel.arr(f.state(), "requests");
        for (int i = requests.length() - 1; i >= 0; i--) {
            JSONObject item = requests.optJSONObject(i);
            if (item != null && ("deposit".equals(item.optString("kind")) || "withdrawal".equals(item.optString("kind")))) rows.add(item);
        }
        JSONArray crypto = LiveModel.arr(f.get("crypto", "/api/crypto/deposits"), "deposits");
        for (int i = 0; i < crypto.length(); i++) if (crypto.optJSONObject(i) != null) rows.add(crypto.optJSONObject(i));
        if (rows.isEmpty()) { f.empty("lab", "لا توجد طلبات بعد.", "No requests yet."); return; }
        rows.sort(Comparator.comparing((JSONObject item) -> Instant.parse(item.optString("createdAt"))).reversed());
        f.list(new JSONArray(rows), 100, item -> {
            // USDT deposits have no kind; their amount is in dollars, a request's in cents.
            boolean usdt = !item.has("kind");
            String title = usdt ? f.t("إيداع USDT", "USDT deposit") : "deposit".equals(item.optString("kind")) ? f.t("إيداع", "Deposit") : f.t("سحب", "Withdrawal");
            String amount = usdt ? item.optString("requestedUsd") + " USD" : f.a.money(item.optLong("amount"));
            f.tile(title + " · " + amount, f.status(item.optString("status"), f.s.arabic) + " · " + item.optString("reference"),
                    usdt ? "wallet" : "history", "request-" + item.optString("id"), () -> f.showDetails(title, item, !usdt));
        });
    }
}
