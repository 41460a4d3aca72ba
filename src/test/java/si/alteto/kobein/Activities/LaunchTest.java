/*
 * Checks the launch sequence under Robolectric. An old and a fresh open order are written straight
 * into the app's SQLite database, then the launcher intent starts SplashActivity, which must
 * delete the old order while it is set up. Moving the main looper clock on by two seconds lets the
 * delayed start of LoginActivity happen. The test then builds that activity from the captured
 * intent and checks that its username, password and login button are visible.
 */
package si.alteto.kobein.Activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import si.alteto.kobein.AppTest;
import si.alteto.kobein.Database.DatabaseCore;
import si.alteto.kobein.R;

/**
 * The launcher, with the back end's stand-in running: the splash screen clears old orders and,
 * after 2 s, opens the Login screen, ready for the seeded cashier.
 */
public class LaunchTest extends AppTest {

    @Test
    public void splashClearsOldOrdersAndOpensLogin() {
        // The app's own database helper is used, so the rows land in the same orders table the
        // splash screen cleans.
        SQLiteDatabase db = new DatabaseCore(RuntimeEnvironment.getApplication(), 0).getWritableDatabase();
        long now = System.currentTimeMillis();
        // One order is 15 days old (15 × 24 × 3600 × 1000 = 1 296 000 000 ms) and one is current;
        // only the old one should go.
        for (long id : new long[]{now - 15L * 24 * 3600 * 1000, now}) {
            ContentValues row = new ContentValues();
            row.put("id", id);
            row.put("status", "odprto");
            db.insert("orders", null, row);
        }

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // Checked right after setup, so the cleanup must happen while the splash screen is
        // created, not after its delay.
        assertEquals(1, count(db));
        assertTrue(splash.findViewById(android.R.id.content) != null);

        // Robolectric's paused main looper runs delayed posts only once its clock is moved on;
        // this moves it two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Building LoginActivity from the captured intent starts it as the splash screen asked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        EditText username = login.findViewById(R.id.username);
        EditText password = login.findViewById(R.id.password);
        Button loginButton = login.findViewById(R.id.btnLogin);
        assertEquals(View.VISIBLE, username.getVisibility());
        assertEquals(View.VISIBLE, password.getVisibility());
        assertEquals(View.VISIBLE, loginButton.getVisibility());
        // Printed for the test log only; nothing here is asserted.
        System.out.println("Login screen \"" + login.getSupportActionBar().getTitle() + "\": fields "
                + username.getHint() + ", " + password.getHint() + "; button \"" + loginButton.getText() + "\"");
    }

    private static int count(SQLiteDatabase db) {
        // A count(*) query always returns one row, so moveToFirst lands on it.
        Cursor c = db.rawQuery("select count(*) from orders", null);
        c.moveToFirst();
        return c.getInt(0);
    }
}
