/*
 * Shows a landscape preview screen with five tabbed lists (traffic, closures grouped by date, by
 * user and by Izmena, and locally stored offline orders) over a date range picked with two date
 * pickers. Each tab click or date change loads data, closures through the WiWeb service and
 * offline orders from DiData storage, while traffic is requested through WiWeb and then read back
 * from DiData. setupRecycler then rebuilds a PreviewAdapter over all five lists and tells it which
 * one to show. The field lastViewType is the shared state: setupRecycler writes it, and
 * refreshTables and the row click handler branch on it to decide what to reload and which detail
 * dialog to open. onResume calls refreshTables(true), so the first traffic load happens there,
 * after onCreate has wired every view.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.alteto.kobein.Adapters.PreviewAdapter;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Models.Closures;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Printer;

/**
 * Tapping a row opens a detail dialog with a print action, and traffic rows can also be cancelled
 * with a reason.
 */
public class PreviewingActivity extends AppCompatActivity {

    RecyclerView recyclerView;
    TextView trafficButton, closureByDateButton, closureByUserButton, closureByIzmenaButton, offlineOrderButton ;
    LinearLayout trafficHeader;
    Button addTraffic;
    TextView dateFromText, dateToText;
    /**
     * Rebuilt on every setupRecycler call, so refreshTables(false) can only notify it after at
     * least one setupRecycler has run.
     */
    private PreviewAdapter adapterPreview;
    /**
     * Stays null until refreshTables loads it from DiData; the onResume call after onCreate fills
     * it before the traffic view is first built.
     */
    private List<Traffic> itemsTraffic;
    /**
     * Start empty and are replaced with new lists only when a closures request returns RESULT_OK,
     * so a failed request keeps showing the previous rows.
     */
    private List<Closures> itemsClosuresByDate, itemsClosuresByUser, itemsClosuresByIzmena;
    /**
     * Offline orders read from DiData storage; unlike the other lists it is never fetched over the
     * network.
     */
    private List<Order> itemsOrder;
    private SimpleDateFormat dateFormatter;
    /**
     * Which of the Constants.TYPE_PREVIEW_* lists is on screen; refreshTables reloads that list
     * and the click handler opens the matching dialog, so it must match the type last passed to
     * the adapter.
     */
    private Integer lastViewType = Constants.TYPE_PREVIEW_TRAFFIC;
    /**
     * Both pickers start on today's date and, once a date is set, write it as yyyy-MM-dd into
     * their text view and trigger a full refresh of the current tab.
     */
    private DatePickerDialog fromDatePickerDialog;
    private DatePickerDialog toDatePickerDialog;
    /**
     * Static handle to the live activity so other code can reach it, for example to call
     * refreshTables; it is set in onCreate and cleared in onDestroy.
     */
    public static PreviewingActivity instance;

