/*
 * Prints bladder scan reports on a Bluetooth printer through the static BluetoothManager owned by
 * WorkService. Two printReport overloads build a text header from either passed-in fields or a
 * patient stored in the database, plus a bitmap. Both hand these to the third overload, which
 * sends text, image and trailing blank lines on a worker thread. Each send first checks
 * WorkService.isConnected, so nothing is printed while no printer socket is connected.
 */
package cn.com.ixvorix.m3.bluetooth;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.ormlite.BladderInfoBean;
import cn.com.ixvorix.m3.ormlite.BladderInfoDAO;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.ormlite.PatientDAO;
import cn.com.ixvorix.m3.patientinfo.BladderImageInfo;
import cn.com.ixvorix.m3.utils.ImageProcessing;
import cn.com.ixvorix.m3.widget.CustomToast;

import com.printsdk.cmd.PrintCmd;

import java.util.List;

public class BTPrinter {

    /**
     * Expects imageInfo to hold at least one entry whose fringeData has at least two elements;
     * only the first entry is rendered, at 500x400 in the lime color.
     */
    public static void printReport(Context context, final String id, final String name, final String age, final String gender,
                                   final String datetime, final String volume, List<BladderImageInfo> imageInfo){
        String header = "Bladder Scanner Report" + "\r\n" +
                "ID:" + id + "\r\n" +
                "Name:" + name + "\r\n" +
                "Age:" + age + "\r\n" +
                "Gender:" + gender + "\r\n" +
                "Time:" + datetime + "\r\n" +
                "Volume:" + volume + "\r\n" + "\r\n";
        int color = context.getResources().getColor(R.color.lime);
        Bitmap bitmap = BladderBMP.createBladderExpertModeBitmap(imageInfo.get(0).imageData, 500, 400, imageInfo.get(0).fringeData[0], imageInfo.get(0).fringeData[1], color);
        printReport(context, header, bitmap);
    }

    /**
     * Looks up the patient by key and prints the image stored with the first bladder record linked
     * to it; if those bytes do not decode, BitmapFactory returns null and nothing is printed, not
     * even the header.
     */
    public static void printReport(final Context context, final int patientId){
        PatientDAO patientDAO = new PatientDAO(context);
        PatientBean patientBean = patientDAO.queryBykey(patientId);
        final String id = patientBean.getId();
        final String name = patientBean.getName();
        final String age = patientBean.getAge();
        final String gender = patientBean.getGender();
        final String datetime = patientBean.getDatetime();
        final String volume = patientBean.getVolume();
        String header = "Bladder Scanner Report" + "\r\n" +
                "ID:" + id + "\r\n" +
                "Name:" + name + "\r\n" +
                "Age:" + age + "\r\n" +
                "Gender:" + gender + "\r\n" +
                "Time:" + datetime + "\r\n" +
                "Volume:" + volume + "\r\n" + "\r\n";

        BladderInfoDAO bladderInfoDAO = new BladderInfoDAO(context);
        List<BladderInfoBean> bladderInfoBeans = bladderInfoDAO.queryByForeignKey(patientId);
        byte[] bmpData = bladderInfoBeans.get(0).getImageBytes();
        Bitmap bitmap = BitmapFactory.decodeByteArray(bmpData, 0, bmpData.length);
        if (bitmap != null){
            printReport(context, header, bitmap);
        }
    }

    /**
     * Sets the print mode, sends the string, then sends the clean command so the next job starts
     * from a known state.
     */
    public static void printText(final String text){
        if (WorkService.isConnected()) {
            WorkService.m_BluetoothManager.send(PrintCmd.SetReadZKmode(0));
            WorkService.m_BluetoothManager.send(PrintCmd.PrintString(text, 0));
            WorkService.m_BluetoothManager.send(PrintCmd.SetClean());
        }
    }

    /**
     * Scales the bitmap to 250x200, converts it to grayscale, then applies format_K_threshold to
     * the grayscale copy. The pixel array is read with a row stride of 250 to match that width.
     */
    public static void printImage(Bitmap bitmap){
        if (WorkService.isConnected()) {
            WorkService.m_BluetoothManager.send(PrintCmd.SetClean());
            int readyWidth = 250;
            int readyHeight = 200;
            Bitmap sourceBmp = ImageProcessing.resizeImage(bitmap, readyWidth, readyHeight);
            Bitmap readyBmp = ImageProcessing.toGrayscale(sourceBmp);
            ImageProcessing.format_K_threshold(readyBmp);
            int[] pixels = new int[readyWidth * readyHeight];
            readyBmp.getPixels(pixels, 0, readyWidth, 0, 0, readyWidth, readyHeight);
            // The 70-unit left margin applies only to the image and is reset to 0 so text that
            // follows is not indented.
            WorkService.m_BluetoothManager.send(PrintCmd.SetLeftmargin(70));
            WorkService.m_BluetoothManager.send(PrintCmd.PrintDiskImagefile(pixels, readyWidth, readyHeight));
            WorkService.m_BluetoothManager.send(PrintCmd.SetLeftmargin(0));
        }
    }

    /**
     * Runs on a new thread because of the 2-second sleep and the series of sends; the pause comes
     * after the header and before the image is sent.
     */
    public static void printReport(final Context context, final String text, final Bitmap bitmap){
        if (WorkService.isConnected()) {
            new Thread(new Runnable() {
                public void run() {
                    try {
                        printText(text);
                        if (bitmap != null){
                            Thread.sleep(2000);
                            printText("IMAGE1" + "\r\n");
                            printImage(bitmap);
                            printText("\r\n");
                        }
                        printText("\r\n\r\n\r\n");
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
        else {
            // The context is cast to Activity for the toast, so a non-Activity context fails here
            // when the printer is disconnected.
            CustomToast.showToast((Activity) context, context.getString(R.string.printer_disconnected), 2000L);
        }
    }
}
