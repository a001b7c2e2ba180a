/*
 * Sizes shared by the USB accessory code: a timeout and the read buffer length.
 */
package cn.com.ixvorix.m3.export.usb;

public class Constants {


    public static final int USB_TIMEOUT_IN_MS = 100;
    public static final int BUFFER_SIZE_IN_BYTES = 256;

}
