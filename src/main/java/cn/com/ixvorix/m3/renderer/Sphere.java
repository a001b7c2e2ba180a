/*
 * Draws a unit sphere as 90 latitude bands, each 2 degrees high, and sends every band as triangle
 * strips that sweep longitude 0 to 360 in 2-degree steps. A 32-vertex scratch buffer is filled
 * with pairs of points on the band's upper and lower edges. It is flushed to glDrawArrays whenever
 * it fills, then once more at the band's end. The same buffer feeds both the vertex and normal
 * pointers, since on a unit sphere each point's position equals its outward normal.
 */
package cn.com.ixvorix.m3.renderer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sphere {

    public void draw(GL10 gl) {
        float x, y;
        double a, b;

        // Scratch space for 16 point pairs; each call to draw allocates it and its direct buffer
        // afresh.
        float vertices[][] = new float[32][3];

        ByteBuffer byteBuf = ByteBuffer.allocateDirect(vertices.length * vertices[0].length * 4);
        byteBuf.order(ByteOrder.nativeOrder());
        FloatBuffer vertBuffer = byteBuf.asFloatBuffer();

        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);

        // 通过一系列的三角形（三角带）来绘制球面
        y = -180 / 2;
        while (y < 180 / 2) {
            a = y * Math.PI / 180;
            float cosA = (float) Math.cos(a);
            y += 2;
            b = y * Math.PI / 180;
            float cosB = (float) Math.cos(b);
            float sinA = (float) Math.sin(a);
            float sinB = (float) Math.sin(b);
            int numVert = 0;

            x = 0;
            while (x <= 360) {
                double c = x * Math.PI / 180;
                float cosC = (float) Math.cos(c);
                float sinC = -(float) Math.sin(c);

                // The first of each pair lies on the upper edge b and the second on the lower edge
                // a, so the strip zigzags across the band.
                vertices[numVert][0] = cosB * cosC;
                vertices[numVert][1] = sinB;
                vertices[numVert][2] = cosB * sinC;

                vertices[numVert + 1][0] = cosC * cosA;
                vertices[numVert + 1][1] = sinA;
                vertices[numVert + 1][2] = sinC * cosA;

                vertBuffer.put(vertices[numVert]);
                vertBuffer.put(vertices[numVert + 1]);
                numVert += 2;

                // At 32 vertices the strip is drawn and x is held back by 2. The next strip then
                // restarts at the same longitude and joins the previous one without a gap.
                if (numVert > 31) {
                    // 点的数目不要超过32个
                    vertBuffer.position(0);
                    gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuffer);
                    gl.glNormalPointer(GL10.GL_FLOAT, 0, vertBuffer);

                    gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, numVert);

                    x -= 2;
                    numVert = 0;
                }
                x += 2;
            }

            // Draws the pairs left over at the end of the band, starting again from buffer
            // position 0.
            vertBuffer.position(0);
            gl.glVertexPointer(3, GL10.GL_FLOAT, 0, vertBuffer);
            gl.glNormalPointer(GL10.GL_FLOAT, 0, vertBuffer);

            gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, numVert);
        }

        gl.glDisableClientState(GL10.GL_VERTEX_ARRAY);
        gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
    }
}
