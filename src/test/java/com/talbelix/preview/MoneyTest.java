/*
 * Exercises the money screens against the stub portal through MoneyDriver's helpers. Most tests
 * make a client with client(cents), or seed wallet entries, KYC state and reservations on the stub
 * under its lock, then walk the deposit or withdrawal forms. They check both what the screen shows
 * and the request the stub recorded. Amounts are typed in dollars while the stub stores cents, so
 * "150" is recorded as 15000. Failed and finished requests are also checked to leave the vault's
 * "mutation" slot empty, and uploads pass through the gallery helper and come back as server image
 * paths.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Client;
import portalstub.PortalStub;

/** Home, wallet, deposit and withdraw, and the rules they rest on. */
public class MoneyTest extends MoneyDriver {

    @Test public void homeShowsGreetingBalancesLotsAndTiles() {
        signIn(CLIENT);
        Client client = portal.byEmail(CLIENT);
        // The expected figure comes from the stub's own count, formatted as home formats it; the
        // settle waits because the label fills in after loading.
        String traded = tradedLots(client);
        settle(() -> text("home-traded-lots").equals(traded));
        assertTrue(screenText().contains("Omar"));
        assertEquals("◇ Unverified account", text("verification-badge"));
        assertEquals("Traded lots", text("home-lots-status"));
        // The expected wallet text uses the activity's own money formatter, so the check follows
        // whatever format home uses.
        assertTrue(screenText().contains("Wallet " + activity.money(client.wallet())));
        tap("accounts");
        assertEquals("accounts", activity.state.screen);
    }

    @Test public void rejectedVerificationOpensOnce() {
        Client client = client(0);
        // The client is changed on the stub after sign-in; the app must notice this without a new
        // sign-in and move to verification by itself.
        synchronized (portal) {
            client.kycStatus = "rejected";
            client.kycReason = "Blurred photo";
            client.kycReviewedAt = "2026-02-01T10:00:00Z";
            client.touch();
        }
        settle(() -> activity.state.screen.equals("verification"));
        waitFor("Verification rejected. Please resubmit: Blurred photo");
        tap("nav-back");
        // After back, home must stay in place once the looper settles: the rejection opens
        // verification only once.
        settle(() -> activity.state.screen.equals("home") && screenText().contains("Traded lots"));
        assertEquals("home", activity.state.screen);
    }

    @Test public void walletShowsBalancesActivityAndHistory() {
        Client client = register();
        JSONObject fee;
        synchronized (portal) {
            // 100_000 cents in and 2_500 out leave 97_500 cents, shown as $975.00, all of it
            // available and none reserved.
            client.post("Opening deposit", "open-7", 100_000, "deposits");
            fee = client.post("Card fee", "fee-7", -2_500, "fees");
        }
        home();
        tap("wallet");
        settle(() -> text("wallet-balance").equals("$975.00"));
        assertEquals("$975.00", text("wallet-available"));
        assertEquals("$0.00", text("wallet-reserved"));
        // post returns the stored entry, whose id builds the tags of both the wallet row and the
        // history row.
        tap("wallet-entry-" + fee.optString("id"));
        assertTrue(screenText().contains("$-25.00") && screenText().contains("fee-7"));
        confirm();
        tap("requests");
        tap("wallet-history");
        tap("entry-" + fee.optString("id"));
        assertTrue(screenText().contains("Card fee") && screenText().contains("fee-7"));
    }

