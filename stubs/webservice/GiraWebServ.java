// Replacement for the travel agency's REST web service (GiraWebServ/WS/rest/...) and its image
// host, which can't be reached here. It serves on 127.0.0.1 port 80, and over TLS on port 443,
// where stubs/hosts points the app's host names, from the data in stubs/webservice/data.json;
// orders made or cancelled change that data in memory only. Travel dates are kept as days from
// the day it starts. It takes a login only over TLS, with the certificate that the build makes
// in target/webservice-tls.p12 (see pom.xml), which the tests' JVM trusts.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the JSON data once, turns each order's daysAgo into an absolute createTimeMillis and fixes
 * today at local midnight, then serves the data through two servers that share one REST handler;
 * images are served on the plain one only. The constructor binds both ports, but serving begins
 * only in start(), and stop() ends both at once. The REST handler splits the raw query into
 * decoded key-value pairs and refuses user/login without TLS. It then calls answer while holding a
 * lock on the shared data, so the in-memory changes made by mkorder and cancelorder are
 * serialised. A null answer or a JSONException becomes an empty 404. Travel dates are written as
 * yyyy/MM/dd from today plus a plan's inDays, and each new order takes the largest existing id
 * plus one.
 */
public class GiraWebServ {
    private static final long DAY = 24L * 3600 * 1000;
    private static final String DIR = "stubs/webservice/";
    private static final int STATUS_BOOKED = 1;
    private static final int STATUS_CANCELLED = 6;
    private static final String TLS_KEYS = "target/webservice-tls.p12";
    private static final char[] TLS_PASSWORD = "webservice".toCharArray();

    private final HttpServer server;
    private final HttpsServer tlsServer;
    private final JSONObject data;
    private final long today;

