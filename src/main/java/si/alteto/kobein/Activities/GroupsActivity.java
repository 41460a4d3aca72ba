/*
 * Runs the order screen for one table: a two-column grid of product groups above and the current
 * order's lines below, with a running total and buttons to move, cancel, save or pay the order.
 * onCreate only wires views and reads the table extras; onResume loads the order from local data,
 * and when a table id exists it loads it again once the table's orders have been fetched from the
 * back end. Each edit to a line is stored locally first and then the table's whole line list is
 * posted. Paying runs a chain of dialogs: a payment button, an optional taxi split, optional
 * invoice text, an optional customer, and finally callInvoice, which previews or prints the
 * invoice and may start a card payment or the screen opened by invoiceLyoness. The fields order,
 * discount, quantity, payments and cbDvojnik are shared by these callbacks, and onActivityResult
 * decides whether the activity finishes once those other screens return.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.InflateException;
import android.view.KeyEvent;
import android.view.LayoutInflater;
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
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlalio.slavesdk.Currency;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.alteto.kobein.Adapters.GroupPhoneAdapter;
import si.alteto.kobein.Adapters.OrderItemPhoneAdapter;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Models.Customer;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Item;
import si.alteto.kobein.Models.Order;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Table;
import si.alteto.kobein.Models.Traffic;
import si.alteto.kobein.Models.TrafficPayment;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.DividerItemDecoration;
import si.alteto.kobein.Utils.Printer;

public class GroupsActivity extends AppCompatActivity {

    /**
     * The upper list shows groups in a two-column grid and is built once in onCreate. The lower
     * list, recyclerViewOrder, shows the order's lines and gets a new adapter each time
     * setupRecyclerOrder runs.
     */
    RecyclerView recyclerViewGroup;
    RecyclerView recyclerViewOrder;
    private LinearLayoutManager layoutManager;
    /**
     * Groups with their products, loaded once in onCreate. The grid adapter and its click handler
     * both index into this list by position, so it must not be reordered while the grid is shown.
     */
    private List<Group> items;

    /**
     * Every table, loaded once in onCreate. The move dialog filters it down to tables that are
     * free and not selected, so free states that change later are not seen until the activity is
     * created again.
     */
    private List<Table> itemsTables;
    private GroupPhoneAdapter adapterGroup;
    private OrderItemPhoneAdapter adapterOrder;
    /**
     * setSumText enables saveButton and finishButton only while the order has at least one line,
     * so an empty order cannot be paid from the finish button.
     */
    Button finishButton,saveButton,cancelButton,moveButton;
    TextView sumPrice;
    /**
     * discount is shared. It is set by the payment dialog, read by every getSum call and reset in
     * callInvoice and at each payment. quantity holds the value typed in the item dialog.
     */
    private Double discount=0.0, quantity=1.0;;
    /**
     * Looked up again each time the payment dialog opens, so it always points at the checkbox of
     * the latest dialog. callInvoice's result handler reads its checked state to decide whether
     * printDvojnik runs.
     */
    private CheckBox cbDvojnik;
    /**
     * Shown only while logged in. callInvoice reads its checked state to choose between finishing
     * and opening showLyonessCustomerDialog.
     */
    CheckBox cbLyoness;
    /**
     * Action bar title. onResume applies it, and the move dialog updates it along with the table
     * name.
     */
    private String title = "";
    /**
     * Active payment methods, reloaded by every setupOrdersDetails call. The first three become
     * the payment buttons, and the position passed down the payment chain indexes into this list.
     */
    private ArrayList<Payment> payments;
    /**
     * Both come from the intent extras and are replaced when the order moves to another table.
     * tableId is kept as a string and parsed with Integer.valueOf for the back-end calls that need
     * a number.
     */
    private String tableName, tableId;
    /**
     * Set from the order_id extra and replaced in onResume by the id of the order found for the
     * table. setupOrdersDetails looks the order up by this id, and a new order created in memory
     * takes it as its id.
     */
    private Long orderId;
    /**
     * The order being edited. It is filled by setupOrdersDetails and read by every button, dialog
     * and callback, so they all assume onResume has already run.
     */
    private Order order;
    private int colorizerColor;

    private BroadcastReceiver broadcastReceiver = null;

    /**
     * Payments of the invoice most recently passed to callInvoice.
     */
    private ArrayList<TrafficPayment> pos_trafficPayments = null;

    /**
     * Sets up the action bar, views, title and checkbox visibility, attaches the four button
     * handlers, reads the table and order extras and builds the group grid. The order field is not
     * loaded here; onResume fills it before the user can reach any handler that reads it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_groups);

        //init actionbar
        ActionBar actionBar = getSupportActionBar();
        // Gives the action bar the dark app colour and an Up arrow, which onOptionsItemSelected
        // maps to onBackPressed.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);

        recyclerViewGroup=findViewById(R.id.groupList);

        recyclerViewOrder=findViewById(R.id.orderList);
        finishButton=findViewById(R.id.finishButton);
        saveButton=findViewById(R.id.saveButton);
        cancelButton=findViewById(R.id.cancelButton);
        moveButton=findViewById(R.id.moveButton);
        sumPrice=findViewById(R.id.sumPrice);
        cbLyoness=findViewById(R.id.cbLyoness);

        // With exactly one table the title is a fixed invoice label. With zero or several tables
        // the title is the table extra, which may be null when the intent lacks it.
        List<Table> tables = MainApplication.getInstance().getDiData().selectAllTables();
        if (tables.size() != 1) {
            title = getIntent().getStringExtra("table");
        }
        else {
            title = "Račun";
        }

        // Groups are read together with their products, so the grid adapter gets everything it
        // shows in a single query.
        items = MainApplication.getInstance().getDiData().selectAllGroupsWithProducts();

        // This runs the same table query a second time, and its result is kept for the move
        // dialog.
        itemsTables = MainApplication.getInstance().getDiData().selectAllTables();

        // show the Lyoness checkbox only when logged in to Lyoness
        if (!MainApplication.getInstance().getDiData().preferencesIsLyonessLoggedIn()) {
            // Unchecking as well as hiding keeps callInvoice's checks of cbLyoness from opening
            // its dialog when the user is not logged in.
            cbLyoness.setVisibility(View.GONE);
            cbLyoness.setChecked(false);
        }
        else {
            cbLyoness.setVisibility(View.VISIBLE);
        }

        // Lists the tables the order can move to. The names array is built in the same loop as
        // freeTables, so the index the dialog returns picks the matching Table.
        moveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Haptic feedback. Any exception from the service or the vibrate call is
                    // swallowed so the click still goes on.
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception e) {}
                ArrayList<Table> freeTables = new ArrayList<>();
                ArrayList<String> freeTablesNames = new ArrayList<>();
                for (Table t : itemsTables) {
                    if (t.getFree() && !t.getSelected()) {
                        freeTables.add(t);
                        freeTablesNames.add(t.getName());
                    }
                }
                // AlertDialog.setItems needs an array. An empty array gives a dialog with a title
                // and no choices.
                String[] tableNames = freeTablesNames.toArray(new String[freeTablesNames.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
                builder.setTitle("Premakni na drugo mizo:");
                builder.setItems(tableNames, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        // The back end is told too: the table left is cleared and the lines are
                        // posted on the new one.
                        if (tableId != null && tableId.length() > 0) MainApplication.getInstance().getWiWeb().clearOrdersOnTable(Integer.valueOf(tableId), new Handler.Callback() { public boolean handleMessage(Message msg) { return false; } });
                        // Local data changes first, then the in-memory order and the table fields,
                        // so the post below sends the lines under the new tableId.
                        MainApplication.getInstance().getDiData().updateSingleOrderTable(order, freeTables.get(item).getId());
                        order.setTable(freeTables.get(item));
                        tableId = freeTables.get(item).getId();
                        tableName = freeTables.get(item).getName();
                        // The callback ignores the reply, so a failed post leaves no trace here.
                        MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() { public boolean handleMessage(Message msg) { return false; } });
                        // The intent extras are rewritten too, so any later read of getIntent sees
                        // the new table; the title is then read back from the extra.
                        getIntent().putExtra("table", tableName);
                        getIntent().putExtra("table_id", tableId);
                        title = getIntent().getStringExtra("table");
                        getSupportActionBar().setTitle(title);
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        // Drops the order without an invoice. When there is a table id the table's orders are
        // cleared on the back end, then the order is marked done locally and the screen closes.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception e) {}
                // An empty or null tableId skips the remote clear, because Integer.valueOf cannot
                // parse it. The local status update runs in either case.
                if (tableId != null && tableId.length() > 0)
                    MainApplication.getInstance().getWiWeb().clearOrdersOnTable(Integer.valueOf(tableId), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    });

                MainApplication.getInstance().getDiData().updateSingleOrderStatus(order,Constants.ORDER_STATUS_DONE);
                finish();
            }
        });


        // Leaves the screen and keeps the order open for later. Only an order with no lines is
        // marked done on the way out; an order with lines keeps its current status.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception e) {}
                if (order.getItems().size() == 0) {
                    MainApplication.getInstance().getDiData().updateSingleOrderStatus(order, Constants.ORDER_STATUS_DONE);
                    finish();
                }
                else finish();

            }
        });

        // Opens the payment dialog. Its discount field, checkboxes and up to three payment buttons
        // feed checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice.
        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception e) {}
                final Dialog d = new Dialog(GroupsActivity.this);
                d.setContentView(R.layout.dialog_payment);
                // Network state is checked when the dialog opens. Without a network the box is
                // hidden, and callInvoice checks the network again before it calls printDvojnik.
                cbDvojnik=d.findViewById(R.id.cbDvojnik);
                if (MainApplication.getInstance().getDiData().isNetworkAvailable())
                    cbDvojnik.setVisibility(View.VISIBLE);
                else cbDvojnik.setVisibility(View.GONE);
                final CheckBox cbCustomer=d.findViewById(R.id.cbCustomer);
                final CheckBox cbDescription=d.findViewById(R.id.cbDescription);

                // popust
                final EditText edittextDiscount=d.findViewById(R.id.edittextDiscount);
                // In taxi mode the discount box cannot be toggled, so the discount field keeps
                // whatever enabled state the layout gives it.
                CheckBox cbDiscount=d.findViewById(R.id.cbDiscount);
                if (MainApplication.getInstance().getDiData().preferencesGetTaxi()) {
                    cbDiscount.setEnabled(false);
                }
                // The field's enabled state is the only switch the discount parser looks at, so
                // unchecking the box means no discount even when the field holds text.
                cbDiscount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        edittextDiscount.setEnabled(isChecked);
                    }
                });

                // All three buttons get the same green style, whether or not they end up with a
                // payment method.
                Button payment1Button=d.findViewById(R.id.payment1Button);
                payment1Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                payment1Button.setTextColor(getResources().getColor(android.R.color.white));
                Button payment2Button=d.findViewById(R.id.payment2Button);
                payment2Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                payment2Button.setTextColor(getResources().getColor(android.R.color.white));
                Button payment3Button=d.findViewById(R.id.payment3Button);
                payment3Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                payment3Button.setTextColor(getResources().getColor(android.R.color.white));

                d.show();
                // The soft input mode is set after show, so the keyboard stays hidden even though
                // the dialog holds an edit field.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // Buttons map to positions 0, 1 and 2 of payments. Buttons beyond the number of
                // methods keep their layout visibility and get no listener, and with no active
                // methods no button is wired at all.
                if (payments.size() > 0) {
                    payment1Button.setText(payments.get(0).getName());
                    payment1Button.setVisibility(View.VISIBLE);
                    payment1Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The dialog closes first, then the chain starts with that button's
                            // position, both checkboxes and the discount field. The chain reads
                            // their state later, after the dialog has closed.
                            d.dismiss();
                            checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(0, cbDescription, cbCustomer, edittextDiscount);
                        }
                    });
                    if (payments.size() > 1) {
                        payment2Button.setText(payments.get(1).getName());
                        payment2Button.setVisibility(View.VISIBLE);
                        payment2Button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(1, cbDescription, cbCustomer, edittextDiscount);
                            }
                        });
                    }
                    if (payments.size() > 2) {
                        payment3Button.setText(payments.get(2).getName());
                        payment3Button.setVisibility(View.VISIBLE);
                        payment3Button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                d.dismiss();
                                checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(2, cbDescription, cbCustomer, edittextDiscount);
                            }
                        });
                    }
                }
            }
        });

        // Each extra is read only when present. Without order_id, orderId stays null until
        // onResume finds an order for the table.
        if (getIntent().hasExtra("table")) tableName=getIntent().getStringExtra("table");
        if (getIntent().hasExtra("table_id")) tableId=getIntent().getStringExtra("table_id");
        // The default time value is used only when the extra exists but is not a long, because
        // hasExtra guards the missing case.
        if (getIntent().hasExtra("order_id")) orderId=getIntent().getLongExtra("order_id", System.currentTimeMillis());

        // Only the group grid is built here. The order list needs the order, which onResume loads.
        setupRecyclerGroup();

    }
    /**
     * The discount is parsed only while its field is enabled. A disabled field or unparsable text
     * gives no discount. In taxi mode a single eligible item is split into start, distance and
     * waiting items before the description step.
     */
    private void checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(final Integer position, final CheckBox cbDescription, final CheckBox cbCustomer, final EditText edittextDiscount) {
        // discount is reset before parsing, so a disabled field or an exception leaves 0. Text
        // "10" gives 10.0, and every later getSum(discount) in this payment uses that value.
        discount = 0.0;
        if (edittextDiscount.isEnabled()) {
            try {
                discount = Double.parseDouble(edittextDiscount.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The taxi split runs only for exactly one line with quantity 1, no line discount and a
        // product with a positive initial value. Any other order, or taxi mode off, goes straight
        // to the description step.
        if (MainApplication.getInstance().getDiData().preferencesGetTaxi()) {
            if (order.getItems() != null && order.getItems().size() == 1 && order.getItems().get(0).getQuantity() == 1 && order.getItems().get(0).getDiscount() == 0 && order.getItems().get(0).getProduct().getInitial_value() != null && order.getItems().get(0).getProduct().getInitial_value() > 0) {
                final Dialog d = new Dialog(GroupsActivity.this);
                d.setContentView(R.layout.dialog_taxi);
                final EditText taxiRideUnit=d.findViewById(R.id.taxiRideUnit);
                final EditText taxiRideFinalPrice=d.findViewById(R.id.taxiRideFinalPrice);
                Button btnNext=d.findViewById(R.id.btnNext);
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // An empty field shows a toast and returns before dismiss, so the dialog
                        // stays open to be filled in.
                        try {
                            if (taxiRideUnit.getText().toString().length() == 0) { Toast.makeText(GroupsActivity.this, "Vpiši prevožene kilometre.", Toast.LENGTH_SHORT).show(); return; }
                            if (taxiRideFinalPrice.getText().toString().length() == 0) { Toast.makeText(GroupsActivity.this, "Vpiši končno ceno.", Toast.LENGTH_SHORT).show(); return; }
                            // Text that does not parse throws here. The catch below logs it, the
                            // dialog is dismissed and the payment chain stops there.
                            Double km = Double.valueOf(taxiRideUnit.getText().toString());
                            Double finalPrice = Double.valueOf(taxiRideFinalPrice.getText().toString());
                            // The line's own price is used as the price per kilometre, and the
                            // product's initial value as the start fee.
                            Double pricePerKm = order.getItems().get(0).getPrice();
                            Double startPrice = order.getItems().get(0).getProduct().getInitial_value();
                            Double ridePrice = km*pricePerKm;
                            // The waiting line takes what remains. With 10 km at 0.8, a start fee
                            // of 3.0 and a final price of 15.0, the ride is 8.0 and the waiting
                            // line is 15.0 − 8.0 − 3.0 = 4.0. A final price of 10.0 would give
                            // −1.0.
                            Double waitingPrice = finalPrice - ridePrice - startPrice;

                            // The original item is saved at price 0 and then removed by order id,
                            // product id and name. The three replacement items reuse its item id
                            // and product, so their rows stand in for it.
                            order.getItems().get(0).setPrice(0.0);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(order.getItems().get(0), false);
                            MainApplication.getInstance().getDiData().deleteOldItemFromOrder(order.getId(), order.getItems().get(0).getProduct().getId(), order.getItems().get(0).getProduct().getName());
                            // All three new lines reuse the old line's id and product, start with
                            // a zero line discount and are marked open and not uploaded. With the
                            // numbers above their totals are 3.0, 10 × 0.8 = 8.0 and 4.0, which
                            // add up to the final price of 15.0.
                            Item startPriceItem = new Item(); startPriceItem.setPrice(startPrice); startPriceItem.setDiscount(0.0); startPriceItem.setId(order.getItems().get(0).getId()); startPriceItem.setName("Štartnina");
                            startPriceItem.setQuantity(1.0); startPriceItem.setStatus(Constants.ORDER_STATUS_OPENED); startPriceItem.setTable_id(order.getTable().getId());
                            startPriceItem.setUploaded(false); startPriceItem.setProduct(order.getItems().get(0).getProduct());
                            // The ride line carries the kilometres as its quantity and the
                            // per-kilometre price as its price, so its total is km × pricePerKm.
                            Item ridePriceItem = new Item(); ridePriceItem.setPrice(pricePerKm); ridePriceItem.setDiscount(0.0); ridePriceItem.setId(order.getItems().get(0).getId()); ridePriceItem.setName("Prevoženih kilometrov");
                            ridePriceItem.setQuantity(km); ridePriceItem.setStatus(Constants.ORDER_STATUS_OPENED); ridePriceItem.setTable_id(order.getTable().getId());
                            ridePriceItem.setUploaded(false); ridePriceItem.setProduct(order.getItems().get(0).getProduct());
                            Item intervalPriceItem = new Item(); intervalPriceItem.setPrice(waitingPrice); intervalPriceItem.setDiscount(0.0); intervalPriceItem.setId(order.getItems().get(0).getId()); intervalPriceItem.setName("Čakalni čas");
                            intervalPriceItem.setQuantity(1.0); intervalPriceItem.setStatus(Constants.ORDER_STATUS_OPENED); intervalPriceItem.setTable_id(order.getTable().getId());
                            intervalPriceItem.setUploaded(false); intervalPriceItem.setProduct(order.getItems().get(0).getProduct());
                            // The original line leaves the in-memory list before the new rows are
                            // written, and the reload below replaces the whole order in any case.
                            order.getItems().remove(0);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(startPriceItem, false);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(ridePriceItem, false);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(intervalPriceItem, false);

                            // The order is reloaded from local data by orderId, so the list and
                            // the payment value both come from the stored rows. This needs orderId
                            // to be the id of this order.
                            order = MainApplication.getInstance().getDiData().selectOrder(orderId);
                            // Rebuilds the list and recomputes the total before the next step
                            // reads the order.
                            setupRecyclerOrder();
                            // The chain goes on only from inside Next, so closing the taxi dialog
                            // another way stops the payment.
                            addDescriptionAndCallAddPaymentAndCallInvoice(position, cbDescription, cbCustomer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        d.dismiss();
                    }
                });
                // Only the dialog is shown here; the rest of the payment waits for its Next
                // button.
                d.show();
            } else addDescriptionAndCallAddPaymentAndCallInvoice(position, cbDescription, cbCustomer);
        } else addDescriptionAndCallAddPaymentAndCallInvoice(position, cbDescription, cbCustomer);
    }

    /**
     * When the box is checked, asks for text to print on the invoice and stores it as the order's
     * comment before addPaymentAndCallInvoice. Cancelling the prompt clears the comment and ends
     * the chain, so no invoice is made. With the box unchecked the comment is cleared and the
     * payment step follows at once.
     */
    private void addDescriptionAndCallAddPaymentAndCallInvoice(final Integer position, CheckBox cbDescription, final CheckBox cbCustomer) {
        if (cbDescription.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Vpišite dodaten tekst ki bo viden na računu.");
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            builder.setView(input);
            builder.setPositiveButton("Naprej", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, int which) {
                    // The comment is stored locally before the payment step, so the invoice is
                    // built from an order that already holds it.
                    order.setComment(input.getText().toString());
                    MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
                    addPaymentAndCallInvoice(position, cbCustomer);
                }
            });
            builder.setNegativeButton("Prekliči", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.setComment("");
                    MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
                    dialog.cancel();
                }
            });
            builder.show();
        } else {
            // Clearing the comment here keeps text from an earlier attempt off this invoice.
            order.setComment("");
            MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
            addPaymentAndCallInvoice(position, cbCustomer);
        }
    }

    /**
     * Asks the back end to print the traffic by its id. The reply's ticket string goes to the last
     * connected printer together with the traffic's QR code. A reply that is not a JSONObject or
     * lacks ticket, or any printer error, ends in the alert and a logged stack trace.
     */
    private void printDvojnik(final Traffic traffic) {
        MainApplication.getInstance().getWiWeb().printTraffic(traffic.getId(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                try {
                    // Reconnects to the stored printer before each print, so this does not rely on
                    // connectPrinter having succeeded earlier.
                    Printer.connectLastPrinter(MainApplication.getInstance().getDiData());
                    Printer.printContent(GroupsActivity.this, ((JSONObject)msg.obj).getString("ticket"), traffic.getQr_code());
                } catch (Exception e) {
                    new AlertDialog.Builder(GroupsActivity.this)
                            .setMessage("Preverite če je tiskalnik priključen in podatkovna povezava vzpostavljena!")

                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                    e.printStackTrace();
                }
                // Returning false leaves the message unhandled for Handler.Callback, and no result
                // is passed back to the caller.
                return false;
            }
        });
    }

    /**
     * Plain invoicing path. from_my_pos is false, so a card payment may start once the invoice is
     * made.
     */
    private void callInvoice(ArrayList<TrafficPayment> trafficPayments) {
        callInvoice(trafficPayments,false);
    }



    /**
     * Builds the invoice number, attaches the payments to the order, shows progress and hands the
     * order to Printer.printInvoice. Results come back two ways: through the callback, and as a
     * string returned at once that is handled below when it is not null. from_my_pos set to true
     * keeps both paths from starting another card payment.
     */
    private void callInvoice(ArrayList<TrafficPayment> trafficPayments, Boolean from_my_pos) {
        // The payment values were computed before this call, so resetting discount here changes
        // only later sums, such as the amount passed to showLyonessCustomerDialog.
        discount = 0.0;
        pos_trafficPayments = trafficPayments;
        // The next number is the stored maximum plus one: a stored 41 gives 42 and an invoice
        // number of the form locationIdent-registerIdent-42. It is used only as the card payment
        // reference, and this method does not store the new maximum.
        Integer nextInvoiceNumber = MainApplication.getInstance().getDiData().preferencesGetMaxInvoiceNumber().intValue() + 1;
        String invoiceNumber = MainApplication.getInstance().getDiData().preferencesGetLocationsIdents()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()] + "-" + MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent() + "-" + nextInvoiceNumber;

        // The payments have to be on the order before printInvoice reads it.
        order.setTrafficPayments(trafficPayments);
        // The spinner stays visible until the callback or the returned content branch hides it.
        LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
        linlaHeaderProgress.setVisibility(View.VISIBLE);

        final String contentToPrint = Printer.printInvoice(GroupsActivity.this, MainApplication.getInstance().getDiData(), MainApplication.getInstance().getWiWeb(), order, true, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
                linlaHeaderProgress.setVisibility(View.GONE);
                // Only RESULT_OK builds a preview. Any other result just hides the spinner and
                // leaves the screen open.
                if (msg.what == Constants.RESULT_OK) {
                    //setup dialog with message
                    TextView tv;
                    // When inflating the invoice layout fails, a bare TextView serves both as the
                    // text view and as the dialog content.
                    View rootView;
                    try {
                        LayoutInflater inflater = GroupsActivity.this.getLayoutInflater();
                        rootView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                        tv = rootView.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        //Inflate exception
                        e.printStackTrace();
                        tv = new TextView(GroupsActivity.this);
                        rootView = tv;
                    }
                    // The traffic parsed from the reply gives the printed ticket, the QR code and
                    // the ident used as the Lyoness invoice number.
                    final Traffic traffic = ModelFromJsonInterface.getTraffic((JSONObject)msg.obj);
                    tv.setText(traffic.getPrinted_ticket());

                    try {
                        // A missing checkbox or any error here is only logged, so the preview
                        // still runs.
                        if (MainApplication.getInstance().getDiData().isNetworkAvailable() && cbDvojnik.isChecked()) printDvojnik(traffic);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // With the preview hidden no dialog appears, and the screen either finishes or
                    // opens the Lyoness customer dialog at once.
                    if (MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                        if (cbLyoness.isChecked())
                            showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                        else finish();
                    }
                    else {
                        //show dialog with message
                        final int print = msg.arg1;
                        // Both buttons first either finish or open the Lyoness dialog. Printaj
                        // then goes on to print, or shows a toast when the reply's arg1 reports no
                        // printer.
                        AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //check Lyoness first
                                if (cbLyoness.isChecked())
                                    showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                                else finish();
                            }
                        })
                                .setNegativeButton("Printaj", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialogInterface, int i) {
                                //check Lyoness first
                                if (cbLyoness.isChecked())
                                    showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                                else finish();
                                //printer
                                if (msg.arg1 == Constants.NO_PRINTER) {
                                    Toast.makeText(GroupsActivity.this, "Tiskalnik ni povezan. Kopijo računa lahko tiskate v pregledih in analizah po tem ko povežete tiskanik.", Toast.LENGTH_LONG).show();
                                }
                                else {
                                    // beginPrinter is called before printContent. This print uses
                                    // the ticket text from the reply and not the returned content.
                                    Printer.beginPrinter();
                                    Printer.printContent(GroupsActivity.this, traffic.getPrinted_ticket(), traffic.getQr_code());
                                }
                            }
                        }).setView(rootView);
                        AlertDialog alertDialog = builder.show();
                    }
                    // A card payment starts only when useMyPosCardReader accepts these payments.
                    // It charges the first payment's value in euros under the invoice number built
                    // above.
                    if (!from_my_pos)
                        if (MainApplication.getInstance().useMyPosCardReader(trafficPayments))
                            MainApplication.getInstance().makePayment(GroupsActivity.this, trafficPayments.get(0).getValue(), Currency.EUR, invoiceNumber);
                }
                return false;
            }
        });

        // Content returned at once is shown in a preview that finishes on OK. With the preview
        // hidden, the activity finishes here, or on the card payment's result when one is made.
        if (contentToPrint != null) {
            // The returned content is handled at once, so the spinner is hidden here as well as in
            // the callback.
            LinearLayout linlaHeaderProgress2 = findViewById(R.id.progress_circular);
            linlaHeaderProgress2.setVisibility(View.GONE);
            TextView tv;
            View rootView;
            try {
                //setup dialog with message
                LayoutInflater inflater = GroupsActivity.this.getLayoutInflater();
                rootView = inflater.inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                tv = rootView.findViewById(R.id.dlgText);
            } catch (InflateException e) {
                //Inflate exception
                e.printStackTrace();
                tv = new TextView(GroupsActivity.this);
                rootView = tv;
            }
            // The same layout and fallback as the callback path, filled with the returned text
            // instead of a parsed traffic.
            tv.setText(contentToPrint);

            // Only the preview's OK button closes the screen here. Printing is not offered on this
            // path.
            if (!MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                //show dialog with message in case of internet connection problems
                AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int i) {
                        finish();
                    }
                }).setView(rootView);
                AlertDialog alertDialog = builder.show();
            }
            else if (from_my_pos || !MainApplication.getInstance().useMyPosCardReader(trafficPayments)) finish();
            // Runs whatever the preview setting is, so with the preview shown the card payment and
            // the preview dialog start together.
            if (!from_my_pos)
                if (MainApplication.getInstance().useMyPosCardReader(trafficPayments))
                    MainApplication.getInstance().makePayment(GroupsActivity.this, trafficPayments.get(0).getValue(), Currency.EUR, invoiceNumber);
        }
    }

    /**
     * Turns the chosen payment method into a one-element TrafficPayment list and calls
     * callInvoice, after asking for a customer when cbCustomer is checked. A position past the end
     * returns silently: with two methods, position 2 fails the size check because 2 < 3.
     */
    private void addPaymentAndCallInvoice(final Integer position, CheckBox cbCustomer) {
        if (payments == null || payments.size() < position + 1) return;

        // The customer path collects a customer and decides inside the Save handler which id, if
        // any, goes on the order.
        if (cbCustomer.isChecked()) {

            List<Customer> customers = MainApplication.getInstance().getDiData().selectAllActiveCustomers();

            // One-element arrays let the anonymous listeners below store results. customerPosition
            // is an index into customers picked from a suggestion, and newCustomer is a customer
            // fetched from the back end.
            final Integer[] customerPosition = new Integer[1];
            final Customer[] newCustomer = new Customer[1];

            final Dialog d = new Dialog(GroupsActivity.this);
            d.setContentView(R.layout.dialog_customer);
            final AutoCompleteTextView taxText = d.findViewById(R.id.taxText);
            final AutoCompleteTextView nameText = d.findViewById(R.id.nameText);
            final EditText addressText = d.findViewById(R.id.addressText);
            final EditText cityText = d.findViewById(R.id.cityText);
            final EditText postalCodeText = d.findViewById(R.id.postalCodeText);

            final Button btnFind=d.findViewById(R.id.findCustomerButton);
            btnFind.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
            btnFind.setTextColor(getResources().getColor(android.R.color.white));
            Button btnSave=d.findViewById(R.id.saveButton);
            btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
            btnSave.setTextColor(getResources().getColor(android.R.color.white));
            Button btnCancel=d.findViewById(R.id.cancelButton);
            btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
            btnCancel.setTextColor(getResources().getColor(android.R.color.white));

            // Name suggestions read "name, address (tax)", with the tax part only when the tax
            // number is not empty. A customer with no tax number reads "X, Y".
            String[] name_suggestions = new String[customers.size()];
            for (int i = 0; i < customers.size(); i++) {
                Log.i("#######", customers.get(i).getName());
                String name = customers.get(i).getName();
                String address = customers.get(i).getAddress();
                String taxNumber = customers.get(i).getTax_number();
                name_suggestions[i] = name + ", " + address + "" + (taxNumber != null && taxNumber.length() > 0 ? " ("+taxNumber+")" : "");
            }

            // Tax suggestions put the tax number first, "tax (name, address)". An empty tax number
            // leaves the string starting with " (".
            String[] tax_suggestions = new String[customers.size()];
            for (int i = 0; i < customers.size(); i++) {
                Log.i("#######",customers.get(i).getName());
                String name = customers.get(i).getName();
                String address = customers.get(i).getAddress();
                String taxNumber = customers.get(i).getTax_number();
                tax_suggestions[i] = (taxNumber != null && taxNumber.length() > 0 ? taxNumber : "" ) + " (" + name + ", " + address + ")";
            }

            nameText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, name_suggestions));
            taxText.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, tax_suggestions));

            // Rebuilds each customer's tax string to find the chosen one. The first match wins, so
            // identical strings resolve to the lowest index. Every field is then filled, with null
            // shown as an empty string.
            taxText.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    String selected = (String) parent.getItemAtPosition(pos);
                    for (int i = 0; i < customers.size(); i++) {
                        String name = customers.get(i).getName();
                        String address = customers.get(i).getAddress();
                        String taxNumber = customers.get(i).getTax_number();
                        if (selected.equals((taxNumber != null && taxNumber.length() > 0 ? taxNumber : "" ) + " (" + name + ", " + address + ")")) {
                            customerPosition[0] = i;
                            taxText.setText(customers.get(i).getTax_number() != null ? customers.get(i).getTax_number() : "");
                            nameText.setText(customers.get(i).getName() != null ? customers.get(i).getName() : "");
                            addressText.setText(customers.get(i).getAddress() != null ? customers.get(i).getAddress() : "");
                            cityText.setText(customers.get(i).getBilling_address_city() != null ? customers.get(i).getBilling_address_city() : "");
                            postalCodeText.setText(customers.get(i).getBilling_address_postalcode() != null ? customers.get(i).getBilling_address_postalcode().toString() : "");
                            break;
                        }
                    }
                    // Closes the keyboard once a suggestion fills the fields.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
                }
            });


            // Same lookup as for the tax field, but matched against the name format. Both handlers
            // set the same customerPosition, so the last pick made in either field is the one
            // kept.
            nameText.setOnItemClickListener(new AdapterView.OnItemClickListener(){
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    String selected = (String) parent.getItemAtPosition(pos);
                    for (int i = 0; i < customers.size(); i++) {
                        String name = customers.get(i).getName();
                        String address = customers.get(i).getAddress();
                        String taxNumber = customers.get(i).getTax_number();
                        if (selected.equals(name + ", " + address + "" + (taxNumber != null && taxNumber.length() > 0 ? " ("+taxNumber+")" : ""))) {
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

            // Clears every field and enables the find button only with a network. It runs after
            // the suggestion adapters are set and before the dialog is shown.
            setCustomerFieldsAndHints(btnFind, nameText, addressText, cityText, postalCodeText, taxText);
            //on find customer button click
            btnFind.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {

                    LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
                    linlaHeaderProgress.setVisibility(View.VISIBLE);

                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(taxText.getWindowToken(), 0);

                    // The button stays disabled until the reply arrives, so a second search cannot
                    // start while one is running.
                    btnFind.setEnabled(false);

                    MainApplication.getInstance().getWiWeb().findCustomer(nameText.getText().toString(), taxText.getText().toString(), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
                            linlaHeaderProgress.setVisibility(View.GONE);
                            btnFind.setEnabled(true);



                            // A result other than RESULT_OK only hides the spinner and enables the
                            // button again; no message is shown.
                            if (msg.what == Constants.RESULT_OK) {
                                try {
                                    // Each match becomes a title line, plus an address line and a
                                    // tax number line when the JSON has them.
                                    final JSONArray jsonArray = (JSONArray) msg.obj;
                                    String[] addresses = new String[jsonArray.length()];
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.getJSONObject(i);
                                        addresses[i] = object.getString("title") + (object.has("address") ? ",\n"+object.getString("address") : "") + (object.has("tax_number") ? ",\ndavčna št. "+object.getString("tax_number") : "") + "\n";
                                    }
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GroupsActivity.this);
                                    builder.setTitle("Iskalni rezultati:");
                                    builder.setItems(addresses, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, final int item) {
                                            LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
                                            linlaHeaderProgress.setVisibility(View.VISIBLE);

                                            try {
                                                // Each result is fetched again through its url
                                                // field, and the reply decides which values fill the
                                                // fields.
                                                MainApplication.getInstance().getWiWeb().getCustomer(jsonArray.getJSONObject(item).getString("url"), new Handler.Callback() {
                                                    @Override
                                                    public boolean handleMessage(Message msg) {
                                                        LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
                                                        linlaHeaderProgress.setVisibility(View.GONE);

                                                        // A Customer reply is remembered as newCustomer and
                                                        // fills name, address and tax number. Any other
                                                        // reply falls back to the search result's fields and
                                                        // does not set newCustomer. In the fallback a
                                                        // missing address or tax_number throws after the
                                                        // title is already set, leaving the remaining fields
                                                        // as they were.
                                                        if (msg.obj instanceof Customer) {
                                                            Log.i("customer", " " + ((Customer) msg.obj).getTax_number());
                                                            try {
                                                                newCustomer[0] = ((Customer) msg.obj);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                            nameText.setText(((Customer) msg.obj).getName());
                                                            addressText.setText(((Customer) msg.obj).getAddress());
                                                            taxText.setText(((Customer) msg.obj).getTax_number());
                                                        }
                                                        else {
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
                                            // The results list closes as soon as the request
                                            // starts, before the reply arrives.
                                            dialog.dismiss();
                                        }
                                    });
                                    builder.show();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            return false;
                        }
                    });
                }
            });

            //on cancel button click
            btnCancel.setOnClickListener(new View.OnClickListener() {
                // Cancelling clears the customer ident and closes the dialog without making an
                // invoice.
                public void onClick(View v) {
                    order.setCustomer_ident("");
                    d.dismiss();
                }
            });
            //on save button click
            btnSave.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Online path. A name is required. With nothing chosen, a new customer is
                        // created remotely. A chosen customer is reused only when name, address and
                        // tax number still match the fields, and the fetched customer is checked before the
                        // list customer. Any mismatch creates a new customer.
                        if (MainApplication.getInstance().getDiData().isNetworkAvailable()) {
                        if (nameText.getText().length() > 0) {
                            if (customerPosition[0] == null && newCustomer[0] == null)
                                saveNewCastomerAndCallInvoice(nameText, addressText, postalCodeText, cityText, taxText, position);
                            else {
                                // Marks the customer as not a company before the id is set.
                                order.setCustomer_company(false);
                                // The fetched customer is checked first, so when it matches the
                                // fields its id wins over a matching list customer.
                                if (newCustomer[0] != null && newCustomer[0].getName().equals(nameText.getText().toString()) && newCustomer[0].getAddress().equals(addressText.getText().toString()) && taxText.getText().toString().equals(newCustomer[0].getTax_number())) {
                                    order.setCustomer_ident(newCustomer[0].getId());

                                    // The same single-payment list is built here, in the other
                                    // online branches and in the no-customer path, each time with
                                    // the current discount.
                                    ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                                    TrafficPayment trafficPayment = new TrafficPayment();
                                    trafficPayment.setValue(order.getSum(discount));
                                    trafficPayment.setPayment(payments.get(position));
                                    trafficPayments.add(trafficPayment);
                                    callInvoice(trafficPayments);
                                }
                                else if (customerPosition[0] != null && customers.get(customerPosition[0]).getName().equals(nameText.getText().toString()) && customers.get(customerPosition[0]).getAddress().equals(addressText.getText().toString()) && taxText.getText().toString().equals(customers.get(customerPosition[0]).getTax_number())) {
                                    order.setCustomer_ident(customers.get(customerPosition[0]).getId());

                                    ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                                    TrafficPayment trafficPayment = new TrafficPayment();
                                    trafficPayment.setValue(order.getSum(discount));
                                    trafficPayment.setPayment(payments.get(position));
                                    trafficPayments.add(trafficPayment);
                                    callInvoice(trafficPayments);
                                }
                                else {
                                    saveNewCastomerAndCallInvoice(nameText, addressText, postalCodeText, cityText, taxText, position);

                                }

                            }
                        } else {
                            Toast.makeText(GroupsActivity.this, "Nepopolni podatki!", Toast.LENGTH_SHORT).show();
                        }
                    }
                    else {

                            // The offline path needs no name. A list customer is taken when all
                            // three fields match with null counted as empty; a fetched customer is
                            // checked afterwards, so its id replaces the list one when both match.
                            // The typed fields are then stored on the order, and the invoice is
                            // made even when neither matched.
                            if (customerPosition[0] != null
                                &&
                                taxText.getText().toString().equals(customers.get(customerPosition[0]).getTax_number() != null ? customers.get(customerPosition[0]).getTax_number() : "")
                                &&
                                nameText.getText().toString().equals(customers.get(customerPosition[0]).getName() != null ? customers.get(customerPosition[0]).getName() : "")
                                &&
                                addressText.getText().toString().equals(customers.get(customerPosition[0]).getAddress() != null ? customers.get(customerPosition[0]).getAddress() : ""))
                            order.setCustomer_ident(customers.get(customerPosition[0]).getId());

                            if (newCustomer[0] != null
                            &&
                                    taxText.getText().toString().equals(newCustomer[0].getTax_number() != null ? newCustomer[0].getTax_number() : "")
                                    &&
                                    nameText.getText().toString().equals(newCustomer[0].getName() != null ? newCustomer[0].getName() : "")
                                    &&
                                    addressText.getText().toString().equals(newCustomer[0].getAddress() != null ? newCustomer[0].getAddress() : "")
                            )
                        order.setCustomer_ident(newCustomer[0].getId());
                        // Only this offline path copies the typed details onto the order and saves
                        // them locally; the online paths send only an ident.
                        order.setCustomer_name(nameText.getText().toString());
                        order.setCustomer_tax(taxText.getText().toString());
                        order.setCustomer_address(addressText.getText().toString());
                        order.setCustomer_city(cityText.getText().toString());
                        order.setCustomer_postcode(postalCodeText.getText().toString());
                        MainApplication.getInstance().getDiData().updateSingleOrderForCustomer(order);

                        ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                        TrafficPayment trafficPayment = new TrafficPayment();
                        trafficPayment.setValue(order.getSum(discount));
                        trafficPayment.setPayment(payments.get(position));
                        trafficPayments.add(trafficPayment);
                        callInvoice(trafficPayments);
                    }
                    } catch (Exception e) {
                        // Any exception in Save hides the spinner and shows an error toast. The
                        // dialog is still dismissed below, so the payment has to be started again.
                        e.printStackTrace();
                        findViewById(R.id.progress_circular).setVisibility(View.GONE);
                        Toast.makeText(GroupsActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                    }
                    // Runs after every Save outcome except an exception thrown by the catch
                    // itself, including the empty-name toast case.
                    d.dismiss();
                }
            });
            d.show();
            d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
        else {
            // No customer: one payment carrying the whole sum with the current discount.
            ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
            TrafficPayment trafficPayment = new TrafficPayment();
            trafficPayment.setValue(order.getSum(discount));
            trafficPayment.setPayment(payments.get(position));
            trafficPayments.add(trafficPayment);

            //ce je kaka uporabljena koda za dobavnico
            if (MainApplication.getInstance().isDobavnica(trafficPayments)) {
                new AlertDialog.Builder(this)
                        .setMessage("Dobavnica mora biti vezana na davčno številko.")

                        // Specifying a listener allows you to take an action before dismissing the dialog.
                        // The dialog is automatically dismissed when a dialog button is clicked.
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })

                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }
            else {
                callInvoice(trafficPayments);
            }
        }
    }

    /**
     * Creates the customer on the back end, then makes the invoice with the id from the reply. A
     * result other than RESULT_OK shows a toast and makes no invoice. A reply without customer.id
     * throws, which is logged and also makes no invoice.
     */
    private void saveNewCastomerAndCallInvoice(AutoCompleteTextView nameText, EditText addressText, EditText postalCodeText, EditText cityText, AutoCompleteTextView taxText, final Integer position) {
        LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
        linlaHeaderProgress.setVisibility(View.VISIBLE);

        // An empty postal code is sent as null. A non-numeric one throws NumberFormatException,
        // which the save button's catch reports before the dialog closes. On success the new id is
        // read from customer.id in the response.
        MainApplication.getInstance().getWiWeb().putCustomer(nameText.getText().toString(), addressText.getText().toString(), postalCodeText.getText().toString().length() > 0 ? Integer.parseInt(postalCodeText.getText().toString()) : null, cityText.getText().toString(), taxText.getText().toString(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                LinearLayout linlaHeaderProgress = findViewById(R.id.progress_circular);
                linlaHeaderProgress.setVisibility(View.GONE);
                // The spinner is hidden before the result is checked, so it disappears on failure
                // as well.
                if (msg.what == Constants.RESULT_OK) {
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        // Like the other online paths, the customer is marked as not a company
                        // before the new id is set.
                        order.setCustomer_company(false);
                        order.setCustomer_ident(String.valueOf(object.getJSONObject("customer").getInt("id")));

                        ArrayList<TrafficPayment> trafficPayments = new ArrayList<>();
                        TrafficPayment trafficPayment = new TrafficPayment();
                        // The payment value is computed when the reply arrives, using discount as
                        // it is at that moment.
                        trafficPayment.setValue(order.getSum(discount));
                        trafficPayment.setPayment(payments.get(position));
                        trafficPayments.add(trafficPayment);
                        callInvoice(trafficPayments);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(GroupsActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Both branches clear every field, enable the text fields and set the same name hint. They
     * differ only in whether the find button is enabled, in the tax hint, and in that taxText's
     * enabled state is set only in the offline branch.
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
        }
        else {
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
     * The done action and the button both send the data. The result returns under LYONESS_REQUEST,
     * which finishes this activity.
     */
    public void showLyonessCustomerDialog(final String amount, final String invoiceNumber) {
        final Dialog d = new Dialog(GroupsActivity.this);
        d.setContentView(R.layout.dialog_lyoness_customer);
        final EditText customerLyoness=d.findViewById(R.id.customerIdLyoness);
        Button btnInvoiceLyoness=d.findViewById(R.id.btnInvoiceLyoness);

        // The keyboard Done action does the same as the button, so either one sends the customer
        // id, amount and invoice number.
        customerLyoness.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Actions other than Done return false, which leaves them to the default handling.
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                    invoiceLyoness(MainApplication.getInstance().getDiData().preferencesGetLyonessUsername(), MainApplication.getInstance().getDiData().preferencesGetLyonessPassword(), customerLyoness.getText().toString(), amount, invoiceNumber);
                    d.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        btnInvoiceLyoness.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the Done action, the button path catches errors from the launch, and the
                // dialog is dismissed either way.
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
     * Saves the typed credentials in preferences and opens the web screen with an empty customer,
     * amount and invoice number. It is started without a request code, so onActivityResult gets no
     * result from it.
     */
    private void loginLyoness(EditText usernameLyoness, EditText passwordLyoness) {
        Intent intent = new Intent(this, WebLyonessActivity.class);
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
     * Passes the stored credentials, the customer id, the formatted amount and the traffic ident
     * as extras. The result comes back under LYONESS_REQUEST, where both OK and cancel finish this
     * screen.
     */
    private void invoiceLyoness(String username, String password, String customer_id, String amount, String invoiceNumber) {
        Intent intent = new Intent(this, WebLyonessActivity.class);
        intent.putExtra("username", username);
        intent.putExtra("password", password);
        intent.putExtra("customer_id", customer_id);
        intent.putExtra("amount", amount);
        intent.putExtra("invoice_number", invoiceNumber);
        startActivityForResult(intent, Constants.LYONESS_REQUEST);
    }



    /**
     * Home maps to onBackPressed, so Up leaves this screen the same way as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }



    /**
     * Tries to reconnect the stored printer each time the screen resumes. A device with a built-in
     * printer only shows the toast and turns auto-connect on. With no Bluetooth adapter, or
     * Bluetooth off, it returns before the menu is invalidated.
     */
    private void connectPrinter() {
        //myPOS device with built-in printer
        if (MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            return;
        }

        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            // Device does not support Bluetooth
        return;
        }

        if (!mBluetoothAdapter.isEnabled()) {
            // Bluetooth disabled
            return;
        }

        // A connect attempt is made only when auto-connect is on, the printer is not connected and
        // an address is stored. A failed open or an exception turns auto-connect off, so later
        // resumes skip the attempt until something turns it on again.
        if (MainApplication.getInstance().getDiData().preferencesGetAutoConnectPrinter() && Printer.isNotConnected() && MainApplication.getInstance().getDiData().preferencesGetPrinterAddress().length() > 0)
            try {
                // When the open fails the printer is closed and the method returns, which also
                // skips the menu refresh at the end.
                if (!Printer.openPrinter(MainApplication.getInstance().getDiData().preferencesGetPrinterAddress())) {
                    Printer.closePrinter();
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

        //invalidate menu to show right printer state
        invalidateOptionsMenu();
    }

    /**
     * The local order is shown at once through setupOrdersDetails. When there is a table id, the
     * back-end fetch runs from a runnable posted with a 1 ms delay, so it starts after the rest of
     * onResume. Its callback reloads the order for the table and rebuilds the list a second time.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (tableId != null && tableId.length() > 0) {
            final Runnable r = new Runnable() {
                public void run() {
                    // tableId is read when the runnable runs, so a move done in between is what
                    // gets used.
                    MainApplication.getInstance().getWiWeb().getOrdersOnTables(tableId != null ? Integer.valueOf(tableId) : null, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            try {
                                // The order found for the table replaces orderId. If the lookup
                                // throws, the old orderId stays and setupOrdersDetails looks the
                                // order up by it.
                                order = MainApplication.getInstance().getDiData().selectOrderForTable(tableId);
                                orderId = order.getId();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            setupOrdersDetails();
                            return false;
                        }
                    });
                }
            };
            new Handler().postDelayed(r, 1);
        }

        setupOrdersDetails();

        getSupportActionBar().setTitle(title);


        //connect to default printer
        connectPrinter();
    }

    /**
     * Looks the order up by orderId, then by tableId. An order that still has no id is filled in
     * as a new open order with orderId, a table built from the table fields and an empty line
     * list. It then reloads the payment methods and rebuilds the order list.
     */
    private void setupOrdersDetails() {
        order = MainApplication.getInstance().getDiData().selectOrder(orderId);
        if (order.getId() == null) {
            Log.i("TABLESSET", "order from table");
            order = MainApplication.getInstance().getDiData().selectOrderForTable(tableId);

        }
        if (order.getId() == null) {
            order.setId(orderId);
            order.setStatus(Constants.ORDER_STATUS_OPENED);
            Table table = new Table();
            table.setId(tableId);
            table.setName(tableName);
            order.setTable(table);
            order.setItems(new ArrayList<Item>());
        }
        Log.i("TABLESSET", "order id:"+order.getId());
        Log.i("TABLESSET", "table size:"+order.getItems().size());
        // Logs the product id, quantity and status of each line. It reads getProduct on every
        // line, so each line is expected to carry a product.
        for (int i = 0; i < order.getItems().size(); i++) {
            Log.i("TABLESSET", order.getItems().get(i).getProduct().getId()+" "+order.getItems().get(i).getQuantity()+" "+order.getItems().get(i).getStatus());
        }
        // Payment methods are reloaded with the order, so changes made on other screens show up on
        // resume.
        payments = MainApplication.getInstance().getDiData().selectAllActivePayments();

        setupRecyclerOrder();
    }

    /**
     * Builds a new adapter over the order's current line list, wires item clicks to the line
     * dialog and refreshes the total. It runs again whenever the order object is replaced.
     */
    private void setupRecyclerOrder() {
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        recyclerViewOrder.setLayoutManager(mLayoutManager);
        adapterOrder = new OrderItemPhoneAdapter(order.getItems(), this);
        adapterOrder.setOnItemClickListener(new OrderItemPhoneAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                // The position indexes order.getItems(), so the dialog edits the line object held
                // in that list.
                showDetailsOfOrderItem(order.getItems().get(position));
            }
        });

        recyclerViewOrder.setAdapter(adapterOrder);
        recyclerViewOrder.addItemDecoration(new DividerItemDecoration(this, R.drawable.divider));
        setSumText();
    }


    /**
     * Edits one line in a dialog. Price and name are editable only when the product allows it,
     * addon spinners append to the name, and Save or Erase write the change locally and post the
     * table's lines. quantity is shared with the activity and holds the value typed in this
     * dialog.
     */
    public void showDetailsOfOrderItem(final Item item) {
        final Dialog d = new Dialog(GroupsActivity.this);
        d.setContentView(R.layout.dialog_product);
        TextView priceUnitText=d.findViewById(R.id.priceUnitText);
        priceUnitText.setText("€");
        final EditText priceText=d.findViewById(R.id.priceText);
        priceText.setText(item.getPrice()+"");
        // The product's flags decide whether the price and name fields can be edited; the discount
        // and quantity fields are always editable.
        priceText.setEnabled(item.getProduct().getPrice_change());
        final EditText nameText=d.findViewById(R.id.nameText);
        nameText.setText(item.getName());
        nameText.setEnabled(item.getProduct().getName_change());
        final EditText discountText=d.findViewById(R.id.discountText);
        discountText.setText(item.getDiscountFormatted());
        //spinners
        LinearLayout addonsLayout = d.findViewById(R.id.addonsLayout);
        Spinner addonsSpinner = d.findViewById(R.id.addonsSpinner);
        Spinner removeonsSpinner = d.findViewById(R.id.removeonsSpinner);
        // Addons come from preferences for the selected location id, split on commas. Without any,
        // the addon row is hidden.
        String[] addons = MainApplication.getInstance().getDiData().preferencesGetAddons(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]).split(",");
        // Splitting an empty preference gives [""], whose join is empty, so the addon row is
        // hidden. A value of "a,,b" keeps the row, and its empty entry is skipped by the listeners
        // below.
        if (TextUtils.join("", addons).length() > 0) {
            final ArrayAdapter addonsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, addons);
            addonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // Empty entries do nothing. "ODSTRANI VSE" sets the name back to the product
                    // name, and any other entry is appended, so choosing a then b on a product
                    // named P gives "P, z a, z b".
                    if (addonsAdapter.getItem(position).equals("")) return;
                    if (!addonsAdapter.getItem(position).equals("ODSTRANI VSE")) {
                        nameText.setText(nameText.getText() + ", z " + addonsAdapter.getItem(position));
                    }
                    else {
                        nameText.setText(item.getProduct().getName());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            addonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addonsSpinner.setAdapter(addonsAdapter);
            // The remove spinner uses the same addon list and appends ", brez " plus the entry
            // instead.
            final ArrayAdapter removeonsAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, addons);
            removeonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    if (removeonsAdapter.getItem(position).equals("")) return;
                    if (!removeonsAdapter.getItem(position).equals("ODSTRANI VSE")) {
                        nameText.setText(nameText.getText() + ", brez " + removeonsAdapter.getItem(position));
                    }
                    else {
                        nameText.setText(item.getProduct().getName());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            });
            removeonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            removeonsSpinner.setAdapter(removeonsAdapter);
        }
        else addonsLayout.setVisibility(View.GONE);


        TextView descriptionText=d.findViewById(R.id.descriptionText);
        descriptionText.setText(item.getProduct().getDescription());

        Button saveButton=d.findViewById(R.id.saveButton);
        saveButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        saveButton.setTextColor(getResources().getColor(android.R.color.white));
        Button cancelButton=d.findViewById(R.id.cancelButton);
        cancelButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        cancelButton.setTextColor(getResources().getColor(android.R.color.white));
        Button eraseButton=d.findViewById(R.id.eraseButton);
        eraseButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        eraseButton.setTextColor(getResources().getColor(android.R.color.white));

        final EditText quantityNumber=d.findViewById(R.id.quantityNumber);
        // The quantity text is set before the watcher is attached, so this does not trigger it;
        // quantity is set from the line below.
        quantityNumber.setText(item.getQuantity().toString());
        quantityNumber.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                try {
                    // Any value above −0.01 is accepted, so 0 is allowed. A negative value such as
                    // −1 shows a toast and keeps the last accepted quantity; text that does not
                    // parse resets the field to "1", which runs the watcher once more and parses
                    // 1.
                    if (s.toString().length() > 0 && Double.parseDouble(s.toString()) > -0.01) {
                        quantity = Double.parseDouble(s.toString());
                    }
                    else Toast.makeText(GroupsActivity.this, "Napaka pri vpisu količine", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    quantity = 1.0;
                    quantityNumber.setText("1");
                    Toast.makeText(GroupsActivity.this, "Napaka pri vpisu količine", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        // quantity starts at the line's own quantity, so Save keeps it unchanged when the field is
        // not edited.
        quantity = item.getQuantity();

        // Cancel closes the dialog without writing anything. Only quantity may already have been
        // changed by the watcher.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                d.dismiss();
            }
        });
        // Order of writes: the old state is first stored as "izbrisano". If the name changed, the
        // old row is deleted by id, product and name. The item is then saved again as "odprto"
        // with the new values. Price and discount are parsed before the first write, so a parse
        // failure leaves the item as it was.
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The discount is entered in percent and stored as a fraction: 15 becomes
                    // 0.15. An empty field means 0.
                    Double price = Double.parseDouble(priceText.getText().toString());
                    // Price is parsed as typed, while the discount is divided by 100 and an empty
                    // field counts as 0. Either parse error jumps to the catch before any write,
                    // and the dialog then closes.
                    Double lineDiscount = Double.parseDouble(discountText.getText().length() > 0 ? discountText.getText().toString() : "0") / 100.0;
                    item.setStatus(Constants.ORDER_STATUS_DELETED);
                    MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, false);
                    item.setStatus(Constants.ORDER_STATUS_OPENED);
                    if (!item.getName().equals(nameText.getText().toString()))
                        MainApplication.getInstance().getDiData().deleteOldItemFromOrder(item.getId(), item.getProduct().getId(), item.getName());
                    item.setDiscount(lineDiscount);
                    item.setQuantity(quantity);
                    item.setName(nameText.getText().toString());
                    item.setPrice(price);
                    MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, false);


                    // The table's whole line list is posted, not only the edited line. The reply
                    // is ignored.
                    MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            return false;
                        }
                    });


                    // The line object was changed in place, so notifying the current adapter is
                    // enough to show the new values.
                    recyclerViewOrder.getAdapter().notifyDataSetChanged();
                    setSumText();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                d.dismiss();
            }
        });
        eraseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The line is stored as deleted with quantity 0 before it leaves the in-memory
                // list, so the stored row reflects the erase.
                item.setStatus(Constants.ORDER_STATUS_DELETED);
                item.setQuantity(0.0);
                MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, false);

                // The line is removed by object equality, and the remaining lines are posted for
                // the table so the back end drops it too.
                order.getItems().remove(item);
                MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {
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
     * Two-column grid. A group opens ProductsSwipeActivity under DISMISS_REQUEST, and RESULT_OK there
     * finishes this screen.
     */
    private void setupRecyclerGroup() {
        RecyclerView.LayoutManager mLayoutManager = new GridLayoutManager(this, 2, GridLayoutManager.VERTICAL, false);
        recyclerViewGroup.setLayoutManager(mLayoutManager);

        adapterGroup = new GroupPhoneAdapter(items, this);

        adapterGroup.setOnItemClickListener(new GroupPhoneAdapter.OnItemClickListener() {

            @Override
            public void onItemClick(View v, int position) {
                Intent intent = new Intent(GroupsActivity.this, ProductsSwipeActivity.class);
                // The group id, name and grid position go along with the table and order ids to
                // the products screen.
                intent.putExtra("group", items.get(position).getId());
                intent.putExtra("group_name", items.get(position).getName());
                intent.putExtra("group_index", position);
                intent.putExtra("table", tableName);
                intent.putExtra("table_id", tableId);
                intent.putExtra("order_id", orderId);
                startActivityForResult(intent, Constants.DISMISS_REQUEST);
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception e) {}
            }
        });

        recyclerViewGroup.setAdapter(adapterGroup);
    }



    /**
     * Formats the order's sum with the current discount to at most two decimals: 12.5 gives
     * "12.5", 3.456 gives "3.46" and 7.0 gives "7".
     */
    public String getSumText(Order lastOrder) {
        DecimalFormat df=new DecimalFormat("#0.##");
        return df.format(lastOrder.getSum(discount));
    }

    /**
     * Shows the total and enables save and finish only when the order has lines. The total is
     * computed from order before the null check, so order has to be set before this runs.
     */
    public void setSumText() {
        sumPrice.setText("Skupaj: €"+getSumText(order));
        if (order == null || order.getItems() == null || order.getItems().size() == 0) {
            saveButton.setEnabled(false);
            finishButton.setEnabled(false);
        }
        else {
            saveButton.setEnabled(true);
            finishButton.setEnabled(true);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent result) {
        // Result of the card payment started by makePayment. OK with no data and any other result
        // code both show a cancelled toast.
        if (requestCode == MainApplication.REQUEST_TRANSACTION) {
            if (resultCode == RESULT_OK) {
                if (result == null) {
                    Toast.makeText(GroupsActivity.this, "Transaction cancelled", Toast.LENGTH_SHORT).show();
                } else {
                    int status = result.getIntExtra("status", 3); // 3 is not a valid status code, so it marks a missing result
                    Toast.makeText(GroupsActivity.this, "Payment transaction has completed. Result: " + status, Toast.LENGTH_SHORT).show();
                    switch (status) {
                        // Status 0 is handled as success and finishes only when the preview is
                        // hidden, since with the preview shown its OK button closes the screen.
                        // Every other status only shows a toast.
                        case 0: {
                            Toast.makeText(GroupsActivity.this, "Payment transaction has completed successfully.", Toast.LENGTH_SHORT).show();
                            //preview
                            if (MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                                finish();
                            }
                            break;
                        } default: {
                            Toast.makeText(GroupsActivity.this, "Payment transaction has completed. Result: " + status, Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            } else {
                Toast.makeText(GroupsActivity.this, "Transaction cancelled", Toast.LENGTH_SHORT).show();
            }
        }
        else if (requestCode == Constants.DISMISS_REQUEST) {
            if (resultCode == RESULT_OK) {
                finish();
            }
        }
        else if (requestCode == Constants.LYONESS_REQUEST) {
            // Both OK and cancelled finish this screen, so the invoice flow ends once that screen
            // returns; any other result code keeps it open.
            if (resultCode == RESULT_OK) {
                finish();
            }
            if (resultCode == RESULT_CANCELED) {
                finish();
            }

        }
    }


}
