/*
 * Exercises the administrator's managing screen tab by tab under Robolectric. Each test adds a
 * record through the tab's Add screen, reopens it from its list row to edit, then makes it
 * inactive and deletes it. Results are checked on the server and, where the app keeps a copy,
 * through DataInterface. The ManagingActivity controller is kept in a field so back() can pause
 * and resume that same screen, which reloads its open tab. Requests are awaited by polling
 * progress_circular, and rows are found by the text of one view in each visible row.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.ColorPicker.ColorPicker;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.R;

/**
 * Jobs 45-50: the managing screen's tabs, their Add* screens and row buttons (edit, active, delete),
 * against the back end's stand-in.
 */
public class ManagingJobsTest extends AppTest {

    /**
     * Set by manage() and reused by back(), so every test works on one ManagingActivity instance.
     */
    private ActivityController<ManagingActivity> screen;

    /** Job 45: a product with its colour, unit, tax and group; edited, made inactive, deleted. */
    @Test
    public void manageProducts() throws Exception {
        ManagingActivity m = manage();
        AddProductActivity add = add(m, R.id.btnAddProduct, AddProductActivity.class);
        // A name with an ampersand and quotes is typed on purpose; the record that reaches the
        // server is named "Limonada Led", as byName below expects.
        type(add, R.id.textName, "Limonada&\"Led\"");
        type(add, R.id.textPrice, "2.5");
        type(add, R.id.textDosage, "1");
        pickRed(add);
        add.findViewById(R.id.textUnit).performClick();
        // The second entry of the unit and tax dialogs becomes unit_id 2 and out_tax_id 2 on the
        // server.
        pickItem(nextDialog(null), 1);
        add.findViewById(R.id.textTax).performClick();
        pickItem(nextDialog(null), 1);
        add.findViewById(R.id.textGroup).performClick();
        AlertDialog groups = (AlertDialog) nextDialog(null);
        pickItem(groups, 1);
        // The group list allows a choice, so it needs the positive button to take effect; the
        // second group is Pijače, sent as [6].
        press(groups, DialogInterface.BUTTON_POSITIVE);
        assertEquals("Pijače", text(add, R.id.textGroup));
        save(add);
        assertEquals("Uspešno dodan izdelek/storitev", lastToast());
        JSONObject sent = byName("products", "Limonada Led");
        assertEquals("#FF0000", sent.getString("color"));
        // The price typed as 2.5 arrives as price_mpcd.
        assertEquals(2.5, sent.getDouble("price_mpcd"), 0);
        assertEquals("[6]", sent.getJSONArray("groups").toString());
        assertEquals(2, sent.getInt("unit_id"));
        assertEquals(2, sent.getInt("out_tax_id"));

        // Editing needs the reloaded list, so back() runs before the row is looked up.
        AddProductActivity edit = edit(back(), R.id.title, "Limonada Led", AddProductActivity.class);
        assertEquals("Pijače", text(edit, R.id.textGroup));
        type(edit, R.id.textPrice, "3");
        save(edit);
        String id = sent.getString("id");
        assertEquals(3.0, server.record("products", sent.getInt("id")).getDouble("price_mpcd"), 0);
        // The device's product copy is updated too, not only the server record.
        assertEquals(3.0, data().selectProduct(id).getPrice_mpcd(), 0);

        // Deleting removes the product both on the server and on the device, as the two checks
        // below show.
        toggleAndDelete(R.id.title, "Limonada Led");
        assertNull(server.record("products", sent.getInt("id")));
        assertNull(data().selectProduct(id));
    }

    /** Job 46: a group with its colour; renamed, made inactive, deleted. */
    @Test
    public void manageGroups() throws Exception {
        ManagingActivity m = manage();
        m.findViewById(R.id.groupsItems).performClick();
        AddGroupActivity add = add(m, R.id.btnAddGroup, AddGroupActivity.class);
        type(add, R.id.textName, "Sladice");
        pickRed(add);
        save(add);
        assertEquals("Uspešno dodana skupina", lastToast());
        int id = byName("groups", "Sladice").getInt("id");
        // The colour chosen with the picker is stored on the group as the hex string #FF0000.
        assertEquals("#FF0000", server.record("groups", id).getString("color"));

        AddGroupActivity edit = edit(back(), R.id.title, "Sladice", AddGroupActivity.class);
        // The edit screen shows the stored colour as its hex text.
        assertEquals("#FF0000", text(edit, R.id.textColor));
        type(edit, R.id.textName, "Torte");
        save(edit);
        assertEquals("Torte", server.record("groups", id).getString("name"));

        toggleAndDelete(R.id.title, "Torte");
        assertNull(server.record("groups", id));
        // Group deletion also removes the device's copy.
        assertNull(data().selectGroup(String.valueOf(id)));
    }

