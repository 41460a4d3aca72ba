/*
 * Drives the Start screen under Robolectric. Each test first logs in through logIn, then uses the
 * screen's menu, dialogs and sales tile, changing the server fixture's records with server.change
 * between steps. Refreshes, logins and the invoice count finish in the background, so their
 * results are awaited with waitUntil on a toast or a stored value rather than checked right after
 * a click. Location 3's payment_date decides which dialog appears at login, so tests that move it
 * do so before logging in (again).
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static si.alteto.kobein.Activities.SessionJobsTest.logInAgain;
import static si.alteto.kobein.Activities.SessionJobsTest.openLogin;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.R;

/** Jobs 7 and 10-14 (jobs.md): the Start screen, its checks, tile and menu, against the back end's stand-in. */
public class StartScreenJobsTest extends AppTest {

    @Test
    public void loginDownloadsDataAndMenuRefreshesIt() {
        // Logging in downloads the catalogue, so the counts below are the sizes of the fixture's
        // lists as read back from the device store, not from the server.
        StartActivity start = logIn("ana", "ana123");
        assertTrue(ShadowToast.showedToast("Pozdravljeni Ana!"));
        DataInterface di = data();
        assertEquals(3, di.selectAllGroups().size());
        assertEquals(6, di.selectAllProducts().size());
        assertEquals(5, di.selectAllTables().size());
        assertEquals(2, di.selectAllTaxs().size());
        assertEquals(2, di.selectAllUnits().size());
        assertEquals(3, di.selectAllActivePayments().size());
        assertEquals(2, di.selectAllActiveCustomers().size());
        assertEquals("B1", di.preferencesGetCashRegisterIdent());
        assertTrue(di.preferencesGetUsersInDevice().contains("ana"));

        // Renaming product 15 at the server only shows on the device after the menu refresh pulls
        // it down; the later assert reads the device copy.
        server.change("products", 15, "name", "Ristretto");
        shadowOf(start).clickMenuItem(R.id.action_refresh);
        waitUntil("the refresh", () -> "Uspešno osveženi podatki.".equals(lastToast()));
        assertEquals("Ristretto", di.selectProduct("15").getName());

        // the back office has meanwhile deactivated the user
        server.change("users", 12, "active_record", false);
        // With user 12 inactive at the server, the same refresh must end in the connection-error
        // toast instead of the success one.
        shadowOf(start).clickMenuItem(R.id.action_refresh);
        waitUntil("the failure", () -> "Zgodila se je napaka. Preverite povezavo in poskusite znova.".equals(lastToast()));
    }

    @Test
    public void startWarnsOfLatePaymentCountsUnconfirmedInvoicesAndClosesWhenOverdue() throws Exception {
        // A payment date 10 days back brings only a reminder; its negative button dismisses it and
        // Start stays open.
        server.change("locations", 3, "payment_date", daysAgo(10));
        StartActivity start = logIn("ana", "ana123");
        AlertDialog reminder = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(reminder).getMessage().toString().contains("V začetku tekočega meseca smo vam izdali račun"));
        press(reminder, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(start.isFinishing());

        // The unconfirmed invoice must reach the server before the next login, because that
        // login's background count reports it as 1.
        postInvoiceWithWrongZoi();
        // At 30 days back the dialog blocks new documents; logging out and in again makes Start
        // read the date anew.
        server.change("locations", 3, "payment_date", daysAgo(30));
        shadowOf(start).clickMenuItem(R.id.action_logout);
        start = logInAgain(follow(LoginActivity.class));
        AlertDialog blocked = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(blocked).getMessage().toString().contains("onemogočena izdaja novih dokumentov"));
        waitUntil("the count", () -> ShadowToast.showedToast("Imate 1 nepotrjenih računov. Prosimo potrdite jih v najkrajšem času."));
        press(blocked, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(start.isFinishing());
    }

    @Test
    public void menuChangesCashRegister() {
        StartActivity start = logIn("ana", "ana123");
        assertEquals("7", data().preferencesGetCashRegisterId());
        shadowOf(start).clickMenuItem(R.id.action_change_cashregister);
        AlertDialog registers = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Izberite blagajno", shadowOf(registers).getTitle());
        // Index 1 is the second register offered; its id, ident and name are all stored together,
        // as the three asserts check.
        pickItem(registers, 1);
        assertEquals("8", data().preferencesGetCashRegisterId());
        assertEquals("B2", data().preferencesGetCashRegisterIdent());
        assertEquals("Terasa", data().preferencesGetCashRegisterName());
    }

