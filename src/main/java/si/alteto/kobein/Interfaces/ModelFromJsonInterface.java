/*
 * Maps JSON objects from the server onto model objects such as tables, units, taxes, products,
 * groups, traffic records, closures, users, payments and customers. Most fields are read through
 * getFromJson, which gives null for a missing or JSON-null key, and are then cast, often trying
 * String first and falling back to Integer, Boolean or Double when the cast throws. Date texts
 * become epoch milliseconds through getMillisFromStringDate. getGroup maps each nested product
 * with getProduct, which maps its nested unit and taxes with getUnit and getTax. Each mapper
 * catches failures in an outer try and returns the partly filled object.
 */
package si.alteto.kobein.Interfaces;

import android.util.Base64;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

import si.alteto.kobein.Models.Closures;
import si.alteto.kobein.Models.Customer;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.Models.User;
import si.alteto.kobein.Utils.Printer;

/**
 * Holds no state: every method is static and builds a new model on each call, so the mappers can
 * be called in any order and nested calls share nothing but the JSON they are given.
 */
public class ModelFromJsonInterface {
    /**
     * Returns the value in whatever Java type org.json produced for it, or null. Callers rely on
     * the null for an absent key, so checks such as getFromJson(...) != null skip a field instead
     * of failing, and a cast of null to String or Boolean succeeds and passes null to the setter.
     */
    private static Object getFromJson(JSONObject jsonObject, String name) {
        Object val = null;
        try {
            // isNull also returns true for a key holding JSONObject.NULL, so an explicit null in
            // the JSON reads the same as a missing key; a null jsonObject gives null as well.
            if (jsonObject != null && jsonObject.has(name) && !jsonObject.isNull(name)) {
                val = jsonObject.get(name);
            }
        }  catch (Exception ex) {
            // Any exception from get is printed and swallowed, so callers never see a failure from
            // this helper, only a null.
            val = null;
            ex.printStackTrace();
        }
        return val;
    }

    /**
     * The result is Date.getTime(), which is epoch milliseconds. It is null when
     * the text is null, empty, the literal "null", or matches neither pattern.
     */
    private static Long getMillisFromStringDate(String stringDate) {
        Long val = null;
        Date date = null;
        SimpleDateFormat simpleDateFormat;

        if (stringDate != null && !stringDate.equals("null") && stringDate.length() != 0) {
            // A new formatter is built on every call, so no SimpleDateFormat instance is shared
            // between calls. It parses in the device's default time zone, so the same text yields
            // different millis in different zones, and parse(String) stops once the pattern is
            // matched, so any text after the seconds is ignored.
            simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            try {
                date = simpleDateFormat.parse(stringDate);
                val = date.getTime();
            } catch (ParseException e) {
                // Reached when the first pattern fails, for example for a text holding only day,
                // month and year; such a text parses as midnight of that day.
                simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy");
                try {
                    date = simpleDateFormat.parse(stringDate);
                    val = date.getTime();
                } catch (ParseException e2) {
                    // Text matching neither pattern gives null, so the model's date field stays
                    // empty instead of the mapping failing.
                    val = null;
                    e2.printStackTrace();
                }

            }
        }
        return val;
    }

