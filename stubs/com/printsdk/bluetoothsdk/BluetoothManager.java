package com.printsdk.bluetoothsdk;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the printer SDK's BluetoothManager (com.printsdk, not served by any registry here): one serial-port
 * (SPP) link to a Bluetooth printer, on Android's Bluetooth API.
 */
public class BluetoothManager {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private String serverAddress;
    private BluetoothSocket socket;

    public void setServerAddress(String address) {
        serverAddress = address;
    }

    /**
     * Connects to the printer at the address set before. Returns the socket, or null when the connection failed.
     */
    public synchronized BluetoothSocket connectServer() {
        try {
            BluetoothSocket newSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(serverAddress)
                    .createRfcommSocketToServiceRecord(SPP_UUID);
            newSocket.connect();
            socket = newSocket;
            return socket;
        } catch (IOException | IllegalArgumentException e) {
            Log.i("BluetoothManager", "connect " + serverAddress + " failed: " + e);
            return null;
        }
    }

    public synchronized boolean isConnected() {
        return socket != null && socket.isConnected();
    }

    /**
     * Writes data to the printer. Returns false when there is no link or the write failed.
     */
    public synchronized boolean send(byte[] data) {
        if (!isConnected()) {
            return false;
        }
        try {
            socket.getOutputStream().write(data);
            return true;
        } catch (IOException e) {
            Log.i("BluetoothManager", "send failed: " + e);
            return false;
        }
    }

    public synchronized void shutdownClient() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.i("BluetoothManager", "close failed: " + e);
            }
            socket = null;
        }
    }
}
