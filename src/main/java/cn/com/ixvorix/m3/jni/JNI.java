/*
 * Loads the native library "native-lib" when the class is first used and exposes decodePackage, a
 * native call that takes a packet buffer plus output arrays and returns an int.
 */
package cn.com.ixvorix.m3.jni;

public class JNI {

    static {
        System.loadLibrary("native-lib");
    }

    public static native int decodePackage(byte[] packet, byte[] image,
                                           int length, char[] fringeY,
                                           char[] fringeX, byte[] imageSeq, char[] time,
                                           char[] bright, char[] volume, char[] note);
}
