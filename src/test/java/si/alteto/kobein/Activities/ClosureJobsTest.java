/*
 * Drives the Start screen's closure and stock jobs under Robolectric. Each test logs in, connects
 * the printer with usePrinter and issues invoices through issue, which uses Printer.printInvoice
 * as a sale screen does. It then opens a job from the menu, a tile or the shift button and reads
 * the report from the dialog's dlgText. Pressing the neutral button prints it. Expected totals
 * follow from the seeded product prices times the quantities issued, and the printed copy is
 * checked for the same lines, written with plain letters where the dialog has Slovenian ones.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;

import backend.BackendServer;
import si.alteto.kobein.AppTest;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.Models.TrafficPayment;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.EditNumberRow;
import si.alteto.kobein.Utils.Printer;

/**
 * Jobs 36-39 from the Start screen: the daily closure (from the back end, or offline from the
 * device's own invoices), the user closure, the shift ended with the counted cash, and the stock.
 */
public class ClosureJobsTest extends AppTest {

    @Test
    public void dailyClosureSumsTodaysInvoicesAndPrints() throws Exception {
        StartActivity start = logIn("ana", "ana123");
        usePrinter();
        issue(start, "Gotovina", 15, 2.0);
        issue(start, "Kartica", 18, 1.0);

        // The closure is asked of the back end. Its report uses a decimal comma and names the
        // first and last invoice with their count.
        shadowOf(start).clickMenuItem(R.id.action_close_day);
        Dialog closure = nextDialog(null);
        String text = ticket(closure);
        assertTrue(text, text.startsWith("Bar Center d.o.o.\nGlavna 1, 1000 Ljubljana\nZAKLJUČEK DNEVA\n"));
        assertTrue(text, text.contains("RAČUNI: PP1-B1-1 - PP1-B1-2\nŠTEVILO RAČUNOV: 2\n"));
        // Product 15 twice by cash gives +3,00 and product 18 once by card gives +3,20, so the
        // total below is 6,20.
        has(text, "\nGotovina +3,00\nKartica +3,20\n");
        has(text, "\nSKUPAJ EUR +6,20\n");
        press(closure, DialogInterface.BUTTON_NEUTRAL);
        String paper = printed();
        // The printed copy spells the heading without the háček (ZAKLJUCEK), and the group (.*\n)*
        // lets any number of lines stand between heading and total.
        has(paper, "ZAKLJUCEK DNEVA\n(.*\n)*SKUPAJ EUR +6,20\n");
    }

    @Test
    public void offlineDailyClosureIsMadeFromTheDevicesInvoices() {
        StartActivity start = logIn("ana", "ana123");
        usePrinter();
        enableOfflineInvoicing(start, server);
        // With offline invoicing enabled, this item takes the device offline, so the closure below
        // is built from invoices stored on the device.
        shadowOf(start).clickMenuItem(R.id.action_online);

        shadowOf(start).clickMenuItem(R.id.action_close_day);
        // Before any invoice is issued, the offline closure dialog shows a single message instead
        // of a report.
        assertEquals("Ni izdanih računov.", ticket(nextDialog(null)));
        issue(start, "Gotovina", 15, 2.0);
        // Product 20 once by card adds 4.50 to the 3.00 cash, giving the 7.50 total; offline
        // figures use a decimal point, not a comma.
        issue(start, "Kartica", 20, 1.0);
        shadowOf(start).clickMenuItem(R.id.action_close_day);
        Dialog closure = nextDialog(null);
        String text = ticket(closure);
        assertTrue(text, text.contains("Delni zaključek dneva: "));
        assertTrue(text, text.contains("Od računa: PP1-B1-1\nDo računa: PP1-B1-2\n"));
        assertTrue(text, text.contains("Skupaj izdanih računov: 2\n"));
        has(text, "\nGotovina: +3.00\n");
        has(text, "\nKartica: +4.50\n");
        has(text, "\nSkupaj: +7.50\n");
        // Each gross amount is split into net and tax: 3.00 at 22% is 2.46 + 0.54 and 4.50 at 9.5%
        // is 4.11 + 0.39.
        has(text, "\n22.00% +2.46 +0.54\n");
        has(text, "\n9.50% +4.11 +0.39\n");
        press(closure, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("Delni zakljucek dneva: "));
        // The server received no invoice, which shows both were issued on the device alone.
        assertTrue(server.invoices().isEmpty());
    }

