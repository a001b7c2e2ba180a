/*
 * Exchanges data with a USB accessory. It finds and opens the accessory, streams incoming bytes to
 * a listener, and sends the patients queued in PatientsFragment.exportList as length-prefixed JSON
 * records. init registers a broadcast receiver and starts a handler that polls once a second. Each
 * poll either requests permission or, once permission is held, opens the accessory's descriptor as
 * an input and an output stream. The poll, the receive thread and the send loop all read the
 * shared flag isPermissionGranted, and closeAccessory clears it when the link drops or I/O fails.
 * startUsbTransfer sends on its own thread and removes each patient from exportList after its
 * write succeeds.
 */
package cn.com.ixvorix.m3.export.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.export.TransferListener;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.ormlite.BladderInfoBean;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.utils.DataUtils;

import com.alibaba.fastjson.JSONObject;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.Iterator;

public class USBServerInstance {

    private static final USBServerInstance instance = new USBServerInstance();
    private Context context;
    private PendingIntent permissionIntent;

    private UsbManager usbManager;
    private UsbAccessory accessory;
    private ParcelFileDescriptor fileDescriptor;

    private FileInputStream inStream;
    private FileOutputStream outStream;

    private Handler pollHandler;

    private TransferListener transferListener;

    private IntentFilter filter;
    /**
     * Action of the broadcast that carries the permission result back through permissionIntent.
     */
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    private final String ACTION_USB_STATE = "android.hardware.usb.action.USB_STATE";

    /**
     * Guards init so the receiver and poll handler are created once. closeAccessory resets it on
     * some devices to rebuild them.
     */
    private volatile boolean isInitialized = false;
    /**
     * True from the poll tick that finds permission until a denial, an unplug or closeAccessory.
     * The poll, the receive thread and the send loop all read it.
     */
    private volatile boolean isPermissionGranted = false;
    /**
     * Cleared by stopUsbTrasfer. Only the send loop reads it, checking before each patient.
     */
    private volatile boolean isThreadRunning = true;


    private USBServerInstance() {

    }

    public static USBServerInstance getInstance() {
        return instance;
    }

