/*
 * Work item for the 3D view that also carries display size, media type and selection state, set
 * through setAttributes after construction. Equality and hashing are WorkItem's, so these
 * attributes play no part in them.
 */
package com.motorola.groupimageviewer;

class WorkItem3D extends WorkItem {

    // Display attributes of the item in the 3D view
    int mWidth;
    int mHeight;
    int mMediaType;
    boolean mSelected;

    WorkItem3D (ImageManager.IImage image, int position, LoadedCallback onLoadedRunnable,
            boolean postBack, boolean mini) {
        super (image, position, onLoadedRunnable, postBack, mini);
    }

    public void setAttributes (int width, int height, int mediaType,
            boolean selected) {
        mWidth = width;
        mHeight = height;
        mMediaType = mediaType;
        mSelected = selected;
    }

    @Override
    public boolean equals(Object s) {
        return super.equals(s);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }

}