    @Test
    public void userClosureWhenTheShiftSystemIsOff() throws Exception {
        // Sets the location's disable-closures-shift-system setting to "1" on the server before
        // login, so the app reads it when it loads the location.
        JSONArray settings = server.record("locations", 3).getJSONArray("settings");
        for (int i = 0; i < settings.length(); i++) {
            if (settings.getJSONObject(i).getString("name").equals("disable-closures-shift-system")) {
                settings.getJSONObject(i).put("value", "1");
            }
        }
        server.change("locations", 3, "settings", settings);
        StartActivity start = logIn("ana", "ana123");
        usePrinter();
        // With shifts off, the shift button is hidden and the user closure is offered in the menu
        // instead.
        assertEquals(View.GONE, start.findViewById(R.id.btnIzmena).getVisibility());
        assertTrue(menuItemVisible(start, R.id.action_close_user));
        issue(start, "Gotovina", 16, 1.0);

        shadowOf(start).clickMenuItem(R.id.action_close_user);
        Dialog closure = nextDialog(null);
        String text = ticket(closure);
        assertTrue(text, text.contains("ZAKLJUČEK UPORABNIKA\nAna Novak "));
        // Product 16 once gives the single invoice of 1,80.
        has(text, "ŠTEVILO RAČUNOV: 1\n(.*\n)*SKUPAJ EUR +1,80\n");
        press(closure, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("ZAKLJUCEK UPORABNIKA\nAna Novak "));
    }

    @Test
    public void shiftStartsOnTheStartScreenAndEndsWithTheCountedCash() throws Exception {
        StartActivity start = logIn("ana", "ana123");
        usePrinter();
        Button shift = start.findViewById(R.id.btnIzmena);
        // The shift is opened in the background after login, so the button text is polled until it
        // reports an active shift.
        waitUntil("the shift", () -> shift.getText().toString().startsWith("Izmena je aktivna\n"));
        assertEquals(View.VISIBLE, shift.getVisibility());
        assertFalse(menuItemVisible(start, R.id.action_close_user));
        List<JSONObject> shifts = server.records("shifts");
        assertEquals(1, shifts.size());
        // The shift record ties user 12 to cash register 7, the IDs the seeded data gives this
        // cashier.
        assertEquals(12, shifts.get(0).getInt("user_id"));
        assertEquals(7, shifts.get(0).getInt("cash_register_id"));
        issue(start, "Gotovina", 15, 2.0);

        // Cash of 3,00 was taken (product 15 twice) and 5 is counted, so the report shows 5,00
        // counted with a difference of 2,00.
        Dialog closure = endShift(start, "Gotovina", "5");
        String text = ticket(closure);
        assertTrue(text, text.contains("ZAKLJUČEK IZMENE\nIzmena 1 (Ana Novak) "));
        has(text, "PREŠTETO / RAZLIKA\n(.*\n)*Gotovina +5,00 / 2,00\n");
        JSONObject ended = server.record("shifts", 1);
        assertTrue(ended.has("ended"));
        assertEquals(5.0, ended.getJSONObject("declared").getDouble("payment_type_1"), 0);
        // The other payment's field was left empty and is declared as 0.
        assertEquals(0.0, ended.getJSONObject("declared").getDouble("payment_type_2"), 0);
        // The button is reset as soon as the shift ends, before the report is printed.
        assertEquals("Izmena neaktivna\nPrijava izmene", shift.getText().toString());
        press(closure, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("ZAKLJUCEK IZMENE\n"));

        // Pressing the button again opens a second shift, which appears as a second record on the
        // server.
        shift.performClick();
        waitUntil("a new shift", () -> server.records("shifts").size() == 2);
        waitUntil("the button", () -> shift.getText().toString().startsWith("Izmena je aktivna\n"));
    }

