package cn.com.ixvorix.m3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.TwoStatePreference;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.ixvorix.m3.activity.CalibrateActivity;
import cn.com.ixvorix.m3.activity.MainActivity;
import cn.com.ixvorix.m3.activity.PrivacyActivity;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.fragment.HomeFragment;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.fragment.SettingsFragment;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;

import standin.Probe;
import standin.UpdateServer;

/**
 * Every preference of the Settings tab, through SettingsFragment's own listeners.
 */
public class SettingsTest extends AppTestCase {
    private Probe probe;
    private ActivityController<MainActivity> controller;
    private Activity main;
    /**
     * Set again by openMain each time the screen is built.
     */
    private SettingsFragment settings;

    @Before
    public void openSettings() throws Exception {
        probe = new Probe(Probe.TCP_PORT).start();
        openMain();
        idleUntil("the probe link", probe::isConnected);
    }

    private void openMain() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        PatientsTest.tab(main, R.id.tab_settings);
        // Tabs are tagged with their fragment's class name, so once its tab is chosen this tag
        // finds Settings.
        settings = (SettingsFragment) main.getFragmentManager().findFragmentByTag(SettingsFragment.class.getName());
    }

    @After
    public void closeProbe() throws Exception {
        probe.close();
    }

    /**
     * As Android does when the user picks value or flips a switch: the listener first, then the stored value.
     */
    private void change(String key, Object value) {
        Preference preference = settings.findPreference(key);
        // A listener that returns false keeps the old value, as the framework does; only list and
        // two-state preferences are handled, and any other kind would fail the cast.
        if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
            if (preference instanceof ListPreference) {
                ((ListPreference) preference).setValue((String) value);
            } else {
                ((TwoStatePreference) preference).setChecked((Boolean) value);
            }
        }
        PatientsTest.layout();
    }

    private void click(String key) {
        Preference preference = settings.findPreference(key);
        // Runs the fragment's click listener directly instead of a tap on the preference's row.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private void waitForCommand(int command) throws Exception {
        // Waits for the code to appear at all, so one sent earlier in the test also counts.
        idleUntil("command " + command, () -> probe.commands().contains(command));
    }

    @Test
    public void brightnessSwitchShowsItOnHome() {
        // On stores yes and shows the brightness text on Home; off stores no and hides it.
        change("bright_on_off", true);
        assertEquals("yes", setting("brightness"));
        PatientsTest.tab(main, R.id.tab_home);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_bright).getVisibility());
        PatientsTest.tab(main, R.id.tab_settings);
        change("bright_on_off", false);
        assertEquals("no", setting("brightness"));
        PatientsTest.tab(main, R.id.tab_home);
        assertNotEquals(View.VISIBLE, main.findViewById(R.id.tv_bright).getVisibility());
    }

    @Test
    public void userModeTellsTheProbeAndHomeRedraws() throws Exception {
        PatientsTest.tab(main, R.id.tab_home);
        // A scan first, so Home has a picture to redraw when the mode changes.
        probe.scan(250);
        idleUntil("the scan", () -> main.findViewById(R.id.floatingActionButton).isEnabled());
        PatientsTest.tab(main, R.id.tab_settings);
        // Entry 1 stores easy and sends 29; entry 0 below stores expert and sends 30.
        change("user_mode_list", "1");
        assertEquals("easy", setting("usermode"));
        waitForCommand(29);
        PatientsTest.tab(main, R.id.tab_home);
        // Easy: the outline filled, in a picture the size of the view; expert: the 500x400 scan.
        Bitmap easy = ((BitmapDrawable) ((ImageView) main.findViewById(R.id.imageview_realtime)).getDrawable()).getBitmap();
        assertNotEquals(500, easy.getWidth());
        // A point 20 pixels right of centre lies inside the filled outline and has the lime
        // colour.
        assertEquals(app.getResources().getColor(R.color.lime), easy.getPixel(easy.getWidth() / 2 + 20, easy.getHeight() / 2));
        PatientsTest.tab(main, R.id.tab_settings);
        change("user_mode_list", "0");
        assertEquals("expert", setting("usermode"));
        waitForCommand(30);
    }

    @Test
    public void volumeAlertAndPowerOffAreStored() throws Exception {
        // List entries are stored as their values, entry 4 as 300ml and entry 2 as 10min; command
        // 19 is waited for after both.
        change("volume_alert_list", "4");
        assertEquals("300ml", setting("alertthreshold"));
        change("auto_poweroff_list", "2");
        assertEquals("10min", setting("autopoweroff"));
        waitForCommand(19);
    }

    @Test
    public void themeBlackRecoloursTheMainScreen() {
        change("pref_theme_list", "0");
        assertEquals("black", setting("themecolor"));
        // Picking black stores it and recolours the main window's status bar at once.
        assertEquals(app.getResources().getColor(R.color.black), main.getWindow().getStatusBarColor());
    }

    @Test
    public void languageGermanRestartsTheScreenInGermanWithOneFragmentATab() {
        // Entry 11 stores german and recreates the activity, so the controller then holds a new
        // instance whose locale is German.
        change("pref_language_list", "11");
        assertEquals("german", setting("language"));
        assertNotEquals(main, controller.get());
        main = controller.get();
        assertEquals("de", main.getResources().getConfiguration().getLocales().get(0).getLanguage());
        FragmentManager fragments = main.getFragmentManager();
        PatientsTest.layout();
        assertTrue(fragments.findFragmentByTag(HomeFragment.class.getName()).isVisible());
        PatientsTest.tab(main, R.id.tab_settings);
        // After moving to Settings the container holds exactly two fragments, Home and Settings,
        // with Settings shown and Home hidden.
        assertEquals(2, fragments.getFragments().stream().filter(tab -> tab.getId() == R.id.fragment_container).count());
        assertTrue(fragments.findFragmentByTag(SettingsFragment.class.getName()).isVisible());
        assertTrue(fragments.findFragmentByTag(HomeFragment.class.getName()).isHidden());
    }

    @Test
    public void tabsWhoseViewsAreRebuiltStillTakeTheirEvents() throws Exception {
        // Stored login state so the Patients tab shows its list.
        OrmliteUtils.updateSettingsValue(app, "remember_history_password", "yes");
        OrmliteUtils.updateSettingsValue(app, "patients_history_login_state", "yes");
        FragmentManager fragments = main.getFragmentManager();
        // Each tab's view is rebuilt while it is shown: Settings, then Home, then Patients.
        for (Class<?> tab : new Class<?>[]{SettingsFragment.class, HomeFragment.class, PatientsFragment.class}) {
            PatientsTest.tab(main, tab == HomeFragment.class ? R.id.tab_home : tab == PatientsFragment.class ? R.id.tab_patients : R.id.tab_settings);
            Fragment fragment = fragments.findFragmentByTag(tab.getName());
            // Detach then attach rebuilds the fragment's view while the fragment stays in the
            // manager, done for each tab while it is the one shown.
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
        }
        Message preScan = new Message();
        preScan.what = Global.MESSAGE_PRE_SCANNING;
        // A pre-scan message disables the user-mode choice, showing the rebuilt Settings still
        // receives events.
        EventBus.getDefault().post(preScan);
        assertFalse(settings.findPreference("user_mode_list").isEnabled());

        PatientsTest.tab(main, R.id.tab_home);
        probe.scan(250);
        idleUntil("the scan", () -> main.findViewById(R.id.floatingActionButton).isEnabled());
        ((EditText) main.findViewById(R.id.edt_name_in_home_fragment)).setText("Eve");
        main.findViewById(R.id.floatingActionButton).performClick();
        PatientsTest.tab(main, R.id.tab_patients);
        // The rebuilt Home still takes the scan and saves Eve, and the rebuilt Patients list shows
        // her beside the existing patient.
        assertEquals(2, PatientsTest.listed(main));
    }

    @Test
    public void fourQuickTapsUnlockCalibrationAndClosingItUnchecks() {
        TwoStatePreference calibrate = (TwoStatePreference) settings.findPreference("auto_calibrate_on_off");
        // Three taps leave the switch locked; the fourth unlocks it and shows a toast.
        for (int i = 0; i < 3; i++) {
            click("hardware_version");
        }
        assertFalse(calibrate.isEnabled());
        click("hardware_version");
        assertTrue(calibrate.isEnabled());
        assertEquals("Auto calibration unlocked", ShadowToast.getTextOfLatestToast());

        change("auto_calibrate_on_off", true);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(CalibrateActivity.class.getName(), intent.getComponent().getClassName());
        // Destroying the calibration screen right after setup leaves the switch unchecked.
        Robolectric.buildActivity(CalibrateActivity.class, intent).setup().destroy();
        PatientsTest.layout();
        assertFalse(calibrate.isChecked());
    }

    @Test
    public void autoConnectJoinsTheNetworkTheProbeWasReachedOn() throws Exception {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // The Wi-Fi connection reports this network's name before the screen is rebuilt, so
        // start-up records it as the used network.
        WifiInfo info = Shadow.newInstanceOf(WifiInfo.class);
        shadowOf(info).setSSID("ProbeAP");
        shadowOf(wifi).setConnectionInfo(info);
        // Opened again with the probe already linked, as after SplashActivity.
        controller.destroy();
        openMain();
        assertEquals("ProbeAP", setting("used_wifi"));

        WifiConfiguration saved = new WifiConfiguration();
        // Saved configurations hold their SSID in quotes, while the stored name is plain; the
        // enabled id below shows the two are matched.
        saved.SSID = "\"ProbeAP\"";
        int id = wifi.addNetwork(saved);
        // A blank connection, so the switch has to join the saved network rather than find it
        // already joined.
        shadowOf(wifi).setConnectionInfo(Shadow.newInstanceOf(WifiInfo.class));
        change("auto_connect_wifi_on_off", true);
        assertEquals("yes", setting("wifi_auto_connect"));
        assertEquals("Last used signal: ProbeAP", settings.findPreference("auto_connect_wifi_on_off").getSummary().toString());
        // Turning the switch on stores yes, names the network in the summary and enables the id
        // addNetwork returned.
        assertEquals(id, (int) shadowOf(wifi).getLastEnabledNetwork().first);
    }

    @Test
    public void privacyPolicyOpensThePolicy() {
        click("privacy_policy");
        assertEquals(PrivacyActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void versionCheckFindsNothingNewOrInstallsTheNewApk() throws Exception {
        // A server reporting the running version gets the no-new-version toast.
        UpdateServer same = new UpdateServer(UpdateServer.PORT, BuildConfig.VERSION_NAME, new byte[0]).start();
        try {
            click("check_version");
            idleUntil("the answer", () -> "No new version found".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Each server is closed in finally so the fixed port is free for the next one.
            same.close();
        }
        // A different version with the body APK: the app saves the body as update.apk in the cache
        // directory and starts an ACTION_VIEW intent with the APK MIME type.
        UpdateServer newer = new UpdateServer(UpdateServer.PORT, "M3_V 1.0.3.3", "APK".getBytes(StandardCharsets.US_ASCII)).start();
        try {
            click("check_version");
            idleUntil("the installer", () -> shadowOf(main).peekNextStartedActivity() != null);
            Intent install = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, install.getAction());
            assertEquals("application/vnd.android.package-archive", install.getType());
            assertEquals("APK", new String(Files.readAllBytes(new File(main.getCacheDir(), "update.apk").toPath()), StandardCharsets.US_ASCII));
        } finally {
            newer.close();
        }
    }

    @Test
    public void aServerErrorReachesTheUser() throws Exception {
        UpdateServer server = new UpdateServer(UpdateServer.PORT, "M3_V 1.0.3.3", new byte[0]).start();
        String url = System.getProperty("m3.update.url");
        // The update address is taken from this system property; a path the server lacks gives a
        // 404, whose status line reaches a toast, and the old value is put back afterwards.
        System.setProperty("m3.update.url", "http://127.0.0.1:" + UpdateServer.PORT + "/missing.txt");
        try {
            click("check_version");
            idleUntil("the error", () -> "HTTP 404 Not Found".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            System.setProperty("m3.update.url", url);
            server.close();
        }
    }
}
