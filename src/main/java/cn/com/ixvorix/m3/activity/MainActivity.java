/*
 * Runs the app's main screen: three tab fragments sharing one container, a printer button that
 * opens BluetoothActivity, a power readout and a repeating Wi-Fi auto-connect task. onCreate
 * starts WorkService and registers on the EventBus, and onDestroy stops the auto-connect task and
 * unregisters. onEvent reacts on the main thread to the probe-online, power, language, theme and
 * auto-connect messages that other threads post. The Patients tab opens directly only when its
 * login state is set; otherwise LoginActivity must answer with result code 1 first.
 */
package cn.com.ixvorix.m3.activity;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.bluetooth.WorkService;
import cn.com.ixvorix.m3.fragment.HomeFragment;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.fragment.SettingsFragment;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.SettingsConstant;
import cn.com.ixvorix.m3.theme.ThemeUtil;
import cn.com.ixvorix.m3.utils.Equipment;
import cn.com.ixvorix.m3.wifi.TCPInstance;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 主界面: tabs Home / Patients / Settings, the printer button and the probe's power level.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code paired with LoginActivity, and the only one onActivityResult acts on.
     */
    private static final int REQUEST_PATIENTS_LOGIN = 1;
    /**
     * Pause in milliseconds between two auto-connect runs; the runnable reposts itself with this
     * delay.
     */
    private static final int WIFI_AUTO_CONNECT_PERIOD_MS = 5000;

    /**
     * Set on each MESSAGE_POWER_STATUS event to the power label followed by the percentage, for
     * example "Power 80%".
     */
    private TextView tvPower;
    /**
     * These stay null until the tab is first shown, or until they are found again by tag after a
     * recreate; show() skips null ones when hiding.
     */
    private HomeFragment homeFragment;
    private PatientsFragment patientsFragment;
    private SettingsFragment settingsFragment;
    /**
     * The handler is created with the activity on the main thread, so wifiAutoConnect runs on the
     * UI thread; this same instance must be used to remove its callbacks.
     */
    private final Handler wifiHandler = new Handler();

    /**
     * While Wi-Fi auto-connect is on: every few seconds, if the device is not on the last used network, asks the
     * WifiManager to join it.
     */
    private final Runnable wifiAutoConnect = new Runnable() {
        @Override
        public void run() {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // WifiConfiguration.SSID and the connection's SSID carry the name in quotes, so the
            // stored plain name is wrapped before comparing; a stored Probe becomes "Probe".
            String ssid = "\"" + OrmliteUtils.getSettingValueByName(MainActivity.this, SettingsConstant.NAME_USED_WIFI) + "\"";
            List<WifiConfiguration> networks = wm.getConfiguredNetworks();
            // Nothing is searched when the device is already on that network or when the
            // configured list is null.
            if (!ssid.equals(wm.getConnectionInfo().getSSID()) && networks != null) {
                for (WifiConfiguration network : networks) {
                    if (ssid.equals(network.SSID)) {
                        // The true flag asks the system to connect to this network; only the first
                        // matching configuration is used.
                        wm.enableNetwork(network.networkId, true);
                        break;
                    }
                }
            }
            // The run always reposts itself, so the loop continues until removeCallbacks stops it.
            wifiHandler.postDelayed(this, WIFI_AUTO_CONNECT_PERIOD_MS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate, ahead of any view being inflated.
        LanguageUtil.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        // Phones are kept in portrait and tablets in landscape; setRequestedOrientation is only
        // called when the current orientation is the wrong one.
        if (!Equipment.isTablet(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        setContentView(R.layout.activity_main);
        ThemeUtil.setTheme(this);
        // Registered before the tabs are shown and the link is checked, so no later event is
        // missed; the matching unregister is in onDestroy.
        EventBus.getDefault().register(this);
        startService(new Intent(this, WorkService.class));

        tvPower = findViewById(R.id.tv_power);
        findViewById(R.id.tab_home).setOnClickListener(this);
        findViewById(R.id.tab_patients).setOnClickListener(this);
        findViewById(R.id.tab_settings).setOnClickListener(this);
        findViewById(R.id.btn_printer).setOnClickListener(this);

        // After a recreate (a new language) the fragment manager brings back the tabs' fragments, reused here. Home is
        // shown on every start, a recreate too, so its view is laid out and has its size before it is ever hidden.
        homeFragment = (HomeFragment) getFragmentManager().findFragmentByTag(HomeFragment.class.getName());
        patientsFragment = (PatientsFragment) getFragmentManager().findFragmentByTag(PatientsFragment.class.getName());
        settingsFragment = (SettingsFragment) getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
        showHome();
        // The probe may have come online while SplashActivity was showing, before this screen registered.
        if (TCPInstance.getInstance().isLinked()) {
            storeUsedWifi();
        }
        // The loop starts only when the stored setting equals VALUE_YES;
        // MESSAGE_WIFI_AUTOCONNECT_YES/NO events later switch it on or off.
        if (OrmliteUtils.getSettingValueByName(this, SettingsConstant.NAME_WIFI_AUTO_CONNECT).equals(SettingsConstant.VALUE_YES)) {
            wifiHandler.post(wifiAutoConnect);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tab_home:
                showHome();
                break;
            case R.id.tab_patients:
                // When the login state is not set, the tab is shown only after LoginActivity
                // returns 1 to onActivityResult.
                if (OrmliteUtils.checkLoginState(this, SettingsConstant.NAME_PATIENTS_HISTORY_LOGIN_STATE)) {
                    showPatients();
                } else {
                    Intent intent = new Intent(this, LoginActivity.class);
                    intent.putExtra("info", "patients");
                    startActivityForResult(intent, REQUEST_PATIENTS_LOGIN);
                }
                break;
            case R.id.tab_settings:
                if (settingsFragment == null) {
                    settingsFragment = new SettingsFragment();
                }
                show(settingsFragment);
                break;
            case R.id.btn_printer:
                startActivity(new Intent(this, BluetoothActivity.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // LoginActivity answers 1 when the history password was right.
        if (requestCode == REQUEST_PATIENTS_LOGIN && resultCode == 1) {
            showPatients();
        }
    }

    private void showHome() {
        if (homeFragment == null) {
            homeFragment = new HomeFragment();
        }
        show(homeFragment);
    }

    private void showPatients() {
        if (patientsFragment == null) {
            patientsFragment = new PatientsFragment();
        }
        show(patientsFragment);
    }

    /**
     * Shows the chosen tab and hides the others. Each tab's fragment is added once, under its class name, and stays
     * alive while hidden, so it keeps its scan or list and goes on receiving EventBus messages.
     */
    private void show(Fragment fragment) {
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        // The fragment is added only once, tagged with its class name, which is the tag onCreate
        // looks up after a recreate; adding an already added fragment would throw.
        if (!fragment.isAdded()) {
            transaction.add(R.id.fragment_container, fragment, fragment.getClass().getName());
        }
        // Every other tab that exists is hidden; tabs not yet created are null and are skipped.
        for (Fragment tab : new Fragment[]{homeFragment, patientsFragment, settingsFragment}) {
            if (tab != null && tab != fragment) {
                transaction.hide(tab);
            }
        }
        transaction.show(fragment).commit();
    }

    /**
     * The network the probe was reached on is the one auto-connect joins later.
     */
    private void storeUsedWifi() {
        // getSSID gives the name in quotes only when it decodes as UTF-8, and otherwise a hex
        // string or an unknown marker, none of which is stored.
        String ssid = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                .getConnectionInfo().getSSID();
        if (ssid != null && ssid.startsWith("\"")) {
            // All quotes are stripped, so "Probe" is stored as Probe, the plain form that
            // wifiAutoConnect wraps again.
            OrmliteUtils.updateSettingsValue(this, SettingsConstant.NAME_USED_WIFI, ssid.replace("\"", ""));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        // Messages arrive from the link and receiver threads, but ThreadMode.MAIN delivers them
        // here on the UI thread, so views can be touched.
        switch (msg.what) {
            case Global.MESSAGE_PROBE_ONLINE:
                storeUsedWifi();
                break;
            case Global.MESSAGE_POWER_STATUS:
                tvPower.setText(getString(R.string.power) + " " + msg.getData().getInt("power") + "%");
                break;
            case Global.MESSAGE_SET_LANGUAGE:
                // Rebuilds the activity with the new language; the tab fragments survive and are
                // found again by their tags.
                recreate();
                break;
            case Global.MESSAGE_SET_THEME:
                ThemeUtil.setTheme(this);
                break;
            case Global.MESSAGE_WIFI_AUTOCONNECT_YES:
                // Any pending run is removed first, so switching auto-connect on twice does not
                // start two loops.
                wifiHandler.removeCallbacks(wifiAutoConnect);
                wifiHandler.post(wifiAutoConnect);
                break;
            case Global.MESSAGE_WIFI_AUTOCONNECT_NO:
                wifiHandler.removeCallbacks(wifiAutoConnect);
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the self-reposting loop so it does not keep running after the activity is gone.
        wifiHandler.removeCallbacks(wifiAutoConnect);
        EventBus.getDefault().unregister(this);
    }
}
