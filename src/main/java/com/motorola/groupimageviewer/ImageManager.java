/*
 * Builds the viewer's picture lists from the Media Store. burstModeImages queries the image rows
 * that share a burst group id and wraps each row's id, file path and size in an Image. It returns
 * those Images in an ImageList. Each Image keeps the ContentResolver it was made with, and later
 * uses it for its mini thumbnail lookup and for orientation updates on its own content Uri. query
 * turns a provider failure into null, and callers treat null as no rows. One shared ImageManager
 * comes from instance().
 */
package com.motorola.groupimageviewer;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.util.ArrayList;

/**
 * Pictures of the Media Store: the lists the viewer shows and the decoders that draw them.
 */
public class ImageManager {

    static final String TAG = "ImageManager";

    /**
     * Order matters: burstModeImages reads these columns by index 0 to 3 as id, path, width and
     * height.
     */
    private static final String[] IMAGE_PROJECTION = {
        MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA, MediaStore.Images.Media.WIDTH,
        MediaStore.Images.Media.HEIGHT};
    private static final String[] THUMB_PROJECTION = {MediaStore.Images.Thumbnails.DATA};

    /**
     * Created on the first instance() call and returned by every later one.
     */
    private static ImageManager sInstance = null;

    public enum DataLocation { ALL }

    public interface IImageList {
        int getCount();
        IImage getImageAt(int i);
        void deactivate();
    }

    public interface IImage {
        long fullSizeImageId();
        String getDataPath();
        int getWidth();
        int getHeight();
        ImageDecoder getImageDecoder(int width, int height, boolean useSpeedData);
        ImageDecoder getThumbDecoder();
        Bitmap miniThumbFromDb();
        boolean rotateImageBy(int degrees);
    }

    public static ImageManager instance() {
        if (sInstance == null) {
            sInstance = new ImageManager();
        }
        return sInstance;
    }

    /**
     * The pictures of one burst group, in image id order. inclusion 1 means images, the only kind
     * a burst holds.
     */
    public IImageList burstModeImages(Context context, ContentResolver cr, DataLocation location,
            int inclusion, String groupId) {
        ArrayList<IImage> images = new ArrayList<IImage>();
        // Rows are matched on the group id column and sorted by _ID ascending, so position i in
        // the list is the picture with the i-th smallest id.
        Cursor c = query(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, IMAGE_PROJECTION,
                "multiburst_group_id = ?", new String[] {groupId}, MediaStore.Images.Media._ID + " ASC");
        // A null cursor from a failed query gives an empty list, never a null one.
        if (c != null) {
            while (c.moveToNext()) {
                // Indexes follow IMAGE_PROJECTION; cr is stored in each Image for its later
                // thumbnail and rotation calls.
                images.add(new Image(cr, c.getLong(0), c.getString(1), c.getInt(2), c.getInt(3)));
            }
            c.close();
        }
        return new ImageList(images);
    }

    /** A resolver query; null where the provider refuses it. */
    public static Cursor query(Context context, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        try {
            return context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    sortOrder);
        } catch (RuntimeException e) {
            // Any RuntimeException from the provider, such as a refused Uri or an unknown column,
            // is logged at warn level and turned into null, so every caller must null-check.
            Log.w(TAG, "query of " + uri + " failed: " + e.toString());
            return null;
        }
    }

    public static boolean isImage(IImage image) {
        // True only for the Image class built here; any other IImage implementation gives false.
        return image instanceof Image;
    }

    private static class ImageList implements IImageList {
        private ArrayList<IImage> mImages;

        ImageList(ArrayList<IImage> images) {
            mImages = images;
        }

        public int getCount() {
            return mImages.size();
        }

        public IImage getImageAt(int i) {
            return mImages.get(i);
        }

        public void deactivate() {
            // Replaces the list instead of clearing it, so the list passed to the constructor is
            // not touched; afterwards getCount is 0 and any getImageAt throws
            // IndexOutOfBoundsException.
            mImages = new ArrayList<IImage>();
        }
    }

    private static class Image implements IImage {
        private final ContentResolver mResolver;
        private final long mId;
        private final String mDataPath;
        private final int mWidth;
        private final int mHeight;

        Image(ContentResolver cr, long id, String dataPath, int width, int height) {
            mResolver = cr;
            mId = id;
            mDataPath = dataPath;
            mWidth = width;
            mHeight = height;
        }

        private Uri contentUri() {
            // Rebuilt on each call from the external images Uri with this row's id appended.
            return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mId);
        }

        public long fullSizeImageId() {
            return mId;
        }

        public String getDataPath() {
            return mDataPath;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        /** A decoder of the picture's file for a width x height screen, with speed data if asked. */
        public ImageDecoder getImageDecoder(int width, int height, boolean useSpeedData) {
            // With speed data, the decoder also gets the resolver and this row's Uri; without it,
            // both are null and the decoder has only the path, the id and the target size.
            return useSpeedData ? new ImageDecoder(mDataPath, mId, width, height, mResolver, contentUri())
                    : new ImageDecoder(mDataPath, mId, width, height, null, null);
        }

        public ImageDecoder getThumbDecoder() {
            // Asks for a 0 x 0 target with no speed data; what a zero size means is left to
            // ImageDecoder.
            return getImageDecoder(0, 0, false);
        }

        public Bitmap miniThumbFromDb() {
            Bitmap thumb = null;
            Cursor c = mResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    THUMB_PROJECTION, "image_id = ? AND kind = ?",
                    new String[] {Long.toString(mId), Integer.toString(MediaStore.Images.Thumbnails.MINI_KIND)},
                    null);
            if (c != null) {
                // Only the first matching row is used; no row, a null path or a file BitmapFactory
                // cannot decode all leave the result null.
                if (c.moveToFirst() && c.getString(0) != null) {
                    thumb = BitmapFactory.decodeFile(c.getString(0));
                }
                c.close();
            }
            return thumb;
        }

        /** Turns the picture by its stored orientation; false when its row can't be changed. */
        public boolean rotateImageBy(int degrees) {
            Cursor c = mResolver.query(contentUri(), new String[] {MediaStore.Images.Media.ORIENTATION},
                    null, null, null);
            if (c == null) {
                return false;
            }
            // A missing row counts as orientation 0 and still goes on to the update, which then
            // changes nothing and returns false.
            int orientation = c.moveToFirst() ? c.getInt(0) : 0;
            c.close();
            ContentValues values = new ContentValues(1);
            // Wraps the sum into 0..359, negatives included: 270 + 180 = 450 gives 90, and 0 - 90
            // = -90 gives (-90 + 360) % 360 = 270.
            values.put(MediaStore.Images.Media.ORIENTATION, ((orientation + degrees) % 360 + 360) % 360);
            // True only when the provider reports at least one changed row.
            return mResolver.update(contentUri(), values, null, null) > 0;
        }
    }
}
