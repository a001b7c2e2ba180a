/*
 * Export screen that runs a transfer either over Wi-Fi through ClientInstance or into a folder
 * through FolderInstance, showing progress against PatientsFragment.exportList. onCreate builds
 * the views, starts the Wi-Fi transfer with one shared TransferListener and tags the state icon
 * "WIFI". Tapping the icon swaps between the two transports, and the icon's tag records which one
 * is active, so every callback reads it. Callbacks that touch views post that work with
 * runOnUiThread. onDestroy stops both transports and, if auto-connect was "yes", posts the message
 * that restores it.
 */
package cn.com.ixvorix.m3.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.export.TransferListener;
import cn.com.ixvorix.m3.export.folder.FolderInstance;
import cn.com.ixvorix.m3.export.wifi.ClientInstance;
import cn.com.ixvorix.m3.fragment.PatientsFragment;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.utils.Equipment;
import cn.com.ixvorix.m3.widget.CustomToast;

import org.greenrobot.eventbus.EventBus;

public class UploadActivity extends AppCompatActivity {

    TextView tvExit;
    TextView tvProgress;
    ImageView imageViewTransferState;
    Button btnWifiSettings;
    /**
     * Shared by both transports. The field is assigned later in onCreate, but the icon click
     * handler reads it only when tapped, so it gets the built listener.
     */
    TransferListener tranferListener;
    /**
     * Holds the wifi_auto_connect value captured in onCreate. onDestroy checks this copy, not the
     * current setting.
     */
    String autoConect;

