/*
 * Runs a landscape point-of-sale screen with four parts: a horizontal pager of product groups, a
 * list of tables, the open order of the selected table, and buttons that pay, move, cancel,
 * discount, check stock and close shifts or days. Handlers share state through fields: orderId,
 * tableId and tableName name the current table, and order holds its lines. setupOrdersDetails
 * re-derives that state from the local store on resume, on refresh and on each sync tick. Lines
 * enter through addProduct or the line dialog; each change is written through getDiData and then
 * posted to the server with postOrdersOnTable. Paying runs checkSpecialModes…, addDescription…,
 * addPaymentAndCallInvoice and callInvoice in that order, and each stage can pause on a dialog and
 * continue from its button.
 */
package si.alteto.kobein.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlalio.slavesdk.Currency;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.alteto.kobein.Adapters.GroupTabletAdapter;
import si.alteto.kobein.Adapters.OrderItemTabletAdapter;
import si.alteto.kobein.Adapters.ProductSwipeTabletAdapter;
import si.alteto.kobein.Adapters.SearchAdapter;
import si.alteto.kobein.Adapters.TableAdapter;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.CustomRecyclerView;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Models.CashRegister;
import si.alteto.kobein.Models.ClosurePaymentType;
import si.alteto.kobein.Models.Closures;
import si.alteto.kobein.Models.Customer;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.Models.TrafficPayment;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Dimensions;
import si.alteto.kobein.Utils.DividerItemDecoration;
import si.alteto.kobein.Utils.EditNumberRow;
import si.alteto.kobein.Utils.Printer;
import si.alteto.kobein.Utils.Constants;

import static si.alteto.kobein.Utils.Constants.MILLISECONDS_TO_VIBRATE;
import static si.alteto.kobein.Utils.Constants.NO_PRINTER;
import static si.alteto.kobein.Utils.Constants.OTHER_USER;
import static si.alteto.kobein.Utils.Constants.TYPE_CLOSURE_BY_DATE;
import static si.alteto.kobein.Utils.Constants.TYPE_CLOSURE_BY_USER;

/**
 * Handlers read the fields below at click time rather than taking arguments. Any handler that
 * changes orderId, tableId or order therefore changes what the next button press acts on.
 */
public class GroupsAndProductsSwipeActivity extends AppCompatActivity {

    /**
     * Groups with their products, reloaded from the local store by refreshRecyclers. The same list
     * feeds the group strip, the product pager and setPosition, so an index in one is the same
     * group in the others.
     */
    private List<Group> items;
    /**
     * Tables from the local store, with the current one flagged through setSelected. Rebuilt by
     * setupOrdersDetails and the sync timer; the move dialog reads it for free tables, and table
     * clicks index it by adapter position.
     */
    private List<Table> itemsTables;
    /**
     * Active payment types loaded in onResume. Pay buttons one to three map to indexes 0 to 2, and
     * addPaymentAndCallInvoice uses that index to pick the payment for the invoice.
     */
    private ArrayList<Payment> payments;
    /**
     * Every stored order, reread each time the current table's order is looked up by comparing
     * table ids.
     */
    private ArrayList<Order> orders;
    private int colorizerColor;
    private GroupTabletAdapter adapterGroup;
    private TableAdapter adapterTable;
    private ProductSwipeTabletAdapter adapterProduct;
    private OrderItemTabletAdapter adapterOrder;
    private SearchAdapter adapterSearch;
    private ArrayList<Product> searchList;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Whole-bill discount typed in the POPUST dialog. It is passed to order.getSum when the
     * payment value is built and is reset to 0.0 in callInvoice, so it applies to one invoice
     * only. The dialog does not clamp it to 0-100.
     */
    private Double discount = 0.0;
    /**
     * First visible row of the table list, captured before the table adapter is rebuilt so
     * setupRecyclerTables can scroll back to it instead of the top.
     */
    private Integer tableLastPosition=0;
    /**
     * Scratch value for the quantity field of the line dialog. Its TextWatcher writes it and the
     * save button reads it, so there is one value for the whole activity.
     */
    private Double quantity = 1.0;

    /**
     * Id of the current order. For a table without an order it is set to
     * System.currentTimeMillis(), so a new order's id is its creation time in milliseconds.
     */
    private Long orderId;
    /**
     * Id of the current table as a string. It is compared with equals against table ids, and when
     * it is non-empty it is converted with Integer.valueOf for server calls, so in that case it
     * must hold digits.
     */
    private String tableId;
    private String tableName;
    /**
     * Order shown in the order list. Re-deriving the table replaces this object, so listeners must
     * read the field when clicked and not keep their own reference.
     */
    private Order order;
    /**
     * Cash registers from preferences. The switch item in the menu is enabled only when there is
     * more than one, and the switch dialog indexes into this list.
     */
    private ArrayList<CashRegister> cashRegisters;
    /**
     * Periodic sync timer. At most one is armed, because setupTimerForRefresh cancels the previous
     * one and stopTimerForRefresh nulls it.
     */
    private Timer timer=null;

    CustomRecyclerView recyclerView;
    RecyclerView recyclerViewGroup;
    RecyclerView recyclerViewTable;
    RecyclerView recyclerViewOrder;
    RecyclerView recyclerViewSearch;

    TextView sumPrice;
    Button pay1Button;
    Button pay2Button;
    Button pay3Button;
    ImageView closeDayButton;
    ImageView closeUserButton;

    Button saveButton;
    Button moveButton;
    Button cancelButton;
    Button manageButton;
    Button previewButton;
    Button stockButton;
    Button btnDiscount;
    Button izmenaButton;
    CheckBox cbLyoness;
    CheckBox cbDvojnik;
    CheckBox cbCustomer;
    CheckBox cbDescription;
    ImageButton searchButton;
    EditText searchText;

    /**
     * Set to this activity in onCreate and cleared in onDestroy unless deleteInstance is false.
     * The product pager's scroll listener reaches setPosition through it.
     */
    public static GroupsAndProductsSwipeActivity instance = null;

    private LinearLayoutManager layoutManager;

    // Intent request codes
    private static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    private static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;

    /**
     * Printer address returned by DeviceListActivity. It is also written to preferences, which is
     * where connectPrinter reads it.
     */
    public String selectedBDAddress;
    public static BluetoothAdapter myBluetoothAdapter = null;

    /**
     * Null by default. It is set to false just before this activity starts a new copy of itself,
     * so the old copy's onDestroy does not clear the static instance that the new copy set in its
     * own onCreate.
     */
    public Boolean deleteInstance;

    /**
     * Payment lines of the last invoice started through callInvoice.
     */
    private ArrayList<TrafficPayment> pos_trafficPayments = null;


