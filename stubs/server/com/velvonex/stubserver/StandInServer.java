// Stand-in (test code) for the SDK's account, pay and data servers, which cannot be had here; see the class comment.
package com.velvonex.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's servers: the account and pay api (/v1/...), the hw host's Facebook
 * activity calls (/user/...) and the data host's report (/api/FBActivityReport), plus the web pay
 * page and the user-center pages. It keeps accounts, sessions, verification codes (which it
 * "emails" by keeping them and printing them to its log), orders and records in memory, and checks
 * each request's sign with the SDK's sign key. Replies use the SDK's envelope
 * {"ret":1|0, "msg":..., "content":...}; unknown input gets ret 0 and a msg.
 */
public class StandInServer {

    /** An account; type 0 email, 1 guest, 2 facebook, 3 google (the last one bound). */
    public static class Account {
        /** password as the SDK sends it: StringUtil.generatePassword (MD5 hex) of the typed one. */
        public String userId, userName, nickName, email, password, facebookId, googleId;
        public int type;
        public boolean maliciousRefund;
    }

    /** status: "created", then "paid" once the SDK confirms it or the web payment goes through. */
    public static class Order {
        public String orderSn, userId, outTradeNo, productId, channelProductId, amount, currency, channelId, status;
    }

    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    /** Facebook activities: type, id, title, target count, reward. */
    private static final String[][] ACTIVITIES = {
            {"like", "like_page", "Like our page", "1", "100 gems"},
            {"share", "share_once", "Share the game", "1", "50 gems"},
            {"share", "share_three", "Share the game 3 times", "3", "200 gems"},
            {"invite", "invite_one", "Invite a friend", "1", "50 gems"},
            {"invite", "invite_five", "Invite 5 friends", "5", "300 gems"}};
    /** User-center items: path, label. */
    private static final String[][] USER_CENTER = {{"account", "Account"}, {"service", "Customer service"}};

    private final String signKey;
    private final SecureRandom random = new SecureRandom();
    private HttpServer server;
    private int nextUserId = 100001;
    private int nextOrder = 1;
    private boolean webPay = true;
    private boolean webPayPaid;
    private String leftOutSection;

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, String> codes = new HashMap<>();
    private final Map<String, String> lastCodes = new HashMap<>();
    private final Map<String, String> products = new HashMap<>();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Integer> activityCounts = new HashMap<>();
    private final List<JsonObject> statistics = new ArrayList<>();
    private final List<JsonObject> reports = new ArrayList<>();
    private final List<Map<String, String>> activityNotices = new ArrayList<>();
    private final List<Map<String, String>> invites = new ArrayList<>();

    private StandInServer(String signKey) {
        this.signKey = signKey;
    }

