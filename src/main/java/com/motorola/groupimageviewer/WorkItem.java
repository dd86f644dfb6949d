package com.motorola.groupimageviewer;

import android.graphics.Bitmap;

// A work item describes an image to load for display in the Grid or on
// the 3D view.  After the item is loaded, it will be stored in mBitmap
class WorkItem {
    protected static final String TAG = "WorkItem";

    ImageManager.IImage mImage;
    Bitmap mBitmap;

    // The tag uniquely identifies the item for the 3D view
    int mTag;

    // The x,y location (within a bigger bitmap) where this item should be placed
    int mTargetX;
    int mTargetY;

    // Runnable to call when this image is loaded
    LoadedCallback mOnLoadedRunnable;

    // Indicate we should post the mOnLoadedRunnable back to the UI thread
    boolean mPostBack;

    // If mMini is true, we will load the (smaller) thumbnail.  Otherwise, load the full-sized image
    boolean mMini;

    // Flag this item to indicate if Abort needs to be set
    public boolean mAbort;

    /**
     * Set to -2 until a load stores a result; toString prints it.
     */
    int mLoadResult;

    boolean mPrescan;

    boolean mUsed;

    WorkItem (ImageManager.IImage image, int tag, LoadedCallback onLoadedRunnable,
            boolean postBack, boolean mini) {
        mImage = image;
        mTag = tag;
        mOnLoadedRunnable = onLoadedRunnable;
        mPostBack = postBack;
        mMini = mini;
        mAbort = false;
        mLoadResult = -2;
        mPrescan = false;
        mUsed = false;
    }

    /**
     * Equality depends only on the image and mMini. mTag and the target position are ignored, so
     * one image queued at two positions compares equal.
     */
    @Override
    public boolean equals(Object s) {
        boolean ret = false;

        // The exact-class check means items of different subclasses are never equal, even for the
        // same image.
        if (s != null && s.getClass() == getClass() && s instanceof WorkItem) {
            WorkItem temp = (WorkItem) s;

            if (mImage != null && mImage.equals(temp.mImage) &&
                    mMini == temp.mMini) {
                ret = true;
            }
        }
        return ret;
    }

    @Override
    public String toString() {
        return "Position: " + mTag + " Mini: " + mMini + " result: " +
        mLoadResult;
    }

    @Override
    public int hashCode() {
        // From the image alone, as equals compares it, so equal items hash alike.
        return mImage != null ? mImage.hashCode() : 0;
    }
}
