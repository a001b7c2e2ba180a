package cn.com.ixvorix.m3.utils;

import android.content.Context;
import android.content.res.Configuration;

public class Equipment {

    /**
     * 是否平板: a screen of the large size class or bigger counts as a tablet.
     */
    public static boolean isTablet(Context context) {
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
