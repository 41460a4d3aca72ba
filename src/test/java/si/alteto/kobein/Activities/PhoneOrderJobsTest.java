/*
 * Drives the phone order screens through a stack of Robolectric ActivityControllers. next takes
 * the latest started intent, pauses the top screen and sets the new one up over it. back pops a
 * finishing screen, hands its result to a GroupsActivity below and resumes whatever is left.
 * Screens are found by clicking children of RecyclerViews after letting the main looper run.
 * Checks read what the screens show, the rows DatabaseCore keeps in orders and the lines the test
 * server holds per table. Each test starts in phone mode and ends with its top screen paused, and
 * lineDialog and set are shared with the other phone tests.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.Database.DatabaseCore;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;

/**
 * Jobs 15-22 on a phone: the cashier picks a table (TablesActivity) and builds its order from the groups
 * (GroupsActivity) and the product pages (ProductsSwipeActivity). The seeded location syncs its tables, so the
 * lines of an order on a table go to the back end's stand-in (setOrder, table-clear) and come back from it
 * (getTables) when the order screen opens; an order without a table ("Brez mize") stays on the device.
 */
public class PhoneOrderJobsTest extends AppTest {

    /** The screens open now, the top one last: as on a device, a screen pauses while another is over it. */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * Set by tables(). The Start screen is not on the screens stack, so the jobs reopen Tables by
     * clicking its sales tile directly.
     */
    private StartActivity start;

    @Before
    public void phone() {
        // Phone mode is chosen before each test so that the screens lay out as on a phone.
        Dimensions.selectMode(RuntimeEnvironment.getApplication(), Constants.ModePhone);
    }

    @After
    public void leave() {
        // The top screen is left resumed by next and back. Pausing it runs its onPause before the
        // test ends.
        if (!screens.isEmpty()) top().pause();
    }

    @Test
    public void job15_pickATableOrSellWithoutOne() {
        TablesActivity tables = tables();
        // Tile 0 is the order without a table, and tile n is table n.
        assertEquals("[Brez mize, Miza 1, Miza 2, Miza 3, Miza 4]", tiles(tables).toString());
        tile(tables, 2).performClick();
        GroupsActivity groups = fetched(next(GroupsActivity.class));
        assertEquals("Miza 2", groups.getSupportActionBar().getTitle());
        // The table id travels to the order screen as a string extra.
        assertEquals("2", groups.getIntent().getStringExtra("table_id"));
        assertEquals("Skupaj: €0", text(groups, R.id.sumPrice));
        // Saving stays disabled while the order has no lines.
        assertFalse(groups.findViewById(R.id.saveButton).isEnabled());
        groups.onBackPressed();
        // The groups screen finished itself on back, so back() pops it and resumes Tables.
        back();

        // the back office takes the tables away: after a refresh the sales screen opens on "Brez mize" at once
        for (int id = 1; id <= 4; id++) {
            // Every seeded table is deactivated at the back end, ids 1 to 4.
            server.change("tables", id, "active_record", false);
        }
        shadowOf(tables).clickMenuItem(R.id.action_refresh);
        waitUntil("the refresh", () -> "Uspešno osveženi podatki.".equals(lastToast()));
        tables.onBackPressed();
        // Tables is left by dropping the whole stack rather than by back(), since Start was never
        // pushed. The top screen is paused first so no screen stays resumed.
        top().pause();
        screens.clear();
        start.findViewById(R.id.layInvoice).performClick();
        tables = next(TablesActivity.class);
        // With no tables, Tables starts the order screen on its own, titled "Račun" instead of a
        // table name.
        groups = next(GroupsActivity.class);
        assertEquals("Račun", groups.getSupportActionBar().getTitle());
        groups.onBackPressed();
        back();
        // Back on Tables, only the no-tables view shows, with its button for selling without a
        // table.
        assertEquals(View.VISIBLE, tables.findViewById(R.id.no_tables_view).getVisibility());
        assertEquals(View.GONE, tables.findViewById(R.id.tables_view).getVisibility());
        tables.findViewById(R.id.btnNoTables).performClick();
        // An order without a table gets an empty table_id, not a missing one.
        assertEquals("", next(GroupsActivity.class).getIntent().getStringExtra("table_id"));
    }

