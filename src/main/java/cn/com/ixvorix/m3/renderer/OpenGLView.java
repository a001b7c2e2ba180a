/*
 * Shows an OpenGL surface drawn by an OpenGLRenderer4 and moves the renderer's light position as a
 * finger drags across the view.
 */
package cn.com.ixvorix.m3.renderer;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;

public class OpenGLView extends GLSurfaceView {
    private float mDownX = 0;
    private float mDownY = 0;
    private OpenGLRenderer4 mRenderer;  //自定义的绘制对象
    public OpenGLView(Context context) {
        super(context);
        mRenderer = new OpenGLRenderer4();
        setRenderer(mRenderer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()){
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                // Returning true claims the gesture, so the view receives the MOVE events that
                // follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();  //主点位置的x坐标
                float y = event.getY();  //主点位置的y坐标
                float dx = x - mDownX; //两次触摸点的x坐标差
                float dy = y - mDownY; //两次触摸点的y坐标差
                // Drag distance is divided by 10, and y is negated because screen y grows
                // downward; for example, dragging 30 px up gives dy = -30 and raises mLightY by 3.
                mRenderer.mLightX += dx/10; //计算新的光源的位置x
                mRenderer.mLightY += -dy/10; //计算新的光源的位置y
                // Each move is measured from the previous event; without this reset, the whole
                // offset since the first touch would be added again on every event.
                mDownX = x;
                mDownY = y;
                return true;
            case MotionEvent.ACTION_UP:
                return false;
        }
        return super.onTouchEvent(event);
    }

}
