/*
 * Turns the device's Wi-Fi hotspot on and off by calling WifiManager methods looked up by name
 * through reflection. openAp first checks whether a hotspot with the same SSID and password is
 * already running and leaves it alone if so. Otherwise it turns client Wi-Fi off, builds a
 * configuration, stops any running hotspot, stores the configuration and starts the hotspot with
 * it. Each reflective helper catches any exception, prints it and returns false or null, so
 * failures never reach callers of openAp or closeAp.
 */
package cn.com.ixvorix.m3.export.wifi;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import java.lang.reflect.Method;

public class WifiApUtils {
    private WifiManager wifiManager;

    public WifiApUtils(Context context) {
        wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }


    /**
     * 判断是否打开Wifi
     */
    private boolean isWifiEnabled() {
        return wifiManager.isWifiEnabled();
    }

    /**
     * Returns false both when the hotspot is off and when the reflective lookup or call fails, so
     * a caller cannot tell the two apart.
     */
    public boolean isWifiApEnabled() {
        try {
            Method method = wifiManager.getClass().getMethod("isWifiApEnabled");
            method.setAccessible(true);
            return (boolean) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void test(){
        openAp("ixvorix", "");
    }

    /**
     * Matches only when the hotspot is on and the stored SSID and key equal the arguments exactly;
     * a missing configuration counts as no match, which makes openAp reconfigure.
     */
    private boolean isWifiApEnabled(String SSID, String PWD) {
        if (!isWifiApEnabled()) {
            return false;
        }
        WifiConfiguration config = getWifiApConfiguration();
        if (config == null) {
            return false;
        }
        String nowSSID = config.SSID;
        String nowPWD = config.preSharedKey;
        return SSID.equals(nowSSID) && PWD.equals(nowPWD);
    }

    private WifiConfiguration getWifiApConfiguration() {
        try {
            Method method = wifiManager.getClass().getMethod("getWifiApConfiguration");
            method.setAccessible(true);
            return (WifiConfiguration) method.invoke(wifiManager);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * An empty PWD yields an open network with KeyMgmt.NONE, as test() requests; any other value
     * yields WPA-PSK. The CCMP cipher and WPA protocol bits are set in both cases.
     */
    private WifiConfiguration createWifiApConfiguration(String SSID, String PWD) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = SSID;
        config.preSharedKey = PWD;
        if (PWD.equals("")) {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }
        config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
        config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
        config.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
        config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
        return config;
    }

    private boolean setWifiApConfiguration(WifiConfiguration config) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApConfiguration", WifiConfiguration.class);
            return (boolean) method.invoke(wifiManager, config);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
        try {
            Method method = wifiManager.getClass().getMethod("setWifiApEnabled", WifiConfiguration.class, boolean.class);
            return (boolean) method.invoke(wifiManager, config, enabled);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public void openAp(String SSID, String PWD) {
        if (isWifiApEnabled(SSID, PWD)) {
            return;
        }
        if (isWifiEnabled()) {
            wifiManager.setWifiEnabled(false);
        }
        WifiConfiguration config = createWifiApConfiguration(SSID, PWD);
        // A running hotspot is stopped before the new configuration is stored, so the restart
        // below comes up with it; the boolean results of these setters are not checked.
        if (isWifiApEnabled()) {
            setWifiApEnabled(config, false);
        }
        setWifiApConfiguration(config);
        setWifiApEnabled(config, true);
    }

    /**
     * The configuration only fills the argument of the reflective call; closeAp does not check
     * that the running hotspot matches SSID and PWD before stopping it.
     */
    public void closeAp(String SSID, String PWD) {
        WifiConfiguration config = createWifiApConfiguration(SSID, PWD);
        setWifiApEnabled(config, false);
    }
}
