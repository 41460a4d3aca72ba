// Stand-in for the app's back end: the REST API that the app calls over HTTPS under /api/v1/ on its seven host
// names (routed on the path, the Host is ignored) and the product images under /storage/. Test source, not part of
// the app. It keeps its data in memory (Store), loaded at start from seed.json beside this file, and does the work
// of each call itself; the EOR and ZOI that the real back end gets from the tax authority are made here.
package backend;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

    private static final List<String> GET_CALLS = Arrays.asList("getStock", "getUnconfirmedTraffic",
            "getLocationCustomers", "findCustomer", "getGroups", "getTables", "getClosures", "getLocationUsers",
            "getClosuresPrint", "getPayments", "getUnits", "getTaxes", "getLocationCertificate");
    private static final List<String> POST_CALLS = Arrays.asList("login", "setCustomer", "printTraffic", "setTraffic",
            "deleteTraffic", "table-clear", "setOrder", "setGroup", "setProduct", "setTax", "setUnit", "setPayment",
            "setUser", "updateProduct", "updateGroup", "updateTax", "updateUnit", "updatePayment", "updateUser",
            "deleteModel", "newClosure", "endClosure");
    private static final String[] USER_FIELDS = {"first_name", "last_name", "name", "address", "city", "zip",
            "tax_number", "email", "phone", "mobile", "birth_date", "image", "gender", "description", "username",
            "active_record", "sort_order"};
    private static final String RULE = "--------------------------------";

    private final Store store;
    private final Map<Integer, PrivateKey> fiscalKeys = new HashMap<>();
    private final HttpsServer server;
    private final ExecutorService executor;

    /** An answer other than 200: its status and the text of {"message": ...}. */
    private static class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private BackendServer(Store store) throws Exception {
        this.store = store;
        String keystore = System.getProperty("pos.server.keystore");
        if (keystore == null) throw new IllegalStateException("-Dpos.server.keystore is not set");
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        // the first provider's TLS: under Robolectric that is Conscrypt, beside which the JDK's own cannot start
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "stand-in back end");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.start();
    }

    /** Binds 127.0.0.1:443 with fresh data from the seed (-Dpos.server.seed, default stubs/api/backend/seed.json). */
    public static BackendServer start() throws Exception {
        return new BackendServer(new Store(System.getProperty("pos.server.seed", "stubs/api/backend/seed.json")));
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("Stand-in back end listening on https://127.0.0.1:443");
        Thread.currentThread().join();
    }

    // ---- read access for tests (copies) ----

    /** Records of a kind: accounts, locations, cash_registers, users, taxes, units, groups, products, payments,
     *  tables, customers, traffic (invoices), shifts. */
    public List<JSONObject> records(String kind) {
        synchronized (store) {
            List<JSONObject> out = new ArrayList<>();
            for (JSONObject r : store.all(kind)) out.add(copy(r));
            return out;
        }
    }

    /** One record of a kind, or null. */
    public JSONObject record(String kind, int id) {
        synchronized (store) {
            JSONObject r = store.get(kind, id);
            return r == null ? null : copy(r);
        }
    }

    /** The invoices stored by setTraffic, with entries, payments, number, zoi, eor, cancelled and copies. */
    public List<JSONObject> invoices() {
        return records("traffic");
    }

    /** The lines now on a table (setOrder, emptied by table-clear). */
    public List<JSONObject> tableEntries(int tableId) {
        synchronized (store) {
            List<JSONObject> out = new ArrayList<>();
            JSONArray entries = store.entries(tableId);
            for (int i = 0; i < entries.length(); i++) out.add(copy(entries.optJSONObject(i)));
            return out;
        }
    }

    /** What the web back office does to bind a cash register to one device's offline code (null unbinds). */
    public void pairDevice(int cashRegisterId, String deviceCode) {
        synchronized (store) {
            try {
                JSONObject cr = store.get("cash_registers", cashRegisterId);
                cr.put("single_device", deviceCode != null);
                cr.put("device_id", deviceCode);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the web back office does to change one field of a stored record (e.g. a location's payment_date). */
    public void change(String kind, int id, String field, Object value) {
        synchronized (store) {
            try {
                store.get(kind, id).put(field, value);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** What the back office does to require a newer app: a login from a lower version_android gets update_android. */
    public void requireVersion(int versionAndroid) {
        synchronized (store) {
            store.minVersionAndroid = versionAndroid;
        }
    }

    private static JSONObject copy(JSONObject r) {
        try {
            return Store.copy(r);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            synchronized (store) {
                Object answer = answer(ex);
                if (answer instanceof byte[]) {
                    type = "image/png";
                    out = (byte[]) answer;
                } else {
                    out = answer.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Fail f) {
            status = f.status;
            out = message(f.getMessage());
        } catch (IllegalArgumentException | JSONException e) {
            status = 422;
            out = message("Neveljavni podatki: " + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            out = message("Napaka strežnika: " + e);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static byte[] message(String text) {
        try {
            return new JSONObject().put("message", text).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object answer(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String method = ex.getRequestMethod();
        if (path.startsWith("/storage/") && method.equals("GET")) {
            return image(URLDecoder.decode(path.substring("/storage/".length()), "UTF-8"));
        }
        if (!path.startsWith("/api/v1/")) throw new Fail(404, "Ni take poti.");
        String[] p = path.substring("/api/v1/".length()).split("/", -1);
        String call = p[0];
        boolean get = GET_CALLS.contains(call);
        if (!get && !POST_CALLS.contains(call)) throw new Fail(404, "Ni take poti.");
        if (!method.equals(get ? "GET" : "POST")) throw new Fail(405, "Dovoljen je le " + (get ? "GET." : "POST."));
        JSONObject body = body(ex);
        if (call.equals("login")) return login(body);

        JSONObject user = user(ex);
        JSONObject loc = location(segment(p, 1), user);
        int locId = loc.getInt("id");
        switch (call) {
            case "getStock":
                return stock(locId);
            case "getUnconfirmedTraffic":
                return unconfirmed(locId, register(locId, segment(p, 2)));
            case "getLocationCustomers":
                return list("customers", locId);
            case "findCustomer":
                return findCustomer(locId, query(ex));
            case "setCustomer":
                return setCustomer(locId, body);
            case "setTraffic":
                return setTraffic(loc, user, body);
            case "printTraffic": {
                JSONObject t = record("traffic", locId, body.get("id"));
                t.put("copies", t.getInt("copies") + 1);
                return new JSONObject().put("ticket", "KOPIJA RAČUNA ŠT.: " + t.getInt("copies") + "\n"
                        + t.getString("printed_ticket")).put("copies", t.getInt("copies"));
            }
            case "deleteTraffic":
                return storno(locId, user, body);
            case "getClosures":
                return invoiceList(locId, segment(p, 2), segment(p, 3), segment(p, 4));
            case "getClosuresPrint":
                return closures(loc, user, segment(p, 2), segment(p, 3), segment(p, 4), register(locId, segment(p, 5)));
            case "newClosure":
                return newShift(locId, user, body);
            case "endClosure":
                return endShift(loc, user, body);
            case "getTables":
                return tables(locId, p);
            case "setOrder":
                return setOrder(locId, body);
            case "table-clear": {
                JSONObject table = record("tables", locId, segment(p, 2));
                store.tableEntries.put(table.getInt("id"), new JSONArray());
                return new JSONObject().put("table", store.tableJson(table, true));
            }
            case "getGroups": {
                JSONArray out = new JSONArray();
                for (JSONObject g : store.of("groups", locId)) out.put(store.groupJson(g));
                return out;
            }
            case "getUnits": {
                JSONArray out = new JSONArray();
                for (JSONObject u : store.of("units", locId)) out.put(store.unitJson(u));
                return out;
            }
            case "getTaxes": {
                JSONArray out = new JSONArray();
                for (JSONObject t : store.of("taxes", locId)) out.put(store.taxJson(t));
                return out;
            }
            case "getPayments":
                return list("payments", locId);
            case "getLocationUsers": {
                JSONArray out = new JSONArray();
                for (JSONObject u : store.all("users")) {
                    if (Store.inList(u.optJSONArray("locations"), locId)) out.put(store.userJson(u, locId));
                }
                return out;
            }
            case "setGroup": case "updateGroup": {
                JSONObject g = call.startsWith("set") ? create(locId, body) : record("groups", locId, segment(p, 2));
                Store.normalize("groups", body, g, "name", "color", "active_record");
                save("groups", g);
                return new JSONObject().put("group", store.groupJson(g));
            }
            case "setProduct": case "updateProduct": {
                JSONObject pr = call.startsWith("set") ? create(locId, body) : record("products", locId, segment(p, 2));
                product(locId, body, pr);
                save("products", pr);
                return new JSONObject().put("product", store.productJson(pr, null));
            }
            case "setTax": case "updateTax": {
                JSONObject t = call.startsWith("set") ? create(locId, body) : record("taxes", locId, segment(p, 2));
                Store.normalize("taxes", body, t, "name", "value", "active_record");
                if (!t.has("value")) throw new Fail(422, "Vrednost je obvezna.");
                save("taxes", t);
                return new JSONObject().put("tax", store.taxJson(t));
            }
            case "setUnit": case "updateUnit": {
                JSONObject u = call.startsWith("set") ? create(locId, body) : record("units", locId, segment(p, 2));
                Store.normalize("units", body, u, "name", "value", "active_record");
                save("units", u);
                return new JSONObject().put("unit", store.unitJson(u));
            }
            case "setPayment": case "updatePayment": {
                JSONObject pm = call.startsWith("set") ? create(locId, body) : record("payments", locId, segment(p, 2));
                Store.normalize("payments", body, pm, "name", "ident", "default_payment", "active_record");
                if (!pm.has("ident")) pm.put("ident", "");
                if (!pm.has("default_payment")) pm.put("default_payment", false);
                save("payments", pm);
                return new JSONObject().put("payment", Store.copy(pm));
            }
            case "setUser": case "updateUser":
                return saveUser(loc, call.startsWith("set") ? null : member(locId, segment(p, 2)), body);
            case "deleteModel":
                return delete(locId, segment(p, 2), body.get("id"));
            case "getLocationCertificate": {
                JSONObject cert = loc.optJSONObject("certificate");
                if (cert == null) throw new Fail(404, "Lokacija nima certifikata.");
                return new JSONObject().put("file", cert.getString("file")).put("password", Base64.getEncoder()
                        .encodeToString(cert.getString("password").getBytes(StandardCharsets.UTF_8)))
                        .put("alias", cert.getString("alias"));
            }
            default:
                throw new Fail(404, "Ni take poti.");
        }
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        InputStream in = ex.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) buffer.write(chunk, 0, n);
        String text = buffer.toString("UTF-8").trim();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (JSONException e) {
            throw new Fail(400, "Telo zahteve ni JSON objekt.");
        }
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> out = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return out;
    }

    private static String segment(String[] p, int i) throws IOException {
        if (i >= p.length || p[i].isEmpty()) throw new Fail(404, "Ni take poti.");
        return URLDecoder.decode(p[i], "UTF-8");
    }

    // ---- who calls, for which location ----

    private JSONObject login(JSONObject body) throws Exception {
        JSONObject user = null;
        for (JSONObject u : store.all("users")) {
            if (u.getString("username").equals(body.optString("username"))) user = u;
        }
        if (user == null || !user.has("password") || !user.getString("password").equals(body.optString("password"))
                || !user.getBoolean("active_record")) {
            // not 401: the JDK's HttpURLConnection (under Robolectric) hides the body of a 401 to a streamed POST
            throw new Fail(403, "Napačno uporabniško ime ali geslo.");
        }
        int version;
        try {
            version = Integer.parseInt(body.optString("version_android").trim());
        } catch (NumberFormatException e) {
            version = -1;
        }
        String token = UUID.randomUUID().toString();
        store.tokens.put(token, user.getInt("id"));

        JSONObject intervals = new JSONObject();
        JSONArray locations = new JSONArray();
        for (JSONObject loc : store.all("locations")) {
            int locId = loc.getInt("id");
            if (!Store.inList(user.optJSONArray("locations"), locId)) continue;
            JSONObject l = Store.copy(loc);
            l.remove("certificate");
            l.remove("tables_refresh_interval");
            JSONArray registers = new JSONArray();
            for (JSONObject cr : store.of("cash_registers", locId)) registers.put(Store.copy(cr));
            l.put("cash_registers", registers);
            locations.put(l);
            if (loc.optInt("tables_refresh_interval") > 0) {
                intervals.put(String.valueOf(locId), loc.getInt("tables_refresh_interval"));
            }
        }
        JSONArray closures = new JSONArray();
        for (JSONObject s : store.all("shifts")) {
            if (s.getInt("user_id") == user.getInt("id") && !s.has("ended")) closures.put(Store.copy(s));
        }
        JSONObject u = Store.copy(user);
        u.remove("password");
        u.put("role", new JSONObject().put("name", user.getString("role")));
        if (!u.has("settings")) u.put("settings", new JSONArray());
        u.put("closures", closures);
        u.put("locations", locations);
        return new JSONObject().put("update_android", version < store.minVersionAndroid)
                .put("token", new JSONObject().put("token", token))
                .put("tables-refresh-intervals", intervals)
                .put("user", u);
    }

    private JSONObject user(HttpExchange ex) throws JSONException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Integer userId = auth != null && auth.startsWith("Bearer ") ? store.tokens.get(auth.substring(7).trim()) : null;
        JSONObject user = userId == null ? null : store.get("users", userId);
        if (user == null || !user.getBoolean("active_record")) throw new Fail(401, "Prijava ni veljavna.");
        return user;
    }

    private JSONObject location(String id, JSONObject user) throws JSONException {
        JSONObject loc;
        try {
            loc = store.get("locations", Store.id(id));
        } catch (NumberFormatException e) {
            loc = null;
        }
        if (loc == null) throw new Fail(404, "Lokacija ne obstaja.");
        if (!Store.inList(user.optJSONArray("locations"), loc.getInt("id"))) {
            throw new Fail(403, "Uporabnik ni dodan na to lokacijo.");
        }
        return loc;
    }

    /** A record of the location, by an id as the app sends it (text or number). */
    private JSONObject record(String kind, int locId, Object id) throws JSONException {
        JSONObject r;
        try {
            r = store.get(kind, Store.id(id));
        } catch (NumberFormatException e) {
            r = null;
        }
        if (r == null || r.getInt("location_id") != locId) throw new Fail(404, "Zapis ne obstaja (" + kind + " " + id + ").");
        return r;
    }

    private JSONObject register(int locId, Object id) throws JSONException {
        JSONObject cr = record("cash_registers", locId, id);
        if (!cr.getBoolean("active_record")) throw new Fail(422, "Blagajna ni aktivna.");
        return cr;
    }

    private JSONArray list(String kind, int locId) throws JSONException {
        JSONArray out = new JSONArray();
        for (JSONObject r : store.of(kind, locId)) out.put(Store.copy(r));
        return out;
    }

    // ---- catalogue and users ----

    private static JSONObject create(int locId, JSONObject body) throws JSONException {
        if (body.optString("name").trim().isEmpty()) throw new Fail(422, "Naziv je obvezen.");
        return new JSONObject().put("location_id", locId);
    }

    /** Stores a new record (one without an id) or marks an existing one as changed. */
    private void save(String kind, JSONObject r) throws JSONException {
        if (r.has("id")) {
            r.put("updated_at", Store.stamp(new Date()));
        } else {
            if (!r.has("sort_order")) r.put("sort_order", store.all(kind).size() + 1);
            store.add(kind, r);
        }
    }

    private void product(int locId, JSONObject body, JSONObject p) throws JSONException {
        Store.normalize("products", body, p, "name", "color", "unit_id", "out_tax_id", "price_mpcd", "output_dosage",
                "weight", "initial_value", "type", "name_change", "price_change", "active_record");
        if (!p.has("unit_id") || store.get("units", p.getInt("unit_id")) == null
                || store.get("units", p.getInt("unit_id")).getInt("location_id") != locId) {
            throw new Fail(422, "Enota ne obstaja.");
        }
        if (!p.has("out_tax_id") || store.get("taxes", p.getInt("out_tax_id")) == null
                || store.get("taxes", p.getInt("out_tax_id")).getInt("location_id") != locId) {
            throw new Fail(422, "Davčna stopnja ne obstaja.");
        }
        if (!p.has("price_mpcd")) throw new Fail(422, "Cena je obvezna.");
        if (!p.has("name_change")) p.put("name_change", "0");
        if (!p.has("price_change")) p.put("price_change", "0");
        if (body.has("groups")) {
            JSONArray groups = new JSONArray();
            for (int i = 0; i < body.getJSONArray("groups").length(); i++) {
                groups.put(record("groups", locId, body.getJSONArray("groups").get(i)).getInt("id"));
            }
            p.put("groups", groups);
        }
        if (!p.has("groups")) p.put("groups", new JSONArray());
    }

    private JSONObject member(int locId, String userId) throws JSONException {
        JSONObject u;
        try {
            u = store.get("users", Store.id(userId));
        } catch (NumberFormatException e) {
            u = null;
        }
        if (u == null || !Store.inList(u.optJSONArray("locations"), locId)) throw new Fail(404, "Uporabnik ne obstaja.");
        return u;
    }

    private JSONObject saveUser(JSONObject loc, JSONObject u, JSONObject body) throws JSONException {
        String username = body.optString("username").trim();
        if (username.isEmpty()) throw new Fail(422, "Uporabniško ime je obvezno.");
        for (JSONObject other : store.all("users")) {
            if (other != u && other.getString("username").equals(username)) {
                throw new Fail(422, "Uporabniško ime že obstaja.");
            }
        }
        if (u == null) {
            // the app sends no password and no role: the new user cannot log in until the back office sets them
            u = new JSONObject().put("account_id", loc.getInt("account_id")).put("role", "user")
                    .put("locations", new JSONArray().put(loc.getInt("id")));
        }
        Store.normalize("users", body, u, USER_FIELDS);
        save("users", u);
        return new JSONObject().put("user", store.userJson(u, loc.getInt("id")));
    }

    private JSONObject delete(int locId, String model, Object id) throws JSONException {
        switch (model) {
            case "group": {
                int groupId = record("groups", locId, id).getInt("id");
                store.remove("groups", groupId);
                for (JSONObject p : store.all("products")) p.put("groups", without(p.getJSONArray("groups"), groupId));
                break;
            }
            case "product":
                store.remove("products", record("products", locId, id).getInt("id"));
                break;
            case "tax": case "unit": {
                String kind = model.equals("tax") ? "taxes" : "units";
                int recordId = record(kind, locId, id).getInt("id");
                for (JSONObject p : store.all("products")) {
                    if (model.equals("tax") ? p.getInt("out_tax_id") == recordId || p.optInt("in_tax_id") == recordId
                            : p.getInt("unit_id") == recordId) {
                        throw new Fail(422, (model.equals("tax") ? "Davčna stopnja" : "Enota") + " je v uporabi: "
                                + p.getString("name"));
                    }
                }
                store.remove(kind, recordId);
                break;
            }
            case "payment":
                store.remove("payments", record("payments", locId, id).getInt("id"));
                break;
            case "user": {
                JSONObject u = member(locId, String.valueOf(id));
                u.put("locations", without(u.getJSONArray("locations"), locId));
                break;
            }
            default:
                throw new Fail(404, "Neznan model: " + model);
        }
        return new JSONObject().put("deleted", model).put("id", Store.id(id));
    }

    private static JSONArray without(JSONArray ids, int id) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = 0; i < ids.length(); i++) {
            if (Store.id(ids.get(i)) != id) out.put(ids.get(i));
        }
        return out;
    }

    // ---- customers ----

    private JSONObject setCustomer(int locId, JSONObject body) throws JSONException {
        JSONObject c = create(locId, body);
        Store.normalize("customers", body, c, "name", "address", "billing_address_city", "billing_address_postalcode",
                "taxable", "tax_number");
        if (!c.has("address")) c.put("address", "");
        if (!c.has("taxable")) c.put("taxable", false);
        if (!c.has("tax_number")) c.put("tax_number", "");
        store.add("customers", c);
        return new JSONObject().put("customer", Store.copy(c));
    }

    private Object findCustomer(int locId, Map<String, String> query) throws JSONException {
        if (query.containsKey("id")) {
            String key = query.get("id");
            JSONObject c = record("customers", locId, key.startsWith("c:") ? key.substring(2) : key);
            return new JSONObject().put("customer-created", Store.copy(c));
        }
        String q = query.containsKey("q") ? query.get("q").trim().toLowerCase(Locale.ROOT) : "";
        String taxQ = q.toUpperCase(Locale.ROOT).replace("SI", "").trim();
        JSONArray hits = new JSONArray();
        for (JSONObject c : store.of("customers", locId)) {
            if (!c.getBoolean("active_record")) continue;
            if (!c.getString("name").toLowerCase(Locale.ROOT).contains(q)
                    && (taxQ.isEmpty() || !c.getString("tax_number").startsWith(taxQ))) {
                continue;
            }
            JSONObject hit = new JSONObject().put("title", c.getString("name")).put("url", "c:" + c.getInt("id"));
            String address = (c.getString("address") + ", " + c.optString("billing_address_postalcode", "") + " "
                    + c.optString("billing_address_city", "")).replaceAll("^[ ,]+|[ ,]+$", "");
            if (!address.isEmpty()) hit.put("address", address);
            if (!c.getString("tax_number").isEmpty()) {
                hit.put("tax_number", (c.optBoolean("taxable") ? "SI" : "") + c.getString("tax_number"));
            }
            hits.put(hit);
        }
        return hits;
    }

    // ---- invoices ----

    private JSONObject setTraffic(JSONObject loc, JSONObject user, JSONObject body) throws Exception {
        int locId = loc.getInt("id");
        JSONObject head = body.getJSONObject("head");
        JSONObject cr = register(locId, head.get("cash_register_id"));
        String type = head.optString("traffic_type", "PA");
        if (!type.equals("PA") && !type.equals("DO")) throw new Fail(422, "Neznana vrsta dokumenta: " + type);
        JSONObject in = body.optJSONObject("entries");
        if (in == null || in.length() == 0) throw new Fail(422, "Račun nima postavk.");
        JSONArray entries = new JSONArray();
        double sum = 0;
        for (String k : sortedKeys(in)) {
            JSONObject e = in.getJSONObject(k);
            double quantity = Store.num(e.get("quantity"));
            double price = Store.num(e.get("price_mpc"));
            double discount = e.has("discount_percent") ? Store.num(e.get("discount_percent")) : 0;
            double total = e.has("total") ? Store.num(e.get("total")) : quantity * price * (1 - discount / 100);
            JSONObject en = new JSONObject().put("product_name", e.getString("product_name"))
                    .put("quantity", quantity).put("price_mpc", price).put("discount_percent", discount).put("total", total);
            if (e.has("discount_value")) en.put("discount_value", Store.num(e.get("discount_value")));
            JSONObject product = null;
            if (e.has("product_id")) {
                en.put("product_id", Store.id(e.get("product_id")));
                product = store.get("products", en.getInt("product_id"));
            }
            JSONObject tax = product == null ? null : store.get("taxes", product.getInt("out_tax_id"));
            en.put("tax_rate", tax == null ? 0 : Store.num(tax.get("value")));
            entries.put(en);
            sum += total;
        }
        JSONArray payments = new JSONArray();
        JSONObject paid = body.optJSONObject("payments");
        for (String k : sortedKeys(paid)) {
            payments.put(new JSONObject().put("payment_id", Store.id(k)).put("name", paid.getJSONObject(k).getString("name"))
                    .put("value", Store.num(paid.getJSONObject(k).get("value"))));
        }
        JSONObject customer = head.has("customer_id") ? record("customers", locId, head.get("customer_id")) : null;
        String createdBy = head.has("created_by") ? Store.plain(head.get("created_by")) : String.valueOf(user.getInt("id"));
        JSONObject issuer = store.get("users", Store.id(createdBy));
        if (issuer == null) throw new Fail(422, "Uporabnik " + createdBy + " ne obstaja.");

        // the number: the next one of the register, or the one the device gave an offline invoice
        int given = head.has("ident") ? Store.id(head.get("ident")) : 0;
        int last = cr.optInt("last_ident", 0);
        for (JSONObject t : store.of("traffic", locId)) {
            if (t.getInt("cash_register_id") != cr.getInt("id")) continue;
            last = Math.max(last, t.getInt("ident"));
            if (given > 0 && t.getInt("ident") == given) {
                if (t.getString("zoi").equals(head.optString("zoi"))) return new JSONObject().put("traffic-created", Store.copy(t));
                throw new Fail(422, "Račun št. " + t.getString("number") + " že obstaja.");
            }
        }
        int ident = given > 0 ? given : last + 1;
        cr.put("last_ident", Math.max(last, ident));
        String number = loc.getString("ident") + "-" + cr.getString("ident") + "-" + ident;
        Date issued = new Date();
        if (head.has("created_offline")) {
            try {
                issued = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(head.getString("created_offline"));
            } catch (ParseException e) {
                throw new Fail(422, "Neveljaven created_offline: " + head.getString("created_offline"));
            }
        }

        // fiscalisation: the tax authority confirms (EOR) an invoice whose ZOI checks out with the location's
        // certificate; an offline ZOI that does not check out leaves the invoice unconfirmed
        String taxNumber = issuer.optString("tax_number", "");
        String zoi = "";
        String eor = "";
        String qr = "";
        if (type.equals("PA")) {
            String signed = zoi(loc, taxNumber, issued, number, cr.getString("ident"), sum);
            zoi = head.has("zoi") ? head.getString("zoi") : signed;
            if (zoi.equals(signed)) eor = UUID.randomUUID().toString();
            qr = qr(zoi, taxNumber, issued);
        }

        JSONObject t = new JSONObject().put("location_id", locId).put("cash_register_id", cr.getInt("id"))
                .put("traffic_type", type).put("format", head.optString("format", "slip")).put("ident", ident)
                .put("number", number).put("location_ident", loc.getString("ident")).put("cr_ident", cr.getString("ident"))
                .put("created_by", createdBy).put("entries", entries).put("payments", payments)
                .put("sum", money(sum) + " €").put("sum_numeric", Store.dec2(sum)).put("tax_number", taxNumber)
                .put("zoi", zoi).put("eor", eor).put("qr_code", qr).put("next_ident", String.valueOf(ident + 1))
                .put("cancelled", false).put("copies", 0);
        if (customer != null) t.put("customer_id", customer.getInt("id"));
        if (head.has("description")) t.put("description", head.getString("description"));
        if (head.has("created_offline")) t.put("created_offline", head.getString("created_offline"));
        store.add("traffic", t);
        t.put("created_at", Store.stamp(issued));
        t.put("printed_ticket", ticket(t));
        return new JSONObject().put("traffic-created", Store.copy(t));
    }

    private JSONObject storno(int locId, JSONObject user, JSONObject body) throws JSONException {
        JSONObject t = record("traffic", locId, body.get("id"));
        String reason = body.optString("storno_reason").trim();
        if (reason.isEmpty()) throw new Fail(422, "Razlog je obvezen.");
        if (t.getBoolean("cancelled")) throw new Fail(422, "Račun je že storniran.");
        t.put("cancelled", true).put("storno_reason", reason).put("cancelled_by", String.valueOf(user.getInt("id")))
                .put("updated_at", Store.stamp(new Date()));
        t.put("printed_ticket", ticket(t));
        return Store.copy(t);
    }

    private JSONArray invoiceList(int locId, String type, String from, String to) throws JSONException {
        if (!type.equals("0")) throw new Fail(404, "Neznan tip: " + type);
        long[] range = range(from, to);
        JSONArray out = new JSONArray();
        for (JSONObject t : store.of("traffic", locId)) {
            long at = time(t.getString("created_at"));
            if (at >= range[0] && at < range[1]) out.put(Store.copy(t));
        }
        return out;
    }

    private String unconfirmed(int locId, JSONObject cr) throws JSONException {
        int n = 0;
        for (JSONObject t : store.of("traffic", locId)) {
            if (t.getInt("cash_register_id") == cr.getInt("id") && t.getString("traffic_type").equals("PA")
                    && !t.getBoolean("cancelled") && t.getString("eor").isEmpty()) {
                n++;
            }
        }
        return String.valueOf(n);
    }

    private JSONArray stock(int locId) throws JSONException {
        Map<Integer, Double> quantity = new TreeMap<>();
        for (JSONObject p : store.of("products", locId)) {
            if (store.openingStock.containsKey(p.getInt("id"))) quantity.put(p.getInt("id"), store.openingStock.get(p.getInt("id")));
        }
        for (JSONObject t : store.of("traffic", locId)) {
            if (t.getBoolean("cancelled")) continue;
            for (int i = 0; i < t.getJSONArray("entries").length(); i++) {
                JSONObject e = t.getJSONArray("entries").getJSONObject(i);
                if (!e.has("product_id") || store.get("products", e.getInt("product_id")) == null) continue;
                Double had = quantity.get(e.getInt("product_id"));
                quantity.put(e.getInt("product_id"), (had == null ? 0 : had) - e.getDouble("quantity"));
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, Double> q : quantity.entrySet()) {
            out.put(new JSONObject().put("ident", store.get("products", q.getKey()).getString("name"))
                    .put("suma", Store.dec2(q.getValue())));
        }
        return out;
    }

    // ---- tables ----

    private Object tables(int locId, String[] p) throws Exception {
        boolean withEntries = p.length > 2;
        if (withEntries && !p[2].equals("1")) throw new Fail(404, "Ni take poti.");
        if (p.length > 3 && !p[3].isEmpty()) return store.tableJson(record("tables", locId, segment(p, 3)), true);
        JSONArray out = new JSONArray();
        for (JSONObject t : store.of("tables", locId)) out.put(store.tableJson(t, withEntries));
        return out;
    }

    private JSONObject setOrder(int locId, JSONObject body) throws JSONException {
        JSONObject table = record("tables", locId, body.get("table"));
        JSONArray entries = body.optBoolean("clear", true) ? new JSONArray()
                : new JSONArray(store.entries(table.getInt("id")).toString());
        JSONObject in = body.optJSONObject("entries");
        for (String k : sortedKeys(in)) {
            JSONObject e = in.getJSONObject(k);
            JSONObject product = store.get("products", Store.id(e.get("product_id")));
            if (product == null || product.getInt("location_id") != locId) {
                throw new Fail(422, "Izdelek ne obstaja: " + e.get("product_id"));
            }
            double sale = product.has("sale_price") ? Store.num(product.get("sale_price")) : 0;
            entries.put(new JSONObject().put("product_id", product.getInt("id"))
                    .put("product_name", e.optString("product_name", product.getString("name")))
                    .put("quantity", Store.num(e.get("qty")))
                    .put("price_mpc", sale > 0 ? Store.dec2(sale) : product.getString("price_mpcd"))
                    .put("discount_percent", 0).put("sort_order", entries.length())
                    .put("price_change", e.has("price_change") ? Store.id(e.get("price_change")) : 0));
        }
        store.tableEntries.put(table.getInt("id"), entries);
        return new JSONObject().put("table", store.tableJson(table, true));
    }

    // ---- shifts and closures ----

    private JSONObject openShift(int locId, int userId, int crId) throws JSONException {
        for (JSONObject s : store.of("shifts", locId)) {
            if (s.getInt("user_id") == userId && s.getInt("cash_register_id") == crId && !s.has("ended")) return s;
        }
        return null;
    }

    private String newShift(int locId, JSONObject user, JSONObject body) throws JSONException {
        JSONObject cr = register(locId, body.get("crId"));
        JSONObject shift = openShift(locId, user.getInt("id"), cr.getInt("id"));
        if (shift == null) {
            shift = store.add("shifts", new JSONObject().put("user_id", user.getInt("id")).put("location_id", locId)
                    .put("cash_register_id", cr.getInt("id"))
                    .put("started", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date())));
        }
        return JSONObject.quote(shift.getString("started"));
    }

    private JSONArray endShift(JSONObject loc, JSONObject user, JSONObject body) throws Exception {
        JSONObject cr = register(loc.getInt("id"), body.get("crId"));
        JSONObject shift = openShift(loc.getInt("id"), user.getInt("id"), cr.getInt("id"));
        if (shift == null) throw new Fail(422, "Ni odprte izmene.");
        shift.put("ended", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()))
                .put("declared", body.has("shiftClosure") ? body.getJSONObject("shiftClosure") : new JSONObject())
                .put("date_from", body.optString("dateFrom")).put("date_to", body.optString("dateTo"))
                .put("updated_at", Store.stamp(new Date()));
        return new JSONArray().put(shiftClosure(loc, cr, shift));
    }

    private JSONArray closures(JSONObject loc, JSONObject user, String type, String from, String to, JSONObject cr)
            throws Exception {
        boolean current = from.equals("null") && to.equals("null");
        long[] range = range(from, to);
        JSONArray out = new JSONArray();
        if (type.equals("0") || type.equals("1")) {
            boolean byUser = type.equals("1");
            Calendar day = Calendar.getInstance();
            for (day.setTimeInMillis(range[0]); day.getTimeInMillis() < range[1]; day.add(Calendar.DAY_OF_MONTH, 1)) {
                Calendar next = (Calendar) day.clone();
                next.add(Calendar.DAY_OF_MONTH, 1);
                List<JSONObject> invoices = new ArrayList<>();
                for (JSONObject t : store.of("traffic", loc.getInt("id"))) {
                    long at = time(t.getString("created_at"));
                    if (t.getInt("cash_register_id") == cr.getInt("id") && at >= day.getTimeInMillis()
                            && at < next.getTimeInMillis()
                            && (!byUser || t.getString("created_by").equals(String.valueOf(user.getInt("id"))))) {
                        invoices.add(t);
                    }
                }
                if (invoices.isEmpty() && !current) continue;
                String date = new SimpleDateFormat("dd.MM.yyyy").format(day.getTime());
                String who = user.optString("first_name") + " " + user.optString("last_name");
                out.put(closure(loc, cr, byUser ? "ZAKLJUČEK UPORABNIKA" : "ZAKLJUČEK DNEVA",
                        byUser ? who + " " + date : date, type + "-" + cr.getInt("id") + "-" + date
                        + (byUser ? "-" + user.getInt("id") : ""), invoices,
                        current ? new Date() : new Date(next.getTimeInMillis() - 1000), null));
            }
        } else if (type.equals("2")) {
            for (JSONObject s : store.of("shifts", loc.getInt("id"))) {
                if (s.getInt("cash_register_id") != cr.getInt("id")) continue;
                long started = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(s.getString("started")).getTime();
                if (current ? s.getInt("user_id") == user.getInt("id") && !s.has("ended")
                        : s.has("ended") && started >= range[0] && started < range[1]) {
                    out.put(shiftClosure(loc, cr, s));
                }
            }
        } else {
            throw new Fail(404, "Neznan tip: " + type);
        }
        return out;
    }

    private JSONObject shiftClosure(JSONObject loc, JSONObject cr, JSONObject shift) throws Exception {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long from = f.parse(shift.getString("started")).getTime();
        long to = shift.has("ended") ? f.parse(shift.getString("ended")).getTime() : System.currentTimeMillis();
        List<JSONObject> invoices = new ArrayList<>();
        for (JSONObject t : store.of("traffic", loc.getInt("id"))) {
            long at = time(t.getString("created_at"));
            if (t.getInt("cash_register_id") == cr.getInt("id") && t.getString("created_by").equals(String.valueOf(
                    shift.getInt("user_id"))) && at >= from && at <= to) {
                invoices.add(t);
            }
        }
        JSONObject u = store.get("users", shift.getInt("user_id"));
        String who = u == null ? "" : u.optString("first_name") + " " + u.optString("last_name");
        return closure(loc, cr, "ZAKLJUČEK IZMENE", "Izmena " + shift.getInt("id") + " (" + who + ") "
                + shift.getString("started") + " - " + shift.optString("ended", ""), "2-" + shift.getInt("id"), invoices,
                new Date(to), shift);
    }

    /** A closure report over the given invoices, as getClosuresPrint and endClosure answer it. */
    private JSONObject closure(JSONObject loc, JSONObject cr, String title, String subtitle, String id,
                               List<JSONObject> invoices, Date createdAt, JSONObject shift) throws JSONException {
        List<JSONObject> valid = new ArrayList<>();
        double cancelledSum = 0;
        for (JSONObject t : invoices) {
            if (t.getBoolean("cancelled")) {
                cancelledSum += Store.num(t.get("sum_numeric"));
            } else {
                valid.add(t);
            }
        }
        Map<String, Double> byPayment = new TreeMap<>();
        Map<Integer, Double> byPaymentId = new HashMap<>();
        double total = 0;
        for (JSONObject t : valid) {
            total += Store.num(t.get("sum_numeric"));
            for (int i = 0; i < t.getJSONArray("payments").length(); i++) {
                JSONObject pm = t.getJSONArray("payments").getJSONObject(i);
                byPayment.put(pm.getString("name"), byPayment.getOrDefault(pm.getString("name"), 0.0) + pm.getDouble("value"));
                byPaymentId.put(pm.getInt("payment_id"), byPaymentId.getOrDefault(pm.getInt("payment_id"), 0.0)
                        + pm.getDouble("value"));
            }
        }
        JSONObject first = null;
        JSONObject last = null;
        for (JSONObject t : invoices) {
            if (first == null || t.getInt("ident") < first.getInt("ident")) first = t;
            if (last == null || t.getInt("ident") > last.getInt("ident")) last = t;
        }
        String from = first == null ? "" : first.getString("number");
        String to = last == null ? "" : last.getString("number");

        StringBuilder b = new StringBuilder();
        String header = setting(loc, "header-bill");
        if (!header.isEmpty()) b.append(header).append('\n');
        b.append(title).append('\n').append(subtitle).append('\n');
        b.append("BLAGAJNA: ").append(cr.getString("ident")).append(" - ").append(cr.getString("name")).append('\n');
        if (invoices.isEmpty()) {
            b.append("Ni izdanih računov.\n");
        } else {
            b.append("RAČUNI: ").append(from).append(" - ").append(to).append('\n');
            b.append("ŠTEVILO RAČUNOV: ").append(invoices.size()).append('\n');
        }
        if (valid.size() < invoices.size()) {
            b.append("STORNIRANI: ").append(invoices.size() - valid.size()).append(" (").append(money(cancelledSum))
                    .append(")\n");
        }
        b.append(RULE).append("\nPLAČILA\n");
        for (Map.Entry<String, Double> pm : byPayment.entrySet()) b.append(line(pm.getKey(), money(pm.getValue())));
        b.append(RULE).append('\n');
        vat(b, valid);
        b.append(line("SKUPAJ EUR", money(total)));
        if (shift != null && shift.has("declared")) {
            b.append(RULE).append("\nPREŠTETO / RAZLIKA\n");
            JSONObject declared = shift.getJSONObject("declared");
            for (String key : sortedKeys(declared, "payment_type_")) {
                int paymentId = Store.id(key.substring("payment_type_".length()));
                JSONObject payment = store.get("payments", paymentId);
                double counted = Store.num(declared.get(key));
                b.append(line(payment == null ? key : payment.getString("name"), money(counted) + " / "
                        + money(counted - byPaymentId.getOrDefault(paymentId, 0.0))));
            }
        }
        return new JSONObject().put("id", id).put("location_id", loc.getInt("id")).put("cash_register_id", cr.getInt("id"))
                .put("traffic_type", "closure").put("traffic_from", from).put("traffic_to", to).put("ident", subtitle)
                .put("location_ident", loc.getString("ident")).put("cr_ident", cr.getString("ident"))
                .put("created_by", shift == null ? "" : String.valueOf(shift.getInt("user_id")))
                .put("created_at", Store.stamp(createdAt)).put("updated_at", Store.stamp(createdAt))
                .put("printed_ticket", Base64.getEncoder().encodeToString(b.toString().getBytes(StandardCharsets.UTF_8)))
                .put("sum", money(total) + " €").put("sum_numeric", Store.dec2(total)).put("qr_code", "");
    }

    // ---- receipt text, ZOI, QR, images ----

    private String ticket(JSONObject t) throws JSONException {
        JSONObject loc = store.get("locations", t.getInt("location_id"));
        StringBuilder b = new StringBuilder();
        String header = setting(loc, "header-bill");
        if (!header.isEmpty()) b.append(header).append('\n');
        b.append(loc.optString("taxable_person").equals("1") ? "ID za DDV: SI" : "Davčna številka: ")
                .append(loc.optString("tax_number")).append('\n');
        b.append(t.getString("traffic_type").equals("DO") ? "DOBAVNICA ŠT.: " : "RAČUN ŠT.: ").append(t.getString("number"))
                .append('\n');
        b.append("DATUM: ").append(t.getString("created_at")).append('\n');
        JSONObject issuer = store.get("users", Store.id(t.getString("created_by")));
        b.append("ZAPOSLENI: ").append(issuer == null ? t.getString("created_by")
                : issuer.optString("first_name") + " " + issuer.optString("last_name")).append('\n');
        JSONObject customer = t.has("customer_id") ? store.get("customers", t.getInt("customer_id")) : null;
        if (customer != null) {
            b.append("KUPEC: ").append(customer.getString("name")).append('\n');
            if (!customer.getString("address").isEmpty()) b.append(customer.getString("address")).append('\n');
            if (customer.has("billing_address_city")) {
                b.append(customer.optString("billing_address_postalcode", "")).append(' ')
                        .append(customer.getString("billing_address_city")).append('\n');
            }
            if (!customer.getString("tax_number").isEmpty()) {
                b.append(customer.optBoolean("taxable") ? "ID za DDV: SI" : "Davčna številka: ")
                        .append(customer.getString("tax_number")).append('\n');
            }
        }
        b.append(RULE).append('\n');
        JSONArray entries = t.getJSONArray("entries");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            b.append(e.getString("product_name")).append('\n');
            String detail = " " + Store.plain(e.getDouble("quantity")) + " x " + money(e.getDouble("price_mpc"))
                    + (e.getDouble("discount_percent") != 0 ? " -" + Store.plain(e.getDouble("discount_percent")) + "%" : "");
            b.append(line(detail, money(e.getDouble("total"))));
        }
        b.append(RULE).append('\n');
        b.append(line("SKUPAJ EUR", money(Store.num(t.get("sum_numeric")))));
        for (int i = 0; i < t.getJSONArray("payments").length(); i++) {
            JSONObject pm = t.getJSONArray("payments").getJSONObject(i);
            b.append(line(pm.getString("name"), money(pm.getDouble("value"))));
        }
        b.append(RULE).append('\n');
        vat(b, Collections.singletonList(t));
        if (t.getString("traffic_type").equals("PA")) {
            b.append("EOR: ").append(t.getString("eor").isEmpty() ? "(nepotrjen)" : t.getString("eor")).append('\n');
            b.append("ZOI: ").append(t.getString("zoi")).append('\n');
        }
        if (t.has("description")) b.append(t.getString("description")).append('\n');
        String footer = setting(loc, "footer-bill");
        if (!footer.isEmpty()) b.append(footer).append('\n');
        if (t.getBoolean("cancelled")) b.append(RULE).append("\nSTORNIRANO: ").append(t.getString("storno_reason")).append('\n');
        return b.toString();
    }

    /** The VAT table: per rate the base, the tax and the gross amount of the invoices' lines. */
    private static void vat(StringBuilder b, List<JSONObject> invoices) throws JSONException {
        Map<Double, Double> gross = new TreeMap<>();
        for (JSONObject t : invoices) {
            for (int i = 0; i < t.getJSONArray("entries").length(); i++) {
                JSONObject e = t.getJSONArray("entries").getJSONObject(i);
                gross.put(e.getDouble("tax_rate"), gross.getOrDefault(e.getDouble("tax_rate"), 0.0) + e.getDouble("total"));
            }
        }
        b.append(String.format(Locale.ROOT, "%-8s%8s%8s%8s\n", "DDV %", "OSNOVA", "DDV", "SKUPAJ"));
        for (Map.Entry<Double, Double> g : gross.entrySet()) {
            double base = g.getValue() / (1 + g.getKey() / 100);
            b.append(String.format(Locale.ROOT, "%-8s%8s%8s%8s\n", money(g.getKey()), money(base),
                    money(g.getValue() - base), money(g.getValue())));
        }
        b.append(RULE).append('\n');
    }

    private static String setting(JSONObject loc, String name) throws JSONException {
        JSONArray settings = loc.getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("name").equals(name)) return settings.getJSONObject(i).getString("value");
        }
        return "";
    }

    private static String line(String left, String right) {
        int gap = RULE.length() - left.length() - right.length();
        return left + " ".repeat(Math.max(1, gap)) + right + "\n";
    }

    private static String money(double v) {
        return String.format(Locale.forLanguageTag("sl-SI"), "%.2f", v);
    }

    /** ZOI as the tax rules make it: MD5 (hex) of the SHA256withRSA signature with the location's certificate. */
    private String zoi(JSONObject loc, String taxNumber, Date issued, String number, String crIdent, double sum)
            throws Exception {
        PrivateKey key = fiscalKeys.get(loc.getInt("id"));
        if (key == null) {
            JSONObject cert = loc.getJSONObject("certificate");
            char[] password = cert.getString("password").toCharArray();
            KeyStore keyStore = KeyStore.getInstance("PKCS12", "SUN");
            keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(cert.getString("file"))), password);
            key = (PrivateKey) keyStore.getKey(cert.getString("alias"), password);
            fiscalKeys.put(loc.getInt("id"), key);
        }
        Signature signature = Signature.getInstance("SHA256withRSA", "SunRsaSign");
        signature.initSign(key);
        signature.update((taxNumber + Store.stamp(issued) + number + loc.getString("ident") + crIdent
                + new DecimalFormat("#0.##").format(sum)).getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(signature.sign())));
    }

    /** The receipt's QR code (ZOI in decimal, tax number, time, check digit) as a Base64 PNG. */
    private static String qr(String zoi, String taxNumber, Date issued) throws Exception {
        String code = String.format("%039d", new BigInteger(zoi, 16))
                + (taxNumber.length() < 8 ? "00000000".substring(taxNumber.length()) + taxNumber : taxNumber)
                + new SimpleDateFormat("yyMMddHHmmss").format(issued);
        int digits = 0;
        for (char c : code.toCharArray()) digits += c - '0';
        code += digits % 10;
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 0, 0);
        int scale = 4;
        BufferedImage image = new BufferedImage(matrix.getWidth() * scale, matrix.getHeight() * scale,
                BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x / scale, y / scale) ? 0x000000 : 0xFFFFFF);
            }
        }
        return Base64.getEncoder().encodeToString(png(image));
    }

    /** A product's picture: a square in the product's colour. */
    private byte[] image(String path) throws Exception {
        for (JSONObject p : store.all("products")) {
            if (!path.equals(p.optString("image", null))) continue;
            int rgb;
            try {
                rgb = Integer.parseInt(p.optString("color", "#9E9E9E").substring(1), 16);
            } catch (RuntimeException e) {
                rgb = 0x9E9E9E;
            }
            BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            for (int x = 0; x < 64; x++) {
                for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
            }
            return png(image);
        }
        throw new Fail(404, "Slika ne obstaja.");
    }

    private static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    // ---- small helpers ----

    /** Keys of an object keyed by numbers (after a prefix), in number order. */
    private static List<String> sortedKeys(JSONObject o, String... prefix) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = o == null ? Collections.<String>emptyIterator() : o.keys(); it.hasNext(); ) {
            keys.add(it.next());
        }
        int skip = prefix.length > 0 ? prefix[0].length() : 0;
        keys.sort((a, b) -> Integer.compare(Store.id(a.substring(skip)), Store.id(b.substring(skip))));
        return keys;
    }

    /** From the start of the first day to the end of the last (yyyy-MM-dd; "null" = today). */
    private static long[] range(String from, String to) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
        f.setLenient(false);
        try {
            String today = f.format(new Date());
            Calendar end = Calendar.getInstance();
            end.setTime(f.parse(to.equals("null") ? today : to));
            end.add(Calendar.DAY_OF_MONTH, 1);
            return new long[]{f.parse(from.equals("null") ? today : from).getTime(), end.getTimeInMillis()};
        } catch (ParseException e) {
            throw new Fail(422, "Neveljaven datum: " + from + " / " + to);
        }
    }

    private static long time(String stamp) {
        try {
            return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").parse(stamp).getTime();
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }
}
