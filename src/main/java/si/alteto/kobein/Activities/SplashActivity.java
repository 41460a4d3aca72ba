/*
 * Startup screen that removes old orders, locks orientation and picks a layout by device type,
 * then moves on to the login screen after two seconds. A toast with the device name is shown while
 * it waits.
 */
package si.alteto.kobein.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.LogInterface;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Dimensions;
import si.alteto.kobein.Utils.Printer;

public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String value = "93{0:x}iDi{1:x}8{2:x}gb93DXdSn";
        value = String.format(value, 13221, 2, 92552).substring(0, 15);
        LogInterface.INSTANCE.writeLog("VALU", value);

        try {
            // A failure here is only printed, so it never blocks startup.
            MainApplication.getInstance().getDiData().deleteOldOrders(true);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Tablets get the landscape layout and phones the portrait one, each with orientation
        // forced to match.
        if (Dimensions.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_splash_t);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_splash_p);
        }
        getSupportActionBar().hide();

        // The Handler is created on the main thread in onCreate, so the switch to LoginActivity
        // runs on the main thread after 2000 ms.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                Intent i = new Intent(SplashActivity.this, LoginActivity.class);
                startActivity(i);
                // Finishing removes the splash from the back stack, so Back from the login screen
                // does not return here.
                finish();
            }
        }, 2000);

        // Shows the device name reported by Printer with a fixed label on a second line.
        Toast.makeText(this, Printer.getDeviceName() + "\n3.80", Toast.LENGTH_LONG).show();

    }
}
