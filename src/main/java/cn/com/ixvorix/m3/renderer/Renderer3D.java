/*
 * Builds a closed triangle mesh from twelve rows of paired profile samples and spins it in an
 * OpenGL ES 1.x view. The constructors place the rows into imageX and imageY at indices 1 to 12.
 * init turns each row into two 25-point sections, then computes vertex positions, per-vertex
 * fixed-point colours and triangle indices, and copies them into direct buffers. The GLSurfaceView
 * callbacks set up depth testing and a perspective projection. Each frame draws those buffers with
 * a rotation that grows by one degree per frame.
 */
package cn.com.ixvorix.m3.renderer;

import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import cn.com.ixvorix.m3.patientinfo.BladderImageInfo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.List;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class Renderer3D implements GLSurfaceView.Renderer {
    /**
     * Each pair (_COS[i], _SIN[i]) is a unit direction in the horizontal plane that places section
     * i. The last twelve entries repeat the first twelve, so sections i and i+12 share a
     * direction.
     */
    private final float[] _COS = {
            -0.0000f, -0.2588f, -0.5000f, -0.7071f, -0.8660f, -0.9659f,
            -1.0000f, -0.9659f, -0.8660f, -0.7071f, -0.5000f, -0.2588f,
            -0.0000f, -0.2588f, -0.5000f, -0.7071f, -0.8660f, -0.9659f,
            -1.0000f, -0.9659f, -0.8660f, -0.7071f, -0.5000f, -0.2588f
    };
    private final float[] _SIN = {
            1.0000f, 0.9659f, 0.8660f, 0.7071f, 0.5000f, 0.2588f,
            -0.0000f, -0.2588f, -0.5000f, -0.7071f, -0.8660f, -0.9659f,
            1.0000f, 0.9659f, 0.8660f, 0.7071f, 0.5000f, 0.2588f,
            -0.0000f, -0.2588f, -0.5000f, -0.7071f, -0.8660f, -0.9659f
    };
    private final int BLADDER_SECTION = 24;
    private final int BLADDER_POINT = 25;

    /**
     * Rotation angle in degrees about the y axis; onDrawFrame raises it by 1 after each frame.
     */
    private float rotate;

    private final int IMAGE_X_LEN = 50;
    private final int IMAGE_Y_LEN = 50;
    private char imageX3D[][] = new char[BLADDER_SECTION][BLADDER_POINT];
    private char imageY3D[][] = new char[BLADDER_SECTION][BLADDER_POINT];


    /**
     * Section-major layout: vertex (section i, point j) starts at vertex index 25*i + j, with
     * three floats each, 600 vertices in all.
     */
    private float bladderVertices[] = new float[BLADDER_POINT * BLADDER_SECTION * 3];
    /**
     * Four GL_FIXED components per vertex, where 65536 means 1.0.
     */
    private int bladderColors[] = new int[BLADDER_POINT * BLADDER_SECTION * 4];
    /**
     * There are 23*24*2 + 24*2 = 1152 triangles, times three gives 3456 indices; the grid loop
     * fills 3312 of them and the closing loop the last 144.
     */
    private short bladderFacets[] = new short[((BLADDER_SECTION - 1) * (BLADDER_POINT - 1) * 2 + BLADDER_SECTION * 2) * 3];

    private FloatBuffer bladderVerticesBuffer;
    private IntBuffer bladderColorsBuffer;
    private ShortBuffer bladderFacetsBuffer;

    /**
     * Rows 1 to 12 hold the input and init never reads row 0. Each row needs at least 50 samples,
     * since init reads columns 0 to 49.
     */
    private char imageX[][] = new char[13][IMAGE_X_LEN];
    private char imageY[][] = new char[13][IMAGE_Y_LEN];

    /**
     * Reads only the first twelve entries, so the list needs at least twelve. Each entry's picNum
     * chooses its row, and init reads only rows 1 to 12. Rows are stored by reference, not copied.
     */
    public Renderer3D(List<BladderImageInfo> list) {
        for (int i = 0; i < 12; i++) {
            imageX[list.get(i).picNum] = list.get(i).fringeData[0];
            imageY[list.get(i).picNum] = list.get(i).fringeData[1];
        }
        init();
    }

    /**
     * Input row i goes to row i + 1, so both arrays need at least twelve rows.
     */
    public Renderer3D(char[][] imageX, char[][] imageY) {
        for (int i = 0; i < 12; i++) {
            this.imageX[i + 1] = imageX[i];
            this.imageY[i + 1] = imageY[i];
        }
        init();
    }

    private void init() {
        //数据转换
        for (int i = 0; i < BLADDER_SECTION; i++) {
            // Sections 0 to 11 take columns 0 to 24 of rows 1 to 12 in order.
            if (i < 12) {
                for (int j = 0; j < BLADDER_POINT; j++) {
                    imageX3D[i][j] = (char) (imageX[i + 1][j] / 4);
                    imageY3D[i][j] = (char) (imageY[i + 1][j] / 4);
                }
            } else {
                // Sections 12 to 23 take the same rows' columns 49 down to 25; for section 12, j =
                // 0 reads row 1 column 49 and j = 24 reads column 25.
                for (int j = 0; j < BLADDER_POINT; j++) {
                    imageX3D[i][j] = (char) (imageX[i - BLADDER_SECTION / 2 + 1][2 * BLADDER_POINT - 1 - j] / 4);
                    imageY3D[i][j] = (char) (imageY[i - BLADDER_SECTION / 2 + 1][2 * BLADDER_POINT - 1 - j] / 4);
                }
            }
        }

        //顶点坐标计算
        int l = 0;
        for (int i = 0; i < BLADDER_SECTION; i++) {
            for (int j = 0; j < BLADDER_POINT; j++) {
                // Radius is (60 - x) * 0.02 along the section's direction. A scaled x of 20 gives
                // 0.8, and values above 60 give a negative radius that puts the point on the
                // opposite side.
                bladderVertices[l++] = (float) ((60 - imageX3D[i][j]) * 0.02) * _COS[i];
                // Height comes only from y: a scaled y of 10 gives -0.2, so larger samples sit
                // lower.
                bladderVertices[l++] = (float) (-imageY3D[i][j] * 0.02);
                bladderVertices[l++] = (float) ((60 - imageX3D[i][j]) * 0.02) * _SIN[i];
            }
        }

        //颜色承载计算
        l = 0;
        for (int i = 0; i < BLADDER_SECTION; i++) {
            for (int j = 0; j < BLADDER_POINT; j++) {
                // Colours are 16.16 fixed point for GL_FIXED, and each channel falls from 65535 as
                // i*j grows. For example, section 2, point 3 gives red 65535 - 600 = 64935, just
                // under 1.0.
                bladderColors[l++] = 65535 - (i * 100) * j;
                bladderColors[l++] = 65535 - (i * 200) * j;
                bladderColors[l++] = 65535 - (i * 300) * j;
                bladderColors[l++] = 65535 - (i * 400) * j;
            }
        }

        //顶点连接计算
        l = 0;
        for (int i = 0; i < BLADDER_SECTION - 1; i++) {
            for (int j = 0; j < BLADDER_POINT - 1; j++) {
                // Two triangles per quad, spanning points j and j+1 of sections i and i+1.
                bladderFacets[l++] = (short) (BLADDER_POINT * i + j);
                bladderFacets[l++] = (short) (BLADDER_POINT * (i + 1) + j);
                bladderFacets[l++] = (short) (BLADDER_POINT * i + (j + 1));

                bladderFacets[l++] = (short) (BLADDER_POINT * (i + 1) + j);
                bladderFacets[l++] = (short) (BLADDER_POINT * i + (j + 1));
                bladderFacets[l++] = (short) (BLADDER_POINT * (i + 1) + (j + 1));
            }
        }
        // Stitches the last section (vertex indices 575 onward) to the first, so the surface
        // closes around. Here i runs 0 to 23 as a point index, so i + 1 stays within the 25
        // points.
        for (int i = 0; i < BLADDER_SECTION; i++) {
            bladderFacets[l++] = (short) (i + BLADDER_POINT * (BLADDER_SECTION - 1));
            bladderFacets[l++] = (short) (i);
            bladderFacets[l++] = (short) (i + 1 + BLADDER_POINT * (BLADDER_SECTION - 1));

            bladderFacets[l++] = (short) (i);
            bladderFacets[l++] = (short) (i + 1 + BLADDER_POINT * (BLADDER_SECTION - 1));
            bladderFacets[l++] = (short) (i + 1);
        }

        // GL reads these buffers from native memory, so they must be direct and in native byte
        // order. Each helper rewinds to position 0 so GL starts at the first element.
        bladderVerticesBuffer = floatBufferUtil(bladderVertices);
        bladderFacetsBuffer = shortBufferUtil(bladderFacets);
        bladderColorsBuffer = intBufferUtil(bladderColors);
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, GL10.GL_FASTEST);
        gl.glClearColor(0.0f, 0.0f, 0.0f, 0);

        gl.glShadeModel(GL10.GL_SMOOTH);

        gl.glClearDepthf(1.0f);
        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LEQUAL);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        gl.glViewport(0, 0, width, height);

        gl.glMatrixMode(GL10.GL_PROJECTION);
        gl.glLoadIdentity();

        // 90-degree vertical field of view; near 0.1 and far 50 keep the model near z = -3 inside
        // the frustum.
        GLU.gluPerspective(gl, 90.0f, (float) width / height, 0.1f, 50.0f);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_COLOR_ARRAY);

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        gl.glLoadIdentity();

        // These act on the vertices in reverse order: scaled by 3, rotated about y by rotate, then
        // moved 3 units away and 0.5 up.
        gl.glTranslatef(0.0f, .5f, -3f);
        gl.glRotatef(rotate, 0, .5f, 0);
        gl.glScalef(3, 3, 3);

        gl.glVertexPointer(3, GL10.GL_FLOAT, 0, bladderVerticesBuffer);
        gl.glColorPointer(4, GL10.GL_FIXED, 0, bladderColorsBuffer);
        // remaining() gives all 3456 indices because the buffer position stays at 0.
        gl.glDrawElements(GL10.GL_TRIANGLES, bladderFacetsBuffer.remaining(), GL10.GL_UNSIGNED_SHORT, bladderFacetsBuffer);
        // Blocks until GL has finished the frame.
        gl.glFinish();

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        rotate += 1;
    }

    private ShortBuffer shortBufferUtil(short data[]) {
        ByteBuffer tempBuffer = ByteBuffer.allocateDirect(data.length * 2);
        tempBuffer.order(ByteOrder.nativeOrder());
        ShortBuffer shortBuffer = tempBuffer.asShortBuffer();
        shortBuffer.put(data);
        shortBuffer.position(0);
        return shortBuffer;
    }

    private IntBuffer intBufferUtil(int data[]) {
        ByteBuffer tempBuffer = ByteBuffer.allocateDirect(data.length * 4);
        tempBuffer.order(ByteOrder.nativeOrder());
        IntBuffer intBuffer = tempBuffer.asIntBuffer();
        intBuffer.put(data);
        intBuffer.position(0);
        return intBuffer;
    }

    private FloatBuffer floatBufferUtil(float data[]) {
        ByteBuffer tempBuffer = ByteBuffer.allocateDirect(data.length * 4);
        tempBuffer.order(ByteOrder.nativeOrder());
        FloatBuffer fb = tempBuffer.asFloatBuffer();
        fb.put(data);
        fb.position(0);
        return fb;
    }
}
