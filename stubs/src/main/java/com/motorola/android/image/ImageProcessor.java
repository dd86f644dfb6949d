/*
 * Stand-in for the phone's native image renderer. The renderer itself is not rebuilt: the picture
 * is decoded with BitmapFactory and drawn with Canvas into the caller's bitmap, fitted to it and
 * then zoomed and panned.
 */
package com.motorola.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import java.io.ByteArrayOutputStream;

public class ImageProcessor {

    public static class ImageAttribute {
        public static final int AGIF_FRAMECOUNT = 1;
    }

    private static final int SPEED_DATA_JPEG_QUALITY = 90;

    /** The pixels drawn, maybe reduced (speed data), and the picture's own size. */
    private Bitmap mSource;
    private int mWidth;
    private int mHeight;

    /** Decodes the file, or its speed data (a reduced copy) when given; throws Error when it can't. */
    public ImageProcessor(String path, byte[] speedData) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        setSource(speedData != null ? BitmapFactory.decodeByteArray(speedData, 0, speedData.length)
                : BitmapFactory.decodeFile(path), bounds.outWidth, bounds.outHeight);
    }

    public ImageProcessor(byte[] buffer, byte[] speedData) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(buffer, 0, buffer.length, bounds);
        byte[] pixels = speedData != null ? speedData : buffer;
        setSource(BitmapFactory.decodeByteArray(pixels, 0, pixels.length), bounds.outWidth,
                bounds.outHeight);
    }

    private void setSource(Bitmap source, int width, int height) {
        if (source == null || width <= 0 || height <= 0) {
            throw new Error("ImageProcessor: the picture can't be decoded");
        }
        mSource = source;
        mWidth = width;
        mHeight = height;
    }

    public int getImageWidth() {
        return mWidth;
    }

    public int getImageHeight() {
        return mHeight;
    }

    /** A still picture has one frame. */
    public int getSourceAttributeInt(int attribute) {
        return attribute == ImageAttribute.AGIF_FRAMECOUNT ? 1 : 0;
    }

    /** Selects an animation frame and gives its delay; a still picture's only frame has none. */
    public int setAGIFFrame(int frame) {
        return 0;
    }

    /** Render settings (such as speed or quality) change nothing in this stand-in. */
    public void setParameter(int parameter, int value) {
    }

    public void rotate(int degrees) {
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        mSource = Bitmap.createBitmap(mSource, 0, 0, mSource.getWidth(), mSource.getHeight(), matrix, true);
        if (degrees % 180 != 0) {
            int width = mWidth;
            mWidth = mHeight;
            mHeight = width;
        }
    }

    /** Keeps the given rectangle, in picture coordinates. */
    public void crop(int x, int y, int width, int height) {
        float scale = mSource.getWidth() / (float) mWidth;
        mSource = Bitmap.createBitmap(mSource, (int) (x * scale), (int) (y * scale),
                Math.max(1, (int) (width * scale)), Math.max(1, (int) (height * scale)));
        mWidth = width;
        mHeight = height;
    }

    public void release() {
        if (mSource != null) {
            mSource.recycle();
            mSource = null;
        }
    }

    /** The picture reduced to width x height, as JPEG bytes. */
    public static byte[] createSpeedData(String path, int quality, int mode, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        while (options.outWidth / (options.inSampleSize * 2) >= width
                && options.outHeight / (options.inSampleSize * 2) >= height) {
            options.inSampleSize *= 2;
        }
        Bitmap sampled = BitmapFactory.decodeFile(path, options);
        if (sampled == null) {
            return null;
        }
        Bitmap scaled = Bitmap.createScaledBitmap(sampled, width, height, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, SPEED_DATA_JPEG_QUALITY, out);
        return out.toByteArray();
    }

    public Screen createScreen(int width, int height, Bitmap.Config config, Bitmap output) {
        return new Screen(output);
    }

    /** One output bitmap showing the picture at a zoom level (1 fits it) and pan offsets (-1 to 1). */
    public class Screen {
        private final Bitmap mOutput;
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private float mZoom = 1.0f;
        private float mOffsetX = 0.0f;
        private float mOffsetY = 0.0f;
        private volatile boolean mCancelled = false;

        Screen(Bitmap output) {
            mOutput = output;
        }

        public void zoom(float level) {
            mZoom = level;
        }

        public void pan(float offsetX, float offsetY) {
            mOffsetX = offsetX;
            mOffsetY = offsetY;
        }

        /** Zooms with the given picture point in the middle, as far as the edges allow. */
        public void zoomPoint(float level, Point imagePoint) {
            mZoom = level;
            float scale = scale();
            mOffsetX = offset(imagePoint.x * scale, mWidth * scale, mOutput.getWidth());
            mOffsetY = offset(imagePoint.y * scale, mHeight * scale, mOutput.getHeight());
        }

        public Point screenToImageCoord(Point point) {
            float scale = scale();
            return new Point((int) ((point.x - origin(mWidth * scale, mOutput.getWidth(), mOffsetX)) / scale),
                    (int) ((point.y - origin(mHeight * scale, mOutput.getHeight(), mOffsetY)) / scale));
        }

        public void renderScreen() {
            if (mCancelled || mSource == null) {
                return;
            }
            float scale = scale();
            float left = origin(mWidth * scale, mOutput.getWidth(), mOffsetX);
            float top = origin(mHeight * scale, mOutput.getHeight(), mOffsetY);
            Canvas canvas = new Canvas(mOutput);
            canvas.drawColor(Color.BLACK);
            canvas.drawBitmap(mSource, null,
                    new RectF(left, top, left + mWidth * scale, top + mHeight * scale), mPaint);
        }

        /** Stops rendering for good: a cancelled decode is thrown away. */
        public void cancel() {
            mCancelled = true;
        }

        /** The output bitmap belongs to the caller; there is nothing else to free. */
        public void release() {
        }

        /** Fits the picture in the output without enlarging it, then applies the zoom. */
        private float scale() {
            return Math.min(1.0f, Math.min(mOutput.getWidth() / (float) mWidth,
                    mOutput.getHeight() / (float) mHeight)) * mZoom;
        }

        /** Where the picture starts: centred when it fits, else moved by the offset. */
        private float origin(float size, int out, float offset) {
            return size > out ? (out - size) * (offset + 1.0f) / 2.0f : (out - size) / 2.0f;
        }

        private float offset(float centre, float size, int out) {
            return size > out ? Math.max(-1.0f, Math.min(1.0f, (2.0f * centre - size) / (size - out))) : 0.0f;
        }
    }
}
