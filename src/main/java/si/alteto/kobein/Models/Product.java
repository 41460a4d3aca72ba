/*
 * Holds a product record as nullable fields with accessors: prices, stock and reorder quantities,
 * tax and unit objects, identifiers, timestamps and display attributes. Beyond plain storage, it
 * formats price_mpc as a euro amount, collects group ids into a lazily created list and renders
 * most fields into a bracketed string. The Unit and Tax fields are held as objects alongside their
 * separate id strings, and nothing here keeps each object and its id in step.
 */
package si.alteto.kobein.Models;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public class Product {
    private String unit_id;
    private String name_alt;
    private Double price_mpcd;
    private String created_by;
    /**
     * This is the only price field with a formatter in this class. price_mpcd and price_nc are
     * only stored and returned.
     */
    private Double price_mpc;
    private String description;
    private Double reorder_qty;
    private String in_tax_id;
    private Unit unit;
    private String type;
    private Tax tax_in;
    private String name;
    private Long updated_at;
    private String id;
    private String ean;
    private String updated_by;
    /**
     * Kept as a raw JSONObject rather than mapped to a model. toString prints it through
     * JSONObject's own string form.
     */
    private JSONObject pivot;
    private String location_id;
    private Tax tax_out;
    private String category_id;
    private String ident;
    private String icon;
    /**
     * Timestamps are boxed Longs and stay null until set. This class never converts or formats
     * them.
     */
    private Long deleted_at;
    private String sort_order;
    private Long created_at;
    private Double price_nc;
    private String supplier_id;
    private Boolean active_record;
    private Double weight;
    /**
     * Starts null and is created on the first addGroup_id call. setGroups can put any list, or
     * null, in its place.
     */
    private ArrayList<String> groups;
    private Double output_dosage;
    private Double input_dosage;
    private String out_tax_id;
    private String color;
    private String students;
    private Double stock_qty;
    private String image;
    /**
     * These two flags are Booleans here, while Item keeps its own price_change as an Integer. The
     * two are separate fields with no link between them.
     */
    private Boolean name_change;
    private Boolean price_change;
    private Double initial_value;

    public Boolean getActive_record() {
        return active_record;
    }

    public void setActive_record(Boolean active_record) {
        this.active_record = active_record;
    }

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getOutput_dosage() {
        return output_dosage;
    }

    public void setOutput_dosage(Double output_dosage) {
        this.output_dosage = output_dosage;
    }

    public Double getInput_dosage() {
        return input_dosage;
    }

    public void setInput_dosage(Double input_dosage) {
        this.input_dosage = input_dosage;
    }

    public String getOut_tax_id() {
        return out_tax_id;
    }

    public void setOut_tax_id(String out_tax_id) {
        this.out_tax_id = out_tax_id;
    }

    public Double getPrice_nc() {
        return price_nc;
    }

    public void setPrice_nc(Double price_nc) {
        this.price_nc = price_nc;
    }

    public String getUnit_id() {
        return unit_id;
    }

    public void setUnit_id(String unit_id) {
        this.unit_id = unit_id;
    }

    public String getName_alt() {
        return name_alt;
    }

    public void setName_alt(String name_alt) {
        this.name_alt = name_alt;
    }

    public Double getPrice_mpcd() {
        return price_mpcd;
    }

    public void setPrice_mpcd(Double price_mpcd) {
        this.price_mpcd = price_mpcd;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public Tax getTax_in() {
        return tax_in;
    }

    public void setTax_in(Tax tax_in) {
        this.tax_in = tax_in;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public Double getReorder_qty() {
        return reorder_qty;
    }

    public void setReorder_qty(Double reorder_qty) {
        this.reorder_qty = reorder_qty;
    }

    public JSONObject getPivot() {
        return pivot;
    }

    public void setPivot(JSONObject pivot) {
        this.pivot = pivot;
    }

    public Tax getTax_out() {
        return tax_out;
    }

    public void setTax_out(Tax tax_out) {
        this.tax_out = tax_out;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Long created_at) {
        this.created_at = created_at;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public Double getPrice_mpc() {
        return price_mpc;
    }

    /**
     * Multiplies price_mpc by qty and prefixes the euro sign, with up to two fraction digits and
     * no trailing zeros. For example, 3.5 with qty 2 gives "€7". A null price_mpc returns an empty
     * string.
     */
    public String getPrice_mpcFormatted(int qty) {
        if (price_mpc != null) {
            DecimalFormat df = new DecimalFormat("##.##");
            return ("€" + df.format(price_mpc * qty));
        }
        return "";
    }

    /**
     * Passes a quantity of one, so the result is the plain unit price.
     */
    public String getPrice_mpcFormatted() {
        return getPrice_mpcFormatted(1);
    }

    public void setPrice_mpc(Double price_mpc) {
        this.price_mpc = price_mpc;
    }

    public Double getStock_qty() {
        return stock_qty;
    }

    public void setStock_qty(Double stock_qty) {
        this.stock_qty = stock_qty;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public String getStudents() {
        return students;
    }

    public void setStudents(String students) {
        this.students = students;
    }

    public String getSupplier_id() {
        return supplier_id;
    }

    public void setSupplier_id(String supplier_id) {
        this.supplier_id = supplier_id;
    }

    public Long getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(Long deleted_at) {
        this.deleted_at = deleted_at;
    }

    public String getCategory_id() {
        return category_id;
    }

    public void setCategory_id(String category_id) {
        this.category_id = category_id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getIn_tax_id() {
        return in_tax_id;
    }

    public void setIn_tax_id(String in_tax_id) {
        this.in_tax_id = in_tax_id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    public Long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Long updated_at) {
        this.updated_at = updated_at;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getSort_order() {
        return sort_order;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    /**
     * Concatenates fields as name = value pairs inside square brackets. Null fields print as
     * "null", and tax_in, tax_out, unit and pivot appear through their own toString. groups,
     * name_change, price_change and initial_value are not included, so a new field shows up here
     * only if it is added by hand.
     */
    @Override
    public String toString() {
        return
                "[active_record = " + active_record + ", " +
                        "weight = " + weight + ", " +
                        "output_dosage = " + output_dosage + ", " +
                        "input_dosage = " + input_dosage + ", " +
                        "out_tax_id = " + out_tax_id + ", " +
                        "price_nc = " + price_nc + ", " +
                        "unit_id = " + unit_id + ", " +
                        "name_alt = " + name_alt + ", " +
                        "price_mpcd = " + price_mpcd + ", " +
                        "type = " + type + ", " +
                        "tax_in = " + tax_in + ", " +
                        "id = " + id + ", " +
                        "reorder_qty = " + reorder_qty + ", " +
                        "pivot = " + pivot + ", " +
                        "tax_out = " + tax_out + ", " +
                        "ident = " + ident + ", " +
                        "description = " + description + ", " +
                        "name = " + name + ", " +
                        "created_at = " + created_at + ", " +
                        "updated_by = " + updated_by + ", " +
                        "price_mpc = " + price_mpc + ", " +
                        "stock_qty = " + stock_qty + ", " +
                        "created_by = " + created_by + ", " +
                        "icon = " + icon + ", " +
                        "students = " + students + ", " +
                        "supplier_id = " + supplier_id + ", " +
                        "deleted_at = " + deleted_at + ", " +
                        "category_id = " + category_id + ", " +
                        "image = " + image + ", " +
                        "in_tax_id = " + in_tax_id + ", " +
                        "location_id = " + location_id + ", " +
                        "ean = " + ean + ", " +
                        "unit = " + unit + ", " +
                        "updated_at = " + updated_at + ", " +
                        "color = " + color + ", " +
                        "sort_order = " + sort_order + "]";
    }

    public Boolean getName_change() {
        return name_change;
    }

    public void setName_change(Boolean name_change) {
        this.name_change = name_change;
    }

    public Boolean getPrice_change() {
        return price_change;
    }

    public void setPrice_change(Boolean price_change) {
        this.price_change = price_change;
    }

    /**
     * Appends without checking for duplicates, so adding "a" twice leaves ["a", "a"]. If the list
     * is still null, it is created here first.
     */
    public void addGroup_id(String group_id) {
        if (groups == null)
            groups = new ArrayList<>();
        groups.add(group_id);
    }

    /**
     * Returns the field itself, so changes the caller makes to the list show in this product. It
     * is null until a group is added or a list is set.
     */
    public ArrayList<String> getGroups() {
        return groups;
    }

    /**
     * Replaces the list outright. A later addGroup_id appends to whatever list was passed in,
     * including one the caller still holds.
     */
    public void setGroups(ArrayList<String> groups) {
        this.groups = groups;
    }

    public Double getInitial_value() {
        return initial_value;
    }

    public void setInitial_value(Double initial_value) {
        this.initial_value = initial_value;
    }
}
