/*
 * Settings screen whose checkboxes each mirror one stored preference, read back in onResume and
 * written back through MainApplication's data object whenever the user toggles them. Most boxes
 * store their state directly, but the Lyoness box opens a login dialog that hands credentials to
 * WebLyonessActivity. The offline box runs a confirmation, then a chain of web calls: certificate
 * fetch, API token, full refresh. Any failure in that chain unchecks the box and clears the
 * offline preferences. Listeners are attached only after onResume has restored the stored states.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.security.SecureRandom;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Interfaces.DataInterface;
import si.alteto.kobein.Interfaces.WebInterface;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class SettingsActivity extends AppCompatActivity{

    /**
     * Each box is bound in onCreate, restored in onResume and given its listener in setListeners.
     */
    CheckBox cbPreview, cbTaxi, cbLyoness, cbSortColor, cbIzmena, cbOffline, cbGenericPrinter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings);

        cbPreview = findViewById(R.id.cbPreview);
        cbTaxi = findViewById(R.id.cbTaxi);
        cbLyoness = findViewById(R.id.cbLyoness);
        cbSortColor = findViewById(R.id.cbSortColor);
        cbIzmena = findViewById(R.id.cbIzmena);
        cbOffline = findViewById(R.id.cbOffline);
        cbGenericPrinter = findViewById(R.id.cbGenericPrinter);

        ActionBar supportActionBar = getSupportActionBar();
        // The up arrow enabled on the next line is handled in onOptionsItemSelected.
        supportActionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        supportActionBar.setDisplayHomeAsUpEnabled(true);
        supportActionBar.setTitle("DODATNO");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar up arrow behaves like the back button instead of navigating to a parent
        // activity.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from onResume after the boxes are restored, so that restoring them the first time
     * neither rewrites preferences nor opens the Lyoness or offline dialogs.
     */
    private void setListeners(){
        cbPreview.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApplication.getInstance().getDiData().preferencesSetHidePreview(isChecked);
            }
        });
        cbTaxi.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApplication.getInstance().getDiData().preferencesSetTaxi(isChecked);
            }
        });
        cbLyoness.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking only opens the login dialog; credentials are stored later, in
                // loginLyoness. Unchecking, including the unchecks done by the dialog's cancel
                // handler, wipes both stored credentials.
                if(isChecked){
                    showLyonessLoginDialog();
                } else {
                    MainApplication.getInstance().getDiData().preferencesSetLyonessPassword("");
                    MainApplication.getInstance().getDiData().preferencesSetLyonessUsername("");
                }
            }
        });
        cbSortColor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only two sort values are written here; onResume also shows the box checked when
                // the stored value is empty.
                if(isChecked){
                    MainApplication.getInstance().getDiData().preferencesSetSort("color");
                } else {
                    MainApplication.getInstance().getDiData().preferencesSetSort("sort_order");
                }
            }
        });
        cbIzmena.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApplication.getInstance().getDiData().preferencesSetIzmenaCheckBox(isChecked);
            }
        });
        cbGenericPrinter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MainApplication.getInstance().getDiData().preferencesSetGenericPrinter(isChecked);
            }
        });
        cbOffline.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // Turning offline on needs a confirmed dialog and three successful web calls
                // before it stays on; turning it off clears the flag and the stored cash register
                // at once.
                if(isChecked){
                    int offlineCode = MainApplication.getInstance().getDiData().preferencesGetOfflineCode();
                    // A stored code of zero means none has been generated yet; otherwise the same
                    // code is shown again on every later attempt.
                    if(offlineCode == 0){
                        // five-digit code the user enters in the web application
                        SecureRandom rn = new SecureRandom();
                        // nextInt(90000) gives 0..89999, so the code is always 10000..99999, e.g.
                        // 42 becomes 10042.
                        offlineCode = 10000 + rn.nextInt(90000);
                        MainApplication.getInstance().getDiData().preferencesSetOfflineCode(offlineCode);
                    }
                    new AlertDialog.Builder(SettingsActivity.this)
                    .setTitle("Uporaba brez povezave")
                    .setMessage("Za uporabo brez povezave morate vpisati kodo "+ offlineCode +" v spletni aplikaciji Blagajna PRIMER. Nadaljujem?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // A fresh WebInterface built on the application context serves both
                            // the certificate and the token calls below.
                            final WebInterface webInterface = new WebInterface(getApplicationContext(), new DataInterface(getApplicationContext()));
                            webInterface.getLocationCertificate(new Handler.Callback() {
                                @Override
                                public boolean handleMessage(Message msg) {
                                    try{
                                        // The offline flag and the current cash register ident are
                                        // saved as soon as the certificate arrives, before the
                                        // token and refresh steps; later failures undo both.
                                        if(msg.what == Constants.RESULT_OK){
                                            MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(isChecked);
                                            MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister(MainApplication.getInstance().getDiData().preferencesGetCashRegisterIdent());
                                            // The token is requested again with the stored
                                            // username, hidden password and remember setting.
                                            webInterface.getApiTokenWithUsernameAndPassword(MainApplication.getInstance().getDiData().preferencesGetUsername(), MainApplication.getInstance().getDiData().preferencesGetPasswordHidden(), MainApplication.getInstance().getDiData().preferencesGetRemember(), new Handler.Callback() {
                                                @Override
                                                public boolean handleMessage(Message msg) {
                                                    if(msg.what == Constants.RESULT_OK){
                                                        MainApplication.getInstance().getWiWeb().refreshAll(SettingsActivity.this, new Handler.Callback() {
                                                            @Override
                                                            public boolean handleMessage(Message msg) {
                                                                // Only a failed refresh needs handling; on success
                                                                // the preferences saved after the certificate step
                                                                // are kept.
                                                                if(msg.what != Constants.RESULT_OK){
                                                                    cbOffline.setChecked(false);
                                                                    MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(false);
                                                                    MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister("");
                                                                }
                                                                return false;
                                                            }
                                                        });
                                                    } else {
                                                        // The token request failed, so the offline state
                                                        // saved after the certificate step is undone.
                                                        cbOffline.setChecked(false);
                                                        MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(false);
                                                        MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister("");
                                                    }
                                                    return false;
                                                }
                                            });
                                        } else {
                                            // runOnUiThread makes the alert and the checkbox
                                            // change run on the main thread, whichever thread
                                            // delivers the callback. The preference writes after
                                            // it run right away on the calling thread.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    new AlertDialog.Builder(SettingsActivity.this)
                                                            .setTitle("Uporaba brez povezave")
                                                            .setMessage("Zgodila se je napaka pri pridobivanju certifikata za fiskalizacijo računov.")
                                                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                            {
                                                                // The OK button only closes the alert; the state is
                                                                // reverted outside it.
                                                                public void onClick(DialogInterface di, int i)
                                                                {

                                                                }
                                                            }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                                    // Unchecking also fires the listener's off branch,
                                                    // which clears the same two preferences again.
                                                    cbOffline.setChecked(false);

                                                }
                                            });
                                            MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(false);
                                            MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister("");
                                        }
                                    } catch (Exception e){
                                        // Any exception in the success path, such as in the token
                                        // call, gets the same error alert and reversal as a failed
                                        // certificate.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                new AlertDialog.Builder(SettingsActivity.this)
                                                        .setTitle("Uporaba brez povezave")
                                                        .setMessage("Zgodila se je napaka pri pridobivanju certifikata za fiskalizacijo računov.")
                                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                                        {
                                                            public void onClick(DialogInterface di, int i)
                                                            {

                                                            }
                                                        }).setIcon(android.R.drawable.ic_dialog_alert).show();
                                                cbOffline.setChecked(false);

                                            }
                                        });
                                        MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(false);
                                        MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister("");
                                        // The stack trace is only printed; the user sees the
                                        // generic certificate error.
                                        e.printStackTrace();
                                    }
                                    return false;
                                }
                            });
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Declining leaves the generated code stored, so the next attempt
                            // shows the same code.
                            cbOffline.setChecked(false);
                            MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(false);
                            MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister("");
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling writes nothing directly; the uncheck triggers the
                            // listener's off branch, which clears the offline preferences.
                            cbOffline.setChecked(false);
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();

                } else {
                    // isChecked is false here, so this stores the flag as off.
                    MainApplication.getInstance().getDiData().preferencesSetOfflineCheckBox(isChecked);
                    MainApplication.getInstance().getDiData().preferencesSetOfflineCashRegister("");
                }
            }
        });

    }

    /**
     * Public so callers outside setListeners can open it. The box is only reset on cancel; a login
     * through the button or keyboard leaves it checked.
     */
    public void showLyonessLoginDialog() {

        final Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_lyoness_login);

        final EditText passwordLyoness = dialog.findViewById(R.id.passwordLyoness);
        final EditText usernameLyoness = dialog.findViewById(R.id.usernameLyoness);

        final Button btnLoginLyoness = dialog.findViewById(R.id.btnLoginLyoness);

        // The keyboard's Done action on the password field logs in and closes the dialog the same
        // way as the button, but without the try/catch the button uses.
        passwordLyoness.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    loginLyoness(usernameLyoness, passwordLyoness);
                    dialog.dismiss();
                    handled = true;
                }
                // Returning false for other actions lets the keyboard handle them normally.
                return handled;
            }
        });

        btnLoginLyoness.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                try {
                    loginLyoness(usernameLyoness, passwordLyoness);
                } catch(Exception e){
                    e.printStackTrace();
                }

                // The dialog closes even if the login threw, and the box stays checked in that
                // case.
                dialog.dismiss();
            }
        });

        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface d) {
                // Back or an outside tap cancels; unchecking then runs the listener's off branch,
                // which wipes any stored credentials.
                cbLyoness.setChecked(false);
            }
        });
        dialog.show();
        // Set after show(), once the dialog window exists, so the keyboard is not opened on its
        // own.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

    }

    private void loginLyoness(EditText usernameLyoness, EditText passwordLyoness){
        Intent intent = new Intent(SettingsActivity.this, WebLyonessActivity.class);

        // The credentials travel as plain extras together with empty customer_id, amount and
        // invoice_number.
        intent.putExtra("username", usernameLyoness.getText().toString());
        intent.putExtra("password", passwordLyoness.getText().toString());
        intent.putExtra("customer_id", "");
        intent.putExtra("amount", "");
        intent.putExtra("invoice_number", "");

        // The credentials are stored before the activity starts, whatever the login outcome.
        MainApplication.getInstance().getDiData().preferencesSetLyonessUsername(usernameLyoness.getText().toString());
        MainApplication.getInstance().getDiData().preferencesSetLyonessPassword(passwordLyoness.getText().toString());

        startActivity(intent);
    }

    @Override
    public void onResume() {
        // State is re-read on every resume, so changes made elsewhere, such as by
        // WebLyonessActivity, show up when the user returns.
        super.onResume();

        cbPreview.setChecked(MainApplication.getInstance().getDiData().preferencesGetHidePreview());
        // The stored sort is read twice; both "color" and an empty value check the box.
        cbSortColor.setChecked(MainApplication.getInstance().getDiData().preferencesGetSort().equals("color") || MainApplication.getInstance().getDiData().preferencesGetSort().equals(""));
        cbTaxi.setChecked(MainApplication.getInstance().getDiData().preferencesGetTaxi());
        // This box reflects a login check rather than a stored checkbox flag.
        cbLyoness.setChecked(MainApplication.getInstance().getDiData().preferencesIsLyonessLoggedIn());
        cbIzmena.setChecked(MainApplication.getInstance().getDiData().preferencesGetIzmenaCheckBox());
        cbOffline.setChecked(MainApplication.getInstance().getDiData().preferencesGetOfflineCheckBox());
        cbGenericPrinter.setChecked(MainApplication.getInstance().getDiData().preferencesGetGenericPrinter());

        // Attaching listeners again on each resume replaces the previous ones.
        setListeners();

    }
}