    /**
     * Builds a Table with only id and name. It has no null guard of its own, but getFromJson
     * returns null for a null object, so a null argument gives a Table whose id and name are null.
     */
    public static Table getTable(JSONObject jsonData) {
        Table table = new Table();
        try {
            try {
                // A numeric id makes the String cast throw ClassCastException, so the catch reads
                // it again as Integer and stores its decimal text, e.g. 7 becomes "7". Any other
                // type, such as a Long, fails again and goes to the outer catch, leaving name
                // unset. The same String-then-Integer pattern recurs for ids and sort orders in
                // the mappers below.
                table.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                table.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
           table.setName((String) getFromJson(jsonData, "name"));
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return table;
    }


    /**
     * The only mapper that returns null, and only for a null argument; getProduct passes null here
     * when a product has no unit key.
     */
    public static Unit getUnit(JSONObject jsonData) {
        if (jsonData == null) {
            return null;
        }
        Unit unit = new Unit();

        try {
            try {
                unit.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
            unit.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
        }
            unit.setName((String) getFromJson(jsonData, "name"));
            unit.setValue((String) getFromJson(jsonData, "value"));
            unit.setLocation_id((String) getFromJson(jsonData, "location_id"));
            unit.setDescription((String) getFromJson(jsonData, "description"));
            try {
                // active_record is accepted in four encodings, tried in order until one does not
                // throw: a JSON boolean; a numeric string, true only for "1"; an integer, true
                // only for 1; and finally the string "true". For example the string "true" fails
                // the Boolean cast, fails Integer.valueOf with NumberFormatException, fails the
                // Integer cast and is matched by the last step. A failure in the last step goes to
                // the outer catch. The same chain recurs in the other mappers.
                unit.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e1) {
                try {
                    unit.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e2) {
                    try {
                        unit.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e3) {
                        unit.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
            try {
                unit.setSort_order((String) getFromJson(jsonData, "sort_order"));
            } catch (Exception e) {
                unit.setSort_order(String.valueOf((Integer) getFromJson(jsonData, "sort_order")));
            }
            unit.setCreated_by((String) getFromJson(jsonData, "created_by"));
            unit.setUpdated_by((String) getFromJson(jsonData, "updated_by"));
            // Dates arrive as text and are stored as epoch milliseconds, or null when missing or
            // unparseable; a non-string date value makes the cast throw into the outer catch,
            // leaving the later dates unset.
            unit.setCreated_at(getMillisFromStringDate((String) getFromJson(jsonData, "created_at")));
            unit.setUpdated_at(getMillisFromStringDate((String) getFromJson(jsonData, "updated_at")));
            unit.setDeleted_at(getMillisFromStringDate((String) getFromJson(jsonData, "deleted_at")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return unit;
    }

    /**
     * Builds a Tax; used on its own and by getProduct for the nested tax_in and tax_out objects.
     */
    public static Tax getTax(JSONObject jsonData) {
        Tax tax = new Tax();
        try {
            try {
                tax.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                tax.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            tax.setOwner_id((String) getFromJson(jsonData, "owner_id"));
            tax.setName((String) getFromJson(jsonData, "name"));

            try {
                // value is looked up up to three times. A text such as "22" parses to 22.0, and an
                // integer 22 fails the String cast and is parsed from "22" in the catch. A
                // fractional JSON number such as 9.5 arrives as a Double, fails both casts and
                // ends the mapping in the outer catch, so the fields after value stay unset.
                tax.setValue(getFromJson(jsonData, "value") != null ? Double.parseDouble((String) getFromJson(jsonData, "value")) :  null);
            } catch (Exception ex) {
                tax.setValue(getFromJson(jsonData, "value") != null ? Double.parseDouble(String.valueOf((Integer) getFromJson(jsonData, "value"))) :  null);
            }
            tax.setCountry_id((String) getFromJson(jsonData, "country_id"));
            tax.setLocation_id((String) getFromJson(jsonData, "location_id"));
            tax.setDescription((String) getFromJson(jsonData, "description"));
            try {
                tax.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e1) {
                try {
                    tax.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e2) {
                    try {
                        tax.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e3) {
                        tax.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
            try {
                tax.setSort_order((String) getFromJson(jsonData, "sort_order"));
            } catch (Exception e) {
                tax.setSort_order(String.valueOf((Integer) getFromJson(jsonData, "sort_order")));
            }
            tax.setCreated_by((String) getFromJson(jsonData, "created_by"));
            tax.setUpdated_by((String) getFromJson(jsonData, "updated_by"));
            tax.setCreated_at(getMillisFromStringDate((String) getFromJson(jsonData, "created_at")));
            tax.setUpdated_at(getMillisFromStringDate((String) getFromJson(jsonData, "updated_at")));
            tax.setDeleted_at(getMillisFromStringDate((String) getFromJson(jsonData, "deleted_at")));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tax;
    }

    /**
     * Builds a Product and tags it with loadingGroup, the id of the group it was loaded under;
     * getGroup passes its own id here.
     */
    public static Product getProduct(JSONObject jsonData, String loadingGroup) {
        Product product = new Product();

        try {
            try {
                product.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                product.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            try {
                // product_name takes precedence; name is used only when product_name is absent,
                // JSON null or empty, so a record with both keys keeps product_name. A failure
                // here is printed and mapping continues with the next field.
                if (jsonData.has("product_name")) {
                    product.setName((String) getFromJson(jsonData, "product_name"));
                }
                if (jsonData.has("name") && (product.getName() == null || product.getName().equals(""))) {
                    product.setName((String) getFromJson(jsonData, "name"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Added before the remaining fields, so a record that fails after this point still
            // carries its group id.
            product.addGroup_id(loadingGroup);
            product.setName_alt((String) getFromJson(jsonData, "name_alt"));
            product.setColor((String) getFromJson(jsonData, "color"));
            // A present image is Base64 text whose decoded UTF-8 bytes form a storage path,
            // appended to a fixed server prefix to build the image address; an absent image gives
            // an empty string, not null. Invalid Base64 makes Base64.decode throw
            // IllegalArgumentException, which goes to the outer catch and leaves the rest of the
            // product unset.
            if (getFromJson(jsonData, "image") != null) {
                byte[] data = Base64.decode((String) getFromJson(jsonData, "image"), Base64.DEFAULT);
                String text = new String(data, "UTF-8");
                product.setImage("https://pos.example/storage/" + text);
            } else {
                product.setImage("");
            }
            product.setIcon((String) getFromJson(jsonData, "icon"));
            product.setEan((String) getFromJson(jsonData, "ean"));
            product.setIdent((String) getFromJson(jsonData, "product_ident"));
            product.setSupplier_id((String) getFromJson(jsonData, "supplier_id"));

            try {
                // The nested unit goes through getUnit; a missing unit key passes null and gives a
                // null unit, while a unit key holding JSON null makes getJSONObject throw, and the
                // empty catch skips setting the unit.
                product.setUnit((getUnit(jsonData.has("unit") ? jsonData.getJSONObject("unit"): null)));
            } catch (Exception e) {}
            try {
                // unit_id is copied from the mapped unit so the two agree; any exception here is
                // swallowed, leaving unit_id unset.
                product.setUnit_id(product.getUnit().getId());
            } catch (Exception e) {}
            product.setCategory_id((String) getFromJson(jsonData, "category_id"));


            try {
                // Tax ids are stored as text: a String is kept and an Integer such as 3 becomes
                // "3".
                product.setIn_tax_id((String) getFromJson(jsonData, "in_tax_id"));
            } catch (Exception e) {
                product.setIn_tax_id(String.valueOf((Integer) getFromJson(jsonData, "in_tax_id")));
            }
            try {
                product.setOut_tax_id((String) getFromJson(jsonData, "out_tax_id"));
            } catch (Exception e) {
                product.setOut_tax_id(String.valueOf((Integer) getFromJson(jsonData, "out_tax_id")));
            }


            try {
                // price_mpcd and sale_price accept either a numeric string or an integer;
                // sale_price is stored as price_mpc.
                product.setPrice_mpcd(getFromJson(jsonData, "price_mpcd") != null ? Double.parseDouble((String) getFromJson(jsonData, "price_mpcd")) : null);
            } catch (Exception e) {
                product.setPrice_mpcd(getFromJson(jsonData, "price_mpcd") != null ? Double.parseDouble(String.valueOf((Integer) getFromJson(jsonData, "price_mpcd"))) : null);
            }
            try {
                product.setPrice_mpc(getFromJson(jsonData, "sale_price") != null ? Double.parseDouble((String) getFromJson(jsonData, "sale_price")) : null);
            } catch (Exception e) {
                product.setPrice_mpc(getFromJson(jsonData, "sale_price") != null ? Double.parseDouble(String.valueOf((Integer) getFromJson(jsonData, "sale_price"))) : null);
            }
            // price_nc, like input_dosage, output_dosage, stock_qty and reorder_qty below, is read
            // only as a string; a JSON number makes the cast throw into the outer catch, which
            // stops the mapping and leaves the later fields unset.
            product.setPrice_nc(getFromJson(jsonData, "price_nc") != null ? Double.parseDouble((String) getFromJson(jsonData, "price_nc")) : null);

            // Falls back to price_mpcd when no usable sale price came through: sale_price "0" with
            // price_mpcd "12.5" gives price_mpc 12.5, while a sale_price of "9.90" is kept
            // whatever price_mpcd holds. A missing price_mpcd leaves a zero or null price_mpc
            // unchanged.
            if ((product.getPrice_mpc() == null || product.getPrice_mpc() == 0) && product.getPrice_mpcd() != null) {
                product.setPrice_mpc(product.getPrice_mpcd());
            }

            product.setInput_dosage(getFromJson(jsonData, "input_dosage") != null ? Double.parseDouble((String) getFromJson(jsonData, "input_dosage")) : null);
            product.setOutput_dosage(getFromJson(jsonData, "output_dosage") != null ? Double.parseDouble((String) getFromJson(jsonData, "output_dosage")) : null);
            try {
                // weight takes three forms in turn: a numeric string, an integer converted through
                // its text, and a JSON decimal cast straight to Double; for example 0.5 fails the
                // first two casts and is stored by the third. A type fitting none of them throws
                // from the inner catch into the outer one.
                product.setWeight(getFromJson(jsonData, "weight") != null ? Double.parseDouble((String) getFromJson(jsonData, "weight")) : null);
            } catch (Exception e) {
                try {
                    product.setWeight(getFromJson(jsonData, "weight") != null ? Double.parseDouble(String.valueOf((Integer) getFromJson(jsonData, "weight"))) : null);
                } catch (Exception e2) {
                    product.setWeight(getFromJson(jsonData, "weight") != null ? (Double) getFromJson(jsonData, "weight") : null);
                    e2.printStackTrace();
                }
            }
            try {
                // initial_value follows the same three-step chain as weight.
                product.setInitial_value(getFromJson(jsonData, "initial_value") != null ? Double.parseDouble((String) getFromJson(jsonData, "initial_value")) : null);
            } catch (Exception e) {
                try {
                    product.setInitial_value(getFromJson(jsonData, "initial_value") != null ? Double.parseDouble(String.valueOf((Integer) getFromJson(jsonData, "initial_value"))) : null);
                } catch (Exception e2) {
                    product.setInitial_value(getFromJson(jsonData, "initial_value") != null ? (Double) getFromJson(jsonData, "initial_value") : null);
                    e2.printStackTrace();
                }
            }





            product.setStock_qty(getFromJson(jsonData, "stock_qty") != null ? Double.parseDouble((String) getFromJson(jsonData, "stock_qty")) : null);
            product.setReorder_qty(getFromJson(jsonData, "reorder_qty") != null ? Double.parseDouble((String) getFromJson(jsonData, "reorder_qty")) : null);



            try {
                // students, location_id below and the id fields accept a String or an Integer and
                // store text.
                product.setStudents((String) getFromJson(jsonData, "students"));
            } catch (Exception e) {
                product.setStudents(String.valueOf((Integer) getFromJson(jsonData, "students")));
            }
            product.setType((String) getFromJson(jsonData, "type"));
            try {
                product.setLocation_id((String) getFromJson(jsonData, "location_id"));
            } catch (Exception e) {
                product.setLocation_id(String.valueOf((Integer) getFromJson(jsonData, "location_id")));
            }
            product.setDescription((String) getFromJson(jsonData, "description"));
            // Only the exact string "1" gives true here; any other string, such as "0" or "true",
            // gives false without reaching the catch.
            try {
                // A missing name_change fails the string check and is false in the Integer one.
                // The same holds for price_change below.
                product.setName_change(((String) getFromJson(jsonData, "name_change")).equals("1"));
            } catch (Exception e) {
                product.setName_change(Integer.valueOf(1).equals(getFromJson(jsonData, "name_change")));
            }
            try {
                product.setPrice_change(((String) getFromJson(jsonData, "price_change")).equals("1"));
            } catch (Exception e) {
                product.setPrice_change(Integer.valueOf(1).equals(getFromJson(jsonData, "price_change")));
            }
            // Same four-step active_record chain as in getUnit.
            try {
                product.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e1) {
                try {
                    product.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e2) {
                    try {
                        product.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e3) {
                        product.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
            try {
                product.setSort_order((String) getFromJson(jsonData, "sort_order"));
            } catch (Exception e) {
                product.setSort_order(String.valueOf((Integer) getFromJson(jsonData, "sort_order")));
            }
            product.setCreated_by((String) getFromJson(jsonData, "created_by"));
            product.setUpdated_by((String) getFromJson(jsonData, "updated_by"));
            product.setCreated_at(getMillisFromStringDate((String) getFromJson(jsonData, "created_at")));
            product.setUpdated_at(getMillisFromStringDate((String) getFromJson(jsonData, "updated_at")));
            product.setDeleted_at(getMillisFromStringDate((String) getFromJson(jsonData, "deleted_at")));

            // pivot is kept as the raw JSONObject, empty when the key is absent; a pivot key
            // holding JSON null makes getJSONObject throw into the outer catch, so the taxes below
            // stay unset.
            product.setPivot(jsonData.has("pivot") ?  jsonData.getJSONObject("pivot") : new JSONObject());
            // tax_in and tax_out are each mapped by getTax only when present and not JSON null;
            // otherwise the field is set to null.
            product.setTax_in(jsonData.has("tax_in") && !jsonData.isNull("tax_in") ? getTax(jsonData.getJSONObject("tax_in")) :  null);
            product.setTax_out(jsonData.has("tax_out") && !jsonData.isNull("tax_out") ? getTax(jsonData.getJSONObject("tax_out")) :  null);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return product;
    }

    /**
     * Builds a Group and its product list; the products are tagged with this group's id, so the id
     * is mapped before the loop runs.
     */
    public static Group getGroup(JSONObject jsonData) {
        Group group = new Group();

        try {
            try {
                group.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                group.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            group.setName((String) getFromJson(jsonData, "name"));
            group.setColor((String) getFromJson(jsonData, "color"));
            try {
                group.setSort_order((String) getFromJson(jsonData, "sort_order"));
            } catch (Exception e) {
                group.setSort_order(String.valueOf((Integer) getFromJson(jsonData, "sort_order")));
            }
            try {
                group.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e1) {
                try {
                    group.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e2) {
                    try {
                        group.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e3) {
                        group.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
            // The loop runs only while products is present and not JSON null, and re-reads the
            // array on each pass; an array of three objects gives three getProduct calls. A
            // products value that is not an array, or an element that is not an object, throws
            // into the outer catch, and setProducts is then never called.
            int i = 0;
            ArrayList<Product> products = new ArrayList<>();
            while (!jsonData.isNull("products") && jsonData.has("products") &&  i < jsonData.getJSONArray("products").length()) {
                products.add(getProduct(jsonData.getJSONArray("products").getJSONObject(i), group.getId()));
                i++;
            }
            // A missing or JSON-null products key skips the loop, so the group still gets an empty
            // list rather than none.
            group.setProducts(products);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return group;
    }

    /**
     * Accepts either the traffic record itself or an object wrapping it under traffic-created.
     */
    public static Traffic getTraffic(JSONObject jsonData) {
        Traffic traffic = new Traffic();
        try {
            // After this reassignment every read below uses the inner object; a traffic-created
            // value that is not an object throws into the outer catch and leaves the Traffic
            // empty.
            if (jsonData.has("traffic-created") && !jsonData.isNull("traffic-created")) {
                jsonData = jsonData.getJSONObject("traffic-created");
            }
            try {
                traffic.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception e1) {
                traffic.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            try {
                traffic.setLocation_id((String) getFromJson(jsonData, "location_id"));
            } catch (Exception e1) {
                traffic.setLocation_id(String.valueOf((Integer) getFromJson(jsonData, "location_id")));
            }
            try {
                traffic.setCash_register_id((String) getFromJson(jsonData, "cash_register_id"));
            }  catch (Exception e1) {
                traffic.setCash_register_id(String.valueOf((Integer) getFromJson(jsonData, "cash_register_id")));
            }
            traffic.setTraffic_type((String) getFromJson(jsonData, "traffic_type"));
            try {
                // Unlike the ids, ident is stored as an Integer: a JSON integer is taken as is and
                // a text such as "42" is parsed; a text that is not a number throws
                // NumberFormatException into the outer catch.
                traffic.setIdent((Integer) getFromJson(jsonData, "ident"));
            } catch (Exception e) {
                traffic.setIdent(Integer.valueOf((String) getFromJson(jsonData, "ident")));
            }
            traffic.setLocation_ident((String) getFromJson(jsonData, "location_ident"));
            traffic.setCr_ident((String) getFromJson(jsonData, "cr_ident"));
            traffic.setCreated_by((String) getFromJson(jsonData, "created_by"));
            // Both timestamps become epoch milliseconds through getMillisFromStringDate, null when
            // missing or matching neither pattern.
            traffic.setUpdated_at(getMillisFromStringDate((String) getFromJson(jsonData, "updated_at")));
            traffic.setCreated_at(getMillisFromStringDate((String) getFromJson(jsonData, "created_at")));
            // The printed ticket text is passed through Printer.getStringFromHtml before it is
            // stored.
            traffic.setPrinted_ticket(Printer.getStringFromHtml((String) getFromJson(jsonData, "printed_ticket")));
            traffic.setSum((String) getFromJson(jsonData, "sum"));
            // sum_numeric must be numeric text: Double.valueOf on a missing value throws
            // NullPointerException and a JSON number fails the cast, the outer catch ends the
            // mapping, and zoi, qr_code and next_ident are then left unset.
            traffic.setSum_numeric(Double.valueOf((String) getFromJson(jsonData, "sum_numeric")));
            traffic.setZoi((String) getFromJson(jsonData, "zoi"));
            traffic.setQr_code((String) getFromJson(jsonData, "qr_code"));
            traffic.setNext_ident((String) getFromJson(jsonData, "next_ident"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return traffic;
    }

    /**
     * Maps a closure record much like getTraffic, but without unwrapping, storing ident as text,
     * adding the traffic_from and traffic_to range and accepting the numeric sum under either of
     * two keys.
     */
    public static Closures getClosures(JSONObject jsonData) {
        Closures closures = new Closures();
        try {
            try {
                closures.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                closures.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }

            try {
                closures.setLocation_id((String) getFromJson(jsonData, "location_id"));
            } catch (Exception ex) {
                closures.setLocation_id(String.valueOf((Integer) getFromJson(jsonData, "location_id")));
            }
            try {
                closures.setCash_register_id((String) getFromJson(jsonData, "cash_register_id"));
            } catch (Exception ex) {
                closures.setCash_register_id(String.valueOf((Integer) getFromJson(jsonData, "cash_register_id")));
            }
            closures.setTraffic_type((String) getFromJson(jsonData, "traffic_type"));
            closures.setTrafficFrom((String) getFromJson(jsonData, "traffic_from"));
            closures.setTrafficTo((String) getFromJson(jsonData, "traffic_to"));
            try {
                // ident is text here: a String is kept and an Integer such as 15 becomes "15".
                closures.setIdent((String) getFromJson(jsonData, "ident"));
            } catch (Exception e) {
                closures.setIdent(String.valueOf((Integer) getFromJson(jsonData, "ident")));
            }
            closures.setLocation_ident((String) getFromJson(jsonData, "location_ident"));
            closures.setCr_ident((String) getFromJson(jsonData, "cr_ident"));
            closures.setCreated_by((String) getFromJson(jsonData, "created_by"));
            closures.setUpdated_at(getMillisFromStringDate((String) getFromJson(jsonData, "updated_at")));
            closures.setCreated_at(getMillisFromStringDate((String) getFromJson(jsonData, "created_at")));
            closures.setPrinted_ticket(Printer.getStringFromHtml((String) getFromJson(jsonData, "printed_ticket")));
            closures.setSum((String) getFromJson(jsonData, "sum"));

            try {
                // sum_numeric is tried first and suma second, so a record carrying only suma still
                // gets its numeric sum; if both are missing or not text, the second Double.valueOf
                // throws into the outer catch and qr_code stays unset.
                closures.setSum_numeric(Double.valueOf((String) getFromJson(jsonData, "sum_numeric")));
            } catch (Exception e1) {
                closures.setSum_numeric(Double.valueOf((String) getFromJson(jsonData, "suma")));
            }
            closures.setQr_code((String) getFromJson(jsonData, "qr_code"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return closures;
    }

    /**
     * Builds a User; no id is read, and pivot is kept as raw JSON as in getProduct.
     */
    public static User getUser(JSONObject jsonData) {
        User user = new User();
        try {
            user.setFirst_name((String) getFromJson(jsonData, "first_name"));
            user.setLast_name((String) getFromJson(jsonData, "last_name"));
            user.setName((String) getFromJson(jsonData, "name"));
            user.setAddress((String) getFromJson(jsonData, "address"));
            user.setCity((String) getFromJson(jsonData, "city"));
            try {
                // zip is tried as Integer first and turned into text, e.g. 1000 becomes "1000"; a
                // string zip, or a missing one whose null makes toString throw, is then read as a
                // String, which stores it or null.
                user.setZip(((Integer) getFromJson(jsonData, "zip")).toString());
            } catch (Exception ex) {
                user.setZip((String) getFromJson(jsonData, "zip"));
            }
            user.setTax_number((String) getFromJson(jsonData, "tax_number"));
            user.setEmail((String) getFromJson(jsonData, "email"));
            user.setPhone((String) getFromJson(jsonData, "phone"));
            user.setMobile((String) getFromJson(jsonData, "mobile"));
            user.setBirth_date((String) getFromJson(jsonData, "birth_date"));
            user.setImage((String) getFromJson(jsonData, "image"));
            user.setGender((String) getFromJson(jsonData, "gender"));
            user.setDescription((String) getFromJson(jsonData, "description"));
            user.setUsername((String) getFromJson(jsonData, "username"));
            try {
                user.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e) {
                try {
                    user.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e1) {
                    try {
                        user.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e2) {
                        user.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
            try {
                user.setSort_order((String) getFromJson(jsonData, "sort_order"));
            } catch (Exception ex) {
                user.setSort_order(String.valueOf((Integer) getFromJson(jsonData, "sort_order")));
            }
            // pivot is read last, so a pivot key holding JSON null throws only after every other
            // field of the user is set.
            user.setPivot(jsonData.has("pivot") ?  jsonData.getJSONObject("pivot") : new JSONObject());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return user;
    }

    /**
     * Builds a Payment, reading two flags, default_payment and active_record, through the same
     * four-step boolean chain used in getUnit.
     */
    public static Payment getPayment(JSONObject jsonData) {
        Payment payment = new Payment();
        try {
            try {
                payment.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                payment.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            payment.setIdent((String) getFromJson(jsonData, "ident"));
            payment.setName((String) getFromJson(jsonData, "name"));
            payment.setImage((String) getFromJson(jsonData, "image"));
            payment.setDescription((String) getFromJson(jsonData, "description"));
            try {
                // For default_payment, a JSON true, the string "1", the integer 1 or the string
                // "true" each give true; a string that is neither a number nor "true" gives false.
                payment.setDefault_payment((Boolean) getFromJson(jsonData, "default_payment"));
            } catch (Exception e) {
                try {
                    payment.setDefault_payment(Integer.valueOf((String) getFromJson(jsonData, "default_payment")) == 1);
                } catch (Exception e2) {
                    try {
                        payment.setDefault_payment(((Integer) getFromJson(jsonData, "default_payment")) == 1);
                    } catch (Exception e3) {
                        payment.setDefault_payment(((String) getFromJson(jsonData, "default_payment")).equals("true"));
                    }
                }
            }
            try {
                payment.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e1) {
                try {
                    payment.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e2) {
                    try {
                        payment.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e3) {
                        payment.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
            try {
                payment.setSort_order((String) getFromJson(jsonData, "sort_order"));
            } catch (Exception e) {
                payment.setSort_order(String.valueOf((Integer) getFromJson(jsonData, "sort_order")));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return payment;
    }

    /**
     * Builds a Customer from a full customer record; getCustomerFromSearch maps a subset of the
     * same keys.
     */
    public static Customer getCustomer(JSONObject jsonData) {
        Customer customer = new Customer();
        try {
            try {
                customer.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                customer.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            customer.setName((String) getFromJson(jsonData, "name"));
            customer.setAddress((String) getFromJson(jsonData, "address"));
            customer.setBilling_address_city((String) getFromJson(jsonData, "billing_address_city"));
            try {
                // The postal code is accepted only as a JSON integer; a string value fails the
                // cast, is printed and skipped, leaving the postal code unset while mapping goes
                // on.
                customer.setBilling_address_postalcode((Integer)getFromJson(jsonData, "billing_address_postalcode"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A missing taxable counts as false, and a missing tax_number leaves the tax number unset.
            Boolean taxable = false;
            try {
                // Only a JSON boolean counts; a taxable of 1 or "1" fails the cast and taxable
                // keeps its false default.
                taxable = (Boolean) getFromJson(jsonData, "taxable");
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                String taxNumber = (String) getFromJson(jsonData, "tax_number");
                // A taxable customer's number gets an "SI" prefix: taxable true with tax_number
                // "12345678" stores "SI12345678", otherwise "12345678" is stored unchanged. A
                // non-string tax_number is printed and skipped.
                customer.setTax_number(taxNumber == null ? null : (Boolean.TRUE.equals(taxable) ? "SI" : "") + taxNumber);
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // Same four-step active_record chain as the other mappers; it runs last, so a
                // failure in its final step reaches the outer catch with all other fields already
                // set.
                customer.setActive_record((Boolean) getFromJson(jsonData, "active_record"));
            } catch (Exception e1) {
                try {
                    customer.setActive_record(Integer.valueOf((String) getFromJson(jsonData, "active_record")) == 1);
                } catch (Exception e2) {
                    try {
                        customer.setActive_record(((Integer) getFromJson(jsonData, "active_record")) == 1);
                    } catch (Exception e3) {
                        customer.setActive_record(((String) getFromJson(jsonData, "active_record")).equals("true"));
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return customer;
    }

    /**
     * Maps a customer from a search result with the same id, name, address, city and tax number
     * handling as getCustomer, without the postal code, and marks the customer active without
     * reading active_record.
     */
    public static Customer getCustomerFromSearch(JSONObject jsonData) {
        Customer customer = new Customer();
        try {
            try {
                customer.setId((String) getFromJson(jsonData, "id"));
            } catch (Exception ex) {
                customer.setId(String.valueOf((Integer) getFromJson(jsonData, "id")));
            }
            customer.setName((String) getFromJson(jsonData, "name"));
            customer.setAddress((String) getFromJson(jsonData, "address"));
            customer.setBilling_address_city((String) getFromJson(jsonData, "billing_address_city"));
            Boolean taxable = false;
            try {
                taxable = (Boolean) getFromJson(jsonData, "taxable");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A non-string tax_number throws into the outer catch, which skips setActive_record,
            // so such a customer is returned without being marked active.
            String taxNumber = (String) getFromJson(jsonData, "tax_number");
            customer.setTax_number(taxNumber == null ? null : (Boolean.TRUE.equals(taxable) ? "SI" : "") + taxNumber);
            customer.setActive_record(true);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return customer;
    }
}
