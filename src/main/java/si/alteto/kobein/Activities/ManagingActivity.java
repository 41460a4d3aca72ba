/*
 * Runs a landscape admin screen with six tabs (groups, products, taxes, units, users and
 * payments), each listing its records in one RecyclerView, plus one add button per tab that opens
 * a separate creation activity. On every resume, refreshTables(true) reloads groups, products,
 * taxes and units by direct return from getDiData(), empties the users and payments lists, and for
 * the current tab fetches users or payments from getWiWeb() through a Handler callback.
 * setupRecycler then shows the matching header, highlights the matching tab and builds a fresh
 * ManageAdapter over all six lists. The six item lists and lastViewType are state shared by the
 * tab listeners, the network callbacks and refreshTables, and the static instance field exposes
 * the live activity to outside callers.
 */
package si.alteto.kobein.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import si.alteto.kobein.Adapters.ManageAdapter;
import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.ModelFromJsonInterface;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.Models.User;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

/**
 * Single activity that owns all six lists and rebuilds its adapter whenever the visible tab or the
 * data changes.
 */
public class ManagingActivity extends AppCompatActivity {

    /**
     * Tab labels act as tab switches: the selected one gets a white background and the rest are
     * transparent.
     */
    TextView groupsButton, productsButton, taxesButton, unitsButton, usersButton, paymentsButton;
    /**
     * One column header row per tab, and setupRecycler keeps exactly one of them visible for the
     * known tab types.
     */
    LinearLayout groupHeader, productHeader, taxHeader, unitHeader, userHeader, paymentHeader;
    /**
     * Each add button starts its own Add activity; returning from it triggers onResume, which
     * reloads the lists so a new record appears.
     */
    Button addProducts, addGroup, addTax, addUnit, addUser, addPayment;
    RecyclerView recyclerView;
    /**
     * Filled from getDiData() in refreshTables(true), so it stays null until the first onResume.
     */
    private List<Group> itemsGroup;
    private List<Product> itemsProducts;
    private List<Tax> itemsTaxes;
    private List<Unit> itemsUnits;
    /**
     * Emptied on every full refresh and filled only from a successful getUsers response, so it can
     * be empty while a request is in flight.
     */
    private List<User> itemsUsers;
    /**
     * Same lifecycle as itemsUsers, but filled from getPayments responses.
     */
    private List<Payment> itemsPayments;
    /**
     * Remembers the tab last shown, so a full refresh after onResume rebuilds that tab and decides
     * whether a users or payments request is needed.
     */
    private Integer lastViewType = Constants.TYPE_MANAGE_PRODUCTS;

    /**
     * Replaced by a new instance on every setupRecycler call; refreshTables(false) notifies
     * whichever instance is current.
     */
    private ManageAdapter adapterManage;
    /**
     * Points at the live activity from onCreate until onDestroy, letting code outside reach
     * showLoader and refreshTables without a reference being passed in.
     */
    public static ManagingActivity instance = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before any findViewById below, or every lookup would return null.
        setContentView(R.layout.activity_managing);

        //set screen orientation to landscape
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        recyclerView = findViewById(R.id.itemsList);
        groupsButton = findViewById(R.id.groupsItems);
        productsButton = findViewById(R.id.productsItems);
        taxesButton = findViewById(R.id.taxItems);
        unitsButton = findViewById(R.id.unitItems);
        usersButton = findViewById(R.id.userItems);
        paymentsButton = findViewById(R.id.paymentItems);

        groupHeader = findViewById(R.id.groupHeader);
        productHeader = findViewById(R.id.productHeader);
        taxHeader = findViewById(R.id.taxHeader);
        unitHeader = findViewById(R.id.unitHeader);
        userHeader = findViewById(R.id.userHeader);
        paymentHeader = findViewById(R.id.paymentHeader);

        addGroup = findViewById(R.id.btnAddGroup);
        addProducts = findViewById(R.id.btnAddProduct);
        addTax = findViewById(R.id.btnAddTax);
        addUnit = findViewById(R.id.btnAddUnit);
        addUser = findViewById(R.id.btnAddUser);
        addPayment = findViewById(R.id.btnAddPayment);


        // Published only after every view is bound, so outside calls to refreshTables or
        // showLoader find initialised fields.
        instance = this;

        //Customizing action bar

