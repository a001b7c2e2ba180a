package cn.com.ixvorix.m3;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.net.wifi.WifiManager;

import cn.com.ixvorix.m3.export.wifi.WifiApUtils;

import org.junit.Test;

/**
 * Opening the access point turns client Wi-Fi off first; the hidden access-point calls fail quietly here.
 */
public class WifiApTest extends AppTestCase {

    @Test
    public void openingTheAccessPointTurnsWifiOff() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiApUtils ap = new WifiApUtils(app);
        ap.openAp("ixvorix", "");
        assertFalse(wifi.isWifiEnabled());
    }
}
