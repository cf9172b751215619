// Stub portal: the Trading area's paths. The trading server behind the portal (MT5) cannot be had,
// so this file holds a plain in-memory stand-in of it: each client's accounts, quotes that move
// with the clock (bid below ask, digits per symbol), open positions, pending orders, deals and the
// order history. An account's balance is the sum of its deals; profit comes from the current
// quote, equity and free margin from both (leverage 1:100, every instrument settles in USD).
// Pending orders wait and stop levels are kept; neither is triggered by the stand-in.
// Paths: /api/trading (accounts and balances; the operations create, trade, transfer and
// account-transfer, each done once per id and read back by ?operation=), /api/terminal (symbols,
// state, bars) and /api/trading/accounts/<id> (history; /access reveals the login and password).
package portalstub;

import java.math.BigDecimal;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import portalstub.PortalStub.Call;
import portalstub.PortalStub.Reply;

public final class Trading {
    static final String SERVER = "Broker-MT5-Live";
    static final int LEVERAGE = 100, PAGE = 100;
    static final long DAY = 86_400;

    /** An instrument of the trading server; its quotes move around base, a lot is contract units. */
    static final class Instrument {
        final String symbol, description, path;
        final int digits, spread;
        final double base, contract, min, max, step;

        Instrument(String symbol, String description, String path, int digits, int spread, double base, double contract, double min, double max, double step) {
            this.symbol = symbol; this.description = description; this.path = path; this.digits = digits; this.spread = spread;
            this.base = base; this.contract = contract; this.min = min; this.max = max; this.step = step;
        }

        JSONObject json() {
            return PortalStub.json("symbol", symbol, "description", description, "path", path, "digits", digits,
                    "volumeMin", min, "volumeMax", max, "volumeStep", step);
        }
    }

    static final List<Instrument> INSTRUMENTS = List.of(
            new Instrument("XAUUSD", "Gold vs US Dollar", "Metals\\XAUUSD", 2, 30, 2650, 100, 0.01, 50, 0.01),
            new Instrument("XAGUSD", "Silver vs US Dollar", "Metals\\XAGUSD", 3, 30, 31.25, 5000, 0.01, 50, 0.01),
            new Instrument("XPTUSD", "Platinum vs US Dollar", "Metals\\XPTUSD", 2, 200, 960, 100, 0.01, 20, 0.01),
            new Instrument("US100", "Nasdaq 100 Index", "Indices\\US100", 1, 20, 21000, 1, 0.1, 100, 0.1),
            new Instrument("US30", "Dow Jones 30 Index", "Indices\\US30", 1, 30, 43000, 1, 0.1, 100, 0.1),
            new Instrument("GER40", "DAX 40 Index", "Indices\\GER40", 1, 15, 20000, 1, 0.1, 100, 0.1),
            new Instrument("USOIL", "WTI Crude Oil", "Energies\\USOIL", 2, 4, 70.5, 1000, 0.01, 50, 0.01),
            new Instrument("UKOIL", "Brent Crude Oil", "Energies\\UKOIL", 2, 4, 74.2, 1000, 0.01, 50, 0.01),
            new Instrument("EURUSD", "Euro vs US Dollar", "Forex\\Majors\\EURUSD", 5, 12, 1.085, 100_000, 0.01, 100, 0.01),
            new Instrument("GBPUSD", "Pound Sterling vs US Dollar", "Forex\\Majors\\GBPUSD", 5, 15, 1.27, 100_000, 0.01, 100, 0.01),
            new Instrument("AUDUSD", "Australian Dollar vs US Dollar", "Forex\\Majors\\AUDUSD", 5, 14, 0.66, 100_000, 0.01, 100, 0.01),
            new Instrument("NZDUSD", "New Zealand Dollar vs US Dollar", "Forex\\Minors\\NZDUSD", 5, 18, 0.6, 100_000, 0.01, 100, 0.01),
            new Instrument("BTCUSD", "Bitcoin vs US Dollar", "Crypto\\BTCUSD", 2, 3000, 97000, 1, 0.01, 10, 0.01),
            new Instrument("ETHUSD", "Ethereum vs US Dollar", "Crypto\\ETHUSD", 2, 300, 3600, 1, 0.01, 100, 0.01));

    /** A client's trading account. Positions, orders, deals and history orders are kept as the portal sends them. */
    public static final class Account {
        public final String id, login, password, currency = "USD";
        public final Client client;
        public final List<JSONObject> positions = new ArrayList<>(), orders = new ArrayList<>(), deals = new ArrayList<>(), history = new ArrayList<>();

