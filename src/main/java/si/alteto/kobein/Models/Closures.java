/*
 * Holds one closure record as plain nullable fields with getters and setters. It adds two
 * read-only formatted views for display: the creation timestamp as a day-month-year string, and
 * the numeric sum with a trailing euro sign. Nothing keeps the text sum and the numeric sum in
 * step, so each is set and read on its own.
 */
package si.alteto.kobein.Models;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Closures {
    private String id;
    private String ident;
    private String location_id;
    private String location_ident;
    private String cash_register_id;
    private String cr_ident;
    private String created_by;
    /**
     * Both timestamps are boxed Longs in milliseconds since the epoch, which is how new Date(long)
     * in getCreated_atFormatted reads them. Either may be null until it is set.
     */
    private Long updated_at;
    private Long created_at;
    private String printed_ticket;
    /**
     * The text and numeric forms of the sum are independent fields. Setting one never updates the
     * other, and only sum_numeric feeds the formatted getter.
     */
    private String sum;
    private Double sum_numeric;
    private String traffic_type;
    private String trafficTo;
    private String trafficFrom;
    private String qr_code;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getCash_register_id() {
        return cash_register_id;
    }

    public void setCash_register_id(String cash_register_id) {
        this.cash_register_id = cash_register_id;
    }

    public String getTraffic_type() {
        return traffic_type;
    }

    public void setTraffic_type(String traffic_type) {
        this.traffic_type = traffic_type;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getLocation_ident() {
        return location_ident;
    }

    public void setLocation_ident(String location_ident) {
        this.location_ident = location_ident;
    }

    public String getCr_ident() {
        return cr_ident;
    }

    public void setCr_ident(String cr_ident) {
        this.cr_ident = cr_ident;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public Long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Long updated_at) {
        this.updated_at = updated_at;
    }

    public Long getCreated_at() {
        return created_at;
    }

    /**
     * Formats created_at in the JVM default time zone as dd.MM.yyyy, with no time part. created_at
     * must be set first, because unboxing a null Long into new Date throws a NullPointerException.
     */
    public String getCreated_atFormatted() {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return (sdf.format(new Date(created_at)));
    }

    public void setCreated_at(Long created_at) {
        this.created_at = created_at;
    }

    public String getPrinted_ticket() {
        return printed_ticket;
    }

    public void setPrinted_ticket(String printed_ticket) {
        this.printed_ticket = printed_ticket;
    }

    public String getSum() {
        return sum;
    }

    public void setSum(String sum) {
        this.sum = sum;
    }

    public Double getSum_numeric() {
        return sum_numeric;
    }

    public void setSum_numeric(Double sum_numeric) {
        this.sum_numeric = sum_numeric;
    }

    /**
     * Uses at most two fraction digits, drops trailing zeros and takes the default locale's
     * decimal separator, then appends a space and the euro sign. For example, 12.5 gives "12.5 €"
     * and 4.0 gives "4 €". A null sum_numeric yields an empty string instead of throwing.
     */
    public String getSum_numericFormatted() {
        if(sum_numeric!=null) {
            DecimalFormat df = new DecimalFormat("##.##");
            return df.format(sum_numeric) + " €";
        }
        return "";
    }

    public String getTrafficTo() {
        return trafficTo;
    }

    public void setTrafficTo(String trafficTo) {
        this.trafficTo = trafficTo;
    }

    public String getTrafficFrom() {
        return trafficFrom;
    }

    public void setTrafficFrom(String trafficFrom) {
        this.trafficFrom = trafficFrom;
    }

    public String getQr_code() {
        return qr_code;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }
}
