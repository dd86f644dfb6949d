/*
 * Renders an image, either a file or a byte array, into a caller-supplied Bitmap through an
 * ImageProcessor screen, and keeps zoom and pan state in step with that screen. When built from a
 * file under external storage with a resolver and URI, it first loads a cached "speed data"
 * buffer, or generates one, saves it and registers it through the MediaStoreMotExt provider.
 * setOutputBitmap must be called before zooming, panning or decode: until then mScreen is null and
 * those methods do nothing or return false. Zoom is held as an absolute scale kept within
 * mBaseZoom and mBaseZoom * 9. Pan is held both as a pixel centre in the zoomed fitted image and
 * as a -1..1 offset given to the screen.
 */
package com.motorola.groupimageviewer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.motorola.android.image.ImageProcessor;
import com.motorola.android.provider.MediaStoreMotExt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;

class ImageDecoder {
	/**
	 * Render-mode codes; setRenderMode forwards its int argument unchanged as processor parameter
	 * 0.
	 */
	public static class RenderMode
	{
		static final int SPEED = 0;
		static final int NORMAL = 1;
		static final int QUALITY = 2;
	}

	/**
	 * Direction codes for canPan and pan; any other value makes both return false.
	 */
	public static class PanDirection
	{
		static final int PAN_UP = 0;
		static final int PAN_DOWN = 1;
		static final int PAN_LEFT = 2;
		static final int PAN_RIGHT = 3;
	}

	private static final String TAG= "Image Decoder";
	/**
	 * Query pieces for the speed-data table; the FIELD_SPEED_DATA_* indices must follow
	 * SD_PROJECTION's column order, so index 1 reads "_data".
	 */
	private static final String sWhereClause = "(image_id=?)";
	private static final String[] IMAGE_PROJECTION = {"_id", "_data"};
	private static final String[] SD_PROJECTION = {"_id", "_data", "image_id"};

	private static final int FIELD_SPEED_DATA_ID = 0;
	private static final int FIELD_SPEED_DATA_DATA = 1;
	private static final int FIELD_SPEED_DATA_IMAGE_ID = 2;

	private static final int FIELD_IMAGE_ID = 0;
	private static final int FIELD_IMAGE_DATA = 1;

	/**
	 * A generated speed-data file is stored at external storage + this directory +
	 * imageUri.hashCode() + this extension.
	 */
	private static final String sSpeedDataDir = "/dcim/.spmo/";
	private static final String sSpeedDataExt = ".spmo";

	/**
	 * sPanRate is the number of pixels one pan() step moves; sZoomRate multiplies or divides mZoom
	 * per zoomIn/zoomOut step (2.0 becomes 2.1); sMaxZoom is the maximum relative to the base
	 * zoom.
	 */
	private static final int sPanRate = 20;
	private static final float sZoomRate = 1.05f;
	private static final float sMaxZoom = 9.0f;


	public boolean animationFrameRendered = false;

	private ImageProcessor mImageProcessor = null;
	private ImageProcessor.Screen mScreen = null;
	private String mFilePath = null;

	/**
	 * Output size, copied from the bitmap in setOutputBitmap and used as the view size in all pan
	 * maths.
	 */
	private int mOutWidth = 0;
	private int mOutHeight = 0;
	private Bitmap mOutBuf = null;
	
	/**
	 * Image size after fitting into the output at zoom 1; multiplied by mZoom to get the zoomed
	 * size.
	 */
	private int mInitialWidth = 0;
	private int mInitialHeight = 0;

	/**
	 * mZoom is the absolute scale given to the screen; callers see it relative to mBaseZoom.
	 */
	private float mZoom = 1.0f;
	private float mBaseZoom = 1.0f;
	private float mMaxZoom = sMaxZoom;

	/**
	 * mPanX/mPanY are the view centre in pixels of the zoomed fitted image; mOffsetX/mOffsetY are
	 * the same centre clamped to -1..1, with -1 at the left or top edge.
	 */
	private float mPanX = 0.0f;
	private float mPanY = 0.0f;
	private float mOffsetX = 0.0f;	
	private float mOffsetY = 0.0f;
	
