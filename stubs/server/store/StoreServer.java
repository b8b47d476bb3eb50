/*
 * Stand-in for the store's server page mts.aspx (https://apps.store.example/webservices/v1/),
 * which can't be had here. It serves every operation the app sends, computed from the seed data in
 * stubs/store-data.json and from what earlier calls did, kept in memory: users, OTPs, carts,
 * orders, wallets, referrals, used coupons and subscriptions. The SMS gateway is a plain stand-in:
 * an OTP is written to this server's log instead of being sent.
 *
 * Run it by itself with: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *   -Dexec.mainClass=store.StoreServer
 */
package store;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers each request to mts.aspx by merging the query's and the body's form fields, the body's
 * values winning, and handing them to dispatch under the server's own lock; dispatch picks a
 * handler by the request field, and a request it does not know gets status 400. Every handler
 * works on shared in-memory state: users by id, OTPs by mobile, and carts and cart plans keyed by
 * "userId:cityId", so each city has its own cart. A user_id that names no user reads as a new User
 * with id 0. Placing an order turns the cart into order items, extends the plan's expiry from the
 * later of now and the current expiry, and empties that city's cart and plan.
 */
public class StoreServer {

    static final String PATH = "/webservices/v1/";
    private static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

    private final JsonObject data;
    private final Gson gson = new GsonBuilder().create();
    private final SecureRandom random = new SecureRandom();
    private HttpsServer server;

    private final Map<Integer, User> users = new LinkedHashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    /** Cart lines by user and city: quantity id to count. */
    private final Map<String, Map<Integer, Integer>> carts = new HashMap<>();
    /** Subscription plan in a cart, by user and city. */
    private final Map<String, String> cartPlans = new HashMap<>();
    private final List<Order> orders = new ArrayList<>();

    static class User {
        int id;
        String name, mobile, email = "", address = "", image = "", password, token = "";
        String referralCode;
        boolean active, referralApplied;
        double wallet;
        final List<Map<String, Object>> transactions = new ArrayList<>();
        final Set<Integer> usedCoupons = new HashSet<>();
        String planId;
        Date expiry;
        String pendingMobile;
    }

    static class Order {
        int id, userId, count;
        double amount;
        String date, status, paymentMode, address;
        final List<Map<String, Object>> items = new ArrayList<>();
    }

    public StoreServer(Path dataFile) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    public static void main(String[] args) throws Exception {
        Path stubs = Paths.get(args.length > 0 ? args[0] : "stubs");
        StoreServer storeServer = new StoreServer(stubs.resolve("store-data.json"));
        storeServer.start(stubs.resolve("store.p12"), "changeit", 443);
        System.out.println("Store stand-in serving https://apps.store.example" + PATH + "mts.aspx on 127.0.0.1:443");
    }

