/*
 * Holds one payment type as a plain bean: each field has a getter and setter that store and return
 * the value unchanged, with no validation.
 */
package si.alteto.kobein.Models;

/**
 * Payment type, such as cash or card. Every field may be null.
 */
public class Payment {
    private String id;
    private String ident;
    private String name;
    private String image;
    private String description;
    /**
     * Kept as text, so a plain string comparison would put "10" before "9"; convert to a number
     * before ordering by it.
     */
    private String sort_order;
    /**
     * These flags may be null; testing one directly in an if unboxes it and throws
     * NullPointerException, so Boolean.TRUE.equals is the null-tolerant check.
     */
    private Boolean active_record;
    private Boolean default_payment;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getIdent() {
        return ident;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getSort_order() {
        return sort_order;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    public Boolean getActive_record() {
        return active_record;
    }

    public void setActive_record(Boolean active_record) {
        this.active_record = active_record;
    }

    public Boolean getDefault_payment() {
        return default_payment;
    }

    public void setDefault_payment(Boolean default_payment) {
        this.default_payment = default_payment;
    }
}
