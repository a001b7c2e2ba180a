/*
 * Runs OpenGLView, OpenGLRenderer4 and Renderer3D with no GL context by handing them a proxy GL10
 * that appends every call to one list, as its method name followed by its arguments. One test
 * drives a finger drag through the window, reads the renderer's light coordinates by reflection,
 * then draws a frame and checks the light position it sets. The other builds a mesh from twelve
 * synthetic outlines, draws two frames and checks each frame's index count and rotation angle.
 */
package cn.com.ixvorix.m3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import cn.com.ixvorix.m3.patientinfo.BladderImageInfo;
import cn.com.ixvorix.m3.renderer.OpenGLRenderer4;
import cn.com.ixvorix.m3.renderer.OpenGLView;
import cn.com.ixvorix.m3.renderer.Renderer3D;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * There is no GL here, so the renderers draw into a GL10 that records its calls.
 */
public class RendererTest extends AppTestCase {
    /**
     * Filled by every recording GL the test makes; JUnit builds a fresh test instance for each
     * test method, so each test starts with this list empty.
     */
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * Each call as {name, arguments...}.
     */
    private GL10 recordingGl() {
        return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[]{GL10.class}, (proxy, method, args) -> {
            // The proxy passes null args for a method without parameters, so that record holds
            // just the name.
            Object[] call = new Object[(args == null ? 0 : args.length) + 1];
            call[0] = method.getName();
            if (args != null) {
                System.arraycopy(args, 0, call, 1, args.length);
            }
            calls.add(call);
            return null;
        });
    }

    /**
     * Keeps the recorded order, so get(0) is the first call made under that name.
     */
    private List<Object[]> called(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Object[] call : calls) {
            if (call[0].equals(name)) {
                found.add(call);
            }
        }
        return found;
    }

    /**
     * Through the window, as Android hands a finger to the view: a view that declines the down gets no moves.
     */
    private static void touch(View root, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void dragMovesTheLightAndTheFramePlacesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        OpenGLView view = new OpenGLView(activity);
        activity.setContentView(view);
        PatientsTest.layout();
        View root = view.getRootView();
        // The finger moves 70 right and 30 down in all; the light is expected at a tenth of that
        // with y negated, 7 and -3.
        touch(root, MotionEvent.ACTION_DOWN, 100, 300);
        touch(root, MotionEvent.ACTION_MOVE, 150, 330);
        touch(root, MotionEvent.ACTION_MOVE, 170, 330);
        Field field = OpenGLView.class.getDeclaredField("mRenderer");
        field.setAccessible(true);
        OpenGLRenderer4 renderer = (OpenGLRenderer4) field.get(view);
        assertEquals(7f, renderer.mLightX, 1e-6);
        assertEquals(-3f, renderer.mLightY, 1e-6);

        renderer.onDrawFrame(recordingGl());
        Object[] position = called("glLightfv").get(0);
        assertEquals(GL10.GL_LIGHT0, position[1]);
        assertEquals(GL10.GL_POSITION, position[2]);
        // A fourth component of 1 makes it a positional light, placed at the dragged x and y with
        // z 3.
        assertArrayEquals(new float[]{7f, -3f, 3f, 1f}, (float[]) position[3], 1e-6f);
        // The sphere: one triangle strip per 30 degrees of each 2-degree band, and the rest of the band.
        assertEquals(90 * 13, called("glDrawArrays").size());
    }

    @Test
    public void bladderMeshDrawsAllItsFacetsAndTurnsOneDegreeAFrame() {
        List<BladderImageInfo> outlines = new ArrayList<>();
        // Every outline is the same 50 points, x from 100 to 149 and y from 0 to 196 in steps of
        // 4; char holds these as unsigned values.
        for (int picNum = 1; picNum <= 12; picNum++) {
            char[] x = new char[50];
            char[] y = new char[50];
            for (int i = 0; i < 50; i++) {
                x[i] = (char) (100 + i);
                y[i] = (char) (4 * i);
            }
            outlines.add(new BladderImageInfo(picNum, new byte[0], new char[][]{x, y}, 250, 100));
        }
        Renderer3D renderer = new Renderer3D(outlines);
        GL10 gl = recordingGl();
        renderer.onDrawFrame(gl);
        renderer.onDrawFrame(gl);
        List<Object[]> draws = called("glDrawElements");
        // Each frame draws the whole mesh in one indexed call of 3456 indices, that is 1152
        // triangles, and sets its vertex pointer once.
        assertEquals(2, draws.size());
        assertEquals(GL10.GL_TRIANGLES, draws.get(0)[1]);
        assertEquals(3456, draws.get(0)[2]);
        assertEquals(3456, draws.get(1)[2]);
        List<Object[]> turns = called("glRotatef");
        assertEquals(0f, turns.get(0)[1]);
        assertEquals(1f, turns.get(1)[1]);
        assertEquals(2, called("glVertexPointer").size());
    }
}
