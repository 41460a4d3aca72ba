/*
 * Lets the user create a new product or edit an existing one, depending on whether the launching
 * intent carries a non-empty "id" extra. onCreate loads taxes, units and active groups from the
 * data layer once, fills the form when editing, and wires picker dialogs that write the chosen ids
 * into unitId, outTaxId and groupIds. The save handler copies those ids and the text fields into a
 * Product and sends it through the web layer with postProduct or updateProduct. The callback
 * closes the screen on Constants.RESULT_OK; any other result hides the progress indicator and
 * keeps the screen open. A color picker fills the color field with a hex string.
 */
package si.alteto.kobein.Activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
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
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.ColorPicker.ColorPickerDialog;
import si.alteto.kobein.Models.Group;
import si.alteto.kobein.Models.Product;
import si.alteto.kobein.Models.Tax;
import si.alteto.kobein.Models.Unit;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class AddProductActivity extends AppCompatActivity {

    Button saveButton;

    EditText nameText;
    EditText colorText;
    EditText priceText;
    EditText dosageText;
    EditText unitText;
    EditText taxText;
    EditText initialValueText;
    EditText groupText;
    TextView initialValueTitle;
    CheckBox changeNameCb;
    CheckBox changePriceCb;

    /**
     * Loaded once in onCreate and never reloaded. Each picker dialog builds its labels from these
     * lists in order, so a position in the dialog maps straight back to the same list index.
     */
    ArrayList<Tax> taxs;
    ArrayList<Unit> units;
    ArrayList<Group> groups;
    private Product productToUpdate;

    /**
     * Ids chosen for the product. They start empty and are filled either from the edited product
     * or from a picker selection. The save handler copies them into the Product as they are, so
     * saving without picking a unit or tax sends empty strings.
     */
    String unitId="";
    String outTaxId="";
    /**
     * Stays null in create mode until the group dialog is confirmed, and is passed unchanged to
     * postProduct or updateProduct.
     */
    ArrayList<String> groupIds = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_add_product);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = findViewById(R.id.btnSave);
        nameText = findViewById(R.id.textName);
        colorText = findViewById(R.id.textColor);
        priceText = findViewById(R.id.textPrice);
        dosageText = findViewById(R.id.textDosage);
        unitText = findViewById(R.id.textUnit);
        taxText = findViewById(R.id.textTax);
        groupText = findViewById(R.id.textGroup);
        initialValueText = findViewById(R.id.textInitialValue);
        initialValueTitle = findViewById(R.id.titleInitialValue);
        changeNameCb = findViewById(R.id.cbChangeName);
        changePriceCb = findViewById(R.id.cbChangePrice);

        ActionBar actionBar = getSupportActionBar();
        ColorDrawable colorDrawable
                = new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark));
        actionBar.setBackgroundDrawable(colorDrawable);

        actionBar.setTitle("Dodaj nov izdelek/storitev");

        // When the data layer's preferencesGetTaxi setting is true, the initial value field and
        // its title are shown. This only controls visibility: save still reads the field whether
        // it is shown or not.
        if(MainApplication.getInstance().getDiData().preferencesGetTaxi()) {
            initialValueText.setVisibility(View.VISIBLE);
            initialValueTitle.setVisibility(View.VISIBLE);
        } else {
            initialValueText.setVisibility(View.GONE);
            initialValueTitle.setVisibility(View.GONE);
        }

        taxs = MainApplication.getInstance().getDiData().selectAllTaxs();
        units =MainApplication.getInstance().getDiData().selectAllUnits();
        groups = MainApplication.getInstance().getDiData().selectAllGroupsActive();

        // productToUpdate doubles as the mode flag. It stays null for a new product, and the save
        // handler branches on that.
        productToUpdate = null;
        if(this.getIntent().hasExtra("id") && this.getIntent().getStringExtra("id").length() > 0) {
            actionBar.setTitle("Uredi izdelek/storitev");

            productToUpdate = MainApplication.getInstance().getDiData().selectProduct(this.getIntent().getStringExtra("id"));
            // An id that finds no stored product closes the screen at once. The return keeps the
            // listeners below from being wired to a half-filled form.
            if(productToUpdate==null) {
                Toast.makeText(this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            nameText.setText(productToUpdate.getName());
            // parseColor throws on a stored value that is not a valid color string. The field then
            // keeps the text but shows a transparent background.
            try {
                colorText.setText(productToUpdate.getColor());
                colorText.setBackgroundColor(Color.parseColor(productToUpdate.getColor()));
            } catch (Exception ex) {
                colorText.setBackgroundColor(Color.TRANSPARENT);
            }
            priceText.setText(productToUpdate.getPrice_mpcd().toString());
            dosageText.setText(productToUpdate.getOutput_dosage().toString());
            dosageText.setText(productToUpdate.getOutput_dosage().toString());
            // The initial value is copied into the form only when its string form is non-empty.
            if(productToUpdate.getInitial_value().toString().length() > 0) {
                initialValueText.setText(productToUpdate.getInitial_value().toString());
            }

            // The stored unit id is kept even if no loaded unit matches it. The field then shows
            // blank, but saving without a new pick sends the same id back.
            unitId = productToUpdate.getUnit_id();
            String unitName = "";
            for(Unit unit : units) {
                if(unit.getId().equals(unitId)) {
                    unitName = unit.getName();
                    break;
                }
            }
            unitText.setText(unitName);

            // Same lookup as for the unit: the tax name is shown when an id matches, and outTaxId
            // keeps the stored id either way.
            outTaxId = productToUpdate.getOut_tax_id();
            String taxName = "";
            for(Tax tax : taxs) {
                if(tax.getId().equals(outTaxId)) {
                    taxName = tax.getName();
                    break;
                }
            }
            taxText.setText(taxName);

            // Names are joined in the order of the groups list, not the order of the stored ids.
            // For example, with groups A, B, C loaded and the ids of C and A stored, the field
            // shows "A, C". Ids of groups missing from the active list stay in groupIds but are
            // not shown.
            groupIds = productToUpdate.getGroups();
            String groupsStr = "";
            for(Group group : groups) {
                if(groupIds.contains(group.getId())) {
                    if(groupsStr.length() > 0) {
                        groupsStr = groupsStr + ", ";
                    }
                    groupsStr = groupsStr + group.getName();
                }
            }
            groupText.setText(groupsStr);

            changeNameCb.setChecked(productToUpdate.getName_change());
            changePriceCb.setChecked(productToUpdate.getPrice_change());
        }

        groupText.setClickable(true);
        groupText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The labels are rebuilt on each tap, so item i in the dialog is always
                // groups.get(i).
                final String[] items = new String[groups.size()];
                for (int i = 0; i < groups.size(); i++) {
                    items[i] = groups.get(i).getName();
                }

                // The dialog opens with nothing checked and a fresh tempGroupIds. Confirming
                // therefore replaces the earlier selection with only what was checked in this
                // dialog, rather than adding to it.
                final ArrayList<String> tempGroupIds = new ArrayList<String>();
                boolean[] checkedItems = new boolean[groups.size()];

                AlertDialog.Builder builder = new AlertDialog.Builder(AddProductActivity.this);
                builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i, boolean b) {
                        // Checking adds the group's id and unchecking removes it, so checking and
                        // then unchecking the same item leaves the list as it was.
                        if(b) {
                            tempGroupIds.add(groups.get(i).getId());
                        } else {
                            tempGroupIds.remove(groups.get(i).getId());
                        }
                    }
                });

                builder.setPositiveButton("SHRANI", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // groupIds takes a copy of the dialog's list and the field text is rebuilt
                        // from it. Closing the dialog without the positive button leaves both
                        // groupIds and the text as they were.
                        groupIds = (ArrayList<String>) tempGroupIds.clone();

                        String groupsStr = "";
                        for(Group group : groups) {
                            if(groupIds.contains(group.getId())) {
                                if(groupsStr.length() > 0) {
                                    groupsStr = groupsStr + ", ";
                                }
                                groupsStr = groupsStr + group.getName();
                            }
                        }
                        groupText.setText(groupsStr);
                    }
                });

                builder.setTitle("Izberite skupino");

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });

        taxText.setClickable(true);
        taxText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = new String[taxs.size()];
                for (int i = 0; i < taxs.size(); i++) {
                    items[i] = taxs.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AddProductActivity.this);
                builder.setTitle("Izberite stopnjo davka");
                // Tapping a tax sets the shown name and outTaxId from the same index, so the two
                // agree after every pick. The list dialog closes on the pick.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        taxText.setText(taxs.get(item).getName());
                        outTaxId = taxs.get(item).getId();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        unitText.setClickable(true);
        unitText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String[] items = new String[units.size()];
                for (int i = 0; i < units.size(); i++) {
                    items[i] = units.get(i).getName();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AddProductActivity.this);
                builder.setTitle("Izberite enoto mere");
                // Works like the tax picker: unitText and unitId are set from the same units
                // index.
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        unitText.setText(units.get(item).getName());
                        unitId = units.get(item).getId();
                    }
                });
                AlertDialog alert = builder.create();
                alert.show();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    // A null productToUpdate means create, so a new Product is built and posted.
                    // Otherwise the loaded product is changed in place and sent with
                    // updateProduct.
                    if(productToUpdate == null) {

                        // The indicator is shown before any parsing, which is why the catch block
                        // below has to hide it again.
                        findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

                        Product product = new Product();
                        // Ampersands become spaces and single and double quotes are dropped. For
                        // example, "A&B's" is stored as "A Bs".
                        product.setName(nameText.getText().toString().replace("&", " ").replace("'","").replace("\"",""));
                        product.setColor(colorText.getText().toString());
                        product.setUnit_id(unitId);
                        product.setOut_tax_id(outTaxId);
                        // Double.parseDouble throws on an empty or non-numeric dosage or price.
                        // That lands in the catch below, which shows the invalid-data toast
                        // instead of sending anything.
                        product.setOutput_dosage(Double.parseDouble(dosageText.getText().toString()));
                        // An empty initial value field is skipped rather than parsed, so the new
                        // Product's initial value is left unset.
                        if(initialValueText.getText().toString().length() > 0) {
                            product.setInitial_value(Double.parseDouble(initialValueText.getText().toString()));
                        }
                        // New products always get type "combo". The update branch never sets the
                        // type, so an edited product keeps whatever type it had.
                        product.setType("combo");
                        product.setName_change(changeNameCb.isChecked());
                        product.setPrice_change(changePriceCb.isChecked());
                        product.setPrice_mpcd(Double.parseDouble(priceText.getText().toString()));

                        MainApplication.getInstance().getWiWeb().postProduct(product, groupIds, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                // On RESULT_OK the screen closes. Any other result hides the
                                // progress indicator and keeps the form filled, so the user can
                                // try again.
                                if(message.what == Constants.RESULT_OK) {
                                    Toast.makeText(AddProductActivity.this, "Uspešno dodan izdelek/storitev", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                    Toast.makeText(AddProductActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        });
                    } else {
                        // The same character filtering as for a new product, applied to the loaded
                        // object in place.
                        productToUpdate.setName(nameText.getText().toString().replace("&", " ").replace("'","").replace("\"",""));
                        productToUpdate.setColor(colorText.getText().toString());
                        productToUpdate.setUnit_id(unitId);
                        productToUpdate.setOut_tax_id(outTaxId);
                        productToUpdate.setOutput_dosage(Double.parseDouble(dosageText.getText().toString()));
                        // As for a new product, an empty initial value field leaves the stored
                        // initial value unchanged.
                        if(initialValueText.getText().toString().length() > 0) {
                            productToUpdate.setInitial_value(Double.parseDouble(initialValueText.getText().toString()));
                        }
                        productToUpdate.setName_change(changeNameCb.isChecked());
                        productToUpdate.setPrice_change(changePriceCb.isChecked());
                        productToUpdate.setPrice_mpcd(Double.parseDouble(priceText.getText().toString()));

                        MainApplication.getInstance().getWiWeb().updateProduct(productToUpdate, groupIds, new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                if(message.what == Constants.RESULT_OK) {
                                    Toast.makeText(AddProductActivity.this, "Uspešno posodobljen izdelek/storitev", Toast.LENGTH_SHORT).show();
                                    finish();
                                } else {
                                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                    Toast.makeText(AddProductActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                                }
                                return false;
                            }
                        });
                    }
                } catch (Exception ex) {
                    // Reached on parse failures and on anything else thrown while building or
                    // sending the product.
                    findViewById(R.id.progress_circular).setVisibility(View.GONE);
                    Toast.makeText(AddProductActivity.this, "Podatki niso pravilno izpolnjeni", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // *** COLOR PICKER ***
        colorText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showColorPickerDialog();
            }
        });
    }

    // *** COLOR PICKER ***
    private void showColorPickerDialog() {
        // The picker always starts from white, not from the color currently in the field.
        final ColorPickerDialog mColorPicker = new ColorPickerDialog(this, Color.WHITE, new ColorPickerDialog.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                putColor(color);
            }
        });
        mColorPicker.show();
    }
    // *** COLOR PICKER ***
    private void putColor(int intColor){
        // The mask drops the alpha byte and %06X pads to six uppercase hex digits. So 0xFF336699
        // becomes "#336699", and 0xFF0000FF becomes "#0000FF".
        String hexColor = String.format("#%06X", (0xFFFFFF & intColor));
        colorText.setText(hexColor);
        try {
            colorText.setBackgroundColor(Color.parseColor(hexColor));
        } catch (Exception ex) {
            colorText.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's up arrow behaves like the back button; other items go to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
