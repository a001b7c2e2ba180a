/*
 * Callbacks through which the export code reports link state, received bytes, progress and errors.
 */
package cn.com.ixvorix.m3.export;

public interface TransferListener {

    void onConnected();

    void onDisconnected();

    void onReceive(byte[] buffer, int length);

    void onProgress(int current, int total);

    void onError(String error);
}