    public void start(Path keyStore, String password, int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore.toFile())) {
            ks.load(in, password.toCharArray());
        }
        // The JDK's own TLS: a provider that a host installs in front of it (Robolectric's
        // Conscrypt) stalls the JDK's HTTPS server.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(PATH, this::handle);
        // One thread: requests are answered in the order they arrive.
        server.setExecutor(Executors.newSingleThreadExecutor());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        if (path.equals(PATH + "mts.aspx")) {
            Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
            try (InputStream in = exchange.getRequestBody()) {
                params.putAll(parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            }
            Object reply;
            synchronized (this) {
                reply = dispatch(params);
            }
            if (reply == null) {
                status = 400;
                reply = result(true, "Unknown request");
            }
            body = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        } else if (path.equals(PATH + "other.html")) {
            type = "text/html; charset=utf-8";
            body = data.get("other_page").getAsString().getBytes(StandardCharsets.UTF_8);
        } else {
            status = 404;
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parse(String form) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (form == null || form.isEmpty())
            return params;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            params.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return params;
    }

    private Object dispatch(Map<String, String> p) {
        String request = p.getOrDefault("request", "");
        switch (request) {
            // account
            case "reg": return register(p);
            case "otp": return setPassword(p);
            case "forgot": return forgot(p.get("mobile"));
            case "login": return login(p);
            case "token": return token(p);
            case "change_mobile": return changeMobile(p);
            case "verify_otp": return verifyOtp(p);
            case "update_profile": return updateProfile(p);
            case "referral_validation": return result(findByReferral(p.get("referral_code")) == null, null);
            case "referal_apply": return applyReferral(p.get("referral_code"), p.get("mobile"));
            case "referal_code": return referralCode(user(p));
            // subscription
            case "exp_date": return expiry(user(p));
            case "sub_status": return map("sub_id", isSubscribed(user(p)) ? Integer.parseInt(user(p).planId) : 0);
            case "sub_state": return map("sub_status", isSubscribed(user(p)) ? 1 : 0);
            case "user_status": return map("message", isSubscribed(user(p)) ? "Subscribed Member" : "Member");
            case "subscription_types": return plans();
            case "addsubcriptioncart": return addPlan(p);
            // catalogue
            case "city": return data.getAsJsonArray("cities");
            case "area": return where("areas", "city_id", intParam(p, "city_id"));
            case "banner_images": return where("banners", "city_id", intParam(p, "city_id"));
            case "category": return where("categories", "city_id", intParam(p, "city_id"));
            case "subcategory": return where("subcategories", "category_id", intParam(p, "category_id"));
            case "products": return products(user(p), intParam(p, "subcategory_id"), null, 0);
            case "search": return products(user(p), 0, p.getOrDefault("product_name", ""), intParam(p, "city_id"));
            case "selectproduct": return selectProduct(user(p), intParam(p, "product_id"));
            // cart
            case "cart_status": return cartStatus(user(p), intParam(p, "city_id"));
            case "addcart": return changeCount(user(p), intParam(p, "product_id"), intParam(p, "quantity_id"), 1);
            case "decrementcart": return changeCount(user(p), intParam(p, "product_id"), intParam(p, "quantity_id"), -1);
            case "removecart": return removeLine(user(p), intParam(p, "product_id"), intParam(p, "quantity_id"));
            case "removesub": return removePlan(user(p), p.get("subscription_id"));
            case "cart": return cart(user(p), intParam(p, "city_id"));
            case "delivery_charges": return deliveryCharges();
            case "coupon_list": return where("coupons", "city_id", intParam(p, "city_id"));
            case "check_coupon": return result(user(p).usedCoupons.contains(intParam(p, "coupon_id")), null);
            // orders and wallet
            case "order": return placeOrder(p);
            case "orderhistory": return orderHistory(user(p));
            case "orderdetails": return orderDetails(intParam(p, "order_id"));
            case "ordercancel": return cancelOrder(intParam(p, "order_id"));
            case "wallet_balance": return walletBalance(user(p));
            case "wallet_history": return user(p).transactions;
            case "get_restricted": return walletRule();
            default: return null;
        }
    }

    // ---- helpers

    private static Map<String, Object> map(Object... keyValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            map.put((String) keyValues[i], keyValues[i + 1]);
        }
        return map;
    }

    private static Map<String, Object> result(boolean error, String message) {
        return message == null ? map("error", error) : map("error", error, "message", message);
    }

    private static int intParam(Map<String, String> p, String key) {
        try {
            return Integer.parseInt(p.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double doubleParam(Map<String, String> p, String key) {
        try {
            return Double.parseDouble(p.getOrDefault(key, "0").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** The user named by user_id; an unknown id gets an empty guest, so reads stay harmless. */
    private User user(Map<String, String> p) {
        User user = users.get(intParam(p, "user_id"));
        return user != null ? user : new User();
    }

    private User findByMobile(String mobile) {
        for (User user : users.values()) {
            if (user.mobile != null && user.mobile.equals(mobile))
                return user;
        }
        return null;
    }

    private User findByReferral(String code) {
        for (User user : users.values()) {
            if (user.active && code != null && code.equals(user.referralCode))
                return user;
        }
        return null;
    }

    private JsonArray where(String list, String key, int value) {
        JsonArray out = new JsonArray();
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(key).getAsInt() == value)
                out.add(element);
        }
        return out;
    }

    private JsonObject find(String list, String key, String value) {
        for (JsonElement element : data.getAsJsonArray(list)) {
            if (element.getAsJsonObject().get(key).getAsString().equals(value))
                return element.getAsJsonObject();
        }
        return null;
    }

    private String newOtp(String mobile) {
        String otp = String.format(Locale.ROOT, "%04d", random.nextInt(10000));
        otps.put(mobile, otp);
        System.out.println("SMS to " + mobile + ": your OTP is " + otp);
        return otp;
    }

    /** The OTP last sent to the number, as the SMS stand-in logged it. */
    public synchronized String otpFor(String mobile) {
        return otps.get(mobile);
    }

    /** The id of the user registered under the number, or 0. */
    public synchronized int userIdOf(String mobile) {
        User user = findByMobile(mobile);
        return user == null ? 0 : user.id;
    }

    /** The device token the server holds for the user. */
    public synchronized String tokenOf(int userId) {
        return users.get(userId).token;
    }

    private static String now(String pattern) {
        return new SimpleDateFormat(pattern, Locale.ROOT).format(new Date());
    }

    private void addTransaction(User user, double amount, int type, String detail) {
        user.wallet += type == 1 || type == 3 ? amount : -amount;
        user.transactions.add(0, map("time", now("yyyy-MM-dd'T'HH:mm:ss"), "amount", amount, "type", type, "detail", detail));
    }

    // ---- account

    private Object register(Map<String, String> p) {
        String mobile = p.get("mobile");
        User user = findByMobile(mobile);
        if (user != null && user.active)
            return result(true, "Already registered");
        if (user == null) {
            user = new User();
            user.id = users.size() + 1;
            user.mobile = mobile;
            users.put(user.id, user);
        }
        user.name = p.get("name");
        user.email = p.getOrDefault("email", "");
        user.address = p.getOrDefault("address", "");
        newOtp(mobile);
        return result(false, null);
    }

    private Object setPassword(Map<String, String> p) {
        String mobile = p.get("mobile");
        User user = findByMobile(mobile);
        if (user == null || !p.getOrDefault("otp", "").equals(otps.get(mobile)))
            return result(true, "Invalid OTP");
        otps.remove(mobile);
        user.password = p.get("password");
        if (!user.active) {
            user.active = true;
            do {
                user.referralCode = String.format(Locale.ROOT, "MTS%03d", random.nextInt(1000));
            } while (findByReferral(user.referralCode) != user);
        }
        return result(false, null);
    }

    private Object forgot(String mobile) {
        User user = findByMobile(mobile);
        if (user == null || !user.active)
            return result(true, "Not registered");
        newOtp(mobile);
        return result(false, null);
    }

    private Object login(Map<String, String> p) {
        User user = findByMobile(p.get("mobile"));
        if (user == null || !user.active || !user.password.equals(p.get("password")))
            return result(true, "Invalid credentials");
        if (!p.getOrDefault("token", "").isEmpty())
            user.token = p.get("token");
        return map("error", false, "id", user.id, "name", user.name, "image", user.image, "email", user.email,
                "subcrip_id", isSubscribed(user) ? user.planId : "0");
    }

    private Object token(Map<String, String> p) {
        User user = users.get(intParam(p, "user_id"));
        if (user == null)
            return result(true, "Unknown user");
        user.token = p.getOrDefault("token", "");
        return result(false, null);
    }

    private Object changeMobile(Map<String, String> p) {
        User user = user(p);
        if (user.password == null || !user.password.equals(p.get("password")))
            return map("error", true, "error_code", 9);
        String newMobile = p.get("new_mobile");
        if (findByMobile(newMobile) != null)
            return map("error", true, "error_code", 4);
        user.pendingMobile = newMobile;
        newOtp(newMobile);
        return result(false, null);
    }

    private Object verifyOtp(Map<String, String> p) {
        User user = user(p);
        String newMobile = p.get("new_mobile");
        if (newMobile == null || !newMobile.equals(user.pendingMobile)
                || !p.getOrDefault("otp", "").equals(otps.get(newMobile)))
            return map("error", true, "error_code", 4);
        otps.remove(newMobile);
        user.mobile = newMobile;
        user.pendingMobile = null;
        return result(false, null);
    }

    private Object updateProfile(Map<String, String> p) {
        User user = users.get(intParam(p, "user_id"));
        if (user == null)
            return result(true, "Unknown user");
        user.name = p.get("name");
        user.email = p.get("email");
        user.address = p.getOrDefault("address", "");
        return result(false, null);
    }

    private Object applyReferral(String code, String mobile) {
        User owner = findByReferral(code);
        User user = findByMobile(mobile);
        if (owner == null || user == null || owner == user || user.referralApplied)
            return result(true, "Invalid referral");
        user.referralApplied = true;
        addTransaction(user, data.get("referral_amount").getAsDouble(), 1, "Referral code " + code);
        addTransaction(owner, data.get("friend_amount").getAsDouble(), 3, "Referral of " + user.name);
        return result(false, null);
    }

    private Object referralCode(User user) {
        if (user.referralCode == null)
            return result(true, "Unknown user");
        return map("error", false, "referral_amount", data.get("referral_amount").getAsDouble(),
                "referral_code", user.referralCode);
    }

    // ---- subscription

    private static boolean isSubscribed(User user) {
        return user.expiry != null && !user.expiry.before(new Date());
    }

    private Object expiry(User user) {
        if (!isSubscribed(user))
            return result(true, "Not subscribed");
        return map("error", false, "expire_date", new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT).format(user.expiry));
    }

    private JsonArray plans() {
        JsonArray out = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("plans")) {
            JsonObject plan = element.getAsJsonObject().deepCopy();
            plan.remove("months");
            out.add(plan);
        }
        return out;
    }

    private Object addPlan(Map<String, String> p) {
        User user = users.get(intParam(p, "user_id"));
        String planId = p.get("subscription_id");
        if (user == null || planId == null || find("plans", "id", planId) == null)
            return result(true, "Unknown plan");
        cartPlans.put(user.id + ":" + intParam(p, "city_id"), planId);
        return result(false, null);
    }

    private Object removePlan(User user, String planId) {
        for (Iterator<Map.Entry<String, String>> it = cartPlans.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, String> entry = it.next();
            if (entry.getKey().startsWith(user.id + ":") && entry.getValue().equals(planId))
                it.remove();
        }
        return map("message", "Success");
    }

    // ---- catalogue

    private int cityOfProduct(JsonObject product) {
        JsonObject subcategory = find("subcategories", "id", product.get("subcategory_id").getAsString());
        return find("categories", "id", subcategory.get("category_id").getAsString()).get("city_id").getAsInt();
    }

    private JsonObject productView(User user, JsonObject product) {
        Map<Integer, Integer> cart = carts.getOrDefault(user.id + ":" + cityOfProduct(product), new HashMap<Integer, Integer>());
        JsonObject view = product.deepCopy();
        view.addProperty("subcategory", find("subcategories", "id", product.get("subcategory_id").getAsString()).get("name").getAsString());
        for (JsonElement quantity : view.getAsJsonArray("quantity")) {
            int id = quantity.getAsJsonObject().get("id").getAsInt();
            quantity.getAsJsonObject().addProperty("count", cart.getOrDefault(id, 0));
        }
        return view;
    }

    private JsonArray products(User user, int subcategoryId, String name, int cityId) {
        JsonArray out = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("products")) {
            JsonObject product = element.getAsJsonObject();
            boolean match = name == null ? product.get("subcategory_id").getAsInt() == subcategoryId
                    : cityOfProduct(product) == cityId && product.get("name").getAsString().toLowerCase(Locale.ROOT)
                    .contains(name.trim().toLowerCase(Locale.ROOT));
            if (match)
                out.add(productView(user, product));
        }
        return out;
    }

    private Object selectProduct(User user, int productId) {
        JsonObject product = find("products", "id", String.valueOf(productId));
        return product == null ? result(true, "Unknown product") : productView(user, product);
    }

    // ---- cart

    /** The product and its size for a quantity id of that product, or null. */
    private JsonObject[] size(int productId, int quantityId) {
        JsonObject[] size = sizeById(quantityId);
        return size != null && size[0].get("id").getAsInt() == productId ? size : null;
    }

    private Map<Integer, Integer> cartOf(User user, JsonObject product) {
        String key = user.id + ":" + cityOfProduct(product);
        if (!carts.containsKey(key))
            carts.put(key, new LinkedHashMap<Integer, Integer>());
        return carts.get(key);
    }

    private Object changeCount(User user, int productId, int quantityId, int step) {
        JsonObject[] size = size(productId, quantityId);
        if (size == null || user.id == 0)
            return result(true, "Unknown product");
        Map<Integer, Integer> cart = cartOf(user, size[0]);
        int count = Math.max(0, cart.getOrDefault(quantityId, 0) + step);
        if (count == 0)
            cart.remove(quantityId);
        else
            cart.put(quantityId, count);
        return map("error", false, "count", count);
    }

    private Object removeLine(User user, int productId, int quantityId) {
        JsonObject[] size = size(productId, quantityId);
        if (size == null)
            return map("message", "Failed");
        cartOf(user, size[0]).remove(quantityId);
        return map("message", "Success");
    }

    /** The cart's lines as the app reads them: product lines, then the plan line if any. */
    private List<Map<String, Object>> cart(User user, int cityId) {
        List<Map<String, Object>> lines = new ArrayList<>();
        boolean subscribed = isSubscribed(user);
        for (Map.Entry<Integer, Integer> line : carts.getOrDefault(user.id + ":" + cityId, new HashMap<Integer, Integer>()).entrySet()) {
            JsonObject[] size = sizeById(line.getKey());
            lines.add(map("id", size[0].get("id").getAsInt(), "name", size[0].get("name").getAsString(),
                    "image", size[0].get("image").getAsString(),
                    "price", size[1].get(subscribed ? "sprice" : "price").getAsDouble(), "count", line.getValue(),
                    "quantity", size[1].get("quantity").getAsString(), "quantity_id", line.getKey(), "rate", 0));
        }
        String planId = cartPlans.get(user.id + ":" + cityId);
        if (planId != null) {
            JsonObject plan = find("plans", "id", planId);
            lines.add(map("rate", plan.get("rate").getAsDouble(), "month", plan.get("month").getAsString(),
                    "subscription_id", Integer.parseInt(planId)));
        }
        return lines;
    }

    private JsonObject[] sizeById(int quantityId) {
        for (JsonElement product : data.getAsJsonArray("products")) {
            for (JsonElement quantity : product.getAsJsonObject().getAsJsonArray("quantity")) {
                if (quantity.getAsJsonObject().get("id").getAsInt() == quantityId)
                    return new JsonObject[]{product.getAsJsonObject(), quantity.getAsJsonObject()};
            }
        }
        return null;
    }

    private Object cartStatus(User user, int cityId) {
        List<Map<String, Object>> lines = cart(user, cityId);
        return map("count", lines.size(), "total", cartTotal(lines));
    }

    private static double cartTotal(List<Map<String, Object>> lines) {
        double total = 0;
        for (Map<String, Object> line : lines) {
            total += ((Number) line.getOrDefault("price", 0)).doubleValue() * ((Number) line.getOrDefault("count", 0)).intValue()
                    + ((Number) line.get("rate")).doubleValue();
        }
        return total;
    }

    private Object deliveryCharges() {
        return map("error", false, "delivery_charges", data.get("delivery_charges").getAsDouble(),
                "base_charges", data.get("base_charges").getAsDouble());
    }

    // ---- orders and wallet

    private Object walletRule() {
        return map("error", false, "message", "", "min_order", data.get("min_order").getAsDouble(),
                "max_wallet", data.get("max_wallet").getAsDouble());
    }

    private Object walletBalance(User user) {
        return map("error", user.id == 0, "wallet_amount", user.wallet);
    }

    private Object placeOrder(Map<String, String> p) {
        User user = users.get(intParam(p, "user_id"));
        int cityId = intParam(p, "city_id");
        double amount = doubleParam(p, "total");
        String mode = p.getOrDefault("payment_mode", "");
        if (user == null)
            return result(true, "Unknown user");
        List<Map<String, Object>> lines = cart(user, cityId);
        if (lines.isEmpty())
            return result(true, "The cart is empty");

        double walletPart = 0;
        if (mode.equals("wallet")) {
            if (user.wallet < amount)
                return result(true, "The wallet does not cover the amount");
            walletPart = amount;
        } else if (mode.endsWith(" with wallet")) {
            if (amount < data.get("min_order").getAsDouble() || user.wallet <= 0)
                return result(true, "The wallet can't be used for this order");
            walletPart = Math.min(amount, Math.min(user.wallet, data.get("max_wallet").getAsDouble()));
        } else if (!mode.equals("cod") && !mode.equals("online")) {
            return result(true, "Unknown payment mode");
        }

        Order order = new Order();
        order.id = orders.size() + 1;
        order.userId = user.id;
        order.amount = amount;
        order.date = now(DATE_TIME);
        order.status = "Pending";
        order.paymentMode = mode;
        order.address = p.getOrDefault("name", "") + ", " + p.getOrDefault("mobile", "") + ", " + p.getOrDefault("address", "");
        for (Map<String, Object> line : lines) {
            if (line.get("name") != null) {
                order.count += (Integer) line.get("count");
                order.items.add(map("image", line.get("image"), "name", line.get("name"), "description", line.get("quantity"),
                        "price", line.get("price"), "count", line.get("count")));
            } else {
                JsonObject plan = find("plans", "id", String.valueOf(line.get("subscription_id")));
                Calendar expiry = Calendar.getInstance();
                expiry.setTime(isSubscribed(user) ? user.expiry : new Date());
                expiry.add(Calendar.MONTH, plan.get("months").getAsInt());
                user.expiry = expiry.getTime();
                user.planId = plan.get("id").getAsString();
                order.count++;
                order.items.add(map("name", "Prime membership " + line.get("month"), "description", line.get("month"),
                        "price", line.get("rate"), "count", 1));
            }
        }
        orders.add(order);
        carts.remove(user.id + ":" + cityId);
        cartPlans.remove(user.id + ":" + cityId);
        // A coupon is used up only where the cart reaches its minimum, as the cart gives its discount.
        JsonObject coupon = find("coupons", "id", String.valueOf(intParam(p, "coupon_id")));
        if (coupon != null && cartTotal(lines) >= coupon.get("amount").getAsDouble())
            user.usedCoupons.add(coupon.get("id").getAsInt());
        if (walletPart > 0)
            addTransaction(user, walletPart, 2, "Paid for order #" + order.id);
        return map("error", false, "message", "Success", "order_id", order.id);
    }

    private Object orderHistory(User user) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = orders.size() - 1; i >= 0; i--) {
            Order order = orders.get(i);
            if (order.userId == user.id)
                out.add(map("id", order.id, "count", order.count, "amount", order.amount, "date", order.date, "status", order.status));
        }
        return out;
    }

    private Object orderDetails(int orderId) {
        if (orderId < 1 || orderId > orders.size())
            return result(true, "Unknown order");
        Order order = orders.get(orderId - 1);
        return map("address", order.address, "payment_mode", order.paymentMode, "status", order.status,
                "date", order.date, "amount", order.amount, "item", order.items);
    }

    private Object cancelOrder(int orderId) {
        if (orderId < 1 || orderId > orders.size() || !orders.get(orderId - 1).status.equals("Pending"))
            return map("message", "Failed");
        orders.get(orderId - 1).status = "Cancel";
        return map("message", "Success");
    }
}
