/*
 * Drives the printer settings screen. onCreate wires the two buttons and paints the current state.
 * The select button opens DeviceListActivity for a result, and onActivityResult stores the chosen
 * address and tries to connect. connectPrinter and showPrinter both read the address from the
 * application's DataInterface preferences, so the labels follow what is stored rather than what
 * was last tapped. The auto-connect preference is written here on selection and after each
 * connection attempt, but not when a printer already counts as connected.
 */
package si.alteto.kobein.Activities;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Printer;

/**
 * Printer screen: shows the stored printer address and whether the printer is connected, lets the
 * user pick a paired printer (DeviceListActivity) and connects to the stored address.
 */
public class PrinterActivity extends AppCompatActivity {

    /**
     * Ties the DeviceListActivity result back to this screen; onActivityResult passes over any
     * other request code.
     */
    private final static int REQUEST_CONNECT_DEVICE_SECURE = 1;

    /**
     * These views are looked up in onCreate and stay null until setContentView and findViewById
     * have run, so showPrinter must not be called before that.
     */
    TextView addressText;
    TextView statusText;
    Button selectButton;
    Button connectButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_printer);

        // getSupportActionBar returns null when the theme has no action bar; these calls assume
        // the theme provides one.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Tiskalnik");

        addressText = findViewById(R.id.printerAddress);
        statusText = findViewById(R.id.printerStatus);
        selectButton = findViewById(R.id.btnSelectPrinter);
        connectButton = findViewById(R.id.btnConnectPrinter);

        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Auto-connect is switched on before the picker opens, so it stays on even if the
                // user leaves the list with back and RESULT_CANCELED.
                MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
                startActivityForResult(new Intent(PrinterActivity.this, DeviceListActivity.class), REQUEST_CONNECT_DEVICE_SECURE);
            }
        });

        connectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                connectPrinter();
            }
        });

        // Paints the stored address and status once at start; later changes reach the labels
        // through connectPrinter, which ends with showPrinter.
        showPrinter();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick changes nothing and leaves any current connection open.
        if (requestCode == REQUEST_CONNECT_DEVICE_SECURE && resultCode == RESULT_OK) {
            // The old connection is closed first because connectPrinter does nothing while a
            // printer counts as connected; without this the newly chosen address would not be
            // opened.
            Printer.closePrinter();
            // data is non-null here because the only RESULT_OK path in DeviceListActivity sets an
            // Intent carrying the address extra.
            MainApplication.getInstance().getDiData().preferencesSetPrinterAddress(data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS));
            connectPrinter();
        }
    }

    /**
     * Opens the stored address unless the printer is already connected. On a myPOS device with a
     * printer the built-in printer counts as connected.
     */
    private void connectPrinter() {
        DataInterface diData = MainApplication.getInstance().getDiData();
        // An empty stored address skips the attempt, so tapping connect before any printer was
        // picked only refreshes the labels.
        if (Printer.isNotConnected() && diData.preferencesGetPrinterAddress().length() > 0) {
            try {
                if (Printer.openPrinter(diData.preferencesGetPrinterAddress())) {
                    Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + diData.preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
                    diData.preferencesSetAutoConnectPrinter(true);
                } else {
                    // After a failed open the printer is closed and auto-connect is turned off,
                    // but the stored address is kept, so the connect button can retry it.
                    Printer.closePrinter();
                    Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_fail), Toast.LENGTH_LONG).show();
                    diData.preferencesSetAutoConnectPrinter(false);
                }
            } catch (Exception e) {
                // An exception shows no toast; it only clears auto-connect, and showPrinter below
                // then reports the state.
                e.printStackTrace();
                diData.preferencesSetAutoConnectPrinter(false);
            }
        }
        // Runs on every path, including when already connected, so each tap refreshes the status
        // label.
        showPrinter();
    }

    private void showPrinter() {
        String address = MainApplication.getInstance().getDiData().preferencesGetPrinterAddress();
        // An empty address shows a fixed placeholder text instead of a blank label.
        addressText.setText(address.length() > 0 ? address : "Tiskalnik ni izbran");
        // The status comes from Printer, not from preferences, so it can read not connected while
        // an address is stored.
        statusText.setText(Printer.isNotConnected() ? "Ni povezan" : "Povezan");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