    /** Job 47: a tax rate; its value changed, made inactive, deleted. */
    @Test
    public void manageTaxes() throws Exception {
        ManagingActivity m = manage();
        m.findViewById(R.id.taxItems).performClick();
        AddTaxActivity add = add(m, R.id.btnAddTax, AddTaxActivity.class);
        type(add, R.id.textName, "DDV 5 %");
        type(add, R.id.textValue, "5");
        save(add);
        int id = byName("taxes", "DDV 5 %").getInt("id");
        assertEquals(5.0, server.record("taxes", id).getDouble("value"), 0);

        AddTaxActivity edit = edit(back(), R.id.title, "DDV 5 %", AddTaxActivity.class);
        // A tax value typed as "5" comes back on the edit screen as "5.0", read from its stored
        // number.
        assertEquals("5.0", text(edit, R.id.textValue));
        type(edit, R.id.textValue, "5.5");
        save(edit);
        assertEquals(5.5, server.record("taxes", id).getDouble("value"), 0);
        // The new rate is stored on the device as well.
        assertEquals(5.5, data().selectTax(String.valueOf(id)).getValue(), 0);

        toggleAndDelete(R.id.title, "DDV 5 %");
        assertNull(server.record("taxes", id));
    }

    /** Job 48: a unit; renamed, made inactive, deleted. */
    @Test
    public void manageUnits() throws Exception {
        ManagingActivity m = manage();
        m.findViewById(R.id.unitItems).performClick();
        AddUnitActivity add = add(m, R.id.btnAddUnit, AddUnitActivity.class);
        type(add, R.id.textName, "zaboj");
        type(add, R.id.textValue, "24");
        save(add);
        int id = byName("units", "zaboj").getInt("id");

        AddUnitActivity edit = edit(back(), R.id.title, "zaboj", AddUnitActivity.class);
        // The unit value typed as "24" comes back as "24", with no decimal part.
        assertEquals("24", text(edit, R.id.textValue));
        type(edit, R.id.textName, "gajba");
        save(edit);
        assertEquals("gajba", server.record("units", id).getString("name"));
        assertEquals("gajba", data().selectUnit(String.valueOf(id)).getName());

        toggleAndDelete(R.id.title, "gajba");
        assertNull(server.record("units", id));
    }

    /** Job 49: a user of the location; edited, made inactive, removed from the location. */
    @Test
    public void manageUsers() throws Exception {
        ManagingActivity m = manage();
        m.findViewById(R.id.userItems).performClick();
        idle(m);
        // The location starts with three users in the list.
        assertEquals(3, list(m).getAdapter().getItemCount());
        AddUserActivity add = add(m, R.id.btnAddUser, AddUserActivity.class);
        type(add, R.id.textFirstname, "Petra");
        type(add, R.id.textLastname, "Zupan");
        type(add, R.id.textName, "Petra Zupan");
        type(add, R.id.textUsername, "petra");
        save(add);
        int id = byName("users", "Petra Zupan").getInt("id");

        // The edit screen gets the user's fields as extras: the name must come back as it was.
        AddUserActivity edit = edit(back(), R.id.firstname, "Petra", AddUserActivity.class);
        assertEquals("Petra Zupan", text(edit, R.id.textName));
        type(edit, R.id.textPhone, "041 000 000");
        save(edit);
        assertEquals("041 000 000", server.record("users", id).getString("phone"));
        assertEquals("Petra Zupan", server.record("users", id).getString("name"));

        toggleAndDelete(R.id.firstname, "Petra");
        // Deleting a user only detaches it from the location: the record stays on the server with
        // an empty locations list.
        assertEquals("[]", server.record("users", id).getJSONArray("locations").toString());
    }

    /** Job 50: a payment method, which the device takes over when the tab fetches them again. */
    @Test
    public void managePaymentMethods() throws Exception {
        ManagingActivity m = manage();
        m.findViewById(R.id.paymentItems).performClick();
        idle(m);
        AddPaymentActivity add = add(m, R.id.btnAddPayment, AddPaymentActivity.class);
        type(add, R.id.textName, "Bon");
        type(add, R.id.textValue, "B");
        save(add);
        int id = byName("payments", "Bon").getInt("id");
        m = back();
        // Coming back to the tab fetches the methods again, and only then does the device store
        // the new one.
        assertTrue(names(data()).contains("Bon"));

        AddPaymentActivity edit = edit(m, R.id.title, "Bon", AddPaymentActivity.class);
        assertEquals("B", text(edit, R.id.textValue));
        ((CheckBox) edit.findViewById(R.id.cbDefault)).setChecked(true);
        save(edit);
        // The default checkbox is sent as default_payment.
        assertTrue(server.record("payments", id).getBoolean("default_payment"));

        toggleAndDelete(R.id.title, "Bon");
        assertNull(server.record("payments", id));
        // After deletion, the method is gone from the device's active payments too.
        assertFalse(names(data()).contains("Bon"));
    }