        Account(Client client, String login, String password) {
            this.client = client; this.login = login; this.password = password; id = "mt5-" + login;
        }

        /** The balance: the sum of the deals' profits, balance operations included. */
        public double balance() {
            double sum = 0;
            for (JSONObject deal : deals) sum += deal.optDouble("profit");
            return round(sum, 2);
        }
    }

    /** A request refused outright, before any operation exists. */
    static final class Refused extends Exception {
        final int status;

        Refused(int status, String code) { super(code); this.status = status; }
    }

    final PortalStub stub;
    public final Map<String, Account> accounts = new LinkedHashMap<>();
    /** Operations by client id and operation id. */
    final Map<String, JSONObject> operations = new HashMap<>();
    long nextTicket = 5_000_001, nextLogin = 70_012_345;
    /** When not 0, the price feed stopped at this time: quotes stay there, marked stale, and the market takes no trades. */
    public volatile long frozenAt;

    /**
     * Seeds the demo clients: the plain client's main account has a month of deals (more than one
     * history page), two open positions and a buy limit; a second account holds one position; the
     * partner has one funded account.
     */
    Trading(PortalStub stub) {
        this.stub = stub;
        long now = PortalStub.now() / 1000;
        for (Client client : stub.clients.values()) {
            if (!client.partner) {
                Account main = add(client);
                balance(main, now - 26 * DAY, 1000, "Deposit");
                // 55 closed trades over the last 25 days, each held for two hours.
                String[] symbols = {"XAUUSD", "EURUSD", "US100", "XAGUSD", "USOIL"};
                for (int i = 0; i < 55; i++) {
                    Instrument instrument = instrument(symbols[i % symbols.length]);
                    long opened = now - 25 * DAY + i * (25 * DAY / 55);
                    JSONObject position = open(main, instrument, i % 2, round(instrument.min * (1 + i % 5), 2), opened, 0, 0);
                    close(main, position, position.optDouble("volume"), opened + 7200);
                }
                open(main, instrument("XAUUSD"), 0, 0.05, now - 5 * 3600, 0, 0);
                open(main, instrument("EURUSD"), 1, 0.1, now - 2 * 3600, 0, 0);
                main.orders.add(PortalStub.json("ticket", ticket(), "symbol", "XAUUSD", "type", 2, "volume", 0.05, "price", 2385.0,
                        "sl", 0.0, "tp", 0.0, "trigger", 0.0, "timeSetup", now - 3600));
                Account second = add(client);
                balance(second, now - 3 * DAY, 250, "Deposit");
                open(second, instrument("EURUSD"), 0, 0.1, now - 3600, 0, 0);
            } else {
                balance(add(client), now - 10 * DAY, 500, "Deposit");
            }
        }
        stub.route("/api/trading", this::trading);
        stub.route("/api/terminal", this::terminal);
        stub.route("/api/trading/accounts/*", this::account);
    }

