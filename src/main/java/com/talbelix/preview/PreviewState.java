/*
 * Holds the preview UI's state in mutable public fields and drives its navigation over a back
 * stack of Bundles. go() switches the screen and resets page and step. navigate() chooses between
 * clearing the stack, pushing, treating the move as Back, or unwinding toward a receipt's return
 * target. pop() falls back to the fixed parent() map when the stack is empty. Form input lives in
 * a string map read through value() and parsed by validVolume() and amount(). save() and restore()
 * round-trip everything through a Bundle except the password fields.
 */
package com.talbelix.preview;

import android.os.Bundle;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;

public final class PreviewState {
    public String screen = "welcome";
    public String previous = "home";
    public String symbol = "XAUUSD";
    public String side = "buy";
    public String receipt = "";
    public boolean arabic = true, dark = false, motion = true, signedIn = false, balanceVisible = true;
    /**
     * walletCents holds money in hundredths, matching the units amount() produces.
     */
    public int page = 0, step = 0, unread = 0; public long walletCents = 0L;
    public final HashMap<String, String> fields = new HashMap<>();
    public final ArrayList<String> positions = new ArrayList<>();
    public final ArrayList<String> favorites = new ArrayList<>();
    public final ArrayList<String> pending = new ArrayList<>();
    /**
     * Each entry stores "screen", "page" and "step". push() keeps at most 32 entries.
     */
    public final ArrayList<Bundle> navigation = new ArrayList<>();

    /**
     * Only records the screen left and resets paging; the back stack is untouched.
     */
    public void go(String screen) { previous = this.screen; this.screen = screen; page = 0; step = 0; }
    /**
     * Static fallback used when the stack is empty: "ib-payouts" maps to "ib", and any unlisted
     * screen maps to "home".
     */
    public String parent() {
        if (screen.equals("new-account")) return "accounts";
        if (screen.equals("trade-history")) return "account";
        if (screen.equals("pending-orders")) return "trade";
        if (screen.equals("symbol-search")) return "markets";
        if (screen.equals("account")) return "accounts";
        if (screen.equals("trade-confirm")) return "trade";
        if (screen.equals("close-confirm")) return "positions";
        if (screen.equals("positions")) return "account";
        if (screen.startsWith("ib-")) return "ib";
        if (screen.equals("article")) return "news";
        if (screen.equals("country")) return "register";
        if (screen.equals("deposit") || screen.equals("withdraw") || screen.equals("transfer")) return "wallet";
        return "home";
    }

    /** Drill-downs remember a return target; selecting a root screen
     * discards the back stack. */
    public void navigate(String next) {
        // Re-selecting the current screen keeps its page and step.
        if (next.equals(screen)) return;
        // Root screens start a fresh history.
        if (next.equals("home") || next.equals("markets") || next.equals("trade")
                || next.equals("wallet") || next.equals("more") || next.equals("welcome")) {
            navigation.clear();
            go(next);
            return;
        }
        if (next.equals("receipt")) {
            String returnTo;
            if (screen.equals("trade-confirm") || screen.equals("close-confirm")) returnTo = "positions";
            else if (screen.equals("deposit") || screen.equals("withdraw") || screen.equals("transfer")) returnTo = "wallet";
            else if (screen.equals("support")) returnTo = "requests";
            else if (screen.equals("verification")) returnTo = "profile";
            else returnTo = screen;
            fields.put("returnTo", returnTo);
            // Leaving a flow screen for the receipt unwinds the stack down to the
            // return target, so Back cannot reopen the flow screen itself.
            boolean flowLeaf = screen.endsWith("confirm") || screen.equals("deposit")
                    || screen.equals("withdraw") || screen.equals("transfer")
                    || screen.equals("support") || screen.equals("verification");
            // Example: on "trade-confirm" with stack [account, positions, trade], returnTo is
            // "positions". "trade" is popped, the stack becomes [account, positions], and Back
            // from the receipt lands on positions. If the target is never found, the stack empties
            // and the target is pushed alone.
            if (flowLeaf) {
                while (!navigation.isEmpty() && !returnTo.equals(
                        navigation.get(navigation.size() - 1).getString("screen"))) {
                    navigation.remove(navigation.size() - 1);
                }
                if (navigation.isEmpty()) push(returnTo, 0, 0);
            }
            else push(screen, page, step);
            go(next);
            return;
        }
        // Moving to the screen on top of the stack acts as Back, which restores its page and step
        // instead of stacking a duplicate.
        if (!navigation.isEmpty()
                && next.equals(navigation.get(navigation.size() - 1).getString("screen")))
            pop();
        else {
            push(screen, page, step);
            go(next);
        }
    }

