/*
 * Holds app-wide constants: two sets of API and storage base URLs, an API version path part,
 * numeric screen-type codes, model name strings, order status labels, request and result codes,
 * and working-mode labels. The preview and closure codes are defined by reusing the manage codes,
 * so values from different families overlap. Several fields are not final and can be changed at
 * runtime, and every reader sees the change.
 */
package si.alteto.kobein.Utils;

public class Constants {
    public static final String Domain2 = "https://pos-b.example/api/";
    public static final String Domain = "https://pos-a.example/api/";
    public static final String DomainForImage2 = "https://pos-b.example/storage/";
    public static final String DomainForImage = "https://pos-a.example/storage/";

    public static final String ApiVersion = "v1/";

    /**
     * The manage codes run from 0 to 5 in the same order as the MODEL_ strings below.
     */
    public static final Integer TYPE_MANAGE_GROUPS = 0;
    public static final Integer TYPE_MANAGE_PRODUCTS = 1;
    public static final Integer TYPE_MANAGE_TAXES = 2;
    public static final Integer TYPE_MANAGE_UNITS = 3;
    public static final Integer TYPE_MANAGE_USERS = 4;
    public static final Integer TYPE_MANAGE_PAYMENTS = 5;

    public static final String MODEL_GROUP = "group";
    public static final String MODEL_PRODUCT = "product";
    public static final String MODEL_TAX = "tax";
    public static final String MODEL_UNIT = "unit";
    public static final String MODEL_USER = "user";
    public static final String MODEL_PAYMENT = "payment";

    public static final String CURRENCY_SIGN = "€";

    /**
     * These reuse earlier values. For example, TYPE_CLOSURE_BY_IZMENA resolves to
     * TYPE_PREVIEW_CLOSURE_BY_USER, then to TYPE_MANAGE_TAXES, which is 2. TYPE_CLOSURE_BY_DATE
     * resolves to 0, the same value as TYPE_MANAGE_GROUPS. A code is therefore only meaningful
     * within its own family.
     */
    public static final Integer TYPE_PREVIEW_TRAFFIC = TYPE_MANAGE_GROUPS;
    public static final Integer TYPE_PREVIEW_CLOSURE_BY_DATE = TYPE_MANAGE_PRODUCTS;
    public static final Integer TYPE_PREVIEW_CLOSURE_BY_USER = TYPE_MANAGE_TAXES;
    public static final Integer TYPE_PREVIEW_OFFLINE_ORDER = TYPE_MANAGE_UNITS;
    public static final Integer TYPE_PREVIEW_CLOSURE_BY_IZMENA = TYPE_MANAGE_USERS;
    public static final Integer TYPE_CLOSURE_INVOICES = TYPE_PREVIEW_TRAFFIC;
    public static final Integer TYPE_CLOSURE_BY_DATE = TYPE_CLOSURE_INVOICES;
    public static final Integer TYPE_CLOSURE_BY_USER = TYPE_PREVIEW_CLOSURE_BY_DATE;
    public static final Integer TYPE_CLOSURE_BY_IZMENA = TYPE_PREVIEW_CLOSURE_BY_USER;

    /**
     * Not final, so code anywhere can reassign it.
     */
    public static String OTHER_USER = "Drugi uporabnik";

    public static final Integer MILLISECONDS_TO_VIBRATE = 20;

    public static final String ORDER_STATUS_OPENED = "odprto";
    public static final String ORDER_STATUS_DONE = "zaključeno";
    public static final String ORDER_STATUS_DELETED = "izbrisano";
    public static final String ORDER_STATUS_FROM_WEB = "web";

    /**
     * NO_PRINTER, DISMISS_REQUEST and RESULT_OK all equal 1, so they cannot be told apart if they
     * are used in the same place.
     */
    public static final int NO_PRINTER = 1;
    public static final int DISMISS_REQUEST = 1;

    public static final int RESULT_OK = 1;
    public static final int RESULT_ERROR = 0;

    public static final int LYONESS_REQUEST = 999;

    /**
     * Dimensions compares the stored mode against these exact strings. If the text changes, modes
     * saved earlier no longer match and fall back to automatic screen-size detection.
     */
    public static String ModeAuto = "Auto";
    public static String ModePhone = "Telefonski način";
    public static String ModeTablet = "Tablični način";

    public static boolean InvoiceDeniedWithoutPrinter = false;
}