    /**
     * Asks for read and write storage together under request code 1, which
     * onRequestPermissionsResult matches. Nothing is requested if write access is already granted.
     */
    public static void requestSDAccessPermession(Activity context) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(
                    context,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
        }
    }

    @Override

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An interrupted permission request delivers empty results
        if (grantResults.length == 0) {
            return;
        }
        Log.i("requestCode", requestCode + " " + grantResults[0]);

        // Only the first result is checked, which is the read permission in the order requested. A
        // refusal shows a 3000 ms toast and changes nothing else.
        if (requestCode == 1) {
            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                CustomToast.showToast(this, getString(R.string.no_permission_to_read_or_write_SD_card), 3000L);

            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.setAppLanguage(this);

        super.onCreate(savedInstanceState);
        if (!Equipment.isTablet(this)) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
            }
        } else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
            }
        }

        setContentView(R.layout.activity_upload);
        tvExit = findViewById(R.id.tv_exit_export);
        tvProgress = findViewById(R.id.tv_progress);
        imageViewTransferState = findViewById(R.id.imageview_transfer_state);
        btnWifiSettings = findViewById(R.id.btn_wifi_settings);
        // Opens the system Wi-Fi settings screen on top of this one.
        btnWifiSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        tvExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // With auto-connect "yes", MESSAGE_WIFI_AUTOCONNECT_NO is posted on entry and
        // MESSAGE_WIFI_AUTOCONNECT_YES in onDestroy, so the pair brackets this screen's lifetime.
        // onDestroy reads this field, so it must be set here.
        autoConect = OrmliteUtils.getSettingValueByName(this, "wifi_auto_connect");
        if (autoConect.equals("yes")) {
            Message message = new Message();
            message.what = Global.MESSAGE_WIFI_AUTOCONNECT_NO;
            EventBus.getDefault().post(message);
        }
        imageViewTransferState.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The counter is reset before switching: it shows "Finished" for an empty export
                // list, otherwise 0/N, so five entries give 0/5.
                if (PatientsFragment.exportList.size() == 0) {
                    tvProgress.setText("Finished");
                } else {
                    tvProgress.setText("0" + "/" + PatientsFragment.exportList.size());
                }

                // The tag acts as the mode flag. Going from WIFI, the Wi-Fi transfer stops before
                // the folder copy starts, and storage permission is requested after the copy has
                // started. Going from FOLDER, the copy stops before the Wi-Fi transfer restarts.
                // The icon and tag change together so that later callbacks choose icons for the
                // new mode.
                if (imageViewTransferState.getTag().equals("WIFI")) {
                    ClientInstance.getInstance().stopAPTrasfer();
                    FolderInstance.getInstance().init(UploadActivity.this).setTransferListener(tranferListener).startCopy2Folder();
                    imageViewTransferState.setBackgroundResource(R.drawable.ic_folder);
                    imageViewTransferState.setTag("FOLDER");
                    requestSDAccessPermession(UploadActivity.this);
                } else if (imageViewTransferState.getTag().equals("FOLDER")) {
                    FolderInstance.getInstance().stopCopy2Folder();
                    ClientInstance.getInstance().startApTransfer();
                    imageViewTransferState.setBackgroundResource(R.drawable.ic_wifi_disconnected);
                    imageViewTransferState.setTag("WIFI");
                }

            }
        });

        tranferListener = new TransferListener() {
            @Override
            public void onReceive(byte[] data, int len) {
                // Received bytes are only logged, decoded with the platform default charset over
                // the first len bytes.
                Log.i("USB", "onReceive: " + new String(data, 0, len));
            }

            @Override
            public void onError(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On error the Wi-Fi icon falls back to disconnected. In folder mode the
                        // folder icon is kept, just as onConnected and onDisconnected keep it.
                        if (imageViewTransferState.getTag().equals("WIFI")) {
                            Log.i("WIFI", "onError: " + msg);
                            imageViewTransferState.setBackgroundResource(R.drawable.ic_wifi_disconnected);
                        } else if (imageViewTransferState.getTag().equals("FOLDER")) {
                            Log.i("FOLDER", "onError: " + msg);
                            imageViewTransferState.setBackgroundResource(R.drawable.ic_folder);
                        }

                    }
                });
            }

            @Override
            public void onConnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageViewTransferState.getTag().equals("WIFI")) {
                            Log.i("WIFI", "onConnected ");
                            imageViewTransferState.setBackgroundResource(R.drawable.ic_wifi_connected);
                        } else if (imageViewTransferState.getTag().equals("FOLDER")) {
                            Log.i("FOLDER", "onConnected ");
                            imageViewTransferState.setBackgroundResource(R.drawable.ic_folder);
                        }

                    }
                });
            }

            @Override
            public void onDisconnected() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (imageViewTransferState.getTag().equals("WIFI")) {
                            Log.i("WIFI", "onDisconnected");
                            imageViewTransferState.setBackgroundResource(R.drawable.ic_wifi_disconnected);
                        } else if (imageViewTransferState.getTag().equals("FOLDER")) {
                            Log.i("FOLDER", "onDisconnected");
                            imageViewTransferState.setBackgroundResource(R.drawable.ic_folder);
                        }

                    }
                });
            }

            @Override
            public void onProgress(final int index, final int all) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // An empty export list overrides the reported counts with "Finished".
                        // Otherwise index and all are shown as given, so index 3 of 10 reads 3/10.
                        if (PatientsFragment.exportList.size() == 0) {
                            tvProgress.setText("Finished");
                        }else{
                            tvProgress.setText(index + "/" + all);
                        }

                    }
                });
            }
        };
        // The counter starts from the list size, then the Wi-Fi transfer starts. The tag is set
        // right after, so later callbacks and taps find WIFI.
        tvProgress.setText("0" + "/" + PatientsFragment.exportList.size());
        ClientInstance.getInstance().setTransferListener(tranferListener).init(this).startApTransfer();
        imageViewTransferState.setTag("WIFI");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both transports are stopped whatever the current mode, so leaving from either mode ends
        // its transfer.
        FolderInstance.getInstance().stopCopy2Folder();
        ClientInstance.getInstance().stopAPTrasfer();
        if (autoConect.equals("yes")) {
            Message message = new Message();
            message.what = Global.MESSAGE_WIFI_AUTOCONNECT_YES;
            EventBus.getDefault().post(message);
        }
    }

}
