/*
 * Shows the tables of the selected location in a two-column grid and opens GroupsActivity for a
 * tapped table, passing that table's open order or a new one. It also hosts an options menu for
 * printer, closure, stock, user and cash-register actions. Table and order lists come from
 * getDiData(), while network work goes through getWiWeb() calls that report back through
 * Handler.Callback objects, which then update the screen. onResume reloads the tables, rebuilds
 * the grid, starts a periodic refresh timer and tries to reconnect a Bluetooth printer; onPause
 * cancels the timer and onDestroy closes the printer. Changing user runs a chain of dialogs from
 * login through location and cash-register choice to a full data refresh that replaces this
 * activity.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import si.alteto.kobein.Adapters.TableAdapter;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Models.CashRegister;
import si.alteto.kobein.Models.Closures;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;
import si.alteto.kobein.Utils.DividerItemDecoration;
import si.alteto.kobein.Utils.Printer;

/**
 * The items field is shared by the grid adapter, the click and long-click handlers and the refresh
 * timer, and each of them indexes it by adapter position. It therefore has to be reassigned before
 * setupRecycler or adapter.setItems is called.
 */
public class TablesActivity extends AppCompatActivity {

    /**
     * Guards the automatic jump to the first table when the no-tables layout is shown. It is
     * cleared in onCreate and set by setupRecycler, so that jump happens at most once per activity
     * instance, even though onResume, the timer fallback and menu actions call setupRecycler
     * again.
     */
    private boolean goToTableDone = false;
    /**
     * Request codes for startActivityForResult. onActivityResult acts on
     * REQUEST_CONNECT_DEVICE_SECURE alone, so the Bluetooth-enable request sent from onCreate with
     * REQUEST_CONNECT_DEVICE_INSECURE gets no handling when it returns.
     */
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    /**
     * Static and public; onCreate sets it from BluetoothAdapter.getDefaultAdapter(), and it is
     * null on a device without Bluetooth. connectPrinter fetches its own adapter instead of
     * reading this field.
     */
    public static BluetoothAdapter myBluetoothAdapter;
    /**
     * Printer address last returned by DeviceListActivity. It is also written to preferences, and
     * that saved copy is what connectPrinter reads.
     */
    public String selectedBDAddress;

    // Timer for refresh
    private Timer timer = null;

    private int colorizerColor;
    private BroadcastReceiver broadcastReceiver;
    private LinearLayoutManager layoutManager;
    RecyclerView recyclerView;
    LinearLayout layoutNoTables;
    LinearLayout layoutTables;
    private TableAdapter adapter;
    Button noTablesButton;
    Button ordersButton;