	/**
	 * Quality and mode arguments passed to ImageProcessor.createSpeedData.
	 */
	private int SPEED_DATA_QUALITY = 5;
	private int SPEED_DATA_MODE = 5;

	/**
	 * Speed data is looked up only when both resolver and imageUri are non-null and the path lies
	 * under external storage; otherwise the processor gets null. An Error from the ImageProcessor
	 * constructor is rethrown wrapped in the unchecked UndeclaredThrowableException.
	 */
	ImageDecoder(String filePath, long id, int dispWidth, int dispHeight, ContentResolver resolver, Uri imageUri) {
		Log.d(TAG, "creating ImageDecoder for image" + filePath);
		byte[] sd = null;
		mFilePath = filePath;
		if (resolver != null && imageUri != null) {
			if (filePath.startsWith(Environment.getExternalStorageDirectory().toString())) {
				sd = getSpeedData(resolver, mFilePath, id, imageUri, dispWidth, dispHeight);
			}
		}
			
		try {
			mImageProcessor = new ImageProcessor(mFilePath,  sd);
		} catch (Error e) {
			Log.e(TAG, "new ImageProcessor ERROR!");
			throw new UndeclaredThrowableException(e);
		}
	}
	
	/**
	 * No speed data is used here, and getImagePath returns null for decoders built this way.
	 */
	ImageDecoder(byte buffer[])
	{
		Log.d(TAG, "creating ImageDecoder for ByteArray");
		byte[] sd = null;

		mFilePath = null;
		try {
			Log.d(TAG, "call new ImageProcessor\n");
			mImageProcessor = new ImageProcessor(buffer, sd );
		} catch (Error e) {
			Log.e(TAG, "new ImageProcessor ERROR!");
			throw new UndeclaredThrowableException(e);
		}
	}

	public int getImageWidth ()
	{
		return mImageProcessor.getImageWidth();
	}
	
	public int getImageHeight ()
	{
		return mImageProcessor.getImageHeight();
	}
	
	public String getImagePath()
	{
		return mFilePath;
	}

	public Bitmap getOutputBitmap() 
	{
		return mOutBuf;
	}
	
	public int getNumberOfFrames()
	{
		return mImageProcessor.getSourceAttributeInt(ImageProcessor.ImageAttribute.AGIF_FRAMECOUNT);
	}
	
	/**
	 * Reports zoom relative to the base: base 0.5 and mZoom 1.0 give 2.0.
	 */
	public float getZoomLevel()
	{
		return mZoom / mBaseZoom;
	}

	public int setFrameNumber(int frame)
	{
		return mImageProcessor.setAGIFFrame(frame);
	}
	
	public void setRenderMode(int mode)
	{
		mImageProcessor.setParameter(0, mode);
	}

	/**
	 * Releases any earlier screen and binds a new one to this bitmap; a bitmap whose config is
	 * null is treated as RGB_565. It then refits the image and recentres the pan, but leaves mZoom
	 * unchanged. A null bitmap throws at getWidth.
	 */
	public void setOutputBitmap(Bitmap bitmap)
	{
		if (mOutBuf != null && mScreen != null) {
			mScreen.release();
		}
		mOutBuf = bitmap;
		mOutWidth = mOutBuf.getWidth();
		mOutHeight = mOutBuf.getHeight();
		Bitmap.Config colorFormat = bitmap.getConfig();
		if (colorFormat == null) {
			colorFormat = Bitmap.Config.RGB_565;	
		}
		mScreen = mImageProcessor.createScreen(mOutWidth, mOutHeight, colorFormat, mOutBuf);
		
		calcInitialDimensions();
	}

	/**
	 * Drops the screen and bitmap references, so every method that needs mScreen does nothing
	 * afterwards.
	 */
	public void release()
	{
		if (mImageProcessor != null) {
			mImageProcessor.release();
			mScreen = null;
			mOutBuf = null;
		}
	}

