/*
 * Drives trading through the TradingDriver steps against the portal's trading accounts. It covers
 * quotes and the chart, order entry with the checks the app makes before review, the review and
 * receipt, then managing open positions and pending orders. After each receipt the tests read the
 * portal's position and order JSONObjects directly, expecting the portal to have edited those same
 * objects. account(0) is the signed-in client's first account; a second account is reached with
 * index 1.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Trading;

/** A trade from quotes to receipt, then positions and pending orders; the rules they rest on. */
public class TradingTest extends TradingDriver {
    void openTrade() {
        tap("trade");
        // Review becomes enabled only once the screen is ready, so fields are set after this wait.
        settle(() -> view("review-order").isEnabled());
    }

    /**
     * Reads the bid as displayed, so it must parse as a plain decimal number.
     */
    double bid() { return Double.parseDouble(activity.live.parity.bid.getText().toString()); }

    @Test public void tradeFromQuotesAndChartThroughReviewToReceiptAndPositions() {
        begin();
        openTrade();
        assertEquals("XAUUSD", activity.state.symbol);
        assertTrue(bid() < Double.parseDouble(activity.live.parity.ask.getText().toString()));
        settle(() -> activity.live.parity.chart.closes.size() == 80);
        tap("frame-M5");
        // The path must end with frame=300 and the bar count must also be 80, because the count
        // alone could still belong to the previous frame.
        settle(() -> activity.live.paths.get("price-bars").endsWith("&frame=300") && activity.live.parity.chart.closes.size() == 80);

        tap("order-type");
        choose(6);
        waitFor("STOP_LIMIT_PENDING");
        press(DialogInterface.BUTTON_POSITIVE);
        // Choice 6 is refused with STOP_LIMIT_PENDING, and the selection falls back to index 0.
        assertEquals(0, activity.live.selectedOrderType);

        enter("volume", "0.015");
        tap("review-order");
        // 0.015 is refused with INVALID_VOLUME at review, before any confirmation; 0.02 then
        // passes.
        waitFor("INVALID_VOLUME");
        press(DialogInterface.BUTTON_POSITIVE);
        enter("volume", "0.02");
        // The bid is read once so the levels and the later checks share one value while quotes
        // move.
        double bid = bid();
        // Locale.US keeps the decimal point as a dot whatever the default locale is, and the %.2f
        // rounding is why the stop loss check allows 0.005.
        enter("sl", String.format(Locale.US, "%.2f", bid - 40));
        enter("tp", String.format(Locale.US, "%.2f", bid + 40));
        // The existing count is recorded so the check holds whatever positions were already there.
        int before = account(0).positions.size();
        tap("review-order");
        waitFor("Confirm live order");
        confirm();
        receipt("The operation completed successfully.");
        settle(() -> activity.state.screen.equals("positions"));
        assertEquals(before + 1, account(0).positions.size());
        JSONObject position = account(0).positions.get(before);
        assertEquals("XAUUSD", position.optString("symbol"));
        assertEquals(0.02, position.optDouble("volume"), 1e-9);
        assertEquals(bid - 40, position.optDouble("sl"), 0.005);
        waitFor("XAUUSD · #" + position.optString("ticket"));
        // Home's traded lots count the new trade at once.
        go("home");
        // Home's figure must match tradedLots for the client, and it is polled until it catches
        // up.
        settle(() -> text("home-traded-lots").equals(tradedLots(portal.byEmail(CLIENT))));
    }

    /** Sets the fields of the position or order editor dialog, then presses Review. */
    void edit(String... pairs) {
        // pairs alternate tag key and value; an odd count throws on pairs[i + 1].
        for (int i = 0; i < pairs.length; i += 2) {
            ((EditText) dialog().getWindow().getDecorView().findViewWithTag("position-editor-" + pairs[i])).setText(pairs[i + 1]);
        }
        confirm();
    }

