/*
 * Stand-in for the SDK's game server, the analytics address and the update download host, used by
 * the tests and the start command. One in-memory HTTPS server on 127.0.0.1 answers every host name
 * the app uses (stubs/hosts points them all here). Requests are dispatched on the path, and each path
 * answers only on the host(s) that own it; the update download host owns every path. All state lives
 * in memory and reset() puts it back to its defaults.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GameServerStandIn {
    private static final String V2G = "sdkserver-v2.gamesdk.example", V2 = "sdkserver-v2.example",
            V1 = "sdkserver.example", SERVER = "server.gamesdk.example", ADMIN = "admin.gamesdk.example",
            SDKADMIN = "sdkadmin.example",
            ANALYTICS = "synthetic-quick.samplestudio.example", CDN = "cdn.game.example";

    private static final String MSG_TOURIST = "游客账号请绑定手机号后进入游戏";
    private static final String MSG_REAL_NAME = "请先完成实名认证";
    private static final String MSG_MINOR = "根据国家防沉迷规定，未成年人仅可在规定时间内进入游戏";
    private static final String MSG_PAY_REAL_NAME = "根据国家防沉迷规定，请先完成实名认证后再充值";
    private static final String MSG_PAY_MINOR = "根据国家防沉迷规定，未成年人暂不支持充值";

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Pattern PHONE = Pattern.compile("\\d{11}");
    private static final Pattern ID_CARD = Pattern.compile("\\d{17}[\\dX]");
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final String ID_CHECK = "10X98765432";

    /** One account. A tourist has a udid and no phone or password; a WeChat account has an openid. */
    private static final class User {
        String id, username, password, phone, udid, openid, realName, idCard, token;
        boolean tourist;
        long rechargeTotal;
    }

    /** A refused call: becomes {"err":err,"msg":msg} (plus "c" when given). */
    private static final class Refusal extends Exception {
        private static final long serialVersionUID = 1L;
        final int err;
        final transient Object c;

        Refusal(int err, String msg, Object c) { super(msg, null, false, false); this.err = err; this.c = c; }
    }

    private interface FormCall { Object answer(Map<String, String> form, User user) throws Refusal; }

    private interface RawCall { Reply answer(Map<String, String> query, byte[] body); }

    private record Reply(int status, String type, byte[] body) { }

    private record Route(Set<String> hosts, String method, boolean login, FormCall form, RawCall raw) { }

    private static final Map<String, Route> ROUTES = new HashMap<>();

    static {
        form("/api/initialize", false, GameServerStandIn::initialize, V2G);
        form("/account/login", false, GameServerStandIn::login, V2G);
        form("/account/touristLogin", false, GameServerStandIn::touristLogin, V2G);
        form("/account/wxLogin", false, GameServerStandIn::wxLogin, V2G);
        form("/account/getSmsCode", false, GameServerStandIn::smsCode, V2, V1);
        form("/account/registerPhone", false, GameServerStandIn::registerPhone, V2);
        form("/account/touristBindPhone", true, GameServerStandIn::touristBindPhone, V2);
        form("/account/getIndulgence", true, (f, u) -> userInfo(u, f), V2);
        form("/DataReporting/info", true, GameServerStandIn::roleReport, V2);
        form("/account/forgetPass", false, GameServerStandIn::forgetPass, V1);
        form("/account/resetPswd", false, GameServerStandIn::resetPassword, V1);
        form("/account/realAuth", true, GameServerStandIn::realAuth, SERVER);
        form("/account/getIndulgenceStatus", true, GameServerStandIn::indulgenceStatus, SERVER);
        form("/payment/getIndulgence", true, GameServerStandIn::payIndulgence, SERVER);
        form("/payment/order", true, (f, u) -> order(f, u, false), SERVER);
        form("/payment/order_test", true, (f, u) -> order(f, u, true), SERVER);
        form("/payment/verifyPay", false, GameServerStandIn::verifyPay, SERVER);
        form("/payment/payNotify", false, GameServerStandIn::payNotify, SERVER);
        form("/payment/huaweiNotify", false, GameServerStandIn::payNotify, SERVER);
        form("/payment/incOrderMoney", true, GameServerStandIn::incOrderMoney, SERVER);
        form("/account/toutiaoReturn", true, GameServerStandIn::toutiaoReturn, SERVER);
        raw("/Public/pay", "GET", GameServerStandIn::payPage, ADMIN);
        raw("/Public/sdk_account", "GET", GameServerStandIn::accountPage, SDKADMIN);
        raw("/web/main/sdk/sdkCommon.php", "POST", GameServerStandIn::analytics, ANALYTICS);
    }

    // ---- state (guarded by the class lock) ----
    private static HttpsServer server;
    private static ExecutorService executor;
    private static final Map<Integer, String> games = new HashMap<>();
    private static final Map<String, Object> init = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final List<User> users = new ArrayList<>();
    private static final Map<String, String> smsCodes = new HashMap<>();
    private static final List<Map<String, String>> orders = new ArrayList<>();
    private static final List<Map<String, String>> roleReports = new ArrayList<>();
    private static final List<Map<String, String>> initializeRequests = new ArrayList<>();
    private static final List<String> devicePoints = new ArrayList<>();
    private static final Map<String, byte[]> files = new HashMap<>();
    private static boolean minorPlayAllowed;
    private static int nextUserId, nextOrder;

    static { reset(); }

    private GameServerStandIn() { }

    // ---- lifecycle ----

    /** Starts the server once; later calls do nothing. */
    public static synchronized void start() {
        if (server != null) return;
        String store = System.getProperty("javax.net.ssl.trustStore");
        if (store == null) throw new IllegalStateException("javax.net.ssl.trustStore is not set");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "").toCharArray();
        try {
            KeyStore keys = KeyStore.getInstance(System.getProperty("javax.net.ssl.trustStoreType", "PKCS12"));
            try (InputStream in = new FileInputStream(store)) {
                keys.load(in, password);
            }
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(keys, password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(factory.getKeyManagers(), null, null);
            HttpsServer created = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 50);
            created.setHttpsConfigurator(new HttpsConfigurator(ssl));
            created.createContext("/", GameServerStandIn::handle);
            ExecutorService pool = Executors.newFixedThreadPool(4, task -> {
                Thread thread = new Thread(task, "standin-server");
                thread.setDaemon(true);
                return thread;
            });
            created.setExecutor(pool);
            // The server's dispatcher thread inherits the daemon flag of the thread that starts
            // it, so it is started from a daemon thread and never keeps the JVM alive.
            Thread starter = new Thread(created::start, "standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
            executor = pool;
        } catch (Exception e) {
            throw new IllegalStateException("stand-in server cannot start on 127.0.0.1:443", e);
        }
    }

    /** Stops the server; start() may be called again afterwards. State is kept. */
    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdownNow();
        server = null;
        executor = null;
    }

    /** Puts every piece of in-memory state back to its defaults. */
    public static synchronized void reset() {
        games.clear();
        games.put(1001, "sample-client-secret");
        synchronized (init) {
            init.clear();
            init.putAll(map("wechat_appid", "wx0000000000000001", "indulge", 0, "is_review", 0, "open_register", 1,
                    "open_tourist_login", 1, "open_wx_login", 1, "open_float_view", 1, "marquee", "欢迎来到游戏",
                    "marquee_url", "null", "toutiao_app_id", "", "toutiao_app_channel", ""));
        }
        for (Collection<?> list : List.of(users, orders, roleReports, initializeRequests, devicePoints)) list.clear();
        smsCodes.clear();
        files.clear();
        minorPlayAllowed = false;
        nextUserId = 100001;
        nextOrder = 1;
    }

    // ---- test hooks ----

    /** The live, mutable init data sent by /api/initialize. */
    public static Map<String, Object> initData() { return init; }

    public static synchronized void setMinorPlayAllowed(boolean allowed) { minorPlayAllowed = allowed; }

    /** The last SMS code sent for (phone, action) and not used yet, or null. */
    public static synchronized String smsCode(String phone, String action) { return smsCodes.get(phone + "|" + action); }

    /** Marks every order with this cp_order_id paid, creating the record if there is none. */
    public static synchronized void markPaid(String cpOrderId) {
        boolean found = false;
        for (Map<String, String> order : orders) {
            if (cpOrderId.equals(order.get("cp_order_id"))) {
                order.put("paid", "true");
                found = true;
            }
        }
        if (!found) newOrder(Map.of("cp_order_id", cpOrderId), null, false).put("paid", "true");
    }

    /** Every recorded order (test orders too): its posted fields plus order_id, user_id, paid, test. */
    public static synchronized List<Map<String, String>> orders() { return copies(orders); }

    /** Every signed /api/initialize form, as posted. */
    public static synchronized List<Map<String, String>> initializeRequests() { return copies(initializeRequests); }

    public static synchronized List<Map<String, String>> roleReports() { return copies(roleReports); }

    /** The raw JSON bodies posted to the analytics address. */
    public static synchronized List<String> devicePoints() { return new ArrayList<>(devicePoints); }

    /** Serves content at this path of the update download host. */
    public static synchronized void putFile(String path, byte[] content) { files.put(path, content.clone()); }

    /** A copy of the account with that user name, or null. */
    public static synchronized Map<String, String> user(String username) {
        User u = find(x -> username.equals(x.username));
        if (u == null) return null;
        String[] keys = {"user_id", "username", "password", "phone", "tourist", "udid", "openid", "real_name",
                "idcard", "token", "recharge_total"};
        String[] values = {u.id, u.username, u.password, u.phone, String.valueOf(u.tourist), u.udid, u.openid,
                u.realName, u.idCard, u.token, String.valueOf(u.rechargeTotal)};
        Map<String, String> copy = new LinkedHashMap<>();
        for (int i = 0; i < keys.length; i++) copy.put(keys[i], values[i]);
        return copy;
    }

    /** Creates a normal account; an 11-digit user name is also its phone. */
    public static synchronized void addUser(String username, String password) {
        if (find(x -> username.equals(x.username)) != null) throw new IllegalArgumentException("user exists: " + username);
        User u = newUser(username);
        u.password = password;
        if (PHONE.matcher(username).matches()) u.phone = username;
    }

    // ---- HTTP plumbing ----

    private static void handle(HttpExchange exchange) {
        try (exchange) {
            Reply reply;
            try {
                String host = exchange.getRequestHeaders().getFirst("Host");
                host = host == null ? "" : host.replaceFirst(":\\d+$", "").toLowerCase();
                byte[] body = exchange.getRequestBody().readAllBytes();
                synchronized (GameServerStandIn.class) {
                    reply = dispatch(host, exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                            decode(exchange.getRequestURI().getRawQuery()), body);
                }
            } catch (Exception e) {
                e.printStackTrace();
                reply = text(500, "text/plain", "stand-in error: " + e);
            }
            exchange.getResponseHeaders().set("Content-Type", reply.type());
            exchange.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            exchange.getResponseBody().write(reply.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Reply dispatch(String host, String method, String path, Map<String, String> query, byte[] body) {
        if (CDN.equals(host)) return cdn(method, path);
        Route route = ROUTES.get(path);
        if (route == null || !route.hosts().contains(host)) {
            System.out.println("[stand-in] 404 " + method + " https://" + host + path);
            return text(404, "text/plain", "not found");
        }
        if (!route.method().equals(method)) return text(405, "text/plain", "method not allowed");
        if (route.raw() != null) return route.raw().answer(query, body);
        Map<String, Object> json = new LinkedHashMap<>();
        try {
            Map<String, String> form = decode(new String(body, UTF_8));
            if (!signed(form)) throw refuse(403, "签名错误");
            User user = null;
            if (route.login()) {
                String token = form.get("token");
                user = token == null || token.isEmpty() ? null : find(x -> token.equals(x.token));
                if (user == null) throw refuse(401, "登录已失效，请重新登录");
            }
            Object c = route.form().answer(form, user);
            json.put("err", 200);
            json.put("msg", "成功");
            json.put("c", c == null ? Map.of() : c);
        } catch (Refusal refusal) {
            json.put("err", refusal.err);
            json.put("msg", refusal.getMessage());
            if (refusal.c != null) json.put("c", refusal.c);
        }
        return text(200, "application/json; charset=utf-8", GSON.toJson(json));
    }

    private static void form(String path, boolean login, FormCall call, String... hosts) {
        ROUTES.put(path, new Route(Set.of(hosts), "POST", login, call, null));
    }

    private static void raw(String path, String method, RawCall call, String... hosts) {
        ROUTES.put(path, new Route(Set.of(hosts), method, false, null, call));
    }

    /** Checks sign the way PW_Util.getRequestBody makes it, with the secret of game_id. */
    private static boolean signed(Map<String, String> form) {
        String secret;
        try {
            secret = games.get(Integer.parseInt(form.getOrDefault("game_id", "")));
        } catch (NumberFormatException e) {
            return false;
        }
        String sign = form.get("sign");
        if (secret == null || sign == null) return false;
        StringBuilder source = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(form).entrySet()) {
            if (!e.getKey().equals("sign")) source.append(e.getKey()).append('=').append(e.getValue()).append('&');
        }
        return sign.equals(md5(source.append("key=").append(secret).toString()));
    }

    // ---- SDK calls ----

    private static Object initialize(Map<String, String> f, User none) {
        initializeRequests.add(new LinkedHashMap<>(f));
        synchronized (init) {
            return new LinkedHashMap<>(init);
        }
    }

    private static Object login(Map<String, String> f, User none) throws Refusal {
        String name = f.getOrDefault("username", ""), password = f.getOrDefault("password", "");
        User u = find(x -> name.equals(x.username) && x.password != null && x.password.equals(password));
        if (name.isEmpty() || u == null) throw refuse(400, "账号或密码错误");
        return signIn(u, f);
    }

    private static Object touristLogin(Map<String, String> f, User none) throws Refusal {
        if (setting("open_tourist_login") == 0) throw refuse(400, "游客登录未开放");
        String udid = f.getOrDefault("udid", "");
        if (udid.isEmpty()) throw refuse(400, "设备标识无效");
        User u = find(x -> x.tourist && udid.equals(x.udid));
        if (u == null) {
            u = newUser(null);
            u.username = "tourist" + u.id;
            u.tourist = true;
            u.udid = udid;
        }
        return signIn(u, f);
    }

    private static Object wxLogin(Map<String, String> f, User none) throws Refusal {
        if (setting("open_wx_login") == 0) throw refuse(400, "微信登录未开放");
        String code = f.getOrDefault("code", "");
        if (code.isEmpty()) throw refuse(400, "微信授权失败");
        String openid = md5("wx:" + code);
        User u = find(x -> openid.equals(x.openid));
        if (u == null) {
            u = newUser(null);
            u.username = "wx" + u.id;
            u.openid = openid;
        }
        return signIn(u, f);
    }

    private static Object smsCode(Map<String, String> f, User none) throws Refusal {
        String phone = phone(f), action = f.getOrDefault("action", "");
        boolean taken = find(x -> phone.equals(x.phone)) != null;
        switch (action) {
            case "register", "bind" -> { if (taken) throw refuse(400, "该手机号已注册"); }
            case "reset" -> { if (!taken) throw refuse(400, "该手机号未注册"); }
            default -> throw refuse(400, "参数错误");
        }
        String code = String.format("%06d", RANDOM.nextInt(1_000_000));
        smsCodes.put(phone + "|" + action, code);
        System.out.println("[stand-in] SMS code for " + phone + " (" + action + "): " + code);
        return null;
    }

    private static Object registerPhone(Map<String, String> f, User none) throws Refusal {
        if (setting("open_register") == 0) throw refuse(400, "注册未开放");
        String phone = phone(f), password = password(f, "password");
        if (find(x -> phone.equals(x.phone) || phone.equals(x.username)) != null) throw refuse(400, "该手机号已注册");
        useCode(phone, "register", f);
        User u = newUser(phone);
        u.phone = phone;
        u.password = password;
        return signIn(u, f);
    }

    private static Object touristBindPhone(Map<String, String> f, User u) throws Refusal {
        if (!u.tourist) throw refuse(400, "该账号无需绑定");
        String phone = phone(f), password = password(f, "password");
        if (find(x -> phone.equals(x.phone) || phone.equals(x.username)) != null) throw refuse(400, "该手机号已注册");
        useCode(phone, "bind", f);
        u.phone = phone;
        u.username = phone;
        u.password = password;
        u.tourist = false;
        u.udid = null;
        return userInfo(u, f);
    }

    private static Object roleReport(Map<String, String> f, User u) {
        Map<String, String> report = new LinkedHashMap<>();
        report.put("user_id", u.id);
        for (String key : List.of("s_id", "u_id", "u_lv", "u_vip_lv", "c_time")) report.put(key, f.get(key));
        report.put("u_name", unescape(f.getOrDefault("u_name", ""))); // the app url-encodes it once more
        roleReports.add(report);
        return null;
    }

    private static Object forgetPass(Map<String, String> f, User none) throws Refusal {
        String phone = phone(f), password = password(f, "password");
        if (!password.equals(f.get("repassword"))) throw refuse(400, "两次输入的密码不一致");
        User u = find(x -> phone.equals(x.phone));
        if (u == null) throw refuse(400, "该手机号未注册");
        useCode(phone, "reset", f);
        u.password = password;
        return userInfo(u, f);
    }

    private static Object resetPassword(Map<String, String> f, User none) throws Refusal {
        String name = f.getOrDefault("username", ""), old = f.getOrDefault("old_password", "");
        User u = find(x -> name.equals(x.username));
        if (u == null || u.password == null || !u.password.equals(old)) throw refuse(400, "原密码错误");
        String password = password(f, "new_password");
        if (!password.equals(f.get("repassword"))) throw refuse(400, "两次输入的密码不一致");
        u.password = password;
        return userInfo(u, f);
    }

    private static Object realAuth(Map<String, String> f, User u) throws Refusal {
        String name = f.getOrDefault("full_name", "").trim();
        String card = f.getOrDefault("idcard", "").trim().toUpperCase();
        if (name.isEmpty()) throw refuse(400, "请输入姓名");
        if (birthDate(card) == null) throw refuse(400, "身份证号码无效");
        u.realName = name;
        u.idCard = card;
        return null;
    }

    private static Object indulgenceStatus(Map<String, String> f, User u) {
        Map<String, Object> status = rules(u);
        status.remove("login_status_action");
        return status;
    }

    private static Object payIndulgence(Map<String, String> f, User u) {
        String refusal = "";
        if (setting("indulge") == 1) {
            if (u.idCard == null) refusal = MSG_PAY_REAL_NAME;
            else if (isMinor(u)) refusal = MSG_PAY_MINOR;
        }
        return map("order_status", refusal.isEmpty() ? 1 : 0, "indulgence", refusal);
    }

    private static Object order(Map<String, String> f, User u, boolean test) throws Refusal {
        String cp = f.getOrDefault("cp_order_id", "");
        if (cp.isEmpty()) throw refuse(400, "订单号不能为空");
        Map<String, String> order = null;
        for (Map<String, String> o : orders) {
            if (cp.equals(o.get("cp_order_id")) && String.valueOf(test).equals(o.get("test"))) order = o;
        }
        Map<String, String> fields = new LinkedHashMap<>(f);
        fields.remove("sign");
        fields.remove("token");
        if (order == null) {
            order = newOrder(fields, u, test);
        } else {
            fields.keySet().removeAll(List.of("order_id", "paid", "test", "returned"));
            order.putAll(fields);
            order.put("user_id", u.id);
        }
        return map("order_id", order.get("order_id"));
    }

    private static Object verifyPay(Map<String, String> f, User none) throws Refusal {
        if (!isPaid(f.getOrDefault("cp_order_id", ""))) throw new Refusal(402, "订单未支付", map("upload", 0));
        return map("upload", 1);
    }

    private static Object payNotify(Map<String, String> f, User none) throws Refusal {
        String cp = null;
        try {
            JsonElement data = JsonParser.parseString(f.getOrDefault("inapp_data", ""));
            JsonElement id = data.isJsonObject() ? data.getAsJsonObject().get("cp_order_id") : null;
            if (id != null && id.isJsonPrimitive()) cp = id.getAsString();
        } catch (RuntimeException badJson) {
            // handled below
        }
        if (cp == null || cp.isEmpty() || f.getOrDefault("signature", "").isEmpty()) throw refuse(400, "支付数据无效");
        if (!isPaid(cp)) throw refuse(402, "订单未支付");
        return null;
    }

    private static Object incOrderMoney(Map<String, String> f, User u) throws Refusal {
        try {
            u.rechargeTotal += Integer.parseInt(f.getOrDefault("price", "").trim());
        } catch (NumberFormatException e) {
            throw refuse(400, "金额无效");
        }
        return null;
    }

    private static Object toutiaoReturn(Map<String, String> f, User u) {
        for (Map<String, String> o : orders) {
            if (u.id.equals(o.get("user_id")) && "true".equals(o.get("paid")) && !"true".equals(o.get("returned"))) {
                o.put("returned", "true");
                return map("upload", 1);
            }
        }
        return map("upload", 0);
    }

    // ---- web pages, analytics and downloads ----

    private static Reply payPage(Map<String, String> q, byte[] body) {
        String cp = q.getOrDefault("cp_order_id", "");
        if (cp.isEmpty()) return html(400, "支付", "<p>缺少订单号</p>");
        if (orders.stream().noneMatch(o -> cp.equals(o.get("cp_order_id")))) {
            Map<String, String> fields = new LinkedHashMap<>(q);
            fields.keySet().removeAll(List.of("token", "client_screct"));
            String token = q.get("token");
            newOrder(fields, token == null ? null : find(x -> token.equals(x.token)), false);
        }
        String order = URLEncoder.encode(cp, UTF_8);
        return html(200, "支付", "<p>订单号：" + esc(cp) + "</p><p>商品：" + esc(q.getOrDefault("product_name", ""))
                + "</p><p><a href=\"" + esc("weixin://wap/pay?order=" + order) + "\">微信支付</a></p>"
                + "<p><a href=\"" + esc("alipays://platformapi/startapp?order=" + order) + "\">支付宝支付</a></p>");
    }

    private static Reply accountPage(Map<String, String> q, byte[] body) {
        return html(200, "用户中心", "<h3>用户中心</h3><p>账号ID：" + esc(q.getOrDefault("account_id", ""))
                + "</p><p>角色ID：" + esc(q.getOrDefault("role_id", "")) + "</p>");
    }

    private static Reply analytics(Map<String, String> q, byte[] body) {
        if (!"devicePoint".equals(q.get("action"))) return text(404, "text/plain", "not found");
        String json = new String(body, UTF_8);
        try {
            if (!JsonParser.parseString(json).isJsonObject()) throw new IllegalArgumentException();
        } catch (RuntimeException e) {
            return text(400, "application/json", "{\"err\":1,\"msg\":\"bad json\"}");
        }
        devicePoints.add(json);
        return text(200, "application/json", "{\"err\":0}");
    }

    private static Reply cdn(String method, String path) {
        if (!method.equals("GET")) return text(405, "text/plain", "method not allowed");
        if (path.equals("/web/user_agreement.html")) {
            return html(200, "用户协议", "<h3>用户协议</h3><p>使用本游戏即表示您同意本协议的全部条款。</p>");
        }
        if (path.equals("/web/privacy_policy.html")) {
            return html(200, "隐私政策", "<h3>隐私政策</h3><p>我们仅在提供服务所必需的范围内收集和使用您的信息。</p>");
        }
        byte[] file = files.get(path);
        return file == null ? text(404, "text/plain", "not found") : new Reply(200, "application/octet-stream", file);
    }

    // ---- users and anti-addiction rules ----

    private static User newUser(String username) {
        User u = new User();
        u.id = String.valueOf(nextUserId++);
        u.username = username;
        users.add(u);
        return u;
    }

    private static User find(Predicate<User> test) {
        for (User u : users) if (test.test(u)) return u;
        return null;
    }

    private static Object signIn(User u, Map<String, String> f) {
        byte[] bytes = new byte[16];
        RANDOM.nextBytes(bytes);
        u.token = HexFormat.of().formatHex(bytes);
        return userInfo(u, f);
    }

    private static Map<String, Object> userInfo(User u, Map<String, String> f) {
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("user_id", u.id);
        info.put("username", u.username);
        info.put("token", u.token == null ? "" : u.token);
        info.put("game_pack_id", f.getOrDefault("game_pack_id", ""));
        Map<String, Object> rules = rules(u);
        info.put("login_status_action", rules.remove("login_status_action"));
        info.putAll(rules);
        info.put("bind_phone", u.tourist ? 1 : 0);
        return info;
    }

    /** login_status_action, indulgence_is_login and indulgence for this account. */
    private static Map<String, Object> rules(User u) {
        int action = 1, allowed = 1;
        String text = "";
        if (setting("indulge") == 1) {
            if (u.tourist) {
                action = 4;
                text = MSG_TOURIST;
            } else if (u.idCard == null) {
                action = 3;
                text = MSG_REAL_NAME;
            } else if (isMinor(u)) {
                action = 2;
                if (!minorPlayAllowed) text = MSG_MINOR;
            }
            allowed = text.isEmpty() ? 1 : 0;
        }
        return map("login_status_action", action, "indulgence_is_login", allowed, "indulgence", text);
    }

    private static boolean isMinor(User u) {
        LocalDate birth = birthDate(u.idCard);
        return birth != null && Period.between(birth, LocalDate.now()).getYears() < 18;
    }

    /** The birth date of a valid 18-character id number (ISO 7064 MOD 11-2), else null. */
    private static LocalDate birthDate(String card) {
        if (card == null || !ID_CARD.matcher(card).matches()) return null;
        int sum = 0;
        for (int i = 0; i < 17; i++) sum += (card.charAt(i) - '0') * ID_WEIGHTS[i];
        if (ID_CHECK.charAt(sum % 11) != card.charAt(17)) return null;
        try {
            LocalDate birth = LocalDate.parse(card.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE);
            return birth.getYear() < 1900 || birth.isAfter(LocalDate.now()) ? null : birth;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int setting(String key) {
        Object value = init.get(key);
        if (value instanceof Number n) return n.intValue();
        if (value instanceof Boolean b) return b ? 1 : 0;
        try {
            return value == null ? 0 : Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- form checks ----

    private static String phone(Map<String, String> f) throws Refusal {
        String phone = f.getOrDefault("phone", "").trim();
        if (!PHONE.matcher(phone).matches()) throw refuse(400, "请输入有效的手机号");
        return phone;
    }

    private static String password(Map<String, String> f, String key) throws Refusal {
        String password = f.getOrDefault(key, "");
        if (password.length() < 8 || password.length() > 18) throw refuse(400, "请输入8到18位密码");
        return password;
    }

    /** Checks the code sent for (phone, action) and uses it up. */
    private static void useCode(String phone, String action, Map<String, String> f) throws Refusal {
        String expected = smsCodes.get(phone + "|" + action);
        if (expected == null || !expected.equals(f.get("code"))) throw refuse(400, "验证码错误");
        smsCodes.remove(phone + "|" + action);
    }

    // ---- orders ----

    private static Map<String, String> newOrder(Map<String, String> fields, User u, boolean test) {
        Map<String, String> order = new LinkedHashMap<>(fields);
        order.put("order_id", String.format("SO%d%04d", System.currentTimeMillis(), nextOrder++));
        if (u != null) order.put("user_id", u.id);
        order.put("paid", "false");
        order.put("test", String.valueOf(test));
        orders.add(order);
        return order;
    }

    private static boolean isPaid(String cp) {
        return orders.stream().anyMatch(o -> cp.equals(o.get("cp_order_id")) && "true".equals(o.get("paid")));
    }

    // ---- small helpers ----

    private static Refusal refuse(int err, String msg) { return new Refusal(err, msg, null); }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private static List<Map<String, String>> copies(List<Map<String, String>> list) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> m : list) out.add(new LinkedHashMap<>(m));
        return out;
    }

    /** Decodes an application/x-www-form-urlencoded string (a body or a query). */
    private static Map<String, String> decode(String encoded) {
        Map<String, String> out = new LinkedHashMap<>();
        if (encoded == null || encoded.isEmpty()) return out;
        for (String pair : encoded.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            out.put(unescape(eq < 0 ? pair : pair.substring(0, eq)), unescape(eq < 0 ? "" : pair.substring(eq + 1)));
        }
        return out;
    }

    private static String unescape(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException notEncoded) {
            return s;
        }
    }

    private static String md5(String source) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(source.getBytes(UTF_8)));
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Reply text(int status, String type, String body) {
        return new Reply(status, type, body.getBytes(UTF_8));
    }

    private static Reply html(int status, String title, String body) {
        return text(status, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width\"><title>" + title + "</title></head><body>"
                + body + "</body></html>");
    }
}
