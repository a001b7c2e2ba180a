/*
 * Runs a device calibration over the TCP link and shows its progress. The start button sends a
 * command through TCPInstance and swaps the instruction text for a ring progress bar. Progress
 * then arrives as MESSAGE_CALIBRATE_PROGRESS events whose "progress" letter sets the bar, and two
 * letters end the run with a failure or success icon. Destroying the screen posts
 * MESSAGE_CALIBRATE_CLOSE before unregistering, so other subscribers learn that the calibration
 * screen has closed.
 */
package cn.com.ixvorix.m3.activity;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.app.Global;
import cn.com.ixvorix.m3.language.LanguageUtil;
import cn.com.ixvorix.m3.utils.Equipment;
import cn.com.ixvorix.m3.wifi.TCPInstance;

import io.netopen.hotbitmapgg.library.view.RingProgressBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class CalibrateActivity extends Activity {

    Button btnStart;
    Button btnClose;
    TextView textViewDirection;
    RingProgressBar progressbarCalibrate;
    ImageView imageViewCalibrateResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.setAppLanguage(this);
        super.onCreate(savedInstanceState);
        if(!Equipment.isTablet(this)){
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }else{
            if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        // requestWindowFeature has to run before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        EventBus.getDefault().register(this);
        setContentView(R.layout.activity_calibrate);
        btnStart = findViewById(R.id.btn_start);
        btnClose = findViewById(R.id.btn_close);
        textViewDirection = findViewById(R.id.textView_direction);
        progressbarCalibrate = findViewById(R.id.progressbar_calibrate);
        imageViewCalibrateResult = findViewById(R.id.imageView_calibrate_result);
        // The ring stays hidden until the user starts a calibration.
        progressbarCalibrate.setVisibility(View.GONE);

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // start calibration on the device
                TCPInstance.getInstance().send(34);
                textViewDirection.setVisibility(View.INVISIBLE);
                progressbarCalibrate.setVisibility(View.VISIBLE);
                // A small starting value shows the run has begun before the first progress event
                // arrives.
                progressbarCalibrate.setProgress(2);
                imageViewCalibrateResult.setVisibility(View.GONE);
                // Hiding the start button stops the command being sent again during a run; only
                // the close button is left.
                btnStart.setVisibility(View.GONE);
                btnClose.setVisibility(View.VISIBLE);

            }
        });

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CalibrateActivity.this.finish();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(Message msg) {
        switch (msg.what) {
            case Global.MESSAGE_CALIBRATE_PROGRESS:
                Bundle bundle = msg.getData();
                // The bundle must carry the "progress" key, since a switch on a null String throws
                // NullPointerException.
                String cmdprogress = bundle.getString("progress");
                // Letters A to L step the bar by 10 each: the nth letter sets 10 × n, so C (third)
                // gives 30 and L (twelfth) gives 120. Any other letter leaves the bar unchanged.
                switch (cmdprogress) {
                    case "A":
                        progressbarCalibrate.setProgress(10);
                        break;
                    case "B":
                        progressbarCalibrate.setProgress(20);
                        break;
                    case "C":
                        progressbarCalibrate.setProgress(30);
                        break;
                    case "D":
                        progressbarCalibrate.setProgress(40);
                        break;
                    case "E":
                        progressbarCalibrate.setProgress(50);
                        break;
                    case "F":
                        progressbarCalibrate.setProgress(60);
                        break;
                    case "G":
                        progressbarCalibrate.setProgress(70);
                        break;
                    case "H":
                        progressbarCalibrate.setProgress(80);
                        break;
                    case "I":
                        progressbarCalibrate.setProgress(90);
                        break;
                    case "J":
                        progressbarCalibrate.setProgress(100);
                        break;
                    case "K":
                        progressbarCalibrate.setProgress(110);
                        break;
                    case "L":
                        progressbarCalibrate.setProgress(120);
                        break;
                    case "M":
                        // M ends the run as failed and N as succeeded; both hide the ring and pop
                        // in the result icon with the scale animation.
                        progressbarCalibrate.setVisibility(View.GONE);
                        imageViewCalibrateResult.setImageResource(R.drawable.ic_status_calibrate_failed);
                        imageViewCalibrateResult.setVisibility(View.VISIBLE);
                        Animation loadAnimation1 = AnimationUtils.loadAnimation(this, R.anim.scale);
                        imageViewCalibrateResult.startAnimation(loadAnimation1);
                        break;
                    case "N":
                        progressbarCalibrate.setVisibility(View.GONE);
                        imageViewCalibrateResult.setImageResource(R.drawable.ic_status_calibrate_success);
                        imageViewCalibrateResult.setVisibility(View.VISIBLE);
                        Animation loadAnimation2 = AnimationUtils.loadAnimation(this, R.anim.scale);
                        imageViewCalibrateResult.startAnimation(loadAnimation2);
                        break;
                }
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The close message is posted before unregistering; this activity's own onEvent only
        // handles progress messages, so it would ignore it anyway.
        Message msg = new Message();
        msg.what = Global.MESSAGE_CALIBRATE_CLOSE;
        EventBus.getDefault().post(msg);
        EventBus.getDefault().unregister(this);
    }
}
