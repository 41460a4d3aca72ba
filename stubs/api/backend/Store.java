// Stand-in for the app's back end (test source, not part of the app): the records it holds in memory,
// loaded from seed.json beside this file, and the JSON each kind of record is answered with.
package backend;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps one TreeMap per kind, keyed by id, so all() and of() list records in id order. The
 * constructor needs min_version_android in the seed. It passes every seeded record through
 * normalize and stamps created_at and updated_at in the dd.MM.yyyy HH:mm:ss form where they are
 * missing. It rewrites a numeric payment_date as midnight today plus that many days, and it reads
 * the opening stock per product. add gives the next id above the highest one present, so after ids
 * 1, 2 and 5 the new record gets 6. normalize converts fields by name: a price_mpcd of "3,5"
 * becomes "3.50", and a customer tax_number of "si 123" becomes "123". A value that does not parse
 * as a number raises IllegalArgumentException naming the field. Each *Json method starts from
 * copy, a re-parsed copy of the record without its hidden fields, then adds nested units, taxes,
 * pivots or table entries.
 */
class Store {

    /** Kinds of records, as named in the seed file; "traffic" (invoices) and "shifts" start empty. */
    static final String[] KINDS = {"accounts", "locations", "cash_registers", "users", "taxes", "units", "groups",
            "products", "payments", "tables", "customers", "traffic", "shifts"};

    private final Map<String, TreeMap<Integer, JSONObject>> records = new HashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final Map<Integer, JSONArray> tableEntries = new HashMap<>();
    final Map<Integer, Double> openingStock = new HashMap<>();
    int minVersionAndroid;

