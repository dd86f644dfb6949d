/*
 * Applies one queued XmpMemberInfo request to an image file on an executor thread, then reports
 * the outcome. When a uri is given, run writes the file, clears the request's tag list and, if
 * asked, broadcasts a media scan. It then sends the handler a message whose what is mMessage and
 * whose obj is the Boolean result, and finally submits an optional follow-up Runnable to the same
 * pool. The write opens the file for update, picks or builds a packet according to the mode,
 * applies every tag, and puts the packet back only if the library accepts it.
 */
package com.motorola.MultishotViewerActions;

import android.content.Intent;
import android.os.Message;
import android.util.Log;

import com.motorola.android.xmp.XMPException;
import com.motorola.android.xmp.XMPFile;
import com.motorola.android.xmp.XMPFileFactory;
import com.motorola.android.xmp.XMPMeta;
import com.motorola.android.xmp.XMPMetaFactory;
import com.motorola.android.xmp.options.FileCloseOptions;
import com.motorola.android.xmp.options.FileOpenOptions;

import java.util.concurrent.ExecutorService;


public class XmpUtilityTask implements Runnable {
    public static final String TAG = "XmpUtilityTask";
    public static boolean XMP_UTILITY_TASK_DBG = false;

    /**
     * Single-step task; no follow-up is scheduled.
     */
    public XmpUtilityTask(XmpUtilityData.XmpMemberInfo xmpdata){
        mXmpdata = xmpdata;
        mPostTask = null;
        mPool = null;
    }

    public XmpUtilityTask(XmpUtilityData.XmpMemberInfo xmpdata,
                            Runnable postxmptask,
                            ExecutorService pool){
        mXmpdata = xmpdata;
        mPostTask = postxmptask;
        mPool = pool;
    }

