/*
 * Models an order line that prices a quantity of a product and turns its unit price and fractional
 * discount into display strings. The discount setter caps any value above 1 at 1, so at most the
 * full price is taken off.
 */
package si.alteto.kobein.Models;

import java.text.DecimalFormat;

public class Item {
    private Long id;
    private String table_id;
    private Double quantity;
    private String status;
    private Product product;
    private String name;
    private Double price;
    /**
     * Stored as a fraction of the price, not a percentage: getDiscountFormatted multiplies it by
     * 100, and the two-argument price formatter multiplies by one minus it.
     */
    private Double discount;
    private Boolean uploaded;
    private Integer consecutive_item;
    private Integer price_change;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTable_id() {
        return table_id;
    }

    public void setTable_id(String table_id) {
        this.table_id = table_id;
    }

    public Double getQuantity() {
        return quantity;
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Product getProduct() {
        return product;
    }

    public void setProduct(Product product) {
        this.product = product;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    /**
     * Multiplies the unit price by qty with no discount applied and prefixes the euro sign. For
     * example, price 2.5 and qty 3 give "€7.5". A null price gives an empty string.
     */
    public String getPriceFormatted(int qty) {
        if (price != null) {
            DecimalFormat df = new DecimalFormat("##.##");
            return ("€" + df.format(price * qty));
        }
        return "";
    }

    /**
     * Uses the passed discount as a fraction, not the stored field. For example, price 10, qty 2
     * and discount 0.25 give 10 × 2 × 0.75 = 15, shown as "€15". Once price is set, both arguments
     * must be non-null, or unboxing throws.
     */
    public String getPriceFormatted(Double qty, Double discount) {
        if (price != null) {
            DecimalFormat df = new DecimalFormat("##.##");
            return ("€" + df.format(price * qty * (1 - discount)));
        }
        return "";
    }

    public String getPriceFormatted() {
        return getPriceFormatted(1);
    }

    public Double getDiscount() {
        return discount;
    }

    public void setDiscount(Double discount) {
        // Values above 1 become 1.0, so at most the full price is taken off. Values at or below 1,
        // including negatives, are stored as given, and a null argument throws on unboxing in this
        // comparison.
        if (discount > 1) {
            this.discount = 1.0;
        } else
            this.discount = discount;
    }

    /**
     * Returns the stored fraction as a percentage number without a % sign; for example, 0.125
     * gives "12.5". The result is empty only when price is null.
     */
    public String getDiscountFormatted() {
        if (price != null) {
            DecimalFormat df = new DecimalFormat("##.##");
            return (df.format(discount * 100));
        }
        return "";
    }

    public Boolean getUploaded() {
        return uploaded;
    }

    public void setUploaded(Boolean uploaded) {
        this.uploaded = uploaded;
    }

    public Integer getConsecutive_item() {
        return consecutive_item;
    }

    public void setConsecutive_item(Integer consecutive_item) {
        this.consecutive_item = consecutive_item;
    }

    public Integer getPrice_change() {
        return price_change;
    }

    public void setPrice_change(Integer price_change) {
        this.price_change = price_change;
    }
}
