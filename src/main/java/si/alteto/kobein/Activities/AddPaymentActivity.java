/*
 * Shows a landscape form for creating or editing a payment method, with a name, an ident value and
 * a default flag. In edit mode the Payment is rebuilt entirely from intent extras ("id", "ident",
 * "name", "active_record", "default_payment") rather than loaded from a store. Saving shows a
 * progress indicator and sends the payment through getWiWeb's postPayment or updatePayment. A
 * Constants.RESULT_OK reply closes the activity; any other reply hides the indicator and shows an
 * error toast.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import si.alteto.kobein.Application.MainApplication;
import si.alteto.kobein.Models.Payment;
import si.alteto.kobein.R;
import si.alteto.kobein.Utils.Constants;

public class AddPaymentActivity extends AppCompatActivity {


    Button saveButton;
    EditText nameText;
    EditText valueText;
    CheckBox defaultCb;

    /**
     * Null means create mode. Non-null holds the payment rebuilt from the intent, which the save
     * listener changes and sends.
     */
    private Payment paymentToUpdate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        setContentView(R.layout.activity_add_payment);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        saveButton = findViewById(R.id.btnSave);
        nameText = findViewById(R.id.textName);
        valueText = findViewById(R.id.textValue);
        defaultCb = findViewById(R.id.cbDefault);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setTitle("Dodaj nov način plačila");

        paymentToUpdate = null;

        // An "id" extra that is present but empty leaves the screen in create mode.
        if (getIntent().hasExtra("id") && getIntent().getStringExtra("id").length() > 0){
            actionBar.setTitle("Uredi način plačila");

            // Boolean extras that are absent default to false. active_record is carried through
            // unchanged because the form has no control for it.
            paymentToUpdate = new Payment();
            paymentToUpdate.setId(getIntent().getStringExtra("id"));
            paymentToUpdate.setIdent(getIntent().getStringExtra("ident"));
            paymentToUpdate.setName(getIntent().getStringExtra("name"));
            paymentToUpdate.setActive_record(getIntent().getBooleanExtra("active_record", false));
            paymentToUpdate.setDefault_payment(getIntent().getBooleanExtra("default_payment", false));

            if (paymentToUpdate == null){
                Toast.makeText(AddPaymentActivity.this, "Zgodila se je napaka. Prosimo poskusite ponovno.", Toast.LENGTH_SHORT).show();
            }
            nameText.setText(paymentToUpdate.getName());
            // The ident is what the value field shows and edits.
            valueText.setText(paymentToUpdate.getIdent());
            defaultCb.setChecked(paymentToUpdate.getDefault_payment());
        }

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The indicator is hidden again only in the failure branches, since success
                // finishes the activity.
                findViewById(R.id.progress_circular).setVisibility(View.VISIBLE);

                if (paymentToUpdate == null) {
                    // A new payment takes the name and ident exactly as typed, with none of the
                    // character removal the group form applies. Only the name, ident and default
                    // flag are set on it.
                    Payment payment = new Payment();
                    payment.setName(nameText.getText().toString());
                    payment.setIdent(valueText.getText().toString());
                    payment.setDefault_payment(defaultCb.isChecked());

                    MainApplication.getInstance().getWiWeb().postPayment(payment, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == Constants.RESULT_OK) {
                                Toast.makeText(AddPaymentActivity.this, "Uspešno dodan način plačila", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddPaymentActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            return false;
                        }
                    });
                }else {
                    // An update keeps the id and active_record that came from the intent and
                    // overwrites only the name, ident and default flag.
                    paymentToUpdate.setName(nameText.getText().toString());
                    paymentToUpdate.setIdent(valueText.getText().toString());
                    paymentToUpdate.setDefault_payment(defaultCb.isChecked());

                    MainApplication.getInstance().getWiWeb().updatePayment(paymentToUpdate, new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg) {
                            if (msg.what == Constants.RESULT_OK) {
                                Toast.makeText(AddPaymentActivity.this, "Uspešno posodobljen način plačila", Toast.LENGTH_SHORT).show();
                                finish();
                            } else {
                                findViewById(R.id.progress_circular).setVisibility(View.GONE);
                                Toast.makeText(AddPaymentActivity.this, "Zgodila se je napaka", Toast.LENGTH_SHORT).show();
                            }
                            // With a Handler.Callback, returning false lets the Handler's own
                            // handleMessage run as well.
                            return false;
                        }
                    });
                }
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow acts as back. Other items fall through to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