    /**
     * Tables shown in the grid, read from selectAllTables(). It is reassigned in onResume, in the
     * timer callback and after all orders are deleted.
     */
    private List<Table> items;
    /**
     * Re-read from selectAllOrders() at each table selection, so matching against the tapped
     * table's id uses current data.
     */
    private ArrayList<Order> orders;
    /**
     * Loaded once in onCreate. onPrepareOptionsMenu uses its size to enable register switching,
     * and the switch dialog indexes it by the chosen row.
     */
    private ArrayList<CashRegister> cashRegisters;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tables);

        // The bar gets a dark background, an up arrow and an icon, with an empty title.
        // getSupportActionBar() is used without a null check, so the activity theme has to supply
        // an action bar.
        ActionBar abar = getSupportActionBar();
        ColorDrawable background = new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark));
        abar.setBackgroundDrawable(background);
        abar.setDisplayHomeAsUpEnabled(true);
        abar.setDisplayShowHomeEnabled(true);
        abar.setIcon(R.drawable.kobein_white_small);
        abar.setTitle("");

        recyclerView = findViewById(R.id.tableList);
        ordersButton = findViewById(R.id.ordersButton);
        layoutNoTables = findViewById(R.id.no_tables_view);
        layoutTables = findViewById(R.id.tables_view);
        noTablesButton = findViewById(R.id.btnNoTables);

        // A missing adapter only produces a toast and the activity keeps working. connectPrinter
        // later returns early on the same condition, unless the device reports a built-in printer.
        myBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (myBluetoothAdapter == null) {
            Toast.makeText(this, "Did not find the Bluetooth adapter", Toast.LENGTH_LONG).show();
        }
        // When Bluetooth is off, the system enable prompt is started. Any exception from launching
        // it is printed and ignored, so onCreate still finishes.
        if (myBluetoothAdapter != null && !myBluetoothAdapter.isEnabled()) {
            Intent enableBT = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            try {
                startActivityForResult(enableBT, REQUEST_CONNECT_DEVICE_INSECURE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();

        // In the no-tables layout, this button opens position 0 of items, which is the single
        // entry that setupRecycler treats as the no-tables case.
        noTablesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectTableAndCheckForOrder(0);
            }
        });

        // Opens PrinterActivity without expecting a result back.
        ordersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(TablesActivity.this, PrinterActivity.class);
                TablesActivity.this.startActivity(intent);
            }
        });

        goToTableDone = false;
    }

    @Override
    public void onResume() {
        // items is reloaded before setupRecycler because setupRecycler builds the adapter from it.
        // The timer is restarted here because onPause cancels it. invalidateOptionsMenu makes
        // onPrepareOptionsMenu re-read the network state and the register count.
        super.onResume();
        setupTimerForRefresh();
        items = MainApplication.getInstance().getDiData().selectAllTables();
        setupRecycler();
        connectPrinter();
        invalidateOptionsMenu();
    }

    // Set Timer for refreshing data
    private void setupTimerForRefresh() {
        // Both settings are looked up for the location id at the selected location index. A timer
        // is scheduled only when table sync is on and the interval is positive; otherwise nothing
        // is scheduled and any existing timer is left as it is.
        if (MainApplication.getInstance().getDiData().preferencesGetSyncTables(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]) && MainApplication.getInstance().getDiData().preferencesGetSyncMillis(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]) > 0) {

            // Cancelling first keeps a repeated onResume from leaving an older timer running next
            // to the new one.
            if (timer != null) {
                timer.cancel();
            }
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                @Override
                public void run() {
                    // Each tick asks getWiWeb() for the orders on tables. When its callback fires,
                    // the tables are re-read from getDiData() and pushed into the existing
                    // adapter.
                    MainApplication.getInstance().getWiWeb().getOrdersOnTables(null, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            items = MainApplication.getInstance().getDiData().selectAllTables();
                            // If setItems throws, the grid is rebuilt with setupRecycler instead.
                            // A failure there is printed as well, and the callback returns false
                            // in every case.
                            try {
                                adapter.setItems(items);
                            } catch (Exception e) {
                                try {
                                    setupRecycler();
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                                e.printStackTrace();
                            }
                            return false;
                        }
                    });
                }
            };
            // The same interval serves as the first delay and as the period. With 30000 ms, the
            // first refresh runs 30 s after onResume and then every 30 s until the timer is
            // cancelled.
            timer.schedule(timerTask, MainApplication.getInstance().getDiData().preferencesGetSyncMillis(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]), MainApplication.getInstance().getDiData().preferencesGetSyncMillis(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]));
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the timer here keeps background refreshes from running while the activity is
        // not in the foreground; onResume schedules a new one.
        stopTimerForRefresh();
    }

    /**
     * Does nothing when no timer exists, so onPause may call it repeatedly.
     */
    private void stopTimerForRefresh() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Chooses between the no-tables and tables layouts, then builds a fresh TableAdapter over
     * items with rename and open handlers. It is called from onResume, from the timer fallback and
     * after a refresh or deletion.
     */
    private void setupRecycler() {

        // A null list or a list of exactly one table counts as no tables. In that case the button
        // layout is shown and, the first time, the table at position 0 is opened straight away.
        // Two or more tables show the grid.
        if (items == null || items.size() == 1) {
            layoutNoTables.setVisibility(View.VISIBLE);
            layoutTables.setVisibility(View.GONE);
            if (!goToTableDone) {
                selectTableAndCheckForOrder(0);
            }
            goToTableDone = true;
        } else {
            layoutNoTables.setVisibility(View.GONE);
            layoutTables.setVisibility(View.VISIBLE);
        }
        // A new two-column vertical grid manager replaces the previous one on each call.
        GridLayoutManager manager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);

        adapter = new TableAdapter(items, this, MainApplication.getInstance().getDiData());
        // Long-pressing a tile opens a dialog with a text field for renaming it. The new name is
        // stored only as a preference; the Table object itself is not changed.
        adapter.setOnItemLongClickListener(new TableAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, final int position) {
                AlertDialog.Builder alert = new AlertDialog.Builder(TablesActivity.this);
                final EditText edittext = new EditText(TablesActivity.this);

                alert.setTitle("Spremeni naziv mize");
                alert.setView(edittext);

                alert.setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                        String newNameOfTheTable = edittext.getText().toString();
                        Table table = items.get(position);
                        // The preference key combines preferencesGetUserId(), the table id and the
                        // table name with +, which ties the custom name to the user and the table.
                        // notifyItemChanged(position) redraws only the tile at that position.
                        MainApplication.getInstance().getDiData().preferencesSetCustomTableName(MainApplication.getInstance().getDiData().preferencesGetUserId() + table.getId() + table.getName(), newNameOfTheTable);
                        adapter.notifyItemChanged(position);
                    }
                });

                // Cancel does nothing beyond the dialog's own dismissal.
                alert.setNegativeButton("Prekliči",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        });

                alert.show();

            }
        });

        // A tap opens the tapped table through the same path the no-tables button uses.
        adapter.setOnItemClickListener(new TableAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View view, int position) {
                selectTableAndCheckForOrder(position);
            }
        });
        recyclerView.setAdapter(adapter);
        // The count check stops repeated setupRecycler calls from adding another divider
        // decoration to the same RecyclerView each time.
        if (recyclerView.getItemDecorationCount() == 0) recyclerView.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
    }

    /**
     * Looks for an existing order whose table id equals that of the table at position. On a match
     * it opens GroupsActivity with the table name, the table id and that order's id. Without a
     * match, a new order id is made from System.currentTimeMillis(). Example: tapping table 7
     * while the orders hold tables 3 and 7 passes the order for table 7; with no orders the loop
     * is skipped and a fresh id is sent.
     */
    private void selectTableAndCheckForOrder(int position) {
        orders = MainApplication.getInstance().getDiData().selectAllOrders();
        boolean orderTableExists = false;
        for (int i = 0; i < orders.size(); i++) {
            // Logs both ids for every order checked, before the comparison inside the try.
            Log.i("##########", " " + orders.get(i).getTable().getId());
            Log.i("##########", " " + items.get(position).getId());
            Log.i("##########", " ----------------");

            try {
                if (orders.get(i).getTable().getId().equals(items.get(position).getId())) {
                    Intent groupIntent = new Intent(TablesActivity.this, GroupsActivity.class);
                    groupIntent.putExtra("table", orders.get(i).getTable().getName());
                    groupIntent.putExtra("table_id", orders.get(i).getTable().getId());
                    groupIntent.putExtra("order_id", orders.get(i).getId());
                    startActivity(groupIntent);
                    orderTableExists = true;
                    break;
                }
            } catch (Exception e) {
                // Any exception thrown inside the try ends the search at once. The tapped table is
                // then opened with a new time-based order id and the method returns, so later
                // orders are not checked.
                Intent groupIntent = new Intent(TablesActivity.this, GroupsActivity.class);
                groupIntent.putExtra("table", items.get(position).getName());
                groupIntent.putExtra("table_id", items.get(position).getId());
                groupIntent.putExtra("order_id", System.currentTimeMillis());
                startActivity(groupIntent);
                return;
            }
        }

        // Reached when no order matched, including when the order list is empty.
        if (!orderTableExists) {
            Intent groupIntent = new Intent(TablesActivity.this, GroupsActivity.class);
            groupIntent.putExtra("table", items.get(position).getName());
            groupIntent.putExtra("table_id", items.get(position).getId());
            groupIntent.putExtra("order_id", System.currentTimeMillis());
            startActivity(groupIntent);
        }
    }

    //POSBluetooth
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only the device picker result. On RESULT_OK the current printer connection is
        // closed, the chosen address is read and saved, and connectPrinter connects to it. Other
        // request codes and cancelled picks fall through with no effect.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == RESULT_OK) {
                    Printer.closePrinter();
                    // getExtras() is used without a null check, so the picker has to return an
                    // intent carrying EXTRA_DEVICE_ADDRESS whenever it reports RESULT_OK.
                    selectedBDAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);

                    MainApplication.getInstance().getDiData().preferencesSetPrinterAddress(selectedBDAddress);

                    connectPrinter();
                }
                break;
        }
    }

    /**
     * Shows a custom dialog with username and password fields. Pressing the keyboard's Done action
     * on the password field, or the login button, calls loginLyoness and then dismisses the
     * dialog.
     */
    public void showLyonessLoginDialog() {
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_lyoness_login);
        final EditText passwordLyoness = d.findViewById(R.id.passwordLyoness);
        final EditText usernameLyoness = d.findViewById(R.id.usernameLyoness);
        Button btnLogin = d.findViewById(R.id.btnLoginLyoness);

        passwordLyoness.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // Despite its name, onEditorAction's second parameter carries the IME action id,
                // which is why it is compared with IME_ACTION_DONE. Other actions return false and
                // are left to the default handling.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    loginLyoness(usernameLyoness, passwordLyoness);
                    d.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the Done path, the button path catches and prints exceptions from
                // loginLyoness and still dismisses the dialog.
                try {
                    loginLyoness(usernameLyoness, passwordLyoness);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });

        d.show();
        // Set after show() so the soft keyboard stays hidden when the dialog appears.
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Starts WebLyonessActivity with the typed username and password, plus empty customer id,
     * amount and invoice number extras. Both credentials are written to preferences before the
     * activity starts.
     */
    private void loginLyoness(EditText usernameLyoness, EditText passwordLyoness) {
        Intent intent = new Intent(TablesActivity.this, WebLyonessActivity.class);
        intent.putExtra("username", usernameLyoness.getText().toString());
        intent.putExtra("password", passwordLyoness.getText().toString());
        intent.putExtra("customer_id", "");
        intent.putExtra("amount", "");
        intent.putExtra("invoice_number", "");
        MainApplication.getInstance().getDiData().preferencesSetLyonessUsername(usernameLyoness.getText().toString());
        MainApplication.getInstance().getDiData().preferencesSetLyonessPassword(passwordLyoness.getText().toString());
        startActivity(intent);
    }

    /**
     * Fetches stock through getWiWeb(), turns the returned JSON array into a fixed-width text
     * report and shows it in a dialog with a print button. The spinner is shown before the request
     * and hidden as soon as the callback runs, whatever the result.
     */
    private void stockCheck() {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getStock(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                // Any result other than Constants.RESULT_OK only hides the spinner and shows
                // nothing.
                if (msg.what == Constants.RESULT_OK) {

                    // The report starts with the configured header, followed by a dated title
                    // between rule lines. The date is formatted as dd.MM.yyyy HH:mm in the default
                    // time zone.
                    String finalPrintText = "";
                    finalPrintText += MainApplication.getInstance().getDiData().preferencesGetHeader() + "\n\r";
                    Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    System.out.println(sdf.format(cal.getTime()));
                    finalPrintText += "----------------------------------------\n";
                    finalPrintText += "ZALOGA NA DAN: " + sdf.format(cal.getTime()) + "\n";
                    finalPrintText += "----------------------------------------\n";

                    DecimalFormat df = new DecimalFormat("#0.00");
                    try {
                        JSONArray jsonArray = (JSONArray) msg.obj;
                        // Each element needs an ident and a suma holding a numeric string. A
                        // missing key or an unparsable number jumps to the catch, which drops the
                        // whole report without showing a dialog.
                        for (int i = 0; i < jsonArray.length(); i++) {

                            String productName = jsonArray.getJSONObject(i).getString("ident");
                            // Amounts get two decimals and are right-aligned in 10 columns; names
                            // are cut to 30 characters or padded on the right to 30. Each row is
                            // therefore 40 characters unless an amount is wider than 10, which
                            // widens that row. Example: ident Kava with suma 12.5 becomes Kava, 26
                            // spaces, five spaces, then 12.50. DecimalFormat follows the default
                            // locale, so the decimal separator may be a comma.
                            String amount = String.format("%1$10s", df.format(Double.parseDouble(jsonArray.getJSONObject(i).getString("suma"))));
                            if (productName.length() > 30) {
                                productName = productName.substring(0, 30);
                            } else {
                                productName = String.format("%1$-30s", productName);
                            }
                            finalPrintText += productName + amount + "\n";

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    finalPrintText += "----------------------------------------\n";
                    finalPrintText += "\n";
                    finalPrintText += "\n";

                    LayoutInflater li = null;
                    View vi = null;
                    TextView dlgTextView = null;

                    // Initialize UI for dialog
                    try {
                        // If inflating dialog_invoice throws InflateException, a bare TextView
                        // becomes both the text target and the dialog view, so the report is still
                        // shown.
                        li = getLayoutInflater();
                        // With a non-null root, LayoutInflater.inflate(int, ViewGroup) attaches
                        // the new layout to that root and returns the root. With a null root, for
                        // example when the screen has no dlgView, it returns the new view
                        // unattached.
                        vi = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        dlgTextView = vi.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        dlgTextView = new TextView(TablesActivity.this);
                        vi = dlgTextView;
                    }

                    dlgTextView.setText(finalPrintText);
                    // Copied to a final local so the print button's listener can capture it.
                    final String textToPrint = finalPrintText;
                    // The positive button only closes the dialog. The neutral button sends the
                    // text to Printer.printContent with an empty second argument, and any
                    // exception there opens an alert asking the user to check the printer
                    // connection.
                    new AlertDialog.Builder(TablesActivity.this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {

                                Printer.printContent(TablesActivity.this, textToPrint, "");

                            } catch (Exception e) {
                                new AlertDialog.Builder(TablesActivity.this)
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
                    }).setView(vi).show();
                }

                return false;
            }
        });
    }

    /**
     * Requests closures of type TYPE_CLOSURE_BY_DATE, passing the literal string "null" as the two
     * other arguments. It takes the first object of the returned array and shows its printed
     * ticket as text, with a print button.
     */
    private void closeDay() {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_DATE.toString(), "null", "null", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                // Any result other than Constants.RESULT_OK only hides the spinner.
                if (msg.what == Constants.RESULT_OK) {
                    Closures closures = null;
                    try {
                        // An empty array or a malformed object throws JSONException here, which
                        // ends the callback without a dialog; the spinner has already been hidden.
                        closures = ModelFromJsonInterface.getClosures(((JSONArray) msg.obj).getJSONObject(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    LayoutInflater li = null;
                    View vi = null;
                    TextView dlgTextView = null;

                    // Initialize UI for dialog
                    try {
                        li = getLayoutInflater();
                        vi = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        dlgTextView = vi.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        dlgTextView = new TextView(TablesActivity.this);
                        vi = dlgTextView;
                    }

                    // The ticket arrives Base64-encoded. It is decoded to bytes, read as UTF-8
                    // HTML and converted to plain text by Printer.getStringFromHtml. UTF-8 is a
                    // charset every Java platform has to support, so the encoding catch is not
                    // expected to run.
                    byte[] data = Base64.decode(closures.getPrinted_ticket(), Base64.DEFAULT);
                    String finalPrintText = "";

                    try {
                        finalPrintText = Printer.getStringFromHtml(new String(data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    dlgTextView.setText(finalPrintText);
                    final String textToPrint = finalPrintText;
                    // Same buttons as the stock dialog: the positive button closes, the neutral
                    // one prints, and a printing exception shows the printer-check alert.
                    new AlertDialog.Builder(TablesActivity.this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {

                                Printer.printContent(TablesActivity.this, textToPrint, "");

                            } catch (Exception e) {
                                new AlertDialog.Builder(TablesActivity.this)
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
                    }).setView(vi).show();
                }

                return false;
            }
        });
    }

    /**
     * Same flow as closeDay except that it requests TYPE_CLOSURE_BY_USER. Parsing, Base64
     * decoding, the dialog and printing are identical, so an edit to one of the two usually has to
     * be repeated in the other.
     */
    private void closeUser() {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_USER.toString(), "null", "null", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (msg.what == Constants.RESULT_OK) {
                    Closures closures = null;
                    try {
                        // As in closeDay, an empty or malformed array ends the callback before any
                        // dialog is shown.
                        closures = ModelFromJsonInterface.getClosures(((JSONArray) msg.obj).getJSONObject(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    LayoutInflater li = null;
                    View vi = null;
                    TextView dlgTextView = null;

                    // Initialize UI for dialog
                    try {
                        li = getLayoutInflater();
                        vi = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        dlgTextView = vi.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        dlgTextView = new TextView(TablesActivity.this);
                        vi = dlgTextView;
                    }

                    // Decoded and converted exactly as in closeDay; if the conversion fails, the
                    // dialog shows an empty string.
                    byte[] data = Base64.decode(closures.getPrinted_ticket(), Base64.DEFAULT);
                    String finalPrintText = "";

                    try {
                        finalPrintText = Printer.getStringFromHtml(new String(data, "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }

                    dlgTextView.setText(finalPrintText);
                    final String textToPrint = finalPrintText;
                    new AlertDialog.Builder(TablesActivity.this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {

                                Printer.printContent(TablesActivity.this, textToPrint, "");

                            } catch (Exception e) {
                                new AlertDialog.Builder(TablesActivity.this)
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
                    }).setView(vi).show();
                }

                return false;
            }
        });
    }

    //PosBluetooth

    private void connectPrinter() {
        // When isDeviceMyPosWithPrinter() returns true, the method reports success with the saved
        // address and turns auto-connect on, without touching Bluetooth or refreshing the menu.
        if (MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            return;
        }
        // With no adapter, or with Bluetooth off, the method returns at once and also skips the
        // menu refresh at the end.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            return;
        }
        if (!bluetoothAdapter.isEnabled()) {
            return;
        }
        // A Bluetooth connection is attempted only when auto-connect is on, no printer is
        // connected and a saved address exists; otherwise execution falls through to the menu
        // refresh. Success keeps auto-connect on. Failure closes the printer, puts the failure
        // string in the title and turns auto-connect off, so later onResume calls do not retry. An
        // exception also turns it off but still reaches the menu refresh.
        if (MainApplication.getInstance().getDiData().preferencesGetAutoConnectPrinter() && Printer.isNotConnected() && MainApplication.getInstance().getDiData().preferencesGetPrinterAddress().length() > 0) {
            try {
                if (Printer.openPrinter(MainApplication.getInstance().getDiData().preferencesGetPrinterAddress())) {
                    Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
                } else {
                    Printer.closePrinter();
                    setTitle(R.string.bluetooth_connect_fail);
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    protected void onDestroy() {
        // Releases the printer connection when the activity is destroyed.
        Printer.closePrinter();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tables, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs after each invalidateOptionsMenu call. The printer, sorting, login, stock, preview,
        // taxi and logout items are hidden and delete-all is disabled, so their branches in
        // onOptionsItemSelected are reached only if these settings change.
        MenuItem printerConnect = menu.findItem(R.id.action_printer_connect);
        printerConnect.setVisible(false);
        MenuItem printerDisconnect = menu.findItem(R.id.action_printer_disconnect);
        printerDisconnect.setVisible(false);
        MenuItem printerTest = menu.findItem(R.id.action_printer_test);
        printerTest.setVisible(false);
        MenuItem actionDelete = menu.findItem(R.id.action_delete_all_orders);
        actionDelete.setEnabled(false);
        MenuItem actionChangeSortColor = menu.findItem(R.id.action_change_sort_color);
        actionChangeSortColor.setVisible(false);
        MenuItem actionChangeSortValue = menu.findItem(R.id.action_change_sort_value);
        actionChangeSortValue.setVisible(false);
        MenuItem actionLoginLyoness = menu.findItem(R.id.action_login_lyoness);
        actionLoginLyoness.setVisible(false);
        MenuItem actionLogoutLyoness = menu.findItem(R.id.action_logout_lyoness);
        actionLogoutLyoness.setVisible(false);
        MenuItem actionChangeCashRegister = menu.findItem(R.id.action_change_cashregister);
        // Switching registers is enabled only when onCreate loaded more than one register.
        actionChangeCashRegister.setEnabled(cashRegisters.size() > 1);

        MenuItem actionCloseDay = menu.findItem(R.id.action_close_day);
        actionCloseDay.setVisible(true);

        MenuItem actionCloseUser = menu.findItem(R.id.action_close_user);
        // The per-user closure item is hidden while preferencesGetIzmenaCheckBox() returns true.
        actionCloseUser.setVisible(!MainApplication.getInstance().getDiData().preferencesGetIzmenaCheckBox());

        MenuItem actionStockCheck = menu.findItem(R.id.action_stock_check);
        actionStockCheck.setVisible(false);

        MenuItem actionPreviews = menu.findItem(R.id.action_previews);
        actionPreviews.setVisible(false);

        MenuItem actionTaxiOn = menu.findItem(R.id.action_taxi_on);
        actionTaxiOn.setVisible(false);
        MenuItem actionTaxiOff = menu.findItem(R.id.action_taxi_off);
        actionTaxiOff.setVisible(false);

        MenuItem actionChangeUser = menu.findItem(R.id.action_change_user);
        actionChangeUser.setVisible(true);

        MenuItem actionRefresh = menu.findItem(R.id.action_refresh);
        actionRefresh.setVisible(true);

        MenuItem action_online = menu.findItem(R.id.action_online);
        // Exactly one of the online and offline items is visible, chosen by isNetworkAvailable()
        // each time the menu is prepared.
        action_online.setVisible(MainApplication.getInstance().getDiData().isNetworkAvailable());

        MenuItem action_offline = menu.findItem(R.id.action_offline);
        action_offline.setVisible(!MainApplication.getInstance().getDiData().isNetworkAvailable());

        MenuItem action_logout = menu.findItem(R.id.action_logout);
        action_logout.setVisible(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches by item id. Each handled item returns true, and unknown ids go to the
        // superclass.
        int id = item.getItemId();
        // Turns auto-connect on before opening the device picker, so that connectPrinter, called
        // from onActivityResult, actually tries the chosen address.
        if (id == R.id.action_printer_connect) {
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        } else if (id == R.id.action_printer_disconnect) {
            Printer.closePrinter();
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_printer_test) {
            // The test print sends a lone carriage return, and it is skipped when no printer is
            // connected.
            if (Printer.isNotConnected()) {
                return true;
            }
            String printContent = "\r";
            Printer.printContent(this, printContent, "");
            return true;
        } else if (id == R.id.action_delete_all_orders) {
            // After the deletion, orders and tables are re-read and the grid is rebuilt so it
            // reflects the deletion.
            MainApplication.getInstance().getDiData().deleteOrders(true);
            orders = MainApplication.getInstance().getDiData().selectAllOrders();
            items = MainApplication.getInstance().getDiData().selectAllTables();
            setupRecycler();
            return true;
        } else if (id == R.id.action_change_sort_color) {
            // The sort choice is only stored; neither sort branch rebuilds the grid.
            MainApplication.getInstance().getDiData().preferencesSetSort("color");
            return true;
        } else if (id == R.id.action_change_sort_value) {
            MainApplication.getInstance().getDiData().preferencesSetSort("sort_order");
            return true;
        } else if (id == R.id.action_login_lyoness) {
            showLyonessLoginDialog();
            return true;
        } else if (id == R.id.action_logout_lyoness) {
            // Clears both stored credentials, then re-prepares the menu.
            MainApplication.getInstance().getDiData().preferencesSetLyonessPassword("");
            MainApplication.getInstance().getDiData().preferencesSetLyonessUsername("");
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_change_cashregister) {
            // Rows are shown as ident - name. The chosen row index maps straight back to
            // cashRegisters, and its id, ident and name are saved without reloading any data.
            String[] registerArray = new String[cashRegisters.size()];
            for (int i = 0; i < cashRegisters.size(); i++) {
                registerArray[i] = cashRegisters.get(i).getIdent() + " - " + cashRegisters.get(i).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(registerArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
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
            // Lists the users saved on this device under the current username.
            // preferencesGetUsersInDevice() is read again in the click handler, so the chosen
            // index matches only if that list has not changed in between.
            String[] array = new String[MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().size()];
            array = MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().toArray(array);
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(MainApplication.getInstance().getDiData().preferencesGetUsername() + " - Izberite uporabnika");
            builder.setItems(array, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    showChangeUserDialog(MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().get(item));
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (id == R.id.action_refresh) {

            // Shows the spinner and calls refreshAll. On RESULT_OK it rebuilds the grid with
            // setupRecycler from the current items field; any other result shows an error toast.
            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
            MainApplication.getInstance().getWiWeb().refreshAll(this, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                    if (msg.what == Constants.RESULT_OK) {
                        Toast.makeText(getApplicationContext(), "Uspešno osveženi podatki.", Toast.LENGTH_SHORT).show();
                        setupRecycler();
                    } else {
                        Toast.makeText(getApplicationContext(), "Zgodila se je napaka. Preverite povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                    }
                    return false;
                }
            });
            return true;
        } else if (id == android.R.id.home) {
            // The up arrow in the action bar behaves like the back key.
            onBackPressed();
            return true;
        } else if (id == R.id.action_online) {
            // The online item sets the offline preference to true and the offline item sets it to
            // false; the menu is then re-prepared.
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
     * Prefills the password saved on the device for this username. The username field is filled
     * too, unless the name is Constants.OTHER_USER, which leaves it empty for another account to
     * be typed. Done on the password field, or the login button, calls loginUser with the
     * remember-me state and dismisses the dialog.
     */
    public void showChangeUserDialog(String username) {
        final Dialog d = new Dialog(this);
        d.setContentView(R.layout.dialog_change_user_login);
        final EditText passwordText = d.findViewById(R.id.passwordAdmin);

        passwordText.setText(MainApplication.getInstance().getDiData().preferencesGetUserPasswordInDevice(username));
        final EditText usernameText = d.findViewById(R.id.usernameAdmin);
        final CheckBox cbRememberMe = d.findViewById(R.id.cbRememberMe);

        if (!username.equals(Constants.OTHER_USER))
            usernameText.setText(username);

        Button btnLogin = d.findViewById(R.id.btnLoginAdmin);

        passwordText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int keyCode, KeyEvent event) {
                boolean handled = false;
                // As in the other login dialog, the keyCode parameter holds the IME action id.
                if (keyCode == EditorInfo.IME_ACTION_DONE) {
                    loginUser(usernameText.getText().toString(), passwordText.getText().toString(), cbRememberMe.isChecked());
                    d.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    loginUser(usernameText.getText().toString(), passwordText.getText().toString(), cbRememberMe.isChecked());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });

        d.show();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void loginUser(String username, String password, boolean rememberMe) {

        // The spinner stays visible until the token callback arrives.
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

        // Requests an API token with the given credentials and remember-me flag. The spinner is
        // hidden first in either outcome. RESULT_OK starts the location and register selection
        // chain; anything else shows a login error toast.
        MainApplication.getInstance().getWiWeb().getApiTokenWithUsernameAndPassword(username, password, rememberMe, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (msg.what == Constants.RESULT_OK) {
                    goToSelectLocationOrCashRegisterSelectWithOld();
                } else {
                    Toast.makeText(TablesActivity.this, "Zgodila se je napaka pri vpisu. Preverite povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    private void goToSelectLocationOrCashRegisterSelectWithOld() {
        // Check if was selected location and cash register before
        try {
            boolean wasCashRegister = false;
            // The shortcut is offered only when the saved location index lies within the locations
            // array and there is more than one register or more than one location. With a single
            // choice of each, the normal path selects them without asking.
            Integer wasLocationIndex = MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex();
            String wasCashRegisterId = MainApplication.getInstance().getDiData().preferencesGetCashRegisterId();
            String wasCashRegisterIdent = MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent();
            String wasCashRegisterName = MainApplication.getInstance().getDiData().preferencesGetCashRegisterName();

            if (wasLocationIndex != null && MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > wasLocationIndex && (MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters().size() > 1 || MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1)) {

                // A register counts as the previous one only when its id, ident and name all equal
                // the saved values. Answering yes refreshes data with that selection kept;
                // answering no runs the full selection.
                for (CashRegister register : MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters()) {
                    if (register.getId().equals(wasCashRegisterId) && register.getIdent().equals(wasCashRegisterIdent) && register.getName().equals(wasCashRegisterName)) {

                        wasCashRegister = true;

                        new AlertDialog.Builder(this).setTitle("Hitri vpis v blagajno").setMessage("Želite izbrati predhodno izbrano blagajno?\n\nLOKACIJA: " + MainApplication.getInstance().getDiData().preferencesGetLocationsNames()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()] + "\n\nBLAGAJNA: " + wasCashRegisterIdent + " - " + wasCashRegisterName).setPositiveButton("Da", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The prompt is cancelled before moving on, so it does not stay
                                // open over the next dialog or screen.
                                dialog.cancel();
                                callApiForProductsAndTables();
                            }
                        }).setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                goToSelectLocationOrCashRegisterSelect();
                            }
                        }).show();
                    }
                }
            }
            // With no match, or when the checks above fail, the normal selection runs. Any
            // exception thrown in the try does the same.
            if (!wasCashRegister) {
                goToSelectLocationOrCashRegisterSelect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            goToSelectLocationOrCashRegisterSelect();
        }
    }

    private void goToSelectLocationOrCashRegisterSelect() {
        // With one location, index 0 is stored and register selection follows. With several, a
        // chooser stores the picked index before register selection. With none, a toast ends the
        // login.
        if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length == 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(0);
            goToCashRegisterSelectOrNextScreen();
        } else if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            String[] locationsArray = MainApplication.getInstance().getDiData().preferencesGetLocationsNames();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Izberite lokacijo");
            builder.setItems(locationsArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(item);
                    goToCashRegisterSelectOrNextScreen();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();
        } else {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo se dodajte kot uporabnik na vsaj eno lokacijo!", Toast.LENGTH_LONG).show();
        }
    }

    private void goToCashRegisterSelectOrNextScreen() {
        // When offline, register selection and the data refresh are skipped. A tablet opens
        // GroupsAndProductsSwipeActivity and a phone a new TablesActivity, and this activity is
        // not finished.
        if (!MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            if (Dimensions.isTablet(this)) {
                startActivity(new Intent(this, GroupsAndProductsSwipeActivity.class));
            } else {
                startActivity(new Intent(this, TablesActivity.class));
            }
            return;
        }

        // This local list hides the cashRegisters field, so the field keeps the list read in
        // onCreate.
        final ArrayList<CashRegister> cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();
        // A single register is stored directly. A larger list goes through a chooser; because size
        // 1 is handled first, the >= 1 test only ever sees two or more. An empty list shows a
        // toast.
        if (cashRegisters.size() == 1) {
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(0).getId());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(0).getIdent());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(0).getName());
            callApiForProductsAndTables();
        } else if (cashRegisters.size() >= 1) {
            String[] registerArray = new String[cashRegisters.size()];
            for (int i = 0; i < cashRegisters.size(); i++) {
                registerArray[i] = cashRegisters.get(i).getIdent() + " - " + cashRegisters.get(i).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(registerArray, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {

                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());

                    callApiForProductsAndTables();
                }
            });
            AlertDialog alert = builder.create();
            alert.show();

        } else {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo nastavite eno blagajno!", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Refreshes all data with refreshAll. On RESULT_OK this activity finishes, and a tablet opens
     * GroupsAndProductsSwipeActivity while a phone opens a new TablesActivity, which rebuilds
     * everything in onCreate and onResume for the selected location and register. On failure a
     * toast is shown and the current screen stays.
     */
    private void callApiForProductsAndTables() {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().refreshAll(this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (msg.what == Constants.RESULT_OK) {
                    if (Dimensions.isTablet(TablesActivity.this)) {
                        finish();
                        Intent groupsActivity = new Intent(TablesActivity.this, GroupsAndProductsSwipeActivity.class);
                        startActivity(groupsActivity);
                    } else {
                        finish();
                        Intent groupsActivity = new Intent(TablesActivity.this, TablesActivity.class);
                        startActivity(groupsActivity);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Zgodila se je napaka pri pridobivanju podatkov.", Toast.LENGTH_LONG).show();
                }
                return false;
            }
        });
    }
}