    @Test public void positionsCloseModifyAndCloseAllAndOrdersModifyAndCancel() {
        begin();
        Trading.Account main = account(0);
        // The main account starts with two open positions and one pending order, and these are the
        // live portal objects.
        JSONObject gold = main.positions.get(0), euro = main.positions.get(1), order = main.orders.get(0);
        double open = gold.optDouble("openPrice");
        tap("positions");
        waitFor("XAUUSD · #" + gold.optString("ticket"));

        tap("position-" + gold.optString("ticket"));
        choose(1);
        // Choice 1 opens the editor; a stop loss above take profit on this buy is refused before
        // review.
        edit("sl", String.valueOf(open + 100), "tp", String.valueOf(open - 100));
        waitFor("For a buy, stop loss must be below take profit.");
        edit("sl", String.valueOf(open - 100), "tp", String.valueOf(open + 100));
        // The second confirm accepts the review that followed the valid levels.
        confirm();
        receipt("The operation completed successfully.");
        settle(() -> activity.state.screen.equals("positions"));
        assertEquals(open - 100, gold.optDouble("sl"), 1e-9);
        assertEquals(open + 100, gold.optDouble("tp"), 1e-9);

        tap("position-" + euro.optString("ticket"));
        choose(0);
        confirm();
        receipt("The operation completed successfully.");
        settle(() -> activity.state.screen.equals("positions"));
        assertFalse(main.positions.contains(euro));
        // Closing adds a deal whose positionId is the closed position's ticket.
        assertEquals(euro.optString("ticket"), main.deals.get(main.deals.size() - 1).optString("positionId"));

        // Tab 1 lists pending orders and tab 0 open positions.
        tap("positions-tab-1");
        waitFor("XAUUSD · #" + order.optString("ticket"));
        tap("position-" + order.optString("ticket"));
        choose(1);
        edit("price", "2400");
        confirm();
        receipt("The operation completed successfully.");
        settle(() -> activity.state.screen.equals("pending-orders"));
        // The order's price on the portal now equals the edited value.
        assertEquals(2400, order.optDouble("price"), 1e-9);
        tap("position-" + order.optString("ticket"));
        choose(0);
        confirm();
        receipt("The operation completed successfully.");
        settle(() -> activity.state.screen.equals("pending-orders"));
        // Choice 0 on an order cancels it, leaving the list empty.
        assertTrue(main.orders.isEmpty());

        tap("positions-tab-0");
        waitFor("XAUUSD · #" + gold.optString("ticket"));
        tap("close-all");
        confirm();
        waitFor("Selected positions closed.");
        // Close all clears every open position, including the one modified earlier.
        assertTrue(main.positions.isEmpty());
    }

    @Test public void stopLevelsMustSitOnTheirSideForBuyAndSell() {
        begin();
        openTrade();
        enter("sl", "3000");
        // With a buy, a stop loss of 3000 above a take profit of 2000 is refused before review.
        enter("tp", "2000");
        tap("review-order");
        waitFor("For a buy, stop loss must be below take profit.");
        press(DialogInterface.BUTTON_POSITIVE);
        tap("order-type");
        // Choice 1 switches to a sell, for which the same pair reversed is refused.
        choose(1);
        enter("sl", "2000");
        enter("tp", "3000");
        tap("review-order");
        waitFor("For a sell, stop loss must be above take profit.");
        press(DialogInterface.BUTTON_POSITIVE);
        // A lone sell stop below the market passes the pair check; the trading server refuses it.
        enter("tp", "");
        int before = account(0).positions.size();
        tap("review-order");
        confirm();
        receipt("The operation did not complete. Invalid stop loss or take profit.");
        waitFor("(MT5 10016)");
        // The server refusal opened no position.
        assertEquals(before, account(0).positions.size());
    }

    @Test public void serverRejectionsShowTheirReasonOnTheReceipt() {
        begin();
        openTrade();
        tap("choose-account");
        // Choice 1 selects the client's second account.
        choose(1);
        Trading.Account second = account(1);
        // Waits for both the account label and an enabled Review, since switching accounts reloads
        // the screen.
        settle(() -> screenText().contains("Account " + second.login) && view("review-order").isEnabled());
        enter("volume", "0.5");
        tap("review-order");
        confirm();
        // The margin refusal left the account with only its single earlier position.
        receipt("Insufficient available margin in the trading account to execute this request. (MT5 10019)");
        assertEquals(1, second.positions.size());

        tap("return");
        JSONObject euro = second.positions.get(0);
        waitFor("EURUSD · #" + euro.optString("ticket"));
        // Positions are emptied on the server while the app still lists one, so the close meets a
        // position the server no longer has.
        second.positions.clear();
        tap("position-" + euro.optString("ticket"));
        choose(0);
        confirm();
        receipt("The position is already closed. Refresh the positions list. (MT5 10036)");
    }
}
