/*
 * Lists nearby Bluetooth devices found by a discovery scan and lets the user pick one as the
 * printer. onCreate fixes the orientation, builds the list, asks for location and Bluetooth
 * permissions, switches the adapter on and starts discovery, then registers a receiver whose
 * found-device broadcasts fill listBluetooth through ListviewAdapter. Tapping a row posts
 * MESSAGE_CONNECT_PRINTER with the MAC on the EventBus and opens BluetoothConnectingActivity. When
 * MESSAGE_PRINTER_CONNECTTED comes back, onEvent marks the matching row linked, shows a toast and
 * closes the screen. The receiver and the EventBus registration are both released in onDestroy.
 */
package cn.com.ixvorix.m3.activity;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.adapter.ListviewAdapter;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.theme.ThemeUtil;
import cn.com.ixvorix.m3.utils.Equipment;
import cn.com.ixvorix.m3.widget.CustomToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothActivity extends AppCompatActivity {
    private BroadcastReceiver broadcastReceiver = null;
    private IntentFilter intentFilter = null;
    /**
     * This same list object is handed to ListviewAdapter, so the receiver and onEvent change it in
     * place and then call notifyDataSetChanged; assigning a new list here would leave the adapter
     * showing the old one.
     */
    private List<ListviewAdapter.BluetoothInfo> listBluetooth = new ArrayList<>();
    private ListView listviewBluetooth = null;
    ListviewAdapter listviewAdapter = null;
    private ProgressBar progressBar = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language is applied before super.onCreate so it is in place before any layout is
        // inflated.
        LanguageUtil.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);

        // Phones are held in portrait and tablets in landscape; setRequestedOrientation is only
        // called when the current orientation differs from the wanted one.
        if(!Equipment.isTablet(this)){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        setContentView(R.layout.activity_bluetooth);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        ThemeUtil.setTheme(this);
        setTitle(R.string.title_activity_bluetooth_printer);
        listviewBluetooth = findViewById(R.id.listview_in_bluetooth_activity);
        listviewAdapter = new ListviewAdapter(this, listBluetooth);
        listviewBluetooth.setAdapter(listviewAdapter);
        listviewAdapter.setOnBlutoothClickListenner(new ListviewAdapter.OnBlutoothClickListenner() {
            @Override
            public void onClick(String bluetoothMAC) {
                Message msg = new Message();
                // request a connection to the chosen printer
                msg.what = Global.MESSAGE_CONNECT_PRINTER;
                Bundle bundle = new Bundle();
                // Subscribers to MESSAGE_CONNECT_PRINTER must read the MAC under the key "BTMAC".
                bundle.putString("BTMAC", bluetoothMAC);
                msg.setData(bundle);
                EventBus.getDefault().post(msg);
                progressBar.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(BluetoothActivity.this, BluetoothConnectingActivity.class);
                startActivity(intent);
            }
        });
        // The click listener above only reads progressBar when a row is tapped, so assigning it
        // here, after the listener is set, still works; the receiver registered below also relies
        // on it being set.
        progressBar = findViewById(R.id.progressbar_in_bluetooth_activity);

        // The permission request is asynchronous, so initBluetooth runs straight after it without
        // waiting for the user's answer.
        requestBlutetoothPermission();
        initBluetooth();
        initBroadcast();
    }

    private void requestBlutetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Only fine location is checked; when it is already granted the two Bluetooth
            // permissions are not requested. Request code 1 is the one onRequestPermissionsResult
            // looks for.
            if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(BluetoothActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN}, 1);
            }
        }
    }

    private void initBluetooth() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no Bluetooth adapter the list stays empty, but onCreate still goes on to register
        // the broadcast receiver.
        if (adapter == null)
            return;

        if (!adapter.isEnabled()) {
            // If the adapter refuses to switch on, discovery is never started.
            if (!adapter.enable())
                return;

            // busy-wait until the adapter reports it is enabled
            while (true) {
                if (adapter.isEnabled()) {
                    Log.v("ContentValues", "Enable BluetoothAdapter");
                    break;
                }
            }
        }

        // Any running scan is cancelled and the list emptied before a new scan, so rows from an
        // earlier scan do not remain.
        adapter.cancelDiscovery();
        listBluetooth.clear();
        listviewAdapter.notifyDataSetChanged();
        adapter.startDiscovery();
    }

    private void initBroadcast() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (device == null)
                        return;
                    String mac = device.getAddress();
                    String name = device.getName();
                    boolean isExisted = false;
                    // Every entry is compared even after a match; a MAC already in the list makes
                    // the repeated ACTION_FOUND broadcast a no-op.
                    for (ListviewAdapter.BluetoothInfo bluetoothInfo : listBluetooth) {
                        if (bluetoothInfo.bluetoothAddress.equals(mac))
                            isExisted = true;
                    }
                    if (isExisted)
                        return;
                    // Devices with no name, or whose reported name is just their MAC address, are
                    // left out of the list.
                    if (name == null)
                        return;
                    if (name.equals(mac))
                        return;
                    else {
                        int deviceType = device.getBluetoothClass().getMajorDeviceClass();
                        // New entries start with isLinked false; only a later
                        // MESSAGE_PRINTER_CONNECTTED event sets it.
                        listBluetooth.add(new ListviewAdapter.BluetoothInfo(name, mac, deviceType, false));
                        listviewAdapter.notifyDataSetChanged();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
                    // A scan start clears the list again and shows the progress bar, which is
                    // hidden once ACTION_DISCOVERY_FINISHED arrives.
                    listBluetooth.clear();
                    listviewAdapter.notifyDataSetChanged();
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            }
        };
        intentFilter = new IntentFilter();
        intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        registerReceiver(broadcastReceiver, intentFilter);

    }

    /**
     * Delivered on the main thread, so the list and views can be changed directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Global.MESSAGE_PRINTER_CONNECTTED:
                Bundle bundle = msg.getData();
                String mac = bundle.getString("LINKED_MAC");
                // Every row is reset, so only the row whose address equals LINKED_MAC ends up
                // linked; if the key is missing, mac is null and every row is set unlinked. The
                // adapter is refreshed once per row inside the loop.
                for (ListviewAdapter.BluetoothInfo bluetoothInfo : listBluetooth) {
                    if (bluetoothInfo.bluetoothAddress.equals(mac)) {
                        Log.i("BTMAC" + bluetoothInfo.bluetoothName + ":", bluetoothInfo.bluetoothAddress);
                        bluetoothInfo.isLinked = true;
                    } else {
                        bluetoothInfo.isLinked = false;
                    }
                    listviewAdapter.notifyDataSetChanged();
                }
                CustomToast.showToast(this, getString(R.string.printer_connected), 1000);
                // The activity closes 1500 ms later, after the 1000 ms toast has had time to show.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothActivity.this.finish();
                    }
                }, 1500);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating anything leaves the options menu empty; only the home
        // button is handled.
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Guarded because the receiver is only created in initBroadcast.
        if (broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is ACCESS_FINE_LOCATION in the order it was
        // requested; if it was denied, the app's system settings page opens so it can be granted
        // there.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
        Log.i("grantResults", Arrays.toString(grantResults));

    }
}
