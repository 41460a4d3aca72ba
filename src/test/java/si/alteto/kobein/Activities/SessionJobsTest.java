/*
 * Robolectric tests of the Login screen and the Start menu, each opening Login directly or through
 * the shared logIn helper and checking toasts, dialogs, stored preferences and started activities.
 * Menus are checked through menuItem, which rebuilds the options menu so that visibility and
 * enabled state reflect the current preferences. Dialogs are followed with nextDialog, given the
 * latest dialog seen before the action, so that an older dialog is not taken for the new one. The
 * back end's data is changed through server calls before the screens read it.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Dimensions;

/** Jobs 2-6, 8 and 9 (jobs.md): the Login screen, its menus and dialogs, against the back end's stand-in. */
public class SessionJobsTest extends AppTest {

    @Test
    public void loginMenuSwitchesTabletAndPhoneLayout() {
        LoginActivity login = openLogin();
        // Only the switch to the other mode is offered.
        assertTrue(menuItem(login, R.id.action_tablet).isVisible());
        assertFalse(menuItem(login, R.id.action_phone).isVisible());

        // Switching finishes this Login and starts a new one, forced to landscape.
        shadowOf(login).clickMenuItem(R.id.action_tablet);
        assertTrue(login.isFinishing());
        LoginActivity tablet = follow(LoginActivity.class);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, tablet.getRequestedOrientation());
        assertTrue(menuItem(tablet, R.id.action_phone).isVisible());