	/**
	 * Sets the fit scale and scales the maximum with it (base 0.5 gives max 4.5), then zooms to
	 * the base, which renders.
	 */
	public void setBaseZoomLevel(float zoomLevel)
	{
		mBaseZoom = zoomLevel;		
		mMaxZoom = mBaseZoom * sMaxZoom;
		zoomToLevel(mBaseZoom);
	}

	/**
	 * One step in: 1.0 becomes 1.05, and a step past the maximum is clamped to it by zoomToLevel.
	 */
	public boolean zoomIn()
	{
		boolean isHandled = false;
		if (mScreen != null && mZoom < mMaxZoom) {
			float level = mZoom * sZoomRate;
			isHandled = zoomToLevel(level);
		}
		return isHandled;
	}

	/**
	 * One step out: 1.05 becomes 1.0; a result below the base is clamped to the base.
	 */
	public boolean zoomOut()
	{
		Log.d(TAG, "zoomOut zoom: " + mZoom);
		boolean isHandled = false;
		if (mScreen != null && mZoom > mBaseZoom) {
			float level = mZoom / sZoomRate;
			isHandled = zoomToLevel(level);
		}
		return isHandled;
	}

	/**
	 * Takes a level relative to the base zoom, so 1.0 means fitted.
	 */
	public boolean zoomTo(float zoomLevel)
	{
		return zoomToLevel(mBaseZoom * zoomLevel);
	}
	
	/**
	 * After clamping, the ratio of new to old zoom scales the stored pan centre so the same image
	 * point stays centred: zoom 1 to 2 moves the centre (400,300) to (800,600). mZoom must be
	 * updated before adjustCenter, because panTo derives offsets from mInitialWidth * mZoom.
	 * adjustCenter does not render, so the screen is drawn only once, at the end.
	 */
	private boolean zoomToLevel(float zoomLevel)
	{
		boolean isHandled = false;
		if (mScreen != null) {
			if (zoomLevel > mMaxZoom) 
				zoomLevel = mMaxZoom;
			else if (zoomLevel <= mBaseZoom)
				zoomLevel = mBaseZoom;


			float zoomRate = zoomLevel / mZoom;
			mZoom = zoomLevel;
			mScreen.zoom(mZoom);
			adjustCenter(zoomRate);
			mScreen.renderScreen();
			
			isHandled = true;
		}
		return isHandled;
	}
	
	/**
	 * The zoom level is relative to the base and clamped. panX/panY are an absolute pixel centre
	 * at the new zoom and are applied through panTo, which renders.
	 */
	public boolean zoomAndPanTo(float zoomLevel, float panX, float panY)
	{
		boolean isHandled = false;
		Log.d(TAG, "zoomAndPanTo zoom: " + zoomLevel + " (" + panX + "," + panY + ")");
		zoomLevel = zoomLevel * mBaseZoom;
		
		if (mScreen != null) {
			if (zoomLevel > mMaxZoom) 
				zoomLevel = mMaxZoom;
			else if (zoomLevel <= mBaseZoom)
				zoomLevel = mBaseZoom;
			Log.d(TAG, "Adjusted zoom: " + zoomLevel);
			mZoom = zoomLevel;
			mScreen.zoom(mZoom);
			panTo(panX, panY);
			isHandled = true;
		}
		return isHandled;
	}
	