    /**
     * Binds the views and wires every button. The table, order and product lists are first filled
     * in onResume, which follows this call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_groups_and_products_swipe);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        ActionBar supportActionBar = getSupportActionBar();
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setDisplayShowHomeEnabled(true);
        supportActionBar.setIcon(R.drawable.kobein_white_small);

        instance = this;

        //ui
        recyclerViewGroup = findViewById(R.id.groupList);
        recyclerView = findViewById(R.id.productList);
        recyclerViewOrder = findViewById(R.id.orderList);
        recyclerViewTable = findViewById(R.id.tableList);
        sumPrice = findViewById(R.id.sumPrice);
        pay1Button = findViewById(R.id.btnPay1);
        pay2Button = findViewById(R.id.btnPay2);
        pay3Button = findViewById(R.id.btnPay3);
        closeDayButton = findViewById(R.id.btnCloseDay);
        closeUserButton = findViewById(R.id.btnCloseUser);
        saveButton = findViewById(R.id.saveButton);
        moveButton = findViewById(R.id.moveButton);
        cancelButton = findViewById(R.id.cancelButton);
        manageButton = findViewById(R.id.btnManage);
        previewButton = findViewById(R.id.btnPreview);
        stockButton = findViewById(R.id.btnStock);
        btnDiscount = findViewById(R.id.btnDiscount);
        cbLyoness = findViewById(R.id.cbLyoness);
        cbDvojnik = findViewById(R.id.cbDvojnik);
        cbCustomer = findViewById(R.id.cbCustomer);
        cbDescription = findViewById(R.id.cbDescription);
        searchButton = findViewById(R.id.searchButton);
        searchText = findViewById(R.id.searchText);
        recyclerViewSearch = findViewById(R.id.searchList);
        izmenaButton = findViewById(R.id.btnIzmena);

        setTitle(getIntent().getStringExtra("group_name"));

        if(getIntent().hasExtra("table")) tableName = getIntent().getStringExtra("table");
        if(getIntent().hasExtra("table_id")) tableId = getIntent().getStringExtra("table_id");
        if(getIntent().hasExtra("order_id")) orderId = getIntent().getLongExtra("order_id", System.currentTimeMillis());

        // The intent may carry a table and an order, but these three assignments replace them. The
        // starting table is found later by setupOrdersDetails: when tableId is empty and no table
        // has an empty id, nothing matches and the first table becomes current.
        orderId = System.currentTimeMillis();
        tableId = "";
        tableName = "";

        cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();
        // Initial lookup by the fresh timestamp id. setupOrdersDetails in onResume replaces it
        // with the selected table's order.
        order = MainApplication.getInstance().getDiData().selectOrder(orderId);
        // items and adapterProduct are still null here, so this call changes nothing yet.
        // setupRecyclerProducts applies the same group_index once groups are loaded.
        setPosition(getIntent().getIntExtra("group_index", 0));


        // --- Setup ui elements
        manageButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, ManagingActivity.class);
                startActivity(intent);
            }
        });
        previewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, PreviewingActivity.class);
                startActivity(intent);
            }
        });
        moveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try{
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(MILLISECONDS_TO_VIBRATE);
                } catch (Exception ignored) {}

                // Only tables that are free and not the current one are offered. freeTables and
                // tablesList are filled together, so a dialog index picks the same table in both.
                final ArrayList<Table> freeTables = new ArrayList<>();
                final ArrayList<String> tablesList = new ArrayList<>();

                for (Table table : itemsTables) {
                    if (table.getFree() && !table.getSelected()) {
                        freeTables.add(table);
                        tablesList.add(table.getName());
                    }
                }

                String[] tablesArray = tablesList.toArray(new String[tablesList.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
                builder.setTitle("Premakni na drugo mizo:");
                builder.setItems(tablesArray, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The back end is told too: the table left is cleared and the lines are
                        // posted on the new one.
                        if(tableId!=null && tableId.length()>0) MainApplication.getInstance().getWiWeb().clearOrdersOnTable(Integer.valueOf(tableId), new Handler.Callback() { public boolean handleMessage(Message message) { return false; } });
                        // The stored order is moved to the new table before tableId changes. That
                        // lets refreshRecyclers below find it again under the new table.
                        MainApplication.getInstance().getDiData().updateSingleOrderTable(order, freeTables.get(item).getId());
                        order.setTable(freeTables.get(item));
                        tableId = freeTables.get(item).getId();
                        tableName = freeTables.get(item).getName();
                        MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() { public boolean handleMessage(Message message) { return false; } });
                        // refreshRecyclers rereads tables and orders, so the new table shows as
                        // selected and the old one as free.
                        refreshRecyclers(false);
                    }

                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(MILLISECONDS_TO_VIBRATE);
                } catch (Exception ignored) {}
                // Marks the whole order done in the local store, which takes it off the table. The
                // empty Order is only held until refreshRecyclers reselects the current table's
                // order from the store.
                MainApplication.getInstance().getDiData().updateSingleOrderStatus(order, Constants.ORDER_STATUS_DONE);
                order = new Order();
                if(tableId!=null && tableId.length()>0) MainApplication.getInstance().getWiWeb().clearOrdersOnTable(Integer.valueOf(tableId), new Handler.Callback() { public boolean handleMessage(Message message) { return false; } });
                refreshRecyclers(false);
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(MILLISECONDS_TO_VIBRATE);
                } catch (Exception ignored) {}

                // An order with no lines is marked done so it does not stay on the table. In both
                // branches the order is reread from the store by orderId and the list is rebuilt
                // to match what the store holds.
                if (order.getItems().size()==0) {
                    MainApplication.getInstance().getDiData().updateSingleOrderStatus(order, Constants.ORDER_STATUS_DONE);
                    order = MainApplication.getInstance().getDiData().selectOrder(orderId);
                    setupRecyclerOrder();

                } else {
                    order = MainApplication.getInstance().getDiData().selectOrder(orderId);
                    setupRecyclerOrder();
                }
            }
        });

        closeDayButton.setVisibility(View.VISIBLE);
        closeDayButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try{
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(MILLISECONDS_TO_VIBRATE);
                } catch (Exception ignored) {}
                closeDay();
            }
        });
        // The user-closure button and izmenaButton exclude each other. This one shows when
        // preferencesGetIzmenaCheckBox is false; izmenaButton shows when it is true.
        closeUserButton.setVisibility(MainApplication.getInstance().getDiData().preferencesGetIzmenaCheckBox()?View.GONE:View.VISIBLE);
        closeUserButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try{
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(MILLISECONDS_TO_VIBRATE);
                } catch (Exception ignored) {}
                closeUser();
            }
        });

        btnDiscount.setText("POPUST");
        btnDiscount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Set an EditText view to get user input
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
                final EditText edittext = new EditText(GroupsAndProductsSwipeActivity.this);
                // TYPE_CLASS_NUMBER without the decimal flag gives a digits-only keyboard, so
                // whole percentages are the expected input.
                edittext.setInputType(InputType.TYPE_CLASS_NUMBER);

                builder.setTitle("Popust se bo obračunal na celoten račun ob zaključku.");
                builder.setTitle("Vpiši popust na celoten račun (0-100%)");
                builder.setView(edittext);

                builder.setPositiveButton("NASTAVI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        edittext.getText();
                        String value = edittext.getText().toString();
                        // A parse failure, including an empty field, resets the discount to 0.0
                        // and the label to plain POPUST. An entry of 15 shows as POPUST 15.0% and
                        // is applied later through order.getSum(discount).
                        try{
                            discount = Double.parseDouble(value.toString());
                            btnDiscount.setText("POPUST "+String.valueOf(discount)+"%");
                        }catch(Exception e){
                            btnDiscount.setText("POPUST");
                            discount = 0.0;
                            e.printStackTrace();
                        }
                    }
                });

                builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Canceled.
                    }
                });

                builder.show();
            }
        });
        stockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    Vibrator vibrator = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(MILLISECONDS_TO_VIBRATE);
                } catch (Exception ignored) {}
                stockCheck();
            }
        });

        pay1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The sync timer is stopped before paying so a periodic refresh cannot replace
                // order while the payment dialogs are open. callInvoice arms it again once an
                // invoice result arrives.
                stopTimerForRefresh();
                // The argument is the payment index: 0 for the first button, 1 and 2 for the
                // others.
                checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(0);
            }
        });
        pay2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimerForRefresh();
                checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(1);
            }
        });
        pay3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                stopTimerForRefresh();
                checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(2);
            }
        });

        searchText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {

                s.toString().replace("\n","");

                // Each change queries the local product search, rebuilds the result list and makes
                // it visible.
                searchList = MainApplication.getInstance().getDiData().selectSearchProducts(s.toString());
                setupRecyclerSearch();
                recyclerViewSearch.setVisibility(View.VISIBLE);

                // --- add product if ean code
                if(searchList.size()==1 && s.toString().equals(searchList.get(0).getEan())) {
                    Product product = searchList.get(0);

                    Item tmpItem = new Item();
                    // The line's id is the current orderId, which ties the line to the current
                    // order.
                    tmpItem.setId(orderId);
                    tmpItem.setName(product.getName());
                    tmpItem.setPrice(product.getPrice_mpc());
                    tmpItem.setQuantity(1.0);
                    tmpItem.setStatus(Constants.ORDER_STATUS_OPENED);
                    tmpItem.setTable_id(tableId);
                    tmpItem.setProduct(product);
                    tmpItem.setUploaded(false);
                    tmpItem.setDiscount(0.0);

                    addProduct(tmpItem);
                    searchText.setText("");
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(recyclerViewSearch.getVisibility()==View.VISIBLE) {
                    recyclerViewSearch.setVisibility(View.GONE);
                } else {
                    recyclerViewSearch.setVisibility(View.VISIBLE);
                }
            }
        });

        closuresButtonSetup();

    }

    /**
     * Drives izmenaButton from the stored izmena value: 0 means none is active, and any other
     * value is the start time, shown through getTimeFromMilliseconds. On setup with none active it
     * calls postNewClosure straight away. After that a click either opens a new one or collects
     * payment totals and ends the current one.
     */
    private void closuresButtonSetup() {
        izmenaButton.setText("Izmena neaktivna\nPrijava izmene");
        izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_orange));

        if (MainApplication.getInstance().getDiData().preferencesGetIzmena() == 0) {
            MainApplication.getInstance().getWiWeb().postNewClosure(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    // The callback reads the stored value again to show the start time and
                    // switches the button from orange to green.
                    izmenaButton.setText("Izmena je aktivna\n" + MainApplication.getInstance().getDiData().getTimeFromMilliseconds(MainApplication.getInstance().getDiData().preferencesGetIzmena()) + "\nZaključek izmene");
                    izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                    return false;
                }
            });

        } else {
            izmenaButton.setText("Izmena je aktivna\n" + MainApplication.getInstance().getDiData().getTimeFromMilliseconds(MainApplication.getInstance().getDiData().preferencesGetIzmena()) + "\nZaključek izmene");
            izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        }

        izmenaButton.setVisibility(MainApplication.getInstance().getDiData().preferencesGetIzmenaCheckBox()?View.VISIBLE:View.GONE);
        izmenaButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (MainApplication.getInstance().getDiData().preferencesGetIzmena() == 0) {
                    (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
                    Log.i("############","==postNewClosure==");
                    MainApplication.getInstance().getWiWeb().postNewClosure(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                            izmenaButton.setText("Izmena je aktivna\n" + MainApplication.getInstance().getDiData().getTimeFromMilliseconds(MainApplication.getInstance().getDiData().preferencesGetIzmena()) + "\nZaključek izmene");
                            izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                            return false;
                        }
                    });
                } else {
                    // Ending the closure collects one amount per active payment type, each entered
                    // in an EditNumberRow.
                    androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
                    builder.setTitle("Zaključek uporabnika - PLAČILA");

                    LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    ScrollView scrollView = new ScrollView(GroupsAndProductsSwipeActivity.this);
                    scrollView.setLayoutParams(lParams);

                    final LinearLayout ll = new LinearLayout(GroupsAndProductsSwipeActivity.this);
                    ll.setOrientation(LinearLayout.VERTICAL);
                    ll.setGravity(Gravity.CENTER);
                    ll.setLayoutParams(lParams);

                    // closurePaymentTypes gets a 0.0 entry per payment, in the same order as the
                    // rows, so an untouched row is sent as 0.0.
                    final ArrayList<ClosurePaymentType> closurePaymentTypes = new ArrayList<>();
                    int i = 0;
                    for (final Payment payment : payments) {
                        //Add default values for payment as 0
                        closurePaymentTypes.add(new ClosurePaymentType(payment.getId(), 0.0));
                        // The callback uses msg.arg1 as the index into closurePaymentTypes, so
                        // each row is built with the same running index i as its list entry.
                        // msg.obj carries the new Double sum.
                        EditNumberRow editNumberRow = new EditNumberRow(GroupsAndProductsSwipeActivity.this, i, payment.getName(), 0.0, true, new Handler.Callback(){
                            @Override
                            public boolean handleMessage(Message msg) {
                                closurePaymentTypes.get(msg.arg1).setSum((Double) msg.obj);
                                return false;
                            }
                        });
                        ll.addView(editNumberRow);
                        i++;
                    }

                    scrollView.addView(ll);
                    builder.setView(scrollView);

                    builder.setPositiveButton("SHRANI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            Log.i("############","==postEndClosure==");
                            (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
                            MainApplication.getInstance().getWiWeb().postEndClosure(closurePaymentTypes, new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message message) {
                                    (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                                    // Only a successful end resets the stored value to 0 and the
                                    // button to its orange, inactive look. Any other result leaves
                                    // the closure shown as active.
                                    if (message.what == Constants.RESULT_OK) {
                                        MainApplication.getInstance().getDiData().preferencesSetIzmena(Long.valueOf(0));
                                        izmenaButton.setText("Izmena neaktivna\nPrijava izmene");
                                        izmenaButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_orange));

                                        View layout;
                                        String finalPrintText1="";
                                        TextView text;
                                        try {
                                            LayoutInflater inflater = getLayoutInflater();
                                            layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                                            text = layout.findViewById(R.id.dlgText);

                                            // The reply is an array whose first element carries
                                            // the Base64 ticket. It is decoded, read as UTF-8 and
                                            // turned from HTML into text by
                                            // Printer.getStringFromHtml. If any step throws, an
                                            // empty TextView becomes the dialog body, so the
                                            // dialog still opens.
                                            JSONArray printed_ticketsJsonArray = (JSONArray) message.obj;

                                            byte[] decodedString = Base64.decode(printed_ticketsJsonArray.getJSONObject(0).getString("printed_ticket"), Base64.DEFAULT);

                                            try {
                                                finalPrintText1 = Printer.getStringFromHtml(new String(decodedString,"UTF-8"));
                                            } catch (UnsupportedEncodingException e1) {
                                                e1.printStackTrace();
                                            }

                                            text.setText(finalPrintText1);

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                            text = new TextView(GroupsAndProductsSwipeActivity.this);
                                            layout = text;
                                        }
                                        final String finalPrintText = finalPrintText1;

                                        // Use the Builder class for convenient dialog construction
                                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                                                .setCancelable(true)
                                                .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {

                                                    }
                                                })
                                                .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialogInterface, int i) {
                                                        try {
                                                            // Printing reuses the decoded text. A printer
                                                            // exception opens an alert asking the user to check
                                                            // the printer.
                                                            Printer.printContent(GroupsAndProductsSwipeActivity.this, finalPrintText, "");
                                                        } catch (Exception e) {
                                                            new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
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
                                                }).setView(layout);

                                        builder.show();
                                    }
                                    return false;
                                }
                            });
                        }
                    });

                    builder.setNegativeButton("PREKLIČI", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });

                    androidx.appcompat.app.AlertDialog dialog = builder.create();
                    // The soft keyboard stays hidden when the dialog opens and appears only once a
                    // row is tapped.
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    dialog.show();
                }
            }
        });
    }

    /**
     * First payment stage. In taxi mode, an order with exactly one line of one unit, no discount
     * and a product initial value above 0 is split into three lines before payment. Every other
     * case goes straight to addDescriptionAndCallAddPaymentAndCallInvoice.
     */
    private void checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(final Integer paymentMethod) {
        if(MainApplication.getInstance().getDiData().preferencesGetTaxi()){
            if(order.getItems() != null && order.getItems().size() == 1 && order.getItems().get(0).getQuantity()==1.0 && order.getItems().get(0).getDiscount()==0.0 && order.getItems().get(0).getProduct().getInitial_value()!=null && order.getItems().get(0).getProduct().getInitial_value()>0){
                final Dialog d = new Dialog(this);
                d.setContentView(R.layout.dialog_taxi);

                final EditText taxiRideUnit = ((EditText) d.findViewById(R.id.taxiRideUnit));
                final EditText taxiRideFinalPrice = ((EditText) d.findViewById(R.id.taxiRideFinalPrice));

                Button btnNext = d.findViewById(R.id.btnNext);
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        try{
                            // Both fields are required. An empty field shows a toast and leaves
                            // the dialog open.
                            if(taxiRideUnit.getText().toString().length()==0){
                                Toast.makeText(GroupsAndProductsSwipeActivity.this, "Vpiši prevožene kilometre.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            if(taxiRideFinalPrice.getText().toString().length()==0){
                                Toast.makeText(GroupsAndProductsSwipeActivity.this, "Vpiši končno ceno.", Toast.LENGTH_SHORT).show();
                                return;
                            }

                            Double rideUnit = Double.valueOf(taxiRideUnit.getText().toString());
                            Double finalPrice = Double.valueOf(taxiRideFinalPrice.getText().toString());
                            Double unitPrice = order.getItems().get(0).getPrice();
                            Double initialPrice = order.getItems().get(0).getProduct().getInitial_value();

                            // The line's price is the rate per unit, and the waiting part is what
                            // the entered total leaves after the start fee and the distance.
                            // Example: 10 units at 1.2 with a start fee of 3 and a total of 20
                            // gives 12 for distance and 20 - 12 - 3 = 5 for waiting, so the three
                            // new lines add up to 20.
                            Double sumUnits = rideUnit*unitPrice;
                            Double timePrice = finalPrice-sumUnits-initialPrice;

                            // The original line is zeroed and saved, then its stored row is
                            // deleted by order id, product id and name, before the three
                            // replacement lines are written.
                            order.getItems().get(0).setPrice(Double.valueOf(0));
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(order.getItems().get(0), false);

                            MainApplication.getInstance().getDiData().deleteOldItemFromOrder(order.getId(), order.getItems().get(0).getProduct().getId(), order.getItems().get(0).getProduct().getName());

                            // The three new lines share the original line's id and product, so
                            // they stay on the same order and table.
                            Item startPriceItem = new Item();
                            startPriceItem.setPrice(initialPrice);
                            startPriceItem.setDiscount(0.0);
                            startPriceItem.setId(order.getItems().get(0).getId());
                            startPriceItem.setName("Štartnina");
                            startPriceItem.setQuantity(1.0);
                            startPriceItem.setStatus(Constants.ORDER_STATUS_OPENED);
                            startPriceItem.setTable_id(order.getTable().getId());
                            startPriceItem.setUploaded(false);
                            startPriceItem.setProduct(order.getItems().get(0).getProduct());

                            Item ridePriceItem = new Item();
                            ridePriceItem.setPrice(unitPrice);
                            ridePriceItem.setDiscount(0.0);
                            ridePriceItem.setId(order.getItems().get(0).getId());
                            ridePriceItem.setName("Prevoženih kilometrov");
                            ridePriceItem.setQuantity(rideUnit);
                            ridePriceItem.setStatus(Constants.ORDER_STATUS_OPENED);
                            ridePriceItem.setTable_id(order.getTable().getId());
                            ridePriceItem.setUploaded(false);
                            ridePriceItem.setProduct(order.getItems().get(0).getProduct());

                            Item intervalPriceItem = new Item();
                            intervalPriceItem.setPrice(timePrice);
                            intervalPriceItem.setDiscount(0.0);
                            intervalPriceItem.setId(order.getItems().get(0).getId());
                            intervalPriceItem.setName("Čakalni čas");
                            intervalPriceItem.setQuantity(1.0);
                            intervalPriceItem.setStatus(Constants.ORDER_STATUS_OPENED);
                            intervalPriceItem.setTable_id(order.getTable().getId());
                            intervalPriceItem.setUploaded(false);
                            intervalPriceItem.setProduct(order.getItems().get(0).getProduct());

                            // The line is also removed from memory. The order is then reread from
                            // the store a few steps below.
                            order.getItems().remove(0);

                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(startPriceItem, false);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(ridePriceItem, false);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(intervalPriceItem, false);
                            order = MainApplication.getInstance().getDiData().selectOrder(orderId);
                            setupRecyclerOrder();

                            // Payment continues only if parsing and storing succeed. On an
                            // exception the dialog just closes and nothing is paid.
                            addDescriptionAndCallAddPaymentAndCallInvoice(paymentMethod);
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                        d.dismiss();
                    }
                });

                d.show();
            }else{
                addDescriptionAndCallAddPaymentAndCallInvoice(paymentMethod);
            }
        }else{
            addDescriptionAndCallAddPaymentAndCallInvoice(paymentMethod);
        }
    }


    /**
     * Second payment stage. When cbDescription is checked, it asks for text to print on the
     * invoice and saves it with updateSingleOrderForComment. Cancelling that dialog clears the
     * comment and ends the payment. When unchecked, the comment is cleared and payment continues.
     */
    private void addDescriptionAndCallAddPaymentAndCallInvoice(final Integer paymentMethod) {
        if (cbDescription.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Vpišite dodaten tekst ki bo viden na računu.");

            final EditText input = new EditText(GroupsAndProductsSwipeActivity.this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            input.setLayoutParams(lp);
            builder.setView(input);

            builder.setPositiveButton("Naprej", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int whichButton) {
                    order.setComment(input.getText().toString());
                    MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
                    addPaymentAndCallInvoice(paymentMethod);
                }
            });
            builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    order.setComment("");
                    MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            order.setComment("");
            MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
            addPaymentAndCallInvoice(paymentMethod);
        }
    }

    /**
     * Fetches stock from the server and builds a text report: the stored header, a dated title,
     * and one 40-character row per article. The report is shown in a dialog with a print button. A
     * malformed entry abandons the report and no dialog appears.
     */
    private void stockCheck() {
        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getStock(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                if (message.what == Constants.RESULT_OK) {

                    String printText = MainApplication.getInstance().getDiData().preferencesGetHeader()+"\n\r";
                    final Calendar cal = Calendar.getInstance();
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                    System.out.println(sdf.format(cal.getTime()));

                    //HEADER
                    printText += "----------------------------------------\n";
                    printText += "ZALOGA NA DAN: "+sdf.format(cal.getTime())+"\n";
                    printText += "----------------------------------------\n";

                    //ITEMS
                    NumberFormat formatter = new DecimalFormat("#0.00");
                    try {
                        JSONArray stockJsonArray = (JSONArray) message.obj;
                        for (int i = 0; i < stockJsonArray.length(); i++) {
                            String ident = stockJsonArray.getJSONObject(i).getString("ident");
                            // Names are cut or right-padded to 30 characters, and the amount is
                            // right-aligned in 10 with two decimals. Example: ident Coffee and
                            // suma 12.5 give Coffee plus 24 spaces, then five spaces and 12.50.
                            final int identLength = 30;
                            String sumFormatted = String.format("%1$10s", formatter.format(Double.parseDouble(stockJsonArray.getJSONObject(i).getString("suma"))));
                            printText += ident.length() > identLength ? ident.substring(0, identLength) : String.format("%1$-" + identLength + "s", ident);
                            printText += sumFormatted;
                            printText += "\n";
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        return false;
                    }

                    //FOOTER
                    printText += "----------------------------------------\n";
                    printText += "\n";
                    final String finalPrintText = printText+"\n";


                    View layout;
                    TextView text;
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        // Inflating the shared invoice layout can fail. A bare TextView then
                        // serves as the dialog body.
                        layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        text = layout.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        text = new TextView(GroupsAndProductsSwipeActivity.this);
                        layout = text;
                    }
                    text.setText(finalPrintText);

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        Printer.printContent(GroupsAndProductsSwipeActivity.this, finalPrintText, "");
                                    } catch (Exception e) {
                                        new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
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
                            }).setView(layout);

                    builder.show();

                }
                return false;
            }
        });
    }

    /**
     * Online, asks the server for the closure by date and shows the first returned ticket after
     * Base64 and HTML decoding. Offline, builds the closure text locally with
     * Printer.getOfflineClosureStringForPrint; its print button reconnects the last printer before
     * printing.
     */
    private void closeDay() {
        if(MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
            MainApplication.getInstance().getWiWeb().getClosures(TYPE_CLOSURE_BY_DATE.toString(), "null", "null", new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    (findViewById(R.id.progress_circular)).setVisibility(View.GONE);

                    // A dialog opens only for a RESULT_OK reply with a parseable first element.
                    // Anything else just hides the progress indicator.
                    if (message.what == Constants.RESULT_OK) {

                        Closures closures;
                        try {
                            closures = ModelFromJsonInterface.getClosures(((JSONArray)message.obj).getJSONObject(0));
                        } catch (JSONException e) {
                            e.printStackTrace();
                            return false;
                        }


                        View layout;
                        TextView text;
                        try {
                            LayoutInflater inflater = getLayoutInflater();
                            layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                            text = layout.findViewById(R.id.dlgText);
                        } catch (InflateException e) {
                            e.printStackTrace();
                            text = new TextView(GroupsAndProductsSwipeActivity.this);
                            layout = text;
                        }

                        byte[] decodedString = Base64.decode(closures.getPrinted_ticket(), Base64.DEFAULT);

                        String finalPrintText1="";
                        try {
                            finalPrintText1 = Printer.getStringFromHtml(new String(decodedString,"UTF-8"));
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        }

                        text.setText(finalPrintText1);

                        final String finalPrintText = finalPrintText1;

                        // Use the Builder class for convenient dialog construction
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                                .setCancelable(true)
                                .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {

                                    }
                                })
                                .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        try {
                                            Printer.printContent(GroupsAndProductsSwipeActivity.this, finalPrintText, "");
                                        } catch (Exception e) {
                                            new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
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
                                }).setView(layout);

                        builder.show();
                    }
                    return false;
                }
            });
        } else {
            View layout;
            TextView text;
            final String finalPrintText = Printer.getOfflineClosureStringForPrint(this.getApplicationContext(), MainApplication.getInstance().getDiData());
            try {
                LayoutInflater inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                text = layout.findViewById(R.id.dlgText);
            } catch (InflateException e) {
                e.printStackTrace();
                text = new TextView(this);
                layout = text;
            }

            text.setText(finalPrintText);

            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                            try {
                                Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                                Printer.printContent(GroupsAndProductsSwipeActivity.this, finalPrintText, "");
                            } catch (Exception e) {
                                new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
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
                    }).setView(layout);

            builder.show();
        }
    }

    /**
     * Same flow as the online branch of closeDay, but fetches the closure for the current user.
     * There is no offline branch; onResume hides this button when the network is missing.
     */
    private void closeUser() {
        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getClosures(TYPE_CLOSURE_BY_USER.toString(), "null", "null", new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);

                if (message.what == Constants.RESULT_OK) {

                    Closures closures;
                    try {
                        closures = ModelFromJsonInterface.getClosures(((JSONArray)message.obj).getJSONObject(0));
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }


                    View layout;
                    TextView text;
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        text = layout.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        text = new TextView(GroupsAndProductsSwipeActivity.this);
                        layout = text;
                    }

                    byte[] decodedString = Base64.decode(closures.getPrinted_ticket(), Base64.DEFAULT);

                    String finalPrintText1="";
                    try {
                        finalPrintText1 = Printer.getStringFromHtml(new String(decodedString,"UTF-8"));
                    } catch (UnsupportedEncodingException e1) {
                        e1.printStackTrace();
                    }

                    text.setText(finalPrintText1);

                    final String finalPrintText = finalPrintText1;

                    // Use the Builder class for convenient dialog construction
                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                            .setCancelable(true)
                            .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            })
                            .setNeutralButton("Tiskaj", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    try {
                                        Printer.printContent(GroupsAndProductsSwipeActivity.this, finalPrintText, "");
                                    } catch (Exception e) {
                                        new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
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
                            }).setView(layout);

                    builder.show();
                }
                return false;
            }
        });
    }

    /**
     * Third payment stage. The payment index must exist in payments (index 2 needs three active
     * payments); otherwise nothing happens. With cbCustomer checked, it opens the customer dialog
     * and continues from that dialog's save button. Without it, it pays the full value with the
     * chosen type, unless isDobavnica refuses the payment.
     */
    private void addPaymentAndCallInvoice(final Integer paymentMethod) {
        if (payments != null && payments.size() >= paymentMethod + 1) {
            if (cbCustomer.isChecked()) {
                final ArrayList<Customer> customers = MainApplication.getInstance().getDiData().selectAllActiveCustomers();
                // Single-element arrays let the anonymous listeners below record which stored
                // customer was picked and which customer was fetched from the server.
                final Integer[] customerPosition = new Integer[1];
                final Customer[] newCustomer = new Customer[1];
                final Dialog d = new Dialog(GroupsAndProductsSwipeActivity.this);
                d.setContentView(R.layout.dialog_customer);

                final AutoCompleteTextView taxText = ((AutoCompleteTextView) d.findViewById(R.id.taxText));
                final AutoCompleteTextView nameText = ((AutoCompleteTextView) d.findViewById(R.id.nameText));
                final EditText addressText = ((EditText) d.findViewById(R.id.addressText));
                final EditText cityText = ((EditText) d.findViewById(R.id.cityText));
                final EditText postalCodeText = ((EditText) d.findViewById(R.id.postalCodeText));
                final Button btnFind = d.findViewById(R.id.findCustomerButton);
                btnFind.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                btnFind.setTextColor(getResources().getColor(android.R.color.white));

                Button btnSave = d.findViewById(R.id.saveButton);
                btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                btnSave.setTextColor(getResources().getColor(android.R.color.white));

                Button btnCancel = d.findViewById(R.id.cancelButton);
                btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                btnCancel.setTextColor(getResources().getColor(android.R.color.white));

                // Two suggestion lists are built in the same order as customers. The name list
                // uses "name, address (tax)" and the tax list uses "tax (name, address)", leaving
                // out the tax part when it is empty. The click handlers rebuild these exact
                // strings to find the customer, so both formats must match.
                String[] val = new String[customers.size()];

                for (int i = 0; i < customers.size(); i++) {
                    Log.i("#######", customers.get(i).getName());
                    String customerName = customers.get(i).getName();
                    String customerAddress = customers.get(i).getAddress();
                    String customerTax = customers.get(i).getTax_number();
                    val[i] = customerName + ", " + customerAddress + "" + ((customerTax != null && customerTax.length() > 0) ? (" (" + customerTax + ")") : "");
                }

                String[] tax = new String[customers.size()];

                for (int i = 0; i < customers.size(); i++) {
                    Log.i("#######", customers.get(i).getName());
                    String customerName = customers.get(i).getName();
                    String customerAddress = customers.get(i).getAddress();
                    String customerTax = customers.get(i).getTax_number();
                    tax[i] = ((customerTax != null && customerTax.length() > 0) ? ("" + customerTax) : "") + " (" + customerName + ", " + customerAddress + ")";
                }

                nameText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, val));
                taxText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tax));

                taxText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                            long id) {
                        // A match stores the index and fills every field, with nulls shown as
                        // empty text. Later checks compare the fields against the same
                        // null-to-empty values, so an unedited pick still matches.
                        String selection = (String) parent.getItemAtPosition(pos);

                        for (int i = 0; i < customers.size(); i++) {
                            String customerName = customers.get(i).getName();
                            String customerAddress = customers.get(i).getAddress();
                            String customerTax = customers.get(i).getTax_number();

                            if (selection.equals(((customerTax != null && customerTax.length() > 0) ? ("" + customerTax) : "") + " (" + customerName + ", " + customerAddress + ")")) {
                                customerPosition[0] = i;
                                taxText.setText(customers.get(i).getTax_number() != null ? customers.get(i).getTax_number() : "");
                                nameText.setText(customers.get(i).getName() != null ? customers.get(i).getName() : "");
                                addressText.setText(customers.get(i).getAddress() != null ? customers.get(i).getAddress() : "");
                                cityText.setText(customers.get(i).getBilling_address_city() != null ? customers.get(i).getBilling_address_city() : "");
                                postalCodeText.setText(customers.get(i).getBilling_address_postalcode() != null ? customers.get(i).getBilling_address_postalcode().toString() : "");
                                break;
                            }
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
                    }
                });

                nameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View arg1, int pos,
                                            long id) {
                        // Same matching as the tax list, using the name format.
                        String selection = (String) parent.getItemAtPosition(pos);

                        for (int i = 0; i < customers.size(); i++) {
                            String customerName = customers.get(i).getName();
                            String customerAddress = customers.get(i).getAddress();
                            String customerTax = customers.get(i).getTax_number();

                            if (selection.equals(customerName + ", " + customerAddress + "" + ((customerTax != null && customerTax.length() > 0) ? (" (" + customerTax + ")") : ""))) {
                                customerPosition[0] = i;
                                taxText.setText(customers.get(i).getTax_number() != null ? customers.get(i).getTax_number() : "");
                                nameText.setText(customers.get(i).getName() != null ? customers.get(i).getName() : "");
                                addressText.setText(customers.get(i).getAddress() != null ? customers.get(i).getAddress() : "");
                                cityText.setText(customers.get(i).getBilling_address_city() != null ? customers.get(i).getBilling_address_city() : "");
                                postalCodeText.setText(customers.get(i).getBilling_address_postalcode() != null ? customers.get(i).getBilling_address_postalcode().toString() : "");
                                break;
                            }
                        }

                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
                    }
                });


                // Clears every field and sets hints. The find button is enabled only when the
                // network is available.
                setCustomerFieldsAndHints(btnFind, nameText, addressText, cityText, postalCodeText, taxText);
                btnFind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(taxText.getWindowToken(), 0);

                        btnFind.setEnabled(false);
                        // The server search uses both the typed name and the typed tax number.
                        // Each result is listed as title, plus address and tax number when the
                        // JSON has them.
                        MainApplication.getInstance().getWiWeb().findCustomer(nameText.getText().toString(), taxText.getText().toString(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                                btnFind.setEnabled(true);
                                if (message.what == Constants.RESULT_OK) {

                                    try {
                                        final JSONArray jsonArray = (JSONArray) message.obj;
                                        String[] addresses = new String[jsonArray.length()];
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            addresses[i] = jsonObject.getString("title") + (jsonObject.has("address") ? (",\n" + jsonObject.getString("address")) : "") + (jsonObject.has("tax_number") ? (",\ndavčna št. " + jsonObject.getString("tax_number")) : "") + "\n";
                                        }

                                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
                                        builder.setTitle("Iskalni rezultati:");
                                        builder.setItems(addresses, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, final int item) {
                                                (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
                                                try {
                                                    // The chosen result's url is fetched. If the reply
                                                    // is a Customer, it is kept in newCustomer and fills
                                                    // the fields; otherwise the search result's own
                                                    // title, address and tax number are used.
                                                    MainApplication.getInstance().getWiWeb().getCustomer(jsonArray.getJSONObject(item).getString("url"), new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message message) {
                                                            (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                                                            if (message.obj instanceof Customer) {
                                                                Log.i("customer", " " + ((Customer) message.obj).getTax_number());
                                                                try {
                                                                    newCustomer[0] = (Customer) message.obj;
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                                nameText.setText(((Customer) message.obj).getName());
                                                                addressText.setText(((Customer) message.obj).getAddress());
                                                                taxText.setText(((Customer) message.obj).getTax_number());
                                                            } else {
                                                                try {
                                                                    nameText.setText(jsonArray.getJSONObject(item).getString("title"));
                                                                    addressText.setText(jsonArray.getJSONObject(item).getString("address"));
                                                                    taxText.setText(jsonArray.getJSONObject(item).getString("tax_number"));
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                            return false;
                                                        }
                                                    });
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                                dialog.dismiss();
                                            }
                                        }).show();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                return false;
                            }
                        });
                    }
                });
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Cancelling drops the customer link and closes the dialog without paying.
                        order.setCustomer_ident("");
                        d.dismiss();
                    }
                });
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Offline, the order is linked to a stored or fetched customer only
                            // when tax number, name and address still equal that customer's
                            // values. The fetched customer is checked second, so it wins when both
                            // match.
                            if (!MainApplication.getInstance().getDiData().isNetworkAvailable()) {
                                if (customerPosition[0] != null && taxText.getText().toString().equals(customers.get(customerPosition[0]).getTax_number() != null ? customers.get(customerPosition[0]).getTax_number() : "") && nameText.getText().toString().equals(customers.get(customerPosition[0]).getName() != null ? customers.get(customerPosition[0]).getName() : "") && addressText.getText().toString().equals(customers.get(customerPosition[0]).getAddress() != null ? customers.get(customerPosition[0]).getAddress() : "")) {
                                    order.setCustomer_ident(customers.get(customerPosition[0]).getId());

                                }

                                if (newCustomer[0] != null && taxText.getText().toString().equals(newCustomer[0].getTax_number() != null ? newCustomer[0].getTax_number() : "") && nameText.getText().toString().equals(newCustomer[0].getName() != null ? newCustomer[0].getName() : "") && addressText.getText().toString().equals(newCustomer[0].getAddress() != null ? newCustomer[0].getAddress() : "")) {
                                    order.setCustomer_ident(newCustomer[0].getId());

                                }

                                // The typed values are written into the order even when no
                                // customer is linked, so the invoice carries them.
                                order.setCustomer_name(nameText.getText().toString());
                                order.setCustomer_tax(taxText.getText().toString());
                                order.setCustomer_address(addressText.getText().toString());
                                order.setCustomer_city(cityText.getText().toString());
                                order.setCustomer_postcode(postalCodeText.getText().toString());

                                MainApplication.getInstance().getDiData().updateSingleOrderForCustomer(order);

                                // A single payment line carries the whole order value from
                                // order.getSum(discount) with the chosen payment type. Every path
                                // to callInvoice builds the same shape.
                                ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                                TrafficPayment trafficPayment = new TrafficPayment();
                                trafficPayment.setValue(order.getSum(discount));
                                trafficPayment.setPayment(payments.get(paymentMethod));
                                trafficPayments.add(trafficPayment);

                                callInvoice(trafficPayments);
                            } else {
                                // Online, a name is required. With nothing picked, or with fields
                                // changed from the picked customer, a new customer is first
                                // created on the server. An unchanged pick links its id directly.
                                if (nameText.getText().length() > 0) {
                                    if (customerPosition[0] == null && newCustomer[0] == null) {
                                        saveNewCastomerAndCallInvoice(nameText, addressText, postalCodeText, cityText, taxText, paymentMethod);

                                    } else {
                                        order.setCustomer_company(false);

                                        if (newCustomer[0] != null && newCustomer[0].getName().equals(nameText.getText().toString()) && newCustomer[0].getAddress().equals(addressText.getText().toString()) && taxText.getText().toString().equals(newCustomer[0].getTax_number())) {
                                            order.setCustomer_ident(newCustomer[0].getId());
                                            ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                                            TrafficPayment trafficPayment = new TrafficPayment();
                                            trafficPayment.setValue(order.getSum(discount));
                                            trafficPayment.setPayment(payments.get(paymentMethod));
                                            trafficPayments.add(trafficPayment);
                                            callInvoice(trafficPayments);

                                        } else if (customerPosition[0] != null && customers.get(customerPosition[0]).getName().equals(nameText.getText().toString()) && customers.get(customerPosition[0]).getAddress().equals(addressText.getText().toString()) && taxText.getText().toString().equals(customers.get(customerPosition[0]).getTax_number())) {
                                            order.setCustomer_ident(customers.get(customerPosition[0]).getId());
                                            ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                                            TrafficPayment trafficPayment = new TrafficPayment();
                                            trafficPayment.setValue(order.getSum(discount));
                                            trafficPayment.setPayment(payments.get(paymentMethod));
                                            trafficPayments.add(trafficPayment);
                                            callInvoice(trafficPayments);
                                        } else {
                                            saveNewCastomerAndCallInvoice(nameText, addressText, postalCodeText, cityText, taxText, paymentMethod);
                                        }
                                    }
                                } else {
                                    Toast.makeText(GroupsAndProductsSwipeActivity.this, "Nepopolni podatki!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception hides the progress indicator and reports the error.
                            // The dialog closes in every case.
                            e.printStackTrace();
                            (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                            Toast.makeText(GroupsAndProductsSwipeActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                        }
                        d.dismiss();
                    }
                });

                d.show();
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                return;
            } else {
                ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                TrafficPayment trafficPayment = new TrafficPayment();
                trafficPayment.setValue(order.getSum(discount));
                trafficPayment.setPayment(payments.get(paymentMethod));
                trafficPayments.add(trafficPayment);

                // Without a customer, MainApplication.isDobavnica decides whether this payment is
                // refused. If it is, an alert is shown and no invoice is made.
                if (MainApplication.getInstance().isDobavnica(trafficPayments)) {
                    new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                            .setMessage("Dobavnica mora biti vezana na davčno številko.")
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    return;
                }

                callInvoice(trafficPayments);
            }
        }
    }

    /**
     * Creates the customer on the server from the typed fields. On success it links the id from
     * customer.id in the reply and then invoices. An empty postal code is sent as null; a
     * non-numeric one makes Integer.parseInt throw before the request, and the save button's catch
     * reports it.
     */
    private void saveNewCastomerAndCallInvoice(final AutoCompleteTextView nameText, final EditText addressText, final EditText postalCodeText, final EditText cityText, final AutoCompleteTextView taxText, final Integer paymentMethod) {
        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().putCustomer(nameText.getText().toString(), addressText.getText().toString(), postalCodeText.getText().toString().length() > 0 ? Integer.parseInt(postalCodeText.getText().toString()) : null, cityText.getText().toString(), taxText.getText().toString(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                if (message.what == Constants.RESULT_OK) {

                    try {
                        JSONObject jsonObject = (JSONObject) message.obj;
                        order.setCustomer_company(false);
                        order.setCustomer_ident(String.valueOf(jsonObject.getJSONObject("customer").getInt("id")));

                        ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                        TrafficPayment trafficPayment = new TrafficPayment();
                        trafficPayment.setValue(order.getSum(discount));
                        trafficPayment.setPayment(payments.get(paymentMethod));
                        trafficPayments.add(trafficPayment);
                        callInvoice(trafficPayments);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(GroupsAndProductsSwipeActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }


    /**
     * Resets the customer dialog to empty fields in either network state. Only the find button and
     * the tax hint differ, because lookups need the server.
     */
    private void setCustomerFieldsAndHints(Button btnFind, AutoCompleteTextView nameText, EditText addressText, EditText cityText, EditText postalCodeText, EditText taxText) {
        if (MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            btnFind.setEnabled(true);
            nameText.setEnabled(true);
            addressText.setEnabled(true);
            cityText.setEnabled(true);
            postalCodeText.setEnabled(true);
            taxText.setText("");
            nameText.setText("");
            addressText.setText("");
            cityText.setText("");
            postalCodeText.setText("");
            nameText.setHint("vpiši vsaj 2 črki...");
            taxText.setHint("vpiši davčno številko in pritisni IŠČI...");
        } else {
            btnFind.setEnabled(false);
            taxText.setEnabled(true);
            nameText.setEnabled(true);
            addressText.setEnabled(true);
            cityText.setEnabled(true);
            postalCodeText.setEnabled(true);
            taxText.setText("");
            nameText.setText("");
            addressText.setText("");
            cityText.setText("");
            postalCodeText.setText("");
            nameText.setHint("vpiši vsaj 2 črki...");
            taxText.setHint("vpiši davčno številko...");
        }
    }

    /**
     * Overload used by the payment paths in this activity. It passes fromMyPos false, so the card
     * reader step may run.
     */
    private void callInvoice(ArrayList<TrafficPayment> trafficPayments) {
        callInvoice(trafficPayments, false);
    }

    /**
     * Final payment stage. Stores the payment lines on the order and hands the order to
     * Printer.printInvoice. A result can come back as returned text, handled after the call, or
     * through the callback. The callback shows the server ticket, may print a second copy,
     * refreshes the lists and may start a card payment.
     */
    private void callInvoice(final ArrayList<TrafficPayment> trafficPayments, final Boolean fromMyPos) {
        // The discount is already part of the payment value, so it is cleared here and the next
        // bill starts without one.
        discount = 0.0;
        btnDiscount.setText("POPUST");
        pos_trafficPayments = trafficPayments;

        String invoiceNumber = "";
        // Builds the card payment reference from the location ident, the cash register ident and
        // the stored maximum invoice number plus one. Idents L1 and B2 with a maximum of 41 give
        // L1-B2-42.
        Integer invoiceNumberRaw = MainApplication.getInstance().getDiData().preferencesGetMaxInvoiceNumber().intValue() + 1;
        invoiceNumber = MainApplication.getInstance().getDiData().preferencesGetLocationsIdents()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]+"-"+MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent()+"-"+invoiceNumberRaw;
        final String finalInvoiceNumber = invoiceNumber;

        try {
            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(MILLISECONDS_TO_VIBRATE);
        } catch (Exception ignored) {
        }

        order.setTrafficPayments(trafficPayments);

        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        final String printText = Printer.printInvoice(this, MainApplication.getInstance().getDiData(), MainApplication.getInstance().getWiWeb(), order, true, new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                // The sync timer, stopped when a pay button was pressed, is armed again as soon as
                // any result arrives, successful or not.
                setupTimerForRefresh();
                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);

                if (message.what == Constants.RESULT_OK) {

                    final JSONObject tickets = (JSONObject) message.obj;
                    View layout;
                    TextView text;
                    try {
                        LayoutInflater inflater = getLayoutInflater();
                        layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        text = layout.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        text = new TextView(GroupsAndProductsSwipeActivity.this);
                        layout = text;
                    }

                    // The reply is parsed into a Traffic. Its printed ticket fills the preview,
                    // and its ident is passed to showLyonessCustomerDialog when cbLyoness is
                    // checked.
                    final Traffic traffic = ModelFromJsonInterface.getTraffic(tickets);
                    text.setText(traffic.getPrinted_ticket());

                    // printDvojnik sends a second copy only when the network is available and
                    // cbDvojnik is checked.
                    if (MainApplication.getInstance().getDiData().isNetworkAvailable() && cbDvojnik.isChecked())
                        printDvojnik(traffic);

                    // With the preview hidden, the lists refresh at once. Otherwise they refresh
                    // when either preview button is pressed.
                    if (MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                        refreshRecyclers(false);
                        if (cbLyoness.isChecked()) {
                            showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                        }
                    } else {
                        // Use the Builder class for convenient dialog construction
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                                .setCancelable(true)
                                .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        refreshRecyclers(false);
                                        if (cbLyoness.isChecked()) {
                                            showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                                        }
                                    }
                                })
                                .setNegativeButton("Printaj", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        refreshRecyclers(false);
                                        if (cbLyoness.isChecked()) {
                                            showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                                        }
                                        // An arg1 of NO_PRINTER means no printer was connected, so
                                        // the user is told how to print a copy later.
                                        if (message.arg1 == NO_PRINTER) {
                                            Toast.makeText(GroupsAndProductsSwipeActivity.this, "Tiskalnik ni povezan. Kopijo računa lahko tiskate v pregledih in analizah po tem ko povežete tiskanik.", Toast.LENGTH_LONG).show();
                                        } else {
                                            Printer.beginPrinter();
                                            Printer.printContent(GroupsAndProductsSwipeActivity.this, traffic.getPrinted_ticket(), traffic.getQr_code());
                                        }
                                    }
                                }).setView(layout);

                        builder.show();
                    }
                    setupRecyclerTables();
                    // When fromMyPos is false and useMyPosCardReader agrees, the first payment
                    // line's value is charged in euros under finalInvoiceNumber.
                    if(!fromMyPos && MainApplication.getInstance().useMyPosCardReader(trafficPayments)) MainApplication.getInstance().makePayment(GroupsAndProductsSwipeActivity.this, trafficPayments.get(0).getValue(), Currency.EUR, finalInvoiceNumber);
                }
                return false;
            }
        });

        // A non-null return is finished invoice text. It is previewed, and a fresh empty order
        // with a new timestamp id is set up on the same table: at once when the preview is hidden,
        // otherwise when Vredu is pressed.
        if (printText != null) {
            (findViewById(R.id.progress_circular)).setVisibility(View.GONE);

            View layout;
            TextView text;
            try {
                LayoutInflater inflater = getLayoutInflater();
                layout = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                text = layout.findViewById(R.id.dlgText);
            } catch (InflateException e) {
                e.printStackTrace();
                text = new TextView(this);
                layout = text;
            }
            text.setText(printText);

            if (MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                orderId = System.currentTimeMillis();
                order = new Order();
                order.setId(orderId);
                order.setStatus(Constants.ORDER_STATUS_OPENED);

                Table table = new Table();
                table.setId(tableId);
                table.setName(tableName);
                order.setTable(table);
                order.setItems(new ArrayList<Item>());
                setupRecyclerOrder();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
                        .setCancelable(true)
                        .setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                orderId = System.currentTimeMillis();
                                order = new Order();
                                order.setId(orderId);
                                order.setStatus(Constants.ORDER_STATUS_OPENED);

                                Table table = new Table();
                                table.setId(tableId);
                                table.setName(tableName);
                                order.setTable(table);
                                order.setItems(new ArrayList<Item>());
                                setupRecyclerOrder();
                            }
                        }).setView(layout);

                builder.show();
            }
            setupTimerForRefresh();
            setupRecyclerTables();
            if(!fromMyPos && MainApplication.getInstance().useMyPosCardReader(trafficPayments)) MainApplication.getInstance().makePayment(GroupsAndProductsSwipeActivity.this, trafficPayments.get(0).getValue(), Currency.EUR, finalInvoiceNumber);
        }
    }

    /**
     * Asks the server for the ticket of this traffic, reconnects the last printer and prints the
     * ticket with the traffic's QR code. Any failure, including a reply without a ticket, shows an
     * alert to check the printer and the connection.
     */
    private void printDvojnik(final Traffic traffic) {
        MainApplication.getInstance().getWiWeb().printTraffic(traffic.getId(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                    String textPrint = ((JSONObject) message.obj).getString("ticket");
                    Printer.printContent(GroupsAndProductsSwipeActivity.this, textPrint, traffic.getQr_code());
                } catch (Exception e) {
                    new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this)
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

    /**
     * Stopping the timer keeps background syncs from running while the screen is paused. onResume
     * arms it again.
     */
    @Override
    public void onPause(){
        super.onPause();
        stopTimerForRefresh();
    }
    private void stopTimerForRefresh() {
        if(timer!=null) {
            timer.cancel();
            timer=null;
        }
    }

    /**
     * Rebuilds everything the screen shows: the timer, groups and products, and the current
     * table's order. A server fetch of every table's orders is posted a millisecond later and
     * re-derives the order when it returns. Pay buttons take the names of up to three active
     * payment types and are hidden beyond that count.
     */
    @Override
    public void onResume(){
        super.onResume();
        setupTimerForRefresh();
        refreshRecyclers(true);
        setupOrdersDetails();

        Runnable r = new Runnable(){
            public void run(){
                MainApplication.getInstance().getWiWeb().getOrdersOnTables(null, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        setupOrdersDetails();
                        return false;
                    }
                });
            }
        };
        new Handler().postDelayed(r, 1);

        payments = MainApplication.getInstance().getDiData().selectAllActivePayments();

        if(payments.size()>0) {
            pay1Button.setText(payments.get(0).getName());
            pay1Button.setVisibility(View.VISIBLE);
        } else {
            pay1Button.setVisibility(View.GONE);
        }
        if(payments.size()>1) {
            pay2Button.setText(payments.get(1).getName());
            pay2Button.setVisibility(View.VISIBLE);
        } else {
            pay2Button.setVisibility(View.GONE);
        }
        if(payments.size()>2) {
            pay3Button.setText(payments.get(2).getName());
            pay3Button.setVisibility(View.VISIBLE);
        } else {
            pay3Button.setVisibility(View.GONE);
        }

        // Without a network both closure buttons are hidden, because both call the server.
        if(!MainApplication.getInstance().getDiData().isNetworkAvailable()) izmenaButton.setVisibility(View.GONE);
        if(!MainApplication.getInstance().getDiData().isNetworkAvailable()) closeUserButton.setVisibility(View.GONE);
        connectPrinter();
    }

    /**
     * Arms a repeating sync only when table sync is on and the sync interval is above 0 for the
     * selected location. The interval is both the first delay and the period, so 30000 gives a
     * sync every 30 seconds. Each tick fetches every table's orders from the server and then
     * repeats the selection logic of setupOrdersDetails.
     */
    private void setupTimerForRefresh() {
        if(MainApplication.getInstance().getDiData().preferencesGetSyncTables(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]) && MainApplication.getInstance().getDiData().preferencesGetSyncMillis(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()])>0){
            if(timer!=null) timer.cancel();
            timer = new Timer();
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    MainApplication.getInstance().getWiWeb().getOrdersOnTables(null, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {

                            // Unlike setupOrdersDetails, this path passes the tables to the
                            // existing adapter with setItems instead of building a new adapter.
                            itemsTables = MainApplication.getInstance().getDiData().selectAllTables();
                            Boolean exists = false;
                            int selectedTableLocation = 0;

                            try{
                                // --- preset free tables
                                for (int i = 0; i < itemsTables.size(); i++) {
                                    exists = tableId.equals(itemsTables.get(i).getId());
                                    if(exists) selectedTableLocation = i;
                                    itemsTables.get(i).setSelected(exists);
                                }

                                // --- try to get order from selected table
                                orders = MainApplication.getInstance().getDiData().selectAllOrders();
                                exists = false;
                                for (int i = 0; i < orders.size(); i++) {
                                    try {
                                        if (orders.get(i).getTable().getId().equals(itemsTables.get(selectedTableLocation).getId())) {
                                            orderId = orders.get(i).getId();
                                            tableId = orders.get(i).getTable().getId();
                                            tableName = orders.get(i).getTable().getName();
                                            exists = true;
                                            break;
                                        }
                                    } catch (Exception e) {
                                        orderId = System.currentTimeMillis();
                                        tableId = orders.get(i).getTable().getId();
                                        tableName = orders.get(i).getTable().getName();
                                        return true;
                                    }
                                }
                                // --- order does not exists
                                if (!exists) {
                                    orderId = System.currentTimeMillis();
                                    tableId = itemsTables.get(selectedTableLocation).getId();
                                    tableName = itemsTables.get(selectedTableLocation).getName();
                                }

                                order = MainApplication.getInstance().getDiData().selectOrder(orderId);

                                if (order.getId() == null) {
                                    order.setId(orderId);
                                    order.setStatus(Constants.ORDER_STATUS_OPENED);

                                    Table table = new Table();
                                    table.setId(tableId);
                                    table.setName(tableName);
                                    order.setTable(table);
                                }

                                adapterTable.setItems(itemsTables);
                                setupRecyclerOrder();

                            } catch (Exception e) {
                                try {
                                    adapterOrder.setItems(order.getItems());
                                } catch (Exception ee) {
                                    ee.printStackTrace();
                                }

                                e.printStackTrace();
                            }

                            return false;
                        }
                    });

                }
            }, MainApplication.getInstance().getDiData().preferencesGetSyncMillis(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]), MainApplication.getInstance().getDiData().preferencesGetSyncMillis(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]));
        }
    }

    /**
     * Always reloads groups and re-derives the current order. Only when reloadGroups is true does
     * it also rebuild the group strip and product pager and retry the printer; a plain order
     * change does not need those.
     */
    private void refreshRecyclers(Boolean reloadGroups) {
        items = MainApplication.getInstance().getDiData().selectAllGroupsWithProducts();
        setupOrdersDetails();
        if (reloadGroups) {
            setupRecyclerGroup();
        }
        if (reloadGroups) {
            setupRecyclerProducts();
        }
        if (reloadGroups) {
            connectPrinter();
        }
    }

    /**
     * Selects the current table and its order from the local store. The table whose id equals
     * tableId is flagged; if none matches, the first table is used. The first order on that table
     * supplies orderId, tableId and tableName; with no order, a new timestamp id is taken. A
     * lookup with no stored row returns an order without an id, which then gets that id, OPENED
     * status and a Table built from the current id and name.
     */
    private boolean setupOrdersDetails() {
        try {
            itemsTables = MainApplication.getInstance().getDiData().selectAllTables();
            Boolean exists = false;
            int selectedTableLocation = 0;

            // --- preset free tables
            for (int i = 0; i < itemsTables.size(); i++) {
                exists = tableId.equals(itemsTables.get(i).getId());
                if(exists) selectedTableLocation = i;
                itemsTables.get(i).setSelected(exists);
            }

            // --- try to get order from selected table
            orders = MainApplication.getInstance().getDiData().selectAllOrders();
            exists = false;
            for (int i = 0; i < orders.size(); i++) {
                try {
                        if (orders.get(i).getTable().getId().equals(itemsTables.get(selectedTableLocation).getId())) {
                            orderId = orders.get(i).getId();
                            tableId = orders.get(i).getTable().getId();
                            tableName = orders.get(i).getTable().getName();
                            exists = true;
                            break;
                        }
                } catch (Exception e) {
                    orderId = System.currentTimeMillis();
                    tableId = orders.get(i).getTable().getId();
                    tableName = orders.get(i).getTable().getName();
                    return true;
                }
            }
            // --- order does not exists
            if(!exists) {
                orderId = System.currentTimeMillis();
                tableId = itemsTables.get(selectedTableLocation).getId();
                tableName = itemsTables.get(selectedTableLocation).getName();
            }

            order = MainApplication.getInstance().getDiData().selectOrder(orderId);

            if(order.getId()==null) {
                order.setId(orderId);
                order.setStatus(Constants.ORDER_STATUS_OPENED);

                Table table = new Table();
                table.setId(tableId);
                table.setName(tableName);
                order.setTable(table);
            }

            setupRecyclerTables();
            setupRecyclerOrder();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds a fresh one-column table list, with long click to rename and click to switch. It then
     * scrolls to tableLastPosition so the list does not jump to the top after each rebuild.
     */
    private void setupRecyclerTables() {
        GridLayoutManager layoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        recyclerViewTable.setLayoutManager(layoutManager);

        adapterTable = new TableAdapter(itemsTables, this, MainApplication.getInstance().getDiData());
        adapterTable.setOnItemLongClickListener(new TableAdapter.OnItemLongClickListener() {
            @Override
            public void onItemLongClick(View v, final int position) {

                AlertDialog.Builder alert = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
                final EditText edittext = new EditText(GroupsAndProductsSwipeActivity.this);
                alert.setTitle("Spremeni naziv mize");
                alert.setView(edittext);

                alert.setPositiveButton("Shrani", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String newTableName = edittext.getText().toString();

                        Table table = itemsTables.get(position);
                        // The custom name is stored under a key joining user id, table id and
                        // table name, so names are kept per user. notifyItemChanged then redraws
                        // that row.
                        MainApplication.getInstance().getDiData().preferencesSetCustomTableName(MainApplication.getInstance().getDiData().preferencesGetUserId()+table.getId()+table.getName(), newTableName);

                        adapterTable.notifyItemChanged(position);
                    }
                });

                alert.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });

                alert.show();

            }
        });

        adapterTable.setOnItemClickListener(new TableAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {

                // For tables after the first, the table's orders are also fetched from the server
                // a millisecond later. When the reply arrives and the table is still selected, the
                // selection runs again with the fresh data. The local selection below runs at once
                // in every case.
                if(position > 0) {
                    Runnable r = new Runnable(){
                        public void run(){
                            try {
                                MainApplication.getInstance().getWiWeb().getOrdersOnTables(Integer.valueOf(itemsTables.get(position).getId()), new Handler.Callback() {
                                    @Override
                                    public boolean handleMessage(Message message) {
                                        try {
                                            if (itemsTables.get(position).getSelected()) {
                                                setupOrderOnTableDetails(position);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                        return false;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }};
                    new Handler().postDelayed(r, 1);
                }

                setupOrderOnTableDetails(position);
            }
        });
        recyclerViewTable.setAdapter(adapterTable);
        if (recyclerViewTable.getItemDecorationCount() == 0) recyclerViewTable.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        Log.i("#########",""+tableLastPosition);
        recyclerViewTable.scrollToPosition(tableLastPosition);

    }

    /**
     * Makes the table at position current. The first stored order on it supplies orderId and the
     * table fields; otherwise a new timestamp id is used. refreshRecyclers(false) then re-derives
     * and redraws. The first visible row is saved beforehand because refreshRecyclers rebuilds the
     * table adapter.
     */
    private void setupOrderOnTableDetails(int position) {
        tableLastPosition = ((GridLayoutManager)recyclerViewTable.getLayoutManager()).findFirstVisibleItemPosition();

        orders = MainApplication.getInstance().getDiData().selectAllOrders();
        Boolean exists = false;

        for (int i = 0; orders != null && i < orders.size(); i++) {
            try {
                if (orders.get(i).getTable().getId().equals(itemsTables.get(position).getId())) {
                    orderId = orders.get(i).getId();
                    tableId = orders.get(i).getTable().getId();
                    tableName = orders.get(i).getTable().getName();
                    exists = true;
                    refreshRecyclers(false);
                    break;
                }
            } catch (Exception e) {
                orderId = System.currentTimeMillis();
                tableId = orders.get(i).getTable().getId();
                tableName = orders.get(i).getTable().getName();
                refreshRecyclers(false);
                return;
            }
        }

        if(!exists) {
            try {
                orderId = System.currentTimeMillis();
                tableId = itemsTables.get(position).getId();
                tableName = itemsTables.get(position).getName();

                refreshRecyclers(false);
            } catch (Exception e) {
                setupOrderOnTableDetails(position);
                e.printStackTrace();
            }
        }
    }

    /**
     * Tapping a group colors the action bar, scrolls the product pager to that group's page and
     * tells the product adapter which group is active. The positions line up because both lists
     * come from items.
     */
    private void setupRecyclerGroup() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerViewGroup.setLayoutManager(layoutManager);

        adapterGroup = new GroupTabletAdapter(items, this);
        adapterGroup.setOnItemClickListener(new GroupTabletAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                setPosition(position);
                recyclerView.scrollToPosition(position);
                adapterProduct.setIndexGroup(position);
            }
        });
        recyclerViewGroup.setAdapter(adapterGroup);
    }

    /**
     * Lists the current search results. Tapping one adds a single unit at its catalogue price to
     * the current order through addProduct.
     */
    private void setupRecyclerSearch() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewSearch.setLayoutManager(layoutManager);

        adapterSearch = new SearchAdapter(searchList, this);
        adapterSearch.setOnItemClickListener(new SearchAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                try {
                    Product product = searchList.get(position);

                    Item tmpItem = new Item();
                    tmpItem.setId(orderId);
                    tmpItem.setName(product.getName());
                    tmpItem.setPrice(product.getPrice_mpc());
                    tmpItem.setQuantity(1.0);
                    tmpItem.setStatus(Constants.ORDER_STATUS_OPENED);
                    tmpItem.setTable_id(tableId);
                    tmpItem.setProduct(product);
                    tmpItem.setUploaded(false);
                    tmpItem.setDiscount(0.0);

                    addProduct(tmpItem);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        recyclerViewSearch.setAdapter(adapterSearch);
        if (recyclerViewSearch.getItemDecorationCount() == 0) recyclerViewSearch.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
    }

    /**
     * Rebuilds the order list over order.getItems(), so it must run after order is replaced. It
     * also hands orderId and tableId to the product adapter, which creates lines from the product
     * pages. It then scrolls to the last line so new lines stay in view.
     */
    private void setupRecyclerOrder() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        recyclerViewOrder.setLayoutManager(layoutManager);

        adapterOrder = new OrderItemTabletAdapter(order.getItems(), this);

        if(adapterProduct!=null) {
            adapterProduct.setOrderId(orderId);
            adapterProduct.setTableId(tableId);
        }

        adapterOrder.setOnItemClickListener(new OrderItemTabletAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                showDetailsOfOrderItem(order.getItems().get(position));
            }
        });
        recyclerViewOrder.setAdapter(adapterOrder);
        if (recyclerViewOrder.getItemDecorationCount() == 0) recyclerViewOrder.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));

        if(adapterOrder.getItemCount()>0) {
            recyclerViewOrder.scrollToPosition(adapterOrder.getItemCount() - 1);
        }
        // Updates the total and enables or disables the pay buttons to match.
        setSumText();
    }


    /**
     * Asks for a customer id and opens WebLyonessActivity with the stored credentials, the bill
     * amount and the invoice ident. The Done key and the button do the same thing.
     */
    public void showLyonessCustomerDialog(final String amount, final String invoiceNumber) {
        final Dialog d = new Dialog(GroupsAndProductsSwipeActivity.this);
        d.setContentView(R.layout.dialog_lyoness_customer);

        final EditText customerLyoness = ((EditText) d.findViewById(R.id.customerIdLyoness));
        Button btnInvoice = d.findViewById(R.id.btnInvoiceLyoness);

        customerLyoness.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    invoiceLyoness(MainApplication.getInstance().getDiData().preferencesGetLyonessUsername(), MainApplication.getInstance().getDiData().preferencesGetLyonessPassword(), customerLyoness.getText().toString(), amount, invoiceNumber);
                    d.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        btnInvoice.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                try {
                    invoiceLyoness(MainApplication.getInstance().getDiData().preferencesGetLyonessUsername(), MainApplication.getInstance().getDiData().preferencesGetLyonessPassword(), customerLyoness.getText().toString(), amount, invoiceNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });

        d.show();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Asks for credentials and passes them to loginLyoness. The Done key on the password field and
     * the button do the same thing.
     */
    public void showLyonessLoginDialog() {
        final Dialog d = new Dialog(GroupsAndProductsSwipeActivity.this);
        d.setContentView(R.layout.dialog_lyoness_login);

        final EditText passwordLyoness = ((EditText) d.findViewById(R.id.passwordLyoness));
        final EditText usernameLyoness = ((EditText) d.findViewById(R.id.usernameLyoness));
        Button btnLogin = d.findViewById(R.id.btnLoginLyoness);

        passwordLyoness.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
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

                try {
                    loginLyoness(usernameLyoness, passwordLyoness);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });

        d.show();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }


    /**
     * Saves the typed credentials to preferences and opens the web activity with empty customer,
     * amount and invoice fields.
     */
    private void loginLyoness(EditText usernameLyoness, EditText passwordLyoness) {
        Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, WebLyonessActivity.class);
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
     * Opens the web activity with all five values as string extras.
     */
    private void invoiceLyoness(String username, String password, String customer_id, String amount, String invoice_number) {
        Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, WebLyonessActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("amount", amount);
        intent.putExtra("invoice_number", invoice_number);
        startActivity(intent);
    }

    /**
     * Edits one order line in a dialog. Price and name are editable only when the product allows
     * it, and addons can append to the name. Save rewrites the line and erase removes it; both
     * post the table's lines to the server and refresh the list and total.
     */
    public void showDetailsOfOrderItem(final Item item) {

        final Dialog d = new Dialog(GroupsAndProductsSwipeActivity.this);
        d.setContentView(R.layout.dialog_product);

        final TextView priceUnitText = d.findViewById(R.id.priceUnitText);
        final EditText priceText = ((EditText) d.findViewById(R.id.priceText));
        final EditText nameText = ((EditText) d.findViewById(R.id.nameText));
        final EditText discountText = ((EditText) d.findViewById(R.id.discountText));
        final LinearLayout addonsLayout = ((LinearLayout) d.findViewById(R.id.addonsLayout));
        final Spinner addonsSpinner = ((Spinner) d.findViewById(R.id.addonsSpinner));
        final Spinner removeonsSpinner = ((Spinner) d.findViewById(R.id.removeonsSpinner));

        priceUnitText.setText("\u20ac");
        priceText.setText("" + item.getPrice());
        priceText.setEnabled(item.getProduct().getPrice_change());
        nameText.setText(item.getName());
        nameText.setEnabled(item.getProduct().getName_change());
        // The field shows the line's formatted discount. On save the typed percentage is divided
        // by 100, so 10 becomes 0.1.
        discountText.setText(item.getDiscountFormatted());

        // Addons come from a comma-separated preference for the selected location. If every entry
        // is empty the addon row is hidden. The same list feeds both spinners.
        String[] addons = MainApplication.getInstance().getDiData().preferencesGetAddons(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]).split(",");
        if (TextUtils.join("", addons).length() > 0) {
            final ArrayAdapter<String> addonsAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, addons);
            addonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Empty entries do nothing, which also absorbs the selection a Spinner reports
                    // once after its adapter is set when the first entry is empty. ODSTRANI VSE
                    // resets the name to the product name; any other entry appends ", z" and its
                    // text.
                    if (addonsAdapter.getItem(position).equals(""))
                        return;
                    if (!addonsAdapter.getItem(position).equals("ODSTRANI VSE"))
                        nameText.setText(nameText.getText() + ", z " + String.valueOf(addonsAdapter.getItem(position)));
                    else
                        nameText.setText(item.getProduct().getName());
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            addonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addonsSpinner.setAdapter(addonsAdapter);

            final ArrayAdapter<String> removeonsAdapter = new ArrayAdapter<>(this,
                    android.R.layout.simple_spinner_item, addons);
            removeonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Same handling as the addon spinner, but appends ", brez" and the entry's
                    // text.
                    if (removeonsAdapter.getItem(position).equals(""))
                        return;
                    if (!removeonsAdapter.getItem(position).equals("ODSTRANI VSE"))
                        nameText.setText(nameText.getText() + ", brez " + String.valueOf(removeonsAdapter.getItem(position)));
                    else
                        nameText.setText(item.getProduct().getName());
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) { }
            });
            removeonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            removeonsSpinner.setAdapter(removeonsAdapter);
        } else {
            addonsLayout.setVisibility(View.GONE);
        }

        ((TextView) d.findViewById(R.id.descriptionText)).setText(item.getProduct().getDescription());


        Button btnSave = d.findViewById(R.id.saveButton);
        btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        btnSave.setTextColor(getResources().getColor(android.R.color.white));

        Button btnCancel = d.findViewById(R.id.cancelButton);
        btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        btnCancel.setTextColor(getResources().getColor(android.R.color.white));

        Button btnErase = d.findViewById(R.id.eraseButton);
        btnErase.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        btnErase.setTextColor(getResources().getColor(android.R.color.white));


        final EditText quantityNumber = d.findViewById(R.id.quantityNumber);
        quantityNumber.setText(item.getQuantity().toString());
        final TextWatcher editNumberTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Values above -0.01, which includes 0, become the new quantity. A negative
                    // number only warns and keeps the previous value. Text that is not a number
                    // resets the field to 1, which fires this watcher again with 1.
                    if (s.toString().length() > 0 && Double.parseDouble(s.toString()) > -0.01) {
                        quantity = Double.parseDouble(s.toString());
                    } else {
                        Toast.makeText(GroupsAndProductsSwipeActivity.this, "Napaka pri vpisu količine", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    quantity = 1.0;
                    quantityNumber.setText("1");
                    Toast.makeText(GroupsAndProductsSwipeActivity.this, "Napaka pri vpisu količine", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        };

        // The watcher is attached after the text is set, so filling the field does not trigger it.
        // quantity is then seeded from the line itself.
        quantityNumber.addTextChangedListener(editNumberTextWatcher);
        quantity = item.getQuantity();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Price and discount are parsed before anything is written. Bad input
                    // therefore leaves the stored line untouched and only closes the dialog.
                    Double price = Double.parseDouble(priceText.getText().toString());
                    Double lineDiscount = Double.parseDouble(discountText.getText().length() > 0 ? discountText.getText().toString() : "0") / 100;
                    // The line is saved as DELETED and then rewritten as OPENED with the new
                    // values. If the name changed, the stored row under the old product id and
                    // name is deleted first.
                    item.setStatus(Constants.ORDER_STATUS_DELETED);
                    MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, false);
                    item.setStatus(Constants.ORDER_STATUS_OPENED);

                    if (!item.getName().equals(nameText.getText().toString())) {
                        MainApplication.getInstance().getDiData().deleteOldItemFromOrder(item.getId(), item.getProduct().getId(), item.getName());
                    }

                    item.setDiscount(lineDiscount);

                    item.setQuantity(quantity);
                    item.setName(nameText.getText().toString());
                    item.setPrice(price);
                    MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, false);

                    MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            return false;
                        }
                    });

                    recyclerViewOrder.getAdapter().notifyDataSetChanged();
                    setSumText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });
        btnErase.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Erase saves the line as DELETED with quantity 0, removes it from memory and
                // sends the remaining lines to the server.
                item.setStatus(Constants.ORDER_STATUS_DELETED);
                item.setQuantity(0.0);
                MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, false);
                order.getItems().remove(item);

                MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        return false;
                    }
                });

                recyclerViewOrder.getAdapter().notifyDataSetChanged();
                setSumText();
                d.dismiss();
            }
        });
        d.show();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    /**
     * Returns 8/15 of the screen width in whole pixels; 1920 gives 1920 * 8 / 15 = 1024. The
     * product pager and its adapter both use it as the page width.
     */
    private int getListviewWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x * 8 / 15;
        return width;
    }

    /**
     * Builds the horizontal product pager over items, one page per group. It opens on group_index
     * when the intent has it, and keeps the action bar in step with whichever page is fully
     * visible.
     */
    private void setupRecyclerProducts() {
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setWidth(getListviewWidth());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapterProduct = new ProductSwipeTabletAdapter(items, getListviewWidth(), orderId, tableId, this);
        recyclerView.setAdapter(adapterProduct);
        if (items.size() > 0 && getIntent().hasExtra("group_index")) {
            recyclerView.scrollToPosition(getIntent().getIntExtra("group_index", 0));
            adapterProduct.setIndexGroup(getIntent().getIntExtra("group_index", 0));
        }

        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    // findFirstCompletelyVisibleItemPosition returns RecyclerView.NO_POSITION
                    // while a swipe shows no whole page. setPosition ignores that value, so the
                    // title stays on the last group.
                    if(instance!=null) instance.setPosition(layoutManager.findFirstCompletelyVisibleItemPosition());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setSumText();
    }

    /**
     * Sets the action bar title and color from the group at this index and tells the product
     * adapter which group is active. It does nothing for NO_POSITION.
     */
    private void setPosition(int groupsPosition) {
        if (groupsPosition == RecyclerView.NO_POSITION) return;

        try {
            Log.i("POSITION", String.valueOf(groupsPosition));
            int position = groupsPosition;
            try {
                if(items != null) {
                    getSupportActionBar().setTitle(items.get(position).getName());
                    getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(items.get(position).getColor())));
                }
            } catch (Exception e) {
                // An unparseable color or an out-of-range index falls back to the primary green.
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.PrimaryGreen)));
            }

            if (adapterProduct != null) {
                adapterProduct.setIndexGroup(position);
            }

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the static instance unless a new copy of this activity was started from here, then
     * closes the printer. Errors are only logged, so super.onDestroy still runs.
     */
    @Override
    protected void onDestroy() {
        try{
            if(deleteInstance == null || deleteInstance == true) instance = null;
            Printer.closePrinter();
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Appends a line to the current order. The line's consecutive index is the current line count,
     * so a fourth line gets 3, and its price-change marker is cleared. It is then stored with the
     * true flag of insertOrUpdateSingleOrderItem, added in memory, posted to the server for
     * tableId, and the list is rebuilt.
     */
    public void addProduct(Item item) {
        try{
            Vibrator v = (Vibrator)getSystemService(Context.VIBRATOR_SERVICE);
            v.vibrate(MILLISECONDS_TO_VIBRATE);
        } catch (Exception ignored) {}
        Toast.makeText(this, "Dodan artikel: " + item.getName(), Toast.LENGTH_SHORT).show();

        // An order fresh from the store may have no line list yet.
        if (order.getItems() == null) order.setItems(new ArrayList<Item>());
        item.setConsecutive_item(order.getItems().size());
        item.setPrice_change(0);

        MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, true);
        order.getItems().add(item);

        MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) { return false; }
        });
        setupRecyclerOrder();
    }

    /**
     * Sums quantity times price minus the line discount fraction, formatted with up to two
     * decimals. Example: 2 at 3.5 with a 0.1 discount gives 7.0 - 0.7 = 6.3, shown as 6.3. The
     * whole-bill discount is not included.
     */
    public String getSumText(Order order) {
        Double sum = 0.0;

        for (int i = 0; order != null && order.getItems() != null && i < order.getItems().size(); i++) {
            Double price = order.getItems().get(i).getQuantity() * order.getItems().get(i).getPrice();
            Double discount = price * order.getItems().get(i).getDiscount();
            sum += (price - discount);
        }

        DecimalFormat df = new DecimalFormat("#0.##");
        return df.format(sum);
    }

    /**
     * Pay buttons are enabled only when the order has at least one line.
     */
    public void setSumText() {
        sumPrice.setText("Skupaj: \u20ac" + getSumText(order));

        if (order == null || order.getItems() == null || order.getItems().size() == 0) {
            pay1Button.setEnabled(false);
            pay2Button.setEnabled(false);
            pay3Button.setEnabled(false);

        } else {
            pay1Button.setEnabled(true);
            pay2Button.setEnabled(true);
            pay3Button.setEnabled(true);
        }

    }

    /**
     * Handles two results: a printer chosen in DeviceListActivity, which is stored and connected,
     * and the outcome of a card payment started by callInvoice.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE_SECURE:
                // When DeviceListActivity returns with a device to connect
                if (resultCode == Activity.RESULT_OK) {
                    Printer.closePrinter();
                    selectedBDAddress = data.getExtras().getString(DeviceListActivity.EXTRA_DEVICE_ADDRESS);
                    MainApplication.getInstance().getDiData().preferencesSetPrinterAddress(selectedBDAddress);
                    connectPrinter();
                }
                break;
            case MainApplication.REQUEST_TRANSACTION: //MYPOS
                if (resultCode == RESULT_OK) {
                    if(data==null){
                        Toast.makeText(this, "Transaction cancelled", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // get status
                    final int transactionStatus = data.getIntExtra("status", 3);
                    if (transactionStatus == 0) {

                        Toast.makeText(this, "Payment transaction has completed successfully.", Toast.LENGTH_SHORT).show();

                    } else {
                        Toast.makeText(this, "Payment transaction has completed. Result: " + transactionStatus, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "Transaction cancelled", Toast.LENGTH_SHORT).show();
                }

                break;
        }
    }

    /**
     * On a device reported by isDeviceMyPosWithPrinter, it only confirms and turns auto-connect
     * on. Otherwise it needs an enabled Bluetooth adapter, and it opens the stored printer address
     * only when auto-connect is on, no printer is connected and the address is not empty.
     */
    private void connectPrinter() {
        if(MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            return;
        }

        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) return;
        else if (!bluetoothAdapter.isEnabled()) return;

        if (MainApplication.getInstance().getDiData().preferencesGetAutoConnectPrinter() && Printer.isNotConnected() && MainApplication.getInstance().getDiData().preferencesGetPrinterAddress().length() > 0) {
            try {
                // A failed open closes the printer, shows the failure in the title and turns
                // auto-connect off. Later calls then skip the attempt until the menu's connect
                // item turns it back on.
                if (!Printer.openPrinter(MainApplication.getInstance().getDiData().preferencesGetPrinterAddress())) {
                    Printer.closePrinter();
                    setTitle(R.string.bluetooth_connect_fail);
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
                    return;
                } else {
                    Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
            }
        }

        // Redraws the menu so printer items match the new state. The early returns above skip this
        // step.
        invalidateOptionsMenu();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_tables, menu);
        return true;
    }

    /**
     * Runs on every invalidateOptionsMenu. Hides most items on this screen and keeps user change
     * and refresh. Shows the online or offline item to match isNetworkAvailable. Shows cbLyoness
     * only while logged in, and unchecks it otherwise so no bill opens that dialog.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.findItem(R.id.action_printer_connect).setVisible(false);
        menu.findItem(R.id.action_printer_disconnect).setVisible(false);
        menu.findItem(R.id.action_printer_test).setVisible(false);
        menu.findItem(R.id.action_delete_all_orders).setEnabled(false);
        menu.findItem(R.id.action_change_sort_color).setVisible(false);
        menu.findItem(R.id.action_change_sort_value).setVisible(false);
        menu.findItem(R.id.action_login_lyoness).setVisible(false);
        menu.findItem(R.id.action_logout_lyoness).setVisible(false);
        menu.findItem(R.id.action_change_cashregister).setEnabled(cashRegisters.size()>1);

        menu.findItem(R.id.action_close_day).setVisible(false);
        menu.findItem(R.id.action_close_user).setVisible(false);
        menu.findItem(R.id.action_stock_check).setVisible(false);
        menu.findItem(R.id.action_previews).setVisible(false);

        menu.findItem(R.id.action_taxi_on).setVisible(false);
        menu.findItem(R.id.action_taxi_off).setVisible(false);

        menu.findItem(R.id.action_change_user).setVisible(true);
        menu.findItem(R.id.action_refresh).setVisible(true);

        menu.findItem(R.id.action_online).setVisible(MainApplication.getInstance().getDiData().isNetworkAvailable());
        menu.findItem(R.id.action_offline).setVisible(!MainApplication.getInstance().getDiData().isNetworkAvailable());

        menu.findItem(R.id.action_logout).setVisible(false);

        if (MainApplication.getInstance().getDiData().preferencesIsLyonessLoggedIn())
            cbLyoness.setVisibility(View.VISIBLE);
        else {
            cbLyoness.setVisibility(View.GONE);
            cbLyoness.setChecked(false);
        }
        return true;
    }

    /**
     * Each handled item returns true; anything else goes to the superclass, which covers items
     * this activity does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_printer_connect) {
            // Auto-connect is switched on before picking, so connectPrinter opens the returned
            // address from onActivityResult.
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE_SECURE);
            return true;
        } else if (id == R.id.action_printer_disconnect) {
            Printer.closePrinter();
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_printer_test) {
            if(Printer.isNotConnected()) {
                return true;
            } else {
                // A lone carriage return is sent as the test print.
                Printer.printContent(GroupsAndProductsSwipeActivity.this, "\r", "");
            }
            return true;
        } else if (id == R.id.action_delete_all_orders) {
            MainApplication.getInstance().getDiData().deleteOrders(true);
            refreshRecyclers(false);
            return true;
        } else if (id == R.id.action_change_sort_color) {
            // Changes the stored sort key and rebuilds groups and products so the new order shows.
            MainApplication.getInstance().getDiData().preferencesSetSort("color");
            refreshRecyclers(true);
            return true;
        } else if (id == R.id.action_change_sort_value) {
            MainApplication.getInstance().getDiData().preferencesSetSort("sort_order");
            refreshRecyclers(true);
            return true;
        } else if (id == R.id.action_login_lyoness) {
            showLyonessLoginDialog();
            return true;
        } else if (id == R.id.action_logout_lyoness) {
            MainApplication.getInstance().getDiData().preferencesSetLyonessPassword("");
            MainApplication.getInstance().getDiData().preferencesSetLyonessUsername("");
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_change_cashregister) {
            String[] val = new String[cashRegisters.size()];
            for (int i = 0; i < cashRegisters.size(); i++)
                val[i] = cashRegisters.get(i).getIdent() + " - " + cashRegisters.get(i).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(val, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // The chosen register is stored in preferences. callInvoice reads its ident
                    // for the next card payment reference.
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());
                }
            });

            AlertDialog alert = builder.create();
            alert.show();

            return true;
        } else if (id == R.id.action_taxi_on) {
            MainApplication.getInstance().getDiData().preferencesSetTaxi(true);
            return true;
        } else if (id == R.id.action_taxi_off) {
            MainApplication.getInstance().getDiData().preferencesSetTaxi(false);
            return true;
        } else if (id == R.id.action_change_user) {
            String[] val = new String[MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().size()];
            val = MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().toArray(val);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(MainApplication.getInstance().getDiData().preferencesGetUsername()+" - Izberite uporabnika");
            builder.setItems(val, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // Re-reads the user list by the chosen index, so the list must not change
                    // while the dialog is open.
                    showChangeUserDialog(MainApplication.getInstance().getDiData().preferencesGetUsersInDevice().get(item));
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
            return true;
        } else if (id == R.id.action_refresh) {
            (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
            // Reloads all data from the server and, on success, rebuilds every list including
            // groups and products.
            MainApplication.getInstance().getWiWeb().refreshAll(GroupsAndProductsSwipeActivity.this, new Handler.Callback() {
                @Override
                public boolean handleMessage(Message message) {
                    (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                    if (message.what == Constants.RESULT_OK) {
                        refreshRecyclers(true);
                        Toast.makeText(getApplicationContext(), "Uspešno osveženi podatki.", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), "Zgodila se je napaka. Preverite povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                    }

                    return false;
                }
            });
            return true;
        } else if (id == R.id.action_stock_check) {
            stockCheck();
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_online) {
            // action_online is visible while online. Choosing it sets the offline preference to
            // true, and action_offline sets it back to false.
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
     * Logs in as another user on this device. The stored password for the chosen name is
     * prefilled, and the name too unless OTHER_USER was picked. The Done key and the button both
     * call loginUser.
     */
    public void showChangeUserDialog(String userInDeviceName) {
        final Dialog d = new Dialog(GroupsAndProductsSwipeActivity.this);
        d.setContentView(R.layout.dialog_change_user_login);

        final EditText passwordText = ((EditText) d.findViewById(R.id.passwordAdmin));
        passwordText.setText(MainApplication.getInstance().getDiData().preferencesGetUserPasswordInDevice(userInDeviceName));

        final EditText usernameText = ((EditText) d.findViewById(R.id.usernameAdmin));
        final CheckBox cbRememberMe = ((CheckBox) d.findViewById(R.id.cbRememberMe));

        if(!userInDeviceName.equals(OTHER_USER)) usernameText.setText(userInDeviceName);
        Button btnLogin = d.findViewById(R.id.btnLoginAdmin);

        passwordText.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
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

    /**
     * Requests an API token for the credentials. On success it continues to location and cash
     * register selection; on failure it shows a toast.
     */
    private void loginUser(final String username, final String password, final boolean rememberMe) {
        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getApiTokenWithUsernameAndPassword(username, password, rememberMe, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                if (message.what == Constants.RESULT_OK) {
                    goToSelectLocationOrCashRegisterSelectWithOld();
                } else {
                    Toast.makeText(GroupsAndProductsSwipeActivity.this, "Zgodila se je napaka pri vpisu. Preverite povezavo in poskusite znova.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Offers a quick return to the previously used cash register. The stored location index must
     * be in range, there must be more than one register or location, and the stored register must
     * still exist with the same id, ident and name. In every other case, including exceptions,
     * normal selection runs.
     */
    private void goToSelectLocationOrCashRegisterSelectWithOld() {

        try {

            Integer locationIndex = MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex();
            String cashRegisterId = MainApplication.getInstance().getDiData().preferencesGetCashRegisterId();
            String cashRegisterIdent = MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent();
            String cashRegisterName = MainApplication.getInstance().getDiData().preferencesGetCashRegisterName();

            Boolean exists = false;
            if(locationIndex!=null && MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length>locationIndex && (MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters().size()>1 || MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length>1)) {

                for (CashRegister cashreg : MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters()) {
                    if (cashreg.getId().equals(cashRegisterId) && cashreg.getIdent().equals(cashRegisterIdent) && cashreg.getName().equals(cashRegisterName)) {
                        exists = true;
                        // A dialog is opened for each stored register that matches. Da refreshes
                        // data for the old choice; Ne goes to normal selection.
                        new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this).setTitle("Hitri vpis v blagajno").setMessage("Želite izbrati predhodno izbrano blagajno?\n\nLOKACIJA: "+MainApplication.getInstance().getDiData().preferencesGetLocationsNames()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]+"\n\nBLAGAJNA: "+cashRegisterIdent+" - "+cashRegisterName)
                                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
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
            if(!exists) {
                goToSelectLocationOrCashRegisterSelect();
            }
        } catch (Exception e ){
            e.printStackTrace();
            goToSelectLocationOrCashRegisterSelect();
        }

    }

    /**
     * One location is chosen automatically and several are offered in a list. With none, login
     * stops with a toast.
     */
    private void goToSelectLocationOrCashRegisterSelect() {

        if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length == 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(0);
            goToCashRegisterSelectOrNextScreen();
        } else if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();

            final String[] val = MainApplication.getInstance().getDiData().preferencesGetLocationsNames();
            AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
            builder.setTitle("Izberite lokacijo");
            builder.setItems(val, new DialogInterface.OnClickListener() {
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

    /**
     * Offline, it skips register choice and data refresh and starts either a new copy of this
     * activity on a tablet or the tables screen. Online, a single register is chosen automatically
     * and several are offered in a list; with none, a toast explains that login is not possible.
     */
    private void goToCashRegisterSelectOrNextScreen() {
        if(!MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            // Keeps this copy's onDestroy from clearing the static instance that the new copy
            // sets.
            deleteInstance = false;
            if(Dimensions.isTablet(this)) {
                Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, GroupsAndProductsSwipeActivity.class);
                startActivity(intent);
            } else {
                Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, TablesActivity.class);
                startActivity(intent);
            }
            return;
        }

        final ArrayList<CashRegister> cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();
        Boolean exists = false;
        if (cashRegisters.size() == 1) {
            exists = true;
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(0).getId());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(0).getIdent());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(0).getName());
            callApiForProductsAndTables();
        } else if (cashRegisters.size() >= 1) {
            exists = true;
            String[] val = new String[cashRegisters.size()];
            for (int i = 0; i < cashRegisters.size(); i++)
                val[i] = cashRegisters.get(i).getIdent() + " - " + cashRegisters.get(i).getName();

            AlertDialog.Builder builder = new AlertDialog.Builder(GroupsAndProductsSwipeActivity.this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(val, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());
                    callApiForProductsAndTables();
                }
            });

            AlertDialog alert = builder.create();
            alert.show();
        }

        if(!exists) {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo nastavite eno blagajno!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reloads all data for the chosen location and register. On success it finishes this activity
     * and starts a fresh copy on a tablet, or the tables screen otherwise. deleteInstance is set
     * to false first so the finished copy leaves the new one's static instance in place.
     */
    private void callApiForProductsAndTables() {
        (findViewById(R.id.progress_circular)).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().refreshAll(GroupsAndProductsSwipeActivity.this, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                (findViewById(R.id.progress_circular)).setVisibility(View.GONE);
                if (message.what == Constants.RESULT_OK) {
                    deleteInstance = false;
                    if(Dimensions.isTablet(GroupsAndProductsSwipeActivity.this)) {
                        GroupsAndProductsSwipeActivity.this.finish();

                        Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, GroupsAndProductsSwipeActivity.class);
                        startActivity(intent);
                    } else {
                        GroupsAndProductsSwipeActivity.this.finish();

                        Intent intent = new Intent(GroupsAndProductsSwipeActivity.this, TablesActivity.class);
                        startActivity(intent);
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Zgodila se je napaka pri pridobivanju podatkov.", Toast.LENGTH_LONG).show();
                }

                return false;
            }
        });
    }
}
