/*
 * Closes a position through the app, then checks the trading-history screen against the stub
 * account's deals and orders. Shown cells are compared with the app's own historyTime of each
 * record's times, so these tests cover which time lands in which cell, not the time format. They
 * also walk the 100-record pages, switch between deals and orders, and handle a closing deal whose
 * opening deal is on another page.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.widget.TextView;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.Trading;

/** Trading history of the deals just made, its range, deals and orders, pages; and the entry and exit times it shows. */
public class HistoryTest extends TradingDriver {
    String cell(String role, JSONObject record) { return ((TextView) view("history-" + role + "-" + record.optString("ticket"))).getText().toString(); }

    /**
     * Formatting through the app's own historyTime makes the expected and shown strings agree,
     * whatever the format.
     */
    String time(long seconds) { return activity.live.historyTime(seconds); }

    /**
     * Finds the deal of the position with the given entry, 0 for opening and 1 for closing. It
     * returns null when there is none.
     */
    static JSONObject deal(Trading.Account account, String positionId, int entry) {
        for (JSONObject deal : account.deals) if (deal.optString("positionId").equals(positionId) && deal.optInt("entry") == entry) return deal;
        return null;
    }

    @Test public void historyListsTheDealsJustMadeThenOrdersThenTheMonthPageByPage() {
        begin();
        Trading.Account main = account(0);
        JSONObject gold = main.positions.get(0);
        tap("positions");
        tap("position-" + gold.optString("ticket"));
        choose(0);
        confirm();
        receipt("The operation completed successfully.");
        settle(() -> activity.state.screen.equals("positions"));
        // After the close, the account holds both deals of the gold position, linked by its
        // ticket.
        JSONObject opening = deal(main, gold.optString("ticket"), 0), closing = deal(main, gold.optString("ticket"), 1);

        tap("positions-tab-2");
        // The history tab opens on the last seven days, today included.
        waitFor(LocalDate.now().minusDays(6) + " → " + LocalDate.now());
        // The closing deal's entry cell shows the opening deal's time, found through their shared
        // position.
        assertEquals(time(opening.optLong("time")), cell("entry", closing));
        assertEquals(time(closing.optLong("time")), cell("exit", closing));
        // Grouping commas are removed so the text can be compared with the plain two-decimal
        // profit.
        assertEquals(String.format(Locale.US, "%.2f", closing.optDouble("profit")), cell("result", closing).replace(",", ""));

        tap("history-kind");
        choose(1);
        JSONObject order = main.history.get(main.history.size() - 1);
        // The newest order is the one that closed the position.
        assertEquals(closing.optString("order"), order.optString("ticket"));
        assertEquals(time(order.optLong("timeSetup")), cell("entry", order));
        assertEquals(time(order.optLong("timeDone")), cell("exit", order));

        tap("history-kind");
        choose(0);
        tap("history-range");
        choose(2);
        // The 30-day range starts at local midnight 29 days back.
        long from = LocalDate.now().minusDays(29).atStartOfDay(ZoneId.systemDefault()).toEpochSecond();
        List<JSONObject> month = new ArrayList<>();
        for (JSONObject deal : main.deals) if (deal.optLong("time") >= from) month.add(deal);
        // Sorted oldest first, as the pages run: index 99 ends page one and index 100 starts page
        // two.
        month.sort(Comparator.comparingLong(deal -> deal.optLong("time")));
        assertTrue(month.size() > 100);
        view("deal-" + month.get(99).optString("ticket"));
        tap("history-next");
        view("deal-" + month.get(100).optString("ticket"));
        // The second page offers a previous button and no next one, so the month fits in two
        // pages.
        view("history-prev");
        assertNull(activity.stage.findViewWithTag("deal-" + month.get(99).optString("ticket")));
        assertNull(activity.stage.findViewWithTag("history-next"));
        // Switching to orders starts again at the first page, with the month's earliest order.
        tap("history-kind");
        choose(1);
        view("deal-" + main.history.stream().filter(o -> o.optLong("timeSetup") >= from).min(Comparator.comparingLong(o -> o.optLong("timeSetup"))).get().optString("ticket"));
    }

    @Test public void entryAndExitTimesPairADealWithItsPositionsOtherDealOnTheLoadedPage() {
        begin();
        Trading.Account main = account(0);
        JSONObject euro = main.positions.get(1), open = deal(main, euro.optString("ticket"), 0);
        tap("accounts");
        tap("account-history-" + main.id);
        // The position is still open: its opening deal has an entry time and no exit yet.
        assertEquals(time(open.optLong("time")), cell("entry", open));
        assertEquals("—", cell("exit", open));
        // A balance operation shows its date alone.
        tap("history-range");
        choose(2);
        // The account's first deal is the balance operation, which has no exit cell at all.
        JSONObject deposit = main.deals.get(0);
        assertEquals(time(deposit.optLong("time")), cell("entry", deposit));
        assertNull(activity.stage.findViewWithTag("history-exit-" + deposit.optString("ticket")));
        // A closing deal whose opening deal is on the other page has no entry time.
        tap("history-next");
        JSONObject split = null;
        // Looks for a closing deal shown on this page whose opening deal isn't shown. The last
        // match is kept.
        for (JSONObject deal : main.deals) {
            JSONObject card = deal.optInt("entry") == 1 && activity.stage.findViewWithTag("deal-" + deal.optString("ticket")) != null
                    && activity.stage.findViewWithTag("deal-" + deal(main, deal.optString("positionId"), 0).optString("ticket")) == null ? deal : null;
            if (card != null) split = card;
        }
        assertNotNull(split);
        assertEquals("—", cell("entry", split));
        assertEquals(time(split.optLong("time")), cell("exit", split));
        // The screen explains why the entry time is missing.
        waitFor("Entry time is not available in the loaded history.");
    }
}
