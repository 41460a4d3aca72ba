/*
 * Pairs a Payment with a Double amount, with no checks, so either may be null.
 */
package si.alteto.kobein.Models;

public class TrafficPayment {
    private Payment payment;
    private Double value;

    public Payment getPayment() {
        return payment;
    }

    public void setPayment(Payment payment) {
        this.payment = payment;
    }

    public Double getValue() {
        return value;
    }

    public void setValue(Double value) {
        this.value = value;
    }
}
