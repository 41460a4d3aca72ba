package si.alteto.kobein.Activities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import si.alteto.kobein.R;

/**
 * Lists the Bluetooth devices already paired with this device. Tapping one returns RESULT_OK with
 * its MAC address under EXTRA_DEVICE_ADDRESS; leaving with back returns RESULT_CANCELED.
 */
public class DeviceListActivity extends AppCompatActivity {

    public static final String EXTRA_DEVICE_ADDRESS = "device_address";

    ListView devicesList;
    TextView noDevicesText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.AtaBackgroundDark)));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Izberi tiskalnik");

        devicesList = findViewById(R.id.devicesList);
        noDevicesText = findViewById(R.id.noDevicesText);

        // Each row shows the name and the address; the address list is kept in the same order.
        final ArrayList<String> rows = new ArrayList<>();
        final ArrayList<String> addresses = new ArrayList<>();
        try {
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // No adapter (no Bluetooth on this device) gives an empty list.
            if (bluetoothAdapter != null) {
                for (BluetoothDevice device : bluetoothAdapter.getBondedDevices()) {
                    rows.add(device.getName() + "\n" + device.getAddress());
                    addresses.add(device.getAddress());
                }
            }
        } catch (Exception e) {
            // Without the Bluetooth permission the list stays empty.
            e.printStackTrace();
        }

        devicesList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows));
        noDevicesText.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);

        devicesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_DEVICE_ADDRESS, addresses.get(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar Up arrow behaves like the back button.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
