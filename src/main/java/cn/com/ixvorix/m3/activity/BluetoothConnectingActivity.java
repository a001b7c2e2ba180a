/*
 * A title-less waiting screen shown while a printer connection is attempted: it spins a rotate
 * animation on the fringe image and closes when the user taps the close button or when
 * MESSAGE_PRINTER_CONNECTTED arrives on the EventBus. It registers with the EventBus in onCreate
 * and unregisters in onDestroy, so it only reacts to events while it exists.
 */
package cn.com.ixvorix.m3.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.utils.Equipment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BluetoothConnectingActivity extends Activity {
    Button buttonClose;
    ImageView imageViewBluetoothIcon;
    ImageView imageViewIconFringe;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.setAppLanguage(this);
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, which is why it comes first here.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(!Equipment.isTablet(this)){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        setContentView(R.layout.activity_bluetooth_connecting);
        buttonClose = findViewById(R.id.button_close);
        imageViewBluetoothIcon = findViewById(R.id.imageView_blutoothIcon);
        imageViewIconFringe = findViewById(R.id.imageView_iconFringe);
        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BluetoothConnectingActivity.this.finish();
            }
        });
        Animation animation = AnimationUtils.loadAnimation(this, R.anim.rotate);
        imageViewIconFringe.startAnimation(animation);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Global.MESSAGE_PRINTER_CONNECTTED:

                // finish is posted to the main looper instead of called directly, so it runs after
                // the current event delivery returns; BluetoothActivity receives the same event
                // and closes itself as well.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothConnectingActivity.this.finish();
                    }
                });
                break;
        }
    }
}
