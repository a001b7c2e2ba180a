/*
 * Holds shared integer codes: three scan modes and the what values used on Message objects passed
 * between components over EventBus. WorkService reacts to MESSAGE_CONNECT_PRINTER, reading the MAC
 * from the "BTMAC" bundle key. It posts MESSAGE_PRINTER_CONNECTTED with "LINKED_MAC", or
 * MESSAGE_PRINTER_DISCONNECTTED.
 */
package cn.com.ixvorix.m3.app;

public class Global {
    /**
     * Mode values 0 to 2 overlap numerically with the message codes, for example EXPERT_MODE and
     * MESSAGE_PROBE_OFFLINE are both 1, so the two groups belong in separate fields.
     */
    public static final int EASY_MODE = 0;
    public static final int EXPERT_MODE = 1;
    public static final int INTELLIGENT_MODE = 2;

    /**
     * Message codes run from 1 to 29 with no duplicates; a new code needs an unused value so
     * subscribers that switch on what stay unambiguous.
     */
    public static final int MESSAGE_PROBE_OFFLINE = 1;
    public static final int MESSAGE_PROBE_ONLINE = 2;
    public static final int MESSAGE_IMAGE_DATA = 3;
    public static final int MESSAGE_REAL_FPS = 4;
    public static final int MESSAGE_POWER_STATUS = 5;
    public static final int MESSAGE_EXPERT_MODE = 6;
    public static final int MESSAGE_EASY_MODE = 7;
    public static final int MESSAGE_INTELLIGENT_MODE = 8;
    public static final int MESSAGE_BRIGHT_VISIBLE = 9;
    public static final int MESSAGE_BRIGHT_INVISIBLE = 10;
    public static final int MESSAGE_SET_LANGUAGE = 11;
    public static final int MESSAGE_GENDER_MALE = 12;
    public static final int MESSAGE_GENDER_FEMALE = 13;
    public static final int MESSAGE_GENDER_CHILD = 14;
    public static final int MESSAGE_GENDER_FEMALEH = 15;
    public static final int MESSAGE_GENDER_PHANTOM = 16;
    public static final int MESSAGE_PROBE_RECONNECT = 17;
    public static final int MESSAGE_SET_THEME = 18;
    public static final int MESSAGE_BT_MAC = 19;
    public static final int MESSAGE_PRINTER_CONNECTTED = 20;
    public static final int MESSAGE_PRINTER_DISCONNECTTED = 21;
    public static final int MESSAGE_CONNECT_PRINTER = 22;
    public static final int MESSAGE_CALIBRATE_PROGRESS = 23;
    public static final int MESSAGE_CALIBRATE_CLOSE = 24;
    public static final int MESSAGE_WIFI_AUTOCONNECT_YES = 25;
    public static final int MESSAGE_WIFI_AUTOCONNECT_NO = 26;
    public static final int MESSAGE_PRIVACY_ACCEPTED_YES = 27;
    public static final int MESSAGE_PRE_SCANNING = 28;
    public static final int MESSAGE_SCAN_FINISHED = 29;
}
