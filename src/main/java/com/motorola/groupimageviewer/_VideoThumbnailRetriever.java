/*
 * Runnable that grabs a frame from the video at filePath into bitmap, then wakes a thread waiting
 * on this object. Any failure to open or decode leaves bitmap null, and the retriever is released
 * before the wake-up.
 */
package com.motorola.groupimageviewer;

import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import java.io.IOException;

class _VideoThumbnailRetriever implements Runnable {
    private static final String TAG = "_VideoThumbnailRetriever";
    String filePath = null;
    Bitmap bitmap = null;

    _VideoThumbnailRetriever(String filepath) {
        filePath = filepath;
    }

    @Override
    public void run() {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(filePath);
            bitmap = retriever.getFrameAtTime();
        } catch (Exception e) {
            Log.v(TAG, "VideoThumbnailRetriever thumbnail is not retrieved");
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                Log.v(TAG, "VideoThumbnailRetriever release failed");
            }
        }

        // notify needs this object's monitor, and it wakes only a thread already waiting on it.
        synchronized (this) {
            Log.d(TAG, "VideoThumbnailRetriever notify ");
            notify();
        }
    }
}
