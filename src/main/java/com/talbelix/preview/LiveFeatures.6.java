package com.talbelix.preview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the live markets, instrument search and order-review screens on top of the activity's
 * view helpers.
 */
final class LiveFeatures {
    static final String[] ORDER_NAMES = {
            "Buy · Market", "Sell · Market", "Buy Limit", "Sell Limit",
            "Buy Stop", "Sell Stop", "Buy Stop Limit", "Sell Stop Limit"
    };
    final PreviewActivity a;
    final PreviewState s;
    final PhoneParity parity;
    EditText searchInput;
    LinearLayout searchResults;
    TextView searchStatus;
    /**
     * Failure messages and in-flight requests are both keyed by source name, such as "symbols" or
     * "terminal".
     */
    final Map<String, String> failures = new HashMap<>();
    final Set<String> loading = new HashSet<>();
    String accountId = "";
    TextView marketStatus;
    /**
     * Index of the first visible watchlist row. It is kept across redraws so the scroll position
     * is restored.
     */
    int marketFirst;
    final Map<String, TextView[]> marketLabels = new HashMap<>();
    final Map<String, MarketSparkline> marketCharts = new HashMap<>();

    void markets() {
        // Both maps are emptied first so price updates never reach views from an earlier draw.
        marketLabels.clear();
        marketCharts.clear();
        a.add(a.body, a.text(t("الأسواق", "Markets"), a.compact() ? 23 : 27, a.ink, true), 40);
        JSONArray instruments = instruments();
        seedFavorites(instruments);
        LinearLayout actions = a.row();
        a.weighted(actions, a.button(t("بحث وإضافة", "Search & add"), "search", false,
                "symbol-search", () -> {
                    // The search query is cleared so the search screen opens unfiltered.
                    put("search", "");
                    go("symbol-search");
                }), 44);
        a.weighted(actions, a.button(t("اختيار الحساب", "Select account"), "trade", false,
                "choose-account", this::chooseAccount), 44);
        a.add(a.body, actions, 44);
        marketStatus = a.text("", 11, a.muted, false);
        marketStatus.setMaxLines(2);
        marketStatus.setTag("market-quote-status");
        // Tapping the status line retries both sources. Each stored failure is dropped just before
        // its refresh is requested.
        marketStatus.setOnClickListener(ignored -> {
            failures.remove("symbols");
            refreshKey("symbols");
            failures.remove("terminal");
            refreshKey("terminal");
        });
        a.add(a.body, marketStatus, 35);

        JSONArray watchlist = MarketData.favourites(instruments, s.favorites);
        // Clamp the remembered first row into the current watchlist, e.g. 5 rows and marketFirst 9
        // gives 4. An empty list gives 0.
        marketFirst = Math.max(0, Math.min(marketFirst, Math.max(0, watchlist.length() - 1)));
        snapshot();
        ScrollView scroll = new ScrollView(a);
        scroll.setFillViewport(false);
        scroll.setTag("market-scroll");
        LinearLayout column = a.column();
        scroll.addView(column, new FrameLayout.LayoutParams(-1, -2));
        // The empty message depends on whether a trading account is selected yet.
        if (watchlist.length() == 0) {
            empty("symbols", selectedAccount().length() == 0
                            ? "افتح حساب تداول أولًا لعرض أسعاره."
                            : "اختر أدواتك المفضلة من البحث.",
                    selectedAccount().length() == 0
                            ? "Open a trading account to view its quotes."
                            : "Choose favourite instruments using search.");
        }
        for (int i = 0; i < watchlist.length(); i++) {
            JSONObject item = watchlist.optJSONObject(i);
            String symbol = item.optString("symbol");
            LinearLayout row = a.row();
            row.setPadding(a.dp(12), a.dp(4), a.dp(12), a.dp(4));
            row.setBackground(a.shape(a.surface, 17, a.line));
            LinearLayout textBlock = a.column();
            TextView code = a.text(symbol, 16, a.ink, true);
            code.setMaxLines(1);
            code.setHorizontallyScrolling(false);
            code.setEllipsize(TextUtils.TruncateAt.END);
            a.add(textBlock, code, 27);
            TextView name = a.text(MarketData.name(item, s.arabic), 11, a.muted, false);
            name.setMaxLines(1);
            name.setHorizontallyScrolling(false);
            name.setEllipsize(TextUtils.TruncateAt.END);
            a.add(textBlock, name, 23);
            row.setBaselineAligned(false);
            LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                    a.dp(28), a.dp(28));
            iconParams.setMarginEnd(a.dp(7));
            row.addView(new InstrumentIcon(a, symbol), iconParams);
            row.addView(textBlock, new LinearLayout.LayoutParams(0, a.dp(50), 1f));

            MarketSparkline chart = new MarketSparkline(a, a.muted);
            row.addView(chart, new LinearLayout.LayoutParams(a.dp(43), a.dp(28)));

            LinearLayout prices = a.column();
            prices.setPadding(a.dp(8), 0, 0, 0);
            // Layout direction 0 is left-to-right, so prices keep their order in the Arabic
            // layout.
            prices.setLayoutDirection(0);
            TextView bid = a.text("—", 16, a.ink, true);
            TextView ask = a.text("ASK  —", 11, a.muted, false);
            bid.setTextDirection(View.TEXT_DIRECTION_LTR);
            ask.setTextDirection(View.TEXT_DIRECTION_LTR);
            bid.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ask.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            a.add(prices, bid, 27);
            a.add(prices, ask, 23);
            row.addView(prices, new LinearLayout.LayoutParams(a.dp(98), a.dp(50)));
            // Labels and charts are keyed by symbol. A symbol that appears twice keeps only its
            // last row's views.
            marketLabels.put(symbol, new TextView[]{bid, ask});
            marketCharts.put(symbol, chart);

            row.setTag("symbol-" + symbol);
            row.setContentDescription(symbol + " · " + MarketData.name(item, s.arabic));
            row.setClickable(true);
            row.setFocusable(true);
            row.setOnClickListener(ignored -> {
                s.symbol = symbol;
                go("trade");
            });
            row.setOnLongClickListener(ignored -> {
                confirm(symbol, t("إزالة من المفضلة؟", "Remove from favourites?"), () -> {
                    s.favorites.remove(symbol);
                    saveFavorites();
                    redraw();
                });
                return true;
            });
            a.add(column, row, a.compact() ? 60 : 64);
            a.gap(column, 7);
        }
        a.body.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        // Track the first visible row and refresh the snapshot when it changes.
        scroll.setOnScrollChangeListener((view, scrollX, scrollY, oldX, oldY) -> {
            // The row pitch is the row height plus the 7 dp gap: 64 + 7 = 71 dp, or 60 + 7 = 67 dp
            // when compact. On the larger layout, scrollY equal to 150 dp of pixels gives row 2.
            int first = Math.max(0, scrollY / a.dp(a.compact() ? 67 : 71));
            if (first != marketFirst) {
                marketFirst = first;
                snapshot();
            }
        });
        // The scroll is posted so it runs after layout. Before layout the column has no height and
        // scrollTo would be clamped to 0.
        scroll.post(() -> scroll.scrollTo(0,
                marketFirst * a.dp(a.compact() ? 67 : 71)));
        updateMarketPrices();
    }

    void symbolSearch() {
        seedFavorites(instruments());
        a.title(t("بحث الأدوات", "Find instruments"),
                t("ابحث باسم الأداة، مثل ذهب أو نفط، أو برمزها",
                        "Search by name, such as gold or oil, or symbol"));
        searchInput = a.input("search", t("اسم الأداة أو الرمز…",
                "Instrument name or symbol…"), InputType.TYPE_CLASS_TEXT, "");
        searchInput.setHorizontallyScrolling(false);
        searchInput.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchInput.setOnEditorActionListener((view, actionId, event) -> {
            InputMethodManager manager = (InputMethodManager) a.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Results already follow each keystroke, so the search key only dismisses the
            // keyboard.
            manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
            searchInput.clearFocus();
            return true;
        });
        gap();
        String group = v("search-group", "");
        button(group.isEmpty() ? t("كل الأسواق", "All markets") : group,
                group.isEmpty() ? t("كل الأسواق", "All markets") : group,
                "search-group", parity::marketGroup);
        searchStatus = a.text("", 12, a.muted, false);
        a.add(a.body, searchStatus, 30);
        searchResults = a.column();
        a.body.addView(searchResults, new LinearLayout.LayoutParams(-1, 0, 1f));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int x, int y, int z) {}
            @Override public void onTextChanged(CharSequence s, int x, int y, int z) {
                updateSearchResults();
            }
            @Override public void afterTextChanged(Editable s) {}
        });
        updateSearchResults();
    }

    void updateSearchResults() {
        // The text watcher can still fire after leaving the search screen, and searchResults is
        // null until that screen is built.
        if (searchResults == null || !s.screen.equals("symbol-search")) return;
        JSONArray instruments = instruments();
        ArrayList<JSONObject> matches = new ArrayList<>();
        for (int i = 0; i < instruments.length(); i++) {
            JSONObject item = instruments.optJSONObject(i);
            if (item != null && parity.matchesGroup(item)
                    && MarketData.matches(item, v("search", ""))) matches.add(item);
        }
        // Results are ordered by path first and then symbol, because the two strings are
        // concatenated.
        matches.sort(Comparator.comparing(item -> item.optString("path")
                + item.optString("symbol")));
        searchStatus.setText(loading.contains("symbols")
                ? t("جارٍ جلب الأدوات…", "Loading instruments…")
                : failures.containsKey("symbols")
                ? t("تعذّر تحميل الأدوات. اضغط للمحاولة.",
                        "Unable to load instruments. Tap to retry.")
                : matches.isEmpty() ? t("لا توجد نتائج بهذا الاسم",
                        "No matching instruments") : matches.size()
                        + t(" أداة · اضغط للاختيار", " instruments · Tap to select"));
        searchStatus.setOnClickListener(ignored -> {
            failures.remove("symbols");
            refreshKey("symbols");
        });
        searchResults.removeAllViews();
        // A new list and adapter are built on every keystroke. getView builds fresh tiles and
        // ignores convertView.
        ListView list = new ListView(a);
        list.setDivider(null);
        list.setDividerHeight(a.dp(6));
        list.setBackgroundColor(a.background);
        list.setAdapter(new BaseAdapter() {
            @Override public int getCount() { return matches.size(); }
            @Override public Object getItem(int index) { return matches.get(index); }
            @Override public long getItemId(int index) { return index; }
            @Override public View getView(int index, View convertView, ViewGroup parent) {
                JSONObject item = matches.get(index);
                String symbol = item.optString("symbol");
                View row = a.tile(symbol + (s.favorites.contains(symbol) ? " ★" : ""),
                        MarketData.name(item, s.arabic) + " · " + item.optString("path"),
                        "instrument:" + symbol, "select-" + symbol,
                        () -> chooseSymbol(item));
                // Every result tile has a fixed height of 74 dp.
                row.setLayoutParams(new AbsListView.LayoutParams(-1, a.dp(74)));
                return row;
            }
        });
        searchResults.addView(list, new LinearLayout.LayoutParams(-1, -1));
    }

    void chooseSymbol(JSONObject item) {
        String symbol = item.optString("symbol");
        InputMethodManager manager = (InputMethodManager) a.getSystemService(
                Context.INPUT_METHOD_SERVICE);
        // This relies on searchInput having been created by symbolSearch.
        manager.hideSoftInputFromWindow(searchInput.getWindowToken(), 0);
        searchInput.clearFocus();
        select(symbol, new String[]{
                        t("التداول", "Trade"),
                        t(s.favorites.contains(symbol) ? "إزالة من المفضلة" : "إضافة للمفضلة",
                                s.favorites.contains(symbol) ? "Remove favourite" : "Add favourite")},
                index -> {
                    if (index == 0) {
                        s.symbol = symbol;
                        go("trade");
                    } else if (s.favorites.contains(symbol)) {
                        s.favorites.remove(symbol);
                        saveFavorites();
                        updateSearchResults();
                    } else {
                        // The watchlist holds at most 12 favourites. Removal is never limited.
                        if (s.favorites.size() >= 12) {
                            showError("WATCHLIST_LIMIT");
                        } else {
                            s.favorites.add(symbol);
                            saveFavorites();
                            updateSearchResults();
                        }
                    }
                });
    }

    void trade() {
        parity.trade();
    }
    /**
     * Validates volume, prices and the SL/TP pair locally before asking for confirmation. Only a
     * confirmed order is sent to /api/trading.
     */
    void reviewOrder(int type) {
        JSONObject instrument = instrument();
        // An empty volume field falls back to the instrument's minimum volume. With no minimum it
        // becomes NaN and fails the check below.
        double volume = number("volume", instrument.optDouble("volumeMin", Double.NaN));
        double minimum = instrument.optDouble("volumeMin");
        double maximum = instrument.optDouble("volumeMax");
        double step = instrument.optDouble("volumeStep");
        // The 1e-9 margin absorbs floating-point noise at the bounds. The step test allows
        // quotients such as 0.03 / 0.01 = 3.0000000000000004 while rejecting 0.025 / 0.01 = 2.5.
        if (!Double.isFinite(volume) || !Double.isFinite(minimum) || volume < minimum - 1e-9
                || volume > maximum + 1e-9 || step <= 0
                || Math.abs(volume / step - Math.rint(volume / step)) > 1e-6) {
            showError("INVALID_VOLUME");
            return;
        }
        // Types 0 and 1 are market orders and send price 0. Every higher type is pending and needs
        // a positive entry price.
        double entry = type >= 2 ? number("entry", Double.NaN) : 0;
        // An empty SL or TP field means none and is sent as 0. That is why only negative values
        // are rejected.
        double stop = v("sl", "").isEmpty() ? 0 : number("sl", 0);
        double target = v("tp", "").isEmpty() ? 0 : number("tp", 0);
        if (!Double.isFinite(entry) || !Double.isFinite(stop) || !Double.isFinite(target)
                || stop < 0 || target < 0 || (type >= 2 && entry <= 0)) {
            showError("INVALID_PRICE");
            return;
        }
        String localError = stopPairError(type, stop, target);
        if (!localError.isEmpty()) {
            showError(localError);
            return;
        }

        // The id is created once per review, so confirming sends this one id.
        JSONObject order = LiveModel.json("id", UUID.randomUUID().toString(), "kind", "trade",
                "accountId", accountId, "action", "open", "symbol", s.symbol, "type", type,
                "volume", volume, "price", entry, "sl", stop, "tp", target);
        confirm(t("تأكيد أمر حقيقي", "Confirm live order"),
                selectedAccount().optString("login") + " · " + s.symbol + "\n"
                        + (type < 2 ? (type == 0 ? "Buy" : "Sell") : ORDER_NAMES[type])
                        + " · " + volume + " lot\nSL: " + stop + " · TP: " + target + "\n"
                        + t("قد يتغير سعر التنفيذ حسب السوق.",
                        "Execution price can change with the market."),
                () -> mutate("/api/trading", order, "positions"));
    }
    /**
     * Shows either pending orders or open positions for the selected account, from the latest
     * snapshot.
     */
    void positions(boolean pending) {
        a.title(pending ? t("الأوامر المعلقة", "Pending orders") : t("الصفقات المفتوحة", "Open positions"),
                selectedAccount().optString("login", "—"));
        JSONObject data = snapshot();
        JSONArray rows = LiveModel.arr(data, pending ? "orders" : "positions");
        LinearLayout actions = a.row();
        a.weighted(actions, a.button(pending ? t("الصفقات", "Positions") : t("الأوامر المعلقة", "Pending orders"),
                null, false, "switch-orders", () -> go(pending ? "positions" : "pending-orders")), 48);
        a.weighted(actions, a.button(t("الحساب", "Account"), null, false, "choose-account", this::chooseAccount), 48);
        a.add(a.body, actions, 48);
        gap();
        // Close all is offered only for open positions, never for pending orders.
        if (!pending && rows.length() > 0) {
            button("إغلاق الجميع", "Close all", "close-all", () -> confirm(
                    t("إغلاق جميع الصفقات", "Close all positions"),
                    t("إغلاق الصفقات الحالية لهذا الحساب فقط؟",
                            "Close current positions of this account only?"),
                    () -> closeAll(rows, 0, accountId)));
        }
        if (rows.length() == 0) {
            empty("terminal", "لا توجد صفقات أو أوامر مفتوحة.",
                    "No open positions or orders.");
        }
        list(rows, 220, item -> positionRow(item, pending));
    }
}
