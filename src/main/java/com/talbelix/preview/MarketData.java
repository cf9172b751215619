/*
 * Classifies trading instruments into a fixed set of asset families and supports the instrument
 * picker around them. It provides localized names, accent-insensitive search, favourite ordering
 * and default favourites. It also works out which symbols a page of results needs quotes for, and
 * finds a symbol's quote and checks that it is usable. `asset` is the shared classifier: `name`,
 * `matches` and `defaults` all depend on the order of the `ASSETS` rows. Lookups that miss return
 * empty objects or lists rather than null.
 */
package com.talbelix.preview;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class MarketData {
    /**
     * Each row holds four columns: a symbol-prefix alternation used as a regex, the Arabic name,
     * the English name, and extra search words. Rows are tried in order, and the first match wins.
     */
    static final String[][] ASSETS = {
            {"XAU|GOLD", "الذهب", "Gold", "ذهب ذهب دهب gold xau"},
            {"XAG|SILVER", "الفضة", "Silver", "فضة فضه silver xag"},
            {"US100|NAS100|USTEC|NAS|NDX", "ناسداك", "Nasdaq", "ناسداك ناسدك ناسداق nasdaq nas100 us100 ustec"},
            {"US30|DJ30|DOW|DJI", "داو جونز", "Dow Jones", "داو داوجونز dow jones us30 dj30"},
            {"GER40|DE40|DAX|GER30|DE30", "داكس", "DAX", "داكس dax germany ger40 de40"},
            {"USOIL|UKOIL|WTI|XTI|XBR|BRENT|OIL", "النفط", "Oil", "نفط بترول خام oil crude wti brent"},
            {"EURUSD", "يورو / دولار", "Euro / US dollar", "يورو دولار eurusd euro dollar forex"}
    };

    /**
     * Folds the alef variants to a bare alef and ta marbuta to ha, and strips combining marks and
     * tatweel. This lets spelling variants compare equal in `matches`.
     */
    static String normal(String value) {
        return value.toLowerCase(Locale.ROOT).replace('أ', 'ا').replace('إ', 'ا')
                .replace('آ', 'ا').replace('ة', 'ه').replaceAll("[\\p{M}ـ]", "").trim();
    }

    static int asset(JSONObject instrument) {
        // Upper-cases the symbol and drops non-alphanumerics before the prefix test, so "xau/usd"
        // becomes "XAUUSD" and matches the gold row.
        String symbol = instrument.optString("symbol").toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "");
        for (int index = 0; index < ASSETS.length; index++) if (symbol.matches("^(?:" + ASSETS[index][0] + ").*")) return index;
        return -1;
    }

    static String name(JSONObject instrument, boolean ar) {
        int asset = asset(instrument);
        // Unclassified instruments show their description, or the symbol when there is no
        // description.
        return asset >= 0 ? ASSETS[asset][ar ? 1 : 2] : instrument.optString("description", instrument.optString("symbol"));
    }

    static boolean matches(JSONObject instrument, String search) {
        int asset = asset(instrument);
        String haystack = normal(instrument.optString("symbol") + " " + instrument.optString("description") + " " + instrument.optString("path") + " "
                + (asset < 0 ? "" : ASSETS[asset][1] + " " + ASSETS[asset][2] + " " + ASSETS[asset][3]));
        // Every search word must appear as a substring. An empty search splits to a single empty
        // word, which matches every instrument.
        for (String word : normal(search).split("\\s+")) if (!haystack.contains(word)) return false;
        return true;
    }

    /**
     * Keeps the first-requested order and drops repeats. Symbols not present in `symbols` are
     * skipped silently.
     */
    static JSONArray favourites(JSONArray symbols, List<String> requested) {
        JSONArray ordered = new JSONArray();
        for (String symbol : new LinkedHashSet<>(requested))
            for (int index = 0; index < symbols.length(); index++) {
                JSONObject value = symbols.optJSONObject(index);
                if (value != null && symbol.equals(value.optString("symbol"))) { ordered.put(value); break; }
            }
        return ordered;
    }

    static JSONObject find(JSONArray symbols, String symbol) {
        for (int index = 0; index < symbols.length(); index++) {
            JSONObject value = symbols.optJSONObject(index);
            if (value != null && symbol.equals(value.optString("symbol"))) return value;
        }
        return new JSONObject();
    }

    /** Picks the first loaded symbol of each asset family, in ASSETS order.
     * No asset-family match means no default favourite. */
    static List<String> defaults(JSONArray symbols) {
        List<String> values = new ArrayList<>();
        for (int family = 0; family < ASSETS.length; family++)
            for (int index = 0; index < symbols.length(); index++) {
                JSONObject value = symbols.optJSONObject(index);
                // The break keeps the earliest symbol of each family, so the list has at most one
                // entry per row.
                if (value != null && asset(value) == family) { values.add(value.optString("symbol")); break; }
            }
        return values;
    }

    /**
     * Takes the slice from page*pageSize up to the array end. For example, page 1 with size 10
     * over 25 items gives indices 10 to 19. A negative start is clamped to 0.
     */
    static List<String> requested(JSONArray visible, int page, int pageSize, String selected) {
        LinkedHashSet<String> values = new LinkedHashSet<>();
        int first = Math.max(0, page * pageSize), last = Math.min(visible.length(), (page + 1) * pageSize);
        for (int index = first; index < last; index++) values.add(visible.optJSONObject(index).optString("symbol"));
        // The selected symbol is added only while fewer than 12 symbols are collected. If it is
        // already on the page, the set keeps a single copy.
        if (!selected.isEmpty() && values.size() < 12) values.add(selected);
        return new ArrayList<>(values);
    }

    /**
     * Returns an empty object when no quote matches, and `hasPrice` rejects an empty object.
     */
    static JSONObject quote(JSONObject value, String symbol) {
        JSONArray quotes = LiveModel.arr(value, "quotes");
        for (int index = 0; index < quotes.length(); index++) {
            JSONObject quote = quotes.optJSONObject(index);
            if (quote != null && symbol.equals(quote.optString("symbol"))) return quote;
        }
        return new JSONObject();
    }

    static boolean hasPrice(JSONObject quote) {
        // A missing field defaults to 0 and fails the positive test. The finite checks exclude
        // infinite prices.
        return quote.optDouble("bid", 0) > 0 && Double.isFinite(quote.optDouble("bid")) && quote.optDouble("ask", 0) > 0 && Double.isFinite(quote.optDouble("ask"));
    }
}