    static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }

    /** Sets fields of an object (Android's org.json checks its exceptions). */
    static void put(JSONObject object, Object... pairs) {
        for (int i = 0; i < pairs.length; i += 2) {
            try { object.put((String) pairs[i], pairs[i + 1]); } catch (Exception e) { throw new IllegalArgumentException(e); }
        }
    }

    static long number(String value) {
        try { return Long.parseLong(value); } catch (NumberFormatException e) { return -1; }
    }

    static Instrument instrument(String symbol) {
        for (Instrument instrument : INSTRUMENTS) if (instrument.symbol.equals(symbol)) return instrument;
        return null;
    }

    static JSONObject find(List<JSONObject> rows, String ticket) {
        for (JSONObject row : rows) if (row.optString("ticket").equals(ticket)) return row;
        return null;
    }

    String ticket() { return String.valueOf(nextTicket++); }

    long clock() { return frozenAt != 0 ? frozenAt : PortalStub.now(); }

    Account add(Client client) {
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnpqrstuvwxyz23456789";
        StringBuilder password = new StringBuilder();
        for (int i = 0; i < 10; i++) password.append(letters.charAt(stub.random.nextInt(letters.length())));
        Account account = new Account(client, String.valueOf(nextLogin++), password.append('#').toString());
        accounts.put(account.id, account);
        return account;
    }

    Account account(Client client, String id) {
        Account account = accounts.get(id);
        return account != null && account.client == client ? account : null;
    }

    /** Bid and ask at a time in milliseconds: a slow swing with faster ripples, one spread apart. */
    static double[] quote(Instrument instrument, long millis) {
        double seconds = millis / 1000.0, turn = 2 * Math.PI;
        double mid = instrument.base * (1 + 0.004 * Math.sin(turn * seconds / 21_600) + 0.0008 * Math.sin(turn * seconds / 45)
                + 0.0003 * Math.sin(turn * seconds / 7.3));
        double point = Math.pow(10, -instrument.digits), bid = round(mid - instrument.spread * point / 2, instrument.digits);
        return new double[]{bid, round(bid + instrument.spread * point, instrument.digits)};
    }

    /** A position's profit at a time: a buy closes at the bid, a sell at the ask. */
    static double profit(JSONObject position, long millis) {
        Instrument instrument = instrument(position.optString("symbol"));
        double[] quote = quote(instrument, millis);
        double open = position.optDouble("openPrice"), volume = position.optDouble("volume") * instrument.contract;
        return round(position.optInt("side") == 0 ? (quote[0] - open) * volume : (open - quote[1]) * volume, 2);
    }

    double equity(Account account) {
        double equity = account.balance();
        for (JSONObject position : account.positions) equity += profit(position, clock());
        return round(equity, 2);
    }

    static double margin(Account account) {
        double margin = 0;
        for (JSONObject position : account.positions) {
            margin += position.optDouble("volume") * instrument(position.optString("symbol")).contract * position.optDouble("openPrice") / LEVERAGE;
        }
        return round(margin, 2);
    }

    double freeMargin(Account account) { return round(equity(account) - margin(account), 2); }

    void balance(Account account, long time, double amount, String comment) {
        account.deals.add(PortalStub.json("ticket", ticket(), "time", time, "action", 2, "entry", 0, "profit", round(amount, 2), "comment", comment));
    }

    /** Records a filled order and its deal; a deal's action is its side (0 buy, 1 sell), entry 0 opens and 1 closes. The kept traded-lots figure goes stale. */
    void fill(Account account, JSONObject position, int side, int entry, double volume, double price, double profit, long time) {
        stub.money.volumes.remove(account.client.id);
        String positionId = position.optString("ticket"), order = entry == 0 ? positionId : ticket();
        account.history.add(PortalStub.json("ticket", order, "type", side, "symbol", position.optString("symbol"), "volume", volume,
                "price", price, "timeSetup", time, "timeDone", time, "state", "filled", "positionId", positionId));
        account.deals.add(PortalStub.json("ticket", ticket(), "order", order, "time", time, "action", side, "entry", entry, "positionId", positionId,
                "symbol", position.optString("symbol"), "volume", volume, "price", price, "profit", profit));
    }

    /** Opens a position at the market at a time in seconds: a buy at the ask, a sell at the bid. */
    JSONObject open(Account account, Instrument instrument, int side, double volume, long time, double sl, double tp) {
        double price = quote(instrument, time * 1000)[side == 0 ? 1 : 0];
        JSONObject position = PortalStub.json("ticket", ticket(), "symbol", instrument.symbol, "side", side, "volume", volume,
                "openPrice", price, "sl", sl, "tp", tp, "time", time);
        account.positions.add(position);
        fill(account, position, side, 0, volume, price, 0, time);
        return position;
    }

    /** Closes the volume of a position at the market at a time in seconds; returns the price and the profit. */
    double[] close(Account account, JSONObject position, double volume, long time) {
        int side = position.optInt("side");
        double price = quote(instrument(position.optString("symbol")), time * 1000)[side == 0 ? 0 : 1];
        double whole = position.optDouble("volume"), profit = round(profit(position, time * 1000) * volume / whole, 2);
        fill(account, position, 1 - side, 1, volume, price, profit, time);
        if (volume >= whole - 1e-9) account.positions.remove(position);
        else put(position, "volume", round(whole - volume, 2));
        return new double[]{price, profit};
    }

    static JSONObject rejected(int retcode) { return PortalStub.json("error", "MT5_REJECTED", "retcode", retcode); }

    static boolean validVolume(Instrument instrument, double volume) {
        return volume >= instrument.min - 1e-9 && volume <= instrument.max + 1e-9
                && Math.abs(volume / instrument.step - Math.rint(volume / instrument.step)) < 1e-6;
    }

    /** Stop loss and take profit on their side of the reference price; 0 leaves a level unset. */
    static boolean stopsFit(int side, double reference, double sl, double tp) {
        if (side == 0) return (sl == 0 || sl < reference) && (tp == 0 || tp > reference);
        return (sl == 0 || sl > reference) && (tp == 0 || tp < reference);
    }

    /** A pending price on its side of the market: buy limit and sell stop wait below it, sell limit and buy stop above. */
    static boolean pendingFits(int type, double price, double[] quote) {
        boolean buy = type % 2 == 0, below = buy == (type < 4);
        double market = buy ? quote[1] : quote[0];
        return price > 0 && (below ? price < market : price > market);
    }

    /** Runs a trade request on the account as the trading server would; the answer carries its retcode. */
    JSONObject trade(Account account, JSONObject body) throws Exception {
        long now = clock();
        String ticket = body.optString("ticket");
        double sl = body.optDouble("sl", 0), tp = body.optDouble("tp", 0), price = body.optDouble("price", 0);
        if (!(sl >= 0 && tp >= 0)) return rejected(10016);
        switch (body.optString("action")) {
            case "open": {
                Instrument instrument = instrument(body.optString("symbol"));
                int type = body.optInt("type", -1);
                double volume = body.optDouble("volume", 0);
                if (instrument == null || type < 0 || type > 7) return rejected(10013);
                // Order types 6 and 7, which are MT5's buy stop limit and sell stop limit, are
                // always refused here with retcode 10035 (invalid order type). The MT5 trade
                // server can place them as pending orders.
                if (type >= 6) return rejected(10035);
                if (!validVolume(instrument, volume)) return rejected(10014);
                if (frozenAt != 0) return rejected(10018);
                double[] quote = quote(instrument, now);
                int side = type % 2;
                if (type < 2) {
                    if (!stopsFit(side, quote[side], sl, tp)) return rejected(10016);
                    if (volume * instrument.contract * quote[1 - side] / LEVERAGE > freeMargin(account)) return rejected(10019);
                    JSONObject position = open(account, instrument, side, volume, now / 1000, sl, tp);
                    return PortalStub.json("retcode", 10009, "order", position.optString("ticket"), "volume", volume, "price", position.optDouble("openPrice"));
                }
                if (!pendingFits(type, price, quote)) return rejected(10015);
                if (!stopsFit(side, price, sl, tp)) return rejected(10016);
                String order = ticket();
                account.orders.add(PortalStub.json("ticket", order, "symbol", instrument.symbol, "type", type, "volume", volume,
                        "price", price, "sl", sl, "tp", tp, "trigger", 0.0, "timeSetup", now / 1000));
                return PortalStub.json("retcode", 10008, "order", order);
            }
            case "close": {
                JSONObject position = find(account.positions, ticket);
                if (position == null) return rejected(10036);
                double volume = body.optDouble("volume", position.optDouble("volume"));
                if (!validVolume(instrument(position.optString("symbol")), volume)) return rejected(10014);
                if (volume > position.optDouble("volume") + 1e-9) return rejected(10038);
                if (frozenAt != 0) return rejected(10018);
                double[] done = close(account, position, volume, now / 1000);
                return PortalStub.json("retcode", 10009, "price", done[0], "profit", done[1]);
            }
            case "sltp": {
                JSONObject position = find(account.positions, ticket);
                if (position == null) return rejected(10036);
                int side = position.optInt("side");
                if (!stopsFit(side, quote(instrument(position.optString("symbol")), now)[side], sl, tp)) return rejected(10016);
                put(position, "sl", sl, "tp", tp);
                return PortalStub.json("retcode", 10009, "position", ticket);
            }
            case "modify": {
                JSONObject order = find(account.orders, ticket);
                if (order == null) return rejected(10013);
                int type = order.optInt("type");
                if (!pendingFits(type, price, quote(instrument(order.optString("symbol")), now))) return rejected(10015);
                if (!stopsFit(type % 2, price, sl, tp)) return rejected(10016);
                put(order, "price", price, "sl", sl, "tp", tp, "trigger", body.optDouble("trigger", 0));
                return PortalStub.json("retcode", 10009, "order", ticket);
            }
            case "cancel": {
                JSONObject order = find(account.orders, ticket);
                if (order == null) return rejected(10013);
                account.orders.remove(order);
                account.history.add(PortalStub.json("ticket", ticket, "type", order.optInt("type"), "symbol", order.optString("symbol"),
                        "volume", order.optDouble("volume"), "price", order.optDouble("price"), "timeSetup", order.optLong("timeSetup"),
                        "timeDone", now / 1000, "state", "canceled"));
                return PortalStub.json("retcode", 10009, "order", ticket);
            }
            default:
                throw new Refused(400, "INVALID_REQUEST");
        }
    }

    /** Moves money between the wallet and an account, or between two accounts, within the funds the source has. */
    JSONObject transfer(Client client, String id, JSONObject body, boolean between) throws Exception {
        String amount = body.optString("amount");
        if (!amount.matches("[0-9]{1,7}(\\.[0-9]{1,2})?") || new BigDecimal(amount).signum() <= 0) throw new Refused(400, "INVALID_AMOUNT");
        long cents = new BigDecimal(amount).movePointRight(2).longValueExact();
        Account source = account(client, body.optString("accountId"));
        if (source == null) throw new Refused(404, "ACCOUNT_NOT_FOUND");
        long now = clock() / 1000;
        if (between) {
            Account target = account(client, body.optString("targetAccountId"));
            if (target == null || target == source) throw new Refused(400, "INVALID_ACCOUNTS");
            if (cents > Math.round(freeMargin(source) * 100)) return PortalStub.json("error", "INSUFFICIENT_FUNDS");
            balance(source, now, -cents / 100.0, "Transfer to #" + target.login);
            balance(target, now, cents / 100.0, "Transfer from #" + source.login);
        } else if (body.optString("direction").equals("deposit")) {
            if (cents > stub.money.available(client)) return PortalStub.json("error", "INSUFFICIENT_FUNDS");
            client.post("Transfer to MT5 #" + source.login, id, -cents, "mt5:" + source.login);
            balance(source, now, cents / 100.0, "Deposit from wallet");
        } else if (body.optString("direction").equals("withdrawal")) {
            if (cents > Math.round(freeMargin(source) * 100)) return PortalStub.json("error", "INSUFFICIENT_FUNDS");
            balance(source, now, -cents / 100.0, "Withdrawal to wallet");
            client.post("Transfer from MT5 #" + source.login, id, cents, "mt5:" + source.login);
        } else {
            throw new Refused(400, "INVALID_REQUEST");
        }
        return PortalStub.json("amount", amount);
    }

    JSONObject summary(Account account) {
        double equity = equity(account), margin = margin(account);
        return PortalStub.json("login", account.login, "balance", account.balance(), "equity", equity, "margin", margin,
                "freeMargin", round(equity - margin, 2), "currencyDigits", 2);
    }

    /** GET: the accounts with their balances, or one operation read back; POST: an operation, once per id. */
    Reply trading(Call call) throws Exception {
        Client client = call.client;
        if (!call.post()) {
            String operation = call.param("operation");
            if (!operation.isEmpty()) {
                JSONObject done = operations.get(client.id + ":" + operation);
                return done == null ? Reply.error(404, "NOT_FOUND") : Reply.ok(PortalStub.json("operation", done));
            }
            JSONArray list = new JSONArray(), balances = new JSONArray();
            for (Account account : accounts.values()) {
                if (account.client != client) continue;
                list.put(PortalStub.json("id", account.id, "login", account.login, "currency", account.currency));
                balances.put(summary(account));
            }
            return Reply.ok(PortalStub.json("accounts", list, "balances", balances, "serverName", SERVER, "stale", frozenAt != 0));
        }
        JSONObject body = call.body();
        String id = body.optString("id"), kind = body.optString("kind");
        if (id.isEmpty()) return Reply.error(400, "INVALID_REQUEST");
        JSONObject done = operations.get(client.id + ":" + id);
        if (done != null) return Reply.ok(PortalStub.json("operation", done));
        JSONObject result;
        try {
            if (kind.equals("create")) {
                Account account = add(client);
                result = PortalStub.json("accountId", account.id, "login", account.login);
            } else if (kind.equals("trade")) {
                Account account = account(client, body.optString("accountId"));
                if (account == null) return Reply.error(404, "ACCOUNT_NOT_FOUND");
                result = trade(account, body);
            } else if (kind.equals("transfer") || kind.equals("account-transfer")) {
                result = transfer(client, id, body, kind.equals("account-transfer"));
            } else {
                return Reply.error(400, "INVALID_REQUEST");
            }
        } catch (Refused refused) {
            return Reply.error(refused.status, refused.getMessage());
        }
        boolean failed = result.has("error");
        done = PortalStub.json("id", id, "kind", kind, "status", failed ? "failed" : "completed", "result", result);
        operations.put(client.id + ":" + id, done);
        if (!failed) client.touch();
        return Reply.ok(PortalStub.json("operation", done));
    }

    /** The terminal's view of an account: its symbols, its state with the asked quotes, and price bars. */
    Reply terminal(Call call) throws Exception {
        Account account = account(call.client, call.param("accountId"));
        if (account == null) return Reply.error(404, "ACCOUNT_NOT_FOUND");
        long now = clock();
        switch (call.param("kind")) {
            case "symbols": {
                JSONArray symbols = new JSONArray();
                for (Instrument instrument : INSTRUMENTS) symbols.put(instrument.json());
                return Reply.ok(PortalStub.json("symbols", symbols));
            }
            case "state": {
                JSONArray quotes = new JSONArray(), positions = new JSONArray();
                for (String pair : call.rawQuery.split("&")) {
                    Instrument instrument = pair.startsWith("symbol=") ? instrument(URLDecoder.decode(pair.substring(7), StandardCharsets.UTF_8)) : null;
                    if (instrument == null) continue;
                    double[] quote = quote(instrument, now);
                    quotes.put(PortalStub.json("symbol", instrument.symbol, "bid", quote[0], "ask", quote[1], "stale", frozenAt != 0, "time", now / 1000));
                }
                for (JSONObject position : account.positions) positions.put(new JSONObject(position.toString()).put("profit", profit(position, now)));
                return Reply.ok(PortalStub.json("quotes", quotes, "positions", positions, "orders", new JSONArray(account.orders)));
            }
            case "bars": {
                Instrument instrument = instrument(call.param("symbol"));
                long frame = number(call.param("frame"));
                if (instrument == null) return Reply.error(404, "SYMBOL_NOT_FOUND");
                if (frame < 60 || frame > 7 * DAY) return Reply.error(400, "INVALID_FRAME");
                JSONArray bars = new JSONArray();
                long last = now / 1000 / frame * frame;
                for (long start = last - 79 * frame; start <= last; start += frame) {
                    double open = quote(instrument, start * 1000)[0], high = open, low = open, close = open;
                    for (int part = 1; part <= 4; part++) {
                        close = quote(instrument, Math.min(now, (start + frame * part / 4) * 1000))[0];
                        high = Math.max(high, close);
                        low = Math.min(low, close);
                    }
                    bars.put(PortalStub.json("time", start, "open", open, "high", high, "low", low, "close", close));
                }
                return Reply.ok(PortalStub.json("bars", bars));
            }
            default:
                return Reply.error(400, "INVALID_REQUEST");
        }
    }

    /** An account's history (deals and orders in a range, 100 a page) or, under /access, its credentials. */
    Reply account(Call call) throws Exception {
        String[] parts = call.path.substring("/api/trading/accounts/".length()).split("/");
        Account account = account(call.client, parts[0]);
        if (account == null) return Reply.error(404, "ACCOUNT_NOT_FOUND");
        if (parts.length == 2 && parts[1].equals("access") && call.post()) {
            if (!call.body().optString("action").equals("reveal")) return Reply.error(400, "INVALID_REQUEST");
            return Reply.ok(PortalStub.json("account", PortalStub.json("id", account.id, "login", account.login, "currency", account.currency),
                    "serverName", SERVER, "credentials", PortalStub.json("password", account.password)));
        }
        if (parts.length != 1 || !call.param("kind").equals("history")) return Reply.error(404, "NOT_FOUND");
        long from = number(call.param("from")), to = number(call.param("to")), offset = number(call.param("offset"));
        if (from < 0 || to <= from || to - from > 32 * DAY || offset < 0) return Reply.error(400, "INVALID_RANGE");
        List<JSONObject> deals = within(account.deals, "time", from, to), orders = within(account.history, "timeSetup", from, to);
        return Reply.ok(PortalStub.json("deals", page(deals, offset), "orders", page(orders, offset),
                "hasMore", deals.size() > offset + PAGE || orders.size() > offset + PAGE));
    }

    static List<JSONObject> within(List<JSONObject> rows, String key, long from, long to) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : rows) if (row.optLong(key) >= from && row.optLong(key) < to) out.add(row);
        out.sort(Comparator.comparingLong(row -> row.optLong(key)));
        return out;
    }

    static JSONArray page(List<JSONObject> rows, long offset) {
        return new JSONArray(rows.subList((int) Math.min(offset, rows.size()), (int) Math.min(offset + PAGE, rows.size())));
    }
}
