/*
 * Robolectric tests that log in, issue invoices through helpers shared with ClosureJobsTest, open
 * the Preview screen from Start, and check its lists, dialogs, printouts and the back end's
 * recorded invoices. Each test builds its own state from a fresh login. The screen loads its lists
 * asynchronously, so the private helpers wait: loaded waits for the request to end, and rows waits
 * for the list to hold an exact number of laid-out rows. Dialogs are taken in turn with
 * nextDialog, given the dialog last handled where there is one, and printed() reads what reached
 * the printer.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.alteto.kobein.Activities.ClosureJobsTest.enableOfflineInvoicing;
import static si.alteto.kobein.Activities.ClosureJobsTest.endShift;
import static si.alteto.kobein.Activities.ClosureJobsTest.issue;
import static si.alteto.kobein.Activities.ClosureJobsTest.ticket;
import static si.alteto.kobein.Activities.ClosureJobsTest.usePrinter;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.R;

/**
 * Jobs 40-44 on the Preview screen (Start tile "Pregled"): invoices by date, a reprint, a storno,
 * the closures by date, user and shift, and the offline invoices with a printed copy.
 */
public class PreviewJobsTest extends AppTest {

    @Test
    public void invoicesOfTheChosenDates() {
        StartActivity start = logIn("ana", "ana123");
        issue(start, "Gotovina", 15, 2.0);
        issue(start, "Kartica", 18, 1.0);

        PreviewingActivity preview = openPreview(start);
        RecyclerView list = rows(preview, 2);
        // A set is used because the test does not fix the row order; each entry joins a row's
        // title and sum.
        Set<String> shown = new HashSet<>();
        for (int i = 0; i < 2; i++) shown.add(text(list, i, R.id.title) + " " + text(list, i, R.id.sum));
        assertEquals(Set.of("PP1-B1-1 3,00 €", "PP1-B1-2 3,20 €"), shown);
        // For this user the three closure tabs stay hidden; closuresByDateUserAndShift logs in as
        // admin and finds them visible.
        for (int tab : new int[]{R.id.closuresByDayItems, R.id.closuresByUserItems, R.id.closuresByIzmenaItems}) {
            assertEquals(View.GONE, preview.findViewById(tab).getVisibility());
        }

        // Moving the end date to yesterday leaves both of today's invoices outside the range, so
        // after the reload the list must be empty.
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        preview.findViewById(R.id.dateToText).performClick();
        // Tapping the end-date field opens a DatePickerDialog; null because no dialog was handled
        // earlier in this test.
        DatePickerDialog picker = (DatePickerDialog) nextDialog(null);
        picker.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
        press(picker, DialogInterface.BUTTON_POSITIVE);
        assertEquals(new SimpleDateFormat("yyyy-MM-dd").format(yesterday.getTime()),
                ((TextView) preview.findViewById(R.id.dateToText)).getText().toString());
        loaded(preview);
        rows(preview, 0);
    }

    @Test
    public void reprintAnInvoiceCountsTheCopy() throws Exception {
        StartActivity start = logIn("ana", "ana123");
        usePrinter();
        issue(start, "Gotovina", 15, 2.0);
        // The invoice's own printout is read here, so the later printed() call is compared only
        // against the copy.
        printed();

        PreviewingActivity preview = openPreview(start);
        rows(preview, 1).getChildAt(0).performClick();
        Dialog invoice = nextDialog(null);
        assertTrue(ticket(invoice).contains("RAČUN ŠT.: PP1-B1-1\n"));
        // The neutral button reprints; the back end's copy counter must reach 1 before the paper
        // is read.
        press(invoice, DialogInterface.BUTTON_NEUTRAL);
        waitUntil("the copy", () -> server.invoices().get(0).optInt("copies") == 1);
        loaded(preview);
        String paper = printed();
        // The paper spells the heading without carons ("RACUN ST."), unlike the on-screen ticket,
        // and numbers the copy.
        assertTrue(paper, paper.contains("KOPIJA RACUNA ST.: 1\n") && paper.contains("RACUN ST.: PP1-B1-1\n"));
    }

    @Test
    public void stornoNeedsAReasonAndMarksTheInvoice() throws Exception {
        StartActivity start = logIn("ana", "ana123");
        issue(start, "Gotovina", 15, 2.0);
        PreviewingActivity preview = openPreview(start);

        // Confirming with an empty reason is refused at once, with no wait, and the back end's
        // invoice stays uncancelled.
        press(storno(preview), DialogInterface.BUTTON_POSITIVE);
        assertEquals("Razlog je obvezen.", lastToast());
        assertFalse(server.invoices().get(0).getBoolean("cancelled"));

        Dialog ask = storno(preview);
        // editText searches the dialog's whole view tree for the reason field, since the test
        // holds no id for it.
        editText(ask.getWindow().getDecorView()).setText("Napačen izdelek");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the storno", () -> "Račun storniran.".equals(lastToast()));
        JSONObject invoice = server.invoices().get(0);
        assertTrue(invoice.getBoolean("cancelled"));
        assertEquals("Napačen izdelek", invoice.getString("storno_reason"));
        loaded(preview);
        rows(preview, 1).getChildAt(0).performClick();
        // Reopening the invoice now shows the storno mark with its reason; ask is passed as the
        // dialog last handled.
        assertTrue(ticket(nextDialog(ask)).contains("STORNIRANO: Napačen izdelek"));

        ask = storno(preview);
        editText(ask.getWindow().getDecorView()).setText("Še enkrat");
        press(ask, DialogInterface.BUTTON_POSITIVE);
        // A second storno of the same invoice is refused; that message appears only after a wait.
        waitUntil("the refusal", () -> "Račun je že storniran.".equals(lastToast()));
    }

