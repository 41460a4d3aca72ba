/*
 * Shows a landscape form for creating or editing a group that has a name and a color. If the
 * launching intent carries a non-empty "id" extra, the group is looked up through getDiData and
 * the form is prefilled; otherwise a new Group is built when the user saves. Saving shows a
 * progress indicator and sends the group through getWiWeb's postGroup or updateGroup with a
 * Handler.Callback. On Constants.RESULT_OK the activity closes; on any other result the indicator
 * is hidden and an error toast appears. Tapping the color field opens a ColorPickerDialog, and the
 * chosen color is written back as hex text and as the field's background.
 */
package si.alteto.kobein.Activities;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import si.alteto.kobein.ColorPicker.ColorPickerDialog;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class AddGroupActivity extends AppCompatActivity {


    Button saveButton;
    EditText nameText;
    EditText colorText;

    /**
     * Null means create mode. Non-null means edit mode: this is the object the save listener
     * changes and sends. The save listener reads this field to choose its branch.
     */
    private Group groupToUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_add_group);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = findViewById(R.id.btnSave);
        nameText = findViewById(R.id.textName);
        colorText = findViewById(R.id.textColor);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setTitle("Dodaj novo skupino");

        groupToUpdate = null;

        // An "id" extra that is present but empty is treated like no extra, so the screen stays in
        // create mode with the default title.
        if (getIntent().hasExtra("id") && getIntent().getStringExtra("id").length() > 0){
            actionBar.setTitle("Uredi skupino");
            groupToUpdate = MainApplication.getInstance().getDiData().selectGroup(getIntent().getStringExtra("id"));

            // If the lookup returns nothing, the activity closes before any listener is attached,
            // so save can never run on a missing group.
            if (groupToUpdate == null){
                Toast.makeText(AddGroupActivity.this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            nameText.setText(groupToUpdate.getName());
            try {
                colorText.setText(groupToUpdate.getColor());
                // Color.parseColor throws on text it cannot read, so the catch falls back to a
                // fully transparent background.
                colorText.setBackgroundColor(Color.parseColor(groupToUpdate.getColor()));
            } catch (Exception err) {
                colorText.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indicator is hidden again only on failure. On success it can stay visible
                // because the activity finishes.
                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

                if (groupToUpdate == null) {
                    Group group = new Group();
                    // The name is cleaned before it is sent: "&" becomes a space and single and
                    // double quotes are removed. For example, "Tom & Jerry's" becomes "Tom
                    // Jerrys" with three spaces. The color text is sent exactly as it appears in
                    // the field.
                    group.setName(nameText.getText().toString().replace("&", " ").replace("'", "").replace("\"", ""));
                    group.setColor(colorText.getText().toString());

                    MainApplication.getInstance().getWiWeb().postGroup(group, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == Constants.RESULT_OK) {
                                Toast.makeText(AddGroupActivity.this, "Uspešno dodana skupina", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddGroupActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            // With a Handler.Callback, returning false lets the Handler's own
                            // handleMessage run as well.
                            return false;
                        }
                    });
                }else {
                    // Edit mode changes the loaded group in place and applies the same name
                    // cleaning as create mode, so the id it was loaded with is kept.
                    groupToUpdate.setName(nameText.getText().toString().replace("&", " ").replace("'", "").replace("\"", ""));
                    groupToUpdate.setColor(colorText.getText().toString());

                    MainApplication.getInstance().getWiWeb().updateGroup(groupToUpdate, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == Constants.RESULT_OK) {
                                Toast.makeText(AddGroupActivity.this, "Uspešno posodobljena skupina", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddGroupActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                }
            }
        });

        // Tapping the color field opens the picker instead of only placing a text cursor.
        colorText.setClickable(true);
        colorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog();
            }
        });

    }

    private void showColorPickerDialog(){
        // The picker always starts at white, whatever color the field currently shows.
        ColorPickerDialog colorDialog = new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                putColor(color);
            }
        });
        colorDialog.show();
    }

    private void putColor(int color){
        // Masking drops the alpha byte so the format always yields six hex digits. For example,
        // 0xFF3366CC becomes 0x3366CC, which gives "#3366CC". Without the mask, a negative int
        // would print as eight digits, "FF3366CC".
        color  &= 0xffffff;
        String hexColor = String.format("#%06X", color);

        colorText.setText(hexColor);
        try {
            // A "#RRGGBB" string parses as a fully opaque color, so the background matches the
            // picked color without its alpha.
            colorText.setBackgroundColor(Color.parseColor(hexColor));
        } catch (Exception err) {
            colorText.setBackgroundColor(Color.TRANSPARENT);

        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button. All other menu items go to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