    @Test public void bankDepositWithReceipt() {
        Client client = client(0);
        tap("deposit");
        // The logo is the first child of the tile's first child; the test waits until it is GONE
        // before going on.
        View logo = ((ViewGroup) ((ViewGroup) view("payment-method-bank-transfer")).getChildAt(0)).getChildAt(0);
        settle(() -> logo.getVisibility() == View.GONE);
        tap("payment-method-bank-transfer");
        tap("payment-next");
        // Next with the amount still empty is refused with INVALID_AMOUNT.
        refused("INVALID_AMOUNT");
        type("amount", "150");
        tap("address");
        // Row 1 is the second address of the stub's first method, which is why the expected IBAN
        // is read from that same place.
        choose(1);
        waitFor("TRY account");
        String iban = portal.money.methods.optJSONObject(0).optJSONArray("addresses").optJSONObject(1).optJSONObject("bank").optString("iban");
        tap("copy-IBAN");
        assertEquals(iban, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        tap("payment-next");
        tap("receipt-upload");
        gallery(PNG, "image/png");
        // The transferred amount is recorded as typed, with the chosen account's currency
        // appended: "5100 TRY".
        type("transferredAmount", "5100");
        tap("payment-submit");
        confirm();
        waitFor("Your request was received. Follow its status in My requests.");
        JSONObject request = portal.money.requests(client).get(0);
        // 150 dollars typed become 15_000 cents.
        assertEquals(15_000, request.optLong("amount"));
        assertEquals("5100 TRY", request.optString("transferredAmount"));
        // The receipt's server path is kept in the form fields and sent unchanged.
        assertEquals(activity.state.fields.get("receiptImage"), request.optString("receiptImage"));
    }

    @Test public void customMethodShowsQrAndSendsItsFields() {
        Client client = client(0);
        tap("deposit");
        tap("payment-method-cash-wallet");
        // Choosing the custom method shows its QR caption and its contact number before any amount
        // is typed.
        waitFor("Wallet QR · Tap to enlarge");
        assertTrue(screenText().contains("0933 120 450"));
        type("amount", "80");
        tap("payment-next");
        // A field tagged payment-custom-<key> arrives in the request's "fields" under <key>, as
        // sender-name shows.
        type("payment-custom-sender-name", "Omar Haddad");
        tap("receipt-upload");
        gallery(PNG, "image/png");
        tap("payment-submit");
        confirm();
        waitFor("Your request was received.");
        JSONObject request = portal.money.requests(client).get(0);
        assertEquals("cash-wallet", request.optString("methodId"));
        assertEquals("Omar Haddad", request.optJSONObject("fields").optString("sender-name"));
    }

    @Test public void usdtDepositRequestIsCreatedAutomatically() {
        Client client = client(0);
        tap("deposit");
        tap("payment-method-usdt-trc20");
        // A USDT deposit has no address yet; after Next and confirm the app creates the request
        // and lands on requests, showing the stub's address and the amount as "150.0001".
        waitFor("Payment address appears after creating the request.");
        type("amount", "150");
        tap("payment-next");
        confirm();
        settle(() -> activity.state.screen.equals("requests") && screenText().contains("USDT deposit · 150.00 USD"));
        JSONObject deposit = portal.money.deposits(client).get(0);
        assertTrue(screenText().contains(deposit.optString("address")) && screenText().contains("150.0001"));
    }

    @Test public void withdrawToUsdtAddress() {
        Client client = client(100_000);
        // Withdrawals need approved verification; without it they are refused, as a later test
        // shows.
        client.kycStatus = "approved";
        tap("withdraw");
        usdtWithdrawal("300");
        confirm();
        waitFor("Your request was received.");
        JSONObject request = portal.money.requests(client).get(0);
        // 300 dollars become 30_000 cents, and the TRC20 destination is sent as typed.
        assertEquals(30_000, request.optLong("amount"));
        assertEquals(TRC20, request.optString("destination"));
        assertEquals("", activity.live.vault.get("mutation"));
    }

    @Test public void otherWithdrawalWithQrImage() {
        Client client = client(100_000);
        client.kycStatus = "approved";
        tap("withdraw");
        tap("other-withdrawals");
        tap("withdraw-shamcash");
        type("other-amount", "120");
        tap("other-submit");
        // Submitting before the recipient's details are filled is refused on the app side.
        refused("Check the required recipient details.");
        type("other-shamcash-recipient", "Omar Haddad");
        tap("upload-other-shamcash-qr-code");
        gallery(PNG, "image/png");
        waitFor("QR code image · Tap to enlarge");
        tap("other-submit");
        confirm();
        waitFor("Your request was received.");
        JSONObject request = portal.money.requests(client).get(0);
        assertEquals("shamcash", request.optString("otherKind"));
        // The QR upload's path is sent under "qr-code", the suffix of its upload tag.
        assertEquals(activity.state.fields.get("other-shamcash-qr-code"), request.optJSONObject("fields").optString("qr-code"));
    }

    @Test public void amountsArePositiveWithTwoDecimalsAtMost() {
        client(0);
        tap("deposit");
        tap("payment-method-bank-transfer");
        tap("address");
        choose(0);
        // Three decimals, a zero amount, eight integer digits and exponent notation are each
        // refused, keeping the form on its first step.
        for (String wrong : new String[]{"12.345", "0.00", "12345678", "1e3"}) {
            type("amount", wrong);
            tap("payment-next");
            refused("INVALID_AMOUNT");
        }
        // Arabic-Indic digits with the Arabic decimal separator are normalised to "150.5" and
        // accepted, moving on to step 1.
        type("amount", "١٥٠٫٥");
        tap("payment-next");
        assertEquals(1, activity.state.step);
        assertEquals("150.5", activity.state.fields.get("amount"));
    }

    @Test public void availableLeavesOutPendingWithdrawalsAndReservations() {
        Client client = register();
        synchronized (portal) {
            client.post("Opening deposit", "open-8", 100_000, "deposits");
            client.kycStatus = "approved";
            client.reservations.put("r-8", PortalStub.json("from", "wallet", "to", "mt5", "amount", 20_000));
        }
        home();
        tap("withdraw");
        tap("other-withdrawals");
        tap("withdraw-western");
        type("other-western-recipient", "Omar Haddad");
        type("other-western-phone", "+90 555 111 2233");
        type("other-western-country", "Turkey");
        type("other-amount", "300");
        tap("other-submit");
        confirm();
        waitFor("Your request was received.");
        go("wallet");
        // Balance $1,000.00; available is 1000 - 300 pending - 200 reserved = $500.00; reserved
        // shows the same 300 + 200 = $500.00.
        assertEquals("$1,000.00", text("wallet-balance"));
        assertEquals("$500.00", text("wallet-available"));
        assertEquals("$500.00", text("wallet-reserved"));
        go("other-withdrawal");
        // 500.01 is one cent over the available $500.00, so it is refused and no second request is
        // made.
        type("other-amount", "500.01");
        tap("other-submit");
        refused("Insufficient available balance.");
        assertEquals(1, portal.money.requests(client).size());
    }

    @Test public void rejectedRequestsClearTheUnconfirmedRecord() {
        // The wallet holds 50_000 cents, $500: the first attempt fails on verification, the second
        // on 600 exceeding 500.
        Client client = client(50_000);
        tap("withdraw");
        usdtWithdrawal("100");
        confirm();
        refused("Verify your identity to use this service.");
        assertEquals("", activity.live.vault.get("mutation"));
        client.kycStatus = "approved";
        // Back returns to the amount step with method, network and destination kept, so only the
        // amount is retyped before submitting.
        tap("nav-back");
        type("amount", "600");
        tap("payment-next");
        tap("payment-submit");
        confirm();
        refused("Insufficient available balance.");
        assertEquals("", activity.live.vault.get("mutation"));
        assertTrue(portal.money.requests(client).isEmpty());
    }

    @Test public void receiptImagesAreCheckedForSizeAndType() {
        client(0);
        tap("deposit");
        tap("payment-method-bank-transfer");
        type("amount", "50");
        tap("address");
        choose(0);
        tap("payment-next");
        tap("receipt-upload");
        // 2_097_153 bytes is one over 2 MiB and is refused; exactly 2_097_152 bytes is accepted.
        gallery(png(2_097_153), "image/png");
        refused("IMAGE_TOO_LARGE");
        tap("receipt-upload");
        // The same PNG bytes offered as image/jpeg are refused with INVALID_IMAGE_TYPE.
        gallery(PNG, "image/jpeg");
        refused("INVALID_IMAGE_TYPE");
        // Neither refused upload leaves a value behind in receiptImage.
        assertEquals("", activity.state.value("receiptImage", ""));
        tap("receipt-upload");
        gallery(png(2_097_152), "image/png");
        // An accepted upload stores the server's image path in the field.
        assertTrue(activity.state.fields.get("receiptImage").startsWith("/api/images/"));
    }
}
