package cn.com.ixvorix.m3.utils;

import android.content.Context;

public class UIUtils {

    /**
     * dp 转 px, rounded: at density 3, 2dp is 6px.
     */
    public static int dp2px(Context context, float dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * sp 转 px, rounded, following the user's font scale.
     */
    public static int sp2px(Context context, float sp) {
        return (int) (sp * context.getResources().getDisplayMetrics().scaledDensity + 0.5f);
    }
}
