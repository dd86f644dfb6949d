/*
 * Runnable that walks a list of media IDs and resets each to a normal picture in the Media Store,
 * so the group-wide reset can run on an executor thread.
 */
package com.motorola.MultishotViewerActions;

import android.content.ContentResolver;
import android.util.Log;

import java.util.List;

public class ChangeMultishotPicturetoNormalInMediaStoreTask implements Runnable{

    public static final String TAG = "ChangeMultishotPicturetoNormalInMediaStoreTask";

    List<Integer> mMediaID;
    ContentResolver mCr;

    public ChangeMultishotPicturetoNormalInMediaStoreTask(List<Integer> amediaid, ContentResolver cr) {
        mMediaID = amediaid;
        mCr = cr;
    }

    @Override
    public void run(){
        // Parse mMediaID and set them as normal in the Media Store
        for(Integer i : mMediaID){
            // The helper's result is not checked, so the loop continues past IDs it cannot update.
            MultishotViewerActions.changeMultishotPicturetoNormalInMediaStore(i, mCr);
            Log.d(TAG, "Changing to normal media id: " + i);
        }
   }
}
