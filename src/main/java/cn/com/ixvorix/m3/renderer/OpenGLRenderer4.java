package cn.com.ixvorix.m3.renderer;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws a lit Sphere. Its light, GL_LIGHT0, stands at (mLightX, mLightY) in front of the sphere; OpenGLView moves
 * it when the user drags.
 */
public class OpenGLRenderer4 implements GLSurfaceView.Renderer {
    public float mLightX = 0;
    public float mLightY = 0;
    private final Sphere mSphere = new Sphere();

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        gl.glShadeModel(GL10.GL_SMOOTH);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glEnable(GL10.GL_LIGHTING);
        gl.glEnable(GL10.GL_LIGHT0);
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_DIFFUSE, new float[]{1.0f, 1.0f, 1.0f, 1.0f}, 0);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);
        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();
        GLU.gluPerspective(gl, 45.0f, (float) width / height, 0.1f, 50.0f);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
        // A positional light (w = 1) in eye space, 3 units in front of the sphere.
        gl.glLightfv(GL10.GL_LIGHT0, GL10.GL_POSITION, new float[]{mLightX, mLightY, 3.0f, 1.0f}, 0);
        gl.glTranslatef(0.0f, 0.0f, -4.0f);
        mSphere.draw(gl);
    }
}
