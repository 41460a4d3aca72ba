// Stand-in for the card-terminal SDK's payment request and its builder. It only holds the values
// the app sets.
package com.fenlalio.smartsdk;

/**
 * Each Builder fills one payment object and build() returns that same object, so builder calls
 * made after build() still change a payment already built; no value is checked.
 */
public class MyPOSPayment {
    private Double productAmount;
    private Currency currency;
    private String foreignTransactionId;
    private String reference;
    private int referenceType;
    private boolean fixedPinpad;
    private int printMerchantReceipt;
    private int printCustomerReceipt;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private MyPOSPayment payment = new MyPOSPayment();

        public Builder productAmount(Double productAmount) {
            payment.productAmount = productAmount;
            return this;
        }

        public Builder currency(Currency currency) {
            payment.currency = currency;
            return this;
        }

        public Builder foreignTransactionId(String foreignTransactionId) {
            payment.foreignTransactionId = foreignTransactionId;
            return this;
        }

        public Builder reference(String reference, int referenceType) {
            payment.reference = reference;
            payment.referenceType = referenceType;
            return this;
        }

        public Builder fixedPinpad(boolean fixedPinpad) {
            payment.fixedPinpad = fixedPinpad;
            return this;
        }

        public Builder printMerchantReceipt(int printMerchantReceipt) {
            payment.printMerchantReceipt = printMerchantReceipt;
            return this;
        }

        public Builder printCustomerReceipt(int printCustomerReceipt) {
            payment.printCustomerReceipt = printCustomerReceipt;
            return this;
        }

        public MyPOSPayment build() {
            return payment;
        }
    }
}
