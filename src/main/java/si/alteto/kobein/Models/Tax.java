/*
 * Holds one VAT rate with its ownership, description and audit fields as a plain bean of getters
 * and setters. getValueFormatted turns the numeric rate into a display label, and toString dumps
 * every field on one line. Neither method changes state, and both accept an instance whose fields
 * are unset.
 */
package si.alteto.kobein.Models;

import java.text.DecimalFormat;

/**
 * VAT rate. value is a percent, e.g. 22.0. Timestamps are epoch milliseconds. Every field may be
 * null.
 */
public class Tax {
    private String id;
    private String owner_id;
    private String name;
    private Double value;
    private String country_id;
    private String location_id;
    private String description;
    /**
     * null means the flag was never set; unboxing it into boolean throws NullPointerException.
     */
    private Boolean active_record;
    private String sort_order;
    private String created_by;
    private String updated_by;
    /**
     * Boxed Longs, so a timestamp that was never set stays null instead of reading as 0, which
     * would be the epoch.
     */
    private Long created_at;
    private Long updated_at;
    private Long deleted_at;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getOwner_id() {
        return owner_id;
    }

    public void setOwner_id(String owner_id) {
        this.owner_id = owner_id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getValue() {
        return value;
    }

    /**
     * Returns the value with a percent sign, e.g. 22.0 gives "22%". Returns an empty string when
     * value is unset, and follows the same "##.##" rounding and locale rules as the prices.
     */
    public String getValueFormatted() {
        if (value != null) {
            // "##.##" drops trailing zeros and keeps at most two decimals: 9.5 gives "9.5", and
            // 8.125 gives "8.12" under DecimalFormat's default HALF_EVEN rounding. The decimal
            // separator follows the default locale, so it becomes a comma where the locale uses
            // one.
            DecimalFormat df = new DecimalFormat("##.##");
            return (df.format(value) + "%");
        }
        return "";
    }

    public void setValue(Double value) {
        this.value = value;
    }

    public String getCountry_id() {
        return country_id;
    }

    public void setCountry_id(String country_id) {
        this.country_id = country_id;
    }

    public String getLocation_id() {
        return location_id;
    }

    public void setLocation_id(String location_id) {
        this.location_id = location_id;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Boolean getActive_record() {
        return active_record;
    }

    public void setActive_record(Boolean active_record) {
        this.active_record = active_record;
    }

    public String getSort_order() {
        return sort_order;
    }

    public void setSort_order(String sort_order) {
        this.sort_order = sort_order;
    }

    public String getCreated_by() {
        return created_by;
    }

    public void setCreated_by(String created_by) {
        this.created_by = created_by;
    }

    public String getUpdated_by() {
        return updated_by;
    }

    public void setUpdated_by(String updated_by) {
        this.updated_by = updated_by;
    }

    public Long getCreated_at() {
        return created_at;
    }

    public void setCreated_at(Long created_at) {
        this.created_at = created_at;
    }

    public Long getUpdated_at() {
        return updated_at;
    }

    public void setUpdated_at(Long updated_at) {
        this.updated_at = updated_at;
    }

    public Long getDeleted_at() {
        return deleted_at;
    }

    public void setDeleted_at(Long deleted_at) {
        this.deleted_at = deleted_at;
    }

    /**
     * Lists fields for logging; Product prints its taxes through this.
     */
    @Override
    public String toString() {
        // String concatenation prints unset fields as the text "null", so this never throws on a
        // partly filled Tax. All fourteen fields are listed; a field added to the class is missing
        // from the log until it is added here too.
        return
                "[id = " + id + ", " +
                        "owner_id = " + owner_id + ", " +
                        "name = " + name + ", " +
                        "value = " + value + ", " +
                        "country_id = " + country_id + ", " +
                        "location_id = " + location_id + ", " +
                        "description = " + description + ", " +
                        "active_record = " + active_record + ", " +
                        "sort_order = " + sort_order + ", " +
                        "created_by = " + created_by + ", " +
                        "updated_by = " + updated_by + ", " +
                        "created_at = " + created_at + ", " +
                        "updated_at = " + updated_at + ", " +
                        "deleted_at = " + deleted_at + "]";
    }
}
