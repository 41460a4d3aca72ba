/*
 * Runs the app's home screen. On creation it picks a landscape tablet layout or a portrait phone
 * layout, attaches the tile and button listeners, checks a stored paid date, requests the storage
 * and Bluetooth permissions and asks the server for the number of unconfirmed invoices. Each
 * onResume reconnects the saved Bluetooth printer, rebuilds the shift button and the offline-sync
 * button, and then hides the controls that the network state or location preferences rule out.
 * Server work goes through getWiWeb() calls, each answered by a Handler.Callback whose Message
 * carries a result code in what and data in obj; stored state such as the printer address, shift
 * start time, location, cash register and device users sits behind getDiData(). The options menu
 * offers day and user closures, user switching through a re-login chain that ends in a full data
 * refresh, and cash register changes. Closure and stock reports appear as plain text in a dialog
 * that can also send the same text to the printer.
 */
package si.alteto.kobein.Activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pub.devrel.easypermissions.EasyPermissions;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Models.CashRegister;
import si.alteto.kobein.Models.ClosurePaymentType;
import si.alteto.kobein.Models.Closures;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;
import si.alteto.kobein.Utils.EditNumberRow;
import si.alteto.kobein.Utils.Printer;

public class StartActivity extends AppCompatActivity {

    /**
     * Home-screen tiles found in onCreate from whichever layout was inflated. Both the tablet and
     * the phone layout must define all six ids, because setListeners attaches to each one without
     * a null check.
     */
    LinearLayout layoutInvoice, layoutPreviews, layoutEdit, layoutStock, layoutPrinter, layoutSettings;
    /**
     * izmenaButton shows and toggles the shift state kept in preferencesGetIzmena(). syncButton is
     * visible only while orders stored offline exist (see syncButtonSetup).
     */
    Button izmenaButton, syncButton;

    public static BluetoothAdapter myBluetoothAdapter;

    /**
     * Printer address returned by DeviceListActivity. It is also written to preferences so that
     * connectPrinter can reopen it on later resumes.
     */
    public String selectedBDAddress;

    /**
     * Request code sent with the device picker. onActivityResult acts only on this code, and only
     * together with RESULT_OK.
     */
    private final static int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private final static int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Request code for the Bluetooth permission request that onCreate makes through
     * EasyPermissions.
     */
    private final int MY_PERMISSIONS_REQUEST_BT = 12341;

    /**
     * Runtime Bluetooth permissions introduced with Android 12 (API level S). onCreate requests
     * them only on that level or newer.
     */
    public static final String[] BLUETOOTH_PERMISSIONS_S = {
            Manifest.permission.BLUETOOTH_SCAN,
            Manifest.permission.BLUETOOTH_CONNECT
    };

