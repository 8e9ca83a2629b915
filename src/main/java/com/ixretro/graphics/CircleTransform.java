/*
 * Crops a bitmap to a centred square and paints it through a clamped shader as a filled circle on
 * an ARGB canvas. If a ring was requested, it then strokes a coloured circle inset by half the
 * stroke width, so the ring lies inside the image. The input and the intermediate square are
 * recycled, and key() includes the ring settings so Picasso caches each variant separately.
 */
package com.ixretro.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops an image to a centred circle, optionally inside a coloured
 * ring whose width is a fraction of the circle's size.
 */
public class CircleTransform implements Transformation {

    /**
     * Fraction of the image size, so the ring scales with it.
     */
    private static final float DEFAULT_RING_WIDTH = 0.05f;

    private final boolean mHasRing;
    private final int mRingColor;
    private final float mRingWidth;

    public CircleTransform() {
        mHasRing = false;
        mRingColor = 0;
        mRingWidth = 0f;
    }

    public CircleTransform(int ringColor) {
        this(ringColor, DEFAULT_RING_WIDTH);
    }

    public CircleTransform(int ringColor, float ringWidthFraction) {
        mHasRing = true;
        mRingColor = ringColor;
        mRingWidth = ringWidthFraction;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        // For example, a 400x300 source gives size 300, x 50 and y 0, which crops 50 px from each
        // side.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);
        // createBitmap may return the source itself when the region covers all of it, and
        // recycling it then would destroy pixels that are still needed.
        if (squared != source) {
            source.recycle();
        }

        // With alpha, so the corners outside the circle stay transparent.
        Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setShader(new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        paint.setAntiAlias(true);

        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);

        if (mHasRing) {
            float strokeWidth = mRingWidth * size;
            Paint ringPaint = new Paint();
            ringPaint.setAntiAlias(true);
            ringPaint.setStyle(Paint.Style.STROKE);
            ringPaint.setColor(mRingColor);
            ringPaint.setStrokeWidth(strokeWidth);
            // A stroke is centred on its path, so the radius shrinks by half the width. For
            // example, size 300 gives a width of 15 and a radius of 142.5, which keeps the outer
            // edge at 150.
            canvas.drawCircle(radius, radius, radius - strokeWidth / 2f, ringPaint);
        }

        squared.recycle();
        return result;
    }

    @Override
    public String key() {
        // Two transforms with the same colour and width share a key and so share cached results.
        return mHasRing ? "circle(" + mRingColor + "," + mRingWidth + ")" : "circle()";
    }
}
