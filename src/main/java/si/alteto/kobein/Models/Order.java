/*
 * Represents an order with its line items, invoice and customer details, and the payments recorded
 * against it. Totals come from getSum, which walks the items, multiplies quantity by price and
 * takes off each item's fractional discount, optionally overwriting every item's discount first.
 * Payments move between a list of TrafficPayment objects and a JSON object keyed by payment id,
 * with name and value entries. getTrafficPaymentsJson writes that shape, and the JSONObject setter
 * reads it back, appending to any list already held.
 */
package si.alteto.kobein.Models;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Order {

    private Long id;
    private String status;
    private ArrayList<Item> items;
    private String location_id;
    private Table table;
    private Boolean uploaded;
    private Long invoice_date;
    private String invoice_number;
    private String invoice_cash_register;
    private String invoice_tax;
    private String invoice_zoi;
    private String invoice_qrcode;
    private String comment;
    /**
     * This is the only field with a default: customer_company starts false rather than null.
     */
    private Boolean customer_company = false;
    private String customer_ident;
    private String customer_tax;
    private String customer_name;
    private String customer_address;
    private String customer_city;
    private String customer_postcode;
    private Integer invoice_ident;
    private String invoice_text;
    private Integer invoice_print_count;
    private String user_id;
    private ArrayList<TrafficPayment> trafficPayments;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public ArrayList<Item> getItems() {
        return items;
    }

    public void setItems(ArrayList<Item> items) {
        this.items = items;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public Table getTable() {
        return table;
    }

    public void setTable(Table table) {
        this.table = table;
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Long getInvoice_date() {
        return invoice_date;
    }

    /**
     * Formats invoice_date in the JVM default time zone, with dots between hours, minutes and
     * seconds. invoice_date must be set, since a null Long throws on unboxing into new Date.
     */
    public String getInvoice_dateFormatted() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH.mm.ss");
        return (sdf.format(new Date(invoice_date)));
    }

    /**
     * Formats the same instant in the same time zone as the dotted form, but in year-month-day
     * order with colons between the time parts. The same non-null precondition on invoice_date
     * holds.
     */
    public String getInvoice_dateOfflineFormatted() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return (sdf.format(new Date(invoice_date)));
    }

    public void setInvoice_date(Long invoice_date) {
        this.invoice_date = invoice_date;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public void setInvoice_number(String invoice_number) {
        this.invoice_number = invoice_number;
    }

    public String getInvoice_cash_register() {
        return invoice_cash_register;
    }

    public void setInvoice_cash_register(String invoice_cash_register) {
        this.invoice_cash_register = invoice_cash_register;
    }

    public String getInvoice_tax() {
        return invoice_tax;
    }

    public void setInvoice_tax(String invoice_tax) {
        this.invoice_tax = invoice_tax;
    }

    public String getInvoice_zoi() {
        return invoice_zoi;
    }

    public void setInvoice_zoi(String invoice_zoi) {
        this.invoice_zoi = invoice_zoi;
    }

    public String getInvoice_qrcode() {
        return invoice_qrcode;
    }

    public void setInvoice_qrcode(String invoice_qrcode) {
        this.invoice_qrcode = invoice_qrcode;
    }

    public ArrayList<TrafficPayment> getTrafficPayments() {
        return trafficPayments;
    }

    /**
     * Builds one JSON entry per payment, keyed by the payment's id and holding its name and value.
     * A null list gives an empty object. Payments that share an id collapse to the last one, since
     * put replaces an existing key.
     */
    public JSONObject getTrafficPaymentsJson() {
        JSONObject trafficPaymentsJSON = new JSONObject();
        for (int i = 0; trafficPayments != null && i < trafficPayments.size(); i++) {
            JSONObject tempPayment = new JSONObject();
            try {
                tempPayment.put("name", trafficPayments.get(i).getPayment().getName());
                tempPayment.put("value", trafficPayments.get(i).getValue());

                // The entry is attached only after both puts succeed. A payment whose fields raise
                // JSONException is printed and left out, rather than added half-filled.
                trafficPaymentsJSON.put(trafficPayments.get(i).getPayment().getId(), tempPayment);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return trafficPaymentsJSON;
    }

    /**
     * Reads the shape written by getTrafficPaymentsJson: each key becomes a Payment id, and its
     * object supplies name and value. Entries are appended to the current list, so calling this
     * twice with the same JSON doubles every payment. The list setter, by contrast, replaces the
     * list.
     */
    public void setTrafficPayments(JSONObject trafficPayments) {
        if (this.trafficPayments == null)
            this.trafficPayments = new ArrayList<>();
        try {
            Iterator<String> iter = trafficPayments.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                try {
                    // A key whose value is not an object, or that lacks a numeric value or a name,
                    // throws JSONException here and is skipped. The other entries still load.
                    JSONObject value = trafficPayments.getJSONObject(key);
                    TrafficPayment newPayment = new TrafficPayment();
                    newPayment.setValue(value.getDouble("value"));
                    Payment payment = new Payment();
                    payment.setId(key);
                    payment.setName(value.getString("name"));
                    newPayment.setPayment(payment);
                    this.trafficPayments.add(newPayment);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTrafficPayments(ArrayList<TrafficPayment> trafficPayments) {
        this.trafficPayments = trafficPayments;
    }

    public Double getSum() {
        return getSum(null);
    }

    /**
     * discount_all is a percentage. When it is positive, it is divided by 100 and written into
     * every item's discount, so the change stays on the items after this call. For example, an
     * item with quantity 2, price 5 and discount_all 10 gets discount 0.1, giving 10 − 1 = 9.
     * Values over 100 cap at a full discount through Item.setDiscount. Each item needs non-null
     * quantity, price and discount, or unboxing throws. No items gives 0.0.
     */
    public Double getSum(Double discount_all) {
        Double sum = 0D;
        for (int i = 0; getItems() != null && i < getItems().size(); i++) {
            Double itemPrice = getItems().get(i).getQuantity() * getItems().get(i).getPrice();
            if (discount_all != null && discount_all > 0) {
                getItems().get(i).setDiscount(discount_all / 100);
            }
            itemPrice -= itemPrice * getItems().get(i).getDiscount();
            sum += itemPrice;
        }
        return (sum);
    }

    /**
     * Formats the total computed with each item's stored discount, using at most two fraction
     * digits followed by a space and the euro sign; for example, 9.0 gives "9 €".
     */
    public String getSum_numericFormatted() {
        if (getSum() != null) {
            DecimalFormat df = new DecimalFormat("##.##");
            return df.format(getSum()) + " €";
        }
        return "";
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public Boolean getCustomer_company() {
        return customer_company;
    }

    public void setCustomer_company(Boolean customer_company) {
        this.customer_company = customer_company;
    }

    public String getCustomer_ident() {
        return customer_ident;
    }

    public void setCustomer_ident(String customer_ident) {
        this.customer_ident = customer_ident;
    }

    public String getCustomer_tax() {
        return customer_tax;
    }

    public void setCustomer_tax(String customer_tax) {
        this.customer_tax = customer_tax;
    }

    public String getCustomer_name() {
        return customer_name;
    }

    public void setCustomer_name(String customer_name) {
        this.customer_name = customer_name;
    }

    public String getCustomer_address() {
        return customer_address;
    }

    public void setCustomer_address(String customer_address) {
        this.customer_address = customer_address;
    }

    public String getCustomer_city() {
        return customer_city;
    }

    public void setCustomer_city(String customer_city) {
        this.customer_city = customer_city;
    }

    public String getCustomer_postcode() {
        return customer_postcode;
    }

    public void setCustomer_postcode(String customer_postcode) {
        this.customer_postcode = customer_postcode;
    }

    public Integer getInvoice_ident() {
        return invoice_ident;
    }

    public void setInvoice_ident(Integer invoice_ident) {
        this.invoice_ident = invoice_ident;
    }

    public String getInvoice_text() {
        return invoice_text;
    }

    public void setInvoice_text(String invoice_text) {
        this.invoice_text = invoice_text;
    }

    public Integer getInvoice_print_count() {
        return invoice_print_count;
    }

    public void setInvoice_print_count(Integer invoice_print_count) {
        this.invoice_print_count = invoice_print_count;
    }

    public String getUser_id() {
        return user_id;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }
}
