/*
 * A plain mutable record of one traffic entry. It holds identifiers for its location and cash
 * register, creation and update timestamps, a sum kept both as text and as a Double, and zoi and
 * QR-code strings. Each field has a getter and a setter that store and return the value with no
 * checks. The only derived value is getCreated_atFormatted, which turns the numeric creation time
 * into readable text. Because no setter touches another field, callers must keep related fields
 * consistent themselves.
 */
package si.alteto.kobein.Models;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Traffic {
    private String id;
    private String location_id;
    private String cash_register_id;
    private String traffic_type;
    /**
     * Numeric ident, while location_ident and cr_ident are kept as text.
     */
    private Integer ident;
    private String location_ident;
    private String cr_ident;

    private String created_by;
    private Long updated_at;
    /**
     * Milliseconds since the epoch, because getCreated_atFormatted passes it straight to new
     * Date(long).
     */
    private Long created_at;
    private String printed_ticket;
    private String next_ident;
    /**
     * The text sum and sum_numeric are set separately, and nothing here keeps them in agreement.
     */
    private String sum;
    private Double sum_numeric;
    private String zoi;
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

    public Integer getIdent() {
        return ident;
    }

    public void setIdent(Integer ident) {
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
     * Builds a new SimpleDateFormat on each call, so no formatter state is shared between threads.
     * It uses the device's default time zone, so with UTC, created_at 0 gives "01.01.1970
     * 00:00:00". A null created_at throws a NullPointerException when it is unboxed.
     */
    public String getCreated_atFormatted() {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
        return simpleDateFormat.format(new Date(created_at));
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

    public String getNext_ident() {
        return next_ident;
    }

    public void setNext_ident(String next_ident) {
        this.next_ident = next_ident;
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

    public String getZoi() {
        return zoi;
    }

    public void setZoi(String zoi) {
        this.zoi = zoi;
    }

    public String getQr_code() {
        return qr_code;
    }

    public void setQr_code(String qr_code) {
        this.qr_code = qr_code;
    }
}