        shadowOf(tablet).clickMenuItem(R.id.action_phone);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, follow(LoginActivity.class).getRequestedOrientation());
        // isTablet, asked on the earlier tablet screen, still answers false, so the mode is kept
        // beyond that screen.
        assertFalse(Dimensions.isTablet(tablet));
    }

    @Test
    public void menusAndStartupDialogSwitchOfflineAndOnline() {
        LoginActivity login = openLogin();
        // The action_online item takes the app offline, after which the menu offers action_offline
        // instead.
        shadowOf(login).clickMenuItem(R.id.action_online);
        assertFalse(data().isNetworkAvailable());
        assertTrue(menuItem(login, R.id.action_offline).isVisible());
        assertFalse(menuItem(login, R.id.action_online).isVisible());

        // opened while offline, Login asks; "S povezavo" goes online
        openLogin();
        // A Login opened while offline asks first.
        AlertDialog ask = (AlertDialog) nextDialog(null);
        assertEquals("Način brez povezave.", shadowOf(ask).getTitle());
        press(ask, DialogInterface.BUTTON_NEUTRAL);
        assertTrue(data().isNetworkAvailable());

        StartActivity start = logIn("ana", "ana123");
        // Start's menu has the same pair and switches back and forth.
        shadowOf(start).clickMenuItem(R.id.action_online);
        assertFalse(data().isNetworkAvailable());
        assertTrue(menuItem(start, R.id.action_offline).isVisible());
        shadowOf(start).clickMenuItem(R.id.action_offline);
        assertTrue(data().isNetworkAvailable());
        assertTrue(menuItem(start, R.id.action_online).isVisible());
    }

    @Test
    public void logInWithPasswordAfterAWrongOne() {
        LoginActivity login = openLogin();
        type(login, R.id.username, "ana");
        type(login, R.id.password, "ana321");
        login.findViewById(R.id.btnLogin).performClick();
        // The refusal comes after a wait; the password field is then cleared and no username is
        // stored.
        waitUntil("the refusal", () -> "Vpis ni mogoč. Preverite vpisane podatke!".equals(lastToast()));
        assertEquals("", text(login, R.id.password));
        assertEquals("", data().preferencesGetUsername());

        type(login, R.id.password, "ana123");
        login.findViewById(R.id.btnLogin).performClick();
        // The first register in the picker is taken.
        pickItem(nextDialog(null), 0);
        follow(StartActivity.class);
        assertTrue(ShadowToast.showedToast("Pozdravljeni Ana!"));
        assertEquals("ana", data().preferencesGetUsername());
        // The stored user id comes from the back end's record for ana.
        assertEquals("12", data().preferencesGetUserId());
        assertTrue(data().preferencesGetFirstLoginDone());
    }

    @Test
    public void firstLoginOfAUserNeedsAnAdministrator() {
        LoginActivity login = openLogin();
        type(login, R.id.username, "marko");
        type(login, R.id.password, "marko123");
        login.findViewById(R.id.btnLogin).performClick();
        // A user's first login asks for an administrator; answering with his own credentials is
        // refused.
        answerAdminLogin(nextDialog(null), "marko", "marko123");
        waitUntil("the refusal", () -> "Vpis ni mogoč. Vpisan račun ni administrator!".equals(lastToast()));
        assertFalse(data().preferencesGetFirstLoginDone());

        // The refusal dialog is kept so that the next nextDialog call waits past it.
        Dialog refused = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btnLogin).performClick();
        Dialog admin = answerAdminLogin(nextDialog(refused), "admin", "admin123");
        pickItem(nextDialog(admin), 0);
        follow(StartActivity.class);
        assertTrue(ShadowToast.showedToast("Uspešno vpisan!"));
        assertTrue(data().preferencesGetFirstLoginDone());
        // The stored username is the user's, not the administrator's.
        assertEquals("marko", data().preferencesGetUsername());
    }

    @Test
    public void cashRegisterOfferedReusedOrChosenSilently() {
        LoginActivity login = openLogin();
        type(login, R.id.username, "ana");
        type(login, R.id.password, "ana123");
        login.findViewById(R.id.btnLogin).performClick();
        AlertDialog registers = (AlertDialog) nextDialog(null);
        assertEquals("Izberite blagajno", shadowOf(registers).getTitle());
        // Item 1 is the register with id 8.
        assertEquals("B2 - Terasa", shadowOf(registers).getItems()[1]);
        pickItem(registers, 1);
        StartActivity start = follow(StartActivity.class);
        assertEquals("8", data().preferencesGetCashRegisterId());
        // Changing the register is enabled while more than one active register exists.
        assertTrue(menuItem(start, R.id.action_change_cashregister).isEnabled());

        shadowOf(start).clickMenuItem(R.id.action_logout);
        // logInAgain takes the quick dialog, which reuses the previous register.
        start = logInAgain(follow(LoginActivity.class));
        assertEquals("B2", data().preferencesGetCashRegisterIdent());

        // with one active register left at the location, it is chosen without asking
        server.change("cash_registers", 8, "active_record", false);
        shadowOf(start).clickMenuItem(R.id.action_logout);
        login = follow(LoginActivity.class);
        // The fields are remembered, and no dialog is handled before Start opens.
        login.findViewById(R.id.btnLogin).performClick();
        start = follow(StartActivity.class);
        assertEquals("7", data().preferencesGetCashRegisterId());
        // With one register left there is nothing to change to.
        assertFalse(menuItem(start, R.id.action_change_cashregister).isEnabled());
    }

    @Test
    public void logInOfflineWithTheStoredCredentials() {
        StartActivity start = logIn("ana", "ana123");
        // The token from the online login is kept for comparison.
        String token = data().preferencesGetToken();
        shadowOf(start).clickMenuItem(R.id.action_logout);
        LoginActivity login = follow(LoginActivity.class);
        // Going offline before logging in again.
        shadowOf(login).clickMenuItem(R.id.action_online);

        type(login, R.id.password, "ana12");
        login.findViewById(R.id.btnLogin).performClick();
        // The offline refusal is asserted with no wait.
        assertEquals("Vpis ni mogoč. Preverite povezavo in vpisane podatke!", lastToast());

        // The latest dialog is kept so that the register picker found next is a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        type(login, R.id.password, "ana123");
        login.findViewById(R.id.btnLogin).performClick();
        assertTrue(ShadowToast.showedToast("Vpis brez internetne povezave!"));
        pickItem(nextDialog(before), 0);
        follow(StartActivity.class);
        // The offline login keeps the token stored at the online login.
        assertEquals(token, data().preferencesGetToken());
    }

    @Test
    public void oldVersionMustBeUpdated() {
        // With the back end requiring version 87, login shows the update dialog.
        server.requireVersion(87);
        LoginActivity login = openLogin();
        type(login, R.id.username, "ana");
        type(login, R.id.password, "ana123");
        login.findViewById(R.id.btnLogin).performClick();
        AlertDialog update = (AlertDialog) nextDialog(null);
        assertEquals("Potrebna je posodobitev!", shadowOf(update).getTitle());
        press(update, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(login).getNextStartedActivity();
        // The positive button opens the store page for the app's package.
        assertEquals("market://details?id=si.alteto.kobein", store.getDataString());

        login.findViewById(R.id.btnLogin).performClick();
        // On a second attempt, the negative button closes Login without starting any activity.
        press(nextDialog(update), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(login.isFinishing());
        assertNull(shadowOf(login).getNextStartedActivity());
    }


    static LoginActivity openLogin() {
        return open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    /** Logs in again on the Login screen (fields remembered) and takes the offered previous cash register. */
    static StartActivity logInAgain(LoginActivity login) {
        // The latest dialog is recorded before the click, so that nextDialog finds the quick-login
        // dialog rather than an older one.
        Dialog before = ShadowDialog.getLatestDialog();
        login.findViewById(R.id.btnLogin).performClick();
        AlertDialog quick = (AlertDialog) nextDialog(before);
        assertEquals("Hitri vpis v blagajno", shadowOf(quick).getTitle());
        press(quick, DialogInterface.BUTTON_POSITIVE);
        return follow(StartActivity.class);
    }

    /** The options menu as the activity builds and prepares it. */
    static MenuItem menuItem(Activity activity, int id) {
        // A fresh RoboMenu goes through onCreateOptionsMenu and then onPrepareOptionsMenu, so
        // items reflect the state at the time of the call, not a menu the activity shows.
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu.findItem(id);
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static Dialog answerAdminLogin(Dialog dialog, String username, String password) {
        ((EditText) dialog.findViewById(R.id.usernameAdmin)).setText(username);
        ((EditText) dialog.findViewById(R.id.passwordAdmin)).setText(password);
        dialog.findViewById(R.id.btnLoginAdmin).performClick();
        // The dialog is returned so that the caller can pass it to nextDialog as the last one
        // handled.
        return dialog;
    }
}
