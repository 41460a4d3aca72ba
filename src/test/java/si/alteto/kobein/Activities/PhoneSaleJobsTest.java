package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import com.RT_Printer.BluetoothPrinter.BLUETOOTH.BluetoothPrintDriver;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;
import java.util.concurrent.ThreadPoolExecutor;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.Database.DatabaseCore;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;

/**
 * Jobs 23-29 and 33-35 on a phone: paying an order on a table and what follows (customer, delivery
 * note, taxi split, printing, Lyoness), and the printer of the Start screen.
 */
public class PhoneSaleJobsTest extends AppTest {

    /** Job 23: pay at a table; a cancelled description issues nothing, and its discount is not kept. */
    @Test
    public void payIssuesInvoice() throws Exception {
        // products whose data lack a flag are read whole and listed
        server.change("products", 15, "name_change", null);
        server.change("products", 16, "price_change", null);
        ProductsSwipeActivity products = order(start(), 1, 0, 0, 1);
        AlertDialog description = (AlertDialog) pay(products, "10", R.id.payment1Button, R.id.cbDescription);
        press(description, Dialog.BUTTON_NEGATIVE);
        assertTrue(server.invoices().isEmpty());

        description = (AlertDialog) pay(products, R.id.payment1Button, R.id.cbDescription);
        ((EditText) ((ViewGroup) description.findViewById(android.R.id.custom)).getChildAt(0)).setText("Miza pri oknu");
        press(description, Dialog.BUTTON_POSITIVE);
        Dialog preview = nextDialog(description);
        assertEquals("Tiskalnik ni povezan", lastToast());
        JSONObject invoice = server.invoices().get(0);
        assertEquals("PP1-B1-1 2 Miza pri oknu", invoice.getString("number") + " " + invoice.getString("next_ident") + " " + invoice.getString("description"));
        assertEquals("Espresso 1 x 1.5 = 1.5; Kava z mlekom 1 x 1.8 = 1.8; ", lines(invoice));
        assertEquals("[{\"payment_id\":1,\"name\":\"Gotovina\",\"value\":3.3}]", invoice.getJSONArray("payments").toString());
        assertEquals(invoice.getString("printed_ticket"), text(preview));
        assertEquals("1 2 " + invoice.getString("printed_ticket"), rows("select ident, next_ident, printed_ticket from traffic"));
        assertEquals("Espresso zaključeno 1\nKava z mlekom zaključeno 1", rows("select name, status, uploaded from orders order by inc_id"));
        assertTrue(server.tableEntries(1).isEmpty());

        press(preview, Dialog.BUTTON_POSITIVE);
        assertTrue(products.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(products).getResultCode());
    }

    /**
     * Job 24: a customer found by tax number goes on the invoice (paid on the Groups screen); the same
     * customer with a corrected tax number is stored as a new one (setCustomer).
     */
    @Test
    public void customerOnInvoice() throws Exception {
        server.change("customers", 45, "taxable", null);
        TablesActivity tables = tables(start());
        assertEquals("23456789", rows("select tax_number from customers where id = '45'"));
        GroupsActivity groups = table(tables, 1);
        products(groups, 0, 0).onBackPressed();
        resume(groups);
        Dialog customer = pay(groups, "10", R.id.payment1Button, R.id.cbCustomer);
        customer.findViewById(R.id.saveButton).performClick();
        assertEquals("Nepopolni podatki!", lastToast());
        assertFalse(customer.isShowing());
        customer = pay(groups, R.id.payment1Button, R.id.cbCustomer);
        ((EditText) customer.findViewById(R.id.nameText)).setText("Kmetija Breg");
        ((EditText) customer.findViewById(R.id.postalCodeText)).setText("Celje");
        customer.findViewById(R.id.saveButton).performClick();
        assertEquals("Zgodila se je napaka pri vpisu naslovnika računa.", lastToast());
        assertEquals(View.GONE, groups.findViewById(R.id.progress_circular).getVisibility());

        customer = findCustomer(pay(groups, R.id.payment1Button, R.id.cbCustomer), "12345679");
        assertEquals("Cesta 5", ((TextView) customer.findViewById(R.id.addressText)).getText().toString());
        customer.findViewById(R.id.saveButton).performClick();
        assertTrue(text(nextDialog(customer)).contains("KUPEC: PODJETJE d.o.o.\nCesta 5\n1000 Ljubljana\nID za DDV: SI12345679\n"));
        assertEquals(44, server.invoices().get(0).getInt("customer_id"));
        assertEquals(1.5, server.invoices().get(0).getJSONArray("payments").getJSONObject(0).getDouble("value"), 0.001);

        customer = findCustomer(pay(products(table(tables, 2), 0, 0), R.id.payment1Button, R.id.cbCustomer), "12345679");
        ((EditText) customer.findViewById(R.id.taxText)).setText("12345670");
        customer.findViewById(R.id.saveButton).performClick();
        nextDialog(customer);
        JSONObject created = server.records("customers").get(2);
        assertEquals("PODJETJE d.o.o. Cesta 5 12345670", created.getString("name") + " " + created.getString("address") + " "
                + created.getString("tax_number"));
        assertEquals(created.getInt("id"), server.invoices().get(1).getInt("customer_id"));

        // a customer whose data lack taxable is found with its tax number and goes on the invoice as it is
        customer = findCustomer(pay(products(table(tables, 3), 0, 0), R.id.payment1Button, R.id.cbCustomer), "23456789");
        assertEquals("23456789", ((TextView) customer.findViewById(R.id.taxText)).getText().toString());
        customer.findViewById(R.id.saveButton).performClick();
        nextDialog(customer);
        assertEquals(45, server.invoices().get(2).getInt("customer_id"));
    }