    /**
     * Later calls do nothing while isInitialized stays true, so their context is ignored.
     */
    public USBServerInstance init(Context context) {

        if (!isInitialized) {
            this.context = context;

            permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);

            filter = new IntentFilter();

            filter.addAction(ACTION_USB_PERMISSION);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_ACCESSORY_DETACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

            //when usb unplug receive ACTION_USB_STATE value false
            filter.addAction(ACTION_USB_STATE);

            this.context.registerReceiver(usbReceiver, filter);
            // Created without a Looper argument, so it runs on the looper of the thread that calls
            // init. Each message schedules the next, giving a one-second poll that lasts until its
            // messages are removed.
            pollHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {

                    pollHandler.sendEmptyMessageDelayed(0, 1000);
                    if (!isPermissionGranted) {
                        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        if (usbManager.getAccessoryList() != null) {
                            // Only the first listed accessory is used.
                            accessory = usbManager.getAccessoryList()[0];
                            if (accessory != null) {
                                // Without permission the request is sent and this tick ends. A
                                // grant is noticed later by hasPermission on a following tick, not
                                // by the receiver.
                                if (!usbManager.hasPermission(accessory)) {
                                    Log.i("USBInstance", "request permission");
                                    usbManager.requestPermission(accessory, permissionIntent);
                                } else {
                                    Log.i("USBInstance", "connected accessory");
                                    isPermissionGranted = true;
                                    openAccessory(accessory);
                                }
                            }
                        }
                    } else {
                        // While connected, this fires on every tick, about once a second, so a
                        // listener sees it many times for one connection.
                        if (transferListener != null) {
                            transferListener.onConnected();
                        }
                    }
                }
            };
            pollHandler.sendEmptyMessageDelayed(0, 1000);
            isInitialized = true;
            Log.i("USBInstance", "isInitialized");
        }
        return instance;
    }


    BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // Locks the receiver object itself, a different monitor from the one closeAccessory
            // takes.
            synchronized (this) {
                if (ACTION_USB_PERMISSION.equals(action)) {
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (!permission) {
                        isPermissionGranted = false;
                        Log.d("USB_RECEIVER", "permission denied for accessory " + accessory);
                    }
                } else if (ACTION_USB_STATE.equals(action)) {
                    boolean connected = intent.getBooleanExtra("connected", false);
                    // An unplug clears the flag, which ends the receive loop and holds the send
                    // loop. It also releases the streams when an accessory was found.
                    if (!connected) {
                        isPermissionGranted = false;
                        if(accessory!=null){
                            closeAccessory();
                        }
                        Log.d("USB_RECEIVER", "ACTION_USB_STATE UNPLUGED");
                    }
                }
            }
        }
    };


    public USBServerInstance setTransferListener(TransferListener listener) {

        this.transferListener = listener;

        Log.i("USBInstance", "setAccessoryListener null");

        return instance;
    }

    private void openAccessory(UsbAccessory accessory) {

        Log.i("USBInstance", "accessory not null");

        // A null result leaves the streams unset and only reports an error; the poll does not
        // retry because the flag is already true.
        fileDescriptor = usbManager.openAccessory(accessory);

        if (fileDescriptor != null) {
            FileDescriptor fd = fileDescriptor.getFileDescriptor();
            // Both streams wrap the same descriptor, so reads and writes share one accessory
            // connection.
            inStream = new FileInputStream(fd);
            outStream = new FileOutputStream(fd);

            //once we have file IO, we can start the USB receiving thread
            startUsbReceive();
        } else {
            if (transferListener != null)
                transferListener.onError("could not openAccessory");
            Log.i("USBInstance", "could not openAccessory");
        }

    }

    private void closeAccessory() {
        // Locks this instance, so calls from the receive thread, the send thread and the receiver
        // close one after another.
        synchronized (this) {

            isPermissionGranted = false;

            try {
                // Only the descriptor is checked, because openAccessory creates the streams
                // together with it.
                if (fileDescriptor != null) {
                    inStream.close();
                    outStream.close();
                    fileDescriptor.close();
                }

            } catch (IOException e) {

            } finally {
                inStream = null;
                outStream = null;
                fileDescriptor = null;
                if (transferListener != null) {
                    transferListener.onDisconnected();
                }
            }

            // On devices whose brand is huawei the whole setup is torn down and rebuilt: the poll
            // is stopped, the receiver unregistered and isInitialized reset so init runs in full
            // again.
            if (Build.BRAND.toLowerCase().equals("huawei")) {
                if (pollHandler != null) {
                    pollHandler.removeCallbacksAndMessages(null);
                }

                pollHandler = null;

                Runtime.getRuntime().gc();

                context.unregisterReceiver(usbReceiver);

                //reset initial status
                isInitialized = false;

                // init registers the receiver again and creates a new poll handler, which then
                // waits for the accessory to reappear.
                init(context.getApplicationContext());
            }


            Log.i("USBInstance", "closeAccessory");
        }
    }

    /**
     * Only the send loop reads this flag; the receive thread keeps running.
     */
    public USBServerInstance stopUsbTrasfer() {

        isThreadRunning = false;

        Log.i("USBInstance", "stopUsbReceveAndTrasfer");
        return instance;
    }


    private void startUsbReceive() {
        new Thread(new Runnable() {
            public void run() {
                // One buffer is reused for every read, so the bytes passed to onReceive are valid
                // only until it returns. length says how many of them are filled.
                byte[] buffer = new byte[Constants.BUFFER_SIZE_IN_BYTES];
                while (isPermissionGranted) {
                    try {
                        // read blocks until data arrives. It returns -1 at end of stream, which
                        // ends the inner loop, and the outer loop then reads again while
                        // permission holds.
                        int len = inStream.read(buffer);
                        while (inStream != null && len > 0) {

                            if (transferListener != null) {
                                transferListener.onReceive(buffer, len);
                            }

                            len = inStream.read(buffer);

                            Log.i("ThreadRecive", "reciving");
                        }
                    } catch (Exception e) {
                        if (transferListener != null) {
                            transferListener.onError("USB Receive Failed " + e.toString() + "\n");
                        }

                        closeAccessory();
                        Log.i("Exception Rcv", "" + e.getMessage());
                    }

                }
            }
        }).start();
    }

    /**
     * Starts the sender thread. It sends nothing while isPermissionGranted is false and keeps
     * checking until every queued patient is sent or stopUsbTrasfer is called.
     */
    public USBServerInstance startUsbTransfer() {

        isThreadRunning = true;


        new Thread(new Runnable() {

            @Override
            public void run() {

                byte[] lenArray = new byte[4];
                byte[] dataContent;
                int dataLen = 0;

                // An empty exportList gives total 0, so the outer loop never runs.
                int total = PatientsFragment.exportList.size();
                Iterator<PatientBean> patientBeanIterator = PatientsFragment.exportList.iterator();

                int current = 0;
                // current counts the patients written. While permission is missing the inner loop
                // is skipped, and this loop repeats without pausing until the accessory is open
                // again or the transfer is stopped.
                while (current != total && isThreadRunning) {

                    while (patientBeanIterator.hasNext() && isThreadRunning && isPermissionGranted) {
                        try {
                        PatientBean patientBean = patientBeanIterator.next();

                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("uuid", patientBean.getUuid());

                        jsonObject.put("equipment", "M3");

                        jsonObject.put("total", total + "");

                        // only counts as done once the patient has been sent
                        int next = current + 1;
                        jsonObject.put("current", next + "");

                        jsonObject.put("id", patientBean.getId());
                        jsonObject.put("name", patientBean.getName());
                        jsonObject.put("age", patientBean.getAge());
                        jsonObject.put("gender", patientBean.getGender());
                        jsonObject.put("volume", patientBean.getVolume());
                        jsonObject.put("datetime", patientBean.getDatetime());


                        Collection<BladderInfoBean> bladderInfoBeans = patientBean.getBladerFringes();
                        Iterator<BladderInfoBean> bladderInfoBeanIterator = bladderInfoBeans.iterator();

                        int totalFrames = bladderInfoBeans.size();
                        int frames = 0;

                        int middlePoint1 = 0;
                        int middlePoint7 = 0;

                        int radius1 = 0;
                        int radius7 = 0;

                        while (bladderInfoBeanIterator.hasNext()) {
                            BladderInfoBean bladderInfoBean = bladderInfoBeanIterator.next();
                            // Frame images go under image plus frame id. In a twelve-frame set,
                            // frames 1 and 7 also supply the centre and radius for the image13
                            // projection.
                            jsonObject.put("image" + bladderInfoBean.getFrameid(), bladderInfoBean.getImageBytes());

                            frames++;
                            if (totalFrames == 12) {
                                if (frames == 1) {
                                    middlePoint1 = bladderInfoBean.getMiddle();
                                    radius1 = bladderInfoBean.getRadius();
                                }
                            }
                            if (totalFrames == 12) {
                                if (frames == 7) {
                                    middlePoint7 = bladderInfoBean.getMiddle();
                                    radius7 = bladderInfoBean.getRadius();
                                }
                            }
                            if (frames == 12) {
                                Bitmap projectionImage =
                                        BladderBMP.createSavedProjectionBitmap(context,
                                                middlePoint1, middlePoint7, radius1, radius7);
                                //转换Bitmap为byte[]
                                jsonObject.put("image13", DataUtils.bitmapToBytes(projectionImage));
                            }
                        }


                        dataContent = jsonObject.toJSONString().getBytes();

                        // Example: 1000 JSON bytes give dataLen 1004 = 0x000003EC, written as 00
                        // 00 03 EC before the payload.
                        dataLen = dataContent.length;
                        dataLen = dataLen + 4;
                        Log.i("DataLen", "" + dataLen);
                        // big-endian length header, counting the 4 header bytes
                        lenArray[0] = (byte) (dataLen >> 24);
                        lenArray[1] = (byte) (dataLen >> 16);
                        lenArray[2] = (byte) (dataLen >> 8);
                        lenArray[3] = (byte) (dataLen >> 0);
                        outStream.write(lenArray);
                        outStream.write(dataContent);
                        if (transferListener != null) {
                            transferListener.onProgress(next, total);
                        }
                        Log.i("ThreadSend", "sending");

                            // Removed only after a successful write, so the patient of a failed
                            // send stays in exportList and is sent again once the accessory is back.
                            patientBeanIterator.remove();
                            current = next;

                        } catch (Exception e) {
                            if (transferListener != null) {
                                transferListener.onError("USB Send Failed " + e.toString() + "\n");
                            }

                            // closeAccessory clears isPermissionGranted, so the inner loop does
                            // not resume until the poll reopens the accessory.
                            closeAccessory();
                            Log.i("Exception Snd", "" + e.getMessage());
                            // A fresh iterator starts again from the list, which now holds only
                            // unsent patients, including the one that failed.
                            patientBeanIterator = PatientsFragment.exportList.iterator();
                            break;
                        }

                    }
                }

            }
        }).start();

        return instance;
    }


}