    @Test
    public void stockIsTheOpeningStockLessWhatWasSold() {
        // an evening hour on the device, which a 12-hour clock would misstate
        TimeZone zone = TimeZone.getDefault();
        // Finds the hours to add so the local time is 18:xx. For example, at 10:00 UTC floorMod(8,
        // 24) is 8, and at 22:00 UTC floorMod(-4, 24) is 20.
        int offset = Math.floorMod(18 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY), 24);
        // Offsets above 14 are moved down a day, so the zone lies between GMT-09 and GMT+14. The
        // 20 above becomes -4, giving "GMT-04:00", while "%+03d" gives "+08" for 8.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 14 ? offset - 24 : offset)));
        try {
            StartActivity start = logIn("ana", "ana123");
            usePrinter();
            issue(start, "Gotovina", 15, 2.0);
            issue(start, "Gotovina", 19, 3.0);

            SimpleDateFormat minute = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            String before = minute.format(new Date());
            start.findViewById(R.id.layStock).performClick();
            Dialog stock = nextDialog(null);
            String text = ticket(stock);
            // Both the minute before opening and the minute after are accepted, because the clock
            // may pass a minute boundary while the dialog is built.
            assertTrue(text, text.contains("ZALOGA NA DAN: " + before + "\n")
                    || text.contains("ZALOGA NA DAN: " + minute.format(new Date()) + "\n"));
            // Rows are 40 characters wide: the name left-aligned in 30 and the quantity
            // right-aligned in 10.
            assertTrue(text, text.contains(String.format("%-30s%10s\n", "Espresso", "98.00")));
            assertTrue(text, text.contains(String.format("%-30s%10s\n", "Mineralna voda", "21.00")));
            assertTrue(text, text.contains(String.format("%-30s%10s\n", "Pivo 0,5", "48.00")));
            press(stock, DialogInterface.BUTTON_NEUTRAL);
            assertTrue(printed().contains(String.format("%-30s%10s\n", "Espresso", "98.00")));
        } finally {
            // Restored in finally so a failed assertion does not leave the changed zone for later
            // tests.
            TimeZone.setDefault(zone);
        }
    }

    // ---- helpers, also used by PreviewJobsTest ----

    /** The Bluetooth printer as the printer tile leaves it: address kept and connected. */
    static void usePrinter() {
        // The address is stored as the printer tile stores it, so the print buttons find a printer
        // to use.
        MainApplication.getInstance().getDiData().preferencesSetPrinterAddress("00:11:22:33:44:55");
        // Opening must succeed, or every later printed() check would have nothing to read.
        assertTrue(Printer.openPrinter("00:11:22:33:44:55"));
    }

    static void has(String text, String regex) {
        // Uses find rather than matches, so the regex may match anywhere in the text, and the
        // failure message shows the whole text.
        assertTrue(text, Pattern.compile(regex).matcher(text).find());
    }

    static String ticket(Dialog dialog) {
        // Every report dialog here shows its text in the dlgText view.
        return ((TextView) dialog.findViewById(R.id.dlgText)).getText().toString();
    }

    static boolean menuItemVisible(Activity screen, int id) {
        // A fresh menu is built each call, and both callbacks are run so that items hidden in
        // either one read as hidden.
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(id).isVisible();
    }

    /** Ends the shift with the Start button, counting the given amount for one payment; returns the closure's dialog. */
    static Dialog endShift(StartActivity start, String payment, String counted) {
        // With the shift active, the shift button opens the dialog of counted amounts per payment.
        start.findViewById(R.id.btnIzmena).performClick();
        Dialog payments = nextDialog(null);
        // Rows are matched by their label. In each row, child 0 holds the label and child 1 holds
        // the input field, each as the first child of its group.
        for (EditNumberRow row : rows(payments.getWindow().getDecorView(), new ArrayList<>())) {
            TextView label = (TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0);
            if (label.getText().toString().equals(payment)) {
                EditText field = (EditText) ((ViewGroup) row.getChildAt(1)).getChildAt(0);
                // the field asks for the keyboard of decimal numbers
                EditorInfo keyboard = new EditorInfo();
                // The input type can be read only after creating an input connection, which fills
                // in the EditorInfo.
                field.onCreateInputConnection(keyboard);
                assertEquals(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL, keyboard.inputType);
                field.setText(counted);
            }
        }
        // Confirming ends the shift, and the closure report opens as the dialog that follows the
        // payments dialog.
        press(payments, DialogInterface.BUTTON_POSITIVE);
        return nextDialog(payments);
    }

    /**
     * Walks the view tree depth first and collects every EditNumberRow without descending into it,
     * so fields inside a row are not visited.
     */
    private static List<EditNumberRow> rows(View view, List<EditNumberRow> found) {
        if (view instanceof EditNumberRow) {
            found.add((EditNumberRow) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) rows(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }

    /**
     * Settings "offline" box: the device's code goes into the back office (pairDevice), then the
     * certificate is fetched and the data refreshed.
     */
    static void enableOfflineInvoicing(StartActivity start, BackendServer server) {
        DataInterface di = MainApplication.getInstance().getDiData();
        // The last sync time is read first, so the wait below can tell a new sync from the old
        // one.
        long synced = di.preferencesGetLastSync();
        start.findViewById(R.id.laySettings).performClick();
        SettingsActivity settings = follow(SettingsActivity.class);
        ((CheckBox) settings.findViewById(R.id.cbOffline)).setChecked(true);
        Dialog ask = nextDialog(null);
        // The device's code must be registered on the server before the dialog is confirmed,
        // because confirming makes the app fetch the certificate for that code.
        server.pairDevice(7, String.valueOf(di.preferencesGetOfflineCode()));
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // Done only when the box is kept on and a sync newer than the saved one has finished.
        waitUntil("offline invoicing", () -> di.preferencesGetOfflineCheckBox() && di.preferencesGetLastSync() > synced);
        settings.finish();
    }

    /** Pays one product as the sale screens do: the line is stored, then Printer.printInvoice issues it. */
    static void issue(Activity screen, String payment, int productId, double quantity) {
        DataInterface di = MainApplication.getInstance().getDiData();
        Order order = new Order();
        // The order and its single item share one ID taken from the clock, so orders issued in one
        // test differ as long as the clock moves on.
        order.setId(System.currentTimeMillis());
        order.setStatus("odprto");
        Table table = new Table();
        table.setId("");
        order.setTable(table);
        Item item = new Item();
        item.setId(order.getId());
        item.setProduct(di.selectProduct(String.valueOf(productId)));
        item.setName(item.getProduct().getName());
        item.setPrice(item.getProduct().getPrice_mpc());
        item.setQuantity(quantity);
        item.setStatus("odprto");
        item.setTable_id("");
        item.setUploaded(false);
        item.setDiscount(0.0);
        item.setConsecutive_item(0);
        item.setPrice_change(0);
        // The line is stored on the device before invoicing, as a sale screen stores it.
        di.insertOrUpdateSingleOrderItem(item, true);
        order.setItems(new ArrayList<>(List.of(item)));
        TrafficPayment paid = new TrafficPayment();
        // The payment is picked by its name among the active ones; the value paid is the whole
        // order sum, so a single payment settles the order.
        for (Payment p : di.selectAllActivePayments()) {
            if (p.getName().equals(payment)) paid.setPayment(p);
        }
        paid.setValue(order.getSum());
        order.setTrafficPayments(new ArrayList<>(List.of(paid)));
        // An array holds the flag because the callback lambda may write only to effectively final
        // variables.
        boolean[] done = {false};
        String offline = Printer.printInvoice(screen, di, MainApplication.getInstance().getWiWeb(), order, true, msg -> {
            assertEquals(1, msg.what);
            done[0] = true;
            return false;
        });
        // A null result means the invoice went to the back end, and the callback reports it with
        // what 1. Otherwise the returned text is the invoice issued offline.
        if (offline == null) {
            waitUntil("the invoice", () -> done[0]);
        } else {
            assertTrue(offline, offline.contains("RAČUN ŠT.: "));
        }
    }
}