    /** Job 25: a delivery note needs a customer; a new one is stored through setCustomer. */
    @Test
    public void deliveryNoteForNewCustomer() throws Exception {
        server.change("customers", 44, "tax_number", null);
        StartActivity start = start();
        assertEquals("44", rows("select id from customers where tax_number is null"));
        ProductsSwipeActivity products = order(start, 1, 0, 0);
        AlertDialog refused = (AlertDialog) pay(products, R.id.payment3Button);
        assertEquals("Dobavnica mora biti vezana na davčno številko.", shadowOf(refused).getMessage().toString());
        press(refused, Dialog.BUTTON_POSITIVE);

        Dialog customer = pay(products, R.id.payment3Button, R.id.cbCustomer);
        String[] typed = {"Gostilna Lipa d.o.o.", "Lipova 3", "Celje", "Celje", "si55667788"};
        int[] fields = {R.id.nameText, R.id.addressText, R.id.postalCodeText, R.id.cityText, R.id.taxText};
        for (int i = 0; i < fields.length; i++) ((EditText) customer.findViewById(fields[i])).setText(typed[i]);
        customer.findViewById(R.id.saveButton).performClick();
        assertEquals("Zgodila se je napaka pri vpisu naslovnika računa.", lastToast());
        assertEquals(View.GONE, products.findViewById(R.id.progress_circular).getVisibility());

        customer = pay(products, R.id.payment3Button, R.id.cbCustomer);
        typed[2] = "3000";
        for (int i = 0; i < fields.length; i++) ((EditText) customer.findViewById(fields[i])).setText(typed[i]);
        customer.findViewById(R.id.saveButton).performClick();
        Dialog preview = nextDialog(customer);
        JSONObject created = server.records("customers").get(2);
        assertEquals("Gostilna Lipa d.o.o. Lipova 3 Celje 3000 true 55667788", created.getString("name") + " " + created.getString("address")
                + " " + created.getString("billing_address_city") + " " + created.getInt("billing_address_postalcode") + " "
                + created.getBoolean("taxable") + " " + created.getString("tax_number"));
        JSONObject note = server.invoices().get(0);
        assertEquals("DO " + created.getInt("id") + " Dobavnica", note.getString("traffic_type") + " " + note.getInt("customer_id") + " "
                + note.getJSONArray("payments").getJSONObject(0).getString("name"));
        assertTrue(text(preview).startsWith("Bar Center d.o.o.\nGlavna 1, 1000 Ljubljana\nID za DDV: SI12345678\nDOBAVNICA ŠT.: PP1-B1-1\n"));
        assertFalse(text(preview).contains("EOR"));
    }