    @Override
    public void run() {

        // Starts true, so a request with no uri reports success to the handler without touching
        // any file.
        boolean uritaskstatus = true;
        if (mXmpdata.mUri != null) {
            uritaskstatus = updateImageMetaDataTask(mXmpdata);
            if (XMP_UTILITY_TASK_DBG) Log.d(TAG, 
                  "updateImageMetaDataTask status = " + uritaskstatus);
            /* cleanup */
            if(mXmpdata.mAXmpData != null) mXmpdata.mAXmpData.clear();
            // The caller's list was cleared just above, so it cannot be reused after queuing; the
            // scan broadcast goes out whether or not the write succeeded.
            if(mXmpdata.mNotifyScanner && mXmpdata.mContext != null){
                mXmpdata.mContext.sendBroadcast(
                        new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE",
                                mXmpdata.mUri));
            }
        }
        if (mXmpdata.mHandler != null) {
            if (XMP_UTILITY_TASK_DBG) Log.d(TAG, "KPI: BURST_JPEG_ALL_METADATA_STORED_TO_FILE sending message: " + mXmpdata.mMessage);
            // obtainMessage(what, obj) boxes the result, so the receiver reads msg.obj as a
            // Boolean.
            Message msg = mXmpdata.mHandler.obtainMessage(mXmpdata.mMessage,
                    uritaskstatus);
            if (msg != null) {
                uritaskstatus &= mXmpdata.mHandler.sendMessage(msg);
            }

        }
        // The follow-up runs only when both values came through the three-argument constructor,
        // and it is queued, not run inline, after the write and message above.
        if( mPostTask != null && mPool != null){
            mPool.execute(mPostTask);
        }

    }


    private Runnable mPostTask;
    private ExecutorService mPool;
    private XmpUtilityData.XmpMemberInfo mXmpdata ;

    /**
     * Returns false when the namespace cannot be registered, the file cannot be opened, no packet
     * is available in UPDATE or DELETE mode, or the library throws; otherwise true. If canPutXMP
     * rejects the packet, nothing is written, yet the result stays true.
     */
    private Boolean updateImageMetaDataTask(XmpUtilityData.XmpMemberInfo xmpdata){
         boolean result = false;
         // The do/while(false) lets the registration check leave early with break and skip all the
         // file work.
         do {
             if(!xmpdata.mSchemaRegistered) {
                 // Registers on the worker thread when the request was built before
                 // registerNameSpace had succeeded; the result is written back into the request.
                 xmpdata.mSchemaRegistered = XmpUtilityCore.registerNameSpace();
             }
             if (!xmpdata.mSchemaRegistered){
                 result = false;
                 if (XMP_UTILITY_TASK_DBG) Log.d(TAG,
                         "updateImageMetaDataTask: Xmp schema not registered");
                 break;
             }
             try{
                 FileOpenOptions foOpt = new FileOpenOptions();
                 // Opened for update so that putXMP and the close below can write the packet back
                 // into the file.
                 foOpt.setOption(FileOpenOptions.OPEN_FOR_UPDATE, true);
                 XMPFile xmp = XMPFileFactory.create();
                 result = xmp.open(xmpdata.mUri
                         .getPath(), 538976288, foOpt);
                 if(result){
                   try {
                     XMPMeta xmpObj = null;
                     // SET_MODE_NO_GET_XMP never reads the existing packet, so the file ends up
                     // with only the tags in this request.
                     if(xmpdata.mXmpUtilityMode != XmpUtilityCore.XMP_UTILITY_SET_MODE_NO_GET_XMP){
                         xmpObj = xmp.getXMP();
                     }
                     // UPDATE and DELETE keep xmpObj null when the file has no packet and fall
                     // into the failure branch below; the two SET modes start from an empty packet
                     // instead.
                     if(xmpObj == null && ( xmpdata.mXmpUtilityMode == XmpUtilityCore.XMP_UTILITY_SET_MODE
                            || xmpdata.mXmpUtilityMode == XmpUtilityCore.XMP_UTILITY_SET_MODE_NO_GET_XMP)){
                        xmpObj = XMPMetaFactory.create();
                     }
                     if(xmpObj != null){
                         // A non-null batch list takes precedence and the single-tag fields are
                         // ignored; an empty list puts the packet back with no change.
                         if(xmpdata.mAXmpData != null){
                             for(XmpUtilityData.XmpData mydata : xmpdata.mAXmpData){
                                 // The mode is checked for each entry before its value type, so in
                                 // DELETE mode every listed tag is removed whatever its value
                                 // fields hold.
                                 if(xmpdata.mXmpUtilityMode == XmpUtilityCore.XMP_UTILITY_DELETE_MODE){
                                   xmpObj.deleteProperty(XmpUtilityCore.NS_MotMobility,
                                      mydata.mXmptag);
                                 } else if (mydata.mValueType == XmpUtilityData.XMP_VALUE_TYPE_STRING){
                                     xmpObj.setProperty(XmpUtilityCore.NS_MotMobility,
                                             mydata.mXmptag,
                                             mydata.mValueString, null);
                                 } else {
                                     Log.d(TAG,"mValueInteger" +mydata.mValueInteger);
                                     xmpObj.setPropertyInteger(XmpUtilityCore.NS_MotMobility,
                                             mydata.mXmptag,
                                             mydata.mValueInteger, null);
                                 }
                             }
                         } else {
                             if(xmpdata.mXmpUtilityMode == XmpUtilityCore.XMP_UTILITY_DELETE_MODE){
                                 xmpObj.deleteProperty(XmpUtilityCore.NS_MotMobility,
                                    xmpdata.mXmptag);
                              } else if (xmpdata.mValueType == XmpUtilityData.XMP_VALUE_TYPE_STRING){
                                 xmpObj.setProperty(XmpUtilityCore.NS_MotMobility,
                                         xmpdata.mXmptag,
                                         xmpdata.mValueString, null);
                             } else {
                                 xmpObj.setPropertyInteger(XmpUtilityCore.NS_MotMobility,
                                         xmpdata.mXmptag,
                                         xmpdata.mValueInteger, null);
                             }
                         }

                         // If the packet is rejected, the file is left as it was.
                         if (xmp.canPutXMP(xmpObj)){
                             xmp.putXMP(xmpObj);
                         }else if (XMP_UTILITY_TASK_DBG) Log.d(TAG,
                                 "updateImageMetaDataTask:Can not put the xmp packet into the uri:\n"
                                 + xmpdata.mUri);
                     } else {
                         result = false;
                         if (XMP_UTILITY_TASK_DBG) Log.d(TAG,
                             "updateImageMetaDataTask:Fail to create a new xmp Packet");
                     }
                   } finally {
                     // Close runs after every successful open, including when no packet was
                     // written or an XMPException was thrown.
                     FileCloseOptions cfOpt = new FileCloseOptions();
                     cfOpt.setOption(FileCloseOptions.UPDATE_SAFELY, true);
                     xmp.close(cfOpt);
                   }
                 } else if (XMP_UTILITY_TASK_DBG) Log.d(TAG,
                         "updateImageMetaDataTask:Can open file at uri:\n" + xmpdata.mUri);
             }
             catch (XMPException exp) {
                 Log.e(TAG, "updateImageMetaDataTask:Exception happened:"
                         + exp.getErrorCode() + "msg:" + exp.getMessage());
                 result = false;
             }
         }while(false);
         return Boolean.valueOf(result);
    }
}