    void push(String screen, int page, int step) {
        Bundle b = new Bundle();
        b.putString("screen", screen);
        b.putInt("page", page);
        b.putInt("step", step);
        navigation.add(b);
        // Overflow drops the oldest entry, so deep histories lose their earliest screens.
        if (navigation.size() > 32) navigation.remove(0);
    }

    public void pop() {
        if (navigation.isEmpty()) {
            // Uses go(), so page and step reset and previous is updated. The stack branch below
            // leaves previous unchanged.
            go(parent());
            return;
        }
        Bundle b = navigation.remove(navigation.size() - 1);
        screen = b.getString("screen", "home");
        page = b.getInt("page");
        step = b.getInt("step");
    }
    /**
     * The fallback is used only when the key is absent; a key mapped to null yields null.
     */
    public String value(String key, String fallback) { return fields.containsKey(key) ? fields.get(key) : fallback; }
    public boolean validVolume() {
        // The Arabic decimal separator is accepted: "1٫5" parses as 1.5 and passes. "0.015" leaves
        // remainder 0.005 and fails. Null or unparseable input ends in the catch and returns
        // false.
        try { BigDecimal v = new BigDecimal(value("volume", "0.01").replace('٫', '.'));
            return v.compareTo(new BigDecimal("0.01")) >= 0 && v.compareTo(new BigDecimal("100")) <= 0 && v.remainder(new BigDecimal("0.01")).signum() == 0;
        } catch (Exception error) { return false; }
    }
    public long amount() {
        // Converts to cents: "12.34" gives 1234. "12.345" gives 1234.5, which makes longValueExact
        // throw and yields -1. A missing key defaults to 10000.
        try { BigDecimal v = new BigDecimal(value("amount", "100")).multiply(new BigDecimal("100"));
            return v.longValueExact(); } catch (Exception error) { return -1; }
    }

    public void save(Bundle b) {
        b.putStringArrayList("favorites", favorites);
        b.putStringArrayList("pending", pending);
        b.putParcelableArrayList("navigation", navigation);
        b.putString("screen", screen); b.putString("previous", previous);
        b.putString("symbol", symbol); b.putString("side", side); b.putString("receipt", receipt);
        b.putBoolean("arabic", arabic); b.putBoolean("dark", dark); b.putBoolean("motion", motion);
        b.putBoolean("signedIn", signedIn); b.putBoolean("balanceVisible", balanceVisible);
        b.putInt("page", page); b.putInt("step", step); b.putInt("unread", unread);
        b.putLong("wallet", walletCents); b.putStringArrayList("positions", positions);
        Bundle fieldBundle = new Bundle();
        // The three password keys are left out of the saved state, so they do not survive a
        // restore.
        for (String key : fields.keySet()) if (!key.equals("password") && !key.equals("passwordConfirm") && !key.equals("profile-password")) fieldBundle.putString(key, fields.get(key));
        b.putBundle("fields", fieldBundle);
    }

    /**
     * A null bundle leaves the current state unchanged. Other keys fall back to the same defaults
     * as the field initializers.
     */
    public void restore(Bundle b) {
        if (b == null) return;
        ArrayList<String> savedFavorites = b.getStringArrayList("favorites");
        if (savedFavorites != null) { favorites.clear(); favorites.addAll(savedFavorites); }
        ArrayList<String> savedPending = b.getStringArrayList("pending");
        if (savedPending != null) { pending.clear(); pending.addAll(savedPending); }
        ArrayList<Bundle> savedNavigation = b.getParcelableArrayList("navigation");
        if (savedNavigation != null) { navigation.clear(); navigation.addAll(savedNavigation); }
        screen = b.getString("screen", "welcome"); previous = b.getString("previous", "home");
        symbol = b.getString("symbol", "XAUUSD"); side = b.getString("side", "buy"); receipt = b.getString("receipt", "");
        arabic = b.getBoolean("arabic", true); dark = b.getBoolean("dark"); motion = b.getBoolean("motion", true);
        signedIn = b.getBoolean("signedIn"); balanceVisible = b.getBoolean("balanceVisible", true);
        page = b.getInt("page"); step = b.getInt("step"); unread = b.getInt("unread", 0); walletCents = b.getLong("wallet", 0);
        // Positions are cleared even when the bundle has none, unlike favorites, pending and
        // navigation.
        positions.clear(); ArrayList<String> savedPositions = b.getStringArrayList("positions");
        if (savedPositions != null) positions.addAll(savedPositions);
        Bundle restored = b.getBundle("fields");
        // Fields are merged into the existing map, so keys missing from the bundle keep their
        // current values.
        if (restored != null) for (String key : restored.keySet()) fields.put(key, restored.getString(key));
    }
}