    /** Job 27: in taxi mode the single ride line becomes start fee, kilometres and waiting time. */
    @Test
    public void taxiFareSplit() throws Exception {
        server.change("products", 15, "initial_value", "3");
        StartActivity start = start();
        start.findViewById(R.id.laySettings).performClick();
        ((CheckBox) follow(SettingsActivity.class).findViewById(R.id.cbTaxi)).setChecked(true);
        ProductsSwipeActivity products = order(start, 1, 0, 0);
        products.findViewById(R.id.finishButton).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        assertFalse(payment.findViewById(R.id.cbDiscount).isEnabled());
        payment.findViewById(R.id.payment1Button).performClick();
        Dialog taxi = nextDialog(payment);
        taxi.findViewById(R.id.btnNext).performClick();
        assertEquals("Vpiši prevožene kilometre.", lastToast());
        ((EditText) taxi.findViewById(R.id.taxiRideUnit)).setText("10");
        ((EditText) taxi.findViewById(R.id.taxiRideFinalPrice)).setText("20");
        taxi.findViewById(R.id.btnNext).performClick();
        nextDialog(taxi);
        JSONObject invoice = server.invoices().get(0);
        assertEquals("Štartnina 1 x 3 = 3; Prevoženih kilometrov 10 x 1.5 = 15; Čakalni čas 1 x 2 = 2; ", lines(invoice));
        assertEquals("20.00", invoice.getString("sum_numeric"));
    }

    /** Job 28: the duplicate (printTraffic) and "Printaj" go to the Bluetooth printer with the QR code. */
    @Test
    public void printInvoiceAndDuplicate() throws Exception {
        StartActivity start = start();
        connectPrinter(start);
        Dialog preview = pay(order(start, 1, 0, 0), R.id.payment1Button, R.id.cbDvojnik);
        String duplicate = waitPrinted("KOPIJA RACUNA ST.: 1\nBar Center d.o.o.");
        assertTrue(duplicate.contains("RACUN ST.: PP1-B1-1\n") && duplicate.contains("\u001dv0"));
        assertEquals(1, server.invoices().get(0).getInt("copies"));

        press(preview, Dialog.BUTTON_NEGATIVE);
        String copy = printed();
        assertFalse(copy.contains("KOPIJA"));
        assertTrue(copy.contains("RACUN ST.: PP1-B1-1\nDATUM: ") && copy.contains("ZOI: " + server.invoices().get(0).getString("zoi")));
        assertTrue(copy.contains("\u001dv0"));
    }

