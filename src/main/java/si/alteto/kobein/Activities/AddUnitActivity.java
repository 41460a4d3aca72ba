/*
 * Adds or edits a measurement unit made of a name and a value, both kept as text. A non-empty "id"
 * extra selects edit mode: the unit is loaded from the data layer and both fields are prefilled.
 * Otherwise unitToUpdate stays null and save builds a new Unit. The save handler sends the unit
 * through postUnit or updateUnit, and closes the screen when the callback reports
 * Constants.RESULT_OK.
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
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class AddUnitActivity extends AppCompatActivity {

    Button saveButton;

    EditText nameText;
    EditText valueText;

    /**
     * Null in create mode. It holds the unit being edited and is also the flag the save handler
     * checks.
     */
    private Unit unitToUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_add_unit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = findViewById(R.id.btnSave);
        nameText = findViewById(R.id.textName);
        valueText = findViewById(R.id.textValue);

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark));
        actionBar.setBackgroundDrawable(colorDrawable);

        actionBar.setTitle("Dodaj novo mersko enoto");

        unitToUpdate = null;
        if(this.getIntent().hasExtra("id") && this.getIntent().getStringExtra("id").length() > 0) {
            actionBar.setTitle("Uredi mersko enoto");

            // An id that finds no unit closes the screen with an error toast. The return keeps the
            // save button unwired.
            unitToUpdate = MainApplication.getInstance().getDiData().selectUnit(this.getIntent().getStringExtra("id"));
            if(unitToUpdate==null) {
                Toast.makeText(this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            nameText.setText(unitToUpdate.getName());
            // The unit's value is already a string and goes into the field unchanged, with no
            // number conversion.
            valueText.setText(unitToUpdate.getValue());
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing here is parsed, so save has no local error path. The indicator appears
                // at once and is hidden only by a failed callback.
                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

                if(unitToUpdate == null) {
                    Unit unit = new Unit();
                    // Name and value are sent exactly as typed, including empty text.
                    unit.setName(nameText.getText().toString());
                    unit.setValue(valueText.getText().toString());

                    MainApplication.getInstance().getWiWeb().postUnit(unit, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            // On RESULT_OK the screen closes. Any other result hides the indicator
                            // and leaves the form as typed.
                            if(message.what == Constants.RESULT_OK) {
                                Toast.makeText(AddUnitActivity.this, "Uspešno dodana merska enota", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddUnitActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                } else {
                    // The loaded unit is changed in place. A failed update leaves those changes on
                    // the object for the next save.
                    unitToUpdate.setName(nameText.getText().toString());
                    unitToUpdate.setValue(valueText.getText().toString());

                    MainApplication.getInstance().getWiWeb().updateUnit(unitToUpdate, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message message) {
                            if(message.what == Constants.RESULT_OK) {
                                Toast.makeText(AddUnitActivity.this, "Uspešno posodobljena merska enota", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddUnitActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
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
            // The up arrow behaves like back; other menu items fall through to the default
            // handling.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
