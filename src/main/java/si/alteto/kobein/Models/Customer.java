/*
 * Holds one customer as a plain bean with a getter and setter per field and no logic or
 * validation. Because the fields use underscores, the accessors do too, as in getTax_number.
 */
package si.alteto.kobein.Models;

/**
 * Business customer for invoices. tax_number may carry the "SI" prefix. Every field may be null.
 */
public class Customer {
    private String id;
    private String name;
    private String address;
    private String billing_address_city;
    /**
     * Stored as a number, so a leading zero in a postal code would be lost; the Integer wrapper
     * keeps null apart from zero.
     */
    private Integer billing_address_postalcode;
    private String tax_number;
    /**
     * null means the flag was never set, which differs from false; unboxing a null into boolean
     * throws NullPointerException.
     */
    private Boolean active_record;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBilling_address_city() {
        return billing_address_city;
    }

    public void setBilling_address_city(String billing_address_city) {
        this.billing_address_city = billing_address_city;
    }

    public Integer getBilling_address_postalcode() {
        return billing_address_postalcode;
    }

    public void setBilling_address_postalcode(Integer billing_address_postalcode) {
        this.billing_address_postalcode = billing_address_postalcode;
    }

    public String getTax_number() {
        return tax_number;
    }

    public void setTax_number(String tax_number) {
        this.tax_number = tax_number;
    }

    public Boolean getActive_record() {
        return active_record;
    }

    public void setActive_record(Boolean active_record) {
        this.active_record = active_record;
    }
}
