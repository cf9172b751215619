/*
 * Drives the app through the trading-account screens against the stub portal, then checks both
 * what the cards show and what the portal recorded. Each test starts with begin(), taps views by
 * tag, and asserts on the portal's Client and Trading.Account objects, which the app's requests
 * change. Wallet amounts are compared in whole cents. Account balances are compared in dollars as
 * doubles, with a 1e-9 tolerance.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;

import java.util.Locale;

import org.junit.Test;

import portalstub.Client;
import portalstub.PortalStub;
import portalstub.Trading;

/** Trading accounts, transfers with the wallet and between accounts, and the home total. */
public class AccountsTest extends TradingDriver {
    /**
     * Uses US grouping and two decimals, the same form the cards use for a balance, so 12345.5
     * becomes "12,345.50".
     */
    static String usd(double amount) { return String.format(Locale.US, "%,.2f", amount); }

    /**
     * Gathers every text under the card tagged with the account's id, in the order texts() writes
     * them. Assertions can then match label and value pairs such as "Balance\n0.00".
     */
    String card(Trading.Account account) {
        StringBuilder out = new StringBuilder();
        texts(view("account-card-" + account.id), out);
        return out.toString();
    }

    @Test public void accountsShowBalancesOpenANewOneAndRevealAndCopyItsPassword() {
        begin();
        Trading.Account main = account(0);
        tap("accounts");
        waitFor("MT5 · #" + main.login + "    USD");
        // Equity moves with prices, so only its shape is checked: grouped digits and two decimals.
        // The balance must match exactly, and (?s) lets .* cross the newlines between texts.
        assertTrue(card(main).matches("(?s).*Balance\n" + usd(main.balance()) + "\nEquity\n[0-9,]+\\.[0-9]{2}\n.*"));

        tap("new-account");
        waitFor("Broker-MT5-Live");
        tap("create-account");
        confirm();
        receipt("The operation completed successfully.");
        tap("return");
        // The created account is read as account(3), after the accounts the fixture starts with.
        Trading.Account created = account(3);
        waitFor("MT5 · #" + created.login + "    USD");
        assertTrue(card(created).contains("Balance\n0.00\nEquity\n0.00"));

        tap("account-access-" + created.id);
        waitFor("Account details");
        assertTrue(screenText().contains(created.login));
        // The password stays hidden until the dialog's reveal button is clicked.
        assertFalse(screenText().contains(created.password));
        dialog().getWindow().getDecorView().findViewWithTag("reveal").performClick();
        assertTrue(screenText().contains(created.password));
        dialog().getWindow().getDecorView().findViewWithTag("copy-password").performClick();
        // Copying must place exactly the revealed password in the primary clip.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(created.password, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    String panel() {
        StringBuilder out = new StringBuilder();
        texts(view("transfer-balances"), out);
        return out.toString();
    }

    /**
     * Picks the source and target by their index in the choice dialogs, types the amount and opens
     * the review. The caller still has to confirm.
     */
    void transfer(int from, int to, String amount) {
        tap("transfer-from");
        choose(from);
        tap("transfer-to");
        choose(to);
        enter("transfer-amount", amount);
        tap("transfer-review");
    }

    @Test public void transfersMoveFundsBetweenWalletAndAccountsAndRefuseTheSameAccountAndShortFunds() {
        begin();
        Client client = portal.byEmail(CLIENT);
        Trading.Account main = account(0), second = account(1);
        long wallet = client.wallet();
        double balance = main.balance(), other = second.balance();
        tap("transfer");
        transfer(0, 1, "100");
        assertTrue(panel().contains("Recipient: MT5 · " + main.login + " · $" + usd(balance)));
        confirm();
        receipt("The operation completed successfully.");
        // $100 leaves the wallet as 10,000 cents and arrives on the first account as 100.0, so
        // choice 0 is the wallet and choice 1 is that account.
        assertEquals(wallet - 10_000, client.wallet());
        assertEquals(balance + 100, main.balance(), 1e-9);
        tap("return");
        tap("transfer");
        // The panel reloads after the receipt, so settle waits until it shows the raised balance
        // rather than the stale one.
        settle(() -> panel().contains("Recipient: MT5 · " + main.login + " · $" + usd(balance + 100)));

        transfer(1, 0, "40.50");
        confirm();
        receipt("The operation completed successfully.");
        // $40.50 comes back to the wallet, so the wallet ends 10,000 − 4,050 = 5,950 cents below
        // its start and the account 59.5 above.
        assertEquals(wallet - 5_950, client.wallet());
        assertEquals(balance + 59.5, main.balance(), 1e-9);

        tap("return");
        tap("transfer");
        // Choice 2 is the second account. Moving 59.50 between the two accounts brings the first
        // one back to its start and leaves the wallet untouched.
        transfer(1, 2, "59.50");
        confirm();
        receipt("The operation completed successfully.");
        assertEquals(balance, main.balance(), 1e-9);
        assertEquals(other + 59.5, second.balance(), 1e-9);
        tap("return");
        tap("transfer");
        settle(() -> panel().contains("MT5 · " + main.login + " · $" + usd(balance))
                && panel().contains("Recipient: MT5 · " + second.login + " · $" + usd(other + 59.5)));

        // The same account on both sides is refused with an INVALID_ACCOUNTS dialog. The positive
        // button dismisses it before the next attempt.
        transfer(2, 2, "10");
        waitFor("INVALID_ACCOUNTS");
        press(DialogInterface.BUTTON_POSITIVE);
        // $99,999 exceeds the account's balance, so the portal refuses and no balance changes.
        transfer(1, 2, "99999");
        confirm();
        receipt("The operation did not complete. Insufficient available balance.");
        assertEquals(balance, main.balance(), 1e-9);
        assertEquals(wallet - 5_950, client.wallet());

        // Money that a pending withdrawal holds can't be sent to an account: $10 is left available.
        synchronized (portal) {
            // The request is added while holding the portal's lock, so it can't interleave with a
            // request the stub is serving. Its amount is the wallet less 1,000 cents, so a $20
            // transfer from the wallet exceeds what remains.
            portal.money.requests(client).add(PortalStub.json("kind", "withdrawal", "status", "pending", "amount", client.wallet() - 1_000));
        }
        tap("return");
        tap("transfer");
        transfer(0, 1, "20");
        confirm();
        receipt("The operation did not complete. Insufficient available balance.");
        assertEquals(wallet - 5_950, client.wallet());
    }

    @Test public void homeTotalAddsTheUsdAccountsToTheWallet() {
        begin();
        // The home total is built from the trading, lab and ib-balance cache entries. Asserting
        // before all three have loaded could read a partial total.
        settle(() -> activity.live.cache.containsKey("trading") && activity.live.cache.containsKey("lab") && activity.live.cache.containsKey("ib-balance"));
        Client client = portal.byEmail(CLIENT);
        // Each dollar balance is rounded to cents before adding, so the expected total uses the
        // wallet's unit. It then goes through activity.money to get the same formatting.
        long accounts = Math.round(account(0).balance() * 100) + Math.round(account(1).balance() * 100);
        assertEquals(activity.money(client.wallet() + accounts), ((android.widget.TextView) view("home-total-balance")).getText().toString());
    }
}