    @Test
    public void closuresByDateUserAndShift() {
        // Logged in as admin, so the closure tabs are visible.
        StartActivity start = logIn("admin", "admin123");
        usePrinter();
        issue(start, "Gotovina", 15, 2.0);
        // The shift record must exist before endShift can close it.
        waitUntil("the shift", () -> server.records("shifts").size() == 1);
        press(endShift(start, "Gotovina", "3"), DialogInterface.BUTTON_POSITIVE);
        // Reads the closure printout, so that the check at the end sees only the reprint.
        printed();

        PreviewingActivity preview = openPreview(start);
        int[] tabs = {R.id.closuresByDayItems, R.id.closuresByUserItems, R.id.closuresByIzmenaItems};
        // Heads match tabs by index: the user closure names the user, and the shift closure names
        // the shift number and user.
        String[] heads = {"ZAKLJUČEK DNEVA\n", "ZAKLJUČEK UPORABNIKA\nIrena Skrbnik ", "ZAKLJUČEK IZMENE\nIzmena 1 (Irena Skrbnik) "};
        Dialog last = null;
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(View.VISIBLE, preview.findViewById(tabs[i]).getVisibility());
            preview.findViewById(tabs[i]).performClick();
            loaded(preview);
            RecyclerView list = rows(preview, 1);
            // Each closure holds the single invoice; its sum is shown as "3 €", without the
            // decimals of the invoice list.
            assertEquals("3 €", text(list, 0, R.id.sum));
            list.getChildAt(0).performClick();
            // Each dialog is passed on as the last one handled, so the next pass waits for a newer
            // one.
            last = nextDialog(last);
            String text = ticket(last);
            assertTrue(text, text.contains(heads[i]) && text.contains("ŠTEVILO RAČUNOV: 1\n"));
        }
        // The list still shows the shift tab, the last one clicked.
        assertTrue(text(rows(preview, 1), 0, R.id.title).startsWith("Izmena 1 (Irena Skrbnik) "));
        press(last, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(printed().contains("ZAKLJUCEK IZMENE\nIzmena 1 (Irena Skrbnik) "));
    }

    @Test
    public void offlineInvoicesAreListedAndPrintedAsNumberedCopies() {
        StartActivity start = logIn("ana", "ana123");
        usePrinter();
        // Offline invoicing is enabled, then the action_online item takes the app offline, so the
        // invoice is kept on the device.
        enableOfflineInvoicing(start, server);
        shadowOf(start).clickMenuItem(R.id.action_online);
        issue(start, "Gotovina", 15, 2.0);
        printed();

        PreviewingActivity preview = openPreview(start);
        preview.findViewById(R.id.offlineOrderItems).performClick();
        assertEquals("PP1-B1-1", text(rows(preview, 1), 0, R.id.title));
        // Two passes: pass 1 must print copy 1 and pass 2 copy 2, and the local print count must
        // follow.
        for (int copy = 1; copy <= 2; copy++) {
            rows(preview, 1).getChildAt(0).performClick();
            Dialog invoice = nextDialog(null);
            assertTrue(ticket(invoice).contains("RAČUN ŠT.: PP1-B1-1\n"));
            press(invoice, DialogInterface.BUTTON_NEUTRAL);
            String paper = printed();
            assertTrue(paper, paper.contains("KOPIJA RACUNA ST.: " + copy + "\nRACUN ST.: PP1-B1-1\n"));
            assertEquals(copy, MainApplication.getInstance().getDiData().selectAllOfflineOrders().get(0).getInvoice_print_count().intValue());
        }
        // Nothing was sent to the back end.
        assertTrue(server.invoices().isEmpty());
    }

    /** Taps the first invoice, then its "Storno"; returns the dialog that asks for the reason. */
    private static Dialog storno(PreviewingActivity preview) {
        rows(preview, 1).getChildAt(0).performClick();
        Dialog invoice = nextDialog(null);
        press(invoice, DialogInterface.BUTTON_NEGATIVE);
        return nextDialog(invoice);
    }

    /**
     * Depth-first search that returns the first EditText in tree order, or null; views that are
     * not groups end the loop at once.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    private static PreviewingActivity openPreview(StartActivity start) {
        start.findViewById(R.id.layPreviews).performClick();
        PreviewingActivity preview = follow(PreviewingActivity.class);
        loaded(preview);
        return preview;
    }

    /** Waits for the screen's request to end (its progress view is hidden again). */
    private static void loaded(PreviewingActivity preview) {
        waitUntil("the list", () -> preview.findViewById(R.id.progress_circular).getVisibility() == View.GONE);
    }

    /** The list once it shows the given number of rows. */
    private static RecyclerView rows(PreviewingActivity preview, int count) {
        RecyclerView list = preview.findViewById(R.id.itemsList);
        // Both counts are checked because the adapter can report rows before layout has created
        // their views, which getChildAt and text need; with count 0 it waits for the list to
        // empty.
        waitUntil(count + " rows", () -> list.getAdapter().getItemCount() == count && list.getChildCount() == count);
        return list;
    }

    /**
     * The row index is a child index, valid here because rows has waited until every row is laid
     * out.
     */
    private static String text(RecyclerView list, int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
