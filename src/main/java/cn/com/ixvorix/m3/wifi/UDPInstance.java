package cn.com.ixvorix.m3.wifi;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import cn.com.ixvorix.m3.app.Global;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;

import org.greenrobot.eventbus.EventBus;

/**
 * Receives the probe's power datagrams: the first byte is the battery level in percent. Each one is posted as
 * what=5 (MESSAGE_POWER_STATUS) with the int "power".
 */
public class UDPInstance {
    private static Thread receiveThread;

    /**
     * Starts the receiver on port. A second call does nothing.
     */
    public static synchronized void startUdpPowerReceive(final int port) {
        if (receiveThread != null) {
            return;
        }
        receiveThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try (DatagramSocket socket = new DatagramSocket(port)) {
                    byte[] buffer = new byte[64];
                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                        socket.receive(packet);
                        if (packet.getLength() == 0) {
                            continue;
                        }
                        Message msg = new Message();
                        msg.what = Global.MESSAGE_POWER_STATUS;
                        Bundle bundle = new Bundle();
                        bundle.putInt("power", buffer[0] & 0xFF);
                        msg.setData(bundle);
                        EventBus.getDefault().post(msg);
                    }
                } catch (IOException e) {
                    Log.i("UDPInstance", "power receiver stopped: " + e);
                }
            }
        }, "UDPInstance");
        receiveThread.setDaemon(true);
        receiveThread.start();
    }
}