        ActionBar actionBar = getSupportActionBar();
        // The action bar comes from the AppCompat theme; the home arrow enabled here is handled in
        // onOptionsItemSelected.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Urejanje");


        // Select manage products
        productHeader.setVisibility(View.VISIBLE);
        groupHeader.setVisibility(View.GONE);
        taxHeader.setVisibility(View.GONE);
        unitHeader.setVisibility(View.GONE);
        userHeader.setVisibility(View.GONE);
        paymentHeader.setVisibility(View.GONE);
        lastViewType = Constants.TYPE_MANAGE_PRODUCTS;


        //Slušalec za dodajanje izdelkov

        addProducts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the creation screen is started; the product list is reloaded in onResume
                // when the user comes back.
                Intent intent = new Intent(ManagingActivity.this, AddProductActivity.class);
                startActivity(intent);

            }
        });

        //Slušalec za dodajanje skupin

        addGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ManagingActivity.this, AddGroupActivity.class);
                startActivity(intent);

            }
        });

        //Slušalec za dodajanje taks

        addTax.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ManagingActivity.this, AddTaxActivity.class);
                startActivity(intent);

            }
        });

        //Slušalec za dodajanje enot

        addUnit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ManagingActivity.this, AddUnitActivity.class);
                startActivity(intent);

            }
        });

        //Slušalec za dodajanje uporabnikov

        addUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ManagingActivity.this, AddUserActivity.class);
                startActivity(intent);

            }
        });

        //Slušalec za dodajanje plačil

        addPayment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent = new Intent(ManagingActivity.this, AddPaymentActivity.class);
                startActivity(intent);

            }
        });

        //Listeners for different tabs
        groupsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setupRecycler(Constants.TYPE_MANAGE_GROUPS);

            }
        });

        productsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setupRecycler(Constants.TYPE_MANAGE_PRODUCTS);

            }
        });

        taxesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setupRecycler(Constants.TYPE_MANAGE_TAXES);

            }
        });

        unitsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                setupRecycler(Constants.TYPE_MANAGE_UNITS);

            }
        });

        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Initialise progress circle
                final LinearLayout progress_circular = findViewById(R.id.progress_circular);
                progress_circular.setVisibility(View.VISIBLE);

                // The callback receives msg.what as the result code and, on success, msg.obj as a
                // JSONArray of user objects.
                MainApplication.getInstance().getWiWeb().getUsers(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        // Hidden before the result is checked, so the spinner clears on success
                        // and on failure alike.
                        progress_circular.setVisibility(View.GONE);

                        if (msg.what == Constants.RESULT_OK) {

                            // A new list replaces the old one rather than appending, so repeated
                            // tab presses never duplicate users.
                            itemsUsers = new ArrayList<>();

                            JSONArray usersArray = (JSONArray) msg.obj;

                            for (int i = 0; i < usersArray.length(); i++) {
                                // Each element is parsed on its own: if the 3rd of 5 elements
                                // fails, it is skipped with a stack trace and 4 users are shown.
                                try {
                                    itemsUsers.add(ModelFromJsonInterface.getUser(usersArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            // On failure the previous itemsUsers stays in place, which after a
                            // full refresh is the empty list.
                            Toast.makeText(ManagingActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                        }

                        // Runs on both outcomes, so the users tab opens even when the request
                        // failed, showing whatever list is held.
                        setupRecycler(Constants.TYPE_MANAGE_USERS);

                        return false;
                    }
                });

            }
        });

        paymentsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //Initialise progress circle
                final LinearLayout progress_circular = findViewById(R.id.progress_circular);
                progress_circular.setVisibility(View.VISIBLE);

                MainApplication.getInstance().getWiWeb().getPayments(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        progress_circular.setVisibility(View.GONE);

                        if (msg.what == Constants.RESULT_OK) {

                            // Replaced wholesale on success, so a second fetch does not stack on
                            // the first.
                            itemsPayments = new ArrayList<>();

                            JSONArray paymentsArray = (JSONArray) msg.obj;

                            for (int i = 0; i < paymentsArray.length(); i++) {
                                // A payment that fails to parse is skipped and the rest are still
                                // added.
                                try {
                                    itemsPayments.add(ModelFromJsonInterface.getPayment(paymentsArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                        } else {
                            Toast.makeText(ManagingActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                        }

                        // Called regardless of the result, so a failed request still switches to
                        // the payments tab with the previous list.
                        setupRecycler(Constants.TYPE_MANAGE_PAYMENTS);

                        return false;
                    }
                });


            }
        });

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The home arrow enabled in onCreate arrives here; it maps to back navigation and returns
        // true to consume the event.
        if(id==android.R.id.home){
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the list view for the given tab type. It records the type, toggles headers and tab
     * colours, then builds a new single-column layout manager and adapter over all six lists.
     */
    private void setupRecycler(Integer type) {


        // Stored first, so the branches below that test lastViewType see the requested type.
        lastViewType = type;

        // Each branch shows one header, hides five and whitens one tab; a type matching no branch
        // leaves headers and colours unchanged but still rebuilds the adapter.
        if(type == Constants.TYPE_MANAGE_PRODUCTS){

            productHeader.setVisibility(View.VISIBLE);
            groupHeader.setVisibility(View.GONE);
            taxHeader.setVisibility(View.GONE);
            unitHeader.setVisibility(View.GONE);
            userHeader.setVisibility(View.GONE);
            paymentHeader.setVisibility(View.GONE);

            productsButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            groupsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            taxesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            unitsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            usersButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            paymentsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        } else if(lastViewType == Constants.TYPE_MANAGE_GROUPS) {

            productHeader.setVisibility(View.GONE);
            groupHeader.setVisibility(View.VISIBLE);
            taxHeader.setVisibility(View.GONE);
            unitHeader.setVisibility(View.GONE);
            userHeader.setVisibility(View.GONE);
            paymentHeader.setVisibility(View.GONE);

            productsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            groupsButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            taxesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            unitsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            usersButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            paymentsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        } else if (lastViewType == Constants.TYPE_MANAGE_TAXES) {

            productHeader.setVisibility(View.GONE);
            groupHeader.setVisibility(View.GONE);
            taxHeader.setVisibility(View.VISIBLE);
            unitHeader.setVisibility(View.GONE);
            userHeader.setVisibility(View.GONE);
            paymentHeader.setVisibility(View.GONE);

            productsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            groupsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            taxesButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            unitsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            usersButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            paymentsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        } else if (lastViewType == Constants.TYPE_MANAGE_UNITS) {

            productHeader.setVisibility(View.GONE);
            groupHeader.setVisibility(View.GONE);
            taxHeader.setVisibility(View.GONE);
            unitHeader.setVisibility(View.VISIBLE);
            userHeader.setVisibility(View.GONE);
            paymentHeader.setVisibility(View.GONE);

            productsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            groupsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            taxesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            unitsButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            usersButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            paymentsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        } else if (lastViewType == Constants.TYPE_MANAGE_USERS) {

            productHeader.setVisibility(View.GONE);
            groupHeader.setVisibility(View.GONE);
            taxHeader.setVisibility(View.GONE);
            unitHeader.setVisibility(View.GONE);
            userHeader.setVisibility(View.VISIBLE);
            paymentHeader.setVisibility(View.GONE);

            productsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            groupsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            taxesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            unitsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            usersButton.setBackgroundColor(getResources().getColor(android.R.color.white));
            paymentsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));

        } else if (lastViewType == Constants.TYPE_MANAGE_PAYMENTS) {

            productHeader.setVisibility(View.GONE);
            groupHeader.setVisibility(View.GONE);
            taxHeader.setVisibility(View.GONE);
            unitHeader.setVisibility(View.GONE);
            userHeader.setVisibility(View.GONE);
            paymentHeader.setVisibility(View.VISIBLE);

            productsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            groupsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            taxesButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            unitsButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            usersButton.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            paymentsButton.setBackgroundColor(getResources().getColor(android.R.color.white));

        }

        // A GridLayoutManager with span 1 lays rows out as a plain vertical list.
        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 1, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(mLayoutManager);

        // The adapter gets all six lists in their current state plus the data and web helpers; any
        // list still null before the first full refresh is passed as null.
        adapterManage = new ManageAdapter(itemsGroup, itemsProducts, itemsTaxes, itemsUnits, itemsUsers, itemsPayments, ManagingActivity.this, MainApplication.getInstance().getDiData(), MainApplication.getInstance().getWiWeb());
        // The type passed here is the only thing that differs between tabs in the adapter
        // construction.
        adapterManage.setType(type);

        adapterManage.setOnItemClickListener(new ManageAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {

            }
        });

        // Setting a new adapter discards the previous one along with its scroll position.
        recyclerView.setAdapter(adapterManage);

    }

    /**
     * Toggles the same progress_circular view that the tab and refresh requests use, so an outside
     * caller and a pending request can hide each other's spinner; show is unboxed and must be
     * non-null.
     */
    public void showLoader(Boolean show){

        if(show){

            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

        } else {

            findViewById(R.id.progress_circular).setVisibility(View.GONE);

        }

    }

    /**
     * full=true reloads everything and rebuilds the current tab; full=false only tells the current
     * adapter to redraw from what it already holds, so it needs setupRecycler to have run at least
     * once.
     */
    public void refreshTables(Boolean full) {

        if(full) {

            // These four lists come back directly from getDiData() and are ready when
            // setupRecycler runs at the end of this branch.
            itemsGroup = MainApplication.getInstance().getDiData().selectAllGroups();
            itemsProducts = MainApplication.getInstance().getDiData().selectAllProducts();
            itemsTaxes = MainApplication.getInstance().getDiData().selectAllTaxs();
            itemsUnits = MainApplication.getInstance().getDiData().selectAllUnits();
            // Users and payments are reset to empty instead of being kept, so a tab that is not
            // currently shown is refetched when its tab is pressed.
            itemsUsers = new ArrayList<>();
            itemsPayments = new ArrayList<>();

            // Only the visible network tab is fetched: after returning from AddUserActivity on the
            // users tab, the users are requested again here.
            if(lastViewType == Constants.TYPE_MANAGE_USERS) {
                //Make web API request
                //Initialise progress circle
                final LinearLayout progress_circular = findViewById(R.id.progress_circular);
                progress_circular.setVisibility(View.VISIBLE);

                MainApplication.getInstance().getWiWeb().getUsers(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        progress_circular.setVisibility(View.GONE);

                        // Unlike the tab listener, a failed refresh shows no toast and does not
                        // call setupRecycler again, so the empty list from above stays on screen.
                        if (msg.what == Constants.RESULT_OK) {

                            itemsUsers = new ArrayList<>();

                            JSONArray usersArray = (JSONArray) msg.obj;

                            for (int i = 0; i < usersArray.length(); i++) {
                                try {
                                    itemsUsers.add(ModelFromJsonInterface.getUser(usersArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            // A second rebuild, after the one at the end of this method, replaces
                            // the empty users list with the fetched one.
                            setupRecycler(Constants.TYPE_MANAGE_USERS);

                        }

                        return false;
                    }
                });
            }

            // With lastViewType at payments, an empty payments list is shown first by the call
            // below and filled here when the response arrives.
            if(lastViewType == Constants.TYPE_MANAGE_PAYMENTS) {
                //Make web API request
                //Initialise progress circle
                final LinearLayout progress_circular = findViewById(R.id.progress_circular);
                progress_circular.setVisibility(View.VISIBLE);

                MainApplication.getInstance().getWiWeb().getPayments(new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message msg) {

                        progress_circular.setVisibility(View.GONE);

                        if (msg.what == Constants.RESULT_OK) {

                            itemsPayments = new ArrayList<>();

                            JSONArray paymentsArray = (JSONArray) msg.obj;

                            for (int i = 0; i < paymentsArray.length(); i++) {
                                try {
                                    itemsPayments.add(ModelFromJsonInterface.getPayment(paymentsArray.getJSONObject(i)));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }

                            setupRecycler(Constants.TYPE_MANAGE_PAYMENTS);

                        }

                        return false;
                    }
                });
            }
            // Runs right away, before any network response, so users or payments first appear
            // empty and are redrawn from the callback.
            setupRecycler(lastViewType);
        } else {
            // Nothing is reloaded here; changes show only if they are already in the lists the
            // adapter was built with.
            adapterManage.notifyDataSetChanged();
        }


    }

    @Override
    public void onResume(){
        super.onResume();

        // Every return to this screen, including the first start after onCreate, runs a full
        // reload, which is what keeps lists current after the Add activities finish.
        refreshTables(true);

    }

    @Override
    protected void onDestroy() {

        try {
            // Cleared before the activity is torn down so the static field does not keep pointing
            // at a destroyed activity.
            instance = null;

        } catch (Exception e) {
            e.printStackTrace();
        }


        super.onDestroy();
    }

}
