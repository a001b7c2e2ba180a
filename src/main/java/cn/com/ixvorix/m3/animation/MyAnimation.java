/*
 * Runs a combined pulse-and-wobble on one view: a scale from fromScale to toScale over the full
 * duration, played together with a short rotation that swings back and forth around the view's
 * center.
 */
package cn.com.ixvorix.m3.animation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;

public class MyAnimation {
    /**
     * 同时支持缩放与摇摆两种动画
     */
    public static void startShakeByViewAnim(View v, float fromScale, float toScale, float angle, long duration) {
        if (v == null)
            return;
        // Without pivot arguments this scale is anchored at the view's top-left corner, not its
        // center.
        ScaleAnimation scaleAnimation = new ScaleAnimation(fromScale, toScale, fromScale, toScale);
        RotateAnimation rotateAnimation = new RotateAnimation(-angle, angle, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimation.setDuration(duration);
        // For example, with duration 1000 each swing takes 100 ms, and a repeat count of 4 gives 5
        // plays in REVERSE mode, so the wobble ends after 500 ms while the scale runs the full
        // 1000 ms.
        rotateAnimation.setDuration(duration / 10);
        rotateAnimation.setRepeatMode(Animation.REVERSE);
        rotateAnimation.setRepeatCount(4);
        // Passing false lets each child animation keep its own interpolator.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(scaleAnimation);
        animationSet.addAnimation(rotateAnimation);
        v.startAnimation(animationSet);
    }
}
