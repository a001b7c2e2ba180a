/*
 * Builds Android bitmaps for showing a bladder scan: dark backgrounds with guide lines, a circle
 * and H/F/R/L labels; a greyscale image made from raw bytes with a centre line; a 50-point outline
 * drawn over either of these; and a filled dot placed from one x/y position. Most position-based
 * methods divide the inputs by 500 and multiply by the bitmap's short side or size. They draw the
 * dot only inside the middle six eighths and colour it through getCircleColor. All members are
 * static and keep no state between calls.
 */
package cn.com.ixvorix.m3.bmp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.text.TextPaint;

import cn.com.ixvorix.m3.R;
import cn.com.ixvorix.m3.utils.UIUtils;

import java.nio.IntBuffer;

public class BladderBMP {
    /**
     * Fills the bitmap with darkgrey and draws one 2 dp lime line down the horizontal centre,
     * running the full height.
     */
    public static Bitmap createExpertModeBackground(Context mContext, int width, int height) {
        Bitmap mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        Canvas mCanvas = new Canvas(mBmp);
        mCanvas.drawColor(mContext.getResources().getColor(R.color.darkgrey));

        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setColor(mContext.getResources().getColor(R.color.lime));
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setStrokeWidth(UIUtils.dp2px(mContext, 2));
        mCanvas.drawLine(width / 2, 0, width / 2, height, graphPaint);
        return mBmp;
    }

    public static Bitmap createEasyModeBackground(Context mContext, int width, int height) {
        Bitmap mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        // The radius comes from the shorter side less a 32 dp margin, halved. For width 400,
        // height 300 and 32 dp converting to 64 px, this gives (300 - 64) / 2 = 118, leaving 16 dp
        // between the circle and each edge.
        int radius = (width > height ? height : width) - UIUtils.dp2px(mContext, 32);
        radius /= 2;
        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setColor(Color.WHITE);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setStrokeWidth(UIUtils.dp2px(mContext, 2));
        mCanvas.drawColor(mContext.getResources().getColor(R.color.darkgrey));

        mCanvas.drawCircle(width / 2, height / 2, radius, graphPaint);
        // Only the vertical diameter is drawn, not the full height as in expert mode.
        mCanvas.drawLine(width / 2, height / 2 - radius, width / 2, height / 2 + radius, graphPaint);
        return mBmp;
    }

    public static Bitmap createIntelligentModeBackground(Context mContext, int width, int height) {
        Bitmap mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444);
        // The 48 dp margin, larger than in easy mode, leaves room outside the circle for the
        // letter labels.
        int radius = (width > height ? height : width) - UIUtils.dp2px(mContext, 48);
        radius /= 2;
        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setColor(Color.WHITE);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setStrokeWidth(UIUtils.dp2px(mContext, 2));
        mCanvas.drawColor(mContext.getResources().getColor(R.color.darkgrey));

        // draw circle
        mCanvas.drawCircle(width / 2, height / 2, radius, graphPaint);

        // draw lines
        graphPaint.setPathEffect(new DashPathEffect(new float[]{UIUtils.dp2px(mContext, 3), UIUtils.dp2px(mContext, 2)}, 0));

        // The dash effect set just above applies to both diameters but not to the circle, which
        // was drawn before it.
        mCanvas.drawLine(width / 2, height / 2 - radius, width / 2, height / 2 + radius, graphPaint);
        mCanvas.drawLine(width / 2 - radius, height / 2, width / 2 + radius, height / 2, graphPaint);

        // draw text H F R L
        TextPaint mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setTextSize(UIUtils.sp2px(mContext, 18));
        mTextPaint.setColor(Color.WHITE);

        Rect textBounds = new Rect();
        // getTextBounds gives the glyph height used for vertical placement, while measureText
        // gives the advance width used to centre or right-align the letter.
        mTextPaint.getTextBounds("H", 0, 1, textBounds);
        float mTextWidth = mTextPaint.measureText("H");
        // Centred horizontally, with the baseline 4 dp above the top of the circle.
        mCanvas.drawText("H", width / 2 - mTextWidth / 2, height / 2 - radius - UIUtils.dp2px(mContext, 4), mTextPaint);

