/*
 * Turns orders into fixed-width receipt text and sends that text and QR images to a printer.
 * printInvoice is the entry point: with a network it posts the order through WebInterface and
 * prints the ticket text the server returns inside the callback; without one it numbers, signs and
 * stores the order locally, renders it with getOfflineInvoiceStringForPrint and prints that.
 * printContent picks one of three targets: the Android print framework through a WebView, a
 * broadcast of Gson-serialized PrinterCommand objects on a device with its own printer, or the
 * static BluetoothPrintDriver, whose link openPrinter, connectLastPrinter and closePrinter handle.
 * On the Bluetooth path the shown callers run beginPrinter before printContent, which imports the
 * text and then calls excute and ClearData. Free text is wrapped at 44 characters and tables use
 * fixed column widths.
 */
package si.alteto.kobein.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.RT_Printer.BluetoothPrinter.BLUETOOTH.BluetoothPrintDriver;
import com.google.gson.Gson;
import com.fenlalio.smartsdk.MyPOSAPI;
import com.fenlalio.smartsdk.print.PrinterCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Interfaces.WebInterface;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.SumPriceTaxes;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.Models.TrafficPayment;
import si.alteto.kobein.R;

/**
 * All members are static, so the single pageToPrint field is shared by every generic print started
 * from any caller.
 */
public class Printer {

    /**
     * Paired with codigoCaracteresEspeciales by position: the character at index i of this
     * 20-character string is replaced by byte i of that 20-byte array in stringABytes.
     */
    public static final String caracteresEspeciales = "ÜüÁáÉéÍíÓóÚúÑñÅÆØåæø";
    /**
     * Must keep the same length and order as caracteresEspeciales; an entry added to one without
     * the other shifts every later mapping or lets an indexOf result point past the end of this
     * array.
     */
    public static final byte[] codigoCaracteresEspeciales = new byte[]{
            -36, -4, -63, -31, -55, -23, -51, -19, -45, -13
            , -38, -6, -47, -15, -59, -58, -40, -27, -26, -8
    };

    /** The generic printer's page while it loads, kept until its print job is made. */
    private static WebView pageToPrint;

    /**
     * Joins Build.MANUFACTURER and Build.MODEL with a hyphen, so a manufacturer value X and model
     * value Y give "X-Y".
     */
    public static String getDeviceName() {
        return Build.MANUFACTURER + "-" + Build.MODEL;
    }

