package si.alteto.kobein.Models;

/**
 * Cash register of the selected location, read from the stored locations JSON. offlineCode is
 * the register's device id. lastInvoiceNumber is null when the server sent no last number.
 */
public class CashRegister {
    private String id;
    private String ident;
    private String name;
    private boolean singleDevice;
    private String offlineCode;
    private Long lastInvoiceNumber;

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

    public boolean getSingleDevice() {
        return singleDevice;
    }

    public void setSingleDevice(boolean singleDevice) {
        this.singleDevice = singleDevice;
    }

    public String getOfflineCode() {
        return offlineCode;
    }

    public void setOfflineCode(String offlineCode) {
        this.offlineCode = offlineCode;
    }

    public Long getLastInvoiceNumber() {
        return lastInvoiceNumber;
    }

    public void setLastInvoiceNumber(Long lastInvoiceNumber) {
        this.lastInvoiceNumber = lastInvoiceNumber;
    }
}
