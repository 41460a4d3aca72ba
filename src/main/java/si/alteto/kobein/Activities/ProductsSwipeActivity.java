/*
 * Runs the order screen for one table: a horizontal list of product groups, the open order's lines
 * below it, and a running total, with cancel, save and finish buttons. Products arrive through
 * addProduct and line edits through the item dialog; each change is stored through getDiData(),
 * posted for the table through getWiWeb() and redrawn from the shared order field. Finishing runs
 * a chain of dialogs: payment choice, then an optional taxi split, optional invoice text and an
 * optional customer, where each step calls the next and a cancel in the description or customer
 * dialog stops the chain. A completed chain builds a one-entry TrafficPayment list and hands it to
 * callInvoice, which prints through Printer, shows or skips a preview, may start a card payment or
 * the cbLyoness step, and closes the screen directly or through a later step. onActivityResult
 * handles the activities started on the way, and onResume loads the payments and the order that
 * the buttons rely on.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.InflateException;
import android.view.KeyEvent;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fenlalio.slavesdk.Currency;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.alteto.kobein.Adapters.OrderItemPhoneAdapter;
import si.alteto.kobein.Adapters.ProductSwipePhoneAdapter;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.CustomRecyclerView;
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

/**
 * The order field is replaced by onResume and by the taxi split, and the anonymous listeners read
 * the field when they fire, so they act on the order loaded most recently rather than on the one
 * present when their dialog opened.
 */
public class ProductsSwipeActivity extends AppCompatActivity {

    /**
     * Set in onCreate and cleared in onDestroy; the product list's scroll listener reaches
     * setPosition through it and skips the call while it is null.
     */
    public static ProductsSwipeActivity instance;

    CustomRecyclerView recyclerView;
    /**
     * Taken from the order_id extra; it keys every selectOrder reload, becomes the id of a new
     * order in onResume, and is handed to the product adapter.
     */
    private Long orderId;
    private String tableName;
    /**
     * Kept as text from the table_id extra. The cancel button parses it with Integer.valueOf, so
     * it must hold decimal digits there, while postOrdersOnTable and the product adapter take it
     * as it is.
     */
    private String tableId;
    TextView sumPrice;
    Button finishButton;
    Button saveButton;
    Button cancelButton;
    CheckBox cbLyoness;

    /**
     * Payment-dialog discount: checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice sets
     * it, each payment builder reads it through order.getSum(discount), and callInvoice zeroes it
     * after the payment values are fixed.
     */
    private Double discount = 0d;
    /**
     * Scratch quantity for the item dialog. showDetailsOfOrderItem seeds it from the item, the
     * quantity watcher overwrites it on valid input, and Save copies it into the item; every open
     * item dialog shares this one field.
     */
    private Double quantity = 1d;
    private Order order;
    /**
     * Active payments, reloaded on every onResume. Positions 0, 1 and 2 feed the three buttons of
     * the payment dialog, and the chosen position travels as paymentIndex down to the payment
     * builders.
     */
    private ArrayList<Payment> payments;
    private ArrayList<TrafficPayment> pos_trafficPayments = null;
    private LinearLayoutManager layoutManager;
    private BroadcastReceiver broadcastReceiver;
    private int colorizerColor;


