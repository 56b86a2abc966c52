/*
 * Stand-in for the app's API server at ApiUrls.BASE_URL (the maker's HTTP backend, which cannot be
 * had), and for its SMS gateway: the endpoints of ApiUrls
 * (src/main/java/cn/dorralor/niuxiaobao/upload/ApiUrls.java) on the JDK's HTTP server, data in
 * memory, SMS codes printed on the console. Started by tests and by the README command.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer implements HttpHandler {

    /** An answer with code 400 and this message. */
    static class Fail extends RuntimeException {
        Fail(String message) {
            super(message);
        }
    }

    // the fields each kind of request sends, all required
    private static final String[] STORE_FIELDS = {"name", "longitude", "latitude", "place_id",
            "address", "img_json", "store_boss"};
    private static final String[] CERT_FIELDS = {"real_name", "idcard_no", "idcard_zm", "idcard_fm",
            "business_license", "hand_license", "store_id"};
    private static final String[] CLIENT_FIELDS = {"user_id", "client_name", "client_tel",
            "tel_imei", "phone_info", "idcard_no", "idcard_zm", "idcard_fm", "phone_image_1",
            "phone_image_2", "phone_image_3", "phone_image_imei", "phone_video"};
    // answered without the session check: what runs before login, and the start screen's requests
    private static final List<String> OPEN_PATHS = Arrays.asList("/Msg/regSmsCode",
            "/Msg/resetPwdSmsCode", "/Login/regboss", "/Login/resetVcode", "/Login/login",
            "/Boss/resetPwd", "/Banner/startview", "/Banner/indexbanner", "/App/getNewestVersion");

    private final HttpServer http;
    private final File dataDir;
    private final SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private final SimpleDateFormat httpDate = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
    private final Random random = new Random();

    private JSONArray products;
    private JSONArray banners;
    private JSONObject version;
    // region id -> {name, parent id}
    private final Map<String, String[]> places = new HashMap<>();

    private final Map<String, String> smsCodes = new HashMap<>();
    private final Set<String> verifiedTels = new HashSet<>();
    private final Map<String, String> sessionTels = new HashMap<>();
    private final Map<String, String> newestSessions = new HashMap<>();
    private final Map<String, byte[]> uploads = new HashMap<>();
    private final Map<String, JSONObject> users = new LinkedHashMap<>();
    private final Map<String, JSONObject> stores = new LinkedHashMap<>();
    private final Map<String, JSONObject> certs = new LinkedHashMap<>();
    private final Map<String, JSONObject> orders = new LinkedHashMap<>();
    private final Map<String, JSONObject> claims = new LinkedHashMap<>();
    private final Map<String, JSONObject> payments = new LinkedHashMap<>();
    private int nextId = 1;
    // the file part of the request being handled
    private byte[] fileBytes;

    private ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        httpDate.setTimeZone(TimeZone.getTimeZone("GMT"));
        dataDir = new File(System.getProperty("stub.data", "stubs/server/data"));
        try {
            products = new JSONArray(readData("products.json"));
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.getJSONObject(i);
                product.put("main_img", absolute(product.getString("main_img")));
            }
            banners = new JSONArray(readData("banners.json"));
            JSONObject v = new JSONObject(readData("version.json"));
            setNewestVersion(v.getString("version"), absolute(v.getString("url")));
            addPlaces(new JSONArray(readData("region.json")), null);
        } catch (JSONException e) {
            throw new IOException(e);
        }
        http.start();
    }

    public static ApiServer start(int port) throws IOException {
        return new ApiServer(port);
    }

    public static void main(String[] args) throws IOException {
        ApiServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("API stub server at " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public synchronized String smsCode(String tel) {
        return smsCodes.get(tel);
    }

    public synchronized void setNewestVersion(String newest, String url) {
        try {
            version = new JSONObject().put("version", newest).put("url", url);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private String readData(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dataDir, name).toPath()), StandardCharsets.UTF_8);
    }

    // data files name paths on this server ("/data/x.png")
    private String absolute(String url) {
        return url.startsWith("/") ? baseUrl() + url : url;
    }

    private void addPlaces(JSONArray list, String parentId) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            JSONObject region = list.getJSONObject(i);
            places.put(region.getString("id"), new String[] {region.getString("name"), parentId});
            JSONArray children = region.optJSONArray("children");
            if (children != null) {
                addPlaces(children, region.getString("id"));
            }
        }
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        if (path.startsWith("/data/") || path.startsWith("/upload/")) {
            serveFile(ex, path);
            return;
        }
        JSONObject answer = new JSONObject();
        try {
            Map<String, String> params = new HashMap<>();
            fileBytes = null;
            parseForm(ex.getRequestURI().getRawQuery(), params);
            byte[] body = ex.getRequestBody().readAllBytes();
            String type = ex.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("multipart/form-data")) {
                String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
                parseMultipart(body, boundary, params);
            } else {
                parseForm(new String(body, StandardCharsets.UTF_8), params);
            }

            String sid = cookie(ex, "sid");
            String tel = sid == null ? null : sessionTels.get(sid);
            if (tel != null && !sid.equals(newestSessions.get(tel)) && !OPEN_PATHS.contains(path)) {
                answer.put("code", 401).put("msg", "账号已在其他设备登录").put("data", JSONObject.NULL);
            } else {
                try {
                    Object data = call(ex, path, params);
                    answer.put("code", 200).put("msg", "操作成功").put("data", data == null ? JSONObject.NULL : data);
                } catch (Fail f) {
                    answer.put("code", 400).put("msg", f.getMessage()).put("data", JSONObject.NULL);
                }
            }
        } catch (JSONException | RuntimeException e) {
            e.printStackTrace();
            answer = new JSONObject();
            try {
                answer.put("code", 500).put("msg", String.valueOf(e)).put("data", JSONObject.NULL);
            } catch (JSONException ignored) {
            }
        }
        send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private Object call(HttpExchange ex, String path, Map<String, String> p) throws JSONException {
        switch (path) {
        case "/Msg/regSmsCode":
            if (userByTel(need(p, "tel")) != null) {
                throw new Fail("该手机号已注册");
            }
            return makeSmsCode(p.get("tel"));
        case "/Msg/resetPwdSmsCode":
            if (userByTel(need(p, "tel")) == null) {
                throw new Fail("该手机号未注册");
            }
            return makeSmsCode(p.get("tel"));
        case "/Login/regboss": {
            JSONObject user = fields(p, "tel", "vcode", "password", "place_id");
            checkSmsCode(user.getString("tel"), user.getString("vcode"));
            if (userByTel(user.getString("tel")) != null) {
                throw new Fail("该手机号已注册");
            }
            user.remove("vcode");
            user.put("name", p.containsKey("name") ? p.get("name") : "").put("role", "老板")
                    .put("head_img", "").put("is_leader", "off").put("is_open", "on");
            return userJson(add(users, user));
        }
        case "/Login/resetVcode":
            checkSmsCode(need(p, "tel"), need(p, "vcode"));
            verifiedTels.add(p.get("tel"));
            return null;
        case "/Boss/resetPwd": {
            JSONObject f = fields(p, "tel", "password");
            if (!verifiedTels.remove(f.getString("tel"))) {
                throw new Fail("请先验证手机号");
            }
            userByTel(f.getString("tel")).put("password", f.getString("password"));
            return null;
        }
        case "/Login/login": {
            JSONObject f = fields(p, "tel", "password");
            JSONObject user = userByTel(f.getString("tel"));
            if (user == null || !user.getString("password").equals(f.getString("password"))) {
                throw new Fail("手机号或密码错误");
            }
            if ("off".equals(user.getString("is_open"))) {
                throw new Fail("账号已停用");
            }
            String sid = UUID.randomUUID().toString();
            sessionTels.put(sid, user.getString("tel"));
            newestSessions.put(user.getString("tel"), sid);
            ex.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/");
            JSONObject out = userJson(user);
            if (user.has("store_id")) {
                out.put("store", new JSONObject().put("store_id", user.getString("store_id")));
            }
            return out;
        }
        case "/Boss/getStoreList": {
            String boss = need(p, "store_boss");
            JSONArray list = new JSONArray();
            for (JSONObject store : stores.values()) {
                if (boss.equals(store.getString("store_boss"))) {
                    list.put(storeJson(store));
                }
            }
            return list;
        }
        case "/Boss/getStoreById":
            return storeJson(find(stores, need(p, "store_id"), "门店不存在"));
        case "/Boss/addStoreInfo": {
            JSONObject store = fields(p, STORE_FIELDS);
            store.put("sxmoney", 0).put("icertificate_id", "");
            return storeJson(add(stores, store));
        }
        case "/Boss/editStoreInfo": {
            JSONObject store = find(stores, need(p, "id"), "门店不存在");
            return storeJson(merge(store, fields(p, STORE_FIELDS)));
        }
        case "/Boss/addStoreCert": {
            JSONObject cert = fields(p, CERT_FIELDS);
            JSONObject store = find(stores, cert.getString("store_id"), "门店不存在");
            add(certs, cert).put("is_pass", "wait");
            store.put("icertificate_id", cert.getString("id"));
            return certJson(cert);
        }
        case "/Boss/editStoreCert": {
            JSONObject cert = find(certs, need(p, "id"), "认证信息不存在");
            return certJson(merge(cert, fields(p, CERT_FIELDS)).put("is_pass", "wait"));
        }
        case "/AliPay/index": {
            JSONObject pay = fields(p, "store_id", "price");
            find(stores, pay.getString("store_id"), "门店不存在");
            add(payments, pay).put("pay_money", pay.remove("price")).put("created_time", now());
            // the order string PayTask is given
            return "out_trade_no=" + pay.getString("id") + "&total_amount=" + pay.getString("pay_money");
        }
        case "/PayRecord/getPayList": {
            String storeId = need(p, "store_id");
            JSONArray list = new JSONArray();
            for (JSONObject pay : newestFirst(payments)) {
                if (storeId.equals(pay.getString("store_id"))) {
                    list.put(pay);
                }
            }
            return new JSONObject().put("list", list);
        }
        case "/Product/getProductList":
            return products;
        case "/Order/getMyOrder":
            return findOrders(p);
        case "/Order/getOrderById":
            return orderJson(find(orders, need(p, "id"), "订单不存在"));
        case "/Order/addOrder": {
            JSONObject order = merge(fields(p, "product_id", "store_id"), fields(p, CLIENT_FIELDS));
            JSONObject product = null;
            for (int i = 0; i < products.length(); i++) {
                if (products.getJSONObject(i).getString("id").equals(order.getString("product_id"))) {
                    product = products.getJSONObject(i);
                }
            }
            if (product == null) {
                throw new Fail("产品不存在");
            }
            find(stores, order.getString("store_id"), "门店不存在");
            order.put("main_img", product.optString("main_img")).put("price", product.optString("price"))
                    .put("sale_price", product.optString("sale_price"));
            add(orders, order).put("is_pass", "wait").put("created_time", now());
            return orderJson(order);
        }
        case "/Order/editOrder": {
            JSONObject order = find(orders, need(p, "id"), "订单不存在");
            return orderJson(merge(order, fields(p, CLIENT_FIELDS)).put("is_pass", "wait"));
        }
        case "/Order/addOrderSafe": {
            JSONObject claim = merge(fields(p, "order_id", "product_id", "store_id"), fields(p, CLIENT_FIELDS));
            find(orders, claim.getString("order_id"), "订单不存在");
            return add(claims, claim).put("is_pass", "wait");
        }
        case "/Order/editOrderSafe": {
            JSONObject claim = find(claims, need(p, "id"), "报修不存在");
            return merge(claim, fields(p, CLIENT_FIELDS)).put("is_pass", "wait");
        }
        case "/ImageUpload/uploadMyImage":
        case "/VideoUpload/upload": {
            need(p, "userid");
            if (fileBytes == null) {
                throw new Fail("缺少参数 file");
            }
            String url = "/upload/" + (nextId++) + "_" + p.get("file").replaceAll("[^A-Za-z0-9._-]", "_");
            uploads.put(url, fileBytes);
            return baseUrl() + url;
        }
        case "/Worker/getStoreWorkerList": {
            String storeId = need(p, "store_id");
            JSONArray list = new JSONArray();
            for (JSONObject user : users.values()) {
                if (storeId.equals(user.optString("store_id"))) {
                    list.put(userJson(user));
                }
            }
            return new JSONObject().put("list", list);
        }
        case "/Worker/addWorker": {
            JSONObject user = fields(p, "name", "store_id", "tel", "is_open", "password");
            find(stores, user.getString("store_id"), "门店不存在");
            if (userByTel(user.getString("tel")) != null) {
                throw new Fail("该手机号已注册");
            }
            user.put("role", "员工").put("head_img", "").put("is_leader", "off");
            return userJson(add(users, user));
        }
        case "/Worker/quitWorker":
            return userJson(merge(find(users, need(p, "id"), "员工不存在"), fields(p, "is_open")));
        case "/Worker/changeWorkerPwd":
            return userJson(merge(find(users, need(p, "id"), "员工不存在"), fields(p, "password")));
        case "/Worker/setLeader":
            return userJson(merge(find(users, need(p, "id"), "员工不存在"), fields(p, "is_leader")));
        case "/Member/getMemberList": {
            String storeId = need(p, "store_id");
            Set<String> tels = new HashSet<>();
            JSONArray list = new JSONArray();
            for (JSONObject order : newestFirst(orders)) {
                if (storeId.equals(order.getString("store_id")) && tels.add(order.getString("client_tel"))) {
                    list.put(new JSONObject().put("name", order.getString("client_name"))
                            .put("tel", order.getString("client_tel")));
                }
            }
            return new JSONObject().put("list", list);
        }
        case "/Banner/startview":
            return baseUrl() + "/data/start.png";
        case "/Banner/indexbanner": {
            JSONArray list = new JSONArray();
            for (int i = 0; i < banners.length(); i++) {
                list.put(new JSONObject().put("banner_img_url", baseUrl() + "/data/" + banners.getString(i)));
            }
            return list;
        }
        case "/App/getNewestVersion":
            return version;
        case "/Admin/review": {
            // stands in for the operator who reviews; the app never calls it
            String kind = need(p, "kind");
            Map<String, JSONObject> map = "cert".equals(kind) ? certs
                    : "order".equals(kind) ? orders : "claim".equals(kind) ? claims : null;
            if (map == null) {
                throw new Fail("kind 只能是 cert、order 或 claim");
            }
            return find(map, need(p, "id"), "记录不存在").put("is_pass", need(p, "is_pass"));
        }
        default:
            throw new Fail("接口不存在");
        }
    }

    /** store_id p size, optional client_name client_tel stime etime: {total, list}, newest first. */
    private JSONObject findOrders(Map<String, String> p) throws JSONException {
        String storeId = need(p, "store_id");
        int page = number(p, "p");
        int size = number(p, "size");
        String name = p.get("client_name");
        String tel = p.get("client_tel");
        // the app sends whole days (00:00:00): the range takes both end days in full
        String from = p.containsKey("stime") ? p.get("stime").substring(0, 10) : null;
        String to = p.containsKey("etime") ? p.get("etime").substring(0, 10) : null;
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject order : newestFirst(orders)) {
            String day = order.getString("created_time").substring(0, 10);
            if (storeId.equals(order.getString("store_id"))
                    && (name == null || order.getString("client_name").contains(name))
                    && (tel == null || order.getString("client_tel").contains(tel))
                    && (from == null || day.compareTo(from) >= 0)
                    && (to == null || day.compareTo(to) <= 0)) {
                found.add(order);
            }
        }
        JSONArray list = new JSONArray();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(found.size(), page * size); i++) {
            list.put(orderJson(found.get(i)));
        }
        return new JSONObject().put("total", found.size()).put("list", list);
    }

    private String makeSmsCode(String tel) {
        String code = String.format("%06d", random.nextInt(1000000));
        smsCodes.put(tel, code);
        System.out.println("SMS code for " + tel + ": " + code);
        return null;
    }

    private void checkSmsCode(String tel, String code) {
        if (!code.equals(smsCodes.get(tel))) {
            throw new Fail("验证码错误");
        }
    }

    private String now() {
        return timeFormat.format(new Date());
    }

    private static String need(Map<String, String> p, String key) {
        String value = p.get(key);
        if (value == null) {
            throw new Fail("缺少参数 " + key);
        }
        return value;
    }

    private static int number(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(need(p, key));
        } catch (NumberFormatException e) {
            throw new Fail("参数错误 " + key);
        }
    }

    /** The given parameters, all required, as a new object. */
    private static JSONObject fields(Map<String, String> p, String... keys) throws JSONException {
        JSONObject out = new JSONObject();
        for (String key : keys) {
            out.put(key, need(p, key));
        }
        return out;
    }

    private static JSONObject merge(JSONObject target, JSONObject values) throws JSONException {
        JSONArray names = values.names();
        for (int i = 0; names != null && i < names.length(); i++) {
            target.put(names.getString(i), values.get(names.getString(i)));
        }
        return target;
    }

    private JSONObject add(Map<String, JSONObject> map, JSONObject item) throws JSONException {
        String id = String.valueOf(nextId++);
        map.put(id, item.put("id", id));
        return item;
    }

    private static JSONObject find(Map<String, JSONObject> map, String id, String missing) {
        JSONObject item = map.get(id);
        if (item == null) {
            throw new Fail(missing);
        }
        return item;
    }

    private static List<JSONObject> newestFirst(Map<String, JSONObject> map) {
        List<JSONObject> list = new ArrayList<>(map.values());
        Collections.reverse(list);
        return list;
    }

    private JSONObject userByTel(String tel) throws JSONException {
        for (JSONObject user : users.values()) {
            if (tel.equals(user.getString("tel"))) {
                return user;
            }
        }
        return null;
    }

    private static JSONObject userJson(JSONObject user) throws JSONException {
        JSONObject out = new JSONObject(user.toString());
        out.remove("password");
        out.remove("store_id");
        out.remove("place_id");
        return out;
    }

    private JSONObject storeJson(JSONObject store) throws JSONException {
        JSONObject out = new JSONObject(store.toString());
        LinkedList<String> names = new LinkedList<>();
        for (String[] place = places.get(store.getString("place_id")); place != null; place = places.get(place[1])) {
            names.addFirst(place[0]);
        }
        String[] keys = {"province", "city", "area"};
        for (int i = 0; i < keys.length; i++) {
            out.put(keys[i], i < names.size() ? names.get(i) : "");
        }
        JSONObject cert = certs.get(store.getString("icertificate_id"));
        if (cert != null) {
            out.put("icertificate", certJson(cert));
        }
        JSONObject boss = users.get(store.getString("store_boss"));
        out.put("boss", boss == null ? "" : boss.getString("name"));
        String today = now().substring(0, 10);
        int todayTotal = 0;
        int allTotal = 0;
        for (JSONObject order : orders.values()) {
            if (store.getString("id").equals(order.getString("store_id"))) {
                allTotal++;
                if (order.getString("created_time").startsWith(today)) {
                    todayTotal++;
                }
            }
        }
        return out.put("totay_order_total", todayTotal).put("all_order_total", allTotal);
    }

    private JSONObject certJson(JSONObject cert) throws JSONException {
        JSONObject store = stores.get(cert.getString("store_id"));
        return new JSONObject(cert.toString()).put("store", store == null ? "" : store.getString("name"));
    }

    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONArray safes = new JSONArray();
        for (JSONObject claim : claims.values()) {
            if (order.getString("id").equals(claim.getString("order_id"))) {
                safes.put(claim);
            }
        }
        return new JSONObject(order.toString()).put("ordersafe", safes);
    }

    // files of the data folder (with Last-Modified, 304 for an equal If-Modified-Since) and uploads
    private void serveFile(HttpExchange ex, String path) throws IOException {
        byte[] bytes = uploads.get(path);
        if (bytes == null && path.startsWith("/data/")) {
            File file = new File(dataDir, path.substring(6));
            if (file.isFile()) {
                long modified = file.lastModified() / 1000;
                ex.getResponseHeaders().set("Last-Modified", httpDate.format(new Date(modified * 1000)));
                String since = ex.getRequestHeaders().getFirst("If-Modified-Since");
                try {
                    if (since != null && httpDate.parse(since).getTime() / 1000 == modified) {
                        ex.sendResponseHeaders(304, -1);
                        ex.close();
                        return;
                    }
                } catch (ParseException ignored) {
                }
                bytes = Files.readAllBytes(file.toPath());
            }
        }
        if (bytes == null) {
            send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = path.toLowerCase(Locale.US);
        String type = name.endsWith(".png") ? "image/png"
                : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
                : name.endsWith(".json") ? "application/json; charset=utf-8"
                : name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
        send(ex, 200, type, bytes);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream os = ex.getResponseBody();
        os.write(bytes);
        os.close();
    }

    private static String cookie(HttpExchange ex, String name) {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header != null) {
            for (String pair : header.split(";")) {
                String[] kv = pair.trim().split("=", 2);
                if (kv.length == 2 && kv[0].equals(name)) {
                    return kv[1];
                }
            }
        }
        return null;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    /** Fields go into params; the file part's name goes under its field, its bytes into fileBytes. */
    private void parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headStart);
            int contentStart = indexOf(body, headEnd, headStart);
            if (next < 0 || contentStart < 0) {
                return;
            }
            String head = new String(body, headStart, contentStart - headStart, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(body, contentStart + 4, next - 2);
            String name = attribute(head, "name");
            String fileName = attribute(head, "filename");
            if (fileName != null) {
                fileBytes = content;
                params.put(name, fileName);
            } else if (name != null) {
                params.put(name, new String(content, StandardCharsets.UTF_8));
            }
            start = next;
        }
    }

    private static String attribute(String head, String key) {
        Matcher m = Pattern.compile("[;\\s]" + key + "=\"([^\"]*)\"").matcher(head);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
