/*
 * Runs the login screen of a cash-register client: it picks a tablet or phone layout, prefills the
 * saved credentials and signs the user in either through a web call or, without a network, against
 * stored preferences. A successful online login can lead to a forced-update prompt, an extra
 * administrator login, or straight on to location and register selection. Selection then moves
 * through a chain of methods and dialogs: remembered register, location, cash register, and
 * finally a full data refresh that opens StartActivity and closes this screen. Every step reads
 * and writes shared state through MainApplication's getDiData() preferences, and the network calls
 * report back through Handler.Callback messages checked against Constants.RESULT_OK.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.CashRegister;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;
import si.alteto.kobein.Utils.Dimensions;

public class LoginActivity extends AppCompatActivity {

    /**
     * Bound in onCreate after setContentView; both layouts must contain the cbRememberMe id, or
     * later use of this field fails.
     */
    CheckBox cbRememberMe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The branch below sets the orientation and layout together, so the tablet layout is
        // always used in landscape and the phone layout in portrait.
        super.onCreate(savedInstanceState);
        // AKO JE TABLET ali PHONE
        if (Dimensions.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setContentView(R.layout.activity_login_t);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_login_p);
        }

        // findViewById works only after setContentView above, which is why the view lookups come
        // after the layout branch.
        cbRememberMe = findViewById(R.id.cbRememberMe);
        // Keeps the keyboard closed when the screen opens, even though the username and password
        // fields are prefilled and focusable.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setTitle("Prijava v sistem");

        // nastavi da se lahko gre v auto tisk
        MainApplication.getInstance().getDiData().preferencesSetAutoConnectPrinter(true);

        // nastavi checkbox
        cbRememberMe.setChecked(MainApplication.getInstance().getDiData().preferencesGetRemember());
        // Writes the preference on every toggle, so the setting is saved at once rather than only
        // after a successful login.
        cbRememberMe.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                MainApplication.getInstance().getDiData().preferencesSetRemember(isChecked);
            }
        });

        //NASTAVIMO TEXT IN WATCHERJE
        ((EditText) findViewById(R.id.username)).setText(MainApplication.getInstance().getDiData().preferencesGetUsername());
        ((EditText) findViewById(R.id.password)).setText(MainApplication.getInstance().getDiData().preferencesGetPassword());

        ((EditText) findViewById(R.id.password)).setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's Done action starts a login; any other action returns false
                // so the editor handles it as usual.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    doLogin();
                    handled = true;
                }
                return handled;
            }
        });

        findViewById(R.id.btnLogin).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doLogin();
            }
        });

        //JE INTERNET ?
        if (!MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            // Shown only when getDiData() reports no network at creation. The "Brez povezave"
            // (offline) button leaves everything unchanged. The "S povezavo" (online) button
            // clears the offline preference and calls invalidateOptionsMenu so
            // onPrepareOptionsMenu evaluates the menu items again.
            new AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setTitle("Način brez povezave.")
                    .setMessage("Želite vklopiti povezavo ali nadaljevati brez?")
                    .setPositiveButton("Brez povezave", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //nič :D
                        }
                    })
                    .setNeutralButton("S povezavo", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            MainApplication.getInstance().getDiData().preferencesSetOffline(false);
                            invalidateOptionsMenu();
                        }
                    }).show();
        }
    }

    /**
     * Chooses between the online and offline paths from getDiData().isNetworkAvailable() at the
     * moment of the call, not from the state seen in onCreate.
     */
    private void doLogin() {
        if (MainApplication.getInstance().getDiData().isNetworkAvailable()) {
            // The spinner is hidden again on every failure branch below. On success it stays
            // visible while the selection chain and refresh run, and callApiForProductsAndTables
            // finally hides it.
            findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
            // spotaj iz interneta po usernamu in passwordu...
            MainApplication.getInstance().getWiWeb().getApiTokenWithUsernameAndPassword(
                    ((EditText) findViewById(R.id.username)).getText().toString(),
                    ((EditText) findViewById(R.id.password)).getText().toString(),
                    true,
                    new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // On RESULT_OK, message.obj is treated as the server's JSON reply. Any
                            // missing key such as update_android, user, role or name throws
                            // JSONException, which only hides the spinner.
                            if (message.what == Constants.RESULT_OK) {
                                JSONObject json = (JSONObject) message.obj;
                                try {
                                    // A true update_android flag stops the login here and shows
                                    // updateNeeded; no preferences are changed on this path.
                                    if (json.getBoolean("update_android")) {
                                        updateNeeded();
                                        findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                    } else {
                                        // ŠE MORAŠ preveriti ali je PO PRVIČ !
                                        if (!MainApplication.getInstance().getDiData().preferencesGetFirstLoginDone() && !json.getJSONObject("user").getJSONObject("role").getString("name").equals("microuser")
                                                && !json.getJSONObject("user").getJSONObject("role").getString("name").equals("sysadmin")) {
                                            // Reached when first login is not yet marked done and
                                            // the role name is neither "microuser" nor "sysadmin".
                                            // For example, the role "waiter" on a fresh install
                                            // leads here, while "sysadmin" skips the admin dialog
                                            // and marks first login done.
                                            showAdminLoginDialog();
                                        } else {
                                            MainApplication.getInstance().getDiData().preferencesSetFirstLoginDone(true);

                                            // When the typed username differs from the one the
                                            // preferences return, deleteOrders(true) runs before
                                            // selection continues. This is the same check
                                            // loginAdmin makes.
                                            if (!((EditText) findViewById(R.id.username)).getText().toString().equals(MainApplication.getInstance().getDiData().preferencesGetUsername())) {
                                                MainApplication.getInstance().getDiData().deleteOrders(true);
                                            }
                                            goToSelectLocationOrCashRegisterSelectWithOld();
                                        }
                                    }
                                } catch (JSONException e) {
                                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                    e.printStackTrace();
                                }
                            } else {
                                // Any result other than RESULT_OK counts as a failed login: a
                                // toast appears and the password field is cleared, but the
                                // username is kept for a retry.
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                //neuspešen vpis, izpiši obvestilo
                                Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Preverite vpisane podatke!", Toast.LENGTH_LONG).show();
                                ((EditText) findViewById(R.id.password)).setText("");
                            }
                            return false;
                        }
                    }
            );
        } else {

            // Offline login needs both fields to be non-empty. An empty field shows the same toast
            // as a mismatch but skips the "offline login" notice.
            if (((EditText) findViewById(R.id.username)).getText().toString().length() > 0 && ((EditText) findViewById(R.id.password)).getText().toString().length() > 0) {
                Toast.makeText(getApplicationContext(), "Vpis brez internetne povezave!", Toast.LENGTH_LONG).show();
                //preveri če je zadnje shranjeno geslo ter username enak
                if (MainApplication.getInstance().getDiData().preferencesGetPasswordHidden().equals(((EditText) findViewById(R.id.password)).getText().toString())
                        && MainApplication.getInstance().getDiData().preferencesGetUsername().equals(((EditText) findViewById(R.id.username)).getText().toString())
                        && MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex() != null
                        && MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex() > -1) {
                    // Offline login skips the location step and the remembered-register prompt and
                    // goes straight to register selection, using the location index already
                    // stored.
                    Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
                    goToCashRegisterSelectOrNextScreen();
                } else {
                    Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Preverite povezavo in vpisane podatke!", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Preverite povezavo in vpisane podatke!", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Public entry to a second login for a user who is not yet marked as having completed a first
     * login. Both the Done key and the button call loginAdmin and then close the dialog, so the
     * dialog never stays open to show an error; results appear as toasts on this activity.
     */
    public void showAdminLoginDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_admin_login);
        // These view lookups go through dialog.findViewById, because the fields belong to the
        // dialog's own layout, not to the activity.
        final EditText passwordAdmin = dialog.findViewById(R.id.passwordAdmin);
        final EditText usernameAdmin = dialog.findViewById(R.id.usernameAdmin);
        Button loginBtn = dialog.findViewById(R.id.btnLoginAdmin);

        passwordAdmin.setOnEditorActionListener(new EditText.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginAdmin(usernameAdmin, passwordAdmin);
                    dialog.dismiss();
                    handled = true;
                }
                return handled;
            }
        });

        loginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The try/catch is only on the button path; an exception from loginAdmin is
                    // printed and the dialog is still dismissed.
                    loginAdmin(usernameAdmin, passwordAdmin);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                dialog.dismiss();
            }
        });

        dialog.show();
        // Set after show() so the dialog's window exists; it keeps the keyboard from opening over
        // the admin fields.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Sends the administrator credentials from the dialog fields. The spinner is shown on the
     * activity's layout, since the dialog is already gone by the time the result arrives.
     */
    private void loginAdmin(EditText usernameAdmin, EditText passwordAdmin) {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().getAdminLoginWithUsernameAndPassword(usernameAdmin.getText().toString(), passwordAdmin.getText().toString(),
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        if (message.what == Constants.RESULT_OK) {
                            // USPEŠEN vpis kot admin !!
                            if (message.obj instanceof Boolean && (Boolean) message.obj) {
                                Toast.makeText(getApplicationContext(), "Uspešno vpisan!", Toast.LENGTH_LONG).show();
                                MainApplication.getInstance().getDiData().preferencesSetFirstLoginDone(true);
                                // The username compared here is the one in the main screen's
                                // field, not the admin username, so orders are deleted only when
                                // the regular user changes.
                                if (!((EditText) findViewById(R.id.username)).getText().toString().equals(MainApplication.getInstance().getDiData().preferencesGetUsername())) {
                                    MainApplication.getInstance().getDiData().deleteOrders(true);
                                }
                                goToSelectLocationOrCashRegisterSelectWithOld();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Vpisan račun ni administrator!", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            findViewById(R.id.progress_circular).setVisibility(View.GONE);
                            //neuspešen vpis, izpiši obvestilo
                            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Preverite povezavo in vpisane podatke!", Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                });
    }

    /**
     * A blocking choice: "Posodobi" opens the app's store listing and leaves this screen open
     * behind it, while "Končaj" finishes the activity.
     */
    private void updateNeeded() {
        final DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            // The market: scheme needs an installed store app. Without one,
                            // startActivity throws ActivityNotFoundException and the https listing
                            // for the same package name is opened instead.
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Potrebna je posodobitev!").setMessage("Če želite nadaljevati morate posodobiti aplikacijo").setPositiveButton("Posodobi", dialogClickListener)
                .setNegativeButton("Končaj", dialogClickListener).show();
    }

    /**
     * Offers a quick pick of the previously used register, but only when that choice is still
     * valid and the user would otherwise face a real choice. Any exception falls back to normal
     * selection, so a failure here never strands the user on the login screen.
     */
    private void goToSelectLocationOrCashRegisterSelectWithOld() {
        try {
            Integer selectedLocationIndex = MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex();
            String cashRegisterId = MainApplication.getInstance().getDiData().preferencesGetCashRegisterId();
            final String cashRegisterIdent = MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent();
            final String cashRegisterName = MainApplication.getInstance().getDiData().preferencesGetCashRegisterName();
            boolean show = false;

            // The conditions are: a location index is stored, it is inside the locations array,
            // and there is more than one register or more than one location. Example: with 1
            // location and 1 register the quick dialog is skipped and normal selection picks both
            // automatically. With 2 locations and a stored index of 2, the check 2 > 2 fails and
            // the quick dialog is skipped.
            if (selectedLocationIndex != null
                    && MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > selectedLocationIndex.intValue()
                    && (MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters().size() > 1
                    || MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1)) {
                for (CashRegister cashRegister : MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters()) {
                    // The stored register counts only if its id, ident and name all still match an
                    // entry, so a renamed register is treated as gone.
                    if (cashRegister.getId().equals(cashRegisterId) && cashRegister.getIdent().equals(cashRegisterIdent) && cashRegister.getName().equals(cashRegisterName)) {
                        show = true;
                        // IZPIŠI ALI HOČE ISTO
                        new AlertDialog.Builder(this)
                                .setTitle("Hitri vpis v blagajno")
                                .setMessage("Želite izbrati predhodno izbrano blagajno?\n\n" +
                                        "LOKACIJA: " + MainApplication.getInstance().getDiData().preferencesGetLocationsNames()[MainApplication.getInstance().getDiData().preferencesGetSelectedLocationIndex().intValue()] +
                                        "\n\n" +
                                        "BLAGAJNA: " + cashRegisterIdent + " - " + cashRegisterName)
                                .setPositiveButton("Da", new DialogInterface.OnClickListener() {
                                    // "Da" keeps the stored location and register and goes
                                    // straight to the data refresh.
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        callApiForProductsAndTables();
                                    }
                                })
                                .setNegativeButton("Ne", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // "Ne" discards the quick choice and runs the full
                                        // location and register selection.
                                        goToSelectLocationOrCashRegisterSelect();
                                    }
                                })
                                .show();
                    }

                }
            }

            // show stays false when no stored register matched or the outer conditions failed;
            // normal selection then runs exactly once.
            if (show == false) {
                goToSelectLocationOrCashRegisterSelect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            goToSelectLocationOrCashRegisterSelect();
        }
    }

    /**
     * Branches on the number of locations in preferences. With one location it stores index 0 with
     * no dialog, with several it asks the user, and with none the user stays on this screen with a
     * toast.
     */
    private void goToSelectLocationOrCashRegisterSelect() {
        if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length == 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(0);
            goToCashRegisterSelectOrNextScreen();
        } else if (MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length > 1) {
            Toast.makeText(getApplicationContext(), "Pozdravljeni " + MainApplication.getInstance().getDiData().preferencesGetUserFirstname() + "!", Toast.LENGTH_LONG).show();
            // IZPIŠI IZBIRO LOKACIJ
            final String[] locationsNames = MainApplication.getInstance().getDiData().preferencesGetLocationsNames();
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Izberite lokacijo");
            builder.setItems(locationsNames, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    // SET SELECTED LOCATION INDEX
                    MainApplication.getInstance().getDiData().preferencesSetSelectedLocationIndex(item);
                    goToCashRegisterSelectOrNextScreen();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo se dodajte kot uporabnik na vsaj eno lokacijo!", Toast.LENGTH_LONG).show();

        }
    }

    /**
     * Branches on the register list size from preferences. With exactly one register it is stored
     * and the refresh starts without a dialog, with more the user picks one, and with none a toast
     * is shown and nothing else happens.
     */
    private void goToCashRegisterSelectOrNextScreen() {
        final ArrayList<CashRegister> cashRegisters = MainApplication.getInstance().getDiData().preferencesGetAllCashRegisters();
        if (cashRegisters.size() == 1) {

            MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(0).getId());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(0).getIdent());
            MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(0).getName());
            callApiForProductsAndTables();
        } else if (cashRegisters.size() >= 1) {
            // IZPIŠI IZBIRO BLAGAJN
            String[] cashRegistersItems = new String[cashRegisters.size()];
            for (int i = 0; i < cashRegisters.size(); i++) {
                // Each label is "ident - name". For example, with three registers, tapping
                // position 1 stores the id, ident and name of cashRegisters.get(1), because the
                // labels are built in list order.
                cashRegistersItems[i] = cashRegisters.get(i).getIdent() + " - " + cashRegisters.get(i).getName();
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Izberite blagajno");
            builder.setItems(cashRegistersItems, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int item) {
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterId(cashRegisters.get(item).getId());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterIdent(cashRegisters.get(item).getIdent());
                    MainApplication.getInstance().getDiData().preferencesSetCashRegisterName(cashRegisters.get(item).getName());
                    callApiForProductsAndTables();
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
        } else {
            Toast.makeText(getApplicationContext(), "Vpis ni mogoč. Prvo nastavite eno blagajno!", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Final step of every successful path: refreshAll is given this activity and a callback, and
     * the spinner is hidden whatever the result.
     */
    private void callApiForProductsAndTables() {
        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);
        MainApplication.getInstance().getWiWeb().refreshAll(
                this,
                new Handler.Callback() {
                    @Override
                    public boolean handleMessage(Message message) {
                        findViewById(R.id.progress_circular).setVisibility(View.GONE);
                        if (message.what == Constants.RESULT_OK) {
                            // On success this screen is finished and StartActivity is started, so
                            // Back from there does not return to the login screen. On failure the
                            // user stays here with a toast and can try again.
                            finish();
                            Intent it = new Intent(LoginActivity.this, StartActivity.class);
                            LoginActivity.this.startActivity(it);
                        } else {
                            Toast.makeText(getApplicationContext(), "Zgodila se je napaka pri pridobivanju podatkov.", Toast.LENGTH_LONG).show();
                        }
                        return false;
                    }
                }
        );
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_login, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Only the opposite layout mode is offered: a tablet shows the phone item and a phone
        // shows the tablet item. The online and offline items likewise follow current network
        // availability, one shown at a time.
        menu.findItem(R.id.action_phone).setVisible(Dimensions.isTablet(this));
        menu.findItem(R.id.action_tablet).setVisible(!Dimensions.isTablet(this));
        menu.findItem(R.id.action_online).setVisible(MainApplication.getInstance().getDiData().isNetworkAvailable());
        menu.findItem(R.id.action_offline).setVisible(!MainApplication.getInstance().getDiData().isNetworkAvailable());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Switches layout mode or online/offline state from the action bar
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_tablet) {
            // After the mode is selected, the activity starts a fresh copy of itself and finishes,
            // so onCreate runs again and picks the orientation and layout through
            // Dimensions.isTablet.
            Dimensions.selectMode(this, Constants.ModeTablet);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_phone) {
            Dimensions.selectMode(this, Constants.ModePhone);
            startActivity(new Intent(this, LoginActivity.class));
            finish();
            return true;
        } else if (id == R.id.action_online) {
            // The online item sets the offline preference to true and the offline item sets it to
            // false; invalidateOptionsMenu makes onPrepareOptionsMenu run again. Item visibility
            // depends on isNetworkAvailable, not directly on this preference.
            MainApplication.getInstance().getDiData().preferencesSetOffline(true);
            invalidateOptionsMenu();
            return true;
        } else if (id == R.id.action_offline) {
            MainApplication.getInstance().getDiData().preferencesSetOffline(false);
            invalidateOptionsMenu();
            return true;
        }

        // Any item this screen does not handle, such as the Up button, is passed to the
        // superclass.
        return super.onOptionsItemSelected(item);
    }
}
