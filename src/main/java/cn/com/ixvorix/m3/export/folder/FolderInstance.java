/*
 * Saves the patients queued in PatientsFragment.exportList to storage on a background thread, one
 * serialized JSON record per patient. Call init first to supply the Context used to draw the
 * projection image, and optionally setTransferListener. Then startCopy2Folder spawns the worker,
 * and stopCopy2Folder asks it to stop. For each patient the worker builds a JSON object of the
 * patient's fields and frame images, passes the bytes to SDOperator.save2 under the patient's
 * uuid, reports progress and removes the patient from exportList. The list therefore shrinks as
 * records are saved, and the patients left in it afterwards are the ones not yet saved.
 */
package cn.com.ixvorix.m3.export.folder;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import cn.com.ixvorix.m3.bmp.BladderBMP;
import cn.com.ixvorix.m3.export.TransferListener;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.ormlite.BladderInfoBean;
import cn.com.ixvorix.m3.ormlite.PatientBean;
import cn.com.ixvorix.m3.sdcard.SDOperator;
import cn.com.ixvorix.m3.utils.DataUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.Collection;
import java.util.Iterator;

public class FolderInstance {


    /**
     * Single shared instance; each public method returns it so calls can be chained.
     */
    private static final FolderInstance instance = new FolderInstance();
    private Context context;
    private TransferListener transferListener;


    private volatile boolean isInitialized = false;
    /**
     * The caller's thread sets this and the worker reads it before each patient, hence volatile.
     * Clearing it lets the patient in progress finish and stops the worker before the next one.
     */
    private volatile boolean isThreadRunning = true;


    private FolderInstance() {

    }

    public static FolderInstance getInstance() {
        return instance;
    }

    /**
     * Must run before startCopy2Folder, because the worker passes this context to BladderBMP
     * whenever a patient has twelve frames.
     */
    public FolderInstance init(Context context) {

        this.context = context;


        isInitialized = true;

        Log.i("FolderInstance", "init");

        return instance;
    }

    public FolderInstance setTransferListener(TransferListener listener) {

        this.transferListener = listener;

        Log.i("FolderInstance", "setTranferListener");

        return instance;
    }

    public FolderInstance stopCopy2Folder() {

        isThreadRunning = false;

        Log.i("FolderInstance", "stopCopy2Folder");
        return instance;
    }

    public FolderInstance startCopy2Folder() {

        // Set again here so a copy can start after an earlier stopCopy2Folder.
        isThreadRunning = true;


        new Thread(new Runnable() {

            @Override
            public void run() {

                byte[] dataContent;

                // total is taken once when the thread starts and is not re-read, because the list
                // shrinks as patients are removed.
                int total = PatientsFragment.exportList.size();
                Iterator<PatientBean> patientBeanIterator = PatientsFragment.exportList.iterator();

                int current = 0;
                // After a failure the inner loop breaks and this loop re-enters it. It then
                // continues with the next patient from the same iterator, and ends once every
                // patient was tried.
                while (patientBeanIterator.hasNext() && isThreadRunning) {

                    while (patientBeanIterator.hasNext() && isThreadRunning) {
                        try {
                            PatientBean patientBean = patientBeanIterator.next();

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("uuid", patientBean.getUuid());

                            jsonObject.put("equipment", "M3");

                            jsonObject.put("total", total + "");

                            // only counts as done once the patient has been saved
                            int next = current + 1;
                            // Example: with 3 queued patients the first record carries total "3"
                            // and current "1", and progress is reported as (1, 3).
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

                            // Middle and radius of the first and seventh frame feed the projection
                            // image. They stay 0 unless the patient has exactly twelve frames.
                            int middlePoint1 = 0;
                            int middlePoint7 = 0;

                            int radius1 = 0;
                            int radius7 = 0;

                            while (bladderInfoBeanIterator.hasNext()) {
                                BladderInfoBean bladderInfoBean = bladderInfoBeanIterator.next();
                                // Each frame image goes under its own key, image followed by its
                                // frame id, so records with any frame count still carry all of
                                // their images.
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
                                // The thirteenth image, a projection built from frames 1 and 7, is
                                // added once the twelfth frame has been put.
                                if (frames == 12) {
                                    Bitmap projectionImage =
                                            BladderBMP.createSavedProjectionBitmap(context,
                                                    middlePoint1, middlePoint7, radius1, radius7);
                                    //转换Bitmap为byte[]
                                    jsonObject.put("image13", DataUtils.bitmapToBytes(projectionImage));
                                }
                            }


                            // String.getBytes() encodes with the platform default charset.
                            dataContent = jsonObject.toJSONString().getBytes();

                            SDOperator.save2(patientBean.getUuid(), dataContent);

                            if (transferListener != null) {
                                transferListener.onProgress(next, total);
                            }

                            // current advances only after the save and the progress call have both
                            // returned, so it counts saved patients.
                            patientBeanIterator.remove();
                            current = next;

                        } catch (Exception e) {
                            // Any exception in this patient's work, including one thrown by
                            // onProgress, skips the removal above. That patient therefore stays in
                            // exportList.
                            if (transferListener != null) {
                                transferListener.onError("Folder Save Failed " + e.toString() + "\n");
                            }
                            break;
                        }

                    }
                }

            }
        }).start();

        return instance;
    }

}