    /** Job 29: after paying, the Lyoness terminal gets the sum, the invoice ident and the customer. */
    @Test
    public void lyonessAfterPaying() throws Exception {
        StartActivity start = start();
        start.findViewById(R.id.laySettings).performClick();
        ((CheckBox) follow(SettingsActivity.class).findViewById(R.id.cbLyoness)).setChecked(true);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.usernameLyoness)).setText("bar.center");
        ((EditText) login.findViewById(R.id.passwordLyoness)).setText("lyo-geslo");
        login.findViewById(R.id.btnLoginLyoness).performClick();
        assertEquals(WebLyonessActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        ProductsSwipeActivity products = order(start, 1, 0, 0, 1);
        ((CheckBox) products.findViewById(R.id.cbLyoness)).setChecked(true);
        press(pay(products, R.id.payment1Button), Dialog.BUTTON_POSITIVE);
        Dialog customer = ShadowDialog.getLatestDialog();
        ((EditText) customer.findViewById(R.id.customerIdLyoness)).setText("4711");
        customer.findViewById(R.id.btnInvoiceLyoness).performClick();
        WebLyonessActivity web = follow(WebLyonessActivity.class);
        WebView page = web.findViewById(R.id.webView);
        assertEquals("https://vterm.lyoness.ag", shadowOf(page).getLastLoadedUrl());

        // the terminal's pages load: the login form, then the order form
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://vterm.lyoness.ag/");
        assertTrue(shadowOf(page).getLastEvaluatedJavascript().contains("value = 'bar.center';")
                && shadowOf(page).getLastEvaluatedJavascript().contains("value='lyo-geslo';"));
        shadowOf(page).getWebViewClient().onPageFinished(page, "https://vterm.lyoness.ag/Order");
        assertEquals("javascript:document.getElementById('FormModel_Amount').value='3.3';document.getElementById('FormModel_ReferenceNumber')"
                + ".value='1';document.getElementById('FormModel_Reader').value = '4711';", shadowOf(page).getLastEvaluatedJavascript());
        waitUntil("the order to be submitted", web::isFinishing);
        assertEquals("Uspešno vpisan nalog", lastToast());
        shadowOf(products).receiveResult(new Intent(products, WebLyonessActivity.class), Activity.RESULT_CANCELED, null);
        assertTrue(products.isFinishing());
    }

    /** Job 33: the Start screen's printer tile lists the bonded devices; the chosen one is connected. */
    @Test
    public void connectBluetoothPrinter() {
        StartActivity start = start();
        DeviceListActivity list = connectPrinter(start);
        assertEquals("RPP300\n00:11:22:AA:BB:CC", ((ListView) list.findViewById(R.id.devicesList)).getAdapter().getItem(0));
        assertEquals("Tiskalnik povezan: 00:11:22:AA:BB:CC", lastToast());
        assertEquals("00:11:22:AA:BB:CC true", data().preferencesGetPrinterAddress() + " " + data().preferencesGetAutoConnectPrinter());
        assertFalse(BluetoothPrintDriver.IsNoConnection());
    }

    /** Job 34: with a printer connected the tile offers a test print and disconnecting. */
    @Test
    public void testPrintAndDisconnect() {
        StartActivity start = start();
        connectPrinter(start);
        start.findViewById(R.id.layPrinter).performClick();
        AlertDialog control = (AlertDialog) nextDialog(null);
        assertEquals("Nadzor tiskalnika", shadowOf(control).getMessage().toString());
        press(control, Dialog.BUTTON_POSITIVE);
        assertEquals("\u001d!\u0000\u001bM\u0001\r\n", printed());

        start.findViewById(R.id.layPrinter).performClick();
        press(nextDialog(control), Dialog.BUTTON_NEGATIVE);
        start.findViewById(R.id.layPrinter).performClick();
        follow(DeviceListActivity.class);
    }

    /**
     * Job 35: with the generic printer on, the invoice goes to Android's print service, not to Bluetooth,
     * once the receipt's page has loaded.
     */
    @Test
    @Config(shadows = LoadingPage.class)
    public void printThroughAndroidPrintService() {
        StartActivity start = start();
        connectPrinter(start);
        start.findViewById(R.id.laySettings).performClick();
        ((CheckBox) follow(SettingsActivity.class).findViewById(R.id.cbGenericPrinter)).setChecked(true);
        press(pay(order(start, 1, 0, 0), R.id.payment1Button), Dialog.BUTTON_NEGATIVE);
        assertFalse(printed().contains("PP1-B1-1"));
        assertTrue(shadowOf(LoadingPage.page).getLastLoadDataWithBaseURL().data.contains("RAČUN&nbsp;ŠT.:&nbsp;PP1-B1-1<br/>"));
        assertTrue(ShadowLog.getLogsForTag("PrintManager").isEmpty());
        shadowOf(LoadingPage.page).getWebViewClient().onPageFinished(LoadingPage.page, null);
        // this machine has no print service: Android's PrintManager takes the job and says so
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
    }

    /** Job 23: an invoice the back end refuses shows an error, and the screen stops waiting for it. */
    @Test
    public void refusedInvoiceReleasesScreen() {
        ProductsSwipeActivity products = order(start(), 1, 0, 0);
        server.change("cash_registers", 7, "active_record", false);
        AlertDialog error = (AlertDialog) pay(products, R.id.payment1Button);
        assertEquals("Zgodila se je napaka!", shadowOf(error).getMessage().toString());
        assertEquals(View.GONE, products.findViewById(R.id.progress_circular).getVisibility());
        assertTrue(server.invoices().isEmpty());
    }

    // ---- the phone route and its helpers ----

    static StartActivity start() {
        Dimensions.selectMode(RuntimeEnvironment.getApplication(), Constants.ModePhone);
        return logIn("ana", "ana123");
    }

    static TablesActivity tables(StartActivity start) {
        start.findViewById(R.id.layInvoice).performClick();
        return follow(TablesActivity.class);
    }

    /** Taps a table: Groups covers Tables (paused, so its refresh timer stops) and loads the table's lines. */
    static GroupsActivity table(TablesActivity tables, int row) {
        ((RecyclerView) tables.findViewById(R.id.tableList)).getChildAt(row).performClick();
        GroupsActivity groups = follow(GroupsActivity.class);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(tables);
        settle();
        return groups;
    }

    /** Taps a group, then the products of its page. */
    static ProductsSwipeActivity products(GroupsActivity groups, int group, int... productsOnPage) {
        ((RecyclerView) groups.findViewById(R.id.groupList)).getChildAt(group).performClick();
        ProductsSwipeActivity products = follow(ProductsSwipeActivity.class);
        RecyclerView page = ((RecyclerView) products.findViewById(R.id.productList)).getChildAt(0).findViewById(R.id.productList);
        for (int p : productsOnPage) page.getChildAt(p).performClick();
        return products;
    }

    static ProductsSwipeActivity order(StartActivity start, int table, int group, int... productsOnPage) {
        return products(table(tables(start), table), group, productsOnPage);
    }

    /** "Finish", ticks the boxes of the payment dialog, presses a payment and returns the next dialog. */
    static Dialog pay(Activity screen, int payment, int... boxes) {
        return pay(screen, null, payment, boxes);
    }

    /** As pay, with the order's discount in percent (null: none). */
    static Dialog pay(Activity screen, String discount, int payment, int... boxes) {
        screen.findViewById(R.id.finishButton).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (discount != null) {
            ((CheckBox) dialog.findViewById(R.id.cbDiscount)).setChecked(true);
            ((EditText) dialog.findViewById(R.id.edittextDiscount)).setText(discount);
        }
        for (int box : boxes) ((CheckBox) dialog.findViewById(box)).setChecked(true);
        dialog.findViewById(payment).performClick();
        return nextDialog(dialog);
    }

    /** Job 33's steps: a bonded printer, the Start tile, the device list and its answer. */
    static DeviceListActivity connectPrinter(StartActivity start) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:AA:BB:CC");
        shadowOf(printer).setName("RPP300");
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        start.findViewById(R.id.layPrinter).performClick();
        DeviceListActivity list = follow(DeviceListActivity.class);
        shadowOf((ListView) list.findViewById(R.id.devicesList)).performItemClick(0);
        shadowOf(start).receiveResult(new Intent(start, DeviceListActivity.class), shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return list;
    }

    /** Waits until the app's background calls and their answers are done (three quiet steps in a row). */
    static void settle() {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int[] quiet = {0};
        waitUntil("the app's background calls", () -> (quiet[0] = pool.getActiveCount() == 0 && pool.getQueue().isEmpty()
                && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0) == 3);
    }

    /** The lines of an invoice on the back end: "name quantity x price = total; " each. */
    static String lines(JSONObject invoice) throws JSONException {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < invoice.getJSONArray("entries").length(); i++) {
            JSONObject e = invoice.getJSONArray("entries").getJSONObject(i);
            b.append(e.getString("product_name")).append(' ').append(e.get("quantity")).append(" x ").append(e.get("price_mpc"))
                    .append(" = ").append(e.get("total")).append("; ");
        }
        return b.toString();
    }

    /** Searches the customer dialog by tax number, picks the first result and waits for its details. */
    static Dialog findCustomer(Dialog customer, String taxNumber) {
        ((EditText) customer.findViewById(R.id.taxText)).setText(taxNumber);
        customer.findViewById(R.id.findCustomerButton).performClick();
        pickItem(nextDialog(customer), 0);
        TextView name = customer.findViewById(R.id.nameText);
        waitUntil("the customer's details", () -> name.getText().length() > 0);
        return customer;
    }

    static void resume(Activity activity) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
        settle();
    }


    static String text(Dialog preview) {
        return ((TextView) preview.findViewById(R.id.dlgText)).getText().toString();
    }

    /** What the printer receives until it holds the text (accumulated). */
    static String waitPrinted(String part) {
        StringBuilder all = new StringBuilder();
        waitUntil("the printer to receive " + part, () -> all.append(printed()).indexOf(part) >= 0);
        return all.toString();
    }

    /** The rows of a query on the app's database: columns joined by spaces, rows by new lines. */
    static String rows(String sql) {
        Cursor c = new DatabaseCore(RuntimeEnvironment.getApplication(), 0).getReadableDatabase().rawQuery(sql, null);
        StringBuilder b = new StringBuilder();
        while (c.moveToNext()) {
            for (int i = 0; i < c.getColumnCount(); i++) b.append(i == 0 ? (c.isFirst() ? "" : "\n") : " ").append(c.getString(i));
        }
        c.close();
        return b.toString();
    }

    /** A WebView whose page stays loading until the test finishes it; the last one given a page is kept. */
    @Implements(WebView.class)
    public static class LoadingPage extends ShadowWebView {
        static WebView page;
        @RealObject
        WebView real;

        @Implementation
        @Override
        protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
            super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
            page = real;
        }
    }
}
