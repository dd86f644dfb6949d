/*
 * Custom view that frames one picture. drawAnimatedView stores a target rectangle and a bitmap and
 * requests a redraw. onDraw then draws a white border around that rectangle grown by 5 pixels and
 * stretches the bitmap into it. reset recycles the held bitmap, so the view owns the bitmap it was
 * given and callers must not use it after reset.
 */
package com.motorola.groupimageviewer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class BurstModeAnimatedView extends View {
	int mTotalTicks = 0;
	Bitmap mCurrentPicture = null;
	int mCurrentTickCount = 0;
	//cordinates of area for the single photo to be shown
	Rect mOriginalBox = new Rect(0, 0, 0, 0);
	private Paint mPaint = new Paint();
	private String TAG = "BurstModeAnimatedView";

	public BurstModeAnimatedView(Context context) {
		super(context);

	}

	public BurstModeAnimatedView(Context context, AttributeSet attrs) {
		super(context, attrs);

	}

	public BurstModeAnimatedView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);

	}

	@Override
	protected void onFinishInflate() {

		if (mPaint != null) {
			mPaint.setFilterBitmap(true);
			mPaint.setDither(true);
		}

		// Clearing the will-not-draw flag makes the framework call onDraw; the filter and dither
		// flags set above smooth the bitmap when it is stretched.
		setWillNotDraw(false);
		super.onFinishInflate();

	}

	public void drawAnimatedView(Rect r, Bitmap bitmap) {
		Log.d(TAG, "drawAnimatedView");
		if (bitmap != null)
			Log.d(TAG, "drawAnimatedView...bitmap not null");
		else
			Log.d(TAG, "drawAnimatedView...bitmap null");

		mOriginalBox.set(r);

		mCurrentPicture = bitmap;

		startAnimation();
	}

	private void startAnimation() {
		mTotalTicks=1;
		mCurrentTickCount = 0;
		invalidate();

	}

	public void reset() {
		Log.d(TAG, "reset");
		if (mCurrentPicture != null) {
			mCurrentPicture.recycle();
			mCurrentPicture = null;

		}

	}

	private void stopAnimation() {

		mCurrentTickCount = 6;

	}

	/**
	 * Each tick widens the frame by 2 pixels per side; at tick 3 a box from 10 to 110 becomes 4 to
	 * 116. invalidate asks for the next frame.
	 */
	private void drawAnimate(Canvas c) {
		Log.d(TAG, "drawAnimate");
		Rect currentBox = new Rect(mOriginalBox.left
				- (mCurrentTickCount * 2), mOriginalBox.top
				- (mCurrentTickCount * 2), mOriginalBox.right
				+ (mCurrentTickCount * 2), mOriginalBox.bottom
				+ (mCurrentTickCount * 2));

		mPaint.setColor(Color.WHITE);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(2.0f);

		c.drawRect(currentBox, mPaint);

		// Tell the framework to redraw us in a bit
		invalidate();

	}

	@Override
	protected void onDraw(Canvas canvas) {
		Log.d(TAG, "onDraw");
		// make the bounding rectangle all transparent.
		mPaint.setColor(Color.TRANSPARENT);

		mPaint.setStyle(Paint.Style.FILL);

		canvas.drawRect(mOriginalBox, mPaint);

		// Example: box (10, 20, 110, 220) becomes (5, 15, 115, 225), and the bitmap is stretched
		// to 110 by 210. Because the bitmap is drawn after the frame, it covers the inner 3 pixels
		// of the 6-pixel stroke.
		Rect currentBox = new Rect(mOriginalBox.left - 5, mOriginalBox.top - 5,
				mOriginalBox.right + 5, mOriginalBox.bottom + 5);

		mPaint.setColor(Color.WHITE);

		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(6.0f);

		canvas.drawRect(currentBox, mPaint);
		if (mCurrentPicture != null)
			canvas.drawBitmap(mCurrentPicture, null, currentBox, mPaint);
	}

}
