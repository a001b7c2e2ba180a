package cn.com.ixvorix.m3.jni;

public class JNI {

    static {
        // Runs once, when the class is first used. If the library cannot be loaded, that first use
        // throws UnsatisfiedLinkError.
        System.loadLibrary("native-lib");
    }

    public static native int decodePackage(byte[] ppPackHead, byte[] ppPackStream1,
                                           int length, char[] points0X,
                                           char[] points0Y, byte[] ppLookupTable, char[] points1X,
                                           char[] points1Y, char[] left_middleX, char[] left_middleY);
}