	/**
	 * panX/panY are a point in screen pixels. The new stored centre is that point's position in
	 * the zoomed image: with an 800-wide output, centre 400, touch at 600 and rate 2, newPanX = 2
	 * * (400 + 200) = 1200. The screen zooms about the same point converted to image coordinates,
	 * and the offsets are then recomputed without calling mScreen.pan.
	 */
	public boolean zoomToPoint(float zoomLevel, float panX, float panY)
	{
		long zoomStartTime = System.currentTimeMillis();

		boolean isHandled = false;
		Log.d(TAG, "zoomToPoint zoomLevel: " + zoomLevel);
		zoomLevel = zoomLevel * mBaseZoom;
		Log.d(TAG, "zoomToPoint adjusted zoomLevel: " + zoomLevel);
		
		if (mScreen != null) {
			if (zoomLevel > mMaxZoom) 
				zoomLevel = mMaxZoom;
			else if (zoomLevel <= mBaseZoom)
				zoomLevel = mBaseZoom;

			float zoomRate = zoomLevel / mZoom;

			float newPanX = zoomRate * (mPanX + (panX - mOutWidth/2.0f));
			float newPanY = zoomRate * (mPanY + (panY - mOutHeight/2.0f));

			mZoom = zoomLevel;
			Point point = new Point ((int) panX, (int) panY);
			point = mScreen.screenToImageCoord(point);
			mScreen.zoomPoint(mZoom, point);
			mScreen.renderScreen();

			mOffsetX = convertPixelToOffset(newPanX, mInitialWidth * mZoom, mOutWidth);
			mOffsetY = convertPixelToOffset(newPanY, mInitialHeight * mZoom, mOutHeight);
			storePanPosition(newPanX, newPanY);
			long zoomTime = System.currentTimeMillis() - zoomStartTime;
			
			Log.d(TAG, "PERF: Zoom " + zoomTime + "ms");
	
			isHandled = true;
		}
		return isHandled;
	}

	public void rotate(int degree)
	{
		mImageProcessor.rotate(degree);
	}
	
	public void crop(int x, int y, int width, int height)
	{
		mImageProcessor.crop(x, y, width, height);
	}
	
	/**
	 * Moves by a relative pixel amount; clamping at the edges happens in panTo.
	 */
	public void panBy(float offsetX, float offsetY) {
		if (mScreen != null) {
			panTo(mPanX + offsetX, mPanY + offsetY);
		}
	}

	/**
	 * True only when the zoomed image is larger than the view on that axis and the offset is not
	 * already at the edge in that direction (-1 for up and left, 1 for down and right).
	 */
	public boolean canPan(int direction)
	{
		boolean result = false;

		switch (direction) {
			case PanDirection.PAN_UP:
				if (mOffsetY != -1.0f && (mInitialHeight * mZoom) > mOutHeight)
					result = true;
				break;
			case PanDirection.PAN_DOWN:
				if (mOffsetY != 1.0f && (mInitialHeight * mZoom) > mOutHeight)
					result = true;
				break;	
			case PanDirection.PAN_LEFT:
				if (mOffsetX != -1.0f && (mInitialWidth * mZoom) > mOutWidth)
					result = true;
				break;
			case PanDirection.PAN_RIGHT:
				if (mOffsetX != 1.0f && (mInitialWidth * mZoom) > mOutWidth)
					result = true;
				break;	
		}

		return result;
	}

	/**
	 * Checks only the edge offset, not the size. When the image fits, the offset is 0, so the call
	 * still pans and returns true.
	 */
	public boolean pan(int direction)
	{
		boolean isHandled = false;
		switch (direction) {
			case PanDirection.PAN_UP:
				if (mOffsetY != -1.0f) {
					panTo(mPanX, mPanY - sPanRate);
					isHandled = true;
				}
				break;
			case PanDirection.PAN_DOWN:
				if (mOffsetY != 1.0f) {
					panTo(mPanX, mPanY + sPanRate);
					isHandled = true;
				}
				break;	
			case PanDirection.PAN_LEFT:
				if (mOffsetX != -1.0f) {
					panTo(mPanX - sPanRate, mPanY);
					isHandled = true;
				}
				break;
			case PanDirection.PAN_RIGHT:
				if (mOffsetX != 1.0f) {
					panTo(mPanX + sPanRate, mPanY);
					isHandled = true;
				}
				break;	
		}
		return isHandled;
	}

	public void panTo(float x, float y) {
		panTo(x, y, true);
	}

