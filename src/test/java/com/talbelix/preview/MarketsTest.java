/*
 * Drives the markets screen through TradingDriver's helpers against the stub portal. One test
 * reads the watchlist's quote labels, sparkline samples and status line, freezes the stub's quotes
 * to see the stale state, then removes a favourite by long press. The other searches instruments,
 * fills the favourites to their cap, filters by group and opens the trade screen from a result.
 * The search helpers read the result list's adapter directly, and choose(String) settles after its
 * tap so that the inherited choose(int) finds a list dialog on top.
 */
package com.talbelix.preview;

import static org.junit.Assert.*;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

import portalstub.PortalStub;

/** The watchlist with live quotes, and instrument search, favourites and going to trade. */
public class MarketsTest extends TradingDriver {
    /**
     * Reads the quote status label afresh on each call, so settle can poll it after every looper
     * slice.
     */
    String status() { return ((TextView) view("market-quote-status")).getText().toString(); }

    @Test public void watchlistShowsLiveQuotesTheirStalenessAndLosesAFavouriteByLongPress() {
        begin();
        tap("markets");
        settle(() -> status().contains("Live quotes · Bid / Ask"));
        // view asserts that each tag exists, so the loop fails on the first default watchlist
        // symbol missing from the stage.
        for (String symbol : new String[]{"XAUUSD", "XAGUSD", "US100", "US30", "GER40", "USOIL", "EURUSD"}) view("symbol-" + symbol);
        TextView[] gold = activity.live.marketLabels.get("XAUUSD");
        assertTrue(gold[0].getText().toString().matches("[0-9]+\\.[0-9]{2}"));
        // The bid must be below the ask; substring(5) drops the ask label's five-character prefix
        // before parsing.
        assertTrue(Double.parseDouble(gold[0].getText().toString()) < Double.parseDouble(gold[1].getText().toString().substring(5)));
        assertTrue(activity.live.marketLabels.get("EURUSD")[0].getText().toString().matches("1\\.[0-9]{5}"));
        // The sparkline draws the bids as they move.
        settle(() -> new HashSet<>(activity.live.marketCharts.get("XAUUSD").samples).size() > 2);

        // Setting frozenAt to the stub's current time holds the quotes, and the status switches to
        // the stale wording; resetting it to 0 lets live quotes resume.
        portal.trading.frozenAt = PortalStub.now();
        settle(() -> status().contains("Last available quotes"));
        portal.trading.frozenAt = 0;
        settle(() -> status().contains("Live quotes"));

        view("symbol-GER40").performLongClick();
        // Runs the looper until the app is idle, so the long press's dialog is showing before
        // confirm presses it.
        settle(() -> true);
        confirm();
        assertNull(activity.stage.findViewWithTag("symbol-GER40"));
        // The removal must also reach the preferences under the watchlist key, not only the stage.
        assertFalse(activity.getPreferences(0).getString(activity.live.parity.watchlistKey, "").contains("GER40"));
    }

    List<String> results() {
        // The results container's first child is the ListView; each adapter item is a JSONObject
        // whose "symbol" is collected in adapter order.
        ListView list = (ListView) activity.live.searchResults.getChildAt(0);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.add(((JSONObject) list.getAdapter().getItem(i)).optString("symbol"));
        return out;
    }

    void search(String text) { ((EditText) view("field-search")).setText(text); }

    /** Taps a result tile of the search list. */
    void choose(String symbol) {
        ListView list = (ListView) activity.live.searchResults.getChildAt(0);
        // The tile is built by the adapter for the symbol's index and clicked, so it works whether
        // or not that row is on screen.
        list.getAdapter().getView(results().indexOf(symbol), null, list).performClick();
        settle(() -> true);
    }

    @Test public void searchFindsByArabicEnglishAndSymbolFiltersByGroupAddsUpToTwelveAndTrades() {
        begin();
        tap("markets");
        tap("symbol-search");
        search("ذهب");
        assertEquals(List.of("XAUUSD"), results());
        search("oil");
        assertEquals(List.of("UKOIL", "USOIL"), results());
        search("btc");
        assertEquals(List.of("BTCUSD"), results());

        // Each symbol is searched, its tile tapped, and row 1 of the tile's dialog adds it; seven
        // default symbols plus these five reach the cap of twelve.
        for (String symbol : new String[]{"XPTUSD", "UKOIL", "GBPUSD", "AUDUSD", "NZDUSD"}) {
            search(symbol);
            choose(symbol);
            choose(1);
        }
        assertEquals(12, activity.state.favorites.size());
        search("");
        // Row 1 of the group dialog narrows the empty search to the two crypto symbols.
        tap("search-group");
        choose(1);
        assertEquals(List.of("BTCUSD", "ETHUSD"), results());
        waitFor("2 instruments · Tap to select");
        choose("BTCUSD");
        // Adding a thirteenth favourite brings up the cap dialog; confirming it leaves BTCUSD out
        // and keeps NZDUSD, the last one added, in the saved watchlist.
        choose(1);
        waitFor("Choose up to 12 watchlist instruments.");
        press(DialogInterface.BUTTON_POSITIVE);
        assertFalse(activity.state.favorites.contains("BTCUSD"));
        assertTrue(activity.getPreferences(0).getString(activity.live.parity.watchlistKey, "").contains("NZDUSD"));

        choose("BTCUSD");
        // Row 0 of the tile's dialog opens the trade screen for that symbol; the test waits until
        // review-order is enabled.
        choose(0);
        assertEquals("trade", activity.state.screen);
        settle(() -> view("review-order").isEnabled());
        assertTrue(screenText().contains("Bitcoin vs US Dollar"));
    }
}