    /** One harmless mistake on each Add screen: the screen says so, stays open and nothing is stored. */
    @Test
    public void mistakesAreRefused() throws Exception {
        ManagingActivity m = manage();
        AddProductActivity product = add(m, R.id.btnAddProduct, AddProductActivity.class);
        type(product, R.id.textName, "Sok");
        // A price in words is refused on the device with a validation toast before any request.
        type(product, R.id.textPrice, "dva");
        type(product, R.id.textDosage, "1");
        product.findViewById(R.id.btnSave).performClick();
        assertEquals("Podatki niso pravilno izpolnjeni", lastToast());
        type(product, R.id.textPrice, "2");
        // With a valid price, the save is sent but refused because no group was picked.
        refused(product); // no group picked

        // the others with an empty name (users: username), which the back end refuses
        m.findViewById(R.id.groupsItems).performClick();
        refused(add(m, R.id.btnAddGroup, AddGroupActivity.class));
        // the edit screen of a group that is no longer on the device says so and closes
        AddGroupActivity gone = open(AddGroupActivity.class, new Intent(m, AddGroupActivity.class).putExtra("id", "99"));
        assertEquals("Zgodila se je napaka. Prosimo poskusite ponovno.", lastToast());
        assertTrue(gone.isFinishing());
        m.findViewById(R.id.taxItems).performClick();
        AddTaxActivity tax = add(m, R.id.btnAddTax, AddTaxActivity.class);
        // A decimal comma is refused on the device; the loader staying hidden shows no request was
        // sent.
        type(tax, R.id.textValue, "5,5"); // a rate is typed with a point
        tax.findViewById(R.id.btnSave).performClick();
        assertEquals("Podatki niso pravilno izpolnjeni", lastToast());
        assertEquals(View.GONE, tax.findViewById(R.id.progress_circular).getVisibility());
        type(tax, R.id.textValue, "5");
        refused(tax);
        m.findViewById(R.id.unitItems).performClick();
        refused(add(m, R.id.btnAddUnit, AddUnitActivity.class));
        m.findViewById(R.id.paymentItems).performClick();
        refused(add(m, R.id.btnAddPayment, AddPaymentActivity.class));
        m.findViewById(R.id.userItems).performClick();
        idle(m);
        refused(add(m, R.id.btnAddUser, AddUserActivity.class));

        // a tax rate that products still use cannot be deleted
        m.findViewById(R.id.taxItems).performClick();
        // Deleting the 22% rate fails because products use it, so the record and its row remain.
        delete(m, R.id.title, "DDV 22 %");
        assertEquals("Zgodila se je napaka", lastToast());
        assertNotNull(server.record("taxes", 1));
        assertNotNull(row(m, R.id.title, "DDV 22 %"));

        // These counts match the data the server starts with, so none of the refused saves stored
        // anything.
        assertEquals(6, server.records("products").size());
        assertEquals(3, server.records("groups").size());
        assertEquals(2, server.records("units").size());
        assertEquals(3, server.records("payments").size());
        assertEquals(3, server.records("users").size());
    }

    // ---- helpers ----

    /** Logs in as the administrator and opens the managing screen from the Start tile. */
    private ManagingActivity manage() {
        // Only the administrator account reaches the managing screen through the layEdit tile.
        StartActivity start = logIn("admin", "admin123");
        start.findViewById(R.id.layEdit).performClick();
        // The screen is built from the intent the Start screen started, which is then kept in the
        // screen field.
        screen = Robolectric.buildActivity(ManagingActivity.class, shadowOf(start).getNextStartedActivity()).setup();
        return screen.get();
    }

    /** The managing screen coming back after an Add screen closed: it reloads its open tab. */
    private ManagingActivity back() {
        // Pausing and resuming reproduces an Add screen closing over this one, which makes the tab
        // reload.
        screen.pause().resume();
        idle(screen.get());
        return screen.get();
    }


    private static <T extends Activity> T add(ManagingActivity m, int button, Class<T> type) {
        // Each Add button starts its screen, and follow builds the activity from the started
        // intent.
        m.findViewById(button).performClick();
        return follow(type);
    }