    public GiraWebServ() throws IOException, JSONException, GeneralSecurityException {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), StandardCharsets.UTF_8));
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        today = cal.getTimeInMillis();
        JSONArray orders = data.getJSONArray("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            order.put("createTimeMillis", System.currentTimeMillis() - order.getLong("daysAgo") * DAY);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext("/GiraWebServ/WS/rest/", this::handleRest);
        server.createContext("/GiraImage/", this::handleImage);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(TLS_KEYS))) {
            keys.load(in, TLS_PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, TLS_PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        tlsServer.createContext("/GiraWebServ/WS/rest/", this::handleRest);
    }

    public static GiraWebServ start() throws IOException, JSONException, GeneralSecurityException {
        GiraWebServ serv = new GiraWebServ();
        serv.server.start();
        serv.tlsServer.start();
        return serv;
    }

    public void stop() {
        server.stop(0);
        tlsServer.stop(0);
    }

    private void handleImage(HttpExchange ex) throws IOException {
        Path file = Paths.get(DIR + "images", Paths.get(ex.getRequestURI().getPath()).getFileName().toString());
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        send(ex, 200, "image/png", Files.readAllBytes(file));
    }

    private void handleRest(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring("/GiraWebServ/WS/rest/".length());
        if (path.equals("user/login") && !(ex instanceof HttpsExchange)) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String piece : raw.split("&")) {
                int eq = piece.indexOf('=');
                if (eq > 0) {
                    q.put(piece.substring(0, eq), URLDecoder.decode(piece.substring(eq + 1), "UTF-8"));
                }
            }
        }
        String body;
        try {
            synchronized (data) {
                body = answer(path, q);
            }
        } catch (JSONException e) {
            body = null;
        }
        if (body == null) {
            send(ex, 404, "text/plain", new byte[0]);
        } else {
            send(ex, 200, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream os = ex.getResponseBody();
        os.write(body);
        os.close();
    }

    private String answer(String path, Map<String, String> q) throws JSONException {
        switch (path) {
            case "user/login":
                return login(q.get("u"), q.get("p"));
            case "search/searchProducts":
                return searchProducts(new JSONObject(q.get("psc")));
            case "search/searchProviders":
                return searchProviders(q);
            case "product/getProductJson":
                JSONObject product = find("products", "id", q.get("id"));
                return product == null ? null : productJson(product).toString();
            case "order/orders":
                return orders(q);
            case "order/getorder":
                JSONObject order = userOrder(q.get("u"), q.get("oid"));
                return order == null ? null : orderJson(order).toString();
            case "order/mkorder":
                return makeOrder(q.get("u"), q.get("trid"), new JSONArray(q.get("ots")));
            case "order/cancelorder":
                return cancelOrder(q.get("u"), q.get("oid"));
            default:
                return null;
        }
    }

    private JSONObject find(String list, String key, String value) throws JSONException {
        JSONArray items = data.getJSONArray(list);
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optString(key).equals(value)) {
                return items.getJSONObject(i);
            }
        }
        return null;
    }

    private String login(String name, String password) throws JSONException {
        JSONObject user = find("users", "name", name);
        if (user == null || !user.getString("password").equals(password)) {
            return "用户名或密码错误";
        }
        return new JSONObject().put("id", user.getInt("id")).put("name", user.getString("name")).toString();
    }

    private static boolean matches(JSONObject item, String key, JSONObject cond, String condKey) {
        return !cond.has(condKey) || cond.optString(condKey).equals(item.optString(key));
    }

    private static boolean inRange(double value, JSONObject cond, String min, String max) {
        return (!cond.has(min) || value >= cond.optDouble(min)) && (!cond.has(max) || value <= cond.optDouble(max));
    }

    private String searchProducts(JSONObject psc) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < products.length(); i++) {
            JSONObject p = products.getJSONObject(i);
            if (matches(p, "category", psc, "category") && matches(p, "publisher", psc, "publisher")
                    && matches(p, "site", psc, "site")
                    && inRange(p.getDouble("adultPrice"), psc, "minPrice", "maxPrice")
                    && inRange(p.getInt("numberOfDays"), psc, "minDayNum", "maxDayNum")
                    && p.getString("name").contains(psc.optString("keyword"))) {
                found.add(p);
            }
        }
        int index = psc.optInt("index", 0);
        int end = Math.min(found.size(), index + psc.optInt("size", 25));
        JSONArray page = new JSONArray();
        for (int i = index; i < end; i++) {
            JSONObject p = found.get(i);
            page.put(new JSONObject().put("id", p.getInt("id")).put("name", p.getString("name"))
                    .put("iconUrl", p.optString("iconUrl")).put("dayNum", p.getInt("numberOfDays"))
                    .put("price", p.get("adultPrice")).put("publisher", p.getString("publisher"))
                    .put("theNestestTravelPlan", nearestPlanDate(p)).put("canBeBooked", p.opt("canBeBooked")));
        }
        return new JSONObject().put("total", found.size()).put("products", page).toString();
    }

    private String date(long inDays) {
        return new SimpleDateFormat("yyyy/MM/dd", Locale.ROOT).format(today + inDays * DAY);
    }

    private String nearestPlanDate(JSONObject product) throws JSONException {
        JSONArray plans = product.optJSONArray("travelPlans");
        long nearest = Long.MAX_VALUE;
        for (int i = 0; plans != null && i < plans.length(); i++) {
            long inDays = plans.getJSONObject(i).getLong("inDays");
            if (inDays >= 0 && inDays < nearest) {
                nearest = inDays;
            }
        }
        return nearest == Long.MAX_VALUE ? "" : date(nearest);
    }

    private String searchProviders(Map<String, String> q) throws JSONException {
        JSONArray providers = data.getJSONArray("providers");
        JSONArray found = new JSONArray();
        for (int i = 0; i < providers.length(); i++) {
            JSONObject p = providers.getJSONObject(i);
            if ((q.get("site") == null || q.get("site").equals(p.optString("site")))
                    && (q.get("c") == null || q.get("c").equals(p.optString("category")))
                    && (q.get("b") == null || q.get("b").equals(p.optString("type")))) {
                StringBuilder props = new StringBuilder();
                String[][] fields = { { "名称", "fullName" }, { "联系人", "contact" }, { "联系电话", "telephone" }, { "QQ", "qq" } };
                for (String[] field : fields) {
                    if (p.has(field[1])) {
                        props.append(props.length() == 0 ? "" : ";;").append(field[0]).append(":=").append(p.getString(field[1]));
                    }
                }
                found.put(new JSONObject().put("name", p.getString("name")).put("props", props.toString()));
            }
        }
        return found.toString();
    }

    private JSONObject productJson(JSONObject product) throws JSONException {
        JSONObject json = new JSONObject(product.toString());
        JSONArray plans = json.optJSONArray("travelPlans");
        if (plans == null) {
            json.put("travelPlans", plans = new JSONArray());
        }
        for (int i = 0; i < plans.length(); i++) {
            plans.getJSONObject(i).put("travelDate", date(plans.getJSONObject(i).getLong("inDays")));
        }
        for (String list : new String[] { "dayPros", "productMetas" }) {
            if (!json.has(list)) {
                json.put(list, new JSONArray());
            }
        }
        JSONObject p = find("providers", "name", product.getString("publisher"));
        JSONArray providers = new JSONArray();
        if (p != null) {
            providers.put(new JSONObject().put("name", p.getString("fullName")).put("contact", p.optString("contact"))
                    .put("telephone", p.optString("telephone")).put("tag", p.optString("qq"))
                    .put("comments", p.optString("comments")));
        }
        return json.put("serviceProviders", providers);
    }

    /** The product and plan that a travel plan id names, or null. */
    private JSONObject[] findPlan(String planId) throws JSONException {
        JSONArray products = data.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            JSONArray plans = products.getJSONObject(i).optJSONArray("travelPlans");
            for (int j = 0; plans != null && j < plans.length(); j++) {
                if (plans.getJSONObject(j).optString("id").equals(planId)) {
                    return new JSONObject[] { products.getJSONObject(i), plans.getJSONObject(j) };
                }
            }
        }
        return null;
    }

    private static double price(JSONObject order) throws JSONException {
        double sum = 0;
        JSONArray travelers = order.getJSONArray("travelers");
        for (int i = 0; i < travelers.length(); i++) {
            sum += travelers.getJSONObject(i).getInt("number") * travelers.getJSONObject(i).getDouble("price");
        }
        return sum;
    }

    private JSONObject orderJson(JSONObject order) throws JSONException {
        JSONObject[] found = findPlan(order.getString("plan"));
        JSONObject product = productJson(found[0]);
        JSONArray travelers = order.getJSONArray("travelers");
        JSONArray orderTravelers = new JSONArray();
        for (int i = 0; i < travelers.length(); i++) {
            JSONObject t = travelers.getJSONObject(i);
            orderTravelers.put(new JSONObject().put("price", t.getDouble("price")).put("number", t.getInt("number"))
                    .put("travelerType", new JSONObject().put("name", t.getString("type"))));
        }
        JSONArray providers = product.getJSONArray("serviceProviders");
        return new JSONObject().put("id", order.getInt("id")).put("name", product.getString("name"))
                .put("status", order.getInt("status")).put("createTimeMillis", order.getLong("createTimeMillis"))
                .put("price", price(order)).put("numberOfDay", product.getInt("numberOfDays"))
                .put("travelPlan", new JSONObject().put("travelDate", date(found[1].getLong("inDays"))))
                .put("orderTravelers", orderTravelers)
                .put("provider", providers.length() > 0 ? providers.get(0) : JSONObject.NULL);
    }

    private JSONObject userOrder(String user, String orderId) throws JSONException {
        JSONObject order = find("orders", "id", orderId);
        return order != null && order.optString("user").equals(user) ? order : null;
    }

    private String orders(Map<String, String> q) throws JSONException {
        JSONArray orders = data.getJSONArray("orders");
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (int i = 0; i < orders.length(); i++) {
            JSONObject o = orders.getJSONObject(i);
            if (o.optString("user").equals(q.get("u"))
                    && (q.get("d") == null || o.getLong("createTimeMillis") >= System.currentTimeMillis() - Long.parseLong(q.get("d")) * DAY)
                    && (q.get("s") == null || o.optString("status").equals(q.get("s")))) {
                found.add(o);
            }
        }
        found.sort((a, b) -> Long.compare(b.optLong("createTimeMillis"), a.optLong("createTimeMillis")));
        int index = Integer.parseInt(q.get("idx"));
        int end = Math.min(found.size(), index + Integer.parseInt(q.get("ps")));
        // Written by hand: the app reads price as a Double and createTimeMillis as a Long, and
        // org.json would write a whole price such as 1299.0 as 1299.
        StringBuilder page = new StringBuilder();
        for (int i = index; i < end; i++) {
            JSONObject o = orderJson(found.get(i));
            page.append(i == index ? "" : ",").append(String.format(Locale.ROOT,
                    "{\"id\":%d,\"name\":%s,\"status\":%d,\"createTimeMillis\":%d,\"price\":%.2f,\"travelPlan\":%s}",
                    o.getInt("id"), JSONObject.quote(o.getString("name")), o.getInt("status"),
                    o.getLong("createTimeMillis"), o.getDouble("price"), o.getJSONObject("travelPlan")));
        }
        return "{\"total\":" + found.size() + ",\"orders\":[" + page + "]}";
    }

    private static String result(boolean success, String msg) throws JSONException {
        JSONObject json = new JSONObject().put("success", success);
        return (success ? json : json.put("msg", msg)).toString();
    }

    private String makeOrder(String user, String planId, JSONArray ots) throws JSONException {
        if (findPlan(planId) == null) {
            return result(false, "出团计划不存在");
        }
        JSONArray travelers = new JSONArray();
        for (int i = 0; i < ots.length(); i++) {
            JSONObject ot = ots.getJSONObject(i);
            if (ot.getInt("number") > 0) {
                travelers.put(new JSONObject().put("type", ot.getJSONObject("travelerType").getString("name"))
                        .put("number", ot.getInt("number")).put("price", ot.getDouble("price")));
            }
        }
        if (travelers.length() == 0) {
            return result(false, "没有旅客");
        }
        JSONArray orders = data.getJSONArray("orders");
        int id = 0;
        for (int i = 0; i < orders.length(); i++) {
            id = Math.max(id, orders.getJSONObject(i).getInt("id"));
        }
        orders.put(new JSONObject().put("id", id + 1).put("user", user).put("plan", planId).put("status", STATUS_BOOKED)
                .put("createTimeMillis", System.currentTimeMillis()).put("travelers", travelers));
        return result(true, null);
    }

    private String cancelOrder(String user, String orderId) throws JSONException {
        JSONObject order = userOrder(user, orderId);
        if (order == null || order.getInt("status") != STATUS_BOOKED) {
            return result(false, "订单不能取消");
        }
        order.put("status", STATUS_CANCELLED);
        return result(true, null);
    }
}
