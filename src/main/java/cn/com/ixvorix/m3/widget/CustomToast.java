package cn.com.ixvorix.m3.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * A toast that stays for the given time instead of Android's fixed short or long one.
 */
public class CustomToast {

    public static void showToast(Activity activity, String text, long ms) {
        final Toast toast = Toast.makeText(activity, text, Toast.LENGTH_LONG);
        toast.show();
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                toast.cancel();
            }
        }, ms);
    }
}