    Store(String seedPath) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
        minVersionAndroid = seed.getInt("min_version_android");
        String now = stamp(new Date());
        for (String kind : KINDS) {
            records.put(kind, new TreeMap<Integer, JSONObject>());
            JSONArray list = seed.optJSONArray(kind);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                normalize(kind, r, r);
                if (!r.has("created_at")) {
                    r.put("created_at", now);
                    r.put("updated_at", now);
                }
                records.get(kind).put(r.getInt("id"), r);
            }
        }
        for (JSONObject loc : all("locations")) {
            // a number is days from today (the licence paid until then), a text is taken as it is
            if (loc.get("payment_date") instanceof Number) {
                Calendar c = Calendar.getInstance();
                c.set(Calendar.HOUR_OF_DAY, 0);
                c.set(Calendar.MINUTE, 0);
                c.set(Calendar.SECOND, 0);
                c.add(Calendar.DAY_OF_MONTH, loc.getInt("payment_date"));
                loc.put("payment_date", stamp(c.getTime()));
            }
            loc.put("last_change", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        }
        JSONArray stock = seed.optJSONArray("stock");
        for (int i = 0; stock != null && i < stock.length(); i++) {
            openingStock.put(stock.getJSONObject(i).getInt("product_id"), stock.getJSONObject(i).getDouble("quantity"));
        }
    }

    static String stamp(Date d) {
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(d);
    }

    JSONObject get(String kind, int id) {
        return records.get(kind).get(id);
    }

    List<JSONObject> all(String kind) {
        return new ArrayList<>(records.get(kind).values());
    }

    /** Records of a kind that belong to a location. */
    List<JSONObject> of(String kind, int locationId) throws JSONException {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject r : records.get(kind).values()) {
            if (r.getInt("location_id") == locationId) out.add(r);
        }
        return out;
    }

    JSONObject add(String kind, JSONObject r) throws JSONException {
        int id = records.get(kind).isEmpty() ? 1 : records.get(kind).lastKey() + 1;
        r.put("id", id);
        String now = stamp(new Date());
        r.put("created_at", now);
        r.put("updated_at", now);
        records.get(kind).put(id, r);
        return r;
    }

    void remove(String kind, int id) {
        records.get(kind).remove(id);
    }

    // ---- values as the app reads them (api.md 1.3 and 4) ----

    static int id(Object v) {
        if (v instanceof Number) return ((Number) v).intValue();
        return (int) Double.parseDouble(String.valueOf(v).trim());
    }

    static double num(Object v) {
        if (v instanceof Number) return ((Number) v).doubleValue();
        return Double.parseDouble(String.valueOf(v).trim().replace(',', '.'));
    }

    static boolean flag(Object v) {
        if (v instanceof Boolean) return (Boolean) v;
        if (v instanceof Number) return ((Number) v).intValue() == 1;
        String s = String.valueOf(v).trim();
        return s.equals("1") || s.equalsIgnoreCase("true");
    }

    static String plain(Object v) throws JSONException {
        return v instanceof Number ? JSONObject.numberToString((Number) v) : String.valueOf(v);
    }

    static String dec2(double v) {
        return String.format(Locale.ROOT, "%.2f", v);
    }

    /**
     * Copies the given fields from src into r with the JSON type the app's parser needs for them.
     * Throws IllegalArgumentException (with the field name) for a value that is not of that type.
     */
    static void normalize(String kind, JSONObject src, JSONObject r, String... fields) throws JSONException {
        Iterator<String> keys = src.keys();
        List<String> names = new ArrayList<>();
        if (fields.length == 0) {
            while (keys.hasNext()) names.add(keys.next());
        } else {
            for (String f : fields) names.add(f);
        }
        for (String k : names) {
            if (!src.has(k) || src.isNull(k)) continue;
            Object v = src.get(k);
            try {
                switch (k) {
                    case "id": case "location_id": case "account_id": case "unit_id": case "in_tax_id": case "out_tax_id":
                    case "sort_order": case "last_ident": case "billing_address_postalcode":
                        r.put(k, String.valueOf(v).trim().isEmpty() ? 0 : id(v));
                        break;
                    case "active_record": case "default_payment": case "taxable": case "single_device":
                        r.put(k, flag(v));
                        break;
                    case "name_change": case "price_change":
                        r.put(k, flag(v) ? "1" : "0");
                        break;
                    case "price_mpcd": case "sale_price": case "price_nc":
                        r.put(k, dec2(num(v)));
                        break;
                    case "input_dosage": case "output_dosage": case "weight": case "initial_value": case "stock_qty":
                    case "reorder_qty":
                        r.put(k, plain(num(v)));
                        break;
                    case "value":
                        r.put(k, kind.equals("taxes") ? dec2(num(v)) : plain(v));
                        break;
                    case "tax_number":
                        r.put(k, kind.equals("customers") ? plain(v).toUpperCase().replace("SI", "").trim() : plain(v));
                        break;
                    default:
                        r.put(k, v);
                }
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(k);
            }
        }
        if (!r.has("active_record")) r.put("active_record", true);
    }

    // ---- JSON answered for each kind ----

    static JSONObject copy(JSONObject r, String... hidden) throws JSONException {
        JSONObject o = new JSONObject(r.toString());
        for (String h : hidden) o.remove(h);
        return o;
    }

    JSONObject taxJson(JSONObject t) throws JSONException {
        JSONObject o = copy(t);
        o.put("location_id", String.valueOf(t.getInt("location_id")));
        return o;
    }

    JSONObject unitJson(JSONObject u) throws JSONException {
        JSONObject o = copy(u);
        o.put("location_id", String.valueOf(u.getInt("location_id")));
        return o;
    }

    JSONObject productJson(JSONObject p, Integer groupId) throws JSONException {
        JSONObject o = copy(p, "groups", "image");
        if (p.has("image")) {
            o.put("image", Base64.getEncoder().encodeToString(p.getString("image").getBytes(StandardCharsets.UTF_8)));
        }
        JSONObject unit = get("units", p.getInt("unit_id"));
        if (unit != null) o.put("unit", unitJson(unit));
        JSONObject taxOut = get("taxes", p.getInt("out_tax_id"));
        if (taxOut != null) o.put("tax_out", taxJson(taxOut));
        JSONObject taxIn = p.has("in_tax_id") ? get("taxes", p.getInt("in_tax_id")) : null;
        if (taxIn != null) o.put("tax_in", taxJson(taxIn));
        JSONObject pivot = new JSONObject();
        pivot.put("product_id", p.getInt("id"));
        if (groupId != null) pivot.put("group_id", groupId.intValue());
        o.put("pivot", pivot);
        return o;
    }

    JSONObject groupJson(JSONObject g) throws JSONException {
        JSONObject o = copy(g);
        JSONArray products = new JSONArray();
        for (JSONObject p : all("products")) {
            if (inList(p.optJSONArray("groups"), g.getInt("id"))) products.put(productJson(p, g.getInt("id")));
        }
        o.put("products", products);
        return o;
    }

    JSONObject userJson(JSONObject u, int locationId) throws JSONException {
        JSONObject o = copy(u, "password", "role", "settings", "locations");
        JSONObject pivot = new JSONObject();
        pivot.put("user_id", u.getInt("id"));
        pivot.put("location_id", locationId);
        o.put("pivot", pivot);
        return o;
    }

    JSONObject tableJson(JSONObject t, boolean withEntries) throws JSONException {
        JSONObject o = copy(t, "location_id");
        if (withEntries) o.put("entries", entries(t.getInt("id")));
        return o;
    }

    JSONArray entries(int tableId) {
        if (!tableEntries.containsKey(tableId)) tableEntries.put(tableId, new JSONArray());
        return tableEntries.get(tableId);
    }

    static boolean inList(JSONArray list, int id) throws JSONException {
        for (int i = 0; list != null && i < list.length(); i++) {
            if (id(list.get(i)) == id) return true;
        }
        return false;
    }
}