    private static <T extends Activity> T edit(ManagingActivity m, int keyId, String key, Class<T> type) {
        // The row's edit button opens the Add screen filled with that record.
        row(m, keyId, key).findViewById(R.id.manageEdit).performClick();
        return follow(type);
    }

    private static void save(Activity add) {
        add.findViewById(R.id.btnSave).performClick();
        // A successful save finishes the Add screen, so waitUntil polls isFinishing.
        waitUntil("the Add screen to finish", add::isFinishing);
    }

    /** Saves and expects the error toast, with the screen kept open for another try. */
    private static void refused(Activity add) {
        add.findViewById(R.id.btnSave).performClick();
        // The loader hides when the answer arrives; only then is the last toast the server's
        // refusal.
        waitUntil("the answer", () -> add.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
        assertEquals("Zgodila se je napaka", lastToast());
        assertFalse(add.isFinishing());
    }

    /** Sets the row inactive (the list shows it so), then deletes it (it leaves the list). */
    private void toggleAndDelete(int keyId, String key) {
        ManagingActivity m = back();
        // The manageSave button toggles whether the record is active.
        row(m, keyId, key).findViewById(R.id.manageSave).performClick();
        idle(m);
        m = back();
        ImageView active = row(m, keyId, key).findViewById(R.id.manageSave);
        // After reloading, the row's icon must have been created from manage_cancelled, the sign
        // of an inactive record.
        assertEquals(R.drawable.manage_cancelled, shadowOf(active.getDrawable()).getCreatedFromResId());
        int rows = list(m).getAdapter().getItemCount();
        delete(m, keyId, key);
        // After deletion and reload, the list is one row shorter.
        assertEquals(rows - 1, list(back()).getAdapter().getItemCount());
    }

    /** Deletes a row through its dialog "ZBRIŠEM ...?" - DA. */
    private static void delete(ManagingActivity m, int keyId, String key) {
        row(m, keyId, key).findViewById(R.id.manageDelete).performClick();
        // The delete button asks for confirmation first, and the positive button confirms it.
        press(nextDialog(null), DialogInterface.BUTTON_POSITIVE);
        idle(m);
    }

    /** Waits for the screen's loader, shown while its requests run, to go. */
    private static void idle(ManagingActivity m) {
        // Polls until the loader is hidden, which marks the end of the screen's running requests.
        waitUntil("the request to finish", () -> m.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
    }

    private static RecyclerView list(ManagingActivity m) {
        return m.findViewById(R.id.itemsList);
    }

    /** The list row whose view keyId shows the given text. */
    private static View row(ManagingActivity m, int keyId, String key) {
        RecyclerView list = list(m);
        // Idling the main looper first lets pending list layout finish, so the children reflect
        // the reloaded data.
        shadowOf(Looper.getMainLooper()).idle();
        // Only rows attached to the RecyclerView are searched, so the wanted row must be laid out
        // on screen.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = list.getChildAt(i).findViewById(keyId);
            if (t.getText().toString().equals(key)) {
                return list.getChildAt(i);
            }
        }
        // Fails with the key in the message when no visible row matches.
        throw new AssertionError("no row " + key);
    }

    private JSONObject byName(String kind, String name) {
        for (JSONObject r : server.records(kind)) {
            // optString is used so a record without a name field does not throw.
            if (r.optString("name").equals(name)) {
                return r;
            }
        }
        throw new AssertionError("the stand-in has no " + kind + " " + name);
    }

    /** The names of the payment methods stored on the device (the sale screens' payment buttons). */
    private static List<String> names(DataInterface data) {
        List<String> names = new ArrayList<>();
        for (Payment p : data.selectAllActivePayments()) {
            names.add(p.getName());
        }
        return names;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Opens the colour picker of the screen, touches the left end of its middle line (full red) and confirms. */
    private static void pickRed(Activity a) {
        a.findViewById(R.id.textColor).performClick();
        AlertDialog dialog = (AlertDialog) nextDialog(null);
        View picker = find(dialog.getWindow().getDecorView());
        long now = SystemClock.uptimeMillis();
        // Touches at half of the picker height less 48 dp. For example, a 300 px picker at density
        // 1 gives y = 126.
        float y = (picker.getHeight() - 48 * picker.getResources().getDisplayMetrics().density) / 2;
        // Only ACTION_DOWN at x = 0 is sent, and that touch alone must set the colour that the
        // check below reads.
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, y, 0));
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("#FF0000", text(a, R.id.textColor));
    }

    private static View find(View root) {
        // Depth-first search for the ColorPicker view in the dialog; it returns null when none is
        // present.
        if (root instanceof ColorPicker) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
