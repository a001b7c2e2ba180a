package cn.com.ixvorix.m3.theme;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.ormlite.OrmliteUtils;
import cn.com.ixvorix.m3.ormlite.SettingsConstant;

public class ThemeUtil {

    /**
     * Colours the status bar, and the action bar where the screen has one, with the stored theme colour: black or
     * gray.
     */
    public static void setTheme(Activity activity) {
        String themeColor = OrmliteUtils.getSettingValueByName(activity, SettingsConstant.NAME_THEMECOLOR);
        int color = activity.getResources().getColor(
                SettingsConstant.VALUE_THEME_COLOR_BLACK.equals(themeColor) ? R.color.black : R.color.gray);
        activity.getWindow().setStatusBarColor(color);
        if (activity instanceof AppCompatActivity) {
            ActionBar actionBar = ((AppCompatActivity) activity).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setBackgroundDrawable(new ColorDrawable(color));
            }
        }
    }
}
