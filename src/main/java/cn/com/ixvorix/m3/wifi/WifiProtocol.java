package cn.com.ixvorix.m3.wifi;

/**
 * The Wi-Fi protocol of the probe.
 * <p>
 * App to probe: each command is one byte. 13..17 gender, 18..22 auto power-off, 29/30 easy/expert mode,
 * 34 calibrate, 35/36 service codes, and the image acknowledgement below.
 * <p>
 * Probe to app: frames of [FRAME_START][type][payload length, 4 bytes big-endian][payload].
 */
public class WifiProtocol {
    public static final int FRAME_START = 0xAA;
    /**
     * Payload: one scan packet, as JNI.decodePackage reads it.
     */
    public static final int FRAME_SCAN = 1;
    /**
     * Payload: one calibration progress letter, A..L while it runs, then M (failed) or N (succeeded).
     */
    public static final int FRAME_PROGRESS = 2;

    /**
     * Image acknowledgements are 64 + picture number (64..79 for pictures 0..15), clear of every other command.
     */
    private static final int IMAGE_ACK_BASE = 64;

    public static int getProtocolImageNum(int picNum) {
        return IMAGE_ACK_BASE + picNum;
    }
}