    /**
     * Starts a server on 127.0.0.1 that checks signs with the sign_key of
     * src/main/assets/velvonex_sdk.properties (read from the working directory, the project root).
     */
    public static StandInServer start(int port) throws IOException {
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream("src/main/assets/velvonex_sdk.properties")) {
            properties.load(in);
        }
        return start(port, properties.getProperty("sign_key", "").trim());
    }

    public static StandInServer start(int port, String signKey) throws IOException {
        StandInServer stand = new StandInServer(signKey);
        stand.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        stand.server.createContext("/", stand::handle);
        stand.server.start();
        log("listening on " + stand.baseUrl());
        return stand;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    // ----- accessors and settings for tests and the example run -----

    /** The last verification code "emailed" to the address, or null. */
    public synchronized String lastCode(String email) {
        return lastCodes.get(email);
    }

    /** The account with this user id, user name or email, or null. */
    public synchronized Account account(String idNameOrEmail) {
        for (Account account : accounts.values()) {
            if (idNameOrEmail.equals(account.userId) || idNameOrEmail.equals(account.userName)
                    || idNameOrEmail.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** The account a session id (the SDK's temp token / access token) belongs to, or null. */
    public synchronized Account accountOfSession(String sessionId) {
        String userId = sessions.get(sessionId);
        return userId == null ? null : accounts.get(userId);
    }

    public synchronized void setMaliciousRefund(String idNameOrEmail, boolean flagged) {
        account(idNameOrEmail).maliciousRefund = flagged;
    }

    /** Makes a product orderable; channelProductId is its id in the store (productIdMapping). */
    public synchronized void addProduct(String productId, String channelProductId) {
        products.put(productId, channelProductId);
    }

    /** true (the default): fetchAllPayments sends the game to the web pay page; false: native pay. */
    public synchronized void setWebPay(boolean webPay) {
        this.webPay = webPay;
    }

    /** The web pay page's payment declines unless a test sets this. */
    public synchronized void setWebPayPaid(boolean paid) {
        this.webPayPaid = paid;
    }

    /** getFBActivityInfoList leaves this section ("like", "share" or "invite") out of its reply; null: none. */
    public synchronized void leaveOutSection(String type) {
        this.leftOutSection = type;
    }

    public synchronized List<Order> orders() {
        return new ArrayList<>(orders.values());
    }

    /** The bodies posted to /v1/log (analysis events and click uploads). */
    public synchronized List<JsonObject> statistics() {
        return new ArrayList<>(statistics);
    }

    /** The event records posted to /api/FBActivityReport, one per record. */
    public synchronized List<JsonObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The form fields of each accepted notifyFBActivity. */
    public synchronized List<Map<String, String>> activityNotices() {
        return new ArrayList<>(activityNotices);
    }

    /** The form fields of each accepted inviteApi call. */
    public synchronized List<Map<String, String>> invites() {
        return new ArrayList<>(invites);
    }

    // ----- HTTP -----

    private static class Refused extends Exception {
        Refused(String message) {
            super(message);
        }
    }

    private static void require(boolean condition, String message) throws Refused {
        if (!condition) {
            throw new Refused(message);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("(.)/+$", "$1");
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String host = exchange.getRequestHeaders().getFirst("Host");
        String base = host == null ? baseUrl() : "http://" + host;
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] reply;
        synchronized (this) {
            log("<- " + exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
            JsonObject envelope = new JsonObject();
            try {
                if (path.startsWith("/v1/")) {
                    requireJson(exchange);
                    envelope = ok(api(path.substring(4), signedJson(body), base));
                } else if (path.startsWith("/user/")) {
                    envelope = ok(facebook(path.substring(6), signedForm(body), base));
                } else if (path.equals("/api/FBActivityReport")) {
                    requireJson(exchange);
                    envelope = ok(report(json(body)));
                } else if (path.equals("/pay/web")) {
                    envelope = ok(webPayment(json(body)));
                } else if (path.equals("/uc/icon.png")) {
                    type = "image/png";
                    envelope = null;
                } else if (path.startsWith("/pay/page") || path.startsWith("/uc/") || path.startsWith("/fb/")) {
                    type = "text/html; charset=utf-8";
                    envelope = null;
                } else {
                    status = 404;
                    throw new Refused("unknown path " + path);
                }
            } catch (Refused e) {
                envelope.addProperty("ret", 0);
                envelope.addProperty("msg", e.getMessage());
            } catch (RuntimeException e) {
                status = 500;
                envelope = new JsonObject();
                envelope.addProperty("ret", 0);
                envelope.addProperty("msg", "server error: " + e);
            }
            if (envelope != null) {
                reply = envelope.toString().getBytes(StandardCharsets.UTF_8);
            } else if (type.startsWith("image")) {
                reply = Base64.getDecoder().decode(ICON);
            } else {
                reply = page(path).getBytes(StandardCharsets.UTF_8);
            }
            log("-> " + status + " " + (envelope != null ? envelope : type));
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private static JsonObject ok(JsonElement content) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("ret", 1);
        envelope.addProperty("msg", "");
        envelope.add("content", content);
        return envelope;
    }

    private static JsonObject json(String body) throws Refused {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("the request body is not a JSON object");
        }
    }

    /** The api and report calls post JSON and say so. */
    private static void requireJson(HttpExchange exchange) throws Refused {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        require(type != null && type.startsWith("application/json"), "body is not JSON: Content-Type " + type);
    }

    /**
     * The sign is the MD5 hex of the body without "sign" (keys sorted at every level, nulls and
     * empty objects and arrays left out) followed by the sign key.
     */
    private JsonObject signedJson(String body) throws Refused {
        JsonObject json = json(body);
        JsonElement sign = json.remove("sign");
        JsonElement canonical = canonical(json);
        String expected = md5((canonical == null ? "" : canonical.toString()) + signKey);
        require(sign != null && sign.isJsonPrimitive() && expected.equals(sign.getAsString()), "sign mismatch");
        return json;
    }

    /**
     * Form calls sign the MD5 hex of their fields but sign, l and extra_data as sorted key=value
     * pairs joined with "&", followed by the sign key.
     */
    private Map<String, String> signedForm(String body) throws Refused {
        Map<String, String> form = new TreeMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                form.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        StringBuilder signed = new StringBuilder();
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!Arrays.asList("sign", "l", "extra_data").contains(field.getKey())) {
                signed.append(signed.length() == 0 ? "" : "&").append(field.getKey()).append('=').append(field.getValue());
            }
        }
        require(md5(signed + signKey).equals(form.get("sign")), "sign mismatch");
        return form;
    }

    private static JsonElement canonical(JsonElement element) {
        if (element.isJsonObject()) {
            JsonObject result = new JsonObject();
            for (String key : new TreeSet<>(element.getAsJsonObject().keySet())) {
                JsonElement value = canonical(element.getAsJsonObject().get(key));
                if (value != null) {
                    result.add(key, value);
                }
            }
            return result.size() == 0 ? null : result;
        }
        if (element.isJsonArray()) {
            JsonArray result = new JsonArray();
            for (JsonElement item : element.getAsJsonArray()) {
                JsonElement value = canonical(item);
                result.add(value == null ? JsonNull.INSTANCE : value);
            }
            return result.size() == 0 ? null : result;
        }
        return element.isJsonNull() ? null : element;
    }

    // ----- the api host -----

    private JsonElement api(String name, JsonObject m, String base) throws Refused {
        switch (name) {
            case "randomUser":
                return randomUser();
            case "verify":
                return verify(m);
            case "register": {
                String email = str(m, "user", "email");
                require(EMAIL.matcher(email).matches(), "invalid email");
                require(byEmail(email) == null, "email already registered");
                require(!str(m, "user", "password").isEmpty(), "empty password");
                useCode("register", email, str(m, "verify", "code"));
                Account account = newAccount(0, email);
                account.email = email;
                account.password = str(m, "user", "password");
                return userContent(account, null);
            }
            case "authorize":
                return authorize(m);
            case "forgetPassword": {
                String email = str(m, "user", "email");
                Account account = byEmail(email);
                require(account != null, "email not registered");
                require(!str(m, "user", "new_password").isEmpty(), "empty new password");
                useCode("forgetPassword", email, str(m, "verify", "code"));
                account.password = str(m, "user", "new_password");
                return new JsonObject();
            }
            case "changePassword": {
                Account account = byEmail(first(str(m, "user", "email"), str(m, "user", "user_name")));
                require(account != null && str(m, "user", "password").equals(account.password), "wrong email or password");
                require(!str(m, "user", "new_password").isEmpty(), "empty new password");
                account.password = str(m, "user", "new_password");
                return new JsonObject();
            }
            case "bindAccount":
                return bindAccount(m);
            case "log":
                require(!str(m, "analysis_data", "event").isEmpty()
                        || (m.has("clicks") && m.get("clicks").isJsonArray() && m.getAsJsonArray("clicks").size() > 0), "nothing to record");
                statistics.add(m);
                return new JsonObject();
            case "floatingTab/get": {
                String appId = str(m, "game", "app_id");
                require(!appId.isEmpty(), "missing game.app_id");
                JsonArray items = new JsonArray();
                for (String[] item : USER_CENTER) {
                    JsonObject entry = new JsonObject();
                    entry.addProperty("icon_url", base + "/uc/icon.png");
                    entry.addProperty("text", item[1]);
                    entry.addProperty("web_url", base + "/uc/" + item[0] + "?app_id=" + appId);
                    items.add(entry);
                }
                return items;
            }
            case "user/isMaliciousRefunds": {
                JsonObject content = new JsonObject();
                content.addProperty("is_malicious_refunds_user", session(m).maliciousRefund);
                return content;
            }
            case "order/fetchAllPayments": {
                session(m);
                JsonObject content = new JsonObject();
                content.addProperty("web_pay_status", webPay ? "1" : "0");
                content.addProperty("web_pay_url", base + "/pay/page");
                return content;
            }
            case "order/create":
                return createOrder(m);
            case "order/productIdMapping": {
                String productId = str(m, "game_product", "product_id");
                String channel = str(m, "payments_channel", "payments_channel_id");
                require(products.containsKey(productId), "no product mapping for " + productId + " on channel " + channel);
                JsonObject content = new JsonObject();
                content.addProperty("product_id", productId);
                content.addProperty("payments_channel_id", channel);
                content.addProperty("channel_product_id", products.get(productId));
                content.addProperty("order_sn", str(m, "order", "order_sn"));
                return content;
            }
            case "order/sdkNotify": {
                Order order = orders.get(str(m, "order", "order_sn"));
                require(order != null, "unknown order " + str(m, "order", "order_sn"));
                order.status = "paid";
                log("order " + order.orderSn + " confirmed");
                return orderContent(order);
            }
            default:
                throw new Refused("unknown api " + name);
        }
    }

    private JsonElement randomUser() {
        String name;
        do {
            name = "guest" + digits(8);
        } while (account(name) != null);
        String password = Long.toString(Math.abs(random.nextLong()), 36).substring(0, 8);
        Account account = newAccount(1, name);
        // The SDK logs in with generatePassword (MD5 hex) of the password handed out here.
        account.password = md5(password);
        JsonObject content = userContent(account, null);
        content.getAsJsonObject("user").addProperty("password", password);
        return content;
    }

    private JsonElement verify(JsonObject m) throws Refused {
        String email = str(m, "user", "email");
        String action = str(m, "verify", "api_action");
        require("email".equals(str(m, "verify", "way")), "unsupported verify way");
        require(EMAIL.matcher(email).matches(), "invalid email");
        if ("forgetPassword".equals(action)) {
            require(byEmail(email) != null, "email not registered");
        } else {
            require("register".equals(action) || "bindAccount".equals(action), "unknown api_action " + action);
            require(byEmail(email) == null, "email already registered");
        }
        String code = digits(6);
        codes.put(action + " " + email, code);
        lastCodes.put(email, code);
        log("emailed verification code " + code + " to " + email + " for " + action);
        return new JsonObject();
    }

    private void useCode(String action, String email, String code) throws Refused {
        require(!code.isEmpty() && code.equals(codes.get(action + " " + email)), "wrong verification code");
        codes.remove(action + " " + email);
    }

    private JsonElement authorize(JsonObject m) throws Refused {
        String from = str(m, "user", "user_from");
        String password = str(m, "user", "password");
        Account account;
        if ("email".equals(from)) {
            account = byEmail(first(str(m, "user", "email"), str(m, "user", "user_name")));
            require(account != null && password.equals(account.password), "wrong email or password");
        } else if ("tourist".equals(from)) {
            account = account(str(m, "user", "user_name"));
            require(account != null && account.type == 1 && password.equals(account.password), "wrong user name or password");
        } else if ("facebook".equals(from) || "google".equals(from)) {
            String openId = str(m, "user", "openid");
            require(!openId.isEmpty(), "missing openid");
            account = byOpenId(from, openId);
            if (account == null) {
                account = newAccount("facebook".equals(from) ? 2 : 3, first(str(m, "user", "user_name"), from + "_" + openId));
                account.nickName = first(str(m, "user", "nick_name"), account.userName);
                bindOpenId(account, from, openId);
            }
        } else {
            throw new Refused("unknown user_from " + from);
        }
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sessionId, account.userId);
        return userContent(account, sessionId);
    }

    /** The guest (or other account) named by user.user_name gets the email or platform id. */
    private JsonElement bindAccount(JsonObject m) throws Refused {
        Account account = account(str(m, "user", "user_name"));
        require(account != null, "unknown account " + str(m, "user", "user_name"));
        String from = str(m, "user", "user_from");
        if ("email".equals(from)) {
            String email = str(m, "user", "email");
            require(EMAIL.matcher(email).matches(), "invalid email");
            Account other = byEmail(email);
            require(other == null || other == account, "email already registered");
            require(!str(m, "user", "password").isEmpty(), "empty password");
            useCode("bindAccount", email, str(m, "verify", "code"));
            account.email = email;
            account.password = str(m, "user", "password");
            account.type = 0;
        } else if ("facebook".equals(from) || "google".equals(from)) {
            String openId = str(m, "user", "openid");
            require(!openId.isEmpty(), "missing openid");
            Account other = byOpenId(from, openId);
            require(other == null || other == account, "this " + from + " account is bound to another user");
            bindOpenId(account, from, openId);
            account.type = "facebook".equals(from) ? 2 : 3;
        } else {
            throw new Refused("unknown user_from " + from);
        }
        return userContent(account, null);
    }

    private JsonElement createOrder(JsonObject m) throws Refused {
        Account account = session(m);
        String productId = str(m, "game_product", "product_id");
        require(products.containsKey(productId), "unknown product " + productId);
        String amount = str(m, "game_product", "currency_amount");
        try {
            require(new BigDecimal(amount).signum() > 0, "invalid currency_amount " + amount);
        } catch (NumberFormatException e) {
            throw new Refused("invalid currency_amount " + amount);
        }
        require(!str(m, "payments_channel", "payments_channel_id").isEmpty(), "missing payments_channel_id");
        Order order = new Order();
        order.orderSn = "VX" + System.currentTimeMillis() + String.format("%04d", nextOrder++);
        order.userId = account.userId;
        order.outTradeNo = str(m, "game_product", "out_trade_no");
        order.productId = productId;
        order.channelProductId = products.get(productId);
        order.amount = amount;
        order.currency = str(m, "game_product", "currency_code");
        order.channelId = str(m, "payments_channel", "payments_channel_id");
        order.status = "created";
        orders.put(order.orderSn, order);
        return orderContent(order);
    }

    /** The web pay page's own payment: declined unless setWebPayPaid(true). */
    private JsonElement webPayment(JsonObject body) throws Refused {
        Order order = orders.get(str(body, null, "order_sn"));
        require(order != null, "unknown order " + str(body, null, "order_sn"));
        JsonObject content = new JsonObject();
        if (webPayPaid) {
            order.status = "paid";
        }
        content.addProperty("status_code", webPayPaid ? 1 : 0);
        content.addProperty("msg", webPayPaid ? "Payment received" : "Payment declined");
        return content;
    }

    // ----- the hw host (form calls) and the data host -----

    private JsonElement facebook(String name, Map<String, String> form, String base) throws Refused {
        for (String key : "getFBActivityInfoList".equals(name) || "notifyFBActivity".equals(name)
                ? new String[]{"user_id", "role_id", "server_id", "jh_app_id"} : new String[]{"from_open_id", "to_open_id", "jh_app_id"}) {
            require(!first(form.get(key), "").isEmpty(), "missing " + key);
        }
        String player = form.get("user_id") + " " + form.get("server_id") + " " + form.get("role_id") + " ";
        switch (name) {
            case "getFBActivityInfoList": {
                JsonObject content = new JsonObject();
                JsonObject like = section(content, "like", player);
                like.addProperty("like_fans_link", base + "/fb/page");
                JsonObject share = section(content, "share", player);
                share.addProperty("share_title", "Play with me");
                share.addProperty("share_content", "Join me in the game");
                share.addProperty("share_content_link", base + "/fb/share");
                share.addProperty("share_picture_link", base + "/uc/icon.png");
                JsonObject invite = section(content, "invite", player);
                invite.addProperty("invite_title", "Come and play");
                invite.addProperty("invite_content", "Join me in the game");
                if (leftOutSection != null) {
                    content.remove(leftOutSection);
                }
                return content;
            }
            case "notifyFBActivity": {
                String type = first(form.get("activity_type"), "");
                require(Arrays.asList("like", "share", "invite").contains(type), "unknown activity_type " + type);
                Integer count = activityCounts.get(player + type);
                activityCounts.put(player + type, count == null ? 1 : count + 1);
                activityNotices.add(form);
                return new JsonObject();
            }
            case "inviteApi":
                invites.add(form);
                return new JsonObject();
            default:
                throw new Refused("unknown api " + name);
        }
    }

    /** One activity section with its "data" list: each activity's progress for this player. */
    private JsonObject section(JsonObject content, String type, String player) {
        JsonObject section = new JsonObject();
        JsonArray data = new JsonArray();
        Integer count = activityCounts.get(player + type);
        for (String[] activity : ACTIVITIES) {
            if (activity[0].equals(type)) {
                int target = Integer.parseInt(activity[3]);
                int progress = Math.min(count == null ? 0 : count, target);
                JsonObject item = new JsonObject();
                item.addProperty("activity_id", activity[1]);
                item.addProperty("title", activity[2]);
                item.addProperty("reward", activity[4]);
                item.addProperty("progress", progress);
                item.addProperty("target", target);
                item.addProperty("status", progress >= target ? 1 : 0);
                data.add(item);
            }
        }
        section.add("data", data);
        content.add(type, section);
        return section;
    }

    private JsonElement report(JsonObject body) throws Refused {
        require(!str(body, null, "analysis_id").isEmpty(), "missing analysis_id");
        require(body.has("event_record") && body.get("event_record").isJsonArray(), "missing event_record");
        for (JsonElement record : body.getAsJsonArray("event_record")) {
            require(record.isJsonObject(), "an event record is not an object");
            reports.add(record.getAsJsonObject());
        }
        return new JsonObject();
    }

    // ----- pages -----

    private String page(String path) {
        String head = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>%s</title></head><body style=\"font-family:sans-serif\"><h3>%s</h3>";
        if (path.startsWith("/pay/page")) {
            return String.format(head, "Pay", "Choose how to pay")
                    + "<p id=\"product\"></p><p id=\"state\"></p>"
                    + "<button onclick=\"velvonex.pay(8, '{}')\">Google Play</button> "
                    + "<button onclick=\"payOnWeb()\">Pay on the web</button> "
                    + "<button onclick=\"velvonex.callExit()\">Close</button>"
                    + "<script>\n"
                    + "function post(path, body, done) { var x = new XMLHttpRequest(); x.open('POST', path);"
                    + " x.setRequestHeader('Content-Type', 'application/json');"
                    + " x.onload = function () { done(JSON.parse(x.responseText)); }; x.send(JSON.stringify(body)); }\n"
                    + "function say(text) { document.getElementById('state').textContent = text; }\n"
                    + "var product = JSON.parse(velvonex.getGameProduct());\n"
                    + "document.getElementById('product').textContent = product.product_name + ': ' + product.currency_amount + ' ' + product.currency_code;\n"
                    + "function payOnWeb() {\n"
                    + " var model = {user: JSON.parse(velvonex.getUser_2()), device: JSON.parse(velvonex.getDevice()),"
                    + " time: JSON.parse(velvonex.getTime()), game: JSON.parse(velvonex.getGame()), role: JSON.parse(velvonex.getRole()),"
                    + " channel_platform: JSON.parse(velvonex.getChannelPlatform()), game_product: product,"
                    + " payments_channel: {payments_channel_id: '0'}};\n"
                    + " model.sign = velvonex.getSign(JSON.stringify(model));\n"
                    + " post('/v1/order/create/', model, function (r) {\n"
                    + "  if (r.ret != 1) { say(r.msg); return; }\n"
                    + "  post('/pay/web', {order_sn: r.content.order_sn}, function (p) {\n"
                    + "   velvonex.notifyPayResult(JSON.stringify(p.ret == 1 ? p.content : {status_code: 0, msg: p.msg})); }); }); }\n"
                    + "</script></body></html>";
        }
        String name = path.substring(path.lastIndexOf('/') + 1);
        for (String[] item : USER_CENTER) {
            if (item[0].equals(name)) {
                return String.format(head, item[1], item[1])
                        + "<p id=\"user\"></p><button onclick=\"velvonex.callExit()\">Close</button>"
                        + "<script>document.getElementById('user').textContent = 'User ' + JSON.parse(velvonex.getUser_2()).user_id;</script>"
                        + "</body></html>";
            }
        }
        return String.format(head, "Velvonex", "Velvonex game page " + name) + "</body></html>";
    }

    /** A plain blue 48x48 PNG for the user-center icons and share pictures. */
    private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAIAAADYYG7QAAAAOklEQVR42u3OQQ0AAAgEoEtiOTubxxbOBxsBSPW8EiEhISEhISEhISEhISEhISEhISEhISEhISGhOwsmMQ+1JT0RTQAAAABJRU5ErkJggg==";

    // ----- helpers -----

    private Account newAccount(int type, String userName) {
        Account account = new Account();
        account.userId = String.valueOf(nextUserId++);
        account.type = type;
        account.userName = userName;
        account.nickName = userName;
        accounts.put(account.userId, account);
        log("new account " + account.userId + " " + userName + " (type " + type + ")");
        return account;
    }

    private Account byEmail(String email) {
        for (Account account : accounts.values()) {
            if (email.equals(account.email)) {
                return account;
            }
        }
        return null;
    }

    private Account byOpenId(String platform, String openId) {
        for (Account account : accounts.values()) {
            if (openId.equals("facebook".equals(platform) ? account.facebookId : account.googleId)) {
                return account;
            }
        }
        return null;
    }

    private static void bindOpenId(Account account, String platform, String openId) {
        if ("facebook".equals(platform)) {
            account.facebookId = openId;
        } else {
            account.googleId = openId;
        }
    }

    /** The account of user.access_token, which the SDK fills with the session id. */
    private Account session(JsonObject m) throws Refused {
        String userId = sessions.get(str(m, "user", "access_token"));
        require(userId != null, "invalid session, please log in again");
        return accounts.get(userId);
    }

    private static JsonObject userContent(Account account, String sessionId) {
        JsonObject user = new JsonObject();
        user.addProperty("user_id", account.userId);
        user.addProperty("user_name", account.userName);
        user.addProperty("nick_name", account.nickName);
        user.addProperty("user_type", account.type);
        if (sessionId != null) {
            user.addProperty("session_id", sessionId);
        }
        JsonObject content = new JsonObject();
        content.add("user", user);
        return content;
    }

    private static JsonObject orderContent(Order order) {
        JsonObject content = new JsonObject();
        content.addProperty("order_sn", order.orderSn);
        content.addProperty("out_trade_no", order.outTradeNo);
        content.addProperty("product_id", order.productId);
        content.addProperty("channel_product_id", order.channelProductId);
        content.addProperty("currency_amount", order.amount);
        content.addProperty("currency_code", order.currency);
        content.addProperty("payments_channel_id", order.channelId);
        content.addProperty("status", order.status);
        return content;
    }

    /** The text at json[section][key] ("" when absent or null); section null means top level. */
    private static String str(JsonObject json, String section, String key) {
        JsonElement holder = section == null ? json : json.get(section);
        if (holder == null || !holder.isJsonObject()) {
            return "";
        }
        JsonElement value = holder.getAsJsonObject().get(key);
        return value == null || !value.isJsonPrimitive() ? "" : value.getAsString();
    }

    private static String first(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }

    private String digits(int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(random.nextInt(10));
        }
        return builder.toString();
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException | IllegalArgumentException e) {
            return text;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void log(String text) {
        System.out.println("[StandInServer] " + text);
    }
}
