/*
 * Runs the landscape selling screen end to end under Robolectric. openTablet logs in and opens the
 * screen, then each test taps rows, buttons and menu items and checks totals, toasts, dialogs,
 * printed text, the device's orders table and what the server fixture received. The app's
 * AsyncTasks are rerouted to one worker thread and counted in calls, so settle can wait for their
 * answers and the main looper before asserting. Lookups use find, which walks the view tree for a
 * TextView with exact text, and row, which climbs from a hit to its list item so clicks reach the
 * item.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Database.DatabaseCore;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;

/**
 * Selling on a tablet: the one landscape screen (GroupsAndProductsSwipeActivity) that Start opens in
 * tablet mode, with its tables, product pages, search, order lines, payments and its own buttons
 * (docs/jobs.md 15-25, 28, 36-40 and 45 as far as the screen's own part goes; its menu: 3, 7, 12).
 */
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletJobsTest extends AppTest {

    /**
     * Set by openTablet; every helper that reads views needs openTablet to have run first.
     */
    private GroupsAndProductsSwipeActivity tablet;
    /** The app's background calls (AsyncTasks) not done yet; they run one after another, as AsyncTask runs them. */
    private final AtomicInteger calls = new AtomicInteger();

    /**
     * Tablet mode, ana logs in (her printer from the last session reconnects) and opens Start's sales
     * tile; the screen takes in what the back end has on the tables. The location does not poll the
     * tables: the screen's Timer runs on real time, beside the test's steps.
     */
    private void openTablet() {
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // Installed before the login so that every background call from the login onward is
        // counted; the single worker runs them in the order submitted.
        ShadowPausedAsyncTask.overrideExecutor(call -> {
            // Counted at submission, before queuing, so the count never reads zero while a call is
            // still waiting to run.
            calls.incrementAndGet();
            worker.execute(() -> {
                try {
                    call.run();
                } finally {
                    // In finally so a call that throws still lowers the count; otherwise settle
                    // would wait for a zero that never comes.
                    calls.decrementAndGet();
                }
            });
        });
        // Server settings are changed before the login, which is when the device downloads them.
        server.change("locations", 3, "tables_refresh_interval", 0);
        // Tablet mode is chosen before Start is created, so its sales tile leads to
        // GroupsAndProductsSwipeActivity, which follow then picks up.
        Dimensions.selectMode(RuntimeEnvironment.getApplication(), Constants.ModeTablet);
        MainApplication.getInstance().getDiData().preferencesSetPrinterAddress("00:11:22:33:44:55");
        MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
        // The stored printer address, auto-connect and an enabled adapter must all be in place
        // before the login for the printer to reconnect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        logIn("ana", "ana123").findViewById(R.id.layInvoice).performClick();
        tablet = follow(GroupsAndProductsSwipeActivity.class);
        // Waits for the tables the screen asks the back end for on opening.
        settle();
    }

    /** Waits until the app's background calls are done and their answers are on the screen. */
    private void settle() {
        // A zero count means no call is queued or running, and an idle main looper means the
        // answers they posted have been applied to the views.
        waitUntil("the app's background calls", () -> calls.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle());
    }

    private View view(int id) {
        return tablet.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private boolean shows(int listId, String text) {
        // Advances the main looper 50 ms first so posted and briefly delayed UI updates land;
        // waitUntil in row calls this repeatedly.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return find(view(listId), TextView.class, text) != null;
    }

    /** The row of a list that shows the text. */
    private View row(int listId, String text) {
        waitUntil(text, () -> shows(listId, text));
        // Found again after the wait, so it is not null here.
        View row = find(view(listId), TextView.class, text);
        while (!(row.getParent() instanceof RecyclerView)) row = (View) row.getParent();
        return row;
    }

    private void tap(int listId, String text) {
        row(listId, text).performClick();
        // Runs what the click posted to the main thread before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a table; the screen shows its order and asks the back end for the table's lines. */
    private void table(String name) {
        tap(R.id.tableList, name);
        // The table's lines arrive from the back end in the background, so the screen is settled
        // before the test reads them.
        settle();
    }

    /** Adds a product as the waiter does it quickest: its name in the search box, then its row. */
    private void add(String product) {
        type(tablet, R.id.searchText, product);
        tap(R.id.searchList, product);
    }

    private Dialog click(int button) {
        // The dialog shown before the click is handed to nextDialog so the one the click opens can
        // be told from it.
        Dialog before = ShadowDialog.getLatestDialog();
        view(button).performClick();
        return nextDialog(before);
    }

    private static <T extends View> T find(View root, Class<T> type, String text) {
        // A node matches when it has the type and, if text is given, its text equals exactly; a
        // null text accepts the first node of the type.
        if (type.isInstance(root) && (text == null || ((TextView) root).getText().toString().equals(text))) {
            return type.cast(root);
        }
        // Depth first in child order, returning the first hit; the ViewGroup check in the loop
        // condition makes leaves fall through to null.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T hit = find(((ViewGroup) root).getChildAt(i), type, text);
            if (hit != null) return hit;
        }
        return null;
    }

    /** The screen's menu as it is shown now. */
    private Menu menu() {
        // A new menu is built on each call and both created and prepared, so item visibility
        // reflects the screen's current online state.
        Menu menu = new RoboMenu(tablet);
        tablet.onCreateOptionsMenu(menu);
        tablet.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static String dialogText(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.dlgText)).getText().toString();
    }

    private static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** A column of the newest order line stored on the device. */
    private static String order(String column) {
        // Newest order line by rowid; the cursor is closed by try-with-resources, and moveToFirst
        // is asserted so an empty table fails here.
        try (Cursor row = new DatabaseCore(RuntimeEnvironment.getApplication(), 0).getReadableDatabase()
                .rawQuery("select " + column + " from orders order by rowid desc", null)) {
            assertTrue(row.moveToFirst());
            return row.getString(0);
        }
    }

    /** What a waiter on another device sends: the lines now on a table. */
    private static void otherDevicePuts(int table, int product, int quantity) throws Exception {
        // Posts the table's whole content as one line keyed "0" with the product id and qty, using
        // the device's token.
        post("https://pos.example/api/v1/setOrder/3", data().preferencesGetToken(), "{\"table\": " + table
                + ", \"entries\": {\"0\": {\"product_id\": " + product + ", \"qty\": " + quantity + "}}}");
    }

    @Test
    public void tappedTableShowsTheLinesTheBackEndHasOnItAndTablesTakeOwnNames() throws Exception {
        openTablet();
        // All 5 tables of the location are listed.
        assertEquals(5, ((RecyclerView) view(R.id.tableList)).getAdapter().getItemCount());
        otherDevicePuts(3, 18, 2);
        table("Miza 3");
        assertTrue(shows(R.id.orderList, "Pivo 0,5"));
        // Two of product 18 put on table 3 by the other device: 2 × 3.20 = 6.40, shown as €6.4.
        assertEquals("Skupaj: €6.4", text(R.id.sumPrice));

        row(R.id.tableList, "Miza 2").performLongClick();
        // A long press opens the rename dialog; null asks nextDialog for any dialog.
        AlertDialog rename = (AlertDialog) nextDialog(null);
        ((EditText) shadowOf(rename).getView()).setText("Terasa");
        press(rename, DialogInterface.BUTTON_POSITIVE);
        assertTrue(shows(R.id.tableList, "Terasa"));
        // The new name replaces the old one in the list.
        assertFalse(shows(R.id.tableList, "Miza 2"));
    }

    @Test
    public void groupStripTurnsTheProductPagesAndATapAddsToTheTable() {
        openTablet();
        table("Miza 1");
        tap(R.id.groupList, "Pijače");
        // Tapping a group turns the product pages to it and shows its name as the action bar
        // title.
        assertEquals("Pijače", tablet.getSupportActionBar().getTitle());
        tap(R.id.productList, "Pivo 0,5");
        assertEquals("Dodan artikel: Pivo 0,5", lastToast());
        assertTrue(shows(R.id.orderList, "Pivo 0,5"));
        assertEquals("Skupaj: €3.2", text(R.id.sumPrice));
        // The line reaches the back end in the background, hence the wait before checking product
        // 18 there.
        waitUntil("the line at the back end", () -> server.tableEntries(1).size() == 1);
        assertEquals(18, server.tableEntries(1).get(0).optInt("product_id"));
    }

    @Test
    public void searchAddsByNameAndABarcodeAddsAtOnce() {
        openTablet();
        add("Pivo 0,5");
        // Typing a barcode adds its product at once, with no row tap, and empties the search box.
        type(tablet, R.id.searchText, "3830000000150");
        assertEquals("Dodan artikel: Espresso", lastToast());
        assertEquals("", text(R.id.searchText));
        assertTrue(shows(R.id.orderList, "Espresso"));
        // Pivo 3.20 + Espresso 1.50 = 4.70, shown as €4.7.
        assertEquals("Skupaj: €4.7", text(R.id.sumPrice));
    }

    @Test
    public void orderLineIsEditedAndErased() {
        openTablet();
        table("Miza 1");
        add("Pivo 0,5");
        tap(R.id.orderList, "Pivo 0,5");
        Dialog line = ShadowDialog.getLatestDialog();
        set(line, R.id.quantityNumber, "");
        // An empty quantity is refused with a toast as soon as it is typed.
        assertEquals("Napaka pri vpisu količine", lastToast());
        set(line, R.id.quantityNumber, "3");
        set(line, R.id.discountText, "10");
        line.findViewById(R.id.saveButton).performClick();
        // 3 × 3.20 = 9.60, less the 10% line discount = 8.64.
        assertEquals("Skupaj: €8.64", text(R.id.sumPrice));
        waitUntil("3 beers at the back end", () -> server.tableEntries(1).size() == 1
                && server.tableEntries(1).get(0).optDouble("quantity") == 3);
        tap(R.id.orderList, "Pivo 0,5");
        line = ShadowDialog.getLatestDialog();
        set(line, R.id.discountText, "10%"); // a mistyped discount changes nothing
        line.findViewById(R.id.saveButton).performClick();
        // The newest stored line keeps its open status after the mistyped discount.
        assertEquals("odprto", order("status"));

        tap(R.id.orderList, "Pivo 0,5");
        ShadowDialog.getLatestDialog().findViewById(R.id.eraseButton).performClick();
        assertFalse(shows(R.id.orderList, "Pivo 0,5"));
        assertEquals("Skupaj: €0", text(R.id.sumPrice));
        // Erasing the only line empties table 1 at the back end as well.
        waitUntil("the table emptied at the back end", () -> server.tableEntries(1).isEmpty());
    }

    @Test
    public void orderIsSavedCancelledAndMovedToAnotherTable() {
        openTablet();
        table("Miza 1");
        add("Pivo 0,5");
        view(R.id.saveButton).performClick();
        // Saving keeps the line on screen while it is sent to the back end.
        assertTrue(shows(R.id.orderList, "Pivo 0,5"));
        waitUntil("the line at the back end", () -> server.tableEntries(1).size() == 1);
        view(R.id.cancelButton).performClick();
        assertFalse(shows(R.id.orderList, "Pivo 0,5"));
        waitUntil("Miza 1 cleared at the back end", () -> server.tableEntries(1).isEmpty());
        // Cancelling clears the screen and the back end's table, and marks the stored line closed.
        assertEquals("zaključeno", order("status"));

        add("Espresso");
        AlertDialog move = (AlertDialog) click(R.id.moveButton);
        assertEquals(4, move.getListView().getCount());
        // The table being served is left out of the 4 choices, so index 2 is Miza 3 and the stored
        // table_id becomes "3".
        pickItem(move, 2); // Brez mize, Miza 2, Miza 3, Miza 4
        assertTrue(shows(R.id.orderList, "Espresso"));
        assertEquals("3", order("table_id"));
    }

    @Test
    public void billDiscountGoesIntoTheInvoiceWhichIsIssuedAndPrinted() throws Exception {
        openTablet();
        add("Pivo 0,5");
        add("Espresso");
        AlertDialog discount = (AlertDialog) click(R.id.btnDiscount);
        ((EditText) shadowOf(discount).getView()).setText("10");
        press(discount, DialogInterface.BUTTON_POSITIVE);
        // The button shows the discount as a percentage once it is accepted.
        assertEquals("POPUST 10.0%", text(R.id.btnDiscount));

        assertEquals("Gotovina", text(R.id.btnPay1));
        // Ticking cbDvojnik makes the invoice ask for one copy, which prints as a copy.
        view(R.id.cbDvojnik).performClick();
        AlertDialog preview = (AlertDialog) click(R.id.btnPay1);
        JSONObject invoice = server.invoices().get(0);
        // (3.20 + 1.50) × 0.9 = 4.23 paid, and the 10% is also recorded on each entry.
        assertEquals(4.23, invoice.getJSONArray("payments").getJSONObject(0).getDouble("value"), 0.001);
        assertEquals(10, invoice.getJSONArray("entries").getJSONObject(0).getDouble("discount_percent"), 0.001);
        assertTrue(dialogText(preview).contains("RAČUN ŠT.: PP1-B1-1"));
        // Printing runs in the background, so the test settles before reading the printout and the
        // copy count.
        settle();
        assertEquals(1, server.invoices().get(0).getInt("copies"));
        assertTrue(printed().contains("KOPIJA RACUNA ST.: 1"));

        // Closing the preview prints the invoice itself and resets the discount button and the
        // total.
        press(preview, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(printed().contains("RACUN ST.: PP1-B1-1"));
        assertEquals("POPUST", text(R.id.btnDiscount));
        assertEquals("Skupaj: €0", text(R.id.sumPrice));
    }

    @Test
    public void deliveryNoteNeedsACustomerFoundAtTheBackEnd() throws Exception {
        openTablet();
        add("Pivo 0,5");
        assertEquals("Dobavnica", text(R.id.btnPay3));
        AlertDialog refused = (AlertDialog) click(R.id.btnPay3);
        // Without a customer ticked, a delivery note is refused with this message and nothing is
        // issued.
        assertEquals("Dobavnica mora biti vezana na davčno številko.", shadowOf(refused).getMessage());

        view(R.id.cbCustomer).performClick();
        // With the customer box ticked, the same button opens the customer dialog; the search is
        // left to PhoneSaleJobsTest.findCustomer.
        Dialog customer = PhoneSaleJobsTest.findCustomer(click(R.id.btnPay3), "2345");
        customer.findViewById(R.id.saveButton).performClick();
        AlertDialog preview = (AlertDialog) nextDialog(customer);
        JSONObject note = server.invoices().get(0);
        assertEquals("DO", note.getString("traffic_type"));
        assertEquals(45, note.getInt("customer_id"));
        assertTrue(dialogText(preview).contains("DOBAVNICA ŠT.: PP1-B1-1"));
        // The preview heads the note as a delivery note and names the customer found.
        assertTrue(dialogText(preview).contains("KUPEC: Janez Kranjc s.p."));
    }

    @Test
    public void customerTypedInIsCreatedAtTheBackEndForTheInvoice() throws Exception {
        openTablet();
        add("Pivo 0,5");
        view(R.id.cbCustomer).performClick();
        assertEquals("Kartica", text(R.id.btnPay2));
        Dialog customer = click(R.id.btnPay2);
        customer.findViewById(R.id.saveButton).performClick();
        assertEquals("Nepopolni podatki!", lastToast());
        // Incomplete customer data is refused with a toast and no invoice reaches the server.
        assertTrue(server.invoices().isEmpty());

        customer = click(R.id.btnPay2);
        set(customer, R.id.nameText, "Novo d.o.o.");
        set(customer, R.id.addressText, "Nova 1");
        set(customer, R.id.postalCodeText, "3000");
        set(customer, R.id.cityText, "Celje");
        set(customer, R.id.taxText, "SI55555555");
        customer.findViewById(R.id.saveButton).performClick();
        nextDialog(customer);
        // The customer typed in is created at the server as a new record, marked taxable, and the
        // invoice is tied to its id.
        JSONObject created = server.records("customers").get(2);
        assertEquals("Novo d.o.o.", created.getString("name"));
        assertTrue(created.getBoolean("taxable"));
        JSONObject invoice = server.invoices().get(0);
        assertEquals(created.getInt("id"), invoice.getInt("customer_id"));
        assertEquals("Kartica", invoice.getJSONArray("payments").getJSONObject(0).getString("name"));

        // a customer found online whose tax number is then typed anew is a new customer as well
        press((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
        add("Pivo 0,5");
        Dialog found = PhoneSaleJobsTest.findCustomer(click(R.id.btnPay1), "12345679");
        set(found, R.id.taxText, "SI99988877");
        found.findViewById(R.id.saveButton).performClick();
        nextDialog(found);
        created = server.records("customers").get(3);
        // The SI prefix typed with the tax number is not in the stored tax_number.
        assertEquals("99988877", created.getString("tax_number"));
        assertEquals(created.getInt("id"), server.invoices().get(1).getInt("customer_id"));
    }

    @Test
    public void customerFoundOnlineStaysOnTheOrderWhenTheTabletGoesOffline() {
        openTablet();
        add("Pivo 0,5");
        view(R.id.cbCustomer).performClick();
        Dialog customer = click(R.id.btnPay1);
        set(customer, R.id.nameText, "Janez");
        customer.findViewById(R.id.findCustomerButton).performClick();
        pickItem(nextDialog(customer), 0);
        // Picking a search hit fills the dialog in the background; the tax field is filled last
        // among what the test checks, so it is waited for.
        waitUntil("the customer's data", () -> ((EditText) customer.findViewById(R.id.taxText)).getText().toString()
                .equals("23456789"));
        // the tablet goes offline (menu) while the found customer is on the dialog; finding works only online
        shadowOf(tablet).clickMenuItem(R.id.action_online);
        customer.findViewById(R.id.saveButton).performClick();

        // Offline, saving yields the message that offline invoice printing is unavailable, yet the
        // stored order line keeps the customer found online.
        assertEquals("OFFLINE PRINTANJE RAČUNOV NI NA VOLJO", dialogText(nextDialog(customer)).trim());
        assertEquals("45", order("customer_ident"));
        assertEquals("Janez Kranjc s.p.", order("customer_name"));
    }

    @Test
    public void closeDayButtonShowsTheDailyClosureOnlineAndTheLocalOneOffline() {
        openTablet();
        AlertDialog closure = (AlertDialog) click(R.id.btnCloseDay);
        assertTrue(dialogText(closure).contains("ZAKLJUČEK DNEVA"));
        // The neutral button prints the closure shown.
        press(closure, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("ZAKLJUCEK DNEVA"));

        shadowOf(tablet).clickMenuItem(R.id.action_online);
        // After the menu toggle the device reports no network and the menu offers the way back
        // online instead.
        assertFalse(MainApplication.getInstance().getDiData().isNetworkAvailable());
        assertTrue(menu().findItem(R.id.action_offline).isVisible());
        assertFalse(menu().findItem(R.id.action_online).isVisible());
        // Offline, the closure is built on the device, and with no invoices issued it says so.
        assertEquals("Ni izdanih računov.", dialogText(click(R.id.btnCloseDay)));
        shadowOf(tablet).clickMenuItem(R.id.action_offline);
        assertTrue(MainApplication.getInstance().getDiData().isNetworkAvailable());
        assertTrue(menu().findItem(R.id.action_online).isVisible());
    }

    @Test
    public void closeUserButtonShowsTheUsersClosureWhereShiftsAreOff() throws Exception {
        JSONArray settings = server.record("locations", 3).getJSONArray("settings");
        // Settings entry 5 is set to "1" before the login, which hides the shift button and leaves
        // the user closure in its place.
        settings.getJSONObject(5).put("value", "1"); // disable-closures-shift-system
        server.change("locations", 3, "settings", settings);
        openTablet();
        assertEquals(View.GONE, view(R.id.btnIzmena).getVisibility());
        AlertDialog closure = (AlertDialog) click(R.id.btnCloseUser);
        assertTrue(dialogText(closure).contains("ZAKLJUČEK UPORABNIKA"));
        press(closure, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("ZAKLJUCEK UPORABNIKA"));
    }

    @Test
    public void shiftButtonEndsTheShiftWithCountedCashAndStartsANewOne() throws Exception {
        openTablet();
        waitUntil("an active shift", () -> text(R.id.btnIzmena).startsWith("Izmena je aktivna"));
        assertEquals(View.GONE, view(R.id.btnCloseUser).getVisibility());
        // This dialog is an androidx AlertDialog, not the platform one the other dialogs are cast
        // to.
        androidx.appcompat.app.AlertDialog count = (androidx.appcompat.app.AlertDialog) click(R.id.btnIzmena);
        // The counting dialog's only EditText found is the first one under its decor view, which
        // takes the cash counted.
        find(count.getWindow().getDecorView(), EditText.class, null).setText("20");
        press(count, DialogInterface.BUTTON_POSITIVE);
        AlertDialog closure = (AlertDialog) nextDialog(count);
        assertTrue(dialogText(closure).contains("ZAKLJUČEK IZMENE"));
        assertEquals("Izmena neaktivna\nPrijava izmene", text(R.id.btnIzmena));
        // The 20 counted goes to the shift's declared payment_type_1 at the server.
        assertEquals(20, server.records("shifts").get(0).getJSONObject("declared").getDouble("payment_type_1"), 0.001);

        view(R.id.btnIzmena).performClick();
        waitUntil("a new shift", () -> text(R.id.btnIzmena).startsWith("Izmena je aktivna"));
        // Tapping the inactive shift button starts a second shift record.
        assertEquals(2, server.records("shifts").size());
    }

    @Test
    public void stockButtonShowsAndPrintsTheStock() {
        openTablet();
        AlertDialog stock = (AlertDialog) click(R.id.btnStock);
        assertTrue(dialogText(stock).contains("ZALOGA NA DAN"));
        assertTrue(dialogText(stock).contains("Pivo 0,5"));
        // The neutral button prints the stock list shown.
        press(stock, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("ZALOGA NA DAN"));
    }

    @Test
    public void previewAndManageButtonsOpenTheirScreens() {
        openTablet();
        view(R.id.btnPreview).performClick();
        assertEquals(PreviewingActivity.class.getName(), shadowOf(tablet).getNextStartedActivity().getComponent().getClassName());
        view(R.id.btnManage).performClick();
        // Each button starts its screen; getNextStartedActivity consumes the intent, so the second
        // assert reads the second start.
        assertEquals(ManagingActivity.class.getName(), shadowOf(tablet).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void refreshMenuLoadsWhatTheBackOfficeChanged() {
        openTablet();
        server.change("products", 16, "name", "Bela kava");
        shadowOf(tablet).clickMenuItem(R.id.action_refresh);
        waitUntil("the refresh", () -> "Uspešno osveženi podatki.".equals(lastToast()));
        // After the refresh the renamed product appears on the product pages and can be added.
        tap(R.id.productList, "Bela kava");
        assertTrue(shows(R.id.orderList, "Bela kava"));
    }

    @Test
    public void changeUserMenuLogsInAnotherUserOnTheSameRegister() {
        openTablet();
        shadowOf(tablet).clickMenuItem(R.id.action_change_user);
        AlertDialog users = (AlertDialog) nextDialog(null);
        // The last item is the entry for another user, whatever users are listed.
        pickItem(users, users.getListView().getCount() - 1); // "Drugi uporabnik"
        Dialog login = ShadowDialog.getLatestDialog();
        set(login, R.id.usernameAdmin, "admin");
        set(login, R.id.passwordAdmin, "admin123");
        login.findViewById(R.id.btnLoginAdmin).performClick();
        // Answering yes to the quick login opens a new selling screen for the other user on the
        // same register 7, and this one finishes.
        press(nextDialog(login), DialogInterface.BUTTON_POSITIVE); // "Hitri vpis v blagajno": Da
        follow(GroupsAndProductsSwipeActivity.class);
        assertEquals("admin", MainApplication.getInstance().getDiData().preferencesGetUsername());
        assertEquals("7", MainApplication.getInstance().getDiData().preferencesGetCashRegisterId());
        assertTrue(tablet.isFinishing());
    }
}
