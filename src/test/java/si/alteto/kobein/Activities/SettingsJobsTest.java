package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.alteto.kobein.Activities.PhoneSaleJobsTest.LoadingPage;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;

import org.apache.commons.io.IOUtils;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;

/**
 * Jobs 51-57: the settings screen ("DODATNO"), each box stored and acting where the app reads it;
 * job 58, the hidden export of the local orders; job 59, the Tables screen's orders button.
 */
public class SettingsJobsTest extends AppTest {

    private StartActivity start;

    /** Job 51: with the preview hidden, paying closes the sale screen without showing the invoice. */
    @Test
    public void hideInvoicePreview() {
        tick(settings(), R.id.cbPreview);
        assertTrue(data().preferencesGetHidePreview());

        ProductsSwipeActivity sale = products(0);
        page(sale, "Espresso").performClick();
        sale.findViewById(R.id.finishButton).performClick();
        Dialog payment = ShadowDialog.getLatestDialog();
        payment.findViewById(R.id.payment1Button).performClick();
        waitUntil("the sale screen to close", sale::isFinishing);
        assertEquals(1, server.invoices().size());
        assertSame(payment, ShadowDialog.getLatestDialog());
        assertTrue(box(settings(), R.id.cbPreview).isChecked());
    }

    /** Job 52: taxi mode shows the product's initial value (fare start) on the product screen. */
    @Test
    public void taxiMode() {
        tick(settings(), R.id.cbTaxi);
        assertTrue(data().preferencesGetTaxi());
        assertEquals(View.VISIBLE, addProduct().findViewById(R.id.textInitialValue).getVisibility());

        tick(settings(), R.id.cbTaxi);
        assertFalse(data().preferencesGetTaxi());
        assertEquals(View.GONE, addProduct().findViewById(R.id.textInitialValue).getVisibility());
    }