    /**
     * On a device with its own printer nothing is opened and true is returned at once; otherwise
     * the result of BluetoothPrintDriver.OpenPrinter for the given address is passed back, so
     * callers see the same Boolean on both paths.
     */
    public static Boolean openPrinter(String printerAddress) {
        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            return BluetoothPrintDriver.OpenPrinter(printerAddress);
        } else {
            return true;
        }
    }

    /**
     * Does nothing on a device with its own printer; on the Bluetooth path it is called before
     * data is imported, as testPrint, printInvoice and printBitmap do.
     */
    public static void beginPrinter() {
        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            BluetoothPrintDriver.Begin();
        }
    }

    /**
     * A no-op on the device-printer path, where openPrinter opened nothing either.
     */
    public static void closePrinter() {
        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            BluetoothPrintDriver.close();
        }
    }

    /**
     * Sends one blank line to check the printer: the Bluetooth path runs Begin, ImportData, excute
     * and ClearData in that order, while the device path serializes a TEXT command and a FOOTER
     * command with Gson and broadcasts them as the "commands" extra.
     */
    public static void testPrint(Activity activity) {
        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            beginPrinter();
            BluetoothPrintDriver.ImportData(" ");
            BluetoothPrintDriver.ImportData("\r");
            BluetoothPrintDriver.excute();
            BluetoothPrintDriver.ClearData();
        } else {
            List<PrinterCommand> commands = new ArrayList<>();
            commands.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, " \n"));
            commands.add(new PrinterCommand(PrinterCommand.CommandType.FOOTER));
            Gson jsonSerializer = new Gson();
            String jsonBody = jsonSerializer.toJson(commands);
            // Unlike printContent, which goes through sendExplicitBroadcast, this sends the intent
            // with the activity's plain sendBroadcast.
            Intent intent = new Intent("com.fenlalio.action.PRINT");
            intent.putExtra("commands", jsonBody);
            activity.sendBroadcast(intent);
        }
    }

    /**
     * Reports false on a device with its own printer, so callers never treat that device as
     * disconnected; only the Bluetooth driver can make the result true.
     */
    public static Boolean isNotConnected() {
        Boolean notConnected = false;
        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            notConnected = BluetoothPrintDriver.IsNoConnection();
        }
        return notConnected;
    }

    /**
     * Reopens the printer address saved in preferences only when the driver reports no connection,
     * so an existing link is left alone; any exception from the driver or the preferences is
     * printed and the method returns normally.
     */
    public static void connectLastPrinter(DataInterface diData) {

        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            try {
                Boolean noConnection = BluetoothPrintDriver.IsNoConnection();
                if (noConnection) {
                    BluetoothPrintDriver.OpenPrinter(diData.preferencesGetPrinterAddress());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

    }

    /**
     * Breaks content into lines of at most wrap characters, cutting at the last space at or before
     * each limit and trimming each piece; a run with no space is cut hard at wrap characters.
     * Trace "hello world foo" with wrap 8: index 8 is 'r', the scan walks back to the space at 5
     * and gives "hello"; the next limit 13 walks back to the space at 11 and gives "world"; the
     * next limit 19 passes the end, so "foo" is appended without a newline. Content no longer than
     * wrap returns unchanged; content must not be null.
     */
    public static String wrapString(String content, int wrap) {
        if (content.length() > wrap) {
            String wrappedString = "";

            int offset = 0;
            int wrapTo = wrap;
            do {
                // charAt(wrapTo) stays in range because wrapTo starts below content.length(), only
                // decreases, and is raised again only after the end check below has let it
                // through.
                if (content.charAt(wrapTo) == ' ' || wrapTo <= offset) {
                    // Reaching offset means no space was found in this window, so the cut goes
                    // back to a full wrap characters instead of producing an empty line.
                    if (wrapTo == offset) {
                        wrapTo = offset + wrap;
                    }
                    String part = content.substring(offset, wrapTo);
                    wrappedString += part.trim() + "\n";

                    offset = wrapTo;
                    wrapTo = offset + wrap;

                    // Once the next limit reaches the end, the rest fits on one line, so it is
                    // added trimmed, with no trailing newline, and the loop ends; this is the
                    // loop's only exit.
                    if (wrapTo >= content.length()) {
                        part = content.substring(offset);
                        wrappedString += (part.trim());
                        break;
                    }
                } else {
                    wrapTo--;
                }
            }
            while(true);

            return wrappedString;
        }

        return content;
    }

    /**
     * Builds a day-closure report from today's stored orders: first and last invoice numbers,
     * invoice count, totals per payment name, a grand total and a VAT table per tax rate. With a
     * null or empty order list it returns "Ni izdanih računov." and reads no preferences. The
     * context argument is not used here.
     */
    public static String getOfflineClosureStringForPrint(Context context, DataInterface diData) {
        ArrayList<Order> orders = diData.selectAllTodaysOrders();
        if (orders != null && orders.size() != 0) {
            Integer count = 0;
            HashMap<String, Double> prices = new HashMap<>();
            Double sumPrice = 0.0;
            ArrayList<SumPriceTaxes> sumPriceTaxes = new ArrayList<>();
            String firstInv = null;
            String lastInv = null;
            Integer firstIndex = null;
            Integer lastIndex = null;


            // foreach order check sums
            for (Order order : orders) {
                // Every order is counted, so the count is the number of orders returned, not the
                // span between the first and last invoice idents.
                count++;

                // check invoice ident min or max
                if (firstIndex == null || firstIndex > order.getInvoice_ident()) {
                    // The order with the smallest invoice_ident supplies "Od računa" and the one
                    // with the largest supplies "Do računa"; the printed numbers come from those
                    // orders, not from comparing invoice_number strings.
                    firstIndex = order.getInvoice_ident();
                    firstInv = order.getInvoice_number();
                }
                if (lastIndex == null || lastIndex < order.getInvoice_ident()) {
                    lastIndex = order.getInvoice_ident();
                    lastInv = order.getInvoice_number();
                }

                // prices
                for (TrafficPayment tp : order.getTrafficPayments()) {
                    // Amounts are summed per payment name, so payment lines with the same name
                    // merge into one row; every payment value also goes into sumPrice, which
                    // therefore totals payments rather than item lines.
                    String paymentName = tp.getPayment().getName();
                    Double paymentValue = tp.getValue();
                    Double value = 0.0;
                    if (prices.containsKey(paymentName)) {
                        value = prices.get(paymentName);
                    }
                    prices.put(paymentName, value + paymentValue);
                    sumPrice += paymentValue;
                }

                // tax prices
                for (int i = 0; i < order.getItems().size(); i++) {
                    // Item amounts are quantity * price less the line discount and include VAT.
                    // They are grouped per tax rate.
                    Double itemPrice = order.getItems().get(i).getQuantity() * order.getItems().get(i).getPrice();
                    // discount is used as a fraction of the line amount: quantity 2 at price 5.00
                    // with discount 0.1 gives 10.00 − 1.00 = 9.00.
                    itemPrice -= itemPrice * order.getItems().get(i).getDiscount();
                    Double taxPerc = order.getItems().get(i).getProduct().getTax_out().getValue();
                    Boolean found = false;
                    for (int o = 0; o < sumPriceTaxes.size(); o++) {
                        // Rates are matched by the text of the Double, so equal values merge while
                        // values whose toString differs form separate rows; the list keeps rates
                        // in the order they first appear.
                        if (sumPriceTaxes.get(o).getTax().toString().equals(taxPerc.toString())) {
                            sumPriceTaxes.get(o).setSumPrice(sumPriceTaxes.get(o).getSumPrice() + itemPrice);
                            found = true;
                            break;
                        }
                    }

                    // The first item with a new rate opens its own group, starting from that
                    // item's discounted amount.
                    if (!found) {
                        SumPriceTaxes sumPriceTax = new SumPriceTaxes();
                        sumPriceTax.setSumPrice(itemPrice);
                        sumPriceTax.setTax(taxPerc);
                        sumPriceTaxes.add(sumPriceTax);
                    }
                }
            }

            // Header and footer are wrapped at 44 characters, while the table rows below are built
            // from fixed column widths.
            String invoiceString = wrapString(diData.preferencesGetHeader(), 44) + "\n\n";
            // Both the report date and the time come from the clock when the report is built, not
            // from the orders.
            invoiceString += "Delni zaključek dneva: " + new SimpleDateFormat("dd.MM.yyyy").format(new Date(System.currentTimeMillis())) + "\n";
            invoiceString += "Čas: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis())) + "\n";
            invoiceString += "------------------------------------------\n";
            invoiceString += "Od računa: " + firstInv + "\n";
            invoiceString += "Do računa: " + lastInv + "\n";
            invoiceString += "------------------------------------------\n";
            invoiceString += "Skupaj izdanih računov: " + count + "\n";
            invoiceString += "------------------------------------------\n";
            // "#0.00" always shows two decimals and at least one integer digit (0.5 gives "0.50");
            // "#0.00#" allows a third decimal for rates, so 22 gives "22.00" and 8.125 gives
            // "8.125". Separators follow the default locale.
            NumberFormat formatter = new DecimalFormat("#0.00");
            NumberFormat formatterTax = new DecimalFormat("#0.00#");

            // Rows come out in HashMap iteration order, which is not tied to the order in which
            // payment names were first seen.
            for (Map.Entry<String, Double> entry : prices.entrySet()) {
                String paymentName = entry.getKey();
                Double value = entry.getValue();
                // Name plus colon is left-justified in 15 characters and the amount right-aligned
                // in 18, so rows line up at 34 characters unless a name is longer than 14
                // characters, which widens that row instead of being cut.
                invoiceString += String.format("%1$-15s", paymentName + ":") + " " + String.format("%1$18s", formatter.format(value)) + "\n";

            }
            invoiceString += "------------------------------------------\n";
            invoiceString += "Skupaj: " + String.format("%1$26s", formatter.format(sumPrice)) + "\n";
            invoiceString += "\n";
            invoiceString += "------------------------------------------\n";
            invoiceString += "DDV(%)              Osnova             DDV\n";
            invoiceString += "------------------------------------------\n";
            for (int i = 0; i < sumPriceTaxes.size(); i++) {
                String taxString = String.format("%s", formatterTax.format(sumPriceTaxes.get(i).getTax())) + "%";
                // Amounts include VAT, so the base is gross / (1 + rate/100) and the VAT is base ×
                // rate/100: 12.20 at 22% gives base 10.00 and VAT 2.20.
                String sumPriceString = String.format("%1$18s", formatter.format(sumPriceTaxes.get(i).getSumPrice() / (1 + (sumPriceTaxes.get(i).getTax() / 100))));
                String taxPriceString = String.format("%1$11s", formatter.format((sumPriceTaxes.get(i).getSumPrice() / (1 + (sumPriceTaxes.get(i).getTax() / 100))) * sumPriceTaxes.get(i).getTax() / 100));

                // The already padded base and VAT strings are padded again, so a row is 6 + 1 + 19
                // + 3 + 13 = 42 characters when no field overflows its width.
                invoiceString +=
                        String.format("%1$-6s", taxString) + " " +
                                String.format("%1$19s", sumPriceString) + "   " +
                                String.format("%1$13s", taxPriceString) +
                                "\n";
            }

            invoiceString += "\n";
            invoiceString += wrapString(diData.preferencesGetFooter(), 44) + "\n\n\n"; // 44 chars width

            invoiceString += "\n\nwww.pos-provider.example";

            return invoiceString;
        } else {
            return "Ni izdanih računov.";
        }

    }

    /**
     * Renders one order as offline invoice or delivery-note text from its fields and the
     * preferences, with the customer block, item lines, total, VAT table, payments and comment
     * between header and footer. It reads invoice_number, invoice_date and invoice_zoi, so
     * printInvoice sets those on the order before calling it. context is not used.
     */
    public static String getOfflineInvoiceStringForPrint(Context context, DataInterface diData, Order order) {
        String invoiceString = wrapString(diData.preferencesGetHeader(), 44) + "\n\n";
        invoiceString += diData.preferencesGetTaxNumberOfLocation() + "\n\n";

        // The customer block is printed only when a name or a tax number is present; address, city
        // and postcode on their own never start it.
        if ((order.getCustomer_name() != null && order.getCustomer_name().length() > 0) || (order.getCustomer_tax() != null && order.getCustomer_tax().length() > 0)) {
            invoiceString += "STRANKA: \n";

            if (order.getCustomer_name() != null && order.getCustomer_name().length() > 0) {
                invoiceString += wrapString(order.getCustomer_name(), 44) + "\n";
            }
            if (order.getCustomer_address() != null && order.getCustomer_address().length() > 0) {
                invoiceString += wrapString(order.getCustomer_address(), 44) + "\n";
            }
            if (order.getCustomer_city() != null && order.getCustomer_city().length() > 0) {
                // City is followed by a space and no newline, so the postcode added next lands on
                // the same line.
                invoiceString += wrapString(order.getCustomer_city(), 44) + " ";
            }
            if (order.getCustomer_postcode() != null && order.getCustomer_postcode().length() > 0) {
                invoiceString += wrapString(order.getCustomer_postcode(), 44);
            }
            if (order.getCustomer_tax() != null && order.getCustomer_tax().length() > 0) {
                String customerTax = order.getCustomer_tax();
                // A tax number starting with "SI" is labeled as a VAT ID and any other as a tax
                // number; the leading newline sits inside the string given to wrapString.
                if (customerTax.startsWith("SI")) {
                    customerTax = "\nID za DDV:" + customerTax;
                } else {
                    customerTax = "\nDavčna št.:" + customerTax;
                }
                invoiceString += wrapString(customerTax, 44) + "\n";
            }

            invoiceString += "\n";
        }

        invoiceString += "ZAPOSLENI: " + diData.preferencesGetUsername() + "\n";
        // invoice_date is taken as epoch milliseconds, which is how printInvoice sets it from
        // System.currentTimeMillis().
        invoiceString += "Datum: " + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(order.getInvoice_date())) + "\n";
        invoiceString += "\n\r";
        // isDobavnica decides from the payments whether a delivery note is issued; the same test
        // is repeated for the payment heading and the EOR/ZOI lines, so all three follow the same
        // payments.
        if (MainApplication.getInstance().isDobavnica(order.getTrafficPayments())) {
            invoiceString += "DOBAVNICA ŠT.: " + order.getInvoice_number() + "\n";
        } else {
            invoiceString += "RAČUN ŠT.: " + order.getInvoice_number() + "\n";
        }
        invoiceString += "------------------------------------------\n";
        invoiceString += "Izdelek                 Kol.        Znesek\n";
        invoiceString += "------------------------------------------\n";

        // This first pass groups discounted line amounts by tax rate the same way the closure
        // report does; the second pass below prints the item lines and adds up the total.
        ArrayList<SumPriceTaxes> sumPriceTaxes = new ArrayList<>();
        for (int i = 0; i < order.getItems().size(); i++) {
            Double itemPrice = order.getItems().get(i).getQuantity() * order.getItems().get(i).getPrice();
            itemPrice -= itemPrice * order.getItems().get(i).getDiscount();
            Double taxPerc = order.getItems().get(i).getProduct().getTax_out().getValue();
            Boolean found = false;
            for (int o = 0; o < sumPriceTaxes.size(); o++) {
                if (sumPriceTaxes.get(o).getTax().toString().equals(taxPerc.toString())) {
                    sumPriceTaxes.get(o).setSumPrice(sumPriceTaxes.get(o).getSumPrice() + itemPrice);
                    found = true;
                    break;
                }
            }

            if (!found) {
                SumPriceTaxes sumPriceTax = new SumPriceTaxes();
                sumPriceTax.setSumPrice(itemPrice);
                sumPriceTax.setTax(taxPerc);
                sumPriceTaxes.add(sumPriceTax);
            }
        }

        NumberFormat formatter = new DecimalFormat("#0.00");
        NumberFormat formatterTax = new DecimalFormat("#0.00#");
        // sumPrice comes from item lines, not from payments, so the printed total is the
        // discounted sum of the items.
        Double sumPrice = 0.0;
        for (int i = 0; i < order.getItems().size(); i++) {
            String itemName = order.getItems().get(i).getName();
            String itemQty = order.getItems().get(i).getQuantity().toString();
            Double itemPrice = order.getItems().get(i).getQuantity() * order.getItems().get(i).getPrice();
            itemPrice -= itemPrice * order.getItems().get(i).getDiscount();
            sumPrice += itemPrice;

            // Names longer than 20 characters are cut to 20 and shorter ones padded to 21; the
            // quantity is printed with its toString() right-aligned in 6, and the amount
            // right-aligned in 13.
            invoiceString +=
                    (itemName.length() > 20 ? itemName.substring(0, 20) : String.format("%1$-21s", itemName)) +
                            " " + String.format("%1$6s", itemQty) + " " +
                            String.format("%1$13s", formatter.format(itemPrice)) + "\n";
        }

        invoiceString += "------------------------------------------\n";
        invoiceString += "ZA PLAČILO EUR: " + String.format("%1$26s", formatter.format(sumPrice)) + "\n\n";
        invoiceString += "------------------------------------------\n";
        invoiceString += "DDV(%)              Osnova             DDV\n";
        invoiceString += "------------------------------------------\n";
        for (int i = 0; i < sumPriceTaxes.size(); i++) {
            String taxString = String.format("%s", formatterTax.format(sumPriceTaxes.get(i).getTax())) + "%";
            String sumPriceString = String.format("%1$18s", formatter.format(sumPriceTaxes.get(i).getSumPrice() / (1 + (sumPriceTaxes.get(i).getTax() / 100))));
            String taxPriceString = String.format("%1$11s", formatter.format((sumPriceTaxes.get(i).getSumPrice() / (1 + (sumPriceTaxes.get(i).getTax() / 100))) * sumPriceTaxes.get(i).getTax() / 100));

            invoiceString +=
                    String.format("%1$-6s", taxString) + " " +
                            String.format("%1$19s", sumPriceString) + "   " +
                            String.format("%1$13s", taxPriceString) +
                            "\n";
        }

        invoiceString += "\n";
        if (MainApplication.getInstance().isDobavnica(order.getTrafficPayments())) {
            invoiceString += "NAČIN:" + "\n";
        } else {
            invoiceString += "NAČIN PLAČILA:" + "\n";
        }
        // Each payment is one row: the name left-justified in 23 characters and the value
        // right-aligned in 13.
        for (int i = 0; i < order.getTrafficPayments().size(); i++) {
            invoiceString += String.format("%-23s" , "" + order.getTrafficPayments().get(i).getPayment().getName()) + String.format("%1$13s", formatter.format(order.getTrafficPayments().get(i).getValue())) + "\n";
        }

        // The order's comment is added only when non-empty, wrapped at 44 like the header and
        // footer.
        if (order.getComment() != null && order.getComment().length() > 0) {
            invoiceString += "\n" + wrapString(order.getComment(), 44) + "\n\n"; // 44 chars width
        }
        invoiceString += "\n";

        invoiceString += wrapString(diData.preferencesGetFooter(), 44) + "\n\n\n"; // 44 chars width

        // Delivery notes get a blank line in place of the fiscal lines; invoices get an EOR label
        // with no value and the ZOI stored on the order.
        if (MainApplication.getInstance().isDobavnica(order.getTrafficPayments())) {
            invoiceString += "\n";
        } else {
            invoiceString += "EOR:" + "\n";
            invoiceString += "ZOI:" + order.getInvoice_zoi();
        }

        invoiceString += "\n\nwww.pos-provider.example";

        return invoiceString;
    }

    /**
     * Issues an order. A null return means either the printer check refused it, after callback got
     * RESULT_ERROR, or the order was posted online and callback will receive the outcome later. A
     * non-null return is a message text or, offline, the rendered invoice text, and then callback
     * is not called. context must be an Activity, as it is cast to one for printing.
     */
    public static String printInvoice(final Context context, final DataInterface diData, WebInterface wiWeb, final Order order, final Boolean returnJSON, final Handler.Callback callback) {
        // if printer not connected
        Boolean finalNoPrinter = false;

        // Only the Bluetooth link is checked; a device with its own printer always passes.
        // Constants.InvoiceDeniedWithoutPrinter decides between refusing the invoice and going on
        // with finalNoPrinter set, which later stops printing and flags the reply.
        if (!MainApplication.getInstance().isDeviceMyPosWithPrinter() && BluetoothPrintDriver.IsNoConnection()) {
            if (Constants.InvoiceDeniedWithoutPrinter) {

                // show dialog that printer is not connected and invoice can't be printed
                new AlertDialog.Builder(context)
                        .setMessage("Brez priključenega tiskalnika ni mogoče izdajati račune!")
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

                // The error reaches callback synchronously before null is returned.
                Message msg = new Message();
                msg.what = Constants.RESULT_ERROR;
                callback.handleMessage(msg);

                return null;
            } else {
                Toast.makeText(context, "Tiskalnik ni povezan", Toast.LENGTH_SHORT).show();
                finalNoPrinter = true;
            }
        }

        // offline support
        if (diData.isNetworkAvailable()) {

            // check if there are offline invoices
            ArrayList<Order> offlineOrders = diData.selectAllOfflineOrders();
            // Online issuing is blocked while any offline order is stored; the returned text asks
            // for those to be fiscalized first, and nothing is posted.
            if (offlineOrders != null && offlineOrders.size() > 0) {
                return "PRVO FISKALIZIRAJTE RAČUNE, KI SO BILI IZDANI BREZ INTERNETNE POVEZAVE\n\n\n\n";
            }

            // The anonymous callbacks below capture this copy, because finalNoPrinter is
            // reassigned above and cannot be captured itself.
            final Boolean finalNoPrinter1 = finalNoPrinter;
            wiWeb.postOrder(order, new Handler.Callback() {
                @Override
                public boolean handleMessage(final Message msg) {
                    // finalMsg is the reply for callers that want text; tmpContent is a
                    // one-element array so nested callbacks can assign it, and it starts with a
                    // fallback text that the printed ticket replaces.
                    final Message finalMsg = new Message();
                    final String[] tmpContent = { "Napaka pri izpisu" };

                    if (msg.what == Constants.RESULT_OK) {
                        //order submitted

                        try {
                            // check if order is on table position
                            if (order.getTable().getId() != null && order.getTable().getId().length() > 0) {
                                // For an order on a table the table is cleared first and the reply
                                // is built inside the clearing callback from the posting response
                                // msg; the clearing result is not checked. A non-numeric table id
                                // makes Integer.valueOf throw here, and the catch below then
                                // passes msg through unchanged.
                                wiWeb.clearOrdersOnTable(Integer.valueOf(order.getTable().getId()), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message clearMsg) {
                                        // the posted order's response is used, not the table clearing response
                                        if (!returnJSON) {

                                            Traffic returnedTraffic = ModelFromJsonInterface.getTraffic((JSONObject) msg.obj);
                                            tmpContent[0] = returnedTraffic.getPrinted_ticket();

                                            // print
                                            if (!finalNoPrinter1) {
                                                // Printing happens only when a printer was found and
                                                // InvoiceDeniedWithoutPrinter is set, so with that
                                                // constant false this online path returns the ticket
                                                // without printing it.
                                                if (Constants.InvoiceDeniedWithoutPrinter) {
                                                    // init printer
                                                    beginPrinter();

                                                    // print here
                                                    printContent((Activity) context, tmpContent[0], returnedTraffic.getQr_code());
                                                }
                                            }

                                            finalMsg.what = Constants.RESULT_OK;
                                            // For text replies arg1 carries Constants.NO_PRINTER
                                            // or 0 and obj holds the ticket text.
                                            finalMsg.arg1 = finalNoPrinter1 ? Constants.NO_PRINTER : 0;
                                            finalMsg.obj = tmpContent[0];
                                            callback.handleMessage(finalMsg);

                                        } else {

                                            // get printed ticket
                                            Traffic returnedTraffic = ModelFromJsonInterface.getTraffic((JSONObject) msg.obj);
                                            tmpContent[0] = returnedTraffic.getPrinted_ticket();

                                            // print
                                            if (!finalNoPrinter1) {
                                                if (Constants.InvoiceDeniedWithoutPrinter) {
                                                    // init printer
                                                    beginPrinter();

                                                    // print here
                                                    printContent((Activity) context, tmpContent[0], returnedTraffic.getQr_code());
                                                }
                                            }

                                            // call callback
                                            msg.arg1 = finalNoPrinter1 ? 1 : 0;
                                            // For JSON replies the original message goes on with
                                            // obj still the server's JSONObject and arg1, just
                                            // set, 1 when no printer was found and 0 otherwise.
                                            callback.handleMessage(msg);
                                        }

                                        return false;
                                    }
                                });
                            } else
                            if (!returnJSON) {

                                // get printed ticket
                                Traffic returnedTraffic = ModelFromJsonInterface.getTraffic((JSONObject) msg.obj);
                                // Orders without a table take the same two reply branches
                                // immediately, inside this callback.
                                tmpContent[0] = returnedTraffic.getPrinted_ticket();

                                // print
                                if (!finalNoPrinter1) {
                                    if (Constants.InvoiceDeniedWithoutPrinter) {
                                        // init printer
                                        beginPrinter();

                                        // print here
                                        printContent((Activity) context, tmpContent[0], returnedTraffic.getQr_code());
                                    }
                                }

                                finalMsg.what = Constants.RESULT_OK;
                                finalMsg.arg1 = finalNoPrinter1 ? Constants.NO_PRINTER : 0;
                                finalMsg.obj = tmpContent[0];
                                callback.handleMessage(finalMsg);
                            } else {

                                // get printed ticket
                                Traffic returnedTraffic = ModelFromJsonInterface.getTraffic((JSONObject) msg.obj);
                                tmpContent[0] = returnedTraffic.getPrinted_ticket();

                                // print
                                if (!finalNoPrinter1) {
                                    if (Constants.InvoiceDeniedWithoutPrinter) {
                                        // init printer
                                        beginPrinter();

                                        // print here
                                        printContent((Activity) context, tmpContent[0], returnedTraffic.getQr_code());
                                    }
                                }

                                // call callback
                                msg.arg1 = finalNoPrinter1 ? 1 : 0;
                                callback.handleMessage(msg);
                            }
                        } catch (Exception ex) {
                            // The order is posted: the caller still gets its answer.
                            ex.printStackTrace();
                            callback.handleMessage(msg);
                        }
                    } else {
                        //show error when order not sent successfully

                        new AlertDialog.Builder(context)
                                .setMessage("Zgodila se je napaka!")
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                        // what = 0 lets the caller stop waiting
                        callback.handleMessage(msg);
                    }
                    return false;
                }
            });

            // null tells the caller that the result will come through callback once postOrder
            // answers.
            return null;
        } else {
            // Offline issuing needs the offline preference; without it a message is returned and
            // the order is left untouched.
            if (!diData.preferencesGetOfflineCheckBox()) {
                return "OFFLINE PRINTANJE RAČUNOV NI NA VOLJO\n\n\n\n";
            } else {
                Toast.makeText(context, "Izdaja računa brez internetne povezave.", Toast.LENGTH_LONG).show();

                // calc invoice counter
                Integer maxInvoiceNumber = diData.preferencesGetMaxInvoiceNumber();
                // The new number is one above the stored maximum, joined with the selected
                // location ident and the cash register ident: with maximum 41, location L and
                // register R it becomes "L-R-42".
                Integer newInvoiceNumber = maxInvoiceNumber + 1;
                String invoiceNumber = diData.preferencesGetLocationsIdents()[diData.preferencesGetSelectedLocationIndex()] + "-" + diData.preferencesGetCashRegisterIdent() + "-" + newInvoiceNumber;

                // These fields are set before signing because the ZOI below is computed from the
                // tax number, date and invoice number read back from the order.
                order.setUser_id(diData.preferencesGetUserId());
                order.setInvoice_ident(newInvoiceNumber);
                order.setInvoice_date(System.currentTimeMillis());
                order.setInvoice_tax(diData.preferencesGetUserTaxNumber());
                order.setInvoice_number(invoiceNumber);
                order.setInvoice_cash_register(diData.preferencesGetCashRegisterIdent());

                // get zoi
                String zoi = OfflineHelper.getZoiCodeSigned(
                        context,
                        order.getInvoice_tax(),
                        order.getInvoice_date(),
                        invoiceNumber,
                        diData.preferencesGetLocationsIdents()[diData.preferencesGetSelectedLocationIndex()],
                        diData.preferencesGetCashRegisterIdent(),
                        order.getSum()
                );
                // Without a signing key no invoice is issued offline; nothing is stored.
                if (zoi == null) {
                    return "OFFLINE PRINTANJE RAČUNOV NI NA VOLJO\n\n\n\n";
                }
                order.setInvoice_zoi(zoi);

                // get invoice qrcode in base64
                String invoiceQrcode = OfflineHelper.getQrCodeInBase64(
                        order.getInvoice_zoi(),
                        order.getInvoice_tax(),
                        order.getInvoice_date()
                );
                // The QR code is built from the ZOI, tax number and date already on the order, so
                // it has to follow setInvoice_zoi.
                order.setInvoice_qrcode(invoiceQrcode);

                // set invoice print count to zero
                order.setInvoice_print_count(0);

                // get invoice text for print
                String invoiceString = Printer.getOfflineInvoiceStringForPrint(context, diData, order);
                // The rendered text is saved on the order before the database updates, and it is
                // this stored text that gets printed.
                order.setInvoice_text(invoiceString);

                // update local and sqlite database
                diData.updateSingleOrderForOffline(order);
                // The order is stored and marked done before printing, so a print failure below
                // does not undo the issued invoice.
                diData.updateSingleOrderStatus(order, Constants.ORDER_STATUS_DONE);
                diData.updateSingleOrderPayments(order);

                // print invoice
                try {
                    // init printer
                    Printer.beginPrinter();
                    // print here
                    Printer.printContent((Activity) context, order.getInvoice_text(), MainApplication.getInstance().isDobavnica(order.getTrafficPayments()) ? "" : order.getInvoice_qrcode());
                } catch (Exception ex) {
                    // A print failure is shown to the user, but the invoice text is still
                    // returned, rebuilt from the stored order fields, so it matches the text
                    // returned on success.
                    new AlertDialog.Builder(context)
                            .setMessage("Preverite če je tiskalnik priključen!")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    ex.printStackTrace();

                    return Printer.getOfflineInvoiceStringForPrint(context, diData, order);
                }

                return invoiceString;
            }
        }
    }

    /**
     * Prints text and an optional base64 QR image on the first target that applies: the Android
     * print framework when the generic-printer preference is on and the API level is 21 or higher,
     * the device's own printer when MainApplication reports one and its mPOSHandler has a printer,
     * otherwise the Bluetooth driver. A null or empty qrCodeBase64 prints text only.
     */
    public static void printContent(Activity activity, String tmpContent, String qrCodeBase64) {
        Log.i("PRINTING", tmpContent);
        // The generic printer path needs API 21+. Text becomes HTML: "\r\n" is replaced before
        // "\n" so CRLF gives one break, and spaces become &nbsp; so column alignment survives HTML
        // whitespace collapsing.
        if (MainApplication.getInstance().getDiData().preferencesGetGenericPrinter() && android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // convert invoice string to HTML format
            String invoiceHTML = tmpContent.replace("\r\n", "<br/>").replace("\n", "<br/>").replace(" ", "&nbsp;");

            // add qr code
            if (qrCodeBase64 != null && qrCodeBase64.length() > 0) {
                // The QR code is embedded as a data URI, so the page needs no file or network
                // access to show it.
                invoiceHTML += "<div>\n" +
                                "  <img src=\"data:image/png;base64, " + qrCodeBase64 + "\" alt=\"Red dot\" />\n" +
                                "</div>";
            }

            // Get a PrintManager instance
            final PrintManager printManager = (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);

            // Set Job Name
            final String jobName = activity.getString(R.string.app_name) + " Document";

            WebView printWebView = new WebView(activity);
            // Sets the WebView's fixed font family; the style block below also names a monospace
            // font from the app's assets, since padded columns line up only when every character
            // has the same width.
            printWebView.getSettings().setFixedFontFamily("monospace");

            String monospaceFontStyle = "<style type=\"text/css\">\n@font-face {\n" +
                    "    font-family: MonospaceTypewriter;\n" +
                    "    src: url(\"file:///android_asset/fonts/MonospaceTypewriter.ttf\")\n" +
                    "}\n" +
                    "body {\n" +
                    "    font-family: MonospaceTypewriter;\n" +
                    "    font-size: medium;\n" +
                    "    text-align: justify;\n" +
                    "}\n" +
                    "</style>";

            // The page loads asynchronously, so the job is made from it only once it has finished
            // loading. Until then the WebView is kept, or it could be collected before it prints.
            pageToPrint = printWebView;
            printWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    // The static reference is dropped first, as the view passed in is all that is
                    // needed from here on.
                    pageToPrint = null;

                    // Create a print job with name and adapter instance
                    PrintDocumentAdapter printAdapter = null;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        printAdapter = view.createPrintDocumentAdapter(jobName);
                    }
                    // The job uses empty PrintAttributes, leaving page size and margins to the
                    // print dialog and the print service.
                    printManager.print(
                            jobName,
                            printAdapter,
                            new PrintAttributes.Builder().build()
                    );
                }
            });
            // Loading starts only after the client is set, so onPageFinished is sure to fire for
            // this page.
            printWebView.loadDataWithBaseURL(null, "<html>\n<head>\n" + monospaceFontStyle + "\n</head>\n<body>" + invoiceHTML + "</body></html>", "text/HTML", "UTF-8", null);
        } else {
            // If the device has a printer but mPOSHandler is null or reports none, the Bluetooth
            // branch below runs instead.
            if (MainApplication.getInstance().isDeviceMyPosWithPrinter() && MainApplication.getInstance().mPOSHandler != null && MainApplication.getInstance().mPOSHandler.hasPrinter()) {
                List<PrinterCommand> commands = new ArrayList<>();
                // The text goes as one TEXT command with size argument 24 and a trailing newline;
                // the QR code follows as an IMAGE command scaled to 200×200 without filtering.
                commands.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, tmpContent + "\n", 24));
                if (qrCodeBase64 != null && qrCodeBase64.length() > 0) {
                    byte[] decodedString = Base64.decode(qrCodeBase64, Base64.DEFAULT);
                    Bitmap qrBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    qrBitmap = Bitmap.createScaledBitmap(qrBitmap, 200, 200, false);
                    commands.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, qrBitmap));
                }
                Gson jsonSerializer = new Gson();
                String jsonBody = jsonSerializer.toJson(commands);
                System.out.println("Sending print broadcast: " + jsonBody);
                Intent intent = new Intent("com.fenlalio.action.PRINT");
                intent.putExtra("commands", jsonBody);
                // Commands travel as a Gson JSON array in the "commands" extra of the PRINT
                // action; this method does not wait for any result from the receiver.
                MyPOSAPI.sendExplicitBroadcast(activity, intent);
            } else {

                // Zoom and font B are set before the text is imported.
                BluetoothPrintDriver.SetZoom((byte) 0x00);
                BluetoothPrintDriver.printParameterSet(PrinterCommands.SELECT_FONT_B);

                try {
                    // Letters with carons and the stroked d are mapped to plain ASCII letters
                    // before sending, so "č" becomes "c" and "Š" becomes "S".
                    tmpContent = tmpContent.replace("č", "c");
                    tmpContent = tmpContent.replace("ć", "c");
                    tmpContent = tmpContent.replace("ž", "z");
                    tmpContent = tmpContent.replace("š", "s");
                    tmpContent = tmpContent.replace("đ", "d");
                    tmpContent = tmpContent.replace("Č", "C");
                    tmpContent = tmpContent.replace("Ć", "C");
                    tmpContent = tmpContent.replace("Ž", "Z");
                    tmpContent = tmpContent.replace("Š", "S");
                    tmpContent = tmpContent.replace("Đ", "D");

                    BluetoothPrintDriver.ImportData(tmpContent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                // The trailing newline, excute and ClearData calls are reached even if the import
                // above throws.
                BluetoothPrintDriver.ImportData("\n");
                BluetoothPrintDriver.excute();
                BluetoothPrintDriver.ClearData();

                // The QR code is sent after the text has been executed and cleared, as a separate
                // block.
                if (qrCodeBase64 != null && qrCodeBase64.length() > 0) {
                    printBitmap(qrCodeBase64);
                }
            }
        }
    }

    /**
     * Decodes the base64 image, scales it to 200×200, converts it with BitmapUtil.convert and
     * sends it as one byte block behind an eight-byte header. Any failure is printed and ignored.
     */
    private static void printBitmap(String qrCodeBase64) {
        try {
            // qr code print
            byte[] decodedString = Base64.decode(qrCodeBase64, Base64.DEFAULT);
            Bitmap qrBitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
            qrBitmap = Bitmap.createScaledBitmap(qrBitmap, 200, 200, false);
            byte[] bitmapArray = BitmapUtil.convert(qrBitmap);

            // The header holds the width in bytes, eight pixels per byte rounded up, and the
            // height in pixels, each split into low and high bytes: for 200×200 the width is 199/8
            // + 1 = 25, so xL = 25 and xH = 0, and yL = 200, stored as the signed byte −56, with
            // yH = 0.
            byte xL = (byte) (((qrBitmap.getWidth() - 1) / 8 + 1) % 256);
            byte xH = (byte) (((qrBitmap.getWidth() - 1) / 8 + 1) / 256);
            byte yL = (byte) (qrBitmap.getHeight() % 256);
            byte yH = (byte) (qrBitmap.getHeight() / 256);



            final byte[] command = {
                    29,     // 0
                    118,    // 1
                    48,     // 2
                    0,      // 3
                    xL,     // 4
                    xH,     // 5
                    yL,     // 6
                    yH      // 7
            };
            // The header is written first and the image bytes right after it, so their order in
            // the stream must not change.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // Write QR code image command
            stream.write(command);
            stream.write(bitmapArray);

            // Nothing is sent when the driver reports no connection, though the decoding above has
            // already run; otherwise beginPrinter and SetZoom come before the image and a newline
            // follows it.
            if (!BluetoothPrintDriver.IsNoConnection()) {
                beginPrinter();

                BluetoothPrintDriver.SetZoom((byte) 0x00);
                BluetoothPrintDriver.printByteData(stream.toByteArray());
                BluetoothPrintDriver.printString("\n");
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Encodes one byte per char: characters found in caracteresEspeciales take the byte at the
     * same index of codigoCaracteresEspeciales, and others keep only the first byte of getBytes()
     * in the platform default charset. For "Añ", 'A' gives its single default-charset byte and
     * 'ñ', at index 13 of the table string, takes entry 13 of the byte array. Null returns null,
     * and the result length equals cadena.length().
     */
    public static byte[] stringABytes(String cadena) {
        if (cadena == null) {
            return null;
        }
        byte[] codificar = new byte[cadena.length()];
        for (int i = 0; i < codificar.length; i++) {
            String caracter = cadena.substring(i, i + 1);
            int posicion = caracteresEspeciales.indexOf((caracter));
            codificar[i] = posicion < 0 ? caracter.getBytes()[0] : codigoCaracteresEspeciales[posicion];
        }
        return codificar;
    }

    /**
     * Converts html string to regular string.
     */
    public static String getStringFromHtml(String html){
        // A null input gives an empty string instead of failing on replace.
        if (html == null) {
            return "";
        }

        // "&nbsp;" must be replaced before "nbsp;". Otherwise "&nbsp;" would become "& ".
        html = html.replace("&nbsp;", " ").replace("nbsp;", " ")
                .replace("<br>", "\n").replace("<br/>", "\n").replace("<br />", "\n").replace("<br  />", "\n").replace("<br  />", "\n").replace("<br  /\n>", "\n");
        // Only nbsp entities and the listed br forms are converted; any other tag or entity stays
        // in the returned text.
        return html;
    }
}