    /**
     * Groups with their products; position i of the horizontal product list is items.get(i), which
     * setPosition uses for the action-bar title and colour.
     */
    private List<Group> items;
    private ProductSwipePhoneAdapter adapterProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_products_swipe);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        instance = this;

        recyclerView = findViewById(R.id.productList);
        recyclerViewOrder = findViewById(R.id.orderList);
        sumPrice = findViewById(R.id.sumPrice);
        finishButton = findViewById(R.id.finishButton);
        saveButton = findViewById(R.id.saveButton);
        cancelButton = findViewById(R.id.cancelButton);
        cbLyoness = findViewById(R.id.cbLyoness);

        setTitle(getIntent().getStringExtra("group_name"));
        // Groups and the order must both be loaded before setupRecyclerProducts, since it builds
        // the adapter from items and its setSumText call reads order.
        items = MainApplication.getInstance().getDiData().selectAllGroupsWithProducts();

        if (getIntent().hasExtra("table")) {
            tableName = getIntent().getStringExtra("table");
        }
        if (getIntent().hasExtra("table_id")) {
            tableId = getIntent().getStringExtra("table_id");
        }
        if (getIntent().hasExtra("order_id")) {
            // getLongExtra falls back to the current time only when the extra exists but holds no
            // long; without the extra orderId stays null.
            orderId = getIntent().getLongExtra("order_id", System.currentTimeMillis());
        }
        order = MainApplication.getInstance().getDiData().selectOrder(orderId);

        setupRecyclerProducts();
        // Replaces the title from group_name with the name of the starting group and tints the
        // action bar; if group_index is out of range, setPosition catches the exception and the
        // group_name title stays.
        setPosition(getIntent().getIntExtra("group_index", 0));

        // Hiding also unchecks cbLyoness, so the isChecked tests after an invoice take the plain
        // finish path when that preference is off.
        if (MainApplication.getInstance().getDiData().preferencesIsLyonessLoggedIn()) {
            cbLyoness.setVisibility(View.VISIBLE);
        } else {
            cbLyoness.setVisibility(View.GONE);
            cbLyoness.setChecked(false);
        }

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Vibration is best effort: any failure, such as a missing vibrator service, is
                // swallowed so the click still goes on. The save, finish and addProduct handlers
                // repeat this pattern.
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception ignored) {
                }
                // Posodobimo naročilu stanje na "zaključeno" ter izpraznimo mizo na okolki
                MainApplication.getInstance().getDiData().updateSingleOrderStatus(order, Constants.ORDER_STATUS_DONE);
                // The table is cleared on the server only for a non-empty tableId; the callback
                // ignores the reply, and finish() runs at once without waiting for it.
                if (tableId != null && tableId.length() > 0) {
                    MainApplication.getInstance().getWiWeb().clearOrdersOnTable(Integer.valueOf(tableId), new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            return false;
                        }
                    });
                }
                Intent intent = new Intent();
                // Every exit path from this screen reports RESULT_OK.
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception ignored) {
                }
                // An empty order is marked done before closing; a non-empty one keeps its stored
                // status, so the two branches differ only in that status update.
                if (order.getItems().size() == 0) {
                    MainApplication.getInstance().getDiData().updateSingleOrderStatus(order, Constants.ORDER_STATUS_DONE);
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    Intent intent = new Intent();
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });


        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                    vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
                } catch (Exception ignored) {
                }

                // A fresh payment dialog is built on each click; its checkboxes and discount field
                // are captured by the payment-button listeners and still read after the dialog is
                // dismissed.
                final Dialog d = new Dialog(ProductsSwipeActivity.this);
                d.setContentView(R.layout.dialog_payment);
                // Stored in a field rather than a local because callInvoice's callback reads it
                // later to decide on printDvojnik; it is shown only with a network, matching the
                // network test made again at print time.
                cbDvojnik = d.findViewById(R.id.cbDvojnik);
                cbDvojnik.setVisibility(MainApplication.getInstance().getDiData().isNetworkAvailable() ? View.VISIBLE : View.GONE);
                final CheckBox cbCustomer = d.findViewById(R.id.cbCustomer);
                final CheckBox cbDescription = d.findViewById(R.id.cbDescription);
                final EditText edittextDiscount = d.findViewById(R.id.edittextDiscount);
                final CheckBox cbDiscount = d.findViewById(R.id.cbDiscount);
                // In taxi mode the discount checkbox cannot be toggled, so edittextDiscount keeps
                // whatever enabled state the layout gives it.
                if (MainApplication.getInstance().getDiData().preferencesGetTaxi()) {
                    cbDiscount.setEnabled(false);
                }
                // The text field's enabled state is the switch the payment step reads: the
                // discount is parsed only while the field is enabled.
                cbDiscount.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        edittextDiscount.setEnabled(b);
                    }
                });
                Button payment1Button = d.findViewById(R.id.payment1Button);
                payment1Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                payment1Button.setTextColor(getResources().getColor(android.R.color.white));
                Button payment2Button = d.findViewById(R.id.payment2Button);
                payment2Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                payment2Button.setTextColor(getResources().getColor(android.R.color.white));
                Button payment3Button = d.findViewById(R.id.payment3Button);
                payment3Button.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                payment3Button.setTextColor(getResources().getColor(android.R.color.white));
                d.show();
                // Applied after show() so the keyboard stays hidden when the dialog first appears.
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

                // Only the first three active payments get a button, each wired to its own index.
                // With two payments, for example, buttons one and two are filled and wired while
                // the third keeps its layout state; with none, no button gets a listener.
                if (payments.size() > 0) {
                    payment1Button.setText(payments.get(0).getName());
                    payment1Button.setVisibility(View.VISIBLE);
                    payment1Button.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Dismissing first keeps the payment dialog from staying beneath the
                            // dialogs that the chain opens next.
                            d.dismiss();
                            checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(0, cbDescription, cbCustomer, edittextDiscount);
                        }
                    });
                    if (payments.size() > 1) {
                        payment2Button.setText(payments.get(1).getName());
                        payment2Button.setVisibility(View.VISIBLE);
                        payment2Button.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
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
                            public void onClick(View view) {
                                d.dismiss();
                                checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(2, cbDescription, cbCustomer, edittextDiscount);
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Asks the server to print the traffic again, then sends the returned ticket and the traffic's
     * QR code to the last used printer. Any failure, including a reply whose obj is not a
     * JSONObject or lacks ticket, ends in an alert instead of a print.
     */
    private void printDvojnik(final Traffic traffic) {
        MainApplication.getInstance().getWiWeb().printTraffic(traffic.getId(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                try {
                    Printer.connectLastPrinter(MainApplication.getInstance().getDiData());

                    String ticket = ((JSONObject) message.obj).getString("ticket");
                    Printer.printContent(ProductsSwipeActivity.this, ticket, traffic.getQr_code());
                } catch (Exception e) {
                    (new AlertDialog.Builder(ProductsSwipeActivity.this)).setMessage("Preverite če je tiskalnik priključen in podatkovna povezava vzpostavljena!").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                    e.printStackTrace();
                }

                return false;
            }
        });
    }


    /**
     * Entry point for paths that do not come back from a card payment; fromMyPos is false, so
     * callInvoice may start one.
     */
    private void callInvoice(ArrayList<TrafficPayment> list) {
        this.callInvoice(list, false);
    }

    /**
     * Prints the invoice for order with the given payments, then either previews it or moves on to
     * the cbLyoness dialog or finish. The work splits between the callback passed to
     * Printer.printInvoice and the fiscalMsg branch below. Either may start a card payment for the
     * first entry of list when fromMyPos is false and useMyPosCardReader accepts the list.
     */
    private void callInvoice(final ArrayList<TrafficPayment> list, Boolean fromMyPos) {
        // Zeroed after callers have already used it in order.getSum(discount), so only later reads
        // of discount see 0.
        discount = 0d;
        pos_trafficPayments = list;
        // The next invoice number is the stored maximum plus one; a stored maximum of 41 gives 42.
        // Nothing here stores the new maximum.
        Integer invoiceNumber = MainApplication.getInstance().getDiData().preferencesGetMaxInvoiceNumber().intValue() + 1;
        // Joined with dashes from the selected location's ident, the cash-register ident and the
        // invoice number, for example LOC-3-42 for idents LOC and 3. The selected location index
        // must lie within preferencesGetLocationsIdents(), or the array access throws before
        // printing starts.
        final String referenceNumber = MainApplication.getInstance().getDiData().preferencesGetLocationsIdents()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()] + "-" + MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent() + "-" + invoiceNumber;
        // The payments are attached to the order before printing, so printInvoice sees them.
        order.setTrafficPayments(list);
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        String fiscalMsg = Printer.printInvoice(ProductsSwipeActivity.this, MainApplication.getInstance().getDiData(), MainApplication.getInstance().getWiWeb(), order, true, new Handler.Callback() {
            @Override
            public boolean handleMessage(final Message message) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                // Only RESULT_OK leads on; any other result only hides the spinner and leaves the
                // screen open.
                if (message.what == Constants.RESULT_OK) {
                    View dialogView = null;
                    TextView textviewInvoice = null;
                    try {
                        dialogView = getLayoutInflater().inflate(R.layout.dialog_invoice,
                                (ViewGroup) findViewById(R.id.dlgView));
                        textviewInvoice = dialogView.findViewById(R.id.dlgText);
                    } catch (InflateException e) {
                        e.printStackTrace();
                        textviewInvoice = new TextView(ProductsSwipeActivity.this);
                        dialogView = textviewInvoice;
                    }
                    // The reply in message.obj is parsed into a Traffic whose printed ticket, QR
                    // code and ident drive the preview, the printing and the cbLyoness dialog.
                    final Traffic traffic = ModelFromJsonInterface.getTraffic((JSONObject) message.obj);
                    textviewInvoice.setText(traffic.getPrinted_ticket());
                    try {
                        // The copy is printed only with a network and cbDvojnik checked; the try
                        // keeps any failure here from stopping the preview or finish steps that
                        // follow.
                        if (MainApplication.getInstance().getDiData().isNetworkAvailable() && cbDvojnik.isChecked()) {
                            printDvojnik(traffic);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // With the preview hidden, the screen goes straight to the cbLyoness dialog,
                    // passing the order total and the traffic ident, or finishes.
                    if (MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                        if (cbLyoness.isChecked()) {
                            showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                        } else {
                            Intent intent = new Intent();
                            setResult(RESULT_OK, intent);
                            finish();
                        }
                    } else {
                        // Both buttons take the same next step; the negative button also prints a
                        // copy of the ticket.
                        new AlertDialog.Builder(ProductsSwipeActivity.this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (cbLyoness.isChecked()) {
                                    showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                                } else {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                            }
                        }).setNegativeButton("Printaj", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (cbLyoness.isChecked()) {
                                    showLyonessCustomerDialog(getSumText(order), traffic.getIdent().toString());
                                } else {
                                    Intent intent = new Intent();
                                    setResult(RESULT_OK, intent);
                                    finish();
                                }
                                // finish() only schedules closing, so the print below still runs
                                // in this handler. When arg1 reports NO_PRINTER, a toast replaces
                                // the print.
                                if (message.arg1 == Constants.NO_PRINTER) {
                                    Toast.makeText(ProductsSwipeActivity.this, "Tiskalnik ni povezan. Kopijo računa lahko tiskate v pregledih in analizah po tem ko povežete tiskanik.", Toast.LENGTH_LONG).show();
                                } else {
                                    Printer.beginPrinter();
                                    Printer.printContent(ProductsSwipeActivity.this, traffic.getPrinted_ticket(), traffic.getQr_code());
                                }
                            }
                        }).setView(dialogView).show();
                    }

                    // Starts the card payment for the first payment's value in EUR with
                    // referenceNumber. It runs after the preview dialog is shown, and
                    // onActivityResult handles REQUEST_TRANSACTION results.
                    if (!(fromMyPos) && MainApplication.getInstance().useMyPosCardReader(list)) {
                        MainApplication.getInstance().makePayment(ProductsSwipeActivity.this, list.get(0).getValue(), Currency.EUR, referenceNumber);
                    }
                }
                return false;
            }
        });
        // This branch mirrors the callback preview but has no print option. It finishes when the
        // preview is confirmed; with the preview hidden, at once or on the card payment's result.
        if (fiscalMsg != null) {
            findViewById(R.id.progress_circular).setVisibility(View.GONE);
            View dialogView = null;
            TextView textviewInvoice = null;
            try {
                dialogView = getLayoutInflater().inflate(R.layout.dialog_invoice, (ViewGroup) findViewById(R.id.dlgView));
                textviewInvoice = dialogView.findViewById(R.id.dlgText);
            } catch (InflateException e) {
                e.printStackTrace();
                textviewInvoice = new TextView(ProductsSwipeActivity.this);
                dialogView = textviewInvoice;
            }
            // Here the preview shows the text that printInvoice returned rather than a Traffic
            // ticket, and no cbLyoness step follows.
            textviewInvoice.setText(fiscalMsg);
            if (!(MainApplication.getInstance().getDiData().preferencesGetHidePreview())) {
                new AlertDialog.Builder(this).setCancelable(true).setPositiveButton("Vredu", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                }).setView(dialogView).show();
            } else if (fromMyPos || !MainApplication.getInstance().useMyPosCardReader(list)) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }

            // The same card-payment start as in the callback, using the value of the first
            // payment.
            if (!(fromMyPos) && MainApplication.getInstance().useMyPosCardReader(list)) {
                MainApplication.getInstance().makePayment(this, list.get(0).getValue(), Currency.EUR, referenceNumber);
            }
        }
    }

    /**
     * Reads the discount, then, in taxi mode, may split a single taxi item into three lines before
     * handing on to addDescriptionAndCallAddPaymentAndCallInvoice. Every other case hands on
     * directly with the same arguments.
     */
    private void checkSpecialModesAddDescriptionAndCallAddPaymentAndCallInvoice(final Integer paymentIndex, final CheckBox cbDescription, final CheckBox cbCustomer, final EditText edittextDiscount) {
        // A disabled or unparsable discount gives no discount.
        discount = 0d;
        if (edittextDiscount.isEnabled()) {
            try {
                discount = Double.parseDouble(edittextDiscount.getText().toString());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (MainApplication.getInstance().getDiData().preferencesGetTaxi()) {
            // The split applies only when the order holds exactly one item with quantity 1, no
            // discount and a product with a positive initial value; otherwise taxi mode behaves
            // like normal mode.
            if (order.getItems() != null && order.getItems().size() == 1 && order.getItems().get(0).getQuantity() == 1d && order.getItems().get(0).getDiscount() == 0d && order.getItems().get(0).getProduct().getInitial_value() != null && order.getItems().get(0).getProduct().getInitial_value() > 0d) {
                final Dialog d = new Dialog(ProductsSwipeActivity.this);
                d.setContentView(R.layout.dialog_taxi);
                final EditText taxiRideUnit = d.findViewById(R.id.taxiRideUnit);
                final EditText taxiRideFinalPrice = d.findViewById(R.id.taxiRideFinalPrice);
                final Button btnNext = d.findViewById(R.id.btnNext);
                btnNext.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            // An empty field shows a toast and returns before d.dismiss(), so the
                            // dialog stays open for the missing value.
                            if (taxiRideUnit.getText().toString().length() == 0) {
                                Toast.makeText(ProductsSwipeActivity.this, "Vpiši prevožene kilometre.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            if (taxiRideFinalPrice.getText().toString().length() == 0) {
                                Toast.makeText(ProductsSwipeActivity.this, "Vpiši končno ceno.", Toast.LENGTH_SHORT).show();
                                return;
                            }
                            // Non-numeric text throws here; the catch logs it, and the dialog is
                            // dismissed with the order unchanged and no payment started.
                            Double prevozeniKilometri = Double.valueOf(taxiRideUnit.getText().toString());
                            Double koncnaCena = Double.valueOf(taxiRideFinalPrice.getText().toString());

                            Double cenaKilometra = order.getItems().get(0).getPrice();
                            Double startnaCena = order.getItems().get(0).getProduct().getInitial_value();
                            Double vmesnaVsota = (prevozeniKilometri * cenaKilometra);
                            // The waiting-time price is whatever remains after the kilometres and
                            // the start fee, so the three lines add up to koncnaCena. Example: a
                            // start fee of 3, 12 km at 1.5 and a final price of 30 give 30 - 18 -
                            // 3 = 9.
                            Double cakalni_cas = (koncnaCena - vmesnaVsota) - startnaCena;
                            // The original item is stored with price 0, then
                            // deleteOldItemFromOrder is called with the order id, its product id
                            // and its name, before the three replacement lines are stored.
                            order.getItems().get(0).setPrice(0d);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(order.getItems().get(0), false);
                            MainApplication.getInstance().getDiData().deleteOldItemFromOrder(order.getId(), order.getItems().get(0).getProduct().getId(), order.getItems().get(0).getProduct().getName());

                            // Each of the three new lines copies the original's id, table and
                            // product and is marked opened and not uploaded; they differ only in
                            // name, price and quantity.
                            Item startnaItem = new Item();
                            startnaItem.setPrice(startnaCena);
                            startnaItem.setDiscount(0d);
                            startnaItem.setId(order.getItems().get(0).getId());
                            startnaItem.setName("Štartnina");
                            startnaItem.setQuantity(1d);
                            startnaItem.setStatus(Constants.ORDER_STATUS_OPENED);
                            // order.getTable() must be set here; onResume provides one for a new
                            // order.
                            startnaItem.setTable_id(order.getTable().getId());
                            startnaItem.setUploaded(false);
                            startnaItem.setProduct(order.getItems().get(0).getProduct());

                            Item prevoziItem = new Item();
                            // The unit price is the per-kilometre price, also with 0 km.
                            prevoziItem.setPrice(cenaKilometra);
                            prevoziItem.setDiscount(0d);
                            prevoziItem.setId(order.getItems().get(0).getId());
                            prevoziItem.setName("Prevoženih kilometrov");
                            // Quantity is the kilometre count, so this line is worth
                            // prevozeniKilometri times cenaKilometra, 12 × 1.5 = 18 in the example
                            // above.
                            prevoziItem.setQuantity(prevozeniKilometri);
                            prevoziItem.setStatus(Constants.ORDER_STATUS_OPENED);
                            prevoziItem.setTable_id(order.getTable().getId());
                            prevoziItem.setUploaded(false);
                            prevoziItem.setProduct(order.getItems().get(0).getProduct());

                            Item cakalniItem = new Item();
                            cakalniItem.setPrice(cakalni_cas);
                            cakalniItem.setDiscount(0d);
                            cakalniItem.setId(order.getItems().get(0).getId());
                            cakalniItem.setName("Čakalni čas");
                            cakalniItem.setQuantity(1d);
                            cakalniItem.setStatus(Constants.ORDER_STATUS_OPENED);
                            cakalniItem.setTable_id(order.getTable().getId());
                            cakalniItem.setUploaded(false);
                            cakalniItem.setProduct(order.getItems().get(0).getProduct());

                            // Drops the original from the in-memory list; the reload below
                            // replaces the order object in any case.
                            order.getItems().remove(0);

                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(startnaItem, false);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(prevoziItem, false);
                            MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(cakalniItem, false);

                            // The order is reloaded from storage so the list and the payment value
                            // computed later reflect the stored lines rather than the in-memory
                            // edits.
                            order = MainApplication.getInstance().getDiData().selectOrder(orderId);
                            setupRecyclerOrder();
                            // Continues the chain only when the split succeeded; any exception
                            // above skips this call.
                            addDescriptionAndCallAddPaymentAndCallInvoice(paymentIndex, cbDescription, cbCustomer);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        d.dismiss();
                    }
                });
                d.show();
            } else {
                addDescriptionAndCallAddPaymentAndCallInvoice(paymentIndex, cbDescription, cbCustomer);
            }
        } else {
            addDescriptionAndCallAddPaymentAndCallInvoice(paymentIndex, cbDescription, cbCustomer);
        }
    }

    /**
     * Asks for optional invoice text when cbDescription is checked, stores it as the order
     * comment, then continues to addPaymentAndCallInvoice.
     */
    private void addDescriptionAndCallAddPaymentAndCallInvoice(final Integer paymentIndex, CheckBox cbDescription, final CheckBox cbCustomer) {
        if (cbDescription.isChecked()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Vpišite dodaten tekst ki bo viden na računu.");
            final EditText input = new EditText(this);
            input.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            builder.setView(input);
            builder.setPositiveButton("Naprej", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    order.setComment(input.getText().toString());
                    MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
                    addPaymentAndCallInvoice(paymentIndex, cbCustomer);
                }
            });
            // Cancelling clears the comment and stops the chain, so no invoice is made.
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
            // Without a description the comment is cleared and stored, so text from an earlier
            // attempt does not reach this invoice.
            order.setComment("");
            MainApplication.getInstance().getDiData().updateSingleOrderForComment(order);
            addPaymentAndCallInvoice(paymentIndex, cbCustomer);
        }
    }

    /**
     * Builds the single TrafficPayment for the chosen payment and passes it to callInvoice, either
     * directly or after the customer dialog has picked or created the invoice's customer.
     */
    private void addPaymentAndCallInvoice(final Integer paymentIndex, CheckBox cbCustomer) {
        // Guards the index: with two payments, index 2 fails 2 >= 3 and nothing happens.
        if (payments != null && payments.size() >= paymentIndex + 1) {
            if (cbCustomer.isChecked()) {
                final ArrayList<Customer> customers = MainApplication.getInstance().getDiData().selectAllActiveCustomers();
                // One-element arrays let the anonymous listeners below set the position of the
                // picked local customer and the customer fetched from the server.
                final Integer[] customerPosition = {null};
                final Customer[] newCustomer = {null};
                final Dialog d = new Dialog(ProductsSwipeActivity.this);
                d.setContentView(R.layout.dialog_customer);
                final AutoCompleteTextView taxText = d.findViewById(R.id.taxText);
                final AutoCompleteTextView nameText = d.findViewById(R.id.nameText);
                final EditText addressText = d.findViewById(R.id.addressText);
                final EditText cityText = d.findViewById(R.id.cityText);
                final EditText postalCodeText = d.findViewById(R.id.postalCodeText);
                final Button btnFind = d.findViewById(R.id.findCustomerButton);
                btnFind.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                btnFind.setTextColor(getResources().getColor(android.R.color.white));
                Button btnSave = d.findViewById(R.id.saveButton);
                btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                btnSave.setTextColor(getResources().getColor(android.R.color.white));
                Button btnCancel = d.findViewById(R.id.cancelButton);
                btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
                btnCancel.setTextColor(getResources().getColor(android.R.color.white));
                {
                    // Suggestions for the name field list the name, the address, then the tax
                    // number in brackets when present. A customer named Bar at Road 5 with tax
                    // number 123 becomes Bar, Road 5 (123); a null address prints as null.
                    String[] data = new String[customers.size()];
                    for (int i = 0; i < data.length; i++) {
                        Log.i("#######", customers.get(i).getName());
                        String name = customers.get(i).getName();
                        String address = customers.get(i).getAddress();
                        String taxNumber = customers.get(i).getTax_number();
                        data[i] = name + ", " + address + "" + ((taxNumber != null && taxNumber.length() > 0) ? (" (" + taxNumber + ")") : "");
                    }
                    // Suggestions for the tax field put the tax number first: 123 (Bar, Road 5).
                    // Without a tax number the entry starts with a space, as in " (Bar, Road 5)".
                    String[] taxData = new String[customers.size()];
                    for (int i = 0; i < taxData.length; i++) {
                        Log.i("#######", customers.get(i).getName());
                        String name = customers.get(i).getName();
                        String address = customers.get(i).getAddress();
                        String taxNumber = customers.get(i).getTax_number();
                        taxData[i] = ((taxNumber != null && taxNumber.length() > 0) ? ("" + taxNumber) : "") + " (" + name + ", " + address + ")";
                    }
                    nameText.setAdapter(new ArrayAdapter<String>(ProductsSwipeActivity.this, android.R.layout.simple_list_item_1, data));
                    taxText.setAdapter(new ArrayAdapter<String>(ProductsSwipeActivity.this, android.R.layout.simple_list_item_1, taxData));
                }
                taxText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The picked text is matched by rebuilding each customer's tax-field
                        // string the same way. The first equal entry wins, so duplicates resolve
                        // to the earliest customer, and its fields fill the form with nulls shown
                        // as empty text.
                        String kupec = (String) adapterView.getItemAtPosition(position);
                        for (int i = 0; i < customers.size(); i++) {
                            String name = customers.get(i).getName();
                            String address = customers.get(i).getAddress();
                            String taxNumber = customers.get(i).getTax_number();
                            if (kupec.equals(((taxNumber != null && taxNumber.length() > 0) ? ("" + taxNumber) : "") + " (" + name + ", " + address + ")")) {
                                customerPosition[0] = i;
                                taxText.setText(customers.get(i).getTax_number() != null ? customers.get(i).getTax_number() : "");
                                nameText.setText(customers.get(i).getName() != null ? customers.get(i).getName() : "");
                                addressText.setText(customers.get(i).getAddress() != null ? customers.get(i).getAddress() : "");
                                cityText.setText(customers.get(i).getBilling_address_city() != null ? customers.get(i).getBilling_address_city() : "");
                                postalCodeText.setText(customers.get(i).getBilling_address_postalcode() != null ? customers.get(i).getBilling_address_postalcode().toString() : "");
                                break;
                            }
                        }
                        // Hides the keyboard after a pick; both autocomplete fields share this
                        // step.
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(nameText.getWindowToken(), 0);
                    }
                });
                nameText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                        // The same lookup as for the tax field, matched against the name-field
                        // format.
                        String kupec = (String) adapterView.getItemAtPosition(position);
                        for (int i = 0; i < customers.size(); i++) {
                            String name = customers.get(i).getName();
                            String address = customers.get(i).getAddress();
                            String taxNumber = customers.get(i).getTax_number();
                            if (kupec.equals(name + ", " + address + "" + ((taxNumber != null && taxNumber.length() > 0) ? (" (" + taxNumber + ")") : ""))) {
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
                // Clears all fields and sets their hints each time the dialog opens; the find
                // button is enabled only with a network.
                setCustomerFieldsAndHints(btnFind, nameText, addressText, cityText, postalCodeText, taxText);
                btnFind.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The button stays disabled until the search callback re-enables it, so a
                        // second search cannot start while one is pending.
                        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(taxText.getWindowToken(), 0);
                        btnFind.setEnabled(false);
                        MainApplication.getInstance().getWiWeb().findCustomer(nameText.getText().toString(), taxText.getText().toString(), new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                btnFind.setEnabled(true);
                                if (message.what == Constants.RESULT_OK) {
                                    try {
                                        // Each result needs title and url; address and tax_number
                                        // are optional. A result with both becomes the title, the
                                        // address and the tax-number line, followed by an empty
                                        // line from the trailing newline.
                                        final JSONArray jsonArray = (JSONArray) message.obj;
                                        final String[] addresses = new String[jsonArray.length()];
                                        for (int index = 0; index < jsonArray.length(); index++) {
                                            JSONObject result = jsonArray.getJSONObject(index);
                                            addresses[index] = result.getString("title") + (result.has("address") ? (",\n" + result.getString("address")) : "") + (result.has("tax_number") ? (",\ndavčna št. " + result.getString("tax_number")) : "") + "\n";
                                        }
                                        AlertDialog.Builder builder = new AlertDialog.Builder(ProductsSwipeActivity.this);
                                        builder.setTitle("Iskalni rezultati:");
                                        builder.setItems(addresses, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, final int item) {
                                                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
                                                try {
                                                    // Picking a result fetches the full customer from
                                                    // its url. A Customer reply fills the form and is
                                                    // kept in newCustomer. Any other reply falls back to
                                                    // the search result's title, address and tax_number,
                                                    // and a missing key there leaves the remaining
                                                    // fields unchanged.
                                                    MainApplication.getInstance().getWiWeb().getCustomer(jsonArray.getJSONObject(item).getString("url"), new Handler.Callback() {
                                                        @Override
                                                        public boolean handleMessage(Message message) {
                                                            findViewById(R.id.progress_circular).setVisibility(View.GONE);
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
                                                // The results dialog closes at once; the fetch above
                                                // completes later and fills the form.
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
                // Cancel clears the customer ident and closes without making an invoice.
                btnCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        order.setCustomer_ident("");
                        d.dismiss();
                    }
                });
                btnSave.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        try {
                            // Offline, the typed fields go onto the order as they are. An ident is
                            // attached only when the fields still equal a local pick or a fetched
                            // customer, with null fields compared as empty text.
                            if (!MainApplication.getInstance().getDiData().isNetworkAvailable()) {
                                if (customerPosition[0] != null && taxText.getText().toString().equals(customers.get(customerPosition[0]).getTax_number() != null ? customers.get(customerPosition[0]).getTax_number() : "") && nameText.getText().toString().equals(customers.get(customerPosition[0]).getName() != null ? customers.get(customerPosition[0]).getName() : "") && addressText.getText().toString().equals(customers.get(customerPosition[0]).getAddress() != null ? customers.get(customerPosition[0]).getAddress() : "")) {
                                    order.setCustomer_ident(customers.get(customerPosition[0]).getId());
                                }
                                // Checked after the local pick, so a matching fetched customer's
                                // id wins when both match.
                                if (newCustomer[0] != null && taxText.getText().toString().equals(newCustomer[0].getTax_number() != null ? newCustomer[0].getTax_number() : "") && nameText.getText().toString().equals(newCustomer[0].getName() != null ? newCustomer[0].getName() : "") && addressText.getText().toString().equals(newCustomer[0].getAddress() != null ? newCustomer[0].getAddress() : "")) {
                                    order.setCustomer_ident(newCustomer[0].getId());
                                }
                                // City and postal code are copied as well, though the matches
                                // above ignore them.
                                order.setCustomer_name(nameText.getText().toString());
                                order.setCustomer_tax(taxText.getText().toString());
                                order.setCustomer_address(addressText.getText().toString());
                                order.setCustomer_city(cityText.getText().toString());
                                order.setCustomer_postcode(postalCodeText.getText().toString());
                                MainApplication.getInstance().getDiData().updateSingleOrderForCustomer(order);
                                ArrayList<TrafficPayment> list = new ArrayList<>();
                                TrafficPayment payment = new TrafficPayment();
                                // The payment value is the order sum with the current discount;
                                // the same four steps recur in every branch that reaches
                                // callInvoice.
                                payment.setValue(order.getSum(discount));
                                payment.setPayment(payments.get(paymentIndex));
                                list.add(payment);
                                callInvoice(list);
                            } else if (nameText.getText().length() > 0) {
                                // Online, a picked or fetched customer is reused only while its
                                // name, address and tax number still match the fields. In every other case a
                                // new customer is created on the server first.
                                if (customerPosition[0] != null || newCustomer[0] != null) {
                                    // Online, customer_company is reset to false before a known
                                    // customer is reused.
                                    order.setCustomer_company(false);
                                    if (newCustomer[0] != null && newCustomer[0].getName().equals(nameText.getText().toString()) && newCustomer[0].getAddress().equals(addressText.getText().toString()) && taxText.getText().toString().equals(newCustomer[0].getTax_number())) {
                                        order.setCustomer_ident(newCustomer[0].getId());
                                        ArrayList<TrafficPayment> list = new ArrayList<>();
                                        TrafficPayment payment = new TrafficPayment();
                                        payment.setValue(order.getSum(discount));
                                        payment.setPayment(payments.get(paymentIndex));
                                        list.add(payment);
                                        callInvoice(list);
                                    } else if (customerPosition[0] != null && (customers.get(customerPosition[0]).getName().equals(nameText.getText().toString()) && customers.get(customerPosition[0]).getAddress().equals(addressText.getText().toString()) && taxText.getText().toString().equals(customers.get(customerPosition[0]).getTax_number()))) {
                                        order.setCustomer_ident(customers.get(customerPosition[0]).getId());
                                        ArrayList<TrafficPayment> list = new ArrayList<>();
                                        TrafficPayment payment = new TrafficPayment();
                                        payment.setValue(order.getSum(discount));
                                        payment.setPayment(payments.get(paymentIndex));
                                        list.add(payment);
                                        callInvoice(list);
                                    } else {
                                        // The fields changed after a pick, so a new customer is
                                        // saved on the server and the invoice waits for its id.
                                        saveNewCastomerAndCallInvoice(nameText, addressText, postalCodeText, cityText, taxText, paymentIndex);
                                    }
                                } else {
                                    // With no pick and no fetch, the typed customer is created on
                                    // the server first.
                                    saveNewCastomerAndCallInvoice(nameText, addressText, postalCodeText, cityText, taxText, paymentIndex);
                                }
                            } else {
                                // Online, an empty name stops here with a toast.
                                Toast.makeText(ProductsSwipeActivity.this, "Nepopolni podatki!", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            // Any exception in the branches above, such as a failed postal-code
                            // parse, hides the spinner and shows an error toast instead of an
                            // invoice.
                            e.printStackTrace();
                            findViewById(R.id.progress_circular).setVisibility(View.GONE);
                            Toast.makeText(ProductsSwipeActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                        }

                        // The dialog closes on every outcome, including the incomplete-data toast,
                        // so the user starts again from the finish button.
                        d.dismiss();
                    }
                });
                d.show();
                d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            } else {

                // Without a customer, the payment is built at once.
                ArrayList<TrafficPayment> list = new ArrayList<>();
                TrafficPayment payment = new TrafficPayment();
                payment.setValue(order.getSum(discount));
                payment.setPayment(payments.get(paymentIndex));
                list.add(payment);
                // Only this path checks isDobavnica. When it reports true, an alert is shown and
                // no invoice is made; the customer path, which skips this check, is the way
                // through.
                if (MainApplication.getInstance().isDobavnica(list)) {
                    new AlertDialog.Builder(this).setMessage("Dobavnica mora biti vezana na davčno številko.").setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }).setIcon(android.R.drawable.ic_dialog_alert).show();
                } else {
                    callInvoice(list);
                }
            }
        }
    }

    /**
     * Creates a customer on the server from the dialog fields and, once the reply carries its id,
     * makes the invoice. The dialog has already closed by then, so errors show only as a toast.
     */
    private void saveNewCastomerAndCallInvoice(AutoCompleteTextView nameText, EditText addressText, EditText postalCodeText, EditText cityText, AutoCompleteTextView taxText, final Integer paymentIndex) {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        // A non-empty postal code must parse as an int. A non-numeric one throws before any
        // request is sent, and the caller's catch reports it.
        MainApplication.getInstance().getWiWeb().putCustomer(nameText.getText().toString(), addressText.getText().toString(), postalCodeText.getText().toString().length() > 0 ? Integer.parseInt(postalCodeText.getText().toString()) : null, cityText.getText().toString(), taxText.getText().toString(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                if (message.what == Constants.RESULT_OK) {
                    try {
                        JSONObject obj = (JSONObject) message.obj;
                        order.setCustomer_company(false);
                        // The new id is read as an int under customer.id and stored as text; a
                        // reply of {"customer":{"id":57}} gives 57.
                        order.setCustomer_ident(String.valueOf(obj.getJSONObject("customer").getInt("id")));
                        ArrayList<TrafficPayment> list = new ArrayList<>();
                        TrafficPayment payment = new TrafficPayment();
                        payment.setValue(order.getSum(discount));
                        payment.setPayment(payments.get(paymentIndex));
                        list.add(payment);
                        callInvoice(list);
                    } catch (Exception e) {
                        // A reply without that id is only logged, and no invoice is made.
                        e.printStackTrace();
                    }
                } else {
                    // A failed request only shows a toast; no invoice is made.
                    Toast.makeText(ProductsSwipeActivity.this, "Zgodila se je napaka pri vpisu naslovnika računa.", Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        });
    }

    /**
     * Resets the customer form: every field is cleared and given a hint, and the find button is
     * enabled only with a network.
     */
    private void setCustomerFieldsAndHints(Button btnFind, AutoCompleteTextView etCustomerName, EditText etCustomerAddress, EditText etCustomerCity, EditText etCustomerPostalcode, EditText etCustomerTaxNumber) {
        if (MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            btnFind.setEnabled(true);
            etCustomerName.setEnabled(true);
            etCustomerAddress.setEnabled(true);
            etCustomerCity.setEnabled(true);
            etCustomerPostalcode.setEnabled(true);
            etCustomerTaxNumber.setText("");
            etCustomerName.setText("");
            etCustomerAddress.setText("");
            etCustomerCity.setText("");
            etCustomerPostalcode.setText("");
            etCustomerName.setHint("vpiši vsaj 2 črki...");
            etCustomerTaxNumber.setHint("vpiši davčno številko in pritisni IŠČI...");
        } else {
            btnFind.setEnabled(false);
            etCustomerTaxNumber.setEnabled(true);
            etCustomerName.setEnabled(true);
            etCustomerAddress.setEnabled(true);
            etCustomerCity.setEnabled(true);
            etCustomerPostalcode.setEnabled(true);
            etCustomerTaxNumber.setText("");
            etCustomerName.setText("");
            etCustomerAddress.setText("");
            etCustomerCity.setText("");
            etCustomerPostalcode.setText("");
            etCustomerName.setHint("vpiši vsaj 2 črki...");
            etCustomerTaxNumber.setHint("vpiši davčno številko...");
        }
    }

    /**
     * Asks for a customer id and passes it to invoiceLyoness, along with the stored credentials,
     * the amount and the invoice number. The keyboard's Done action and the button do the same,
     * and both close the dialog.
     */
    public void showLyonessCustomerDialog(final String amount, final String invoiceNumber) {
        final Dialog d = new Dialog(ProductsSwipeActivity.this);
        d.setContentView(R.layout.dialog_lyoness_customer);
        final EditText customerLyoness = d.findViewById(R.id.customerIdLyoness);
        Button btnInvoiceLyoness = d.findViewById(R.id.btnInvoiceLyoness);
        customerLyoness.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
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
                try {
                    invoiceLyoness(MainApplication.getInstance().getDiData().preferencesGetLyonessUsername(), MainApplication.getInstance().getDiData().preferencesGetLyonessPassword(), customerLyoness.getText().toString(), amount, invoiceNumber);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The dialog closes even when starting the activity fails; the exception is only
                // logged.
                d.dismiss();
            }
        });
        d.show();
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    private void loginLyoness(EditText username, EditText password) {
        Intent i = new Intent(this, WebLyonessActivity.class);
        i.putExtra("username", username.getText().toString());
        i.putExtra("password", password.getText().toString());
        i.putExtra("customer_id", "");
        i.putExtra("amount", "");
        i.putExtra("invoice_number", "");
        MainApplication.getInstance().getDiData().preferencesSetLyonessUsername(username.getText().toString());
        MainApplication.getInstance().getDiData().preferencesSetLyonessPassword(password.getText().toString());
        startActivity(i);
    }

    /**
     * Starts WebLyonessActivity with the credentials, customer id, amount and invoice number;
     * onActivityResult closes this screen when it returns under LYONESS_REQUEST with OK or
     * cancelled.
     */
    private void invoiceLyoness(String username, String password, String customerId, String amount, String invoiceNumber) {
        Intent i = new Intent(this, WebLyonessActivity.class);
        i.putExtra("username", username);
        i.putExtra("password", password);
        i.putExtra("customer_id", customerId);
        i.putExtra("amount", amount);
        i.putExtra("invoice_number", invoiceNumber);
        startActivityForResult(i, Constants.LYONESS_REQUEST);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home arrow acts like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onResume() {
        super.onResume();
        // The order is reloaded on every resume, so changes stored while another activity was in
        // front are picked up.
        order = MainApplication.getInstance().getDiData().selectOrder(orderId);
        // Nothing is stored here for a new order: it gets orderId, opened status and a table built
        // from the extras, and the order list is not rebuilt for it.
        if (order.getId() == null) {
            order.setId(orderId);
            order.setStatus(Constants.ORDER_STATUS_OPENED);
            Table table = new Table();
            table.setId(tableId);
            table.setName(tableName);
            order.setTable(table);
        } else {
            setupRecyclerOrder();
        }
        // Payments are reloaded on each resume; the finish dialog depends on this field being
        // loaded.
        payments = MainApplication.getInstance().getDiData().selectAllActivePayments();
        // Tries to reconnect the printer on each resume.
        connectPrinter();
    }

    //RecyclerView
    RecyclerView recyclerViewOrder;
    private OrderItemPhoneAdapter adapterOrder;
    private CheckBox cbDvojnik;

    /**
     * Rebuilds the order list from order.getItems(), wires item clicks to the item dialog, and
     * refreshes the total and button states.
     */
    private void setupRecyclerOrder() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(ProductsSwipeActivity.this);
        recyclerViewOrder.setLayoutManager(layoutManager);
        adapterOrder = new OrderItemPhoneAdapter(order.getItems(), this);
        adapterOrder.setOnItemClickListener(new OrderItemPhoneAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, final int position) {
                // The click position indexes the current order's items, so the list must be
                // rebuilt whenever order is replaced.
                showDetailsOfOrderItem(order.getItems().get(position));
            }
        });
        recyclerViewOrder.setAdapter(adapterOrder);
        // Only the first setup adds a divider; without the count check every rebuild would stack
        // another one.
        if (recyclerViewOrder.getItemDecorationCount() == 0) recyclerViewOrder.addItemDecoration(new DividerItemDecoration(ProductsSwipeActivity.this, R.drawable.divider));
        if (adapterOrder.getItemCount() > 0) {
            // Scrolls to the newest item; with 5 items this is position 4.
            recyclerViewOrder.scrollToPosition(adapterOrder.getItemCount() - 1);
        }
        setSumText();
    }

    /**
     * Edits one order line: the price and name only when the product allows changes, plus the
     * discount, quantity and addon text. Save stores the line under its new values and posts the
     * whole order for the table; Erase marks the line deleted and drops it.
     */
    public void showDetailsOfOrderItem(final Item item) {
        final Dialog d = new Dialog(ProductsSwipeActivity.this);
        d.setContentView(R.layout.dialog_product);
        TextView priceUnitText = d.findViewById(R.id.priceUnitText);
        priceUnitText.setText("€");
        final EditText priceText = d.findViewById(R.id.priceText);
        priceText.setText(item.getPrice() + "");
        priceText.setEnabled(item.getProduct().getPrice_change());
        final EditText nameText = d.findViewById(R.id.nameText);
        nameText.setText(item.getName());
        nameText.setEnabled(item.getProduct().getName_change());
        final EditText discountText = d.findViewById(R.id.discountText);
        discountText.setText(item.getDiscountFormatted());
        LinearLayout addonsLayout = d.findViewById(R.id.addonsLayout);
        Spinner addonsSpinner = d.findViewById(R.id.addonsSpinner);
        final Spinner removeonsSpinner = d.findViewById(R.id.removeonsSpinner);
        // Addons are read for the selected location's id and split at commas.
        String addonsString = MainApplication.getInstance().getDiData().preferencesGetAddons(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex()]);
        // Without any addon the addon row is hidden. Both spinners offer the same entries.
        String[] addons = addonsString.split(",");
        // The addon row is shown only when some entry is non-empty; an empty string, or one made
        // only of commas, joins to empty text and hides the row.
        if (TextUtils.join("", addons).length() > 0) {
            final ArrayAdapter<String> addonsAdapter = new ArrayAdapter<String>(ProductsSwipeActivity.this, android.R.layout.simple_spinner_item, addons);
            addonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    // A Spinner also reports its first selection when laid out; an empty first
                    // entry, as in a string starting with a comma, keeps that report from changing
                    // the name.
                    if (addonsAdapter.getItem(i).equals("")) {
                        return;
                    }
                    // ODSTRANI VSE resets the name to the product's own name; any other entry is
                    // appended, so picking cheese turns Burger into Burger, z cheese.
                    if (!addonsAdapter.getItem(i).equals("ODSTRANI VSE")) {
                        nameText.setText(nameText.getText() + ", z " + addonsAdapter.getItem(i));
                    } else {
                        nameText.setText(item.getProduct().getName());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            addonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            addonsSpinner.setAdapter(addonsAdapter);
            final ArrayAdapter<String> removeonsAdapter = new ArrayAdapter<String>(ProductsSwipeActivity.this, android.R.layout.simple_spinner_item, addons);
            removeonsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                    if (removeonsAdapter.getItem(i).equals("")) {
                        return;
                    }
                    // Works like the addon spinner, but the entry is appended with brez.
                    if (!removeonsAdapter.getItem(i).equals("ODSTRANI VSE")) {
                        nameText.setText(nameText.getText() + ", brez " + removeonsAdapter.getItem(i));
                    } else {
                        nameText.setText(item.getProduct().getName());
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
            removeonsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            removeonsSpinner.setAdapter(removeonsAdapter);
        } else {
            addonsLayout.setVisibility(View.GONE);
        }


        TextView descriptionText = d.findViewById(R.id.descriptionText);
        descriptionText.setText(item.getProduct().getDescription());
        Button btnSave = d.findViewById(R.id.saveButton);
        btnSave.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        btnSave.setTextColor(getResources().getColor(android.R.color.white));
        Button btnCancel = d.findViewById(R.id.cancelButton);
        btnCancel.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        btnCancel.setTextColor(getResources().getColor(android.R.color.white));
        Button btnErase = d.findViewById(R.id.eraseButton);
        btnErase.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_bg_green));
        btnErase.setTextColor(getResources().getColor(android.R.color.white));
        final EditText quantityText = d.findViewById(R.id.quantityNumber);
        // The text is set before the watcher is attached, so this initial value does not run the
        // watcher.
        quantityText.setText(item.getQuantity().toString());
        quantityText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // A value above -0.01 is accepted, so 0 is allowed; a rejected value, and
                    // empty text, leave quantity as it was.
                    if (editable.toString().length() > 0 && Double.parseDouble(editable.toString()) > -0.01) {
                        quantity = Double.parseDouble(editable.toString());
                    } else {
                        Toast.makeText(ProductsSwipeActivity.this, "Napaka pri vpisu količine", Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    // Unparsable text, such as a lone dot, resets quantity and the field to 1;
                    // setText runs the watcher again, which then accepts 1.
                    quantity = 1d;
                    quantityText.setText("1");
                    Toast.makeText(ProductsSwipeActivity.this, "Napaka pri vpisu količine", Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
        });
        // Seeds the shared quantity from this item, so a Save without any edit keeps the item's
        // quantity.
        quantity = item.getQuantity();

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                d.dismiss();
            }
        });
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // The discount is entered as a percentage and stored as a fraction, so "10"
                    // becomes 0.1. An empty field means 0. Non-numeric discount or price text
                    // throws here, before anything is stored.
                    Double price = Double.parseDouble(priceText.getText().toString());
                    Double lineDiscount = Double.parseDouble(discountText.getText().length() > 0 ? discountText.getText().toString() : "0") / 100d;
                    // The line is first stored as deleted, then reopened in memory and stored
                    // again below with its new values. When the name changed,
                    // deleteOldItemFromOrder is called with the old name in between.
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
                    // The whole item list is posted for the table, and the reply is ignored.
                    MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            return false;
                        }
                    });
                    // The order list is refreshed and the total recomputed.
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
            public void onClick(View view) {
                // Erasing stores the line as deleted with quantity 0, removes it from the
                // in-memory list and posts the remaining items; setSumText then disables save and
                // finish if no item is left.
                item.setStatus(Constants.ORDER_STATUS_DELETED);
                item.setQuantity(0d);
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
     * Connects the receipt printer on resume. A device with a built-in printer only reports
     * success. Otherwise Bluetooth must exist and be on, and a connection is tried only with
     * auto-connect on, no printer connected and a stored address.
     */
    private void connectPrinter() {
        if (MainApplication.getInstance().isDeviceMyPosWithPrinter()) {
            Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
            return;
        }
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter == null) {
            return; // device not support bluetooth
        }
        if (!mBluetoothAdapter.isEnabled()) {
            return; // bluetooth not enable
        }

        //auto connect printer by bluetooth
        if (MainApplication.getInstance().getDiData().preferencesGetAutoConnectPrinter() && Printer.isNotConnected() && (MainApplication.getInstance().getDiData().preferencesGetPrinterAddress()).length() > 0) {
            try {
                if (Printer.openPrinter(MainApplication.getInstance().getDiData().preferencesGetPrinterAddress())) {
                    Toast.makeText(this, getResources().getString(R.string.bluetooth_connect_sucess) + MainApplication.getInstance().getDiData().preferencesGetPrinterAddress(), Toast.LENGTH_LONG).show();
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);
                } else {
                    // A failed open closes the printer, puts the failure text in the title and
                    // turns auto-connect off, so later resumes skip the attempt until the
                    // preference is turned on again.
                    Printer.closePrinter();
                    setTitle(R.string.bluetooth_connect_fail);
                    MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
                }
            } catch (Exception e) {
                e.printStackTrace();
                MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(false);
            }
        }
        // The options menu is rebuilt on every path that gets this far.
        invalidateOptionsMenu();
    }


    /**
     * Returns two thirds of the display width in pixels; a 1080-pixel-wide display gives 720. The
     * product list and its adapter both get this width.
     */
    private int getListviewWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;
        return 2 * width / 3;
    }

    private void setupRecyclerProducts() {
        // A horizontal, non-reversed layout; the scroll listener reads its first visible position.
        layoutManager = new LinearLayoutManager(ProductsSwipeActivity.this, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setWidth(getListviewWidth());
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        adapterProduct = new ProductSwipePhoneAdapter(items, getListviewWidth(), orderId, tableId, ProductsSwipeActivity.this);
        recyclerView.setAdapter(adapterProduct);
        // Scrolls to the requested group only when there are groups to show.
        if (items != null && items.size() > 0) {
            recyclerView.scrollToPosition(getIntent().getIntExtra("group_index", 0));
            adapterProduct.setIndexGroup(getIntent().getIntExtra("group_index", 0));
        }
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                try {
                    if (instance != null) {
                        // Each scroll updates the title and colour to the first visible group;
                        // while the list is empty that position is -1, and setPosition's catch
                        // absorbs the failed lookup.
                        instance.setPosition(layoutManager.findFirstVisibleItemPosition());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        setSumText();
    }

    /**
     * Shows group firstVisibleItemPosition in the action bar and tells the adapter which group is
     * current. An unparsable or null colour falls back to PrimaryGreen, and a bad index is caught
     * and only logged.
     */
    private void setPosition(int firstVisibleItemPosition) {
        try {
            Log.i("POSITION", "" + firstVisibleItemPosition);
            getSupportActionBar().setTitle(items.get(firstVisibleItemPosition).getName());
            try {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(items.get(firstVisibleItemPosition).getColor())));
            } catch (Exception e) {
                getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.PrimaryGreen)));
            }
            if (adapterProduct != null) {
                adapterProduct.setIndexGroup(firstVisibleItemPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        try {
            // Cleared so the scroll listener stops forwarding calls to this finished instance.
            instance = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Adds a product line to the open order: the line is numbered, stored, appended and posted for
     * the table, and the order list is rebuilt.
     */
    public void addProduct(final Item item) {
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(Constants.MILLISECONDS_TO_VIBRATE.intValue());
        } catch (Exception ignored) {
        }
        Toast.makeText(ProductsSwipeActivity.this, "Dodan artikel: " + item.getName(), Toast.LENGTH_SHORT).show();
        if (order.getItems() == null) {
            order.setItems(new ArrayList<Item>());
        }
        // The line number is the count before adding, so the first line gets 0 and the fourth gets
        // 3.
        item.setConsecutive_item(order.getItems().size());
        item.setPrice_change(0);
        // The line is stored before it is appended to the in-memory list.
        MainApplication.getInstance().getDiData().insertOrUpdateSingleOrderItem(item, true);
        order.getItems().add(item);
        MainApplication.getInstance().getWiWeb().postOrdersOnTable(order.getItems(), tableId, new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                return false;
            }
        });
        setupRecyclerOrder();
    }

    /**
     * Totals quantity × price, less each line's discount; a null order or item list gives 0.
     * Example: 2 × 3.5 with discount 0.1 is 7 - 0.7 = 6.3, and a second line of 1 × 4 makes 10.3.
     */
    public String getSumText(Order order) {
        Double sum = 0d;
        for (int i = 0; order != null && order.getItems() != null && i < order.getItems().size(); i++) {
            Double quantity = order.getItems().get(i).getQuantity();
            Double price = order.getItems().get(i).getPrice();
            Double brutoPrice = quantity * price;
            Double discount = order.getItems().get(i).getDiscount();
            Double discountValue = brutoPrice * discount;
            Double finalPrice = brutoPrice - discountValue;
            sum += finalPrice;
        }
        // Shows at most two decimals with no trailing zeros, so 10.30 prints as 10.3 and 5.0 as 5;
        // the default locale picks the decimal separator.
        DecimalFormat df = new DecimalFormat("#0.##");
        return df.format(sum);
    }

    /**
     * Shows the total and enables save and finish only while the order has items.
     */
    public void setSumText() {
        sumPrice.setText("Skupaj: €" + getSumText(order));
        if (order != null && order.getItems() != null && order.getItems().size() != 0) {
            saveButton.setEnabled(true);
            finishButton.setEnabled(true);
        } else {
            saveButton.setEnabled(false);
            finishButton.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // REQUEST_TRANSACTION carries a payment-transaction result. A missing "status" reads as 3 and only 0
        // counts as success. On success the activity finishes only when the preview is hidden,
        // because otherwise the preview dialog finishes it.
        if (requestCode == MainApplication.REQUEST_TRANSACTION) {
            if (resultCode == RESULT_OK) {
                // An OK result without data is treated as cancelled.
                if (data == null) {
                    Toast.makeText(ProductsSwipeActivity.this, "Transaction cancelled", Toast.LENGTH_SHORT).show();
                    return;
                }
                int status = data.getIntExtra("status", 3);
                Toast.makeText(ProductsSwipeActivity.this, "Payment transaction has completed. Result: " + status, Toast.LENGTH_SHORT).show();
                if (status == 0) {
                    Toast.makeText(ProductsSwipeActivity.this, "Payment transaction has completed successfully.", Toast.LENGTH_SHORT).show();
                    if (MainApplication.getInstance().getDiData().preferencesGetHidePreview()) {
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                } else {
                    Toast.makeText(ProductsSwipeActivity.this, "Payment transaction has completed. Result: " + status, Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(ProductsSwipeActivity.this, "Transaction cancelled", Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == Constants.LYONESS_REQUEST) {
            // Both OK and cancelled close the screen with RESULT_OK; any other result code leaves
            // it open.
            if (resultCode == RESULT_OK) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
            if (resultCode == RESULT_CANCELED) {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }
}