    @Test
    public void job16_renameATableOnThisDevice() throws Exception {
        TablesActivity tables = tables();
        // A long click on a tile opens the rename dialog.
        tile(tables, 3).performLongClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) nextDialog(null);
        assertEquals("Spremeni naziv mize", shadowOf(dialog).getTitle());
        ((EditText) shadowOf(dialog).getView()).setText("Terasa");
        press(dialog, DialogInterface.BUTTON_POSITIVE);
        // The list is rebuilt on the looper, so it runs before the tiles are read.
        idle();
        assertEquals("Terasa", tiles(tables).get(3));

        // kept on this device only: the table is still "Miza 3" at the back end and in a new Tables screen
        assertEquals("Miza 3", server.record("tables", 3).getString("name"));
        tables.onBackPressed();
        top().pause();
        screens.clear();
        start.findViewById(R.id.layInvoice).performClick();
        // A new Tables screen still shows "Terasa", so the name is kept on this device.
        assertEquals("[Brez mize, Miza 1, Miza 2, Terasa, Miza 4]", tiles(next(TablesActivity.class)).toString());
    }

    @Test
    public void job17_addProductsFromTheGroupsAndTheProductPages() throws Exception {
        tile(tables(), 1).performClick();
        GroupsActivity groups = fetched(next(GroupsActivity.class));
        // Group 1 is Pijače. Its pages run on into the next group, so page 1 holds Hrana's
        // products.
        assertEquals("Pijače", ((TextView) group(groups, 1).findViewById(R.id.title)).getText().toString());
        group(groups, 1).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        assertEquals("Pijače", products.getSupportActionBar().getTitle());
        product(products, 0, 1).performClick();
        assertEquals("Dodan artikel: Pivo 0,5", lastToast());
        product(products, 1, 0).performClick(); // on the next page, Hrana
        assertEquals("Dodan artikel: Sendvič", lastToast());
        // 3.20 + 4.50 = 7.70.
        assertEquals("Skupaj: €7.7", text(products, R.id.sumPrice));
        // Each row reads name, quantity, price, discount, status and table id.
        assertEquals("[Pivo 0,5 1.0 3.2 0.0 odprto 1, Sendvič 1.0 4.5 0.0 odprto 1]", rows().toString());
        // Lines on a table are sent to the back end in the background, so the test waits until
        // both are there.
        waitUntil("the lines at the back end", () -> server.tableEntries(1).size() == 2);
        assertEquals("Sendvič", server.tableEntries(1).get(1).getString("product_name"));

        products.onBackPressed();
        // back() resumes the groups screen, and its onResume asks the back end again, so fetched
        // waits for that answer.
        fetched((GroupsActivity) back());
        assertEquals("[Pivo 0,5 1.0 X (€3.2), Sendvič 1.0 X (€4.5)]", lines(groups).toString());
        assertEquals("Skupaj: €7.7", text(groups, R.id.sumPrice));
        assertTrue(groups.findViewById(R.id.saveButton).isEnabled());
    }

    /** A group with thousands of products: the rows that the database's first window does not hold load as well. */
    @Test
    public void job17_aLongProductListLoadsWhole() {
        TablesActivity tables = tables();
        SQLiteDatabase db = new DatabaseCore(RuntimeEnvironment.getApplication(), 0).getWritableDatabase();
        // Inserts 3000 products into location 3, each with an 800-character name from
        // hex(zeroblob(400)), so the rows cannot all fit in the cursor's first window. sort_order
        // 100 + i puts them after the earlier products.
        db.execSQL("with recursive n(i) as (select 1 union all select i + 1 from n where i < 3000) insert into products (id, name,"
                + " location_id, active_record, sort_order) select 'a' || i, 'Artikel ' || i || ' ' || hex(zeroblob(400)), '3', 1, 100 + i from n");
        // All 3000 go into group '6', the group whose page opens below.
        db.execSQL("insert into products_in_groups (id, group_id, active_record) select id, '6', 1 from products where id like 'a%'");
        // The connection is closed before the screen reads the data through its own.
        db.close();
        tile(tables, 1).performClick();
        group(fetched(next(GroupsActivity.class)), 1).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        assertEquals("Pijače", products.getSupportActionBar().getTitle());
        RecyclerView pages = products.findViewById(R.id.productList);
        // 3003 is the 3000 added plus the three products the group already had. Fewer would mean
        // the list stopped at the first cursor window.
        assertEquals(3003, ((RecyclerView) pages.getChildAt(0).findViewById(R.id.productList)).getAdapter().getItemCount());
    }

    @Test
    public void job18_editAndEraseOrderLines() {
        // Tile 0 is the order without a table, so these lines are never sent to the back end.
        tile(tables(), 0).performClick();
        GroupsActivity groups = next(GroupsActivity.class);
        group(groups, 1).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        product(products, 0, 0).performClick();
        product(products, 1, 0).performClick();
        // Position 2 on page 0 is Mineralna voda, which takes fractional quantities.
        product(products, 0, 2).performClick(); // sold by the litre
        products.onBackPressed();
        back();
        assertEquals("[Čaj 1.0 X (€1.6), Sendvič 1.0 X (€4.5), Mineralna voda 1.0 X (€2)]", lines(groups).toString());

        Dialog dialog = lineDialog(groups, 2);
        EditText quantity = dialog.findViewById(R.id.quantityNumber);
        // Text that is not a number is rejected with a toast, and the field goes back to the last
        // good quantity, 1.
        quantity.setText("abc");
        assertEquals("Napaka pri vpisu količine", lastToast());
        assertEquals("1", quantity.getText().toString());
        quantity.setText("0.5");
        dialog.findViewById(R.id.saveButton).performClick();
        dialog = lineDialog(groups, 1); // its product lets the name and the price change
        set(dialog, R.id.nameText, "Sendvič s sirom");
        set(dialog, R.id.priceText, "5");
        set(dialog, R.id.discountText, "10");
        dialog.findViewById(R.id.saveButton).performClick();
        dialog = lineDialog(groups, 0);
        // Čaj does not allow a changed name or price, so both fields are disabled.
        assertFalse(dialog.findViewById(R.id.priceText).isEnabled());
        assertFalse(dialog.findViewById(R.id.nameText).isEnabled());
        dialog.findViewById(R.id.eraseButton).performClick();
        // The erased Čaj is gone from the screen. Sendvič now costs 5 less 10 % = 4.50.
        assertEquals("[Sendvič s sirom 1.0 X (€4.5), Mineralna voda 0.5 X (€2)]", lines(groups).toString());
        // 4.50 + 0.5 × 2 = 5.50.
        assertEquals("Skupaj: €5.5", text(groups, R.id.sumPrice));
        dialog = lineDialog(groups, 0); // a cleared price changes nothing
        set(dialog, R.id.priceText, "");
        dialog.findViewById(R.id.saveButton).performClick();

        // one more litre from the product page goes to the water's line; the order comes back from the device as edited
        group(groups, 1).performClick();
        products = next(ProductsSwipeActivity.class);
        // Taking the water again adds a litre to its existing line, giving 1.5, instead of a new
        // line.
        product(products, 0, 2).performClick();
        dialog = lineDialog(products, 1); // nor does a mistyped one on the product page
        set(dialog, R.id.priceText, "5,5");
        dialog.findViewById(R.id.saveButton).performClick();
        products.onBackPressed();
        back();
        // Reopened from the device's rows, the lines come in a different order from the one they
        // were shown in before.
        assertEquals("[Mineralna voda 1.5 X (€2), Sendvič s sirom 1.0 X (€4.5)]", lines(groups).toString());
        // The erased line stays stored, with quantity 0 and status izbrisano. The discount is kept
        // as a fraction (0.1 for 10 %), and table_id is empty for an order without a table.
        assertEquals("[Čaj 0.0 1.6 0.0 izbrisano , Mineralna voda 1.5 2.0 0.0 odprto , Sendvič s sirom 1.0 5.0 0.1 odprto ]",
                rows().toString());
    }

    @Test
    public void job19_keepTheOrderOpenThenReopenItFromItsTableAndChangeALine() {
        TablesActivity tables = tables();
        tile(tables, 1).performClick();
        GroupsActivity groups = fetched(next(GroupsActivity.class));
        group(groups, 0).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        product(products, 0, 0).performClick();
        product(products, 0, 1).performClick();
        // Saving from the product page keeps the order open and closes both the product page and
        // the groups screen, so back() runs twice.
        products.findViewById(R.id.saveButton).performClick();
        back();
        back();
        // Table 1 now has open lines and shows red, while table 2 stays grey.
        assertEquals(R.color.PrimaryRed, colour(tables, 1));
        assertEquals(R.color.PrimaryMediumGray, colour(tables, 2));

        tile(tables, 1).performClick();
        groups = fetched(next(GroupsActivity.class));
        assertEquals("[Espresso 1.0 X (€1.5), Kava z mlekom 1.0 X (€1.8)]", lines(groups).toString());
        Dialog dialog = lineDialog(groups, 1);
        set(dialog, R.id.quantityNumber, "2");
        dialog.findViewById(R.id.saveButton).performClick();
        // The quantity change is sent to the back end before the order is saved and reopened.
        waitUntil("the change at the back end", () -> server.tableEntries(1).get(1).optDouble("quantity") == 2);
        groups.findViewById(R.id.saveButton).performClick();
        back();

        tile(tables, 1).performClick();
        groups = fetched(next(GroupsActivity.class));
        // After the change, the edited line comes first: 2 × 1.80 + 1.50 = 5.10.
        assertEquals("[Kava z mlekom 2.0 X (€1.8), Espresso 1.0 X (€1.5)]", lines(groups).toString());
        assertEquals("Skupaj: €5.1", text(groups, R.id.sumPrice));
        // Reopening from the back end leaves two stored rows, with no copies of the lines.
        assertEquals(2, rows().size());
    }

    @Test
    public void job20_cancelAnOrderWithoutAnInvoice() {
        TablesActivity tables = tables();
        GroupsActivity groups = beerOnTable(tables, 4);
        assertEquals(1, server.tableEntries(4).size());

        // Cancel closes the lines without an invoice. They stay stored as zaključeno, and the
        // table is cleared at the back end.
        groups.findViewById(R.id.cancelButton).performClick();
        back();
        waitUntil("the table cleared at the back end", () -> server.tableEntries(4).isEmpty());
        assertEquals("[Pivo 0,5 1.0 3.2 0.0 zaključeno 4]", rows().toString());
        assertEquals(R.color.PrimaryMediumGray, colour(tables, 4));
        assertTrue(server.invoices().isEmpty());

        // reopened, the saved beer comes back from the back end ("web"); an espresso added now ("odprto") closes with it
        beerOnTable(tables, 4).findViewById(R.id.saveButton).performClick();
        back();
        tile(tables, 4).performClick();
        group(fetched(next(GroupsActivity.class)), 0).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        product(products, 0, 0).performClick();
        // Cancel on a product page closes it and the groups screen below, hence the two back()
        // calls.
        products.findViewById(R.id.cancelButton).performClick();
        back();
        back();
        waitUntil("the table cleared at the back end", () -> server.tableEntries(4).isEmpty());
        // The saved beer and the espresso both close, next to the first cancelled beer, and no
        // open row is left.
        assertEquals("[Pivo 0,5 1.0 3.2 0.0 zaključeno 4, Pivo 0,5 1.0 3.2 0.0 zaključeno 4, Espresso 1.0 1.5 0.0 zaključeno 4]",
                rows().toString());
        assertEquals(R.color.PrimaryMediumGray, colour(tables, 4));
        tile(tables, 4).performClick();
        assertEquals("Skupaj: €0", text(fetched(next(GroupsActivity.class)), R.id.sumPrice));
    }

    @Test
    public void job21_moveTheOrderToAnotherTable() {
        TablesActivity tables = tables();
        GroupsActivity groups = beerOnTable(tables, 1);

        groups.findViewById(R.id.moveButton).performClick();
        android.app.AlertDialog dialog = (android.app.AlertDialog) nextDialog(null);
        assertEquals("Premakni na drugo mizo:", shadowOf(dialog).getTitle());
        // The move dialog lists the tables, and item 3 is Miza 3.
        assertEquals("Miza 3", shadowOf(dialog).getItems()[3]);
        pickItem(dialog, 3);
        assertEquals("Miza 3", groups.getSupportActionBar().getTitle());
        // Moving clears table 1 and puts the line on table 3 at the back end, and the screen takes
        // the new table's title.
        waitUntil("the move at the back end", () -> server.tableEntries(1).isEmpty() && server.tableEntries(3).size() == 1);
        groups.findViewById(R.id.saveButton).performClick();
        back();
        assertEquals(R.color.PrimaryMediumGray, colour(tables, 1));
        assertEquals(R.color.PrimaryRed, colour(tables, 3));
        // After the move the stored line has status "web" on table 3.
        assertEquals("[Pivo 0,5 1.0 3.2 0.0 web 3]", rows().toString());
        tile(tables, 3).performClick();
        assertEquals("[Pivo 0,5 1.0 X (€3.2)]", lines(fetched(next(GroupsActivity.class))).toString());
    }

    @Test
    public void job22_discountOnTheWholeBill() throws Exception {
        tile(tables(), 0).performClick();
        GroupsActivity groups = next(GroupsActivity.class);
        group(groups, 1).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        product(products, 0, 1).performClick();
        product(products, 1, 0).performClick();
        products.onBackPressed();
        back();

        groups.findViewById(R.id.finishButton).performClick();
        Dialog payment = nextDialog(null);
        EditText percent = payment.findViewById(R.id.edittextDiscount);
        // The percent field stays disabled until the discount box is ticked.
        assertFalse(percent.isEnabled());
        payment.findViewById(R.id.cbDiscount).performClick();
        percent.setText("10");
        payment.findViewById(R.id.payment1Button).performClick();
        Dialog preview = nextDialog(payment);
        JSONObject invoice = server.invoices().get(0);
        // The payment is (3.20 + 4.50) × 0.9 = 6.93.
        assertEquals(6.93, invoice.getJSONArray("payments").getJSONObject(0).getDouble("value"), 0.001);
        // The bill's discount is spread onto each line as a 10 % line discount.
        assertEquals(10, invoice.getJSONArray("entries").getJSONObject(0).getDouble("discount_percent"), 0.001);
        assertEquals(10, invoice.getJSONArray("entries").getJSONObject(1).getDouble("discount_percent"), 0.001);
        press(preview, DialogInterface.BUTTON_POSITIVE);
        // Confirming the preview finishes the order screen.
        assertTrue(groups.isFinishing());
    }

    // ---- screens ----

    /** Opens the table at the tile, adds a Pivo 0,5 from the Pijače page and goes back to the order. */
    private GroupsActivity beerOnTable(TablesActivity tables, int tile) {
        // Table tiles map one to one to tables, so tile is the table number.
        tile(tables, tile).performClick();
        GroupsActivity groups = fetched(next(GroupsActivity.class));
        group(groups, 1).performClick();
        ProductsSwipeActivity products = next(ProductsSwipeActivity.class);
        product(products, 0, 1).performClick();
        products.onBackPressed();
        // back() hands the product page's result to the groups screen and resumes it, and fetched
        // waits for that onResume's answer.
        fetched((GroupsActivity) back());
        return groups;
    }

    /** Logs the cashier in and opens the sales tile of the Start screen. */
    private TablesActivity tables() {
        // Each job logs in afresh and keeps the Start screen, outside the screens stack.
        start = logIn("ana", "ana123");
        start.findViewById(R.id.layInvoice).performClick();
        return next(TablesActivity.class);
    }

    private ActivityController<? extends Activity> top() {
        // The last element is the screen now in front. An empty stack throws.
        return screens.get(screens.size() - 1);
    }

    /** Waits for the top screen to start one of the type and opens it over the top one (passing over system screens). */
    private <T extends Activity> T next(Class<T> type) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(type.getSimpleName(), () -> {
            // Started intents without a component are dropped, so only an intent naming an
            // activity class can match.
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null) {
                app.getNextStartedActivity();
            }
            // The wait ends only when the next pending intent starts the requested class.
            return app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent().getClassName().equals(type.getName());
        });
        Intent intent = app.getNextStartedActivity();
        // The screen below is paused, as on a device when another screen covers it.
        if (!screens.isEmpty()) top().pause();
        // setup takes the new screen through create, start and resume with the intent it was
        // started with, so its extras are seen.
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** The top screen has finished: the one below gets its result (GroupsActivity asked for one) and comes back. */
    private Activity back() {
        ActivityController<? extends Activity> closed = screens.remove(screens.size() - 1);
        // Only a screen that finished itself may be popped, which catches a click that failed to
        // close it.
        assertTrue(closed.get().isFinishing());
        closed.pause();
        Activity below = top().get();
        if (below instanceof GroupsActivity) {
            ShadowActivity result = shadowOf(closed.get());
            // GroupsActivity starts the product page for a result, so the finished screen's result
            // code and data are delivered to it by hand.
            shadowOf(below).receiveResult(closed.get().getIntent(), result.getResultCode(), result.getResultIntent());
        }
        // A screen below that is finishing too, such as Groups after a save from a product page,
        // is not resumed. The caller pops it next.
        if (!below.isFinishing()) {
            top().resume();
        }
        // The closed screen is stopped and destroyed only after the one below has its result and
        // is resumed.
        closed.stop().destroy();
        return below;
    }

    /** The names the table tiles show. */
    private static List<String> tiles(TablesActivity tables) {
        // The looper runs first so that the RecyclerView has laid out its current children.
        idle();
        List<String> names = new ArrayList<>();
        RecyclerView list = tables.findViewById(R.id.tableList);
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(((TextView) list.getChildAt(i).findViewById(R.id.title)).getText().toString());
        }
        return names;
    }

    private static View tile(Activity screen, int position) {
        idle();
        // Only children in view are reachable, and the position is among the laid-out children,
        // not the adapter.
        return ((RecyclerView) screen.findViewById(R.id.tableList)).getChildAt(position);
    }

    private static View group(GroupsActivity groups, int position) {
        idle();
        return ((RecyclerView) groups.findViewById(R.id.groupList)).getChildAt(position);
    }

    /** A product tile on one of the product pages now in view. */
    private static View product(ProductsSwipeActivity products, int page, int position) {
        idle();
        RecyclerView pages = products.findViewById(R.id.productList);
        // Each page is a child of the outer list and holds its own product list, so the page index
        // picks the page and the position picks the tile.
        return ((RecyclerView) pages.getChildAt(page).findViewById(R.id.productList)).getChildAt(position);
    }

    /**
     * Waits for an order screen on a table to show what the back end has on the table: each onResume and each
     * answer set the order list up anew, adding one divider, so their count is even once the answer is in.
     */
    private static GroupsActivity fetched(GroupsActivity groups) {
        RecyclerView list = groups.findViewById(R.id.orderList);
        // An odd count means a setup is still waiting for its answer. Both the resume and the
        // answer must be in before lines are read.
        waitUntil("the table's lines from the back end", () -> list.getItemDecorationCount() % 2 == 0);
        return groups;
    }

    /** Taps an order line and returns its dialog. */
    static Dialog lineDialog(Activity screen, int position) {
        // The looper runs so that the clicked row is laid out and the dialog opens on it. The
        // latest dialog is the one this click opened.
        idle();
        ((RecyclerView) screen.findViewById(R.id.orderList)).getChildAt(position).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static void set(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    /** The colour resource a table tile shows: grey free, red with open lines. */
    private static int colour(TablesActivity tables, int position) {
        // Color resource ids are compared by value: each candidate is resolved and matched against
        // the tile's drawn colour. 0 means none of the three matched.
        int shown = ((ColorDrawable) tile(tables, position).findViewById(R.id.line).getBackground()).getColor();
        for (int colour : new int[]{R.color.PrimaryRed, R.color.PrimaryMediumGray, R.color.PrimaryGreen}) {
            if (tables.getResources().getColor(colour) == shown) {
                return colour;
            }
        }
        return 0;
    }

    /** The order lines on the screen, as shown: name, quantity and line price. */
    private static List<String> lines(Activity screen) {
        idle();
        List<String> shown = new ArrayList<>();
        RecyclerView list = screen.findViewById(R.id.orderList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // The number field holds the quantity and the price in one text, such as "1.0 X
            // (€3.2)".
            shown.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.number)).getText());
        }
        return shown;
    }

    /** The order lines stored on the device: name, quantity, price, discount, status, table. */
    private static List<String> rows() {
        // A new DatabaseCore is opened for each call and closed in finally, so no connection stays
        // open between checks.
        DatabaseCore store = new DatabaseCore(RuntimeEnvironment.getApplication(), 0);
        List<String> rows = new ArrayList<>();
        try (Cursor c = store.getReadableDatabase().rawQuery("select name, quantity, price, discount, status, table_id from orders order by inc_id", null)) {
            while (c.moveToNext()) {
                rows.add(c.getString(0) + " " + c.getDouble(1) + " " + c.getDouble(2) + " " + c.getDouble(3) + " " + c.getString(4) + " " + c.getString(5));
            }
        } finally {
            store.close();
        }
        return rows;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static void idle() {
        // The main looper's clock advances 100 ms, running every task posted or due in that time,
        // including delayed ones.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
