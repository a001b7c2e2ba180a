/*
 * Launch screen that holds back MainActivity until privacy consent is given. onCreate fixes the
 * orientation, applies the stored app language and registers for EventBus events. It then either
 * shows the consent dialog, when privacy_accepted is "no", or schedules the main screen. A
 * MESSAGE_PRIVACY_ACCEPTED_YES message on the bus stores "yes" and schedules the main screen as
 * well. A flag in startMainActivity keeps the launch from being queued twice, and onDestroy
 * unregisters from the bus.
 */
package cn.com.ixvorix.m3.activity;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.fragment.PrivacyDialogFragment;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.utils.Equipment;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 闪屏页面////启动页
 */

public class SplashActivity extends AppCompatActivity {


    /**
     * Set as soon as a launch is scheduled, so a repeated acceptance event or a second call cannot
     * queue another MainActivity start.
     */
    boolean mainActivityStarted=false;
    PrivacyDialogFragment privacyDialogFragment;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!Equipment.isTablet(this)){
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);//竖屏
            }
        }else {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);//横屏
            }
        }

        LanguageUtil.setAppLanguage(this);

        // Registration happens before the dialog can appear, so an acceptance message posted while
        // the dialog is open reaches onEvent. onDestroy undoes this registration.
        EventBus.getDefault().register(this);

        setContentView(R.layout.activity_splash);

        String acceptedPrivacy=OrmliteUtils.getSettingValueByName(this,"privacy_accepted");
        // Any stored value other than "no" counts as accepted and goes straight to the main
        // screen.
        if(acceptedPrivacy.equals("no")){
            privacyDialogFragment=new PrivacyDialogFragment();
            privacyDialogFragment.show(getFragmentManager(),"");
        }else{
            startMainActivity();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message message) {
        if (message.what == Global.MESSAGE_PRIVACY_ACCEPTED_YES) {
            if(privacyDialogFragment!=null){
                privacyDialogFragment.dismiss();
            }
            OrmliteUtils.updateSettingsValue(this, "privacy_accepted", "yes");
            startMainActivity();
        }
    }

    private void startMainActivity(){
        if(!mainActivityStarted){
            // After a 1000 ms delay, Wi-Fi is switched on only if it is fully disabled, and other
            // states such as enabling are left alone. MainActivity then starts and this screen
            // finishes.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    WifiManager wm= (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                    if(wm.getWifiState()==WifiManager.WIFI_STATE_DISABLED){
                        wm.setWifiEnabled(true);
                    }
                    Intent intent=new Intent(SplashActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                }
            },1000);
            mainActivityStarted=true;
        }
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

}