    @Test
    public void menuChangesUserAfterAWrongPassword() {
        StartActivity start = logIn("ana", "ana123");
        // A wrong password only yields the login-error toast; the waitUntil ends once that toast
        // is the latest.
        answerUserLogin(start, "admin", "admin321");
        waitUntil("the refusal", () -> "Zgodila se je napaka pri vpisu. Preverite povezavo in poskusite znova.".equals(lastToast()));

        Dialog login = answerUserLogin(start, "admin", "admin123");
        // After a correct login the quick-login dialog follows the login dialog; answering yes
        // stores the second user on the device.
        AlertDialog quick = (AlertDialog) nextDialog(login);
        assertEquals("Hitri vpis v blagajno", shadowOf(quick).getTitle());
        press(quick, DialogInterface.BUTTON_POSITIVE);
        waitUntil("the data of admin", () -> data().preferencesGetUsersInDevice().contains("admin"));
        assertEquals("11", data().preferencesGetUserId());

        shadowOf(start).clickMenuItem(R.id.action_change_user);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("admin - Izberite uporabnika", shadowOf(users).getTitle());
        // The picker lists the users stored on the device, then one last entry for another user,
        // which answerUserLogin picks by position.
        assertEquals(Arrays.asList("ana", "admin", "Drugi uporabnik"), Arrays.asList(shadowOf(users).getItems()));
    }

    @Test
    public void menuLogsOutKeepingTheData() {
        StartActivity start = logIn("ana", "ana123");
        shadowOf(start).clickMenuItem(R.id.action_logout);
        assertTrue(start.isFinishing());
        LoginActivity login = follow(LoginActivity.class);
        // Logout leaves the last username typed in and keeps the downloaded catalogue, so 6
        // products remain.
        assertEquals("ana", ((EditText) login.findViewById(R.id.username)).getText().toString());
        assertEquals(6, data().selectAllProducts().size());
    }

    @Test
    public void salesScreenOpensUnlessPaymentIsOverdue() {
        server.change("locations", 3, "payment_date", daysAgo(30));
        StartActivity start = logIn("ana", "ana123");
        ShadowDialog.getLatestDialog().cancel();
        // Peeking does not take the intent off the queue, so an unchanged head after the tap shows
        // the tap started no screen while Start finished.
        Intent last = shadowOf(start).peekNextStartedActivity();
        start.findViewById(R.id.layInvoice).performClick();
        assertTrue(start.isFinishing());
        assertSame(last, shadowOf(start).peekNextStartedActivity());

        // daysAgo(-20) gives a date 20 days ahead, so the fresh login brings no block and the tile
        // opens the tables screen.
        server.change("locations", 3, "payment_date", daysAgo(-20));
        start = logInAgain(openLogin());
        start.findViewById(R.id.layInvoice).performClick();
        assertEquals(TablesActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
    }

    private static String daysAgo(int days) {
        // Subtracts whole days from now and formats day.month.year with time; the long constant
        // keeps the product in long, since 30 × 86400000 = 2,592,000,000 would overflow an int.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - days * 86400000L));
    }

    /** Another device of the user uploads an offline invoice whose ZOI does not check out, so it stays unconfirmed. */
    private static void postInvoiceWithWrongZoi() throws Exception {
        // Posts straight to the location 3 traffic endpoint with the device's token: one Espresso
        // line for register 7 with a ZOI of "0".
        post("https://pos.example/api/v1/setTraffic/3", data().preferencesGetToken(), "{\"head\": {\"cash_register_id\": 7, \"zoi\": \"0\"},"
                + " \"entries\": {\"0\": {\"product_id\": 15, \"product_name\": \"Espresso\", \"quantity\": 1, \"price_mpc\": 1.5}}}");
    }

    /** Start menu "change user" -> "Drugi uporabnik" -> dialog_change_user_login, answered. */
    private static Dialog answerUserLogin(StartActivity start, String username, String password) {
        shadowOf(start).clickMenuItem(R.id.action_change_user);
        AlertDialog users = (AlertDialog) ShadowDialog.getLatestDialog();
        // The last item is the entry for another user, however many stored users come before it.
        pickItem(users, users.getListView().getCount() - 1);
        Dialog login = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.usernameAdmin)).setText(username);
        ((EditText) login.findViewById(R.id.passwordAdmin)).setText(password);
        login.findViewById(R.id.btnLoginAdmin).performClick();
        // Returned so callers can wait for the dialog that opens after it.
        return login;
    }
}
