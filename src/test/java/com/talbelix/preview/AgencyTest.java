/*
 * Drives the IB application and the partner's agency screens through the app against the stub
 * portal's Agency part. Each test checks the screens and then the office, requests and transfers
 * the portal stored. Most tests sign in as the partner and reach a tab through openAgency.
 * Refusals wait for the server's error text and then check that the portal's records did not
 * change. Portal amounts are in cents.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.app.DatePickerDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.ZoneId;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import portalstub.Agency;

/** The IB application and the partner's agency screens, agency funds transfers included. */
public class AgencyTest extends PortalDriver {
    /**
     * Looked up on each call, so assertions see the changes the app has just made.
     */
    Agency.Office office() { return portal.agency.office(PARTNER); }

    /**
     * Searches the shown dialog's own view tree, since dialog views aren't under the activity's
     * stage.
     */
    View inDialog(String tag) { return dialog().getWindow().getDecorView().findViewWithTag(tag); }


    /**
     * Counts views whose tag starts with the prefix, the given view included, recursing through
     * every ViewGroup. A page holding 100 rows tagged "ib-history-kind-…" gives 100, as long as no
     * other tag there shares the prefix.
     */
    static int tagged(View view, String prefix) {
        int count = view.getTag() != null && view.getTag().toString().startsWith(prefix) ? 1 : 0;
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) count += tagged(((ViewGroup) view).getChildAt(i), prefix);
        return count;
    }

    /**
     * The home IB entry opens the hub, so any other tab needs one more tap.
     */
    void openAgency(String tab) {
        signIn(PARTNER);
        tap("home-ib-request");
        if (!tab.equals("ib-hub")) tap(tab);
    }

    @Test public void clientAppliesToBecomeAnIb() {
        signIn(CLIENT);
        go("ib-hub");
        waitFor("Apply to become an IB");
        tap("ib-apply");
        confirm();
        waitFor("Your request was received");
        // Applications are stored per client, so the client's single pending request is read
        // directly.
        JSONObject request = portal.agency.applications.get(portal.byEmail(CLIENT));
        assertEquals("pending", request.optString("status"));
        tap("return");
        // Waiting for the reference confirms the hub has reloaded. After that the status is shown
        // and the apply button is gone.
        waitFor(request.optString("reference"));
        assertTrue(screenText().contains("Application status\npending"));
        assertNull(activity.stage.findViewWithTag("ib-apply"));
    }

    @Test public void dashboardShowsTheAgencyAndSavesTheDefaultCommission() {
        openAgency("ib-hub");
        Agency.Office office = office();
        waitFor(activity.money(office.balance()));
        assertTrue(screenText().contains("#" + office.agentLogin + " · Lina Saleh"));
        // The copy button's tag carries the link's label. The clipboard must then hold the
        // referral link that ends in the office's code.
        tap("copy-Client referral link");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://portal.northwind.example/register?ib=" + office.code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        tap("agency-access");
        // The access dialog fills in after a load, so the test waits until its reveal button
        // exists.
        settle(() -> dialog() != null && inDialog("reveal") != null);
        assertTrue(screenText().contains("Account number\n" + office.agentLogin));
        assertFalse(screenText().contains(office.password));
        inDialog("reveal").performClick();
        // The server and the password appear only after reveal.
        assertTrue(screenText().contains(office.server + "\n"));
        assertTrue(screenText().contains(office.password));
        press(DialogInterface.BUTTON_POSITIVE);

        // The version is read first, so the test can check that one save raises it by exactly one.
        int version = office.version;
        tap("ib-choose-default");
        // In this list, choice 2 is saved as tier 15.
        choose(2);
        confirm();
        waitFor("New commission saved.");
        assertEquals(15, office.tier);
        assertEquals(version + 1, office.version);
        // After saving, the app moves to the clients tab, which shows the new tier.
        settle(() -> activity.state.screen.equals("ib-clients") && screenText().contains("Commission tier\n15"));
    }

    @Test public void tierChangesOnlyOnAFlatAccount() {
        openAgency("ib-clients");
        waitFor("Huda Mansour · #5100203");
        // A dash marks an account with no commission tier yet.
        assertTrue(screenText().contains("Huda Mansour · #5100203\nCommission\n—"));
        tap("ib-client-5100203");
        choose(3);
        confirm();
        waitFor("New commission saved.");
        assertEquals(20, office().member("5100203").optInt("tier"));
        settle(() -> activity.state.screen.equals("ib-clients") && screenText().contains("Huda Mansour · #5100203\nCommission\n20"));

        // This account has open positions, so the portal refuses the change and its tier stays 10.
        tap("ib-client-5100102");
        choose(0);
        confirm();
        waitFor("The commission group cannot change while the account has open positions");
        assertEquals(10, office().member("5100102").optInt("tier"));
    }

    @Test public void volumeReportIsPolledUntilDoneAndFilteredByAccount() {
        openAgency("ib-analytics");
        tap("ib-report-start");
        // Right after start the report isn't ready. settle keeps ticking until polling brings the
        // completed state.
        assertTrue(screenText().contains("Preparing report…"));
        settle(() -> screenText().contains("Total lots\n") && screenText().contains("completed"));
        JSONObject report = office().report.json;
        assertTrue(screenText().contains("Total lots\n" + report.optString("lots") + "\ncompleted"));
        // The by-symbol cards must appear in the same order as the report's rows.
        assertTrue(screenText().contains(rows(report.optJSONArray("bySymbol"), "")));

        tap("ib-report-filter");
        // Choice 1 of the filter limits the results to account 5100101.
        choose(1);
        assertTrue(screenText().contains("Display results\n#5100101"));
        String own = rows(report.optJSONArray("byAccountSymbol"), "5100101");
        assertTrue(screenText().contains(own));
        // Splitting on a marker gives one more piece than there are markers, hence length − 1. The
        // account has three rows, and exactly three cards remain on screen.
        assertEquals(3, own.split("Instrument").length - 1);
        assertEquals(3, screenText().split("\nInstrument\n").length - 1);
    }

    /** The cards that the report's rows (of one account, if given) make, in order. */
    static String rows(JSONArray rows, String login) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            // An empty login keeps every row. Each kept row becomes
            // "Instrument\n<symbol>\nLots\n<lots>\n", the shape the screen text takes in these
            // assertions.
            if (login.isEmpty() || row.optString("login").equals(login)) out.append("Instrument\n").append(row.optString("symbol")).append("\nLots\n").append(row.optString("lots")).append('\n');
        }
        return out.toString();
    }

    @Test public void reversedReportRangeIsRefused() {
        openAgency("ib-analytics");
        // The report count before the attempt, to prove that none is created.
        int reports = office().reports.size();
        tap("ib-report-to");
        // The end date goes ten days back, and DatePickerDialog takes a zero-based month, hence
        // the minus one.
        LocalDate to = LocalDate.now().minusDays(10);
        ((DatePickerDialog) dialog()).updateDate(to.getYear(), to.getMonthValue() - 1, to.getDayOfMonth());
        confirm();
        assertTrue(screenText().contains("To · " + to));
        tap("ib-report-start");
        waitFor("Choose a valid period up to 31 days.");
        // The refused period leaves the stored reports unchanged.
        assertEquals(reports, office().reports.size());
    }

    @Test public void linkRequestRefusesZeroAndRecordsTheAccount() {
        openAgency("ib-requests");
        tap("ib-transfer-request");
        EditText number = (EditText) inDialog("ib-account-number");
        number.setText("0");
        // Zero fails the dialog's own check. The field gets an error and the same dialog stays
        // open, so the number can be corrected in place.
        press(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(number.getError());
        assertSame(number, inDialog("ib-account-number"));
        number.setText("5100777");
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(screenText().contains("5100777"));
        confirm();
        waitFor("Your request was received");
        // New link requests are appended, so the last transfer is the one just sent.
        JSONObject request = office().transfers.get(office().transfers.size() - 1);
        assertEquals("5100777", request.optString("login"));
        assertEquals("pending", request.optString("status"));
        tap("return");
        tap("ib-requests");
        // The requests tab lists the new request with its status.
        waitFor("#5100777\npending");
    }

    /** Sends a link request for the account number through the app and confirms it. */
    void requestLink(String login) {
        tap("ib-transfer-request");
        ((EditText) inDialog("ib-account-number")).setText(login);
        // The positive button accepts the number, and confirm() then sends the request.
        press(DialogInterface.BUTTON_POSITIVE);
        confirm();
    }

    @Test public void linkRequestForALinkedOrPendingAccountIsRefused() {
        openAgency("ib-requests");
        // 5100101 is already linked, so the request is refused with IB_ALREADY_LINKED.
        requestLink("5100101");
        waitFor("IB_ALREADY_LINKED");
        press(DialogInterface.BUTTON_POSITIVE);
        requestLink("5100888");
        waitFor("Your request was received");
        tap("return");
        tap("ib-requests");
        // A second request for 5100888, while the first is still pending, is refused.
        requestLink("5100888");
        waitFor("IB_TRANSFER_PENDING");
        int requests = 0;
        // Across both accounts only the one accepted request was recorded. Neither refusal left a
        // transfer behind.
        for (JSONObject request : office().transfers) if (request.optString("login").matches("5100101|5100888")) requests++;
        assertEquals(1, requests);
    }

    @Test public void agencyHistoryForAPeriodWithShowMore() {
        openAgency("ib-history");
        // Local midnight one month ago, in epoch seconds like the records' time field.
        long from = LocalDate.now().minusMonths(1).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        int inRange = 0;
        for (JSONObject record : office().records) if (record.optLong("time") >= from) inRange++;
        // More than 100 records are needed so that a second page exists.
        assertTrue(inRange > 100);
        tap("ib-history-period");
        // Choice 2 selects the period that the count above assumes.
        choose(2);
        View list = view("ib-history-results");
        // The first page holds exactly 100 rows and includes the newest record, so the list runs
        // newest first.
        assertEquals(100, tagged(list, "ib-history-kind-"));
        JSONObject newest = office().records.get(office().records.size() - 1);
        assertNotNull(list.findViewWithTag("ib-history-kind-" + newest.optString("ticket")));
        assertTrue(screenText().contains(activity.money(Math.abs(newest.optLong("cents")))));

        // Show more replaces the rows with the remaining inRange − 100 records. The newest record
        // is then gone, and no further button appears.
        tap("ib-history-more");
        list = view("ib-history-results");
        assertEquals(inRange - 100, tagged(list, "ib-history-kind-"));
        assertNull(list.findViewWithTag("ib-history-kind-" + newest.optString("ticket")));
        assertNull(activity.stage.findViewWithTag("ib-history-more"));
    }

    @Test public void agencyFundsGoToTheWalletAndToAnAccount() {
        openAgency("ib-transfer");
        Agency.Office office = office();
        // Both the office balance and the wallet are in cents.
        long balance = office.balance(), wallet = office.partner.wallet();
        // The partner's own trading account receives the second transfer.
        portalstub.Trading.Account account = portal.trading.accounts.values().stream().filter(own -> own.client == office.partner).findFirst().get();
        double before = account.balance();
        tap("transfer-to");
        choose(0);
        type("transfer-amount", "25.50");
        tap("transfer-review");
        confirm();
        waitFor("The operation completed successfully.");
        // $25.50 to choice 0, the wallet, moves 2,550 cents from the office.
        assertEquals(wallet + 2550, office.partner.wallet());
        assertEquals(balance - 2550, office.balance());

        tap("return");
        tap("ib-transfer");
        tap("transfer-to");
        choose(1);
        type("transfer-amount", "10");
        tap("transfer-review");
        confirm();
        waitFor("The operation completed successfully.");
        assertEquals(before + 10, account.balance(), 1e-9);
        // $10 more to the account brings the office down 2,550 + 1,000 = 3,550 cents, and the
        // wallet stays where it was.
        assertEquals(balance - 3550, office.balance());
        assertEquals(wallet + 2550, office.partner.wallet());
    }

    @Test public void agencyFundsBeyondTheBalanceAreRefused() {
        openAgency("ib-transfer");
        Agency.Office office = office();
        long balance = office.balance(), wallet = office.partner.wallet();
        tap("transfer-to");
        choose(0);
        // Whole dollars one above the balance: 12,345 cents gives "124", which is 12,400 cents,
        // more than the office holds.
        type("transfer-amount", String.valueOf(balance / 100 + 1));
        tap("transfer-review");
        confirm();
        waitFor("Insufficient available balance.");
        assertEquals(balance, office.balance());
        assertEquals(wallet, office.partner.wallet());
    }
}