	/**
	 * Converts the pixel centre to clamped offsets, hands them to the screen, then stores the
	 * centre snapped to an edge if clamped. Passing false lets a caller draw once after several
	 * changes.
	 */
	private void panTo(float x, float y, boolean renderScreen) {

		if (mScreen != null) {
			long panStartTime = System.currentTimeMillis();

			mOffsetX = convertPixelToOffset(x, mInitialWidth * mZoom, mOutWidth);
			mOffsetY = convertPixelToOffset(y, mInitialHeight * mZoom, mOutHeight);
			mScreen.pan(mOffsetX, mOffsetY);
			storePanPosition(x, y);
			
			if (renderScreen) {
				mScreen.renderScreen();
			}
		}
	}
	
	/**
	 * Sets the offsets directly; mPanX/mPanY keep their old values, so later pixel-based pans
	 * start from the previous centre.
	 */
	public void panToOffset(float offsetX, float offsetY)
	{
		if (mScreen != null) {
			mScreen.pan(offsetX, offsetY);
			mOffsetX = offsetX;
			mOffsetY = offsetY;
			mScreen.renderScreen();
		}
	}
	
	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	/**
	 * Fits the image to the output without upscaling. A 4000x3000 image in 800x480 gives sw 0.2
	 * and sh 0.16, so scale 0.16 and 640x480; smaller images keep their own size. The pan is
	 * centred on the result.
	 */
	private void calcInitialDimensions() {
		int iw;
		int ih;
		int vw;
		int vh;
		float sw;
		float sh;
		float scale;

		iw = getImageWidth();
		ih = getImageHeight();
		vw = mOutWidth;
		vh = mOutHeight;
		Log.i(TAG, "mOutWidth:" + mOutWidth + " mOutHeight:" + mOutHeight + " ImageWidth:" + iw + " ImageHeight:" + ih);

		if (iw > vw || ih > vh ) {
			sw    = vw / (float)iw;
			sh = vh / (float)ih;
			scale = Math.min(sw, sh);

			Log.i(TAG, "scaleFactor:" + scale + " widthFactor:" + sw + " heightFactor:" + sh);
			mInitialWidth = (int)(iw * scale);
			mInitialHeight = (int)(ih * scale);
		} else {
			mInitialWidth = iw;
			mInitialHeight = ih;
		}
	
		mPanX = mInitialWidth / 2.0f;
		mPanY = mInitialHeight / 2.0f;
	}
	
	/**
	 * Draws at the current zoom and pan; does nothing until a screen exists.
	 */
	public void decode()  
	{
		Log.d(TAG, "Enter decode\n");
		if (mScreen == null) 
		{
			Log.d(TAG, "Decoder not set correctly.\n");
			return;
		}
		
		long perfStartTime = System.currentTimeMillis();
		mScreen.renderScreen();
		long perfTime = System.currentTimeMillis() - perfStartTime;
		
		Log.d(TAG, "Decode Perf Info: " + perfTime + "ms");
	}

	public void cancelDecode()
	{
		if (mScreen != null) {
			mScreen.cancel();	
		}
	}