        mTextPaint.getTextBounds("F", 0, 1, textBounds);
        mTextWidth = mTextPaint.measureText("F");
        // Adding the glyph height lowers the baseline so the top of the letter sits 4 dp below the
        // circle.
        mCanvas.drawText("F", width / 2 - mTextWidth / 2, height / 2 + radius + UIUtils.dp2px(mContext, 4) + textBounds.height(), mTextPaint);

        mTextPaint.getTextBounds("R", 0, 1, textBounds);
        mTextWidth = mTextPaint.measureText("R");
        // The right edge of "R" ends 4 dp left of the circle, and half the glyph height added to
        // the baseline centres it vertically.
        mCanvas.drawText("R", width / 2 - radius - UIUtils.dp2px(mContext, 4) - mTextWidth, height / 2 + textBounds.height() / 2, mTextPaint);

        mTextPaint.getTextBounds("L", 0, 1, textBounds);
        // "L" starts at its left edge, 4 dp right of the circle, so its width is not needed.
        mCanvas.drawText("L", width / 2 + radius + UIUtils.dp2px(mContext, 4), height / 2 + textBounds.height() / 2, mTextPaint);
        return mBmp;
    }

    /**
     * Returns null when the bytes are null or either size is zero or negative. Otherwise the array
     * must hold at least width * height bytes, read row by row.
     */
    public static Bitmap createBladderBitmap(byte[] bitmap, int width, int height) {
        Bitmap mBmp = null;
        if (null != bitmap && width > 0 && height > 0) {
            mBmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            int[] data = new int[width * height];
            for (int i = 0; i < data.length; i++) {
                // Each source byte, read unsigned, becomes an opaque grey pixel with R, G and B
                // equal to it. For byte 0x40, 0x404040 - 0x1000000 gives 0xFF404040. Because all
                // three channels match, the pixel order used by copyPixelsFromBuffer does not
                // change the colour.
                data[i] = ((bitmap[i] & 0xFF) * 0x100 * 0x100 + (bitmap[i] & 0xFF) * 0x100 + (bitmap[i] & 0xFF)) - 0x1000000;
            }
            // The array holds one int per ARGB_8888 pixel, so its length matches the bitmap's
            // pixel count.
            mBmp.copyPixelsFromBuffer(IntBuffer.wrap(data));
            Canvas mCanvas = new Canvas(mBmp);
            Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            graphPaint.setStyle(Paint.Style.STROKE);
            // A semi-transparent green centre line, 2 px wide in raw pixels rather than dp.
            graphPaint.setColor(0xDC00FF00);
            graphPaint.setStrokeWidth(2);
            mCanvas.drawLine(width / 2, 0, width / 2, height, graphPaint);
        }
        return mBmp;
    }


    /**
     * Outline points are used as pixel positions without scaling, so x and y need at least 50
     * entries. close() joins point 49 back to point 0.
     */
    public static Bitmap createBladderExpertModeBitmap(byte[] bitmap, int width, int height, char[] x, char[] y, int color) {
        Bitmap mBmp = createBladderBitmap(bitmap, width, height);
        // draw bladder
        Path bladderPath = new Path();
        bladderPath.moveTo(x[0], y[0]);
        for (int i = 1; i < 50; i++) {
            bladderPath.lineTo(x[i], y[i]);
        }
        bladderPath.close();
        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setStyle(Paint.Style.STROKE);
        graphPaint.setColor(color);
        graphPaint.setStrokeWidth(2);
        mCanvas.drawPath(bladderPath, graphPaint);

        // Redraws the centre line in the outline colour, over the green line from
        // createBladderBitmap.
        mCanvas.drawLine(width / 2, 0, width / 2, height, graphPaint);
        return mBmp;
    }

    public static Bitmap createBladderEasyModeVectorBitmap(Context mContext, int width, int height, char[] x, char[] y, int color) {
        Bitmap mBmp = createEasyModeBackground(mContext, width, height);
        // With no outline data, the plain easy-mode background is returned.
        if (null == x || null == y) {
            return mBmp;
        }
        float scale = 1.0f;
        // The scale follows the shorter side. For width 600 and height 400, scale is 1.0, offsetX
        // (600 - 500) / 2 = 50 and offsetY 0. For width 300 and height 600, scale is 0.6 and
        // offsetY (600 - 240) / 2 = 180. When both sides are equal, both tests pass and height /
        // 400 wins.
        int aim = height > width ? width : height;
        if (aim == width)
            scale = width / 500.0f;
        if (aim == height)
            scale = height / 400.0f;
        float offsetX = (width - 500.0f * scale) / 2;
        float offsetY = (height - 400.0f * scale) / 2;

        // draw Bladder
        Path bladderPath = new Path();
        bladderPath.moveTo(x[0] * scale + offsetX, y[0] * scale + offsetY);
        for (int i = 1; i < 50; i++) {
            bladderPath.lineTo(x[i] * scale + offsetX, y[i] * scale + offsetY);
        }
        bladderPath.close();
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The outline is filled here, unlike the stroked outline in expert mode.
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setColor(color);
        Canvas mCanvas = new Canvas(mBmp);
        mCanvas.drawPath(bladderPath, graphPaint);
        return mBmp;
    }

    /**
     * Returns orange unless (x, y) lies closer to (250, 250) than both half the width and half the
     * height, in which case it returns green. For example, (250, 260) with width 40 and height 30
     * has distance 10, which is under 20 and 15, so it is green.
     */
    private static int getCircleColor(float x, float y, float width, float height) {
        int color = Color.rgb(255, 165, 0);
        final float centerX = 500.0f / 2;
        final float centerY = 500.0f / 2;
        double distance = Math.sqrt((x - centerX) * (x - centerX) + (y - centerY) * (y - centerY));//算距中心的距离
        if (distance < width / 2 && distance < height / 2)
            color = Color.rgb(4, 252, 4);
        return color;
    }

    /**
     * Moves x by -250 and y by +250, then tests the point against lines through the origin with
     * 22.5° and 67.5° slopes to choose one of eight sectors, numbered 1 to 8. When every
     * difference is zero, as for x 250 and y -250, no case matches and -1 results.
     */
    private static int getDirection(double x, double y) {
        BitmapFactory.decodeResource(Resources.getSystem(), R.drawable.resource_direction);
        final double centerX = 500.0f / 2;
        final double centerY = 500.0f / 2;

        y += centerY;
        x -= centerX;//使原点与中心点重合
        double y1 = y + Math.tan(Math.toRadians(22.5)) * x;//求与直线的y差值
        double y2 = y - Math.tan(Math.toRadians(22.5)) * x;
        double y3 = y - Math.tan(Math.toRadians(67.5)) * x;
        double y4 = y + Math.tan(Math.toRadians(67.5)) * x;
        if (y1 > 0 && y2 <= 0) return 5;
        else if (y2 > 0 && y3 <= 0) return 6;
        else if (y3 > 0 && y4 >= 0) return 7;
        else if (y4 < 0 && y1 >= 0) return 8;
        else if (y1 < 0 && y2 >= 0) return 1;
        else if (y2 < 0 && y3 >= 0) return 2;
        else if (y3 < 0 && y4 <= 0) return 3;
        else if (y4 > 0 && y1 <= 0) return 4;
        else return -1;
    }

    /**
     * The returned image is a mutable ARGB_4444 copy of picture_intelligent_direction0 and is the
     * same for any inputs.
     */
    public static Bitmap getIntelligentBackground(Context mContext, char x, char y, char width, char height) {
        getDirection(x, -y);
        int circleColor = getCircleColor(x, y, width, height);
        float realx = x / 500.0f * 400;
        float realy = y / 500.0f * 400;
        if (realx < 50 || realx > 350 || realy < 50 || realy > 350) circleColor = Color.rgb(4, 252, 4);
        return BitmapFactory.decodeResource(mContext.getResources(), R.drawable.picture_intelligent_direction0).copy(Bitmap.Config.ARGB_4444, true);
    }

    public static Bitmap createBladderIntelligentModeBitmap(Bitmap origin, char x, char y, char width, char height) {
        Bitmap mBmp;
        int circleColor = getCircleColor(x, y, width, height);
        // Maps the position into a 400-unit frame, so x 250 becomes 200. Outside 50 to 350 on
        // either axis, a copy of origin is returned without a dot.
        float realx = x / 500.0f * 400;
        float realy = y / 500.0f * 400;
        if (realx < 50 || realx > 350 || realy < 50 || realy > 350) {
            return Bitmap.createBitmap(origin);
        }
        // Drawing goes onto a mutable copy with the same config, so origin itself is left
        // unchanged.
        mBmp = origin.copy(origin.getConfig(), true);
        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setColor(circleColor);
        graphPaint.setStrokeWidth(2);
        mCanvas.drawCircle(realx + 50, realy, 33, graphPaint);
        return mBmp;
    }

    public static Bitmap createBladderIntelligentModeVectorBitmap(Context mContext, int width, int height, char x, char y, char radiusX, char radiusY) {
        Bitmap mBmp = BladderBMP.createIntelligentModeBackground(mContext, width, height);
        int aim = width > height ? height : width;
        int circleColor = getCircleColor(x, y, radiusX, radiusY);
        float xPosition = 0;
        float yPosition = 0;
        if (aim == height) {
            // This case centres a square of the shorter side horizontally. For width 800 and
            // height 600, x 250 maps to 300 + 100 = 400.
            xPosition = x / 500.0f * aim + (width - height) / 2;
            yPosition = y / 500.0f * aim;
        }
        if (aim == width) {
            xPosition = x / 500.0f * aim;
            yPosition = y / 500.0f * aim + (height - width) / 2;
        }

        // Uses integer division. With aim 600, the dot radius is 50 and the border 75, so the dot
        // is drawn only when both positions lie within 75 to 525.
        float CircleRadius = aim / 12;
        int border = aim / 8;
        if (xPosition < border || xPosition > border * 7 || yPosition < border || yPosition > border * 7)
            return mBmp;

        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setColor(circleColor);
        mCanvas.drawCircle(xPosition, yPosition, CircleRadius, graphPaint);
        return mBmp;
    }

    public static Bitmap createBladderProjectionBitmap(float x, float y, float radiusX, float radiusY, int size) {
        Bitmap mBmp;
        // For size 400, x 250 maps to 200. size / 8 serves as both the dot radius and the border.
        // Outside the border the result is null, which callers must handle.
        float xPosition = x / 500 * size;
        float yPosition = y / 500 * size;
        int circleRadius = size / 8;
        int circleColor = getCircleColor(x, y, radiusX, radiusY);
        if (xPosition < circleRadius || xPosition > circleRadius * 7 || yPosition < circleRadius || yPosition > circleRadius * 7)
            return null;
        // The bitmap starts transparent and holds only the dot.
        mBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_4444);
        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setColor(circleColor);
        graphPaint.setStrokeWidth(2);
        mCanvas.drawCircle(xPosition, yPosition, circleRadius, graphPaint);
        return mBmp;
    }

    public static Bitmap createSavedProjectionBitmap(Context mContext, int x, int y, int radiusX, int radiusY) {
        Bitmap origin = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.background_saved_projection).copy(Bitmap.Config.ARGB_4444, true);
        int width = origin.getWidth();
        int height = origin.getHeight();
        int circleColor = getCircleColor(x, y, radiusX, radiusY);
        // The drawable's height plays the part of the shorter side, as in the vector version, and
        // the offset centres a height-wide square horizontally.
        float xPosition = x / 500.0f * height + (width - height) / 2;
        float yPosition = y / 500.0f * height;
        float CircleRadius = height / 12;
        Bitmap mBmp = Bitmap.createBitmap(origin);
        // height / 8 is integer division. Outside that band the background is returned without a
        // dot.
        if (xPosition < height / 8 || xPosition > height / 8 * 7 || yPosition < height / 8 || yPosition > height / 8 * 7)
            return mBmp;
        Canvas mCanvas = new Canvas(mBmp);
        Paint graphPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        graphPaint.setStyle(Paint.Style.FILL);
        graphPaint.setColor(circleColor);
        graphPaint.setStrokeWidth(2);
        mCanvas.drawCircle(xPosition, yPosition, CircleRadius, graphPaint);
        mCanvas.save();
        return mBmp;
    }
}
