/*
 * Pairs a tax value with a summed price as two nullable Doubles, and computes nothing itself.
 */
package si.alteto.kobein.Models;

public class SumPriceTaxes {
    private Double tax;
    private Double sumPrice;

    public Double getSumPrice() {
        return sumPrice;
    }

    public void setSumPrice(Double sumPrice) {
        this.sumPrice = sumPrice;
    }

    public Double getTax() {
        return tax;
    }

    public void setTax(Double tax) {
        this.tax = tax;
    }
}
