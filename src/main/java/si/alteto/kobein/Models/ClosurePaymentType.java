package si.alteto.kobein.Models;

/**
 * Amount counted for one payment type at the end of a shift. id is the payment's id.
 */
public class ClosurePaymentType {
    private String id;
    private Double sum;

    public ClosurePaymentType(String id, Double sum) {
        this.id = id;
        this.sum = sum;
    }

    public String getId() {
        return id;
    }

    public Double getSum() {
        return sum;
    }

    public void setSum(Double sum) {
        this.sum = sum;
    }
}
