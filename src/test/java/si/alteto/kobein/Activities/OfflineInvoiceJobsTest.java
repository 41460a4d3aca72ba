/*
 * Runs three offline invoicing jobs end to end on the phone screens, plus a job where another
 * device's lines reach a table. offlineInvoicing switches offline invoicing on in Settings and
 * pairs register 7 with the code shown in the confirm dialog. It waits for the sync that follows,
 * then takes the app off the connection. Each job then orders and pays through helpers shared from
 * PhoneSaleJobsTest and PhoneOrderJobsTest. It checks the device's orders table, the preview text,
 * the printed receipt and what the test server received. otherDevice logs in a second client,
 * whose token posts invoices and table orders as another device of the location would.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.alteto.kobein.Activities.PhoneOrderJobsTest.lineDialog;
import static si.alteto.kobein.Activities.PhoneOrderJobsTest.set;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.connectPrinter;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.order;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.pay;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.products;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.resume;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.rows;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.start;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.table;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.tables;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.R;

/**
 * Jobs 30-32 on a phone: invoices issued without a connection (signed on the device with the
 * location's certificate), sent to the back end later, and tables shared with other devices.
 */
public class OfflineInvoiceJobsTest extends AppTest {

    /** Job 30: offline, the invoice is numbered, signed (ZOI, QR), stored, printed and shown. */
    @Test
    public void offlineInvoice() throws Exception {
        // After this call the app is off the connection with offline invoicing on, so paying signs
        // the invoice on the device.
        StartActivity start = offlineInvoicing();
        connectPrinter(start);
        ProductsSwipeActivity products = order(start, 1, 0, 0, 1);
        // The second line is Kava z mlekom: a 10 % discount takes its 1.80 down to the 1.62 that
        // the preview checks.
        Dialog line = lineDialog(products, 1);
        set(line, R.id.discountText, "10");
        line.findViewById(R.id.saveButton).performClick();
        // Paying while off the connection announces offline issuing with a toast instead of
        // calling the back end.
        Dialog preview = pay(products, R.id.payment1Button);
        assertEquals("Izdaja računa brez internetne povezave.", lastToast());
        // Both order lines belong to one invoice, so the distinct query yields a single ZOI: 32
        // lowercase hex digits.
        String zoi = rows("select distinct invoice_zoi from orders");
        assertTrue(zoi.matches("[0-9a-f]{32}"));
        assertTrue(text(preview).contains("RAČUN ŠT.: PP1-B1-1\n") && text(preview).endsWith("EOR:\nZOI:" + zoi + "\n\nwww.pos-provider.example"));
        assertTrue(text(preview).contains("\nEspresso                 1.0          1.50\nKava z mlekom            1.0          1.62\n"));
        // Each line of the invoice carries the same number and ident, is closed, is not yet
        // uploaded (0) and holds a QR payload longer than 100 characters.
        assertEquals("PP1-B1-1 1 zaključeno 0 1\nPP1-B1-1 1 zaključeno 0 1", rows("select invoice_number, invoice_ident, status, uploaded, "
                + "length(invoice_qrcode) > 100 from orders"));
        String printed = printed();
        // the receipt takes the line discount off as the payment does: in the lines, the total and the VAT table
        String paid = rows("select distinct traffic_payments from orders").replaceAll(".*value:([0-9.]+).*", "$1");
        // The total is right-aligned in 26 columns as the receipt lays it out. The VAT row follows
        // from 1.50 + 1.62 = 3.12 gross: 3.12 / 1.22 ≈ 2.56 base and 0.56 tax.
        assertTrue(printed.contains("\nZA PLACILO EUR: " + String.format("%26s", paid) + "\n") && printed.contains("\n22.00%                2.56            0.56\n"));
        assertTrue(printed.contains("RACUN ST.: PP1-B1-1\n") && printed.contains("ZOI:" + zoi) && printed.contains("\u001dv0"));
        // Nothing reached the server, since the invoice was issued off the connection.
        assertTrue(server.invoices().isEmpty());

        // two invoices of the register issued on another device come with the preview: the next offline number follows them
        String invoice = new JSONObject().put("head", new JSONObject().put("cash_register_id", 7)).put("entries", new JSONObject().put("0",
                new JSONObject().put("product_id", 15).put("product_name", "Espresso").put("quantity", 1).put("price_mpc", 1.5)))
                .put("payments", new JSONObject().put("1", new JSONObject().put("name", "Gotovina").put("value", 1.5))).toString();
        // The other device posts two invoices for register 7 under its own token.
        String token = otherDevice();
        post("https://pos.example/api/v1/setTraffic/3", token, invoice);
        post("https://pos.example/api/v1/setTraffic/3", token, invoice);
        // action_offline brings the connection back, which the previews screen needs to load the
        // register's invoices from the back end.
        shadowOf(start).clickMenuItem(R.id.action_offline);
        start.findViewById(R.id.layPreviews).performClick();
        PreviewingActivity invoices = follow(PreviewingActivity.class);
        waitUntil("the invoices", () -> invoices.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        // action_online takes the app off the connection again, so the next payment is issued
        // offline.
        shadowOf(start).clickMenuItem(R.id.action_online);
        press(pay(order(start, 4, 0, 0), R.id.payment1Button), Dialog.BUTTON_POSITIVE);
        // The new invoice took number 3 rather than 2, so the numbering counted the other device's
        // invoices as well as the local one.
        assertEquals("PP1-B1-1\nPP1-B1-3", rows("select distinct invoice_number from orders"));

        // with the preview hidden, the paid order's screen closes at once, on the product page and on the groups
        data().preferencesSetHidePreview(true);
        // With the preview hidden, paying from the payment dialog must finish the product page
        // directly.
        products = order(start, 2, 0, 0);
        products.findViewById(R.id.finishButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.payment1Button).performClick();
        assertTrue(products.isFinishing());
        // The same holds on the groups screen. Opening a product page and backing out first leaves
        // the groups screen to be resumed before it pays.
        GroupsActivity groups = table(tables(start), 3);
        products(groups, 0, 0).onBackPressed();
        resume(groups);
        groups.findViewById(R.id.finishButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.payment1Button).performClick();
        assertTrue(groups.isFinishing());
    }

    /** Job 30: with a certificate that the device cannot sign with, no invoice is issued and the order stays open. */
    @Test
    public void offlineInvoiceWithoutUsableCertificate() throws Exception {
        // The location's certificate gets an alias that the device cannot sign with.
        server.change("locations", 3, "certificate", server.record("locations", 3).getJSONObject("certificate").put("alias", "blagajna"));
        StartActivity start = offlineInvoicing();
        Dialog preview = pay(order(start, 1, 0, 0), R.id.payment1Button);
        assertEquals("OFFLINE PRINTANJE RAČUNOV NI NA VOLJO\n\n\n\n", text(preview));
        // The line stays open (odprto) with no ZOI, so it can still be paid later.
        assertEquals("Espresso odprto null", rows("select name, status, invoice_zoi from orders"));
    }

    /** Job 31: the offline invoice (with a new customer) is sent later from the Start screen and confirmed. */
    @Test
    public void fiscaliseOfflineInvoicesLater() throws Exception {
        StartActivity start = offlineInvoicing();
        // With the customer box ticked, paying opens a customer dialog before the preview.
        Dialog customer = pay(order(start, 1, 0, 0), R.id.payment1Button, R.id.cbCustomer);
        // Looking up an existing customer needs the back end, so it is disabled off the
        // connection. Only a new customer can be typed in.
        assertFalse(customer.findViewById(R.id.findCustomerButton).isEnabled());
        ((EditText) customer.findViewById(R.id.nameText)).setText("Kmetija Breg");
        ((EditText) customer.findViewById(R.id.taxText)).setText("66778899");
        customer.findViewById(R.id.saveButton).performClick();
        Dialog preview = nextDialog(customer);
        assertTrue(text(preview).contains("STRANKA: \nKmetija Breg\n\nDavčna št.:66778899\n"));
        press(preview, Dialog.BUTTON_POSITIVE);

        // Resuming the Start screen recounts the unsent invoices on the sync button: one here.
        resume(start);
        Button sync = start.findViewById(R.id.btnSync);
        assertEquals("FISKALIZIRAJ RAČUNE IZDANE BREZ POVEZAVE (1)", sync.getText().toString());
        sync.performClick();
        // Sending is refused while the app is off the connection.
        assertEquals("Brez internetne povezave ne morete izvesti akcije.", lastToast());
        shadowOf(start).clickMenuItem(R.id.action_offline);
        sync.performClick();
        // The button hides once no unsent invoice is left.
        waitUntil("the invoice to be sent", () -> sync.getVisibility() == View.GONE);
        assertEquals("Fiskaliziran račun št. 1", lastToast());
        JSONObject invoice = server.invoices().get(0);
        // The customer created from the offline invoice is the record at index 2, after the two
        // records already stored. The invoice must point at its new id.
        JSONObject created = server.records("customers").get(2);
        assertEquals("Kmetija Breg 66778899", created.getString("name") + " " + created.getString("tax_number"));
        assertEquals(created.getInt("id"), invoice.getInt("customer_id"));
        assertEquals(rows("select distinct invoice_zoi from orders"), invoice.getString("zoi"));
        // the back end confirms (EOR) only a ZOI that checks out with the location's certificate
        assertFalse(invoice.getString("eor").isEmpty());
        // The number given offline is kept at the back end, and the local lines are marked
        // uploaded (1).
        assertEquals("PP1-B1-1 1", invoice.getString("number") + " " + rows("select uploaded from orders"));
    }

    /** Job 32: another device's lines on a table come with the data; lines added here go back to the table. */
    @Test
    public void tablesSharedWithOtherDevices() throws Exception {
        // Another device puts two of product 18 on table 2, clearing the table first.
        post("https://pos.example/api/v1/setOrder/3", otherDevice(), new JSONObject().put("table", 2).put("clear", true)
                .put("entries", new JSONObject().put("0", new JSONObject().put("product_id", 18).put("qty", 2))).toString());

        TablesActivity tables = tables(start());
        RecyclerView list = tables.findViewById(R.id.tableList);
        // Tile 0 is "Brez mize", so the child at position n is table n.
        TextView table1 = list.getChildAt(1).findViewById(R.id.title);
        TextView table2 = list.getChildAt(2).findViewById(R.id.title);
        assertEquals("Miza 2", table2.getText().toString());
        // A table with open lines shows red, and a free one shows medium grey.
        assertEquals(tables.getResources().getColor(R.color.PrimaryRed), ((ColorDrawable) table2.getBackground()).getColor());
        assertEquals(tables.getResources().getColor(R.color.PrimaryMediumGray), ((ColorDrawable) table1.getBackground()).getColor());

        GroupsActivity groups = table(tables, 2);
        // The sum comes from the other device's line alone: 2 × 3.20 = 6.40.
        assertEquals("Skupaj: €6.4", ((TextView) groups.findViewById(R.id.sumPrice)).getText().toString());
        // Opening the first product page and taking its first product adds an Espresso (product
        // 15) to the table here.
        products(groups, 0, 0);
        waitUntil("the table's content to be sent", () -> server.tableEntries(2).size() == 2);
        // The back end now holds the remote line first and the local one after it.
        assertEquals("18 2 15 1", server.tableEntries(2).get(0).getInt("product_id") + " " + server.tableEntries(2).get(0).get("quantity") + " "
                + server.tableEntries(2).get(1).getInt("product_id") + " " + server.tableEntries(2).get(1).get("quantity"));
        // The line from the back end is stored with status "web", and the one added on this device
        // with "odprto".
        assertEquals("Pivo 0,5 2 web\nEspresso 1 odprto", rows("select name, quantity, status from orders order by inc_id"));
    }

    /** Settings: offline invoicing on (the back office pairs the register with the device's code), then offline. */
    /** Another device of the location logs in to the back end; its token. */
    private static String otherDevice() throws Exception {
        // The login answer nests the token string in a "token" object.
        return new JSONObject(post("https://pos.vendor.example/api/v1/login", null, new JSONObject().put("username", "admin")
                .put("password", "admin123").put("version_android", 86).toString())).getJSONObject("token").getString("token");
    }

    private StartActivity offlineInvoicing() {
        StartActivity start = start();
        // The last sync time is read before the switch, so the wait below can tell that a fresh
        // sync has finished.
        long synced = data().preferencesGetLastSync();
        start.findViewById(R.id.laySettings).performClick();
        ((CheckBox) follow(SettingsActivity.class).findViewById(R.id.cbOffline)).setChecked(true);
        AlertDialog ask = (AlertDialog) nextDialog(null);
        // The digits of the dialog's message are the device's code, which the test server pairs
        // with register 7 as the back office would.
        server.pairDevice(7, shadowOf(ask).getMessage().toString().replaceAll("\\D", ""));
        press(ask, Dialog.BUTTON_POSITIVE);
        // Confirming starts the certificate download and a refresh, and the changed sync time
        // marks their end.
        waitUntil("the certificate and a new refresh", () -> data().preferencesGetLastSync() != synced);
        assertTrue(data().preferencesGetOfflineCheckBox());
        // This menu item takes the app off the connection, as the offline toasts in the jobs show.
        shadowOf(start).clickMenuItem(R.id.action_online);
        return start;
    }

}
