/*
 * Holds one staff user's personal, contact and login details as a plain bean whose accessors store
 * and return each field unchanged. The one non-string member is an org.json JSONObject, and
 * getPivot returns the very object stored, so changes made through it show up in this User.
 * Nothing here derives one field from another or checks a value.
 */
package si.alteto.kobein.Models;

import org.json.JSONObject;

/**
 * Staff user of the location. Users have no id of their own: the server addresses them by
 * pivot.user_id, and the pivot object is kept as received. gender is "m" or "f". Every field
 * may be null.
 */
public class User {
    private String first_name;
    private String last_name;
    /**
     * Kept apart from first_name and last_name and not derived from them; setting one leaves the
     * others as they were.
     */
    private String name;
    private String address;
    private String city;
    /**
     * Text, so leading zeros and letters survive, unlike the Integer postal code in Customer.
     */
    private String zip;
    private String tax_number;
    private String email;
    private String phone;
    private String mobile;
    /**
     * Stored as text with no parsing, so its format is whatever the setter was given.
     */
    private String birth_date;
    private String image;
    private String gender;
    private String description;
    private String username;
    private String sort_order;
    /**
     * null means the flag was never set; unboxing it into boolean throws NullPointerException.
     */
    private Boolean active_record;
    /**
     * May be null. On a present object, JSONObject.getString throws JSONException for a missing
     * key such as user_id, while optString returns a default instead.
     */
    private JSONObject pivot;

    public String getFirst_name() {
        return first_name;
    }

    public void setFirst_name(String first_name) {
        this.first_name = first_name;
    }

    public String getLast_name() {
        return last_name;
    }

    public void setLast_name(String last_name) {
        this.last_name = last_name;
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

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getZip() {
        return zip;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    public String getTax_number() {
        return tax_number;
    }

    public void setTax_number(String tax_number) {
        this.tax_number = tax_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getBirth_date() {
        return birth_date;
    }

    public void setBirth_date(String birth_date) {
        this.birth_date = birth_date;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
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

    public JSONObject getPivot() {
        return pivot;
    }

    public void setPivot(JSONObject pivot) {
        this.pivot = pivot;
    }
}