    /**
     * Wires views, the action bar, the date pickers and every tab button, then hides the closure
     * tabs according to stored preferences; no data is loaded here because onResume, which
     * follows, performs the first refresh.
     */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_previewing);
        // The screen is fixed to landscape; the tab row and the table header are laid out for the
        // wide orientation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        recyclerView = findViewById(R.id.itemsList);
        trafficButton = findViewById(R.id.trafficItems);
        closureByDateButton = findViewById(R.id.closuresByDayItems);
        closureByUserButton = findViewById(R.id.closuresByUserItems);
        closureByIzmenaButton = findViewById(R.id.closuresByIzmenaItems);
        offlineOrderButton = findViewById(R.id.offlineOrderItems);
        trafficHeader = findViewById(R.id.trafficHeader);
        addTraffic = findViewById(R.id.btnAddTraffic);
        dateFromText = findViewById(R.id.dateFromText);
        dateToText = findViewById(R.id.dateToText);
        // Published before any listener can fire, so code reaching the activity through instance
        // finds it as soon as it is created.
        instance = this;

        ActionBar bar = getSupportActionBar();
        // getSupportActionBar is used without a null check, so the activity's theme must provide
        // an action bar or this line throws.
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        // Shows the up arrow, which onOptionsItemSelected turns into a back press.
        bar.setDisplayHomeAsUpEnabled(true);
        bar.setTitle("Pregled");

        // Empty lists rather than null so a PreviewAdapter built before any closures or offline
        // orders load has something to read.
        itemsClosuresByDate = new ArrayList<>();
        itemsClosuresByUser = new ArrayList<>();
        itemsClosuresByIzmena = new ArrayList<>();
        itemsOrder = new ArrayList<>();

        // The same yyyy-MM-dd pattern is used for the shown dates and for the strings sent to
        // getClosures and getTraffic, so the text views double as request parameters.
        dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        Calendar newCalendar = Calendar.getInstance();
        // Both ends of the range default to today, giving a one-day range on first load.
        dateToText.setText(dateFormatter.format(newCalendar.getTime()));
        dateFromText.setText(dateFormatter.format(newCalendar.getTime()));

        fromDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            // monthOfYear arrives zero-based, the same convention Calendar.set uses, so it is
            // passed through unchanged.
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                dateFromText.setText(dateFormatter.format(newDate.getTime()));
                // Reloads whichever tab is current with the new start date.
                refreshTables(true);
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // Mirrors the start picker but writes the end of the range.
        toDatePickerDialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {

            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                dateToText.setText(dateFormatter.format(newDate.getTime()));
                refreshTables(true);
            }

        },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        // The header row is visible from the start because traffic is the initial tab; every
        // branch in setupRecycler keeps it visible.
        trafficHeader.setVisibility(View.VISIBLE);
        lastViewType = Constants.TYPE_PREVIEW_TRAFFIC;
        addTraffic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        // Opening the pickers through the text views means the only way to change the range is via
        // the dialogs, which keeps the text in yyyy-MM-dd form.
        dateFromText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                fromDatePickerDialog.show();
            }
        });
        dateToText.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                toDatePickerDialog.show();
            }
        });
        // Loads closures grouped by date for the current range and switches to that tab once the
        // response arrives.
        closureByDateButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                // The loader stays visible until the callback below hides it, whatever the result.
                showLoader(true);
                // The grouping type is sent as the string form of the Constants value, together
                // with the from and to dates read from the text views.
                MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_DATE.toString(), dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        if (msg.what == Constants.RESULT_OK) {
                            // A fresh list replaces the old one, so rows from a previous range do
                            // not linger.
                            itemsClosuresByDate = new ArrayList<>();
                            JSONArray closuresArray = ((JSONArray) msg.obj);
                            // Entries that fail to parse are logged and skipped; for example a
                            // three-item array with one bad entry yields a two-row list.
                            for (int i = 0; i < closuresArray.length(); i++) {
                                try {
                                    itemsClosuresByDate.add(ModelFromJsonInterface.getClosures(closuresArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_DATE);
                        } else {
                            Toast.makeText(PreviewingActivity.this, "Napaka pri pridobivanju vsebine. Preverite podatkovno povezavo!", Toast.LENGTH_SHORT).show();
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_DATE);
                        }
                        return false;
                    }
                });
            }
        });
        // Same flow as the by-date tab, but requests the Izmena grouping and fills
        // itemsClosuresByIzmena.
        closureByIzmenaButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_IZMENA.toString(), dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        if (msg.what == Constants.RESULT_OK) {
                            itemsClosuresByIzmena = new ArrayList<>();
                            JSONArray closuresArray = ((JSONArray) msg.obj);
                            for (int i = 0; i < closuresArray.length(); i++) {
                                try {
                                    itemsClosuresByIzmena.add(ModelFromJsonInterface.getClosures(closuresArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA);
                        } else {
                            Toast.makeText(PreviewingActivity.this, "Napaka pripridobivanju vsebine. Preverite podatkovno povezavo!", Toast.LENGTH_SHORT).show();
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA);
                        }
                        return false;
                    }
                });
            }
        });
        // Same flow as the by-date tab, but requests the by-user grouping and fills
        // itemsClosuresByUser.
        closureByUserButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_USER.toString(), dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        if (msg.what == Constants.RESULT_OK) {
                            itemsClosuresByUser = new ArrayList<>();
                            JSONArray closuresArray = ((JSONArray) msg.obj);
                            for (int i = 0; i < closuresArray.length(); i++) {
                                try {
                                    itemsClosuresByUser.add(ModelFromJsonInterface.getClosures(closuresArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_USER);
                        } else {
                            Toast.makeText(PreviewingActivity.this, "Napaka pripridobivanju vsebine. Preverite podatkovno povezavo!", Toast.LENGTH_SHORT).show();
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_USER);
                        }
                        return false;
                    }
                });
            }
        });
        // Traffic is requested once here; when that call returns, refreshTables(true) runs with
        // the traffic type, which issues its own getTraffic request and reads the rows from
        // DiData.
        trafficButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getTraffic(dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        // The result in msg is not inspected; the list shown afterwards is
                        // whatever selectAllTraffic returns from local storage.
                        showLoader(false);
                        lastViewType = Constants.TYPE_PREVIEW_TRAFFIC;
                        refreshTables(true);
                        return false;
                    }
                });
            }
        });
        // Offline orders come straight from DiData without a network call or loader, so the tab
        // switches at once.
        offlineOrderButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                itemsOrder = MainApplication.getInstance().getDiData().selectAllOfflineOrders();
                setupRecycler(Constants.TYPE_PREVIEW_OFFLINE_ORDER);
            }
        });

        // The analytics preference decides whether the three closure tabs appear at all.
        if (MainApplication.getInstance().getDiData().preferencesGetShowAnalytics()) {
            closureByDateButton.setVisibility(View.VISIBLE);
            closureByIzmenaButton.setVisibility(View.VISIBLE);
            closureByUserButton.setVisibility(View.VISIBLE);
        } else {
            closureByDateButton.setVisibility(View.GONE);
            closureByIzmenaButton.setVisibility(View.GONE);
            closureByUserButton.setVisibility(View.GONE);
        }

        // Looks up the disabled-preview flag for the selected location by indexing the stored
        // location ids with the selected index; when that flag is false the closure tabs are
        // hidden even if analytics allowed them, so this check can only hide and never show.
        if (!MainApplication.getInstance().getDiData().preferencesGetDisabledPreview(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()])) {
            closureByDateButton.setVisibility(View.GONE);
            closureByIzmenaButton.setVisibility(View.GONE);
            closureByUserButton.setVisibility(View.GONE);
        }
    }
    /**
     * Handles the up arrow enabled in onCreate by acting as a back press; other items go to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Records the chosen type, highlights its tab, and installs a new PreviewAdapter that reads
     * from all five lists but displays only the chosen one.
     */
    private void setupRecycler(final Integer type)
    {
        // Written first so the tab highlighting below and the row click handler, which reads
        // lastViewType at click time, agree with the type passed to the adapter.
        lastViewType = type;

        // The chosen tab gets a white background and every other tab a transparent one; each
        // branch below follows the same pattern for its own tab.
        if (type == Constants.TYPE_PREVIEW_TRAFFIC) {
            trafficHeader.setVisibility(View.VISIBLE);
            trafficButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            closureByDateButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByIzmenaButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByUserButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            offlineOrderButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else
        if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_DATE){
            trafficHeader.setVisibility(View.VISIBLE);
            trafficButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByDateButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            closureByIzmenaButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByUserButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            offlineOrderButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else
        if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA){
            trafficHeader.setVisibility(View.VISIBLE);
            trafficButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByDateButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByUserButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByIzmenaButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            offlineOrderButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else
        if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_USER){
            trafficHeader.setVisibility(View.VISIBLE);
            trafficButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByDateButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByIzmenaButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByUserButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            offlineOrderButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        } else
        if (lastViewType == Constants.TYPE_PREVIEW_OFFLINE_ORDER){
            trafficHeader.setVisibility(View.VISIBLE);
            trafficButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByDateButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByIzmenaButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            closureByUserButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            offlineOrderButton.setBackgroundColor(getResources().getColor(android.R.color.white));
        }

        // A one-column vertical grid, so rows are laid out like a plain list.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // The adapter receives the current list references; because the fetch callbacks replace
        // the lists with new ArrayList objects instead of changing them in place, a new adapter
        // has to be built after each load.
        adapterPreview = new PreviewAdapter(itemsTraffic, itemsClosuresByDate, itemsClosuresByUser, itemsClosuresByIzmena, itemsOrder, this, MainApplication.getInstance().getDiData(), MainApplication.getInstance().getWiWeb());
        // Tells the adapter which of its five lists to render, using the same type stored in
        // lastViewType.
        adapterPreview.setType(type);
        adapterPreview.setOnItemClickListener(new PreviewAdapter.OnItemClickListener() {
            // position indexes the list that matches lastViewType; the branches below must read
            // the same list the adapter is rendering or the index would point at a different row.
            @Override public void onItemClick(View view, final int position)
            {
                if (lastViewType == Constants.TYPE_PREVIEW_TRAFFIC)
                {
                    // Each branch builds its detail view the same way: inflate dialog_invoice and
                    // use its dlgText view, or, if inflation throws, fall back to a bare TextView
                    // used as the whole dialog body.
                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater li = getLayoutInflater();
                        detailView = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    }catch (InflateException e)
                    {
                        e.printStackTrace();
                        detail = new TextView(PreviewingActivity.this);
                        detailView = detail;
                    }

                    // Set the text view.
                    detail.setText(itemsTraffic.get(position).getPrinted_ticket());

                    // Traffic dialog: OK closes it, the print button asks the server for the
                    // ticket and prints it, and the cancel button opens a second dialog asking for
                    // a reason.
                    new AlertDialog.Builder(PreviewingActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // The traffic print goes through the server first; the loader
                                    // covers that request.
                                    showLoader(true);
                                    // The row's id is sent to printTraffic, and the printable text
                                    // is taken from the response rather than from the locally
                                    // shown ticket.
                                    MainApplication.getInstance().getWiWeb().printTraffic(itemsTraffic.get(position).getId(), new Handler.Callback() {
                                        @Override
                                        public boolean handleMessage(Message msg) {
                                            showLoader(false);
                                            try {
                                                // Connects to the last used printer before printing;
                                                // any exception from connecting, from reading the
                                                // "ticket" field, or from printing lands in the
                                                // catch below.
                                                Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                                String printContent = ((JSONObject) msg.obj).getString("ticket");
                                                // The QR code printed with the ticket comes from the
                                                // local traffic row, while the text comes from the
                                                // server response.
                                                Printer.printContent(PreviewingActivity.this, printContent, itemsTraffic.get(position).getQr_code());
                                            } catch (Exception e){
                                                // One alert covers both a missing printer and a
                                                // failed request, since either can throw inside the
                                                // try.
                                                new AlertDialog.Builder(PreviewingActivity.this)
                                                        .setMessage("Preverite če je tiskalnik priključen in podatkovna povezava vzpostavljena!")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                                        .show();
                                                e.printStackTrace();
                                            }

                                            return false;
                                        }
                                    });
                                }
                            })
                            .setNegativeButton("Storno", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    // The whole cancel-reason dialog setup is inside a try, so a
                                    // failure while building it is only logged and no dialog
                                    // appears.
                                    try {
                                        AlertDialog.Builder storno = new AlertDialog.Builder(PreviewingActivity.this);
                                        storno.setTitle("Vpišite vzrok za stornacijo.");

// Set up the input
                                        final EditText input = new EditText(PreviewingActivity.this);
                                        // The reason field is sized to fill the dialog body.
                                        input.setLayoutParams(new LinearLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                                        storno.setView(input);

// Set up the buttons
                                        storno.setPositiveButton("Storno", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(final DialogInterface dialog, int which) {
                                                // The entered reason is required; an empty string
                                                // shows a toast and sends no request.
                                                String reason = input.getText().toString();
                                                if (reason.length() == 0) {
                                                    Toast.makeText(PreviewingActivity.this, "Razlog je obvezen.", Toast.LENGTH_SHORT).show();
                                                } else {
                                                    showLoader(true);
                                                    // Sends the row id and the reason to deleteOrder;
                                                    // the result decides the toast shown.
                                                    MainApplication.getInstance().getWiWeb().deleteOrder(itemsTraffic.get(position).getId(), reason, new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message msg) {
                                                            showLoader(false);
                                                            // On success the current tab is fully refreshed so
                                                            // the cancelled ticket's new state is reloaded, and
                                                            // the reason dialog is closed.
                                                            if (msg.what == Constants.RESULT_OK) {
                                                                Toast.makeText(PreviewingActivity.this, "Račun storniran.", Toast.LENGTH_SHORT).show();
                                                                refreshTables(true);
                                                                dialog.cancel();
                                                            } else {
                                                                // On failure the server's "message" field is shown
                                                                // if msg.obj is a JSON object carrying it; otherwise
                                                                // the generic error toast appears.
                                                                try {
                                                                    Toast.makeText(PreviewingActivity.this, ((JSONObject) msg.obj).getString("message"), Toast.LENGTH_LONG).show();
                                                                } catch (Exception e) {
                                                                    Toast.makeText(PreviewingActivity.this, "Zgodila se je napaka pri stornaciji računa.", Toast.LENGTH_SHORT).show();
                                                                    e.printStackTrace();
                                                                }
                                                                dialog.cancel();
                                                            }
                                                            return false;

                                                        }
                                                    });
                                                }
                                            }
                                        });
                                        // Closes the reason dialog without sending anything,
                                        // leaving the detail dialog's effect finished.
                                        storno.setNegativeButton("Nazaj", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.cancel();
                                            }
                                        });

                                        storno.show();
                                    }catch (Exception e){
                                        e.printStackTrace();
                                    }
                                }
                            })
                            .setView(detailView).show();
                } else
                if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_DATE)
                {
                    // Closure detail dialogs differ from the traffic one: the printed ticket is
                    // stored Base64-encoded HTML and there is no cancel action.
                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater li = getLayoutInflater();
                        detailView = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    }catch (InflateException e)
                    {
                        e.printStackTrace();
                        detail = new TextView(PreviewingActivity.this);
                        detailView = detail;
                    }

                    // Set the text view.
                    byte[] ticketData = Base64.decode(itemsClosuresByDate.get(position).getPrinted_ticket(), Base64.DEFAULT);
                    // Stays empty if the decoded bytes cannot be read as UTF-8, so the dialog and
                    // any print would show an empty ticket.
                    String ticketText = "";
                    try {
                        // Decoded bytes are read as UTF-8 and turned from HTML into plain text by
                        // Printer.getStringFromHtml before being shown.
                        ticketText = Printer.getStringFromHtml(new String(ticketData, "UTF-8"));
                    }catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    detail.setText(ticketText);

                    // Captured as final so the print button prints exactly the text shown in the
                    // dialog.
                    final String finalPrintText = ticketText;
                    new AlertDialog.Builder(PreviewingActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    // Printing here is local only: connect to the last printer,
                                    // then print the decoded text with the closure's QR code; no
                                    // server call is made.
                                    try {
                                        Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                        Printer.printContent(PreviewingActivity.this, finalPrintText, itemsClosuresByDate.get(position).getQr_code());
                                    } catch (Exception e){
                                        new AlertDialog.Builder(PreviewingActivity.this)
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
                            .setView(detailView).show();
                } else
                if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_USER)
                {
                    // Same as the by-date dialog, reading the row from itemsClosuresByUser.
                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater li = getLayoutInflater();
                        detailView = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    }catch (InflateException e)
                    {
                        e.printStackTrace();
                        detail = new TextView(PreviewingActivity.this);
                        detailView = detail;
                    }

                    // Set the text view.
                    byte[] ticketData = Base64.decode(itemsClosuresByUser.get(position).getPrinted_ticket(), Base64.DEFAULT);
                    String ticketText = "";
                    try {
                        ticketText = Printer.getStringFromHtml(new String(ticketData, "UTF-8"));
                    }catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    detail.setText(ticketText);

                    final String finalPrintText = ticketText;
                    new AlertDialog.Builder(PreviewingActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                        Printer.printContent(PreviewingActivity.this, finalPrintText, itemsClosuresByUser.get(position).getQr_code());
                                    } catch (Exception e){
                                        new AlertDialog.Builder(PreviewingActivity.this)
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
                            .setView(detailView).show();
                } else
                if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA)
                {
                    // Same as the by-date dialog, reading the row from itemsClosuresByIzmena.
                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater li = getLayoutInflater();
                        detailView = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    }catch (InflateException e)
                    {
                        e.printStackTrace();
                        detail = new TextView(PreviewingActivity.this);
                        detailView = detail;
                    }

                    // Set the text view.
                    byte[] ticketData = Base64.decode(itemsClosuresByIzmena.get(position).getPrinted_ticket(), Base64.DEFAULT);
                    String ticketText = "";
                    try {
                        ticketText = Printer.getStringFromHtml(new String(ticketData, "UTF-8"));
                    }catch (UnsupportedEncodingException e)
                    {
                        e.printStackTrace();
                    }
                    detail.setText(ticketText);

                    final String finalPrintText = ticketText;
                    new AlertDialog.Builder(PreviewingActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                        Printer.printContent(PreviewingActivity.this, finalPrintText, itemsClosuresByIzmena.get(position).getQr_code());
                                    } catch (Exception e){
                                        new AlertDialog.Builder(PreviewingActivity.this)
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
                            .setView(detailView).show();
                } else
                if (lastViewType == Constants.TYPE_PREVIEW_OFFLINE_ORDER)
                {
                    // Offline order dialog: shows the stored invoice text and can print a numbered
                    // copy of it.
                    View detailView;
                    TextView detail;
                    try {
                        LayoutInflater li = getLayoutInflater();
                        detailView = li.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        detail = detailView.findViewById(R.id.dlgText);
                    }catch (InflateException e)
                    {
                        e.printStackTrace();
                        detail = new TextView(PreviewingActivity.this);
                        detailView = detail;
                    }

                    // The invoice text is shown as stored, without Base64 or HTML decoding.
                    final String finalPrintText = itemsOrder.get(position).getInvoice_text();
                    detail.setText(finalPrintText);
                    new AlertDialog.Builder(PreviewingActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                    try {
                                        Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                        String printContent = finalPrintText;
                                        // The print count is raised in memory before the text is
                                        // built, so the first copy printed is numbered 1 when the
                                        // stored count was 0.
                                        itemsOrder.get(position).setInvoice_print_count(itemsOrder.get(position).getInvoice_print_count() + 1);
                                        // Each occurrence of the invoice heading gets a copy line
                                        // placed above it; for example with a count of 2 the
                                        // heading becomes the copy label followed by 2, a line
                                        // break, then the original heading.
                                        printContent = printContent.replace("RAČUN ŠT.", "KOPIJA RAČUNA ŠT.: " + itemsOrder.get(position).getInvoice_print_count() + "\nRAČUN ŠT.");
                                        // When isDobavnica reports true for the order's payments,
                                        // an empty QR code is passed so none is printed; otherwise
                                        // the order's invoice QR code is used.
                                        String qr_code = MainApplication.getInstance().isDobavnica(itemsOrder.get(position).getTrafficPayments()) ? "" : itemsOrder.get(position).getInvoice_qrcode();
                                        Printer.printContent(PreviewingActivity.this, printContent, qr_code);
                                        // The new count is saved to DiData only after printContent
                                        // returns without throwing.
                                        MainApplication.getInstance().getDiData().updateSingleOrderForPrintCount(itemsOrder.get(position));
                                        // Reloads offline orders from storage so the list shows
                                        // the saved count.
                                        refreshTables(true);
                                    } catch (Exception e){
                                        new AlertDialog.Builder(PreviewingActivity.this)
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
                            .setView(detailView).show();
                }
            }

        });
        recyclerView.setAdapter(adapterPreview);
    }
    /**
     * Shows or hides the progress_circular overlay; each network call in this activity turns it on
     * before the request and off at the start of its callback.
     */
    public void showLoader(Boolean show){
        if (show) {
            (( LinearLayout ) findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        } else {
            (( LinearLayout ) findViewById(R.id.progress_circular)).setVisibility(View.GONE);
        }
    }
    /**
     * With full true, reloads the list for lastViewType and rebuilds the adapter; with false, only
     * tells the existing adapter its data changed.
     */
    public void refreshTables(Boolean full){
        if (full)
        {
            // Traffic is read from DiData at once so the immediate setupRecycler call at the end
            // has rows, then read again after getTraffic returns, which rebuilds the view a second
            // time.
            if (lastViewType == Constants.TYPE_PREVIEW_TRAFFIC) {
                itemsTraffic = MainApplication.getInstance().getDiData().selectAllTraffic();
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getTraffic(dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        itemsTraffic = MainApplication.getInstance().getDiData().selectAllTraffic();
                        setupRecycler(Constants.TYPE_PREVIEW_TRAFFIC);
                        return false;
                    }
                });
            }
            // The closure branches are the same fetch as the tab buttons; the view is rebuilt
            // immediately below with the old list and again when the response arrives.
            if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_DATE) {
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_DATE.toString(), dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        if (msg.what == Constants.RESULT_OK) {
                            itemsClosuresByDate = new ArrayList<>();
                            JSONArray closuresArray = ((JSONArray) msg.obj);
                            for (int i = 0; i < closuresArray.length(); i++) {
                                try {
                                    itemsClosuresByDate.add(ModelFromJsonInterface.getClosures(closuresArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_DATE);
                        } else {
                            Toast.makeText(PreviewingActivity.this, "Napaka pripridobivanju vsebine. Preverite podatkovno povezavo!", Toast.LENGTH_SHORT).show();
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_DATE);
                        }
                        return false;
                    }
                });
            }
            if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA) {
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_IZMENA.toString(), dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        if (msg.what == Constants.RESULT_OK) {
                            itemsClosuresByIzmena = new ArrayList<>();
                            JSONArray closuresArray = ((JSONArray) msg.obj);
                            for (int i = 0; i < closuresArray.length(); i++) {
                                try {
                                    itemsClosuresByIzmena.add(ModelFromJsonInterface.getClosures(closuresArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA);
                        } else {
                            Toast.makeText(PreviewingActivity.this, "Napaka pripridobivanju vsebine. Preverite podatkovno povezavo!", Toast.LENGTH_SHORT).show();
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_IZMENA);
                        }
                        return false;
                    }
                });
            }
            if (lastViewType == Constants.TYPE_PREVIEW_CLOSURE_BY_USER) {
                showLoader(true);
                MainApplication.getInstance().getWiWeb().getClosures(Constants.TYPE_CLOSURE_BY_USER.toString(), dateFromText.getText().toString(), dateToText.getText().toString(), new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
                        showLoader(false);
                        if (msg.what == Constants.RESULT_OK) {
                            itemsClosuresByUser = new ArrayList<>();
                            JSONArray closuresArray = ((JSONArray) msg.obj);
                            for (int i = 0; i < closuresArray.length(); i++) {
                                try {
                                    itemsClosuresByUser.add(ModelFromJsonInterface.getClosures(closuresArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_USER);
                        } else {
                            Toast.makeText(PreviewingActivity.this, "Napaka pripridobivanju vsebine. Preverite podatkovno povezavo!", Toast.LENGTH_SHORT).show();
                            setupRecycler(Constants.TYPE_PREVIEW_CLOSURE_BY_USER);
                        }
                        return false;
                    }
                });
            }
            // Offline orders are reread synchronously, so the setupRecycler call below already
            // shows fresh data.
            if (lastViewType == Constants.TYPE_PREVIEW_OFFLINE_ORDER) {
                itemsOrder = MainApplication.getInstance().getDiData().selectAllOfflineOrders();
            }
            // Runs for every type, before any network callback, so the current tab is redrawn at
            // once with whatever its list holds now.
            setupRecycler(lastViewType);
        } else {
            // Only valid once setupRecycler has created adapterPreview; it does not reload any
            // list.
            adapterPreview.notifyDataSetChanged();
        }
    }
    /**
     * Because onResume follows onCreate and every return to the screen, the current tab is
     * reloaded each time the activity comes back to the front.
     */
    @Override public void onResume() {
        super.onResume();
        refreshTables(true);
    }
    @Override protected void onDestroy() {
        try {
            // Clears the static handle so other code finds null instead of a destroyed activity.
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
}
