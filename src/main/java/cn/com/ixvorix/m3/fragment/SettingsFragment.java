/*
 * Builds the device settings screen from the preference_settings XML, shows each current choice as
 * a summary, and reacts to user changes. onCreate inflates the XML first, then looks up every
 * preference, fills summaries through loadStoredValue, and attaches listeners. A single change
 * listener routes each edit by preference type and key to a handler; handlers store the value
 * through OrmliteUtils, and some post Message events on EventBus or send a command code through
 * TCPInstance. The fragment also receives calibration and scan Messages on the main thread, checks
 * a remote JSON for a newer APK to install, and unlocks the auto-calibrate switch after a run of
 * quick taps on the hardware entry.
 */
package cn.com.ixvorix.m3.fragment;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import cn.com.ixvorix.m3.BuildConfig;
import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.activity.CalibrateActivity;
import cn.com.ixvorix.m3.activity.LoginActivity;
import cn.com.ixvorix.m3.activity.PrivacyActivity;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.http.UpdateAppHttpUtil;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.widget.CustomToast;
import cn.com.ixvorix.m3.wifi.TCPInstance;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.vector.update_app.HttpManager;

import java.io.File;
import java.util.HashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SettingsFragment extends PreferenceFragment {
    private SwitchPreference prefBrightOnOff;
    private SwitchPreference prefAutoCalibrateOnOff;
    private SwitchPreference prefAutoConnectWifiOnOff;
    private ListPreference prefUserModeList;
    private ListPreference prefVolumeAlertList;
    private ListPreference prefAutoPoweroffList;
    private ListPreference prefThemeList;
    private ListPreference prefLanguageList;
    private Preference prefPasswordManagement;
    private Preference preUpgrade;
    private Preference preHardware;
    private Preference prePrivacyPolicy;
    /**
     * Counter for quick taps on the hardware entry, starting at 1; reaching 5 unlocks the
     * auto-calibrate switch, and it is kept across clicks for the life of the fragment.
     */
    int versionrPressedTimes = 1;
    /**
     * Time of the last counted tap, compared against the next tap to decide whether the run of
     * taps continues (within 1000 ms) or resets.
     */
    long lastPressedTime = 0;
    /**
     * Default update endpoint; checkVersion expects it to return JSON with the fields new_version
     * and apk_file_url.
     */
    private String mUpdateUrl = "https://raw.githubusercontent.com/example-user/example-repo/master/json-m3.txt";

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Paints the fragment's root view; getView() is non-null here because it is the view just
        // created.
        getView().setBackgroundColor(getResources().getColor(R.color.whitesmoke));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
        // Must run before any findPreference call below, otherwise every lookup returns null and
        // the first listener assignment throws.
        addPreferencesFromResource(R.xml.preference_settings);
        // Each key must match a key in preference_settings, and the casts assume the XML declares
        // the matching Switch or List type, otherwise a ClassCastException is thrown here.
        prefBrightOnOff = (SwitchPreference) findPreference("bright_on_off");
        prefAutoCalibrateOnOff = (SwitchPreference) findPreference("auto_calibrate_on_off");
        prefAutoConnectWifiOnOff = (SwitchPreference) findPreference("auto_connect_wifi_on_off");
        prefUserModeList = (ListPreference) findPreference("user_mode_list");
        prefVolumeAlertList = (ListPreference) findPreference("volume_alert_list");
        prefAutoPoweroffList = (ListPreference) findPreference("auto_poweroff_list");
        prefThemeList = (ListPreference) findPreference("pref_theme_list");
        prefLanguageList = (ListPreference) findPreference("pref_language_list");
        prefPasswordManagement = findPreference("password_management");
        preUpgrade = findPreference("check_version");
        preHardware = findPreference("hardware_version");
        prePrivacyPolicy = findPreference("privacy_policy");

        // Runs only after every field is looked up, since it reads the wifi switch, the list
        // preferences and the upgrade entry; setting summaries directly does not go through the
        // change listener, so no handler fires at startup.
        loadStoredValue();

        //Bind view-init settings to sBindPreferenceSummaryToValueListener
        prefBrightOnOff.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefAutoCalibrateOnOff.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefAutoConnectWifiOnOff.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefUserModeList.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefVolumeAlertList.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefAutoPoweroffList.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefLanguageList.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

        // All eight switch and list preferences share one listener, which tells them apart by key;
        // a new key needs a branch in that listener as well.
        prefThemeList.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);
        prefPasswordManagement.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                // The "info" extra set to "admin" is passed for LoginActivity to read.
                intent.putExtra("info", "admin");
                startActivity(intent);
                return true;
            }
        });
        preUpgrade.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {
                checkVersion();
                return true;
            }
        });

        preHardware.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Taps are only counted while the auto-calibrate switch is disabled; once it is
                // unlocked, further taps do nothing.
                if(!prefAutoCalibrateOnOff.isEnabled()) {
                    // A count of 1 means a new run, so the reference time is set to now, which
                    // makes the check below count this tap.
                    if (versionrPressedTimes == 1) {
                        lastPressedTime = System.currentTimeMillis();
                    }
                    // Trace of a quick run: the first tap makes the count 2, the next two make it
                    // 3 and 4 (each shown in a toast), and the fourth makes it 5; a gap of 1000 ms
                    // or more resets the count to 1 without counting that tap.
                    if (System.currentTimeMillis() - lastPressedTime < 1000) {
                        lastPressedTime = System.currentTimeMillis();
                        versionrPressedTimes++;
                        if(versionrPressedTimes < 5) {
                            CustomToast.showToast(getActivity(), "   " + versionrPressedTimes + "   ", 1000);
                        }
                    } else {
                        versionrPressedTimes = 1;
                    }
                    // Checked after the increment so the fourth quick tap enables the switch in
                    // the same click.
                    if(versionrPressedTimes == 5) {
                        prefAutoCalibrateOnOff.setEnabled(true);
                        CustomToast.showToast(getActivity(), getActivity().getResources().getString(R.string.auto_calibration_unlocked) , 1000);
                    }
                    Log.i("CLICKED", "" + versionrPressedTimes);
                }
                return true;
            }
        });

        prePrivacyPolicy.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                getActivity().startActivity(new Intent(getActivity(), PrivacyActivity.class));
                return true;
            }
        });
    }

    public void loadStoredValue() {
        // Read here so the summary can name the last used network when auto-connect is already on;
        // with auto-connect off, the XML summary is left as is.
        String LastUsedWifi = OrmliteUtils.getSettingValueByName(getActivity(), "used_wifi");
        if(prefAutoConnectWifiOnOff.isChecked()) {
            prefAutoConnectWifiOnOff.setSummary(getResources().getString(R.string.last_used_signal) + " " + LastUsedWifi);
        }

        // findIndexOfValue gives -1 when the stored value is not among the entry values, and then
        // the summary is cleared to null rather than indexing out of range; the same guard is used
        // for each list below.
        int index = prefUserModeList.findIndexOfValue(prefUserModeList.getValue());
        prefUserModeList.setSummary(index >= 0 ? prefUserModeList.getEntries()[index] : null);

        index = prefVolumeAlertList.findIndexOfValue(prefVolumeAlertList.getValue());
        prefVolumeAlertList.setSummary(index >= 0 ? prefVolumeAlertList.getEntries()[index] : null);

        index = prefAutoPoweroffList.findIndexOfValue(prefAutoPoweroffList.getValue());
        prefAutoPoweroffList.setSummary(index >= 0 ? prefAutoPoweroffList.getEntries()[index] : null);

        index = prefLanguageList.findIndexOfValue(prefLanguageList.getValue());
        prefLanguageList.setSummary(index >= 0 ? prefLanguageList.getEntries()[index] : null);

        index = prefThemeList.findIndexOfValue(prefThemeList.getValue());
        prefThemeList.setSummary(index >= 0 ? prefThemeList.getEntries()[index] : null);

        try {
            String VerName = getActivity().getPackageManager().
                    getPackageInfo(getActivity().getPackageName(), 0).versionName;
            // Keeps only the text before the first colon so the version is never added twice; for
            // example a title "Version: 1.0" with versionName 2.1 becomes "Version: 2.1".
            String title = preUpgrade.getTitle().toString().split(":")[0];
            title += ": " + VerName;

            preUpgrade.setTitle(title);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * An instance field, initialised before any constructor body runs, so it is already set when
     * onCreate attaches it even though it is declared later.
     */
    private Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Switch preferences deliver a Boolean, giving "true" or "false"; list preferences
            // deliver the chosen entry value string.
            String stringValue = newValue.toString();

            if (preference instanceof SwitchPreference) {
                // Switches show the raw "true" or "false" as their summary; the wifi handler then
                // replaces it with the last used network when the switch is turned on.
                preference.setSummary(stringValue);
                if(preference.getKey().equals("bright_on_off")) {
                    handleBrightness(stringValue);
                } else if (preference.getKey().equals("auto_calibrate_on_off")) {
                    // Only turning the switch on opens calibration; turning it off does nothing
                    // more than update the summary.
                    if(stringValue.equals("true")) {
                        startActivity(new Intent(getActivity(), CalibrateActivity.class));
                    }
                } else if (preference.getKey().equals("auto_connect_wifi_on_off")) {
                    handleAutoConnectWifi(stringValue);
                }
            } else if(preference instanceof ListPreference) {
                if(preference.getKey().equals("user_mode_list")) {
                    handleUserMode(stringValue);
                } else if (preference.getKey().equals("volume_alert_list")) {
                    handleVolumeAlert(stringValue);
                } else if (preference.getKey().equals("auto_poweroff_list")) {
                    handleAutoPoweroff(stringValue);
                } else if (preference.getKey().equals("pref_language_list")) {
                    handleLanguage(stringValue, 1);
                } else if (preference.getKey().equals("pref_theme_list")) {
                    handleThemeColor(stringValue);
                }
            }

            // Returning true lets the preference save the new value; the handlers above run before
            // that save.
            return true;
        }
    };

    //Handle preference on/off (Brightness preference handler)
    private void handleBrightness(String stringValue) {
        Message mssg = new Message();
        // "true" stores "yes" and posts MESSAGE_BRIGHT_VISIBLE; anything else stores "no" and posts
        // MESSAGE_BRIGHT_INVISIBLE.
        if (stringValue.equals("true")) {
            mssg.what = Global.MESSAGE_BRIGHT_VISIBLE;
            OrmliteUtils.updateSettingsValue(getActivity(), "brightness", "yes");
        } else {
            mssg.what = Global.MESSAGE_BRIGHT_INVISIBLE;
            OrmliteUtils.updateSettingsValue(getActivity(), "brightness", "no");
        }
        EventBus.getDefault().post(mssg);
    }

    //Handle preference on/off (Auto Connect Wifi preference handler)
    private void handleAutoConnectWifi(String preStringValue) {
        Message mssg = Message.obtain();
        // "true" stores "yes" and posts MESSAGE_WIFI_AUTOCONNECT_YES; anything else stores "no" and
        // posts MESSAGE_WIFI_AUTOCONNECT_NO.
        if (preStringValue.equals("true")) {
            mssg.what = Global.MESSAGE_WIFI_AUTOCONNECT_YES;
            // Reread at toggle time so the summary shows the network stored most recently.
            String LastUsedWifi = OrmliteUtils.getSettingValueByName(getActivity(), "used_wifi");
            prefAutoConnectWifiOnOff.setSummary(getResources().getString(R.string.last_used_signal) + " " + LastUsedWifi);
            OrmliteUtils.updateSettingsValue(getActivity(), "wifi_auto_connect", "yes");
        } else {
            mssg.what = Global.MESSAGE_WIFI_AUTOCONNECT_NO;
            OrmliteUtils.updateSettingsValue(getActivity(), "wifi_auto_connect", "no");
        }
        EventBus.getDefault().post(mssg);
    }

    //User Mode preference handler
    private void handleUserMode(String stringValue) {
        int index = prefUserModeList.findIndexOfValue(stringValue);
        prefUserModeList.setSummary(index >= 0 ? prefUserModeList.getEntries()[index] : null);

        Message mssg = new Message();
        // If the index is neither 0 nor 1 (including -1 for an unknown value), cmd stays 0 and the
        // Message is posted with its what field left unset.
        int cmd = 0;
        if (index == 0) {//Expert Mode
            mssg.what = Global.MESSAGE_EXPERT_MODE;
            cmd = 30;
            OrmliteUtils.updateSettingsValue(getActivity(), "usermode", "expert");
        } else if (index == 1) {//Easy Mode
            mssg.what = Global.MESSAGE_EASY_MODE;
            cmd = 29;
            OrmliteUtils.updateSettingsValue(getActivity(), "usermode", "easy");
        }
        // The command goes to the device after the mode is stored, and the Message is posted after
        // the command is sent.
        TCPInstance.getInstance().send(cmd);
        EventBus.getDefault().post(mssg);
    }

    //Volume Alert preference handler
    private void handleVolumeAlert(String stringValue) {
        int index = prefVolumeAlertList.findIndexOfValue(stringValue);
        prefVolumeAlertList.setSummary(index >= 0 ? prefVolumeAlertList.getEntries()[index] : null);

        // Entry values "1" to "6" map to stored thresholds; any other value stores nothing, and
        // this handler sends no command and posts no Message.
        if (stringValue.equals("1")) {
            OrmliteUtils.updateSettingsValue(getActivity(), "alertthreshold", "off");
        } else if (stringValue.equals("2")) {
            OrmliteUtils.updateSettingsValue(getActivity(), "alertthreshold", "200ml");
        } else if (stringValue.equals("3")) {
            OrmliteUtils.updateSettingsValue(getActivity(), "alertthreshold", "250ml");
        } else if (stringValue.equals("4")) {
            OrmliteUtils.updateSettingsValue(getActivity(), "alertthreshold", "300ml");
        } else if (stringValue.equals("5")) {
            OrmliteUtils.updateSettingsValue(getActivity(), "alertthreshold", "350ml");
        } else if (stringValue.equals("6")) {
            OrmliteUtils.updateSettingsValue(getActivity(), "alertthreshold", "400ml");
        }
    }

    //Auto PowerOff preference handler
    private void handleAutoPoweroff(String stringValue) {
        int index = prefAutoPoweroffList.findIndexOfValue(stringValue);
        prefAutoPoweroffList.setSummary(index >= 0 ? prefAutoPoweroffList.getEntries()[index] : null);

        // Values "1" to "5" map to command codes 18 to 22 and to stored durations; any other value
        // sends 0.
        int cmd = 0;
        if (stringValue.equals("1")) {
            cmd = 18;
            OrmliteUtils.updateSettingsValue(getActivity(), "autopoweroff", "5min");
        }
        if (stringValue.equals("2")) {
            cmd = 19;
            OrmliteUtils.updateSettingsValue(getActivity(), "autopoweroff", "10min");
        }
        if (stringValue.equals("3")) {
            cmd = 20;
            OrmliteUtils.updateSettingsValue(getActivity(), "autopoweroff", "15min");
        }
        if (stringValue.equals("4")) {
            cmd = 21;
            OrmliteUtils.updateSettingsValue(getActivity(), "autopoweroff", "20min");
        }
        if (stringValue.equals("5")) {
            cmd = 22;
            OrmliteUtils.updateSettingsValue(getActivity(), "autopoweroff", "off");
        }
        TCPInstance.getInstance().send(cmd);
    }

    //Language preference handler
    private void handleLanguage(String stringValue, int i) {
        int index = prefLanguageList.findIndexOfValue(stringValue);
        prefLanguageList.setSummary(index >= 0 ? prefLanguageList.getEntries()[index] : null);

        // Only the listener calls this, always with i equal to 1, so the store and post below
        // always run.
        if (i == 1) {
            Message mssg = new Message();
            mssg.what = Global.MESSAGE_SET_LANGUAGE;
            // Any index outside 0 to 12, including -1, keeps the "english" default.
            String language = "english";

            if (index == 0) {//English
                language = "english";
            } else if (index == 1) {//Chinese
                language = "chinese";
            } else if (index == 2) {
                language = "chineseC";
            } else if (index == 3) {//French
                language = "french";
            } else if (index == 4) {//Danish
                language = "danish";
            } else if (index == 5) {//Finnish
                language = "finnish";
            } else if (index == 6) {//Portuguese
                language = "portuguese";
            } else if (index == 7) {//Swedish
                language = "swedish";
            } else if (index == 8) {//Spanish
                language = "spanish";
            } else if (index == 9) {//Dutch
                language = "dutch";
            } else if (index == 10) {//Norwegian
                language = "norwegian";
            } else if (index == 11) {//German
                language = "german";
            } else if (index == 12){//Italian
                language = "italian";
            }

            // The posted Message carries no data, so the chosen language is available only through
            // the stored "language" setting.
            OrmliteUtils.updateSettingsValue(getActivity(), "language", language);
            EventBus.getDefault().post(mssg);
        }
    }

    //Theme color preference handler
    private void handleThemeColor(String stringValue) {
        int index = prefThemeList.findIndexOfValue(stringValue);
        prefThemeList.setSummary(index >= 0 ? prefThemeList.getEntries()[index] : null);

        Message mssg = new Message();
        mssg.what = Global.MESSAGE_SET_THEME;

        // Only index 0 chooses "black"; every other index, including -1, gives "gray".
        String themeColor = "gray";
        if (index == 0) {
            themeColor = "black";
        }
        // The colour travels both in the Message bundle under "themeColor" and in the stored
        // "themecolor" setting.
        Bundle bundle = new Bundle();
        bundle.putString("themeColor", themeColor);
        mssg.setData(bundle);
        OrmliteUtils.updateSettingsValue(getActivity(), "themecolor", themeColor);
        EventBus.getDefault().post(mssg);
    }

    private void handleUpgrade() {
        // Called when the server's new_version equals this build's version name.
        CustomToast.showToast(getActivity(), getString(R.string.no_new_version_found), 2000);
    }

    /**
     * Asks the update server for its newest version. The same as this one: handleUpgrade(); another one: its APK is
     * downloaded to the cache and handed to the installer. The system property m3.update.url, where it is set, takes
     * the place of mUpdateUrl (tests and runs point it at this machine).
     */
    private void checkVersion() {
        final UpdateAppHttpUtil httpUtil = new UpdateAppHttpUtil();
        httpUtil.asyncGet(System.getProperty("m3.update.url", mUpdateUrl), new HashMap<String, String>(), new HttpManager.Callback() {
            @Override
            public void onResponse(String result) {
                JSONObject json = JSON.parseObject(result);
                // An exact string comparison, so any other value, older or newer, starts a
                // download.
                if (BuildConfig.VERSION_NAME.equals(json.getString("new_version"))) {
                    handleUpgrade();
                    return;
                }
                // Saves over any earlier update.apk in the app cache directory.
                httpUtil.download(json.getString("apk_file_url"), getActivity().getCacheDir().getPath(), "update.apk", new HttpManager.FileCallback() {
                    @Override
                    public void onProgress(float progress, long total) {
                    }

                    @Override
                    public void onBefore() {
                    }

                    @Override
                    public void onResponse(File file) {
                        // The authority is the package name plus ".fileprovider", and it must
                        // match a FileProvider declared for the app that exposes the cache
                        // directory.
                        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + ".fileprovider", file);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // Lets the installer activity read the content URI, since the file sits in
                        // this app's private cache.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        startActivity(intent);
                    }

                    @Override
                    public void onError(String error) {
                        // Download failures are shown to the user as a toast with the library's
                        // error text.
                        CustomToast.showToast(getActivity(), error, 2000);
                    }
                });
            }

            @Override
            public void onError(String error) {
                CustomToast.showToast(getActivity(), error, 2000);
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message mssg) {
        // Unchecks the switch when calibration closes; setChecked does not call the change
        // listener, so CalibrateActivity is not opened again.
        if (mssg.what == Global.MESSAGE_CALIBRATE_CLOSE) {
            prefAutoCalibrateOnOff.setChecked(false);
        } else if(mssg.what == Global.MESSAGE_PRE_SCANNING) {
            // Turns the user mode list off while a scan runs and back on when it finishes, so no
            // mode command is sent during a scan.
            prefUserModeList.setEnabled(false);
        } else if(mssg.what == Global.MESSAGE_SCAN_FINISHED) {
            prefUserModeList.setEnabled(true);
        }
    }

    @Override
    public void onDestroyView() {
        // Unchecks and saves the auto-calibrate switch whenever the view goes away, so the screen
        // always reopens with it off.
        prefAutoCalibrateOnOff.setChecked(false);
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        // Paired with the register in onCreate, so a rebuilt view still gets the events.
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }
}