	/**
	 * Reads the file of the first speed-data row with this image_id into a buffer sized by
	 * available(). An existing but empty file gives null without regenerating. A failed read, or
	 * no row, leads to generation only when both display sizes are non-zero. The cursor is closed
	 * on every path.
	 */
	private byte[] getSpeedData(ContentResolver resolver, String path, long id, Uri imageUri, int dispWidth, int dispHeight) {
		byte buffer[] = null;
		Cursor sdCursor = null;
		Log.d(TAG, "Enter getSpeedData.");

		sdCursor = resolver.query(MediaStoreMotExt.Images.SpeedData.getContentUri("external"), SD_PROJECTION, sWhereClause, new String[] {String.valueOf(id)}, null);

		if (sdCursor != null && sdCursor.moveToFirst() && sdCursor.getCount() > 0) {
			Log.d(TAG, "Speed data found.");
			String data = sdCursor.getString(FIELD_SPEED_DATA_DATA);
			Log.d(TAG, "Opening file " + data);	
			FileInputStream is = null;
			try {
				is = new FileInputStream(data);
				if (is.available() > 0) {
					buffer = new byte[is.available()];
					is.read(buffer);
					Log.d(TAG, "Read file success!");
				} else {
					Log.e(TAG, "Speed Data file is empty.");
				}
			} catch (Exception e) {
				Log.e(TAG, "Reading speed data file failed. " + e.toString());
				if (dispWidth != 0 && dispHeight != 0) {
					buffer = createSpeedData(resolver, path, id, imageUri, dispWidth, dispHeight);
				}
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {}
				}
			}
		} else {
			if (dispWidth != 0 && dispHeight != 0) {
				Log.d(TAG, "No speed data found.");
				buffer = createSpeedData(resolver, path, id, imageUri, dispWidth, dispHeight);
			}
		}
		if (sdCursor != null) { 
			sdCursor.close();
		}
		Log.d(TAG, "Exit getSpeedData.");
		return buffer;
	}


	/**
	 * Measures the image bounds only and puts both image and display into landscape form. Images
	 * whose shorter side is under 1000 get no speed data. The image is divided by the largest of
	 * 16, 8, 4 or 2 that both integer size ratios reach; otherwise the display size is used. A
	 * 4000x3000 image on an 800x480 display gives ratios 5 and 6, so it is divided by 4, giving
	 * 1000x750; portrait images swap the result back.
	 */
	private byte[] createSpeedData(ContentResolver resolver, String path, long id, Uri imageUri, int dispWidth, int dispHeight) {
		byte[] buffer = null;
		Log.d(TAG, "Generating speed data...");
		ParcelFileDescriptor imagePfd = null;
		try {
			imagePfd = resolver.openFileDescriptor(imageUri, "r");

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFileDescriptor(imagePfd.getFileDescriptor(), null, options);

			int imageWidth = 0;
			int imageHeight = 0;

			if (options.outWidth > options.outHeight) {
				imageWidth = options.outWidth;
				imageHeight = options.outHeight;
			} else {
				imageHeight = options.outWidth;
				imageWidth = options.outHeight;
			}

			if (imageWidth >= 1000 && imageHeight >= 1000) {
				int scaledWidth = 0;
				int scaledHeight = 0;
				if (dispWidth > dispHeight) {
					scaledWidth = dispWidth;
					scaledHeight = dispHeight;
				} else {
					scaledHeight = dispWidth;
					scaledWidth = dispHeight;
				}

				int scaledWidthFactor = imageWidth / scaledWidth;
				int scaledHeightFactor = imageHeight / scaledHeight;

				int sdWidth = 0;
				int sdHeight = 0;

				if (scaledWidthFactor >= 16 && scaledHeightFactor >= 16) {
					sdWidth = imageWidth / 16;
					sdHeight = imageHeight / 16;

				} else if (scaledWidthFactor >= 8 && scaledHeightFactor >= 8) {
					sdWidth = imageWidth / 8;
					sdHeight = imageHeight / 8;

				} else if (scaledWidthFactor >= 4 && scaledHeightFactor >= 4) {
					sdWidth = imageWidth / 4;
					sdHeight = imageHeight / 4;

				} else if (scaledWidthFactor >= 2 && scaledHeightFactor >= 2) {
					sdWidth = imageWidth / 2;
					sdHeight = imageHeight / 2;

				} else {
					sdWidth = scaledWidth;
					sdHeight = scaledHeight;

				}
				
				if (options.outHeight > options.outWidth) {
					// Portrait
					int tmp = sdWidth;
					sdWidth = sdHeight;
					sdHeight = tmp;
				}

				long perfStartTime = System.currentTimeMillis();
				buffer = ImageProcessor.createSpeedData(path, SPEED_DATA_QUALITY, SPEED_DATA_MODE, sdWidth, sdHeight);
				long perfTime = System.currentTimeMillis() - perfStartTime;
				Log.d(TAG, "SpeedData Perf Info: " + buffer.length + "B " + perfTime + "ms");
			} else {
				Log.d(TAG, "Image too small. Not creating speed data.");
				buffer = null;
			}
		} catch (Exception e) {
			Log.e(TAG, "Creating speed data failed. " + e.toString());
			buffer = null;
		} finally {
			if (imagePfd != null) {
				try {
					imagePfd.close();
				} catch (IOException e) {}
			}
		}

		// The buffer is returned even if the directory, the file write or the database insert
		// fails; those failures are only logged.
		if (buffer != null) {
			FileOutputStream fos = null;
			String baseDirPath = Environment.getExternalStorageDirectory().toString() + sSpeedDataDir;
			File baseDir = new File(baseDirPath);
			if (!baseDir.isDirectory()) {
				if (!baseDir.mkdirs()) {
					Log.e(TAG, "Unable to create .spmo directory " + baseDir.toString());
				} else {
					Log.v(TAG, "Successfully created .spmo directory");
				}
			}

			String newSpeedDataPath = baseDirPath + imageUri.hashCode() + sSpeedDataExt;
			Log.v(TAG, "Storing speed data to file " + newSpeedDataPath);

			try {
				fos = new FileOutputStream(newSpeedDataPath);
				fos.write(buffer);

				Log.v(TAG, "Adding speed data entry to database.");
				ContentValues sdValues = new ContentValues();
				sdValues.put("_data", newSpeedDataPath);
				sdValues.put("image_id", id);

				resolver.insert(MediaStoreMotExt.Images.SpeedData.getContentUri("external"), sdValues);

				Log.v(TAG, "New speed data added to database.");

			} catch (Exception e) {
				Log.e(TAG, "Writing speed data file failed. " + e.toString());
			} finally {
				if (fos != null) {
					try {
						fos.close();
					} catch (IOException e) {}
				}
			}
		}
		return buffer;
	}
	
	/**
	 * Scales the pan centre by the zoom ratio and pans without rendering; the caller renders
	 * afterwards.
	 */
	private void adjustCenter(float zoomRate) {
		float newPanX = zoomRate * (mPanX);
		float newPanY = zoomRate * (mPanY);

		panTo(newPanX, newPanY, false);
	}


	/**
	 * Maps a pan centre in zoomed pixels to -1..1. Example: zoomed 2000, out 1000: pan 500 gives
	 * -1, 1000 gives 0, 1500 gives 1. Where the zoomed image fits in the view the offset is 0,
	 * whatever the pan.
	 */
	private float convertPixelToOffset(float panXY, float initialSize, float outSize) {
		// This is computed before the fit test, so equal sizes, which divide by zero, still end
		// with 0. Outside the fit case, the result is clamped to -1..1.
		float offset = ((2.0f * panXY) - initialSize) / (initialSize - outSize);

		if (initialSize <= outSize) {
			offset =  0.0f;
		} else if (offset < -1.0f) {
			offset = -1.0f;
		} else  if (offset > 1.0f) {
			offset = 1.0f;
		}

		return offset;
	}

	/**
	 * When an offset is clamped to an edge, the centre is snapped to the farthest valid centre, so
	 * later relative pans start from the edge. For example, zoomed width 2000, output 1000 and a
	 * request of 1800 give offset 1, so mPanX becomes 1500. The exact float comparisons hold
	 * because convertPixelToOffset assigns these literals.
	 */
	private void storePanPosition(float panX, float panY) {
		if (mOffsetX == 1.0f) {
			mPanX = (mInitialWidth * mZoom - mOutWidth/2.0f);
		} else  if (mOffsetX == -1.0f) {
			mPanX = (mOutWidth/2.0f);
		} else {
			mPanX = panX;
		}

		if (mOffsetY == 1.0f) {
			mPanY =  (mInitialHeight * mZoom - mOutHeight/2.0f);
		} else if (mOffsetY == -1.0f) {
			mPanY = (mOutHeight/2.0f);
		} else {
			mPanY = panY;
		}
	}
}