    /** Job 53: the Lyoness login stores the account and shows the Lyoness box on the sale screens; logout clears it. */
    @Test
    public void lyonessLoginAndLogout() {
        tick(settings(), R.id.cbLyoness);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.usernameLyoness)).setText("bar@center.example");
        ((EditText) login.findViewById(R.id.passwordLyoness)).setText("geslo1");
        login.findViewById(R.id.btnLoginLyoness).performClick();
        Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(WebLyonessActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("bar@center.example", web.getStringExtra("username"));
        assertEquals("geslo1", data().preferencesGetLyonessPassword());
        assertEquals(View.VISIBLE, groups().findViewById(R.id.cbLyoness).getVisibility());

        tick(settings(), R.id.cbLyoness);
        assertEquals("", data().preferencesGetLyonessUsername());
        assertEquals(View.GONE, groups().findViewById(R.id.cbLyoness).getVisibility());
    }

    /** Job 53's Lyoness page: its pop-up window opens over it, a mail link is let through, an untrusted certificate is refused. */
    @Test
    public void lyonessPageWindowsLinksAndCertificates() {
        WebLyonessActivity lyoness = open(WebLyonessActivity.class, new Intent(RuntimeEnvironment.getApplication(), WebLyonessActivity.class)
                .putExtra("username", "bar@center.example").putExtra("password", "geslo1")
                .putExtra("customer_id", "").putExtra("amount", "").putExtra("invoice_number", ""));
        WebView page = lyoness.findViewById(R.id.webView);
        ViewGroup frame = (ViewGroup) page.getParent();
        Message window = Message.obtain(new Handler(Looper.getMainLooper()));
        window.obj = page.new WebViewTransport();
        assertTrue(page.getWebChromeClient().onCreateWindow(page, false, true, window));
        assertEquals(2, frame.getChildCount());

        WebViewClient client = page.getWebViewClient();
        assertFalse(client.shouldOverrideUrlLoading(page, "mailto:info@center.example"));
        assertEquals(1, frame.getChildCount());

        List<String> answers = new ArrayList<>();
        client.onReceivedSslError(page, new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        }, new SslError(SslError.SSL_UNTRUSTED, new SslCertificate("vterm.lyoness.ag", "?", new Date(), new Date()), "https://vterm.lyoness.ag"));
        press(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        assertEquals("[cancel]", answers.toString());
    }

    /** Job 54: products sorted by colour instead of the back end's order (Pijače: Čaj, Pivo, Mineralna voda). */
    @Test
    public void sortProductsByColour() {
        SettingsActivity settings = settings();
        assertFalse(box(settings, R.id.cbSortColor).isChecked());
        tick(settings, R.id.cbSortColor);
        assertEquals("color", data().preferencesGetSort());
        assertEquals("[Mineralna voda, Pivo 0,5, Čaj]", titles(products(1), "Pivo 0,5").toString());
    }

    /**
     * Job 55: the shift box is stored, but back on Start the location's setting
     * disable-closures-shift-system ("0" here) sets the shift system on again.
     */
    @Test
    public void shiftSystem() {
        SettingsActivity settings = settings();
        assertTrue(box(settings, R.id.cbIzmena).isChecked());
        tick(settings, R.id.cbIzmena);
        assertFalse(data().preferencesGetIzmenaCheckBox());

        leave(start);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(start);
        assertTrue(data().preferencesGetIzmenaCheckBox());
        assertEquals(View.VISIBLE, start.findViewById(R.id.btnIzmena).getVisibility());
        assertTrue(box(settings(), R.id.cbIzmena).isChecked());
    }

    /**
     * Job 56: offline invoicing needs the device's code in the back office; without it the box is
     * turned off again, with it the certificate is stored and the box stays on.
     */
    @Test
    public void offlineInvoicing() throws Exception {
        SettingsActivity settings = settings();
        tick(settings, R.id.cbOffline);
        AlertDialog ask = (AlertDialog) nextDialog(null);
        String code = String.valueOf(data().preferencesGetOfflineCode());
        assertEquals(5, code.length());
        assertTrue(shadowOf(ask).getMessage().toString().contains(code));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the box to be turned off", () -> !box(settings, R.id.cbOffline).isChecked());
        assertEquals("Ta naprava je namenjena uporabi brez internetne povezave, na to blagajno se ne morete vpisati.",
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
        assertFalse(data().preferencesGetOfflineCheckBox());

        tick(settings, R.id.cbOffline);
        ask = (AlertDialog) nextDialog(ask);
        assertTrue(shadowOf(ask).getMessage().toString().contains(code));
        server.pairDevice(7, code);
        long synced = data().preferencesGetLastSync();
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the data refreshed", () -> data().preferencesGetLastSync() > synced);
        assertTrue(box(settings, R.id.cbOffline).isChecked());
        assertTrue(data().preferencesGetOfflineCheckBox());
        assertEquals("B1", data().preferencesGetOfflineCashRegister());
        assertEquals("zoi", data().preferencesGetOfflineAlias());
        assertEquals(server.records("locations").get(0).getJSONObject("certificate").getString("file"),
                data().preferencesGetOfflineCert());
    }

    /** Job 57: with the generic printer on, printing (here the stock report) goes to Android's print service. */
    @Test
    @Config(shadows = LoadingPage.class)
    public void genericPrinter() {
        tick(settings(), R.id.cbGenericPrinter);
        assertTrue(data().preferencesGetGenericPrinter());
        start.findViewById(R.id.layStock).performClick();
        AlertDialog stock = (AlertDialog) nextDialog(null);
        press(stock, DialogInterface.BUTTON_NEUTRAL);
        shadowOf(LoadingPage.page).getWebViewClient().onPageFinished(LoadingPage.page, null);
        // this machine has no print service: Android's PrintManager takes the job and says so
        assertEquals("Feature android.software.print not available", ShadowLog.getLogsForTag("PrintManager").get(0).msg);
        assertTrue(box(settings(), R.id.cbGenericPrinter).isChecked());
    }

    /** Job 58: the third long press on the stock tile writes the local order lines to orders.txt and offers to send it. */
    @Test
    public void exportLocalOrders() throws Exception {
        logIn();
        ProductsSwipeActivity sale = products(0);
        page(sale, "Espresso").performClick();
        sale.findViewById(R.id.saveButton).performClick();
        View stock = start.findViewById(R.id.layStock);
        while (shadowOf(start).getNextStartedActivity() != null) {
            // what Start asked for before (Bluetooth)
        }
        stock.performLongClick();
        stock.performLongClick();
        assertEquals(null, shadowOf(start).getNextStartedActivity());
        stock.performLongClick();
        Intent chooser = shadowOf(start).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // the mail app reads the file through the app's provider, with the right to read it granted
        Uri file = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", file.getScheme());
        assertEquals("orders.txt", file.getLastPathSegment());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        String orders = IOUtils.toString(start.getContentResolver().openInputStream(file), StandardCharsets.UTF_8);
        assertTrue(orders, orders.contains("\"product_name\":\"Espresso\""));
    }

    /** Job 59: the Tables screen's orders button opens the printer screen. */
    @Test
    public void ordersButtonOpensPrinterScreen() {
        logIn();
        start.findViewById(R.id.layInvoice).performClick();
        TablesActivity tables = follow(TablesActivity.class);
        tables.findViewById(R.id.ordersButton).performClick();
        PrinterActivity printer = follow(PrinterActivity.class);
        leave(tables);
        assertEquals("Tiskalnik ni izbran", ((TextView) printer.findViewById(R.id.printerAddress)).getText().toString());
        assertEquals("Ni povezan", ((TextView) printer.findViewById(R.id.printerStatus)).getText().toString());
    }

    // ---- helpers ----

    private void logIn() {
        Dimensions.selectMode(RuntimeEnvironment.getApplication(), Constants.ModePhone);
        start = logIn("ana", "ana123");
    }

    /** The settings screen from the Start tile (logging in first). */
    private SettingsActivity settings() {
        if (start == null) {
            logIn();
        }
        start.findViewById(R.id.laySettings).performClick();
        return follow(SettingsActivity.class);
    }


    private static CheckBox box(SettingsActivity settings, int id) {
        return settings.findViewById(id);
    }

    private static void tick(SettingsActivity settings, int id) {
        box(settings, id).performClick();
    }

    private AddProductActivity addProduct() {
        start.findViewById(R.id.layEdit).performClick();
        follow(ManagingActivity.class).findViewById(R.id.btnAddProduct).performClick();
        return follow(AddProductActivity.class);
    }

    /** Start, Tables, the first table: the phone's groups screen. */
    private GroupsActivity groups() {
        start.findViewById(R.id.layInvoice).performClick();
        TablesActivity tables = follow(TablesActivity.class);
        ((RecyclerView) tables.findViewById(R.id.tableList)).getChildAt(0).performClick();
        GroupsActivity groups = follow(GroupsActivity.class);
        leave(tables);
        return groups;
    }

    /** Pauses a screen that opened the next one, as Android does (Tables stops its polling of the back end). */
    private static void leave(Activity screen) {
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(screen);
    }

    /** The products screen of a group. */
    private ProductsSwipeActivity products(int group) {
        ((RecyclerView) groups().findViewById(R.id.groupList)).getChildAt(group).performClick();
        return follow(ProductsSwipeActivity.class);
    }

    /** The product tile with the title, on the products screen's pages. */
    private static View page(ProductsSwipeActivity sale, String title) {
        RecyclerView pages = sale.findViewById(R.id.productList);
        for (int p = 0; p < pages.getChildCount(); p++) {
            RecyclerView page = pages.getChildAt(p).findViewById(R.id.productList);
            for (int i = 0; i < page.getChildCount(); i++) {
                if (((TextView) page.getChildAt(i).findViewById(R.id.title)).getText().toString().equals(title)) {
                    return page.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no product " + title);
    }

    /** The titles, in order, of the page that holds the product. */
    private static List<String> titles(ProductsSwipeActivity sale, String product) {
        ViewGroup page = (ViewGroup) page(sale, product).getParent();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < page.getChildCount(); i++) {
            titles.add(((TextView) page.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }
}
