/*
 * Work item that remembers the grid ImageView the loaded bitmap is meant for. clearImageView drops
 * that reference, after which getImageView returns null. Equality and hashing are inherited, so
 * the view plays no part in them.
 */
package com.motorola.groupimageviewer;

import android.widget.ImageView;

class WorkItemGridView extends WorkItem {

    private ImageView mImageView;

    WorkItemGridView (ImageView iv, ImageManager.IImage image, int position,
            LoadedCallback onLoadedRunnable, boolean postBack,
            boolean mini) {
        super (image, position, onLoadedRunnable, postBack, mini);

        mImageView = iv;
    }

    public ImageView getImageView() {
        return mImageView;
    }

    public void clearImageView() {
        mImageView = null;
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
