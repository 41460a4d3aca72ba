/*
 * Shows a landscape form that creates a new user or edits an existing one. The mode depends on
 * whether the launching intent carries a non-empty "username" extra. In edit mode onCreate
 * rebuilds a User from intent extras and prefills the form. It then wires a multi-choice dialog
 * for picking locations, using the names and ids stored in preferences and reached through
 * MainApplication, and a save button. The save button copies the fields into a User and sends it
 * through postUser or updateUser. The shared field userToUpdate picks which of the two calls is
 * made, and each web callback closes the screen on Constants.RESULT_OK or hides the progress
 * indicator and shows an error toast.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import org.json.JSONObject;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.User;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class AddUserActivity extends AppCompatActivity {

    EditText firstnameText;
    EditText lastnameText;
    EditText nameText;
    EditText addressText;
    EditText zipText;
    EditText cityText;
    EditText phoneText;
    EditText mobileText;
    EditText emailText;
    EditText birthDateText;
    RadioButton femaleRb;
    RadioButton maleRb;
    EditText taxText;
    EditText locationText;
    EditText usernameText;
    EditText passwordText;
    EditText passwordAgainText;
    CheckBox analyseCb;
    CheckBox adminCb;

    Button saveButton;

    //holds the ids of selected locations
    ArrayList<String> locationsIds = null;

    /**
     * Null means create mode; when the intent carries a non-empty username it holds the user
     * rebuilt from the extras, and the save button mutates and sends this same object.
     */
    private User userToUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The screen is locked to landscape whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

        setContentView(R.layout.activity_add_user);

        // Enables the up arrow, whose android.R.id.home click is routed to back navigation in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = findViewById(R.id.btnSave);

        firstnameText = findViewById(R.id.textFirstname);
        lastnameText = findViewById(R.id.textLastname);
        nameText = findViewById(R.id.textName);
        addressText = findViewById(R.id.textAddress);
        zipText = findViewById(R.id.textZip);
        cityText = findViewById(R.id.textCity);
        phoneText = findViewById(R.id.textPhone);
        mobileText = findViewById(R.id.textMobile);
        emailText = findViewById(R.id.textEmail);
        birthDateText = findViewById(R.id.textBirthDate);
        femaleRb = findViewById(R.id.femaleRb);
        maleRb = findViewById(R.id.maleRb);
        taxText = findViewById(R.id.textTax);
        locationText = findViewById(R.id.textLocation);
        usernameText = findViewById(R.id.textUsername);
        passwordText = findViewById(R.id.textPassword);
        passwordAgainText = findViewById(R.id.textPasswordAgain);
        analyseCb = findViewById(R.id.cbAnalyse);
        adminCb = findViewById(R.id.cbAdmin);


        //change color of action bar
        ActionBar bar = getSupportActionBar();
        bar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        bar.setTitle("Dodaj novega uporabnika");

        //init
        locationsIds = new ArrayList<String>();

        // Create mode is the default; only the extras check below can switch the screen to edit
        // mode.
        userToUpdate = null;

        //check params
        if(getIntent().hasExtra("username") && getIntent().getStringExtra("username").length()>0){
            // Everything from rebuilding the user to prefilling the form runs in one try, so any
            // thrown exception ends up in the catch, which shows a toast and closes the screen.
            try {
                bar.setTitle("Urejanje uporabnika");
                userToUpdate = new User();

                userToUpdate.setFirst_name(this.getIntent().getStringExtra("first_name"));
                userToUpdate.setLast_name(this.getIntent().getStringExtra("last_name"));
                userToUpdate.setName(this.getIntent().getStringExtra("name"));
                userToUpdate.setAddress(this.getIntent().getStringExtra("address"));
                userToUpdate.setCity(this.getIntent().getStringExtra("city"));
                userToUpdate.setZip(this.getIntent().getStringExtra("zip"));
                userToUpdate.setTax_number(this.getIntent().getStringExtra("tax_number"));
                userToUpdate.setEmail(this.getIntent().getStringExtra("email"));
                userToUpdate.setPhone(this.getIntent().getStringExtra("phone"));
                userToUpdate.setMobile(this.getIntent().getStringExtra("mobile"));
                userToUpdate.setBirth_date(this.getIntent().getStringExtra("birth_date"));
                userToUpdate.setImage(this.getIntent().getStringExtra("image"));
                userToUpdate.setGender(this.getIntent().getStringExtra("gender"));
                userToUpdate.setDescription(this.getIntent().getStringExtra("description"));
                userToUpdate.setUsername(this.getIntent().getStringExtra("username"));
                userToUpdate.setSort_order(this.getIntent().getStringExtra("sort_order"));
                // The pivot extra must be JSON object text; if parsing fails, JSONObject throws
                // and the catch below closes the screen.
                userToUpdate.setPivot(new JSONObject(this.getIntent().getStringExtra("pivot")));
                // A missing active_record extra is read as false.
                userToUpdate.setActive_record(this.getIntent().getBooleanExtra("active_record", false));

                if(userToUpdate == null){
                    Toast.makeText(this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
                }

                //prefill fields
                firstnameText.setText(userToUpdate.getFirst_name());
                lastnameText.setText(userToUpdate.getLast_name());
                nameText.setText(userToUpdate.getName());
                addressText.setText(userToUpdate.getAddress());
                zipText.setText(userToUpdate.getZip());
                cityText.setText(userToUpdate.getCity());
                phoneText.setText(userToUpdate.getPhone());
                mobileText.setText(userToUpdate.getMobile());
                emailText.setText(userToUpdate.getEmail());
                birthDateText.setText(userToUpdate.getBirth_date());
                // A gender of exactly "m" checks the male button; every other value, for example
                // "f" or an empty string, checks the female button.
                femaleRb.setChecked(!userToUpdate.getGender().equals("m"));
                maleRb.setChecked(userToUpdate.getGender().equals("m"));
                taxText.setText(userToUpdate.getTax_number());
                // In edit mode the location field starts empty, and the admin and analyse boxes
                // start unchecked, whatever the user had before.
                locationText.setText("");
                usernameText.setText(userToUpdate.getUsername());
                adminCb.setChecked(false);
                analyseCb.setChecked(false);

            } catch (Exception e) {
                // Finishing here drops the user back to the previous screen instead of leaving a
                // half-filled edit form.
                e.printStackTrace();
                Toast.makeText(this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }

        // Tapping the location field opens a selection dialog rather than relying on typing.
        locationText.setClickable(true);
        locationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The ids array is indexed with the position of the tapped name, so names and ids
                // are read as parallel arrays where entry i of one matches entry i of the other.
                final String[] locationNames = MainApplication.getInstance().getDiData().preferencesGetLocationsNames();
                // Picks made in the dialog go into this list first, so closing the dialog without
                // pressing SHRANI leaves locationsIds unchanged.
                final ArrayList<String> tempLocationsIds = new ArrayList<String>();

                // All entries start unchecked each time the dialog opens, so earlier picks are not
                // shown ticked and a new confirmation replaces them.
                boolean[] checkedItems = new boolean[locationNames.length];

                AlertDialog.Builder builder = new AlertDialog.Builder(AddUserActivity.this);

                builder.setMultiChoiceItems(locationNames, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int item, boolean isChecked) {
                        if(isChecked){
                            // Checking an entry appends its id, so the list keeps the order of the
                            // clicks.
                            tempLocationsIds.add(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[item]);
                        }else{
                            // Unchecking removes the first matching id from the list.
                            tempLocationsIds.remove(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[item]);
                        }
                    }
                });

                builder.setPositiveButton("SHRANI", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialogInterface, int which) {
                        //assign temp array to global

                        locationsIds = (ArrayList<String>) tempLocationsIds.clone();

                        //this will show locations as a text in formular
                        String buildText = "";

                        //loop through string ids
                        for(String id : locationsIds){
                            // For each selected id, the ids array is searched for its index and
                            // the name at that index is appended, joined by ", ". Example: ids
                            // ["3","7"], names ["A","B"] and picks made in the order "7" then "3"
                            // give "B, A", because the text follows click order.
                            for(int i=0; i < MainApplication.getInstance().getDiData().preferencesGetLocationsIds().length; i++){
                                if(MainApplication.getInstance().getDiData().preferencesGetLocationsIds()[i].equals(id)){
                                    if(buildText.length()>0){
                                        buildText += ", ";
                                    }
                                    buildText += MainApplication.getInstance().getDiData().preferencesGetLocationsNames()[i];
                                }
                            }
                        }

                        locationText.setText(buildText);
                    }
                });

                builder.setTitle("Izberite lokacijo");

                // The dialog is rebuilt from the current preferences each time the field is
                // tapped.
                builder.create().show();
            }
        });

        //user create/update completion button
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The spinner is shown before the request; it is hidden again only on failure,
                // since success closes the screen.
                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

                // No user came in through the intent, so a new User is built and posted.
                if(userToUpdate == null) {
                    try {
                        User userToCreate = new User();
                        userToCreate.setFirst_name(firstnameText.getText().toString());
                        userToCreate.setLast_name(lastnameText.getText().toString());
                        userToCreate.setName(nameText.getText().toString());
                        userToCreate.setAddress(addressText.getText().toString());
                        userToCreate.setCity(cityText.getText().toString());
                        userToCreate.setZip(zipText.getText().toString());
                        userToCreate.setTax_number(taxText.getText().toString());
                        userToCreate.setEmail(emailText.getText().toString());
                        userToCreate.setPhone(phoneText.getText().toString());
                        userToCreate.setMobile(mobileText.getText().toString());
                        userToCreate.setBirth_date(birthDateText.getText().toString());
                        userToCreate.setImage("");
                        // The male button alone decides the gender; if it is unchecked the value
                        // is "f".
                        userToCreate.setGender(maleRb.isChecked() ? "m" : "f");
                        userToCreate.setDescription("");
                        userToCreate.setUsername(usernameText.getText().toString());
                        userToCreate.setSort_order("");
                        // A new user is sent with an empty pivot object and empty image,
                        // description and sort_order.
                        userToCreate.setPivot(new JSONObject("{}"));

                        // The result comes back through the callback, which closes the screen on
                        // Constants.RESULT_OK and otherwise hides the spinner and shows a toast so
                        // the form can be sent again.
                        MainApplication.getInstance().getWiWeb().postUser(userToCreate, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if(message.what == Constants.RESULT_OK){
                                    Toast.makeText(AddUserActivity.this, "Uspešno dodan uporabnik", Toast.LENGTH_SHORT).show();

                                    AddUserActivity.this.finish();
                                }else{
                                    findViewById(R.id.progress_circular).setVisibility(View.GONE);

                                    Toast.makeText(AddUserActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                                }

                                return false;
                            }
                        });
                    } catch (Exception e) {
                        // If building the user throws, the screen closes without a toast.
                        e.printStackTrace();
                        AddUserActivity.this.finish();
                    }
                }else{
                    // Update mode overwrites only the form fields on the existing object, so
                    // image, description, sort_order, pivot and active_record keep the values read
                    // from the intent.
                    try{
                        userToUpdate.setFirst_name(firstnameText.getText().toString());
                        userToUpdate.setLast_name(lastnameText.getText().toString());
                        userToUpdate.setName(nameText.getText().toString());
                        userToUpdate.setAddress(addressText.getText().toString());
                        userToUpdate.setCity(cityText.getText().toString());
                        userToUpdate.setZip(zipText.getText().toString());
                        userToUpdate.setTax_number(taxText.getText().toString());
                        userToUpdate.setEmail(emailText.getText().toString());
                        userToUpdate.setPhone(phoneText.getText().toString());
                        userToUpdate.setMobile(mobileText.getText().toString());
                        userToUpdate.setBirth_date(birthDateText.getText().toString());
                        userToUpdate.setGender(maleRb.isChecked() ? "m" : "f");
                        userToUpdate.setUsername(usernameText.getText().toString());
                        userToUpdate.setPivot(userToUpdate.getPivot());

                        // Same result handling as postUser, with its own success message.
                        MainApplication.getInstance().getWiWeb().updateUser(userToUpdate, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if(message.what == Constants.RESULT_OK){
                                    Toast.makeText(AddUserActivity.this, "Uspešno posodobljen uporabnik", Toast.LENGTH_SHORT).show();

                                    AddUserActivity.this.finish();
                                }else{
                                    findViewById(R.id.progress_circular).setVisibility(View.GONE);

                                    Toast.makeText(AddUserActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                                }

                                return false;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        // As in create mode, a failure while building the update closes the screen
                        // without a toast.
                        AddUserActivity.this.finish();
                    }
                }
            }
        });

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        //back button
        if (id == android.R.id.home) {
            // The action bar's up arrow behaves like the system back button, and the item is
            // marked handled.
            onBackPressed();
            return true;
        }

        // Any other menu item falls through to the default handling.
        return super.onOptionsItemSelected(item);
    }

}
