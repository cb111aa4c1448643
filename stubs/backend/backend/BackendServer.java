// Working replacement of the app's backend (its PHP endpoints), for runs and tests.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

public class BackendServer {

    public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

    private final HttpServer server;
    private final JSONObject seed;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final List<JSONObject> matches = new ArrayList<>();
    private final List<Entry> entries = new ArrayList<>();
    private final List<JSONObject> contests = new ArrayList<>();
    private final List<Bid> bids = new ArrayList<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final List<JSONObject> redemptions = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    static class User {
        String username, fname, lname, email, mobile, password, code, joined;
        String dob = "", gender = "", referredBy = "", playerId = "", referralStatus = "joined";
        int balance, referralEarnings;
        final List<JSONObject> notifications = new ArrayList<>();
        final List<JSONObject> txns = new ArrayList<>();
    }

    static class Entry {
        int id, slot, paid;
        String matchId, username, ign;
    }

    static class Bid {
        String contestId, username;
        BigDecimal value;
    }

    static class Order {
        String id, username, kind, remark;
        int coins;
        boolean credited;
    }

    static class Params extends HashMap<String, String> {
        String s(String key) {
            String v = get(key);
            return v == null ? "" : v;
        }
    }

    private BackendServer(int port) throws IOException, JSONException {
        seed = new JSONObject(new String(readAll(BackendServer.class.getResourceAsStream("seed.json")), "UTF-8"));
        JSONArray ms = seed.getJSONArray("matches");
        for (int i = 0; i < ms.length(); i++) matches.add(ms.getJSONObject(i));
        long now = System.currentTimeMillis();
        JSONArray cs = seed.getJSONArray("contests");
        for (int i = 0; i < cs.length(); i++) {
            JSONObject c = cs.getJSONObject(i);
            c.put("end_ms", c.has("ends_in_minutes") ? now + c.getLong("ends_in_minutes") * 60000
                    : now - c.optLong("ended_minutes_ago") * 60000);
            JSONArray bs = c.optJSONArray("bids");
            for (int j = 0; bs != null && j < bs.length(); j++) {
                addBid(c.getString("id"), bs.getJSONObject(j).getString("username"), new BigDecimal(bs.getJSONObject(j).getString("bid")));
            }
            contests.add(c);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::serve);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer b = new BackendServer(port);
            b.server.start();
            return b;
        } catch (IOException | JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The live update config that app_update.json returns; tests may change it. */
    public JSONObject config() {
        return seed.optJSONObject("config");
    }

    /** The live seed data (games, offers, products, rewards, announcements, referral offer, ...). */
    public JSONObject seed() {
        return seed;
    }

    public static void main(String[] args) {
        BackendServer b = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend listening on " + b.port());
    }

    // ---------------------------------------------------------------- HTTP

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String name = path.substring(path.lastIndexOf('/') + 1);
        int code = 200;
        String body;
        try {
            Params p = new Params();
            parseForm(ex.getRequestURI().getRawQuery(), p);
            parseForm(new String(readAll(ex.getRequestBody()), "UTF-8"), p);
            body = handle(name, p);
            if (body == null) {
                code = 404;
                body = msg("0", "Unknown endpoint " + name);
            }
        } catch (Exception e) {
            e.printStackTrace();
            code = 500;
            body = "{\"status\":\"0\",\"msg\":\"Server error\"}";
        }
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private synchronized String handle(String name, Params p) throws JSONException {
        switch (name) {
            case "app_update.json": return config().toString();
            case "zombie.php": return sendOtp(p);
            case "pistol1.php": return register(p);
            case "tommy.php": return signIn(p);
            case "ump9.php": return resetPassword(p);
        }
        User u = users.get(p.s("username"));
        if (u == null || !u.password.equals(p.s("token"))) return invalidSession(name);
        switch (name) {
            case "crate.php": return gamesList(u);
            case "uc.php": return offers(u);
            case "police-vest.php": return summary(u);
            case "level-3-backpack.php": return new JSONArray(played(u)).toString();
            case "warzone.php": return topPlayers();
            case "revive.php": return referOffer(u);
            case "painkiller.php": return referrals(u);
            case "redemption.php": return seed.getJSONArray("rewards").toString();
            case "royalpass-2.php": return redeem(u, p);
            case "bp-coin.php": return seed.getJSONArray("products").toString();
            case "m249-3.php": return productOrder(u, p);
            case "flare-gun-3.php": return creditOrder(u, p.s("order_id"), "product");
            case "m249-2.php": return addMoneyOrder(u, p);
            case "flare-gun-2.php": return creditOrder(u, p.s("order_id"), "add_money");
            case "akm.php": return cashfreeOrder(u, p);
            case "qbz.php": return creditOrder(u, p.s("order_id"), "cashfree");
            case "uzi.php": return newestFirst(u.txns);
            case "level-3-helmet.php": return newestFirst(u.notifications);
            case "ghillie-suit.php": return editProfile(u, p);
            case "erangel.php": return matchList(u, p);
            case "m416-2.php": return join(u, p);
            case "gas-can.php": return myEntries(u, p);
            case "cancel-gas-can.php": return cancelEntry(u, p);
            case "air-plane-2.php": return participants(p);
            case "uaz.php": return editSquad(u, p);
            case "chicken-dinner.php": return matchResult(p);
            case "asgard.php": return contestList(p);
            case "mjolnir.php": return contestDetails(p);
            case "hammer.php": return placeBid(u, p);
            case "stormbreaker.php": return myBids(u, p);
            default: return null;
        }
    }

    private String invalidSession(String name) throws JSONException {
        switch (name) {
            case "uc.php": case "level-3-backpack.php": case "warzone.php": case "redemption.php": case "bp-coin.php":
            case "uzi.php": case "level-3-helmet.php": case "air-plane-2.php": case "mjolnir.php":
                return "[]";
            case "crate.php":
                return obj("status", arr(obj("status_upcoming", "0", "wallet", "0", "no_of_notification", "0"))).toString();
            case "chicken-dinner.php":
                return obj("status", arr(obj("result_status", "0", "runnerup_status", "0")),
                        "notes", arr(obj("title", "", "notes", ""))).toString();
            case "asgard.php": case "gas-can.php": case "erangel.php":
                return obj("status", arr(obj("status", "0")), "msg", "Invalid session", "matches", new JSONArray()).toString();
            case "stormbreaker.php":
                return obj("status", "0", "msg", "Invalid session", "total_my_bids", "0").toString();
            default:
                return msg("0", "Invalid session");
        }
    }

    // ---------------------------------------------------------------- account

    private String sendOtp(Params p) throws JSONException {
        String action = p.s("action"), mobile = p.s("mobile_no");
        if (!action.equals("send_otp") && !action.equals("resend_otp")) return obj("status", "0", "message", "Unknown action").toString();
        String why = alreadyTaken(p.s("username"), p.s("email"), mobile);
        if (why != null) return obj("status", "0", "message", why).toString();
        String otp = String.format("%06d", random.nextInt(1000000));
        otps.put(mobile, otp);
        // No SMS is sent here. The OTP only goes to the public log list and standard output, so
        // tests read it from the log.
        log("OTP " + otp + " for " + mobile);
        return obj("status", "1", "message", (action.equals("send_otp") ? "OTP sent to " : "OTP resent to ") + mobile).toString();
    }

    private String alreadyTaken(String username, String email, String mobile) {
        if (username.isEmpty() || email.isEmpty()) return "Username and e-mail are required";
        if (!mobile.matches("\\d{10}")) return "Enter a valid 10 digit mobile number";
        if (users.containsKey(username)) return "Username already taken";
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(email)) return "E-mail already registered";
            if (u.mobile.equals(mobile)) return "Mobile number already registered";
        }
        return null;
    }

    private String register(Params p) throws JSONException {
        String mobile = p.s("mobile"), promo = p.s("promocode");
        if (!p.s("otp").equals(otps.get(mobile))) return msg("0", "Invalid OTP");
        String why = alreadyTaken(p.s("uname"), p.s("email"), mobile);
        if (why != null) return msg("0", why);
        User referrer = null;
        for (User r : users.values()) if (r.code.equalsIgnoreCase(promo)) referrer = r;
        if (!promo.isEmpty() && referrer == null) return msg("0", "Invalid referral code");
        otps.remove(mobile);
        User u = new User();
        u.username = p.s("uname");
        u.fname = p.s("fname");
        u.lname = p.s("lname");
        u.email = p.s("email");
        u.mobile = mobile;
        u.password = p.s("password");
        u.joined = now();
        do {
            u.code = u.username.toUpperCase() + (100 + random.nextInt(900));
        } while (codeTaken(u.code));
        users.put(u.username, u);
        notify(u, "Welcome", "Welcome, " + u.fname + "! Join a match to get started.");
        credit(u, seed.optInt("new_user_balance"), "Sign-up bonus");
        if (referrer != null) {
            u.referredBy = referrer.username;
            int bonus = seed.optInt("referral_bonus");
            referrer.referralEarnings += bonus;
            credit(referrer, bonus, "Referral bonus for " + u.username);
        }
        return msg("1", "Registration successful. Sign in to continue.");
    }

    private boolean codeTaken(String code) {
        for (User u : users.values()) if (u.code.equals(code)) return true;
        return false;
    }

    private String signIn(Params p) throws JSONException {
        User u = users.get(p.s("uname"));
        if (u == null || !u.password.equals(p.s("password"))) return msg("0", "Invalid username or password");
        if (!p.s("os_player_id").isEmpty()) u.playerId = p.s("os_player_id");
        return obj("status", "1", "msg", "Welcome back, " + u.fname + "!", "name", u.fname + " " + u.lname,
                "email", u.email, "fname", u.fname, "lname", u.lname, "mnumber", u.mobile, "balance", u.balance,
                "gender", u.gender, "dob", u.dob, "verified", "1").toString();
    }

    private String resetPassword(Params p) throws JSONException {
        for (User u : users.values()) {
            if (u.email.equalsIgnoreCase(p.s("email"))) {
                // No mail is sent here, despite the reply text. Only a log line is written.
                log("Reset mail to " + u.email);
                return msg("1", "A password reset link has been sent to " + u.email + ".");
            }
        }
        return msg("0", "No account is registered with this e-mail.");
    }

    private String editProfile(User u, Params p) throws JSONException {
        String f = p.s("fname").trim(), l = p.s("lname").trim();
        if (f.isEmpty() || l.isEmpty()) return msg("0", "First and last name are required");
        if (!f.matches("[A-Za-z]+") || !l.matches("[A-Za-z]+")) return msg("0", "Names may contain letters only");
        u.fname = f;
        u.lname = l;
        u.dob = p.s("dob");
        u.gender = p.s("gender");
        return msg("1", "Profile updated");
    }

    // ---------------------------------------------------------------- home, profile, referrals

    private String gamesList(User u) throws JSONException {
        JSONArray notes = new JSONArray();
        JSONArray ann = seed.getJSONArray("announcements");
        for (int i = 0; i < ann.length(); i++) notes.put(obj("content", ann.getString(i)));
        JSONArray games = seed.getJSONArray("games");
        return obj("status", arr(obj("status_upcoming", games.length() > 0 ? "1" : "0", "wallet", u.balance,
                "no_of_notification", u.notifications.size())), "notification", notes, "games_list", games).toString();
    }

    private String offers(User u) throws JSONException {
        JSONArray out = new JSONArray(seed.getJSONArray("offers").toString());
        for (int i = 0; i < out.length(); i++) {
            out.getJSONObject(i).put("notification_status", String.valueOf(u.notifications.size()));
        }
        return out.toString();
    }

    /** The matches the user joined or is named in the results of: title, date, paid, won, kills. */
    private List<JSONObject> played(User u) throws JSONException {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject m : matches) {
            boolean in = false;
            int paid = 0;
            for (Entry e : entries) {
                if (e.matchId.equals(m.getString("id")) && e.username.equals(u.username)) {
                    in = true;
                    paid += e.paid;
                }
            }
            JSONObject r = resultOf(m, u.username);
            if (r != null && !in) paid = fee(m);
            if (in || r != null) {
                rows.add(obj("match_title", m.getString("title"), "match_date", m.getString("time"), "amount_paid", paid,
                        "amount_won", r == null ? 0 : r.optInt("prize"), "kills", r == null ? 0 : r.optInt("kills")));
            }
        }
        return rows;
    }

    private JSONObject resultOf(JSONObject m, String name) throws JSONException {
        JSONArray rs = m.optJSONArray("results");
        if (!"finished".equals(m.optString("match_status")) || rs == null) return null;
        for (int i = 0; i < rs.length(); i++) if (rs.getJSONObject(i).getString("name").equals(name)) return rs.getJSONObject(i);
        return null;
    }

    private String summary(User u) throws JSONException {
        int kills = 0, won = 0;
        List<JSONObject> rows = played(u);
        for (JSONObject r : rows) {
            kills += r.getInt("kills");
            won += r.getInt("amount_won");
        }
        return obj("balance", u.balance, "matches_played", rows.size(), "totalkills", kills, "amount_won", won).toString();
    }

    private String topPlayers() throws JSONException {
        final Map<String, Integer> won = new LinkedHashMap<>();
        for (JSONObject m : matches) {
            JSONArray rs = m.optJSONArray("results");
            if (!"finished".equals(m.optString("match_status")) || rs == null) continue;
            for (int i = 0; i < rs.length(); i++) {
                String name = rs.getJSONObject(i).getString("name");
                Integer sum = won.get(name);
                won.put(name, (sum == null ? 0 : sum) + rs.getJSONObject(i).optInt("prize"));
            }
        }
        List<String> names = new ArrayList<>(won.keySet());
        names.sort((a, b) -> won.get(b) - won.get(a));
        JSONArray out = new JSONArray();
        for (String n : names) if (won.get(n) > 0) out.put(obj("sr", out.length() + 1, "name", n, "amount_won", won.get(n)));
        return out.toString();
    }

    private String referOffer(User u) throws JSONException {
        JSONObject o = seed.getJSONObject("referral_offer");
        if (!o.optBoolean("active") || LocalDate.now().isAfter(LocalDate.parse(o.getString("end_date")))) {
            return msg("0", "Referral offer has ended.");
        }
        return obj("status", "1", "msg", o.getString("msg"), "refercode", u.code,
                "refersharediscription", o.getString("share_description").replace("{code}", u.code),
                "referimageurl", o.getString("image_url"), "refertitle", o.getString("title")).toString();
    }

    private String referrals(User u) throws JSONException {
        JSONArray list = new JSONArray();
        for (User r : users.values()) {
            if (r.referredBy.equals(u.username)) list.put(obj("referraldate", r.joined, "referral", r.username, "referralstatus", r.referralStatus));
        }
        return obj("totalreferral", list.length(), "totalearning", u.referralEarnings,
                "msg", list.length() == 0 ? "You have not referred anyone yet." : "You have referred " + list.length() + " friend(s).",
                "list", list).toString();
    }

    private String redeem(User u, Params p) throws JSONException {
        JSONObject r = find(seed.getJSONArray("rewards"), "reward_id", p.s("redemption_id"));
        if (r == null) return obj("status", "0", "msg", "Reward not found", "balance", u.balance).toString();
        if (u.balance < r.getInt("coins")) return obj("status", "0", "msg", "Insufficient PlayCoins", "balance", u.balance).toString();
        if (!p.s("paytm_no").matches("\\d{10}")) return obj("status", "0", "msg", "Enter a valid Paytm number", "balance", u.balance).toString();
        debit(u, r.getInt("coins"), "Redeemed " + r.getString("title"));
        redemptions.add(obj("username", u.username, "reward_id", r.getString("reward_id"), "paytm_no", p.s("paytm_no"), "date", now()));
        notify(u, "Redemption requested", r.getString("title") + " will be sent to " + p.s("paytm_no") + ".");
        return obj("status", "1", "msg", "Redemption request received: " + r.getString("title"), "balance", u.balance).toString();
    }

    // ---------------------------------------------------------------- wallet

    private Order newOrder(User u, String kind, int coins, String remark) {
        Order o = new Order();
        o.id = "ORD" + System.currentTimeMillis() + (nextId++);
        o.username = u.username;
        o.kind = kind;
        o.coins = coins;
        o.remark = remark;
        orders.put(o.id, o);
        return o;
    }

    private String paytmFields(Order o, String amount) throws JSONException {
        // CHECKSUMHASH here is a name-based UUID of the order id and amount, and MID is a fixed
        // value. A real Paytm checksum is signed with the merchant's key, so Paytm itself would
        // not accept these fields.
        return obj("CHECKSUMHASH", UUID.nameUUIDFromBytes((o.id + "|" + amount).getBytes()).toString().replace("-", ""),
                "MID", "ARENA00000000000001", "ORDER_ID", o.id, "INDUSTRY_TYPE_ID", "Retail", "CHANNEL_ID", "WAP",
                "WEBSITE", "DEFAULT", "CALLBACK_URL", "https://app.example/paytm/callback?ORDER_ID=" + o.id,
                "TXN_AMOUNT", amount).toString();
    }

    private String productOrder(User u, Params p) throws JSONException {
        JSONObject pr = find(seed.getJSONArray("products"), "product_id", p.s("product_id"));
        if (pr == null) return msg("0", "Product not found");
        return paytmFields(newOrder(u, "product", pr.getInt("coin"), "Bought " + pr.getString("title")), pr.getString("price"));
    }

    private String addMoneyOrder(User u, Params p) throws JSONException {
        int amount = toInt(p.s("amount"));
        if (amount < 20) return msg("0", "Enter minimum Rs 20");
        return paytmFields(newOrder(u, "add_money", amount, "Added money to wallet"), String.valueOf(amount));
    }

    private String cashfreeOrder(User u, Params p) throws JSONException {
        int amount = toInt(p.s("amount"));
        if (amount < 20) return msg("0", "Enter minimum Rs 20");
        Order o = newOrder(u, "cashfree", amount, "Added money to wallet (Cashfree)");
        // The token is a name-based UUID of the order id, not a token that Cashfree issued for the
        // order.
        return obj("token", UUID.nameUUIDFromBytes(o.id.getBytes()).toString().replace("-", ""),
                "app_id", "ARENA-CF-APP", "order_id", o.id, "payment_modes", "").toString();
    }

    /**
     * The order's coins are credited on the app's call alone. Nothing is checked with Paytm or
     * Cashfree to confirm that the payment went through.
     */
    private String creditOrder(User u, String id, String kind) throws JSONException {
        Order o = orders.get(id);
        if (o == null || !o.kind.equals(kind)) return msg("0", "Order not found");
        if (!o.username.equals(u.username)) return msg("0", "This order belongs to another account");
        if (o.credited) return msg("0", "This order has already been credited");
        o.credited = true;
        credit(u, o.coins, o.remark);
        return obj("status", "1", "msg", o.coins + " PlayCoins added to your wallet", "wallet", u.balance).toString();
    }

    private void credit(User u, int amount, String remark) throws JSONException {
        if (amount <= 0) return;
        u.balance += amount;
        u.txns.add(obj("amount", amount, "date", now(), "remark", remark, "txn_type", "credit"));
        notify(u, "Wallet credited", amount + " PlayCoins: " + remark);
    }

    private void debit(User u, int amount, String remark) throws JSONException {
        if (amount <= 0) return;
        u.balance -= amount;
        u.txns.add(obj("amount", amount, "date", now(), "remark", remark, "txn_type", "debit"));
    }

    private void notify(User u, String title, String message) throws JSONException {
        u.notifications.add(obj("title", title, "message", message, "date", now()));
    }

    // ---------------------------------------------------------------- matches

    private JSONObject match(String id) throws JSONException {
        for (JSONObject m : matches) if (m.getString("id").equals(id)) return m;
        return null;
    }

    private int fee(JSONObject m) {
        return "Free".equals(m.optString("match_type")) ? 0 : m.optInt("entry_fee");
    }

    private boolean squadRegistration(JSONObject m) {
        return "Squad".equals(m.optString("type")) && "yes".equals(m.optString("squad_registration"));
    }

    private boolean upcoming(JSONObject m) {
        return "upcoming".equals(m.optString("match_status"));
    }

    private List<Entry> entriesOf(String matchId, String username) {
        List<Entry> out = new ArrayList<>();
        for (Entry e : entries) if (e.matchId.equals(matchId) && (username == null || e.username.equals(username))) out.add(e);
        return out;
    }

    private String matchList(User u, Params p) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject m : matches) {
            boolean wanted = p.s("match_id").isEmpty()
                    ? m.getString("game").equals(p.s("game_name")) && m.getString("match_status").equals(p.s("status"))
                    : m.getString("id").equals(p.s("match_id"));
            if (!wanted) continue;
            int total = m.getInt("total_spots");
            list.put(obj("id", m.getString("id"), "title", m.getString("title"), "time", m.getString("time"), "entry_fee", fee(m),
                    "match_type", m.getString("match_type"), "type", m.getString("type"), "prize", m.getString("prize"),
                    "perkill", m.getString("perkill"), "spots_left", total - entriesOf(m.getString("id"), null).size(),
                    "total_spots", total, "is_private", m.optString("is_private", "0"),
                    "squad_registration", m.optString("squad_registration", "no"),
                    "joined", entriesOf(m.getString("id"), u.username).isEmpty() ? "0" : "1", "notes", m.optString("notes"),
                    "spectate_url", m.optString("spectate_url"), "match_status", m.getString("match_status")));
        }
        return obj("status", arr(obj("status", list.length() > 0 ? "1" : "0")), "matches", list).toString();
    }

    private String join(User u, Params p) throws JSONException {
        JSONObject m = match(p.s("match_id"));
        if (m == null) return msg("2", "Match not found");
        if (!upcoming(m)) return msg("2", "This match is not open for joining");
        if (p.s("game_userid").isEmpty()) return msg("2", "Enter your game ID");
        if ("1".equals(m.optString("is_private")) && !m.optString("access_key").equals(p.s("access_key"))) {
            return msg("2", "Wrong access key");
        }
        boolean squad = squadRegistration(m);
        int players = squad ? 4 : 1;
        if (entriesOf(m.getString("id"), null).size() + players > m.getInt("total_spots")) return msg("2", "This match is full");
        if (u.balance < fee(m) * players) return msg("0", "Insufficient balance. Add PlayCoins to join.");
        debit(u, fee(m) * players, "Joined " + m.getString("title"));
        int slot = 0;
        if (squad) for (Entry e : entriesOf(m.getString("id"), null)) slot = Math.max(slot, e.slot);
        for (int k = 1; k <= players; k++) {
            Entry e = new Entry();
            e.id = nextId++;
            e.matchId = m.getString("id");
            e.username = u.username;
            e.ign = p.s(k == 1 ? "game_userid" : "game_userid" + k);
            e.slot = squad ? slot + 1 : 0;
            e.paid = fee(m);
            entries.add(e);
        }
        if (!u.referredBy.isEmpty()) u.referralStatus = "match_played";
        notify(u, "Match joined", "You joined " + m.getString("title") + " (" + m.getString("time") + ").");
        return obj("status", "1", "msg", "Joined " + m.getString("title"), "wallet", u.balance).toString();
    }

    private String myEntries(User u, Params p) throws JSONException {
        JSONObject m = match(p.s("match_id"));
        JSONArray list = new JSONArray();
        Set<Integer> slots = new HashSet<>();
        for (Entry e : entriesOf(p.s("match_id"), u.username)) {
            if (e.slot == 0 || slots.add(e.slot)) list.put(obj("id", e.id, "ign", e.ign));
        }
        return obj("status", arr(obj("status", list.length() > 0 ? "1" : "0")),
                "can_cancel", arr(obj("can_cancel", m != null && upcoming(m) ? "yes" : "no")), "my_entries", list).toString();
    }

    private Entry entry(String id) {
        for (Entry e : entries) if (String.valueOf(e.id).equals(id)) return e;
        return null;
    }

    private String cancelEntry(User u, Params p) throws JSONException {
        Entry e = entry(p.s("entry_id"));
        if (e == null || !e.username.equals(u.username) || !e.matchId.equals(p.s("match_id"))) {
            return obj("status", "0", "msg", "Entry not found", "wallet", u.balance).toString();
        }
        JSONObject m = match(e.matchId);
        if (!upcoming(m)) return obj("status", "0", "msg", "This entry can no longer be cancelled", "wallet", u.balance).toString();
        List<Entry> gone = new ArrayList<>();
        for (Entry x : entriesOf(e.matchId, u.username)) if (x == e || (e.slot > 0 && x.slot == e.slot)) gone.add(x);
        int refund = 0;
        for (Entry x : gone) refund += x.paid;
        entries.removeAll(gone);
        credit(u, refund, "Refund for " + m.getString("title"));
        return obj("status", "1", "msg", "Entry cancelled" + (refund > 0 ? ", " + refund + " PlayCoins refunded" : ""),
                "wallet", u.balance).toString();
    }

    private String participants(Params p) throws JSONException {
        JSONObject m = match(p.s("match_id"));
        JSONArray rows = new JSONArray();
        if (m == null) return rows.toString();
        Map<Integer, List<Entry>> groups = new LinkedHashMap<>();
        int n = 0;
        for (Entry e : entriesOf(m.getString("id"), null)) {
            int key = e.slot > 0 ? e.slot : ++n;
            if (!groups.containsKey(key)) groups.put(key, new ArrayList<Entry>());
            groups.get(key).add(e);
        }
        for (Map.Entry<Integer, List<Entry>> g : groups.entrySet()) {
            JSONObject row = obj("username", g.getValue().get(0).username, "slot_no", g.getKey());
            for (int k = 0; k < 4; k++) {
                String suffix = k == 0 ? "" : String.valueOf(k + 1);
                boolean has = k < g.getValue().size();
                row.put("game_userid" + suffix, has ? g.getValue().get(k).ign : "");
                row.put("id" + suffix, has ? String.valueOf(g.getValue().get(k).id) : "");
            }
            rows.put(row);
        }
        return rows.toString();
    }

    private String editSquad(User u, Params p) throws JSONException {
        JSONObject m = match(p.s("match_id"));
        if (m == null || !upcoming(m)) return msg("0", "The squad can no longer be edited");
        if (p.s("new_name1").isEmpty()) return msg("0", "Enter the first player's game ID");
        List<Entry> mine = new ArrayList<>();
        for (int k = 1; k <= 4; k++) {
            if (p.s("id" + k).isEmpty()) continue;
            Entry e = entry(p.s("id" + k));
            if (e == null || !e.matchId.equals(m.getString("id")) || !e.username.equals(u.username)) {
                return msg("0", "You can only edit your own squad");
            }
            mine.add(e);
        }
        if (mine.isEmpty()) return msg("0", "You can only edit your own squad");
        for (int k = 1; k <= 4; k++) if (!p.s("id" + k).isEmpty()) entry(p.s("id" + k)).ign = p.s("new_name" + k);
        return msg("1", "Squad updated");
    }

    private String matchResult(Params p) throws JSONException {
        JSONObject m = match(p.s("match_id"));
        JSONArray notes = arr(obj("title", "Match Notes", "notes", m == null ? "" : m.optString("notes")));
        if (m == null || !"finished".equals(m.getString("match_status"))) {
            return obj("status", arr(obj("result_status", "0", "runnerup_status", "0")), "notes", notes).toString();
        }
        JSONArray winners = new JSONArray(), runnerups = new JSONArray(), all = new JSONArray();
        JSONArray rs = m.getJSONArray("results");
        for (int i = 0; i < rs.length(); i++) {
            JSONObject r = rs.getJSONObject(i);
            int position = r.optInt("position");
            JSONObject row = obj("name", r.getString("name"), "kills", r.optInt("kills"), "total_prize", r.optInt("prize"));
            all.put(row);
            if (position == 1) winners.put(row);
            if (position > 1) runnerups.put(obj("position", position, "name", r.getString("name"), "kills", r.optInt("kills"),
                    "total_prize", r.optInt("prize")));
        }
        JSONObject details = obj("title", m.getString("title"), "date", m.getString("time"), "entry_fee", fee(m),
                "prize", m.getString("prize"), "perkill", m.getString("perkill"), "spectate_url", m.optString("spectate_url"),
                "prize_pool", m.optString("prize_pool"));
        return obj("status", arr(obj("result_status", "1", "runnerup_status", runnerups.length() > 0 ? "1" : "0")),
                "details", arr(details), "chicken_dinner", winners, "runnerup", runnerups, "participants", all,
                "notes", notes).toString();
    }

    // ---------------------------------------------------------------- Bid & Win

    private JSONObject contest(String id) throws JSONException {
        for (JSONObject c : contests) if (c.getString("id").equals(id)) return c;
        return null;
    }

    private boolean running(JSONObject c) throws JSONException {
        return c.getLong("end_ms") > System.currentTimeMillis();
    }

    private void addBid(String contestId, String username, BigDecimal value) {
        Bid b = new Bid();
        b.contestId = contestId;
        b.username = username;
        b.value = value.stripTrailingZeros();
        bids.add(b);
    }

    /** Bid values of a contest, lowest first, with who placed each. */
    private TreeMap<BigDecimal, List<String>> bidsOf(String contestId) {
        TreeMap<BigDecimal, List<String>> byValue = new TreeMap<>();
        for (Bid b : bids) {
            if (!b.contestId.equals(contestId)) continue;
            if (!byValue.containsKey(b.value)) byValue.put(b.value, new ArrayList<String>());
            byValue.get(b.value).add(b.username);
        }
        return byValue;
    }

    /** {username, bid} of the lowest bid that no one else placed, or null. */
    private String[] leader(String contestId) {
        for (Map.Entry<BigDecimal, List<String>> e : bidsOf(contestId).entrySet()) {
            if (e.getValue().size() == 1) return new String[]{e.getValue().get(0), e.getKey().toPlainString()};
        }
        return null;
    }

    private String contestList(Params p) throws JSONException {
        boolean finished = "finished".equals(p.s("status"));
        JSONArray list = new JSONArray();
        for (JSONObject c : contests) {
            if (running(c) == finished) continue;
            long end = c.getLong("end_ms");
            JSONObject o = obj("id", c.getString("id"), "title", c.getString("title"), "name", c.getString("name"),
                    "entry_fee", c.getString("entry_fee"), "image_url", c.getString("image_url"), "time_left", end,
                    "prize_name", c.getString("prize_name"), "prize_value", c.getString("prize_value"), "result_datetime", format(end));
            if (finished) {
                String[] w = leader(c.getString("id"));
                o.put("prize_image_url", c.getString("prize_image_url"));
                o.put("winner", w == null ? "No winner" : w[0]);
                o.put("win_bid", w == null ? "" : w[1]);
            }
            list.put(o);
        }
        return obj("status", arr(obj("status", list.length() > 0 ? "1" : "0")), "bids_list", list).toString();
    }

    private String contestDetails(Params p) throws JSONException {
        JSONObject c = contest(p.s("bid_id"));
        if (c == null) return "[]";
        String[] w = leader(c.getString("id"));
        int total = 0;
        for (Bid b : bids) if (b.contestId.equals(c.getString("id"))) total++;
        return arr(obj("title", c.getString("title"), "prize_name", c.getString("prize_name"), "image_url", c.getString("image_url"),
                "entry_fee", c.getString("entry_fee"), "result_datetime", format(c.getLong("end_ms")), "time_left", c.getLong("end_ms"),
                "whoislead", w == null ? "" : w[0], "bid_rules", c.getString("bid_rules"), "total_on_of_bid", total)).toString();
    }

    private String placeBid(User u, Params p) throws JSONException {
        JSONObject c = contest(p.s("bid_id"));
        if (c == null) return obj("status", "3", "msg", "Contest not found", "wallet", u.balance).toString();
        if (!running(c)) return obj("status", "3", "msg", "This contest has ended.", "wallet", u.balance).toString();
        BigDecimal value;
        try {
            value = new BigDecimal(p.s("bid").trim());
        } catch (NumberFormatException e) {
            value = null;
        }
        if (value == null || value.signum() <= 0 || value.stripTrailingZeros().scale() > 2) {
            return obj("status", "3", "msg", "Enter a valid bid amount.", "wallet", u.balance).toString();
        }
        int fee = c.getInt("entry_fee");
        if (u.balance < fee) return obj("status", "2", "msg", "Insufficient PlayCoins", "wallet", u.balance).toString();
        debit(u, fee, "Bid in " + c.getString("title"));
        addBid(c.getString("id"), u.username, value);
        String shown = value.stripTrailingZeros().toPlainString();
        String[] w = leader(c.getString("id"));
        boolean unique = bidsOf(c.getString("id")).get(value.stripTrailingZeros()).size() == 1;
        String text = !unique ? "Your bid of " + shown + " is not unique."
                : w != null && w[1].equals(shown) ? "Your bid of " + shown + " is unique and the lowest. You are leading!"
                : "Your bid of " + shown + " is unique but not the lowest.";
        return obj("status", "1", "msg", text, "wallet", u.balance).toString();
    }

    private String myBids(User u, Params p) throws JSONException {
        List<String> mine = new ArrayList<>();
        for (Bid b : bids) if (b.contestId.equals(p.s("bid_id")) && b.username.equals(u.username)) mine.add(b.value.toPlainString());
        if (mine.isEmpty()) return obj("status", "0", "msg", "You have not placed any bids yet.", "total_my_bids", "0").toString();
        return obj("status", "1", "msg", String.join(", ", mine), "total_my_bids", mine.size()).toString();
    }

    // ---------------------------------------------------------------- helpers

    /** A JSONObject from key/value pairs; JSON values stay, anything else is stored as its string. */
    private static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            o.put((String) kv[i], v instanceof JSONObject || v instanceof JSONArray ? v : String.valueOf(v));
        }
        return o;
    }

    private static JSONArray arr(JSONObject... items) {
        JSONArray a = new JSONArray();
        for (JSONObject o : items) a.put(o);
        return a;
    }

    private static String msg(String status, String msg) throws JSONException {
        return obj("status", status, "msg", msg).toString();
    }

    private static JSONObject find(JSONArray list, String key, String value) throws JSONException {
        for (int i = 0; i < list.length(); i++) if (list.getJSONObject(i).optString(key).equals(value)) return list.getJSONObject(i);
        return null;
    }

    private static String newestFirst(List<JSONObject> items) {
        JSONArray a = new JSONArray();
        for (int i = items.size() - 1; i >= 0; i--) a.put(items.get(i));
        return a.toString();
    }

    private static int toInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private static String now() {
        return format(System.currentTimeMillis());
    }

    private static String format(long millis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(millis));
    }

    private void log(String line) {
        log.add(line);
        System.out.println(line);
    }

    private static void parseForm(String body, Params p) throws IOException {
        if (body == null || body.isEmpty()) return;
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            p.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int n;
        while ((n = in.read(buf)) != -1) out.write(buf, 0, n);
        in.close();
        return out.toByteArray();
    }
}