    /**
     * Request code for the storage request. onRequestPermissionsResult only passes it on to super,
     * so the grant result is not acted on in this class.
     */
    private final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 3;
    /**
     * Returns true when writing to external storage is already allowed, or when the platform is
     * older than Android 6, where permissions are granted at install time. Otherwise it starts a
     * request and returns false at once. The user's answer arrives later, so false here does not
     * mean refused. onCreate ignores the return value.
     */
    public boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                requestPermission(); // Code for permission
                return false;
            }
        } else {
            return true;
        }
    }
    private void requestPermission() {

        // When the system says a rationale should be shown, only a toast appears and no new
        // request is made. The user then has to grant the permission in the system settings.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            Toast.makeText(this, "Write External Storage permission allows us to save efficientlly orders. Please allow this permission in App Settings.", Toast.LENGTH_LONG).show();
        } else {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }
    }
    /**
     * Only forwards to super. Neither the storage request code nor the Bluetooth request code gets
     * any handling in this override.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Cash registers read once in onCreate. onPrepareOptionsMenu uses the list's size to enable
     * switching, and the switch dialog indexes into the list. Registers stored later are not seen
     * here until the activity is created again.
     */
    private ArrayList<CashRegister> cashRegisters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The support action bar is styled before setContentView. The theme must supply an action
        // bar, because the result is used without a null check.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setIcon(R.drawable.kobein_white_small);
        actionBar.setTitle("");

        // Loaded before the layout, so the field is set before any menu callback can read it.
        cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();

        // Tablets get the landscape layout and phones the portrait one. Both layouts must contain
        // the same view ids used below, plus R.id.progress_circular, which many callbacks show and
        // hide.
        if (Dimensions.isTablet(StartActivity.this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_start_t);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_start_p);
        }

        layoutInvoice = findViewById(R.id.layInvoice);
        layoutPreviews = findViewById(R.id.layPreviews);
        layoutEdit = findViewById(R.id.layEdit);
        layoutStock = findViewById(R.id.layStock);
        layoutPrinter = findViewById(R.id.layPrinter);
        layoutSettings = findViewById(R.id.laySettings);
        izmenaButton = findViewById(R.id.btnIzmena);
        syncButton = findViewById(R.id.btnSync);

        // Listeners are attached only after every view field above has been assigned.
        setListeners();

        // The return value is ignored here. Even past 28 days the activity stays open until the
        // user taps the notice's close button, which calls finish().
        checkIfCustomerPaidAndClose();

        // Triggers the storage permission prompt early; the boolean result is not used.
        isStoragePermissionGranted();

        // Asks the server how many invoices are unconfirmed. The callback expects message.obj to
        // be an Integer and ignores anything else; any exception is only logged. A count of zero
        // or less shows nothing, and a positive count shows a long toast containing the number.
        MainApplication.getInstance().getWiWeb().getUnconfirmed(
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        try {
                            if (message.obj!=null && message.obj instanceof Integer) {
                                if (((int) message.obj)>0) {
                                    Toast.makeText(StartActivity.this, "Imate "+((int) message.obj)+" nepotrjenih računov. Prosimo potrdite jih v najkrajšem času.", Toast.LENGTH_LONG).show();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return false;
                    }
                }
        );

        // Initialises the device-specific integration through MainApplication. The callback does
        // nothing, so onCreate does not wait for it to finish.
        MainApplication.getInstance().initMyPos(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                return false;
            }
        });

        // From Android 12, Bluetooth scan and connect must be requested at runtime. The request is
        // skipped when isDeviceMyPos() is true, or when both permissions are already held.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            if (!MainApplication.getInstance().isDeviceMyPos()) {
                if (!EasyPermissions.hasPermissions(this, BLUETOOTH_PERMISSIONS_S)) {
                    EasyPermissions.requestPermissions(this, "ZA POVEZAVO PRINTERJA POTREBUJE APLIKACIJA DOSTOP DO BLUETOOTH", MY_PERMISSIONS_REQUEST_BT, BLUETOOTH_PERMISSIONS_S);
                }
            }
    }

    /**
     * Handles only a successful return from DeviceListActivity started with
     * REQUEST_CONNECT_DEVICE_SECURE. Any other result, including a cancel, leaves the printer
     * state unchanged.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // RESULT FROM PRINTER
        if (requestCode == REQUEST_CONNECT_DEVICE_SECURE && resultCode == Activity.RESULT_OK) {
            // The current connection is closed first, so that connectPrinter, which opens only
            // when Printer.isNotConnected(), will open the newly chosen address.
            Printer.closePrinter();
            // With RESULT_OK the returned Intent is expected to carry extras that hold
            // EXTRA_DEVICE_ADDRESS. A missing Intent or missing extras would throw here.
            selectedBDAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
            MainApplication.getInstance().getDiData().preferencesSetPrinterAddress(selectedBDAddress);
            // connectPrinter also needs auto-connect switched on. Both places that start the
            // picker set it to true beforehand.
            connectPrinter();
        }
    }

    /**
     * Rebuilds the shift button on every resume. It first copies the shift-system flag from the
     * selected location's settings, then sets the label and colour from preferencesGetIzmena().
     * There, 0 means no shift is stored, and any other value is the shift start time in
     * milliseconds. When no shift is stored it posts a new closure straight away and shows the
     * active label once the callback runs.
     */
    private void closuresButtonSetup(){
        try {
            // Location settings are stored as one JSON array string per location. The string at
            // the selected location index is parsed.
            String[] temp_settings = MainApplication.getInstance().getDiData().preferencesGetLocationsSettings();
            JSONArray jsonArray = new JSONArray(temp_settings[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]);
            // Scans entries of the form {name, value} and uses only the first one named
            // disable-closures-shift-system. A value of "0" sets the checkbox flag to true, and
            // any other value sets it to false. If no such entry exists, or parsing fails, the
            // stored flag keeps its previous value.
            for (int i=0; i<jsonArray.length(); i++){
                if (jsonArray.getJSONObject(i).has("name")) {
                    if (jsonArray.getJSONObject(i).getString("name").equals("disable-closures-shift-system")) {
                        MainApplication.getInstance().getDiData().preferencesSetIzmenaCheckBox(jsonArray.getJSONObject(i).getString("value").equals("0"));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The inactive look is set first and stays only until one of the branches below replaces
        // it.
        izmenaButton.setText("Izmena neaktivna\nPrijava izmene");
        izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_orange));
        if (MainApplication.getInstance().getDiData().preferencesGetIzmena()==0) {
            // The callback ignores msg.what and always shows the active label. It reads the start
            // time from preferences at the moment the callback runs.
            MainApplication.getInstance().getWiWeb().postNewClosure(
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            izmenaButton.setText("Izmena je aktivna\n"+ MainApplication.getInstance().getDiData().getTimeFromMilliseconds(MainApplication.getInstance().getDiData().preferencesGetIzmena())+"\nZaključek izmene");
                            izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                            return false;
                        }
                    }
            );
        } else {
            // A shift is already stored, so its start time in milliseconds is formatted by
            // getTimeFromMilliseconds for the label.
            izmenaButton.setText("Izmena je aktivna\n"+ MainApplication.getInstance().getDiData().getTimeFromMilliseconds(MainApplication.getInstance().getDiData().preferencesGetIzmena())+"\nZaključek izmene");
            izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        }
        // Visible only when the shift-system flag is true and the device is a phone; on tablets
        // the button is always hidden. onResume may hide it again right after this method returns.
        izmenaButton.setVisibility(!MainApplication.getInstance().getDiData().preferencesGetIzmenaCheckBox() || Dimensions.isTablet(StartActivity.this) ? View.GONE : View.VISIBLE);
        izmenaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tap with no shift stored: a new one is started on the server, and the spinner
                // stays visible until the callback runs.
                if (MainApplication.getInstance().getDiData().preferencesGetIzmena()==0){
                    findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
                    Log.i("############","==postNewClosure==");
                    MainApplication.getInstance().getWiWeb().postNewClosure(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                    izmenaButton.setText("Izmena je aktivna\n" + MainApplication.getInstance().getDiData().getTimeFromMilliseconds(MainApplication.getInstance().getDiData().preferencesGetIzmena()) + "\nZaključek izmene");
                                    izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                                    return false;
                                }
                            }
                    );
                } else {
                    // Tap with a shift running: a closing dialog is built, where the user enters
                    // one amount for each active payment type.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(StartActivity.this);
                    alertDialogBuilder.setTitle("Zaključek uporabnika - PLAČILA");

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ScrollView scrollView = new ScrollView(StartActivity.this);
                    scrollView.setLayoutParams(params);

                    LinearLayout layout = new LinearLayout(StartActivity.this);
                    layout.setOrientation(LinearLayout.VERTICAL);
                    layout.setGravity(Gravity.CENTER);
                    layout.setLayoutParams(params);

                    // Holds one entry per active payment, each starting at 0.0. Entries the user
                    // never edits are posted as 0.0.
                    final ArrayList<ClosurePaymentType> closurePaymentTypes = new ArrayList<>();
                    int i = 0;
                    // Rows and list entries are created in the same order, and row i receives
                    // index i. message.arg1 from a row's callback therefore addresses the matching
                    // ClosurePaymentType. Example: with two payments, editing the second row sends
                    // arg1 = 1 and updates the second entry's sum. The row must put a Double into
                    // message.obj, since it is cast directly.
                    for (Payment payment : MainApplication.getInstance().getDiData().selectAllActivePayments()) {
                        closurePaymentTypes.add(new ClosurePaymentType(payment.getId(),0.0));
                        layout.addView(new EditNumberRow(StartActivity.this, i, payment.getName(), 0.0, true, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                closurePaymentTypes.get(message.arg1).setSum((Double) message.obj);
                                return false;
                            }
                        }));
                        i++;
                    }
                    scrollView.addView(layout);
                    alertDialogBuilder.setView(scrollView);
                    // Saving posts all the sums. The shift is cleared locally only when the server
                    // answers RESULT_OK, so after a failure the shift stays active and the button
                    // is unchanged.
                    alertDialogBuilder.setPositiveButton("SHRANI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            Log.i("############","==postEndClosure==");
                            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
                            MainApplication.getInstance().getWiWeb().postEndClosure(closurePaymentTypes, new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message) {
                                            // The spinner is hidden for any result. A non-OK
                                            // result shows nothing else.
                                            findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                            if (message.what==Constants.RESULT_OK) {
                                                // Storing 0L returns later taps and resumes to the
                                                // no-shift branch.
                                                MainApplication.getInstance().getDiData().preferencesSetIzmena(0L);
                                                izmenaButton.setText("Izmena neaktivna\nPrijava izmene");
                                                izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_orange));

                                                // Starts empty and is filled from the response. The
                                                // same text is what the print button sends.
                                                String printedTicket = "";
                                                View detailView;
                                                try {
                                                    LayoutInflater inflater = getLayoutInflater();
                                                    detailView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                                                    TextView detail = detailView.findViewById(R.id.dlgText);
                                                    // The response must be a JSONArray whose first
                                                    // object holds printed_ticket as Base64. That value
                                                    // is decoded to bytes, read as UTF-8 HTML and
                                                    // reduced to plain text by
                                                    // Printer.getStringFromHtml.
                                                    byte[] data = Base64.decode(((JSONArray)message.obj).getJSONObject(0).getString("printed_ticket"), Base64.DEFAULT);
                                                    try {
                                                        printedTicket = Printer.getStringFromHtml(new String(data, "UTF-8"));
                                                    } catch (UnsupportedEncodingException e) {
                                                        e.printStackTrace();
                                                    }
                                                    detail.setText(printedTicket);
                                                } catch (Exception e) {
                                                    // Any failure while inflating or decoding falls back
                                                    // to an empty TextView, so the dialog still opens.
                                                    // printedTicket keeps whatever value it had reached
                                                    // before the failure.
                                                    e.printStackTrace();
                                                    detailView = new TextView(StartActivity.this);
                                                }

                                                // Copied into a final local because the anonymous
                                                // click listener can only capture effectively final
                                                // values.
                                                final String finalPrintText = printedTicket;
                                                new android.app.AlertDialog.Builder(StartActivity.this)
                                                        .setCancelable(true)
                                                        .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {

                                                            }
                                                        })
                                                        .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                                try {
                                                                    // First reconnects the printer saved in preferences,
                                                                    // then prints. An exception from either call shows
                                                                    // the check-printer alert instead of ending the
                                                                    // activity.
                                                                    Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                                                    Printer.printContent(StartActivity.this, finalPrintText, "");
                                                                } catch (Exception e) {
                                                                    new android.app.AlertDialog.Builder(StartActivity.this)
                                                                            .setMessage("Preverite če je tiskalnik priključen!")
                                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                                                public void onClick(DialogInterface dialog, int which) {
                                                                                }
                                                                            })
                                                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                                                            .show();
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        })
                                                        .setView(detailView)
                                                        .show();
                                            }
                                            return false;
                                        }
                                    }
                            );
                        }
                    });
                    // Cancel closes the dialog without posting, and the entered sums are
                    // discarded.
                    alertDialogBuilder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.cancel();
                        }
                    });
                    AlertDialog alertDialog = alertDialogBuilder.create();
                    // Keeps the soft keyboard from opening together with the dialog.
                    alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    alertDialog.show();
                }
            }
        });
    }

    /**
     * Compares the stored paid date with the current time and shows a notice that depends on how
     * many whole days have passed since then. Returns true only in the case of more than 28 days,
     * whose only button closes the activity. Every other case, and any exception, returns false. A
     * null date, or a date not in the past, shows nothing.
     */
    private boolean checkIfCustomerPaidAndClose(){
        try {
            Long paidDate = MainApplication.getInstance().getDiData().preferencesGetPaidDate();
            if (paidDate!=null && paidDate<System.currentTimeMillis()) {
                // Dividing the milliseconds by 1000, 60, 60 and 24 gives whole elapsed days,
                // because long division drops the remainder. Example: 1,944,000,000 ms is 22.5
                // days, which yields 22 and falls into the more-than-21 branch.
                Long secondsLate = (System.currentTimeMillis()-paidDate)/1000/60/60/24;
                // Branches are tested from the largest threshold down, so at most one notice
                // appears. 29 days or more blocks; 22–28, 15–21 and 8–14 days each show a warning;
                // 7 days or fewer shows nothing.
                if (secondsLate > 28) {
                    new android.app.AlertDialog.Builder(this)
                            .setMessage("Obveščamo vas, da vam je zaradi neporavnanih zapadlih obveznosti za uporabo blagajne NOVA KASA onemogočena izdaja novih dokumentov.\n\nV primeru nejasnosti nas pokličite na telefonsko številko: 040 00 00 00.")
                            .setNegativeButton("Zapri", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Closing this notice ends the activity.
                                    finish();
                                }
                            })
                            .show();
                    // The invoice tile acts on this result by calling finish(), so the invoice
                    // screen is not opened.
                    return true;
                } else if (secondsLate > 21) {
                    new android.app.AlertDialog.Builder(this)
                            .setMessage("Obveščamo vas, da vam je plačilo obveznosti za uporabo blagajne NOVA KASA zapadlo pred več kot tremi tedni.\nVljudno prosimo, da za nemoteno uporabo blagajne NOVA KASA poravnate zapadle obveznosti obveznosti.\n\nV primeru nejasnosti nas pokličite na telefonsko številko: 040 00 00 00.")
                            .setNegativeButton("Zapri", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                } else if (secondsLate > 14) {
                    new android.app.AlertDialog.Builder(this)
                            .setMessage("Obveščamo vas, da vam je plačilo obveznosti za uporabo blagajne NOVA KASA zapadlo pred več kot dvema tednoma.\nVljudno prosimo, da poravnate vaše obveznosti.\n\nV primeru nejasnosti nas pokličite na telefonsko številko: 040 00 00 00.")
                            .setNegativeButton("Zapri", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                } else if (secondsLate > 7) {
                    new android.app.AlertDialog.Builder(this)
                            .setMessage("Spoštovani uporabnik, \nV začetku tekočega meseca smo vam izdali račun za pretekli mesec.\n\nV kolikor niste prejeli naše pošte (navadne ali elektronske),\nnas o tem prosimo nemudoma obvestite na telefonsko številko: 040 00 00 00.")
                            .setNegativeButton("Zapri", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fetches stock from the server and renders it as a fixed 40-column text report, shown in a
     * dialog with a print button. The spinner is hidden whatever the result, and a non-OK result
     * shows nothing else.
     */
    private void stockCheck(){
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getStock(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (message.what==Constants.RESULT_OK) {
                    // The report starts with the stored header. Each separator line is 40 dashes,
                    // matching 30 name columns plus 10 amount columns.
                    String printText = MainApplication.getInstance().getDiData().preferencesGetHeader() + "\n\r";

                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    // Also writes the timestamp to standard output; this does not change the
                    // report.
                    System.out.println(sdf.format(cal.getTime()));

                    printText += "----------------------------------------\n";
                    printText += "ZALOGA NA DAN: "+sdf.format(cal.getTime())+"\n";
                    printText += "----------------------------------------\n";

                    // Formats with two decimals and at least one integer digit: 3 becomes 3.00 and
                    // 0.5 becomes 0.50. The decimal separator follows the default locale.
                    DecimalFormat formatter = new DecimalFormat("#0.00");
                    try {
                        // On RESULT_OK, message.obj must be the JSONArray of stock rows.
                        JSONArray jsonArray = (JSONArray) message.obj;
                        for (int i = 0; i < jsonArray.length(); i++) { // each item configuration
                            // Each row needs string fields ident and suma, and suma is parsed as a
                            // double. A missing field or non-numeric text drops the whole report
                            // through the catch below.
                            String ident = jsonArray.getJSONObject(i).getString("ident");
                            String obj_suma = formatter.format(Double.parseDouble(jsonArray.getJSONObject(i).getString("suma")));
                            // Counts the free name columns. Names longer than 30 characters are
                            // cut to 30; shorter ones are left-aligned and padded to 30, and the
                            // amount is right-aligned in 10. Example: ident Milk with suma 12.5
                            // gives Milk, 26 spaces, 5 spaces and 12.50, 40 characters in all. A
                            // name of exactly 30 characters gives space 0 and takes the padding
                            // branch.
                            int space = ident.length() != 0 ? (30 - ident.length()) : 30;
                            if (space < 0) {
                                printText += ident.substring(0, 30) + String.format("%1$" + 10 + "s", obj_suma) + "\n";
                            } else {
                                printText += String.format("%1$-30s", ident) + String.format("%1$" + 10 + "s", obj_suma) + "\n";
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A malformed response ends the callback without a dialog. The spinner has
                        // already been hidden.
                        return false;
                    }
                    printText += "----------------------------------------\n";
                    printText += "\n";
                    // The += inside the assignment also extends printText. The final copy is
                    // needed so the print listener can capture it.
                    final String finalPrintText = printText += "\n";

                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        // If the dialog layout cannot be inflated, a bare TextView is used so the
                        // report still shows.
                        detailView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        detailView = new TextView(StartActivity.this);
                        detail = (TextView)detailView;
                    }
                    detail.setText(finalPrintText);
                    new android.app.AlertDialog.Builder(StartActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        // Prints to whatever printer is connected now. Unlike the
                                        // closure dialogs, it does not try to reconnect the saved
                                        // printer first.
                                        Printer.printContent(StartActivity.this, finalPrintText, "");
                                    } catch (Exception e) {
                                        new android.app.AlertDialog.Builder(StartActivity.this)
                                                .setMessage("Preverite če je tiskalnik priključen!")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) { }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setView(detailView)
                            .show();
                }
                return false;
            }
        });
    }

    /**
     * Long-press counter for the stock tile: null before any long press, false after the first,
     * true after the second. It is never reset, so every long press from the third one on exports
     * again.
     */
    Boolean sendAll = null;
    /**
     * Attaches all tile and button handlers. onCreate calls it once, after every view has been
     * found.
     */
    private void setListeners() {
        layoutStock.setLongClickable(true);
        layoutStock.setOnLongClickListener(
            new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // The third long click exports all orders to a file and shares it

                    if (sendAll == null){
                        // The first long press only arms the export.
                        sendAll = false;
                    } else {
                        if (sendAll==false){
                            sendAll=true;
                        } else if (sendAll==true){

                            // Builds one JSON document per order and separates the documents with
                            // a blank line.
                            String postBody = "";
                            List<Order> orderList = MainApplication.getInstance().getDiData().selectAllOrdersForEmail();
                            for (Order order: orderList) {
                                try {
                                    JSONObject jsonObjectEntries = new JSONObject();
                                    // Entries are keyed by position as the strings "0", "1" and so
                                    // on, not sent as a JSON array.
                                    for (int i = 0; i < order.getItems().size(); i++) {
                                        // The discount is used as a fraction. Example: price 10.0,
                                        // discount 0.2 and quantity 3 give price_mpc 10 − 2 = 8.0
                                        // and total 30 − 6 = 24.0. discount_value instead uses the
                                        // product's price_mpcd times the same fraction.
                                        Double price_mpc = order.getItems().get(i).getPrice();
                                        Double price_mpc_discounted = order.getItems().get(i).getPrice() * order.getItems().get(i).getDiscount();
                                        Double total = order.getItems().get(i).getQuantity() * order.getItems().get(i).getPrice();
                                        Double total_discounted = order.getItems().get(i).getQuantity() * order.getItems().get(i).getPrice() * order.getItems().get(i).getDiscount();
                                        JSONObject item = new JSONObject();
                                        item.put("quantity", order.getItems().get(i).getQuantity());
                                        item.put("price_mpc", price_mpc - price_mpc_discounted);
                                        item.put("discount_percent", order.getItems().get(i).getDiscount());
                                        item.put("discount_value", order.getItems().get(i).getProduct().getPrice_mpcd() * order.getItems().get(i).getDiscount());
                                        item.put("total", total - total_discounted);
                                        item.put("product_name", order.getItems().get(i).getName());
                                        item.put("product_id", order.getItems().get(i).getProduct().getId());
                                        jsonObjectEntries.put(String.valueOf(i), item);
                                    }
                                    JSONObject jsonObjectHead = new JSONObject();
                                    // The location id is taken from the ids array at the selected
                                    // location index, the same index used for location settings.
                                    jsonObjectHead.put("location_id", MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]);
                                    // The same cash register id is written under both
                                    // cash_register_id and cr_id.
                                    jsonObjectHead.put("cash_register_id", MainApplication.getInstance().getDiData().preferencesGetCashRegisterId());
                                    jsonObjectHead.put("cr_id", MainApplication.getInstance().getDiData().preferencesGetCashRegisterId());
                                    jsonObjectHead.put("cr_ident", MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent());
                                    jsonObjectHead.put("format", "slip");
                                    jsonObjectHead.put("traffic_type", "PA");
                                    // Optional head fields are added only when they are non-empty,
                                    // so a reader must treat a missing key as an empty value.
                                    if (order.getCustomer_ident() != null && order.getCustomer_ident().length() > 0)
                                        jsonObjectHead.put("customer_id", order.getCustomer_ident());
                                    if (order.getComment() != null && order.getComment().length() > 0)
                                        jsonObjectHead.put("description", order.getComment());
                                    // created_offline is written only when the order has a
                                    // non-empty zoi; there is no separate offline check.
                                    if (order.getInvoice_zoi() != null && order.getInvoice_zoi().length() > 0)
                                        jsonObjectHead.put("zoi", order.getInvoice_zoi());
                                    if (order.getInvoice_zoi() != null && order.getInvoice_zoi().length() > 0)
                                        jsonObjectHead.put("created_offline", order.getInvoice_dateOfflineFormatted());
                                    if (order.getUser_id() != null && order.getUser_id().length() > 0)
                                        jsonObjectHead.put("created_by", order.getUser_id());
                                    else
                                        jsonObjectHead.put("created_by", order.getUser_id());
                                    // ident is added whenever it is non-null, even when it is
                                    // empty.
                                    if (order.getInvoice_ident() != null)
                                        jsonObjectHead.put("ident", order.getInvoice_ident());
                                    Log.i("TRAFFIC HEAD", jsonObjectHead.toString());
                                    JSONObject body = new JSONObject();
                                    body.put("head", jsonObjectHead);
                                    body.put("entries", jsonObjectEntries);
                                    // Payments are attached only when the order has at least one.
                                    if (order.getTrafficPayments() != null && order.getTrafficPayments().size() > 0)
                                        body.put("payments", order.getTrafficPaymentsJson());

                                    postBody+=(body.toString()+"\n\n");

                                } catch (Exception e) {
                                    // An order that fails to serialise is logged and left out, and
                                    // the remaining orders are still exported.
                                    e.printStackTrace();
                                }
                            }

                            // Writes the export to orders.txt in the app's own external Documents
                            // directory, then offers it through a share chooser. FileWriter is
                            // opened without append, so any earlier file is replaced.
                            File file = null;
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                    file = new File(getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS).toString() + File.separator + "orders.txt");
                                }
                                file.createNewFile();
                                if (file.exists()) {
                                    BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                                    writer.write(postBody+"\n");
                                    writer.close();
                                }

                                // The authority must match a FileProvider declared in the manifest
                                // as the package name plus .fileprovider. Otherwise getUriForFile
                                // throws, and the catch below only logs it.
                                Uri uri = FileProvider.getUriForFile(StartActivity.this, getPackageName() + ".fileprovider", file);
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                // Lets the receiving app read the content URI without needing file
                                // permissions of its own.
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                intent.setType("vnd.android.cursor.dir/email");
                                intent.putExtra(Intent.EXTRA_STREAM, uri);
                                intent.putExtra(Intent.EXTRA_SUBJECT, "NovaKasa orders");
                                StartActivity.this.startActivity(Intent.createChooser(intent , "Send email..."));

                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }
                    // Returning false reports the long press as not consumed.
                    return false;
                }
            });

        // Uploads every order stored offline. The button is disabled while the uploads run. It is
        // enabled again, and its label recounted by syncButtonSetup, when the callback for the
        // last order in the list runs, or at once when the list is empty.
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!MainApplication.getInstance().getDiData().isNetworkAvailable())
                    Toast.makeText(StartActivity.this, "Brez internetne povezave ne morete izvesti akcije.", Toast.LENGTH_SHORT).show();
                else {
                    syncButton.setEnabled(false);
                    final ArrayList<Order> orders = MainApplication.getInstance().getDiData().selectAllOfflineOrders();
                    // Each callback compares the order count with its own position plus one to
                    // tell whether it belongs to the last order. Example: with 3 orders, only the
                    // callback for finalI = 2 enables the button again.
                    final int index = orders.size();
                    for (int i = 0; i < orders.size(); i++) {
                        final int finalI = i;
                        // An order with a customer name but no customer id needs the customer
                        // created on the server first. The returned id is set on the order before
                        // it is posted. Orders that already have an id, or have no name, are
                        // posted directly.
                        if ((orders.get(i).getCustomer_ident() == null || orders.get(i).getCustomer_ident().length()==0) && (orders.get(i).getCustomer_name() != null && orders.get(i).getCustomer_name().length()>0)) {

                            // The postcode, when it is present and non-empty, must be plain digits
                            // because it goes through Integer.parseInt. A null or empty postcode
                            // is sent as null.
                            MainApplication.getInstance().getWiWeb().putCustomer(
                                    orders.get(i).getCustomer_name(),
                                    orders.get(i).getCustomer_address(),
                                    orders.get(i).getCustomer_postcode() != null && orders.get(i).getCustomer_postcode().length() > 0 ? Integer.parseInt(orders.get(i).getCustomer_postcode()) : null,
                                    orders.get(i).getCustomer_city(),
                                    orders.get(i).getCustomer_tax(),
                                    new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message message) {
                                            findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                            if (message.what == Constants.RESULT_OK) {
                                                try {
                                                    // Reads customer.id from the JSON reply. If it is
                                                    // missing, the error is logged and the order is
                                                    // still posted without a customer id.
                                                    orders.get(finalI).setCustomer_ident(((JSONObject) message.obj).getJSONObject("customer").getString("id"));
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                                try {
                                                    MainApplication.getInstance().getWiWeb().postOrder(
                                                            orders.get(finalI),
                                                            new Handler.Callback() {
                                                                @Override
                                                                public boolean handleMessage(Message msg) {
                                                                    if (msg.what == Constants.RESULT_OK) {
                                                                        // Both the success toast and the failure toast name
                                                                        // the invoice number. The stored list is re-read
                                                                        // only by syncButtonSetup.
                                                                        Toast.makeText(StartActivity.this, "Fiskaliziran račun št. " + orders.get(finalI).getInvoice_ident(), Toast.LENGTH_SHORT).show();
                                                                    } else {
                                                                        Toast.makeText(StartActivity.this, "Neupsešno fiskaliziran račun št. " + orders.get(finalI).getInvoice_ident(), Toast.LENGTH_SHORT).show();
                                                                    }

                                                                    if (index == finalI + 1) {
                                                                        syncButton.setEnabled(true);
                                                                        syncButtonSetup();
                                                                    }
                                                                    return false;
                                                                }
                                                            }
                                                    );
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                // If creating the customer fails, the order is not
                                                // posted and stays offline for a later sync.
                                                Toast.makeText(StartActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                                                if (index == finalI + 1){
                                                    syncButton.setEnabled(true);
                                                    syncButtonSetup();
                                                }
                                            }
                                            return false;
                                        }
                                    }
                            );
                        } else {
                            // The order is posted as stored, and the callback reports the result
                            // by invoice number.
                            MainApplication.getInstance().getWiWeb().postOrder(
                                    orders.get(i),
                                    new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            if (msg.what == Constants.RESULT_OK) {
                                                Toast.makeText(StartActivity.this, "Fiskaliziran račun št. " + orders.get(finalI).getInvoice_ident(), Toast.LENGTH_SHORT).show();
                                            } else {
                                                Toast.makeText(StartActivity.this, "Neupsešno fiskaliziran račun št. " + orders.get(finalI).getInvoice_ident(), Toast.LENGTH_SHORT).show();
                                            }

                                            if (index == finalI + 1) {
                                                syncButton.setEnabled(true);
                                                syncButtonSetup();
                                            }
                                            return false;
                                        }
                                    }
                            );
                        }
                    }
                    // With no offline orders, no callback will ever run, so the button is enabled
                    // here.
                    if (index == 0){
                        syncButton.setEnabled(true);
                        syncButtonSetup();
                    }
                }
            }
        });

        // When the paid-date check returns true, its blocking notice shows and the activity
        // finishes. Otherwise tablets open GroupsAndProductsSwipeActivity and phones open
        // TablesActivity.
        layoutInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (checkIfCustomerPaidAndClose()) {
                    finish();
                } else {
                    if (Dimensions.isTablet(StartActivity.this)) {
                        Intent intent = new Intent(StartActivity.this, GroupsAndProductsSwipeActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(StartActivity.this, TablesActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        layoutPreviews.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(StartActivity.this, PreviewingActivity.class);
                startActivity(intent);
            }
        });

        layoutEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(StartActivity.this, ManagingActivity.class);
                startActivity(intent);
            }
        });

        // A short press shows the stock report; long presses, handled above, count toward the
        // export.
        layoutStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                stockCheck();
            }
        });

        // Without a connection, auto-connect is switched on and the device picker opens; the
        // chosen address comes back through onActivityResult. With a connection, a dialog offers a
        // test print or a disconnect.
        layoutPrinter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Printer.isNotConnected()) {

                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);

                    Intent serverIntent = new Intent(StartActivity.this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
                }
                else {
                    new android.app.AlertDialog.Builder(StartActivity.this)
                            .setMessage("Nadzor tiskalnika")
                            .setPositiveButton("Test tiskalnika", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // The test print sends a single carriage return.
                                    Printer.printContent(StartActivity.this, "\r", "");
                                }
                            })
                            .setNegativeButton("Odklopi tiskalnik", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Disconnecting leaves auto-connect on, so the next onResume
                                    // can reconnect to the saved address.
                                    Printer.closePrinter();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            }
        });

        layoutSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(StartActivity.this, SettingsActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Runs each time this screen returns to the foreground. The order matters: the shift button is
     * rebuilt first and only then hidden by the two checks below, so those checks override the
     * visibility that closuresButtonSetup chose.
     */
    public void onResume() {
        super.onResume();
        connectPrinter();
        // Recomputes the menu items, whose visibility depends on network state and preferences
        // that other screens may have changed.
        invalidateOptionsMenu();
        closuresButtonSetup();
        syncButtonSetup();
        // HIDE SHIFT BUTTON IF OFFLINE
        if (!MainApplication.getInstance().getDiData().isNetworkAvailable()){
            izmenaButton.setVisibility(View.GONE);
        }
        // When preferencesGetDisabledPreview returns false for the selected location id, both the
        // shift button and the stock tile are hidden.
        if (!MainApplication.getInstance().getDiData().preferencesGetDisabledPreview(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()])) {
            izmenaButton.setVisibility(View.GONE);
            layoutStock.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the button with the count of orders stored offline. It is hidden when the list is null
     * or empty.
     */
    private void syncButtonSetup() {
        ArrayList<Order> orders = MainApplication.getInstance().getDiData().selectAllOfflineOrders();
        if (orders!=null && orders.size() > 0) {
            syncButton.setVisibility(View.VISIBLE);
            syncButton.setEnabled(true);
            syncButton.setText("FISKALIZIRAJ RAČUNE IZDANE BREZ POVEZAVE ("+orders.size()+")");
        }
        else {
            syncButton.setVisibility(View.GONE);
        }
    }

    /**
     * Reopens the saved Bluetooth printer when auto-connect is on, nothing is connected and an
     * address is stored. A failed open closes the printer and turns auto-connect off, so later
     * resumes stop retrying until the user picks a printer again. Devices for which
     * isDeviceMyPosWithPrinter() is true skip Bluetooth and only report success.
     */
    private void connectPrinter() {
        if (MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            // Returns before the menu refresh at the end of the method; the early Bluetooth
            // returns below do the same.
            return;
        } else {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // If the adapter is null, then Bluetooth is not supported
            if (mBluetoothAdapter == null) {
                return;
            }

            // Bluetooth is turned off
            if (!mBluetoothAdapter.isEnabled()) {
                return;
            }

            // preferencesGetPrinterAddress() must not return null here, since length() is called
            // on it. An empty string means no printer has been chosen.
            if (MainApplication.getInstance().getDiData().preferencesGetAutoConnectPrinter() && Printer.isNotConnected() && MainApplication.getInstance().getDiData().preferencesGetPrinterAddress().length() > 0) {
                try {
                    // openPrinter returns false when it cannot connect to the stored address.
                    if (!Printer.openPrinter(MainApplication.getInstance().getDiData().preferencesGetPrinterAddress())) {
                        Printer.closePrinter();
                        MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
                        return;
                    }
                    else {
                        Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
                        MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any exception while opening also turns auto-connect off.
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
                }
            }
        }
        // Refreshes the menu so that items depending on the printer state are recomputed.
        invalidateOptionsMenu();
    }

    /**
     * Closes the printer connection whenever this activity is destroyed, including when logout
     * finishes it.
     */
    public void onDestroy() {
        Printer.closePrinter();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tables, menu);
        return true;
    }

    /**
     * Reuses menu_tables and hides or disables the items meant for other screens. Closures, user
     * switching, refresh, the network-state item and logout stay available.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // HIDE PRINTER, SORT AND LYONESS ITEMS, DISABLE DELETING ALL ORDERS
        menu.findItem(R.id.action_printer_connect).setVisible(false);
        menu.findItem(R.id.action_printer_disconnect).setVisible(false);
        menu.findItem(R.id.action_printer_test).setVisible(false);
        menu.findItem(R.id.action_delete_all_orders).setEnabled(false);
        menu.findItem(R.id.action_change_sort_color).setVisible(false);
        menu.findItem(R.id.action_change_sort_value).setVisible(false);
        menu.findItem(R.id.action_login_lyoness).setVisible(false);
        menu.findItem(R.id.action_logout_lyoness).setVisible(false);
        // Switching cash register is enabled only when there is more than one. The count comes
        // from the list loaded in onCreate.
        menu.findItem(R.id.action_change_cashregister).setEnabled(cashRegisters.size()>1);
        // SHOW CLOSURES, CHANGE USER, REFRESH, OFFLINE/ONLINE, LOGOUT
        menu.findItem(R.id.action_close_day).setVisible(true);
        // The user-closure item shows only when the shift-system flag is false.
        menu.findItem(R.id.action_close_user).setVisible(!MainApplication.getInstance().getDiData().preferencesGetIzmenaCheckBox());
        menu.findItem(R.id.action_stock_check).setVisible(false);
        menu.findItem(R.id.action_previews).setVisible(false);
        menu.findItem(R.id.action_taxi_on).setVisible(false);
        menu.findItem(R.id.action_taxi_off).setVisible(false);
        menu.findItem(R.id.action_change_user).setVisible(true);
        menu.findItem(R.id.action_refresh).setVisible(true);
        // Exactly one of these two items is visible, chosen by the current network state.
        menu.findItem(R.id.action_online).setVisible(MainApplication.getInstance().getDiData().isNetworkAvailable());
        menu.findItem(R.id.action_offline).setVisible(!MainApplication.getInstance().getDiData().isNetworkAvailable());
        menu.findItem(R.id.action_logout).setVisible(true);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        // Same effect as tapping the printer tile while disconnected: auto-connect is switched on,
        // then the picker opens.
        if (id == R.id.action_printer_connect) {
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        }
        // Finishes this screen and then opens LoginActivity, so the back button does not lead back
        // here.
        if (id == R.id.action_logout) {
            StartActivity.this.finish();
            startActivity(new Intent(StartActivity.this,LoginActivity.class));
            return true;
        }
        if (id == R.id.action_printer_disconnect) {
            Printer.closePrinter();
            invalidateOptionsMenu();
            return true;
        }
        else if (id == R.id.action_printer_test) {
            // The test print is skipped silently when no printer is connected.
            if (Printer.isNotConnected()) {
                return true;
            }
            Printer.printContent(StartActivity.this, "\r", "");
            return true;
        }
        else if (id == R.id.action_delete_all_orders) {
            MainApplication.getInstance().getDiData().deleteOrders(true);
            return true;
        }
        else if (id == R.id.action_change_sort_color) {
            MainApplication.getInstance().getDiData().preferencesSetSort("color");
            return true;
        }
        else if (id == R.id.action_change_sort_value) {
            MainApplication.getInstance().getDiData().preferencesSetSort("sort_order");
            return true;
        }
        else if (id == R.id.action_logout_lyoness) {
            MainApplication.getInstance().getDiData().preferencesSetLyonessPassword("");
            MainApplication.getInstance().getDiData().preferencesSetLyonessUsername("");
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_change_cashregister) {

            // Labels are built as ident - name in list order, so the clicked position indexes the
            // same list when the choice is stored.
            String[] array = new String[cashRegisters.size()];
            for (int i=0; i<cashRegisters.size(); i++)
                array[i] = cashRegisters.get(i).getIdent()+" - "+cashRegisters.get(i).getName();

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(StartActivity.this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(array, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int item) {
                    // SET NEW CHOSEN CASH REGISTER
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    // Id, ident and name are stored together.
                    // goToSelectLocationOrCashRegisterSelectWithOld later requires all three to
                    // match an entry in the register list.
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());
                }
            });
            builder.create().show();
            return true;
        } else if (id == R.id.action_close_day) {
            closeDay();
            return true;
        } else if (id == R.id.action_close_user) {
            closeUser();
            return true;
        } else if (id == R.id.action_stock_check) {
            stockCheck();
            return true;
        } else if (id == R.id.action_previews) {
            startActivity(new Intent(this, PreviewingActivity.class));
            return true;
        } else if (id == R.id.action_taxi_on) {
            MainApplication.getInstance().getDiData().preferencesSetTaxi(true);
            return true;
        } else if (id == R.id.action_taxi_off) {
            MainApplication.getInstance().getDiData().preferencesSetTaxi(false);
            return true;
        } else if (id == R.id.action_change_user) {
            // Device users are copied into an array for the list dialog. The click handler reads
            // the same list again by position, so the list must not change while the dialog is
            // open.
            String[] mStringArray = new String[MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().size()];
            mStringArray = MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().toArray(mStringArray);

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(StartActivity.this);
            builder.setTitle(MainApplication.getInstance().getDiData().preferencesGetUsername() + " - Izberite uporabnika");
            builder.setItems(mStringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int item) {
                    // The username is read from preferences at the clicked position and passed on
                    // to the login dialog.
                    String user = MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().get(item);
                    StartActivity.this.showChangeUserDialog(user);
                }
            });

            builder.create().show();
            return true;
        } else if (id == R.id.action_refresh) {
            // Full data refresh with the spinner shown. On success the paid-date check runs again.
            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
            MainApplication.getInstance().getWiWeb().refreshAll(this,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            findViewById(R.id.progress_circular).setVisibility(View.GONE);
                            if (msg.what == Constants.RESULT_OK) {
                                Toast.makeText(getApplicationContext(), "Uspešno osveženi podatki.", Toast.LENGTH_SHORT).show();
                                checkIfCustomerPaidAndClose();
                            } else {
                                Toast.makeText(getApplicationContext(), "Zgodila se je napaka. Preverite povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
            return true;
        } else if (id == R.id.action_online) {
            MainApplication.getInstance().getDiData().preferencesSetOffline(true);
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_offline) {
            MainApplication.getInstance().getDiData().preferencesSetOffline(false);
            invalidateOptionsMenu();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the day-closure report. Online, the server's report by date is fetched, its first
     * entry parsed into Closures, and its Base64 HTML ticket turned into text. Offline, Printer
     * builds the report from local data. Both paths end in the same text dialog with a print
     * button.
     */
    private void closeDay(){
        if (MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
            // Passes the text "null" for both extra arguments, not a Java null.
            MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_DATE.toString(), "null", "null", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                    if (message.what == Constants.RESULT_OK) {
                        Closures closures;
                        try {
                            // Only the first object of the returned array is used. A parse error
                            // ends the callback without showing anything.
                            closures = ModelFromJsonInterface.getClosures(((JSONArray)message.obj).getJSONObject(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }

                        View detailView;
                        TextView detail;
                        try {
                            LayoutInflater inflater = getLayoutInflater();
                            detailView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                            detail = detailView.findViewById(R.id.dlgText);
                        } catch (InflateException e) {
                            e.printStackTrace();
                            detailView = new TextView(StartActivity.this);
                            detail = (TextView)detailView;
                        }

                        // The ticket is Base64-encoded UTF-8 HTML. It is decoded and reduced to
                        // plain text, used both for display and for printing.
                        byte[] data = Base64.decode(closures.getPrinted_ticket(), Base64.DEFAULT);
                        String printedTicket = "";
                        try {
                            printedTicket = Printer.getStringFromHtml(new String(data, "UTF-8"));
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        detail.setText(printedTicket);

                        final String finalPrintText = printedTicket;
                        new android.app.AlertDialog.Builder(StartActivity.this)
                                .setCancelable(true)
                                .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            // Reconnects the printer saved in preferences before
                                            // printing, so the print does not depend on the
                                            // connection made at resume.
                                            Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                            Printer.printContent(StartActivity.this, finalPrintText, "");
                                        } catch (Exception e) {
                                            new android.app.AlertDialog.Builder(StartActivity.this)
                                                    .setMessage("Preverite če je tiskalnik priključen!")
                                                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                                    .show();
                                            e.printStackTrace();
                                        }
                                    }
                                })
                                .setView(detailView)
                                .show();
                    }
                    return false;
                }
            });
        }else {
            // Offline, the report is built locally from the data store, with no server call.
            String print = Printer.getOfflineClosureStringForPrint(getApplicationContext(), MainApplication.getInstance().getDiData());

            View detailView;
            TextView detail;
            try {
                LayoutInflater inflater = getLayoutInflater();
                detailView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                detail = detailView.findViewById(R.id.dlgText);
            } catch (InflateException e) {
                e.printStackTrace();
                detailView = new TextView(StartActivity.this);
                detail = (TextView)detailView;
            }
            detail.setText(print);

            final String finalPrintText = print;
            new android.app.AlertDialog.Builder(StartActivity.this)
                    .setCancelable(true)
                    .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                Printer.printContent(StartActivity.this, finalPrintText, "");
                            } catch (Exception e) {
                                new android.app.AlertDialog.Builder(StartActivity.this)
                                        .setMessage("Preverite če je tiskalnik priključen!")
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .show();
                                e.printStackTrace();
                            }
                        }
                    })
                    .setView(detailView)
                    .show();
        }
    }

    /**
     * Same flow as the online branch of closeDay, but the report is requested by user. It does not
     * check the network first.
     */
    private void closeUser(){
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_USER.toString(), "null", "null", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (message.what == Constants.RESULT_OK) {
                    Closures closures;
                    try {
                        closures = ModelFromJsonInterface.getClosures(((JSONArray)message.obj).getJSONObject(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }

                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        detailView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        detailView = new TextView(StartActivity.this);
                        detail = (TextView)detailView;
                    }

                    byte[] data = Base64.decode(closures.getPrinted_ticket(), Base64.DEFAULT);
                    String printedTicket = "";
                    try {
                        printedTicket = Printer.getStringFromHtml(new String(data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    detail.setText(printedTicket);

                    final String finalPrintText = printedTicket;
                    new android.app.AlertDialog.Builder(StartActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                        Printer.printContent(StartActivity.this, finalPrintText, "");
                                    } catch (Exception e) {
                                        new android.app.AlertDialog.Builder(StartActivity.this)
                                                .setMessage("Preverite če je tiskalnik priključen!")
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setView(detailView)
                            .show();
                }
                return false;
            }
        });
    }

    /**
     * Shows a login dialog for the chosen device user. The stored password is pre-filled, and the
     * username too unless the choice is Constants.OTHER_USER. Both the keyboard's done action and
     * the button start the login and close the dialog at once, before the server answers.
     */
    public void showChangeUserDialog(final String user) {
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_change_user_login);

        final EditText passwordText = d.findViewById(R.id.passwordAdmin);
        passwordText.setText(MainApplication.getInstance().getDiData().preferencesGetUserPasswordInDevice(user));
        final EditText usernameText = d.findViewById(R.id.usernameAdmin);
        final CheckBox cbRememberMe = d.findViewById(R.id.cbRememberMe);
        // For the other-user entry the username field stays empty, so a name can be typed.
        if (!user.equals(Constants.OTHER_USER))
            usernameText.setText(user);
        Button submitBtn = d.findViewById(R.id.btnLoginAdmin);
        passwordText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // The done action is handled and consumed; any other editor action returns
                    // false.
                    loginUser(usernameText.getText().toString(), passwordText.getText().toString(), cbRememberMe.isChecked());
                    d.dismiss();
                    return true;
                }
                return false;
            }
        });
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    loginUser(usernameText.getText().toString(), passwordText.getText().toString(), cbRememberMe.isChecked());
                } catch (Exception e){
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });
        d.show();
        // Keeps the keyboard hidden when the dialog first appears.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Requests an API token for the given credentials. On success it moves on to choosing a
     * location and cash register; on failure it shows a toast and stays on this screen.
     */
    private void loginUser(final String username, final String password, final boolean rememberMe) {

        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getApiTokenWithUsernameAndPassword(username, password, rememberMe, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (message.what==Constants.RESULT_OK) {
                    goToSelectLocationOrCashRegisterSelectWithOld();
                } else {
                    Toast.makeText(StartActivity.this, "Zgodila se je napaka pri vpisu. Preverite povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Offers a quick return to the previously selected location and cash register. The offer needs
     * a valid stored location index, more than one location or more than one register, and a
     * register in the list that matches the stored id, ident and name. In every other case, and on
     * any exception, it goes to the full selection.
     */
    private void goToSelectLocationOrCashRegisterSelectWithOld(){
        try {
            Integer selectedLocation = MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex();
            String cashRegisterId = MainApplication.getInstance().getDiData().preferencesGetCashRegisterId();
            String cashRegisterIdent = MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent();
            String cashRegisterName = MainApplication.getInstance().getDiData().preferencesGetCashRegisterName();
            boolean showOldLocationAndCashRegister = false;
            // The stored index must be non-null and lie within the current locations array.
            if (selectedLocation != null && MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > selectedLocation) {
                if (MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters().size() > 1 || MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1) {
                    // The loop does not stop at the first match; each matching register opens its
                    // own dialog.
                    for (CashRegister cashRegister : MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters()) {
                        if (cashRegister.getId().equals(cashRegisterId) && cashRegister.getIdent().equals(cashRegisterIdent) && cashRegister.getName().equals(cashRegisterName)) {
                            showOldLocationAndCashRegister = true;
                            new android.app.AlertDialog.Builder(StartActivity.this)
                                    .setTitle("Hitri vpis v blagajno")
                                    .setMessage("Želite izbrati predhodno izbrano blagajno?\n\n" + "LOKACIJA: " + MainApplication.getInstance().getDiData().preferencesGetLocationsNames()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()] + "\n\n" + "BLAGAJNA: " + cashRegisterIdent + " - " + cashRegisterName)
                                    .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                                // Yes keeps the stored choice and goes straight to
                                                // the data refresh.
                                                public void onClick(DialogInterface dialog, int id) {
                                                    dialog.cancel();
                                                    callApiForProductsAndTables();
                                                }
                                            })
                                    .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                            goToSelectLocationOrCashRegisterSelect();
                                        }
                                    })
                                    .show();

                        }
                    }
                }
            }
            // Also reached right after the dialog is shown. The flag is then true, so nothing more
            // happens until the user answers.
            if (!showOldLocationAndCashRegister) {
                goToSelectLocationOrCashRegisterSelect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            goToSelectLocationOrCashRegisterSelect();
        }
    }

    /**
     * Selects the location. A single location is chosen automatically; several are offered in a
     * list; none ends with a toast and no further step.
     */
    private void goToSelectLocationOrCashRegisterSelect(){
        if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length == 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            // With a single location, index 0 is stored before moving on to the register choice.
            MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(0);
            goToCashRegisterSelectOrNextScreen();
        } else if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1) {

            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            final String[] mStringArray = MainApplication.getInstance().getDiData().preferencesGetLocationsNames();

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(StartActivity.this);
            builder.setTitle("Izberite lokacijo");
            builder.setItems(mStringArray, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int item) {
                    // The clicked position is stored as the selected location index, which relies
                    // on the names array and the ids array sharing the same order.
                    MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(item);
                    goToCashRegisterSelectOrNextScreen();
                }
            });
            builder.create().show();
        } else {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo se dodajte kot uporabnik na vsaj eno lokacijo!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Selects the cash register. A single register is stored automatically; several are offered in
     * a list; none ends with a toast. Every successful path stores id, ident and name and then
     * refreshes all data.
     */
    private void goToCashRegisterSelectOrNextScreen(){
        MainApplication.getInstance().getDiData().isNetworkAvailable();
        // This local list hides the cashRegisters field, which keeps the list loaded in onCreate.
        final ArrayList<CashRegister> cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();
        if (cashRegisters.size() == 1){

            // SELECT THE ONLY CASH REGISTER
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(0).getId());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(0).getIdent());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(0).getName());

            callApiForProductsAndTables();

        } else if (cashRegisters.size() >= 1){

            // Reached only with two or more registers, because exactly one is handled above.
            String[] array = new String[cashRegisters.size()];
            for (int i=0; i<cashRegisters.size(); i++)
                array[i] = cashRegisters.get(i).getIdent()+" - "+cashRegisters.get(i).getName();

            android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(StartActivity.this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(array, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, final int item) {
                    // SET NEW CHOSEN CASH REGISTER
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());

                    callApiForProductsAndTables();
                }
            });
            builder.create().show();
        } else {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo nastavite eno blagajno!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Last step of the re-login chain: reloads all server data with the spinner shown, then reruns
     * the paid-date check. Its return value is ignored, so a blocking notice closes the screen
     * only through its own button.
     */
    private void callApiForProductsAndTables(){
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().refreshAll(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (message.what==Constants.RESULT_OK) {
                    checkIfCustomerPaidAndClose();
                } else {
                    Toast.makeText(getApplicationContext(), "Zgodila se je napaka pri pridobivanju podatkov.", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }

}
