/*
 * Adds or edits a tax rate made of a name and a numeric value. A non-empty "id" extra switches to
 * edit mode: the tax is loaded from the data layer and the form is prefilled. A missing or empty
 * extra leaves taxToUpdate null. The save handler parses the value first, then posts a new Tax or
 * updates the loaded one through the web layer. It closes the screen on Constants.RESULT_OK and
 * otherwise hides the progress indicator.
 */
package si.alteto.kobein.Activities;

import android.content.pm.ActivityInfo;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class AddTaxActivity extends AppCompatActivity {

    Button saveButton;

    EditText nameText;
    EditText valueText;

    /**
     * Null in create mode. It holds the tax being edited and is also the flag the save handler
     * branches on.
     */
    private Tax taxToUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_add_tax);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = findViewById(R.id.btnSave);
        nameText = findViewById(R.id.textName);
        valueText = findViewById(R.id.textValue);

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark));
        actionBar.setBackgroundDrawable(colorDrawable);

        actionBar.setTitle("Dodaj novo davčno stopnjo");

        taxToUpdate = null;
        if(this.getIntent().hasExtra("id") && this.getIntent().getStringExtra("id").length() > 0) {
            actionBar.setTitle("Uredi davčno stopnjo");

            // An id that finds no tax closes the screen with an error toast. The return skips
            // wiring the save button.
            taxToUpdate = MainApplication.getInstance().getDiData().selectTax(this.getIntent().getStringExtra("id"));
            if(taxToUpdate==null) {
                Toast.makeText(this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            nameText.setText(taxToUpdate.getName());
            // The stored value is shown in its number-to-text form, so a rate of 22 appears as
            // "22.0".
            valueText.setText(taxToUpdate.getValue().toString());
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The value must parse as a decimal number, for example "9.5"; else nothing is
                // changed or sent and the screen asks for valid data.
                final Double value;
                try {
                    value = Double.parseDouble(valueText.getText().toString());
                } catch (NumberFormatException e) {
                    Toast.makeText(AddTaxActivity.this, "Podatki niso pravilno izpolnjeni", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The progress indicator appears only after the value has parsed, so the early
                // return above has nothing to hide.
                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

                if(taxToUpdate == null) {
                    // The name is sent as typed, with no character filtering and no check for an
                    // empty name.
                    Tax tax = new Tax();
                    tax.setName(nameText.getText().toString());
                    tax.setValue(value);

                    MainApplication.getInstance().getWiWeb().postTax(tax, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // On RESULT_OK the screen closes. Otherwise the progress indicator is
                            // hidden and the form stays filled for another try.
                            if(message.what == Constants.RESULT_OK) {
                                Toast.makeText(AddTaxActivity.this, "Uspešno dodana davčna stopnja", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddTaxActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                } else {
                    // The loaded tax is changed in place before updateTax. If the request fails,
                    // the screen stays open with those changes still on the object, and the next
                    // save sends them again.
                    taxToUpdate.setName(nameText.getText().toString());
                    taxToUpdate.setValue(value);

                    MainApplication.getInstance().getWiWeb().updateTax(taxToUpdate, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if(message.what == Constants.RESULT_OK) {
                                Toast.makeText(AddTaxActivity.this, "Uspešno posodobljena davčna stopnja", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddTaxActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow acts like the back button; other menu items get the default handling.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
