package com.motorola.MultishotViewerActions;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDiskIOException;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.Log;

import com.motorola.android.provider.MediaStoreMotExt;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Static helpers that keep Media Store rows and XMP metadata of burst pictures in step. Shooting
 * mode values written here: 2 for the main picture of a group, 1 for the previous main picture, 0
 * for a picture reset to normal.
 */
public class MultishotViewerActions extends XmpUtilityCore {

    public static final String TAG = "MultishotViewerActions";

    /*
     * Sets a new main picture of a burst group.
     * The actions are: putting new Xmp meta data and taking care of the database
     * -- context: application context
     * -- newmainpicture: Uri of the new picture to be set as the main picture
     * -- currentmainpicture: Uri of the current picture set as the main picture
     * -- returns true if everything is done properly
     */
    public static boolean updateMultishotMainPicture
    (Uri newmainpicture, Uri currentmainpicture, Handler handler, int what, Context context, ExecutorService poolthread){
        // The Media Store change runs first and synchronously. The XMP tasks are queued only if it
        // succeeded, so the returned status covers the database only; the XMP outcome comes later
        // through the handler.
        boolean status = false;
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = 0;
        mydata.mHandler = null;
        mydata.mXmpUtilityMode = XMP_UTILITY_UPDATE_MODE;
        mydata.mUri = newmainpicture;

        // Set the desired xmp tag, its integer value and its type
        mydata.mXmptag = TAG_XMP_SHOOTING_MODE;
        mydata.mValueInteger = 2;
        mydata.mValueType = XmpUtilityData.XMP_VALUE_TYPE_INTEGER;

        // Xmp Component UID
        mydata.mSchemaRegistered = registerNameSpace();

        // Scan media?
        mydata.mNotifyScanner = false;

        // Set the new main picture in the Media Store
        if (context != null){
            ContentResolver cr = context.getContentResolver();
            // getMediaID returns 0 for a path with no row, and
            // changeMultishotMainPictureInMediaStore refuses 0, so an unknown Uri gives false and
            // queues nothing.
            status = changeMultishotMainPictureInMediaStore(getMediaID(newmainpicture,cr), getMediaID(currentmainpicture,cr), context);
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "updateMultishotMainPicture status = " + status);
            }
            if (poolthread != null && status) {
                // If done properly, run the asynchronous task to update the XMP meta data
                try {
                    // A clone is queued because mydata is changed right after for the second task.
                    // The first task keeps the new picture, value 2 and no handler, so only the
                    // second task notifies the handler.
                    poolthread.execute(new XmpUtilityTask((XmpUtilityData.XmpMemberInfo)mydata.clone()));
                    // Change the previous main picture and change it to "normal" shooting mode
                    mydata.mMessage = what;
                    mydata.mHandler = handler;
                    mydata.mUri = currentmainpicture;
                    mydata.mValueInteger = 1;
                    poolthread.execute(new XmpUtilityTask((XmpUtilityData.XmpMemberInfo)mydata.clone()));
                } catch (CloneNotSupportedException ee){
                    Log.e(TAG, "updateMultishotMainPicture CloneNotSupportedException happened "
                            + "msg:" + ee.getMessage());
                    // False is reported here although the Media Store was already changed and the
                    // first task may already be queued.
                    status = false;
                }
            }
        }
        return status;
    }

    /*
     * Sets a new main picture of a burst group.
     * The actions are: putting new Xmp meta data and taking care of the database
     * -- context: application context
     * -- newmainpictureID: media ID of the new picture to be set as the main picture
     * -- currentmainpictureID: media ID of the current picture set as the main picture
     * -- returns true if everything is done properly
     */
    public static boolean updateMultishotMainPicture
    (Integer newmainpictureID, Integer currentmainpictureID, Handler handler, int what, Context context, ExecutorService poolthread){
        // Same flow as the Uri overload, but file Uris are looked up from the ids. getFileUri
        // gives null for an id with no row or path, and that null is handed to the task as it is.
        boolean status = false;
        if (context != null){
            XmpUtilityData xud = new XmpUtilityData();
            XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
            mydata.mContext = context;
            mydata.mMessage = 0;
            mydata.mHandler = null;
            mydata.mXmpUtilityMode = XMP_UTILITY_UPDATE_MODE;
            mydata.mUri = getFileUri(newmainpictureID, context.getContentResolver());

            // Set the desired xmp tag, its integer value and its type
            mydata.mXmptag = TAG_XMP_SHOOTING_MODE;
            mydata.mValueInteger = 2;
            mydata.mValueType = XmpUtilityData.XMP_VALUE_TYPE_INTEGER;

            // Xmp Component UID
            mydata.mSchemaRegistered = registerNameSpace();

            // Scan media?
            mydata.mNotifyScanner = false;

            // Set the new main picture in the Media Store
            status = changeMultishotMainPictureInMediaStore(newmainpictureID, currentmainpictureID, context);
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "updateMultishotMainPicture status = " + status);
            }

            if (poolthread != null && status) {
                // If done properly, run the asynchronous task to update the XMP meta data
                try {
                    poolthread.execute(new XmpUtilityTask((XmpUtilityData.XmpMemberInfo)mydata.clone()));
                    // Change the previous main picture and change it to "normal" shooting mode
                    mydata.mMessage = what;
                    mydata.mHandler = handler;
                    // Looked up before the second clone so the previous main picture's task gets
                    // its own file Uri.
                    mydata.mUri = getFileUri(currentmainpictureID, context.getContentResolver());
                    mydata.mValueInteger = 1;
                    poolthread.execute(new XmpUtilityTask((XmpUtilityData.XmpMemberInfo)mydata.clone()));
                } catch (CloneNotSupportedException ee){
                    Log.e(TAG, "updateMultishotMainPicture CloneNotSupportedException happened "
                            + "msg:" + ee.getMessage());
                    status = false;
                }
            }
        }
        return status;
    }

    /*
     * Sets a multishot picture as a normal picture
     */
    public static boolean updateMultishotToNormalPicture
    (Uri uri, Handler handler, int what, Context context, ExecutorService poolthread){
        // Returns false with nothing changed when context is null.
        boolean result = false;
        // Resetting MotShots params in the media store and in the picture uri
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_DELETE_MODE;
        mydata.mUri = uri;
        mydata.mSchemaRegistered = registerNameSpace();
        mydata.mNotifyScanner = true;

        // Set the Xmp name space
        mydata.mAXmpData = new ArrayList<>();
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SHOOTING_MODE, 0));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCE_NUMBER, 0));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_MULTIBURST_GROUP_ID, null));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCEFREQUENCY, 0));

        if (context != null){
            // Reset Database values
            ContentResolver cr = context.getContentResolver();
            // The XMP task below is queued whatever this returned. Without a pool, result becomes
            // false although the database row has already been reset.
            result = changeMultishotPicturetoNormalInMediaStore(getMediaID(uri, cr), cr);
            if (poolthread != null){
                // No clone is needed because mydata is not changed after this task is queued.
                poolthread.execute(new XmpUtilityTask(mydata));
            } else {
                result = false;
            }
        }

        return result;
    }

    /*
     * Sets a multishot picture as a normal picture
     */
    public static boolean updateMultishotToNormalPicture
    (Integer mediaID, Handler handler, int what, Context context, ExecutorService poolthread){
        boolean result = false;
        if (context != null){
            // Resetting MotShots params in the media store and in the picture uri
            XmpUtilityData xud = new XmpUtilityData();
            XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
            mydata.mContext = context;
            mydata.mMessage = what;
            mydata.mHandler = handler;
            mydata.mXmpUtilityMode = XMP_UTILITY_DELETE_MODE;
            // A null Uri from getFileUri, for an id with no file path, is still handed to the
            // task.
            mydata.mUri = getFileUri(mediaID, context.getContentResolver());
            mydata.mSchemaRegistered = registerNameSpace();
            mydata.mNotifyScanner = true;

            // Set the Xmp name space
            mydata.mAXmpData = new ArrayList<>();
            mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SHOOTING_MODE, 0));
            mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCE_NUMBER, 0));
            mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_MULTIBURST_GROUP_ID, ""));
            mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCEFREQUENCY, 0));
            if (context != null){
                // Reset Databse values
                result = changeMultishotPicturetoNormalInMediaStore(mediaID, context.getContentResolver());
                if (poolthread != null){
                    poolthread.execute(new XmpUtilityTask(mydata));
                } else {
                    result = false;
                }
            } else {
                result = false;
            }
        }
        return result;
    }

    /*
     * Sets a group of MotShots as normal pictures.
     */
    public static boolean updateAllMutishotsAsNormalPicture
    (String groupId, Handler handler, int what, Context context, ExecutorService poolthread){
        int count;
        boolean status = false;
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_DELETE_MODE;
        mydata.mSchemaRegistered = registerNameSpace();
        mydata.mNotifyScanner = true;

        // Set the Xmp name space
        mydata.mAXmpData = new ArrayList<>();
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SHOOTING_MODE, 0));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCE_NUMBER, 0));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_MULTIBURST_GROUP_ID, null));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCEFREQUENCY, 0));

        // context must not be null; its resolver is read without a check.
        ContentResolver cr = mydata.mContext.getContentResolver();
        List<Uri> afileuri = new ArrayList<Uri>();
        List<Integer> amediaid = new ArrayList<Integer>();
        // The two lists are filled in step, so index n of one matches index n of the other. The
        // return value is false only when an argument is null or a query failed.
        status = getUriAndMediaIdList(groupId, cr, amediaid, afileuri, false);
        // The lists are created above and are never null, so only a missing pool leads to the else
        // branch. An empty group still queues the database task but no XMP task, so the handler
        // gets no message from this call.
        if(amediaid != null && afileuri != null && poolthread != null){
            // The database task and the XMP tasks all go to the same pool; no order between them
            // is enforced here.
            poolthread.execute(new ChangeMultishotPicturetoNormalInMediaStoreTask(amediaid, cr));
            // This task is needed to update Mot Shots params in the media store
            // Parse afileuri and set them to normal
            int size = afileuri.size();
            // count starts at 1 so it equals size on the last Uri. With 3 Uris, tasks 1 and 2 get
            // no handler and task 3 gets it.
            count = 1;
            for(Uri u : afileuri){
                mydata.mUri = u;
                Log.d(TAG, "Starting xmp update for uri: " + u);
                // Only the last task notifies the handler
                if(count != size){
                    mydata.mHandler = null;
                }
                else {
                    mydata.mHandler = handler;
                }
                try {
                    // Cloned because mydata's Uri and handler change on every pass.
                    poolthread.execute(new XmpUtilityTask((XmpUtilityData.XmpMemberInfo)mydata.clone()));
                } catch (CloneNotSupportedException ee){
                    Log.e(TAG, "updateAllMutishotsAsNormalPicture CloneNotSupportedException happened "
                            + "msg:" + ee.getMessage());
                    // A failed clone drops only this Uri; the later Uris are still queued.
                    status = false;
                }
                count++;
            }
        }
        else {
            status = false;
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "updateAllMutishotsAsNormalPicture: list is empty. No picture for" +
                        "this group id: " + groupId);
            }
        }
        return status;
    }

    /*
     * Selects one MotShot as a normal picture.
     * It then deletes all the pictures of the group in the media store.
     */
    public static boolean updateSelectBestPicture(String groupId, Integer bestpictid, Handler handler, int what, Context context, ExecutorService poolthread){
        // status starts true and is combined with &=, so any failing step makes the result false.
        boolean status = true;
        int deletecount = 0;
        int index = 0;
        int bestpictindex = BEST_PICTURE_NOT_FOUND;
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_DELETE_MODE;
        mydata.mSchemaRegistered = registerNameSpace();
        mydata.mNotifyScanner = true;

        // Set the Xmp name space
        mydata.mAXmpData = new ArrayList<>();
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SHOOTING_MODE, 0));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCE_NUMBER, 0));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_MULTIBURST_GROUP_ID, null));
        mydata.mAXmpData.add(xud.createXmpData(TAG_XMP_SEQUENCEFREQUENCY, 0));

        List<Uri> afileuri = new ArrayList<Uri>();
        List<Integer> amediaid = new ArrayList<Integer>();
        // context must not be null; its resolver is read before the null check.
        ContentResolver cr = mydata.mContext.getContentResolver();
        if (cr != null && groupId != null){
            status &= getUriAndMediaIdList(groupId, cr, amediaid, afileuri, false);
            // Get the Best Picture Media Id
            for(Integer i : amediaid){
                if (!i.equals(bestpictid)){
                    index++;
                } else {
                    // Update Mot Shots params in the Media Store
                    status &= changeMultishotPicturetoNormalInMediaStore(i, cr);
                    // amediaid and afileuri were appended together, so the position of bestpictid
                    // in amediaid is also the index of its file Uri.
                    bestpictindex = index;
                    if (poolthread != null && bestpictindex < afileuri.size()){
                        // Reset Xmp parameters to the selected best picture
                        mydata.mUri = afileuri.get(bestpictindex);
                        try{
                            poolthread.execute(new XmpUtilityTask((XmpUtilityData.XmpMemberInfo)mydata.clone()));
                        } catch (CloneNotSupportedException ee){
                            Log.e(TAG, "updateXmpProperty CloneNotSupportedException happened "
                                    + "msg:" + ee.getMessage());
                            status = false;
                        }
                    } else {
                        // Without a pool the method returns false before the delete, though the
                        // best picture was already reset in the Media Store.
                        status = false;
                    }
                    break;
                }
            }
            // If bestpictid is not in the group, index stays -1 and nothing is deleted.
            if (bestpictindex == BEST_PICTURE_NOT_FOUND || !status){
                return false;
            } else {
                // Delete all pictures which belong to the same group id from the Media Store
                if (groupId != null){
                    // The best picture was reset first, which set its multiburst_group_id to an
                    // empty string. This delete by group id therefore leaves it out and removes
                    // only the other members. Swapping the order would delete the best picture as
                    // well.
                    deletecount = cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            "multiburst_group_id = ?", new String[]{groupId});
                    // Deleting no row counts as a failure, for example when the best picture was
                    // the only member of the group.
                    if (deletecount == 0){
                        status = false;
                    }
                    if(XMP_UTILITY_DBG){
                        Log.d(TAG, "updateSelectBestPicture: " + deletecount + " lines and files deleted");
                    }
                }
            }
        }
        else {
            status = false;
            Log.d(TAG, "updateSelectBestPicture: Content resolver pr groupid is null. Exiting");
        }
        return status;
    }

    /*
     * Updates the Media Store to set a new main picture
     * -- Returns true if everything is done properly
     */
    private static boolean changeMultishotMainPictureInMediaStore(Integer newmainpictureID, Integer currentmainpictureID, Context context) {
        boolean status = true;
        boolean result = true;
        int updatestatus = 0;

        // Ids of 0 or below are refused, which covers the 0 that getMediaID returns for an unknown
        // path.
        if (newmainpictureID == null || currentmainpictureID == null || context == null || newmainpictureID <= 0 || currentmainpictureID <= 0) {
            status = false;
            if (XMP_UTILITY_DBG)
                Log.d(TAG, "One picture ID or content resolver is null. Exiting");
        } else {
            if (XMP_UTILITY_DBG) {
                Log.d(TAG, "Setting as main picture ID: " + newmainpictureID);
                Log.d(TAG, "Setting as normal picture ID: " + currentmainpictureID);
            }
            ContentResolver cr = context.getContentResolver();

            ContentValues values = new ContentValues();
            values.clear();
            values.put("shooting_mode", new Integer(2));
            // Set this picture as the main picture
            try {
                // The new main picture is updated before the previous one. If this update throws,
                // the second one is still attempted, but the result is false.
                updatestatus = cr.update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.valueOf(newmainpictureID)), values, MediaStore.MediaColumns._ID + " =?",  new String[]{Long.toString(newmainpictureID)});
            } catch (NullPointerException ee) {
                Log.e(TAG, "NullPointerException " + ee.getCause() + "  " + ee.getMessage());
                status = false;
            }
            // Set the previous picture as a normal picture
            values.clear();
            values.put("shooting_mode", new Integer(1));
            try {
                updatestatus &= cr.update(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        Long.valueOf(currentmainpictureID)), values, MediaStore.MediaColumns._ID + " =?",  new String[]{Long.toString(currentmainpictureID)});
            } catch (NullPointerException ee) {
                Log.e(TAG, "NullPointerException " + ee.getCause() + "  " + ee.getMessage());
                status = false;
            }
        }
        if (status && updatestatus != 0) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    /*
     * This method must be called when a picture is considered as a normal picture
     * -- Returns true if everything is done properly
     */
    static boolean changeMultishotPicturetoNormalInMediaStore(Integer mediaID, ContentResolver cr) {
        // Package-private so ChangeMultishotPicturetoNormalInMediaStoreTask can call it. Returns
        // true only when the image row was updated and at least one multishots row was then
        // deleted. An image with no multishots row gives false even though its image row was
        // reset.
        boolean status = true;
        int updatecount = 0;
        if (mediaID == null || mediaID <= 0 || cr == null) {
            status = false;
        } else {
            ContentValues values = new ContentValues();
            values.clear();
            values.put("shooting_mode", new Integer(0));
            // An empty group id stops the picture from matching group id selections on the images
            // table, such as the delete in updateSelectBestPicture.
            values.put("multiburst_group_id", "");
            try {
                updatecount = cr.update(ContentUris.withAppendedId(MediaStore.Images.Media.getContentUri("external"),
                        Long.valueOf(mediaID)), values, "_id=?",  new String[]{Long.toString(mediaID)});
            } catch (NullPointerException ee) {
                Log.e(TAG, "NullPointerException " + ee.getCause() + "  " + ee.getMessage());
                status = false;
            }

            // Also delete the picture from the multishots table
            if (status && updatecount > 0) {
                String[] wherePara = {Long.toString(mediaID)};
                // updatecount is reused, so from here it holds the number of deleted multishots
                // rows, and that number decides the return value.
                updatecount = cr.delete(MediaStoreMotExt.Images.Multishots.getContentUri("external"), "image_id =?", wherePara);
                if(XMP_UTILITY_DBG){
                    Log.d(TAG, "Setting this picture media id to normal: " + mediaID);
                }
            }
        }

        if (status && updatecount > 0) {
            return true;
        } else {
            return false;
        }
    }



    /*
     * This private method returns the media ID of a picture uri
     */
    private static Integer getMediaID(Uri pictureuri, ContentResolver cr) {
        // The picture is looked up by file path, with DATA equal to pictureuri.getPath(). Returns
        // 0, not null, when cr is null, nothing matches or the query fails.
        boolean status = true;
        Cursor c = null;
        Integer mediaID = 0;
        if (cr != null) {
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "getMediaID: cr not null pictureuri: " + pictureuri);
            }
            try {
                // Create a cursor to get the picture media ID from the MediaStore
                c = cr.query( Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                        .appendQueryParameter("limit", "1")
                        .build(),
                        new String[] {Images.ImageColumns._ID}, // Pictures ID
                        Images.ImageColumns.DATA + " =?",// Clause
                        new String[] {pictureuri.getPath()}, // look to one uri identified
                        null);// Sort
            } catch (SQLiteDiskIOException ioex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ioex.toString());
            } catch (Exception ex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ex.toString());
            }

            // Only the first row is read; further rows with the same path are ignored.
            if (c != null && (c.getCount() > 0) && c.moveToFirst()) {
                // Get the Images ID
                int idindex = c.getColumnIndex(Images.ImageColumns._ID);
                // Get values
                mediaID = c.getInt(idindex);
                if(XMP_UTILITY_DBG){
                    Log.d(TAG, "Media id: " + mediaID + " retrieved");
                }
            }
            if(c != null)
                c.close();
        } else {
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "cr is null");
            }
        }
        return mediaID;
    }

    /*
     * This private method returns a file uri related to a picture ID
     */
    private static Uri getFileUri(Integer mediaID, ContentResolver cr) {
        // Returns a file Uri built from the DATA column. It is null when cr or mediaID is null,
        // mediaID is 0 or below, the row is missing or its path is null.
        boolean status = true;
        Uri localuri = null;
        Cursor c = null;
        String filepath = null;
        if (cr != null && mediaID != null && mediaID > 0) {
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "getFileUri: cr not null mediaID: " + mediaID);
            }
            try {
                // Create a cursor to get the picture file path from the MediaStore
                c = cr.query(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        mediaID),
                        new String[] {Images.ImageColumns.DATA}, // Picture file path
                        null,// Clause
                        null,
                        null);// Sort
            } catch (SQLiteDiskIOException ioex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ioex.toString());
            } catch (Exception ex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ex.toString());
            }

            if (c != null && (c.getCount() > 0) && c.moveToFirst()) {
                // Get the file path
                int dataindex = c.getColumnIndex(Images.ImageColumns.DATA);
                // Get values
                filepath = c.getString(dataindex);
                if(XMP_UTILITY_DBG){
                    Log.d(TAG, "filepath: " + filepath + " retrieved");
                }
            }
            if(c != null)
                c.close();
        } else {
            if(XMP_UTILITY_DBG){
                Log.d(TAG, "cr is null");
            }
        }
        if(filepath != null){
            localuri = Uri.fromFile(new File(filepath));
        }
        return localuri;
    }

    private static boolean getUriAndMediaIdList(String groupid, ContentResolver cr, List<Integer> amediaid, List<Uri> afileuri, boolean onlydistinctsequencenumber) {
        // Appends to the given lists, and callers pass empty ones. Ids come in ascending order
        // from the multishots table, and an id is added only together with its file Uri, so both
        // lists keep the same length and matching indexes. Rows with an id of 0 or below or no
        // file path are skipped. Returns false on a null argument or a failed query; an empty
        // group returns true with empty lists.
        boolean status = true;
        Cursor c = null;
        Cursor c2 = null;
        Integer mediaID = 0;
        Log.d(TAG, "groupid = " + groupid);

        if (cr != null && amediaid != null && afileuri != null) {
            String limit = null;
            try {
                // Rows are limited to the number of distinct sequence numbers, capped at 6. For
                // example, 9 distinct numbers give the limit "6".
                if(onlydistinctsequencenumber){
                    // Get limit string
                    limit = getStringDistinctSequenceNumber(cr, groupid, MAX_PICT_WITH_GROUPID_INT);
                    // Create a cursor to get the picture media ID from the MultishotTable
                    c = cr.query(MediaStoreMotExt.Images.Multishots.getContentUri("external").
                            buildUpon()
                            .appendQueryParameter("limit", limit)
                            .build(),
                            new String[] {"image_id"}, // Pictures ID
                            "multiburst_group_id = ?",// Clause
                            new String[] {groupid},
                            "image_id ASC");// Sort
                }
                else {
                    // Create a cursor to get the picture media ID from the MultishotTable
                    c = cr.query(MediaStoreMotExt.Images.Multishots.getContentUri("external"),
                            new String[] {"image_id"}, // Pictures ID
                            "multiburst_group_id = ?",// Clause
                            new String[] {groupid},
                            "image_id ASC");// Sort
                }
            } catch (SQLiteDiskIOException ioex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ioex.toString());
            } catch (Exception ex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ex.toString());
            }

            if (c != null && (c.getCount() > 0) && c.moveToFirst()) {
                // Get the Images ID
                int mediaIDIndex = c.getColumnIndex("image_id");
                // Get values
                do {
                    mediaID = new Integer(c.getInt(mediaIDIndex));
                    if (mediaID != null && mediaID > 0){
                        // Create a cursor to get the picture file path from the MediaStore
                        try {
                            c2 = cr.query(Images.Media.EXTERNAL_CONTENT_URI.buildUpon()
                                    .appendQueryParameter("limit", "1")
                                    .build(),
                                    new String[] {Images.Media.DATA}, // Picture file path
                                    Images.ImageColumns._ID + " = ?",// Clause
                                    new String[] {Long.toString(mediaID)},
                                    null);// Sort
                        } catch (SQLiteDiskIOException ioex) {
                            // A failed path query for one id sets status to false, but the loop
                            // goes on with the next id.
                            status = false;
                            if (c2 != null){
                                c2.close();
                                c2 = null;
                            }
                            Log.v(TAG, ioex.toString());
                        } catch (Exception e) {
                            status = false;
                            if (c2 != null){
                                c2.close();
                                c2 = null;
                            }
                            Log.v(TAG, e.toString());
                        }
                        if (c2 != null && (c2.getCount() > 0) && c2.moveToFirst()){
                            Uri localuri;
                            int dataIndex = c2.getColumnIndex(Images.Media.DATA);
                            String filename = c2.getString(dataIndex);
                            if (filename != null){
                                localuri = Uri.fromFile(new File(filename));
                                afileuri.add(localuri);
                                amediaid.add(mediaID);
                            }
                        }
                        if (c2 != null) {
                            c2.close();
                            c2 = null;
                        }
                    }
                } while (c.moveToNext());
                if (c2 != null){
                    c2.close();
                }
            }
            if (c != null){
                c.close();
            }
        } else {
            status = false;
        }
        return status;
    }

    public static int getMultiShotMainPictureId(Context context, String groupId) {
        // Returns the _id of the first row with shooting mode 2 in the group, or -1 when there is
        // none or the query fails. context must not be null.
        boolean status = true;
        Uri localuri = MediaStoreMotExt.Images.MultishotsInfo.getContentUri("external");
        Cursor c = null;
        Integer mainPictureId = null;

        // Main picture (shooting mode 2) of the given burst group
        String selectionString = "( + multiburst_group_id = ?)and shooting_mode = 2";

        try {
            // Get the main picture ID of the burst group
            c = context.getContentResolver().query(
                    localuri,
                    new String[] { "_id"},
                    selectionString, new String[] {groupId}, null);
        } catch (SQLiteDiskIOException ioex) {
            status = false;
            if (status)
                c.close();
            c = null;
            Log.v(TAG,ioex.toString());
        } catch (Exception e) {
            status = false;
            if (status)
                c.close();
            c = null;
            Log.v(TAG,e.toString());
        }
        if (c != null && (c.getCount() > 0) && c.moveToFirst()) {
            mainPictureId = c.getInt(0);
        }
        if (c != null) {
            c.close();
        }
        return mainPictureId!= null ? mainPictureId : -1;
    }

    /*
     * This method retrieve the maximum number of entries to be looked depending on a distinct number sequence
     */
    public static String getStringDistinctSequenceNumber(ContentResolver cr, String groupid, int maxNumber){
        // Returns the count as a string for use as a query limit. maxNumber 0 means no cap. With
        // maxNumber 6, 10 distinct numbers give "6" and 4 give "4". A null cr or a failed query
        // gives "0".
        Cursor c = null;
        boolean status = true;
        int distinctsequencenumber = 0;
        if (cr != null) {
            try {
                // Create a cursor to get the Sequence Number Distinct Count
                c = cr.query(MediaStoreMotExt.Images.Multishots.getContentUri("external"),
                        new String[] {"DISTINCT sequence_number"}, // Sequence number
                        "multiburst_group_id = ?",// Clause
                        new String[] {groupid},
                        null);// Sort
            } catch (SQLiteDiskIOException ioex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ioex.toString());
            } catch (Exception ex) {
                status = false;
                if (status)
                    c.close();
                c = null;
                Log.v(TAG,ex.toString());
            }
            if (c != null){
                distinctsequencenumber = c.getCount();
                if(maxNumber != 0 && distinctsequencenumber > maxNumber){
                    distinctsequencenumber = maxNumber;
                }
                c.close();
            }
        }
        return new Integer(distinctsequencenumber).toString();
    }

}
