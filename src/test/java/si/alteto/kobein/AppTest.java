package si.alteto.kobein;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.RT_Printer.BluetoothPrinter.BLUETOOTH.BluetoothPrintDriver;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import backend.BackendServer;
import si.alteto.kobein.Activities.LoginActivity;
import si.alteto.kobein.Activities.StartActivity;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.DataInterface;

/**
 * Base of the tests that drive the app's screens: the back end's stand-in runs from a fresh copy of
 * its seed for each test, and the helpers below follow the screens as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static final List<ActivityController<?>> OPENED = new ArrayList<>();

    protected BackendServer server;

    @Before
    public void startBackend() throws Exception {
        server = BackendServer.start();
    }

    @After
    public void stopBackend() {
        // Screens left open are paused, as Android does when they leave, so their refresh timers stop.
        for (ActivityController<?> screen : OPENED) {
            try {
                screen.pause();
            } catch (RuntimeException e) {
                // already paused or finished
            }
        }
        OPENED.clear();
        server.stop();
        BluetoothPrintDriver.close();
        BluetoothPrintDriver.takePrinted();
    }

    /**
     * Runs the main thread, its clock moving on 50 ms a step (the app posts its next calls with
     * delays), while the app's background calls finish, until cond holds.
     */
    public static void waitUntil(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (cond.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes an activity as Android does for the intent. */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent);
        OPENED.add(screen);
        return screen.setup().get();
    }

    /** Waits until the app starts an activity of the given type and opens it. */
    public static <T extends Activity> T follow(Class<T> type) {
        waitUntil(type.getSimpleName() + " to be started", () -> {
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return next != null && next.getComponent() != null && next.getComponent().getClassName().equals(type.getName());
        });
        return open(type, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    public static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Waits for a dialog other than the one given (null: any) to be shown and returns it. */
    public static Dialog nextDialog(Dialog before) {
        waitUntil("a dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != before
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Picks a row of a list dialog (android's or AppCompat's AlertDialog). */
    public static void pickItem(Dialog dialog, int position) {
        ListView list = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getListView()
                : ((androidx.appcompat.app.AlertDialog) dialog).getListView();
        assertNotNull(list);
        shadowOf(list).performItemClick(position);
    }

    /** Presses a button (DialogInterface.BUTTON_*) of an android or AppCompat AlertDialog. */
    public static void press(Dialog dialog, int which) {
        View button = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The app's stored data (preferences and SQLite). */
    public static DataInterface data() {
        return MainApplication.getInstance().getDiData();
    }

    /** A POST that another device of the location sends to the back end; returns the answer's body. */
    public static String post(String url, String token, String body) throws Exception {
        HttpsURLConnection c = (HttpsURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            c.setRequestProperty("Authorization", "Bearer " + token);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        }
    }

    /** What the Bluetooth printer's stand-in has been sent since the last call, as text. */
    public static String printed() {
        return new String(BluetoothPrintDriver.takePrinted(), StandardCharsets.UTF_8);
    }

    /** Logs in on the Login screen, picks the first of the cash registers and waits for the Start screen. */
    public static StartActivity logIn(String username, String password) {
        LoginActivity login = open(LoginActivity.class, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
        type(login, R.id.username, username);
        type(login, R.id.password, password);
        login.findViewById(R.id.btnLogin).performClick();
        pickItem(nextDialog(null), 0);
        return follow(StartActivity.class);
    }
}
