/*
 * Application entry point that sets up the HTTP clients and then starts the device links: a TCP
 * connection to a fixed address and port and a UDP receiver for power status.
 */
package cn.com.ixvorix.m3.app;

import android.app.Application;

import cn.com.ixvorix.m3.wifi.TCPInstance;
import cn.com.ixvorix.m3.wifi.UDPInstance;

import com.lzy.okgo.OkGo;
import com.zhy.http.okhttp.OkHttpUtils;

public class UILApplication extends Application {
    public static final boolean DEVELOPER_MODE = false;

    @Override
    public void onCreate() {
        super.onCreate();
        // The HTTP clients are initialized before the network links start.
        initXUpdate();

        // Any failure while opening the TCP or UDP link is only printed, so app startup continues
        // without that link.
        try {
            TCPInstance.getInstance()
                    .initializieTCP("192.168.0.8", 4800)
                    .start();
            UDPInstance.startUdpPowerReceive(4001);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initXUpdate() {
        // Request timeout is 20 * 1000 ms, which is 20 seconds.
        OkHttpUtils.getInstance()
                .init(this)
                .debug(true, "okHttp")
                .timeout(20 * 1000L);
        OkGo.getInstance().init(this);
    }
}
