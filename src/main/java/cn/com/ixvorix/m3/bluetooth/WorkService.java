/*
 * Background service that owns the Bluetooth printer connection, with its state kept in static
 * fields so BTPrinter can send through it. A MESSAGE_CONNECT_PRINTER event carrying a MAC closes
 * any current link and starts a thread that enables the adapter, waits for it, connects and
 * announces success. A timer posts the connected or disconnected status every second.
 * shutdownClient and shutdownClientAsync interrupt a pending connect and close the link.
 */
package cn.com.ixvorix.m3.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import cn.com.ixvorix.m3.app.Global;

import com.printsdk.bluetoothsdk.BluetoothManager;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WorkService extends Service {
    /**
     * Static so the static shutdown methods can reach the pending connect thread; null when no
     * connect is in progress.
     */
    private static clientThread clientConnectThread = null;
    /**
     * Shared with BTPrinter, which sends print commands through this instance.
     */
    public static BluetoothManager m_BluetoothManager = new BluetoothManager();
    private static BluetoothAdapter mBtAdapter = BluetoothAdapter
            .getDefaultAdapter();

    private static String address; //蓝牙mac
    /**
     * Read by isConnected and by the status timer to decide connected versus disconnected.
     */
    private static BluetoothSocket btSocket = null;

    private Timer printerStatusTimer = new Timer();

    public WorkService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service registers with EventBus before the status timer starts posting.
        EventBus.getDefault().register(this);
        startStatusTimer();
        Log.i("Service", "onCreate");
    }

    @Override
    public void onDestroy() {
        // Unregistering and cancelling the timer stop further events before the link is closed.
        EventBus.getDefault().unregister(this);
        printerStatusTimer.cancel();
        shutdownClient();
        super.onDestroy();
    }

    /**
     * Delivered on a background thread, so the shutdown and thread start here do not block the
     * poster.
     */
    @Subscribe(threadMode = ThreadMode.BACKGROUND)
    public void onEvent(Message message){
        if (message.what == Global.MESSAGE_CONNECT_PRINTER){
            address = message.getData().getString("BTMAC");
            Log.i("WorkService", "onEvent-" + address);
            // The literal string "null" marks no selected printer and leaves the current
            // connection untouched.
            if (!address.equals("null")) {
                // Any earlier connect attempt and socket are closed first, so only one connect
                // thread is live at a time.
                shutdownClient();
                m_BluetoothManager.setServerAddress(address);
                clientConnectThread = new clientThread(); //建立蓝牙打印机连接
                clientConnectThread.start();
            }
        }
    }

    private class clientThread extends Thread {
        @Override
        public void run() {
            try {
                Log.i("WorkService", "clientThread");
                startBluetooth();
                // wait until the bluetooth adapter is enabled; shutdownClient's interrupt ends the wait
                while (!mBtAdapter.isEnabled()) {
                    // startBluetooth's result is not checked; this loop is what holds the thread
                    // until the adapter is on.
                    Thread.sleep(100);
                }
                // The success event is posted only when a socket is returned and the manager
                // reports it connected; other outcomes are left to the status timer.
                btSocket = m_BluetoothManager.connectServer();
                if (btSocket != null && m_BluetoothManager.isConnected()){
                    Message message = new Message();
                    message.what = Global.MESSAGE_PRINTER_CONNECTTED;
                    Bundle bundle = new Bundle();
                    bundle.putString("LINKED_MAC", address);
                    message.setData(bundle);
                    EventBus.getDefault().post(message);
                }
            } catch (Exception e) {
                Log.e("printer connect error:", "", e);
            }

        }
    }

    /**
     * Returns true if the adapter is already on or the enable request was accepted, and false if
     * there is no adapter or enable() refused.
     */
    public boolean startBluetooth() {
        Log.i("WorkService", "startBluetooth");
        if (mBtAdapter != null) {
            if (!mBtAdapter.isEnabled()) {
                // Bluetooth is not enabled
                if (mBtAdapter.enable()) {
                    return true;
                } else {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    public void stopBluetooth() {
        Log.i("WorkService", "stopBluetooth");
        if (mBtAdapter.isEnabled()) {
            mBtAdapter.disable();
        }
    }

    /**
     * Runs from now and then every 1000 ms for the life of the service, so subscribers get a
     * status event each second whether or not it changed.
     */
    public void startStatusTimer(){
        printerStatusTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                Message message;
                // Checks the socket directly rather than the manager, so the status reflects the
                // last socket from connectServer.
                if (btSocket != null && btSocket.isConnected()){
                    message = new Message();
                    message.what = Global.MESSAGE_PRINTER_CONNECTTED;
                    Bundle bundle = new Bundle();
                    bundle.putString("LINKED_MAC", address);
                    message.setData(bundle);
                }
                else {
                    message = new Message();
                    message.what = Global.MESSAGE_PRINTER_DISCONNECTTED;
                }
                EventBus.getDefault().post(message);
            }
        }, new Date(), 1000);
    }

    //断开打印机连接(同步)
    public static void shutdownClient() {
        // Blocks the caller until the manager finishes closing the link.
        Log.i("WorkService", "shutdownClient");
        if (clientConnectThread != null) {
            clientConnectThread.interrupt();
            clientConnectThread = null;
        }

        m_BluetoothManager.shutdownClient();
    }

    //断开打印机连接(异步)
    public static void shutdownClientAsync(){
        // Same steps as shutdownClient, run on a new thread so the caller does not wait for the
        // close.
        new Thread(){
            public void run() {
                if (clientConnectThread != null) {
                    clientConnectThread.interrupt();
                    clientConnectThread = null;
                }

                m_BluetoothManager.shutdownClient();
            }
        }.start();
    }

    /**
     * BTPrinter calls this before every send; false until a connect thread has stored a connected
     * socket.
     */
    public static boolean isConnected(){
        return btSocket != null && btSocket.isConnected();
    }
}
