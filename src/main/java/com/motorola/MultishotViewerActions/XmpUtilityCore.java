/*
 * Reads XMP properties in the MotMobility namespace from image files on the calling thread, and
 * queues writes to them as background tasks. Reads go through getXmpMeta, which first calls
 * registerNameSpace; that method registers the namespace once in the static mSchema and records
 * the outcome in mSchemaRegistered. Each update or set method packs its arguments into an
 * XmpUtilityData.XmpMemberInfo, copies the current mSchemaRegistered flag into it, and hands it to
 * an XmpUtilityTask on the given executor. The task later reports through the Handler with message
 * code what. The boolean these methods return only tells whether a task was queued, not whether
 * the file was written.
 */
package com.motorola.MultishotViewerActions;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;

import com.motorola.android.xmp.XMPException;
import com.motorola.android.xmp.XMPFile;
import com.motorola.android.xmp.XMPFileFactory;
import com.motorola.android.xmp.XMPMeta;
import com.motorola.android.xmp.XMPMetaFactory;
import com.motorola.android.xmp.XMPSchemaRegistry;
import com.motorola.android.xmp.options.FileCloseOptions;
import com.motorola.android.xmp.options.FileOpenOptions;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;

public class XmpUtilityCore {
    public static final String TAG = "XmpUtilityCore";
    /**
     * Public and mutable; when true, registerNameSpace logs each attempt to register.
     */
    public static boolean XMP_UTILITY_DBG = false;

    /**
     * Stored in XmpMemberInfo.mXmpUtilityMode and read by XmpUtilityTask. UPDATE edits only a
     * packet the file already has, SET creates an empty packet when the file has none,
     * SET_MODE_NO_GET_XMP never reads the old packet, and DELETE removes the named tags.
     */
    public final static int XMP_UTILITY_GET_MODE = 0;
    public final static int XMP_UTILITY_UPDATE_MODE = 1;
    public final static int XMP_UTILITY_SET_MODE = 2;
    public final static int XMP_UTILITY_SET_MODE_NO_GET_XMP = 3;
    public final static int XMP_UTILITY_DELETE_MODE = 4;

    public final static int BEST_PICTURE_NOT_FOUND = -1;

    /**
     * Namespace for every property read here and written by XmpUtilityTask; registerNameSpace
     * binds it to the prefix below.
     */
    public final static String NS_MotMobility = "http://ns.motorola.com/MotorolaMobility/1.0/";
    public final static String NS_MotMobility_PREFIX = "MotMobility";
    public final static String TAG_XMP_MULTIBURST_GROUP_ID = "MultiBurstGroupIdentifier";
    public final static String TAG_XMP_SEQUENCE_NUMBER = "SequenceNumber";
    public final static String TAG_XMP_SHOOTING_MODE = "ShootingMode";
    public final static String TAG_XMP_SEQUENCEFREQUENCY = "MultiBurstSequenceFrequency";
    /**
     * String and int forms of the same limit of 6; keep the two in step.
     */
    public final static String MAX_PICT_WITH_GROUPID = "6";
    public final static int MULTI_SHOT_MAIN_PICTURE_SEQUENCE_NUMBER = 0;
    public final static int MAX_PICT_WITH_GROUPID_INT = 6;
    /**
     * Mirrors mSchema != null after the last registerNameSpace call and starts false, so a task
     * queued before any successful registration registers the namespace itself on the worker
     * thread.
     */
    private static boolean mSchemaRegistered = false;
    /**
     * Cached registry; once it is non-null, registerNameSpace no longer calls the library.
     */
    private static XMPSchemaRegistry mSchema = null;

    /**
     * On the first successful call, fetches the schema registry and registers NS_MotMobility under
     * its prefix; later calls only report the cached result. If the registry comes back null or
     * registration throws, mSchema stays null and the next call tries again. Returns true once
     * registered and updates mSchemaRegistered to match.
     */
    public static boolean registerNameSpace(){
        if(mSchema == null){
            try {
                if(XmpUtilityCore.XMP_UTILITY_DBG) Log.d(TAG, "registerNameSpace - mSchema is null");
                mSchema = XMPMetaFactory.getSchemaRegistry();
                if (mSchema != null) {
                    mSchema.registerNamespace(NS_MotMobility, NS_MotMobility_PREFIX);
                }
            } catch (XMPException exp) {
                Log.e(TAG, "registerNameSpace:Exception happened:"
                        + exp.getErrorCode() + "msg:" + exp.getMessage());
                // Drop the registry so that a failed registration is not cached as success and is
                // retried on the next call.
                mSchema = null;
            }
        }
        mSchemaRegistered= (mSchema != null);
        return mSchema != null;
    }

    /**
     * Reads the packet of the file at uri, synchronously; null when the file or its packet is
     * missing.
     */
    private static XMPMeta getXmpMeta(Uri uri) {
        XMPMeta xmpObj = null;
        if (uri != null && registerNameSpace()) {
            try {
                XMPFile xmp = XMPFileFactory.create();
                // Opened without OPEN_FOR_UPDATE, unlike the write path in XmpUtilityTask; when
                // open returns false, nothing is closed and null is returned.
                if (xmp.open(uri.getPath(), 538976288, new FileOpenOptions())) {
                    try {
                        xmpObj = xmp.getXMP();
                    } finally {
                        // Close in finally so the file is released even if getXMP throws; that
                        // exception then reaches the catch below.
                        xmp.close(new FileCloseOptions());
                    }
                }
            } catch (XMPException exp) {
                Log.e(TAG, "getXmpMeta:Exception happened:"
                        + exp.getErrorCode() + "msg:" + exp.getMessage());
            }
        }
        return xmpObj;
    }

    /**
     * Opens and parses the file on every call, so reading several tags costs one file open per
     * tag. Returns notfoundvalue when uri is null, the namespace cannot be registered, the file
     * has no packet, or the lookup yields null or throws.
     */
    public static String getXmpProperty(Uri uri,
                                         String xmptag,
                                         String notfoundvalue) {
        String value = null;
        XMPMeta xmpObj = getXmpMeta(uri);
        try {
            if (xmpObj != null) {
                value = xmpObj.getPropertyString(NS_MotMobility, xmptag);
            }
        } catch (XMPException exp) {
            Log.e(TAG, "getXmpProperty:Exception happened:"
                    + exp.getErrorCode() + "msg:" + exp.getMessage());
        }
        return value != null ? value : notfoundvalue;
    }

    /**
     * Integer form of the same lookup; any XMPException from reading the value as an integer is
     * logged and gives notfoundvalue.
     */
    public static int getXmpProperty(Uri uri,
                                         String xmptag,
                                         int notfoundvalue) {
        Integer value = null;
        XMPMeta xmpObj = getXmpMeta(uri);
        try {
            if (xmpObj != null) {
                value = xmpObj.getPropertyInteger(NS_MotMobility, xmptag);
            }
        } catch (XMPException exp) {
            Log.e(TAG, "getXmpProperty:Exception happened:"
                    + exp.getErrorCode() + "msg:" + exp.getMessage());
        }
        return value != null ? value : notfoundvalue;
    }

    /**
     * Queues an update of one string tag; the task leaves a file without a packet unchanged and
     * reports false to the handler. mNotifyScanner is set, so a media scan broadcast for uri
     * follows the attempt whether or not it succeeded. Returns false only when pool is null; then
     * nothing runs and the handler gets no message.
     */
    public static boolean updateXmpProperty(Uri uri,
            String xmptag,
            String value,
            Handler handler,
            int what,
            Context context,
            ExecutorService pool) {
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_UPDATE_MODE;
        mydata.mUri = uri;
        mydata.mXmptag = xmptag;
        mydata.mValueString = value;
        mydata.mValueType = XmpUtilityData.XMP_VALUE_TYPE_STRING;
        mydata.mSchemaRegistered = mSchemaRegistered;
        mydata.mNotifyScanner = true;
        boolean status = true;
        if( pool != null ){
            // The task runs later on a pool thread; context, handler and uri are held until then.
            pool.execute(new XmpUtilityTask(mydata));
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Integer counterpart of the string update above, with the same queuing and scan behaviour.
     */
    public static boolean updateXmpProperty(Uri uri,
            String xmptag,
            int value,
            Handler handler,
            int what,
            Context context,
            ExecutorService pool) {
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_UPDATE_MODE;
        mydata.mUri = uri;
        mydata.mXmptag = xmptag;
        mydata.mValueInteger = value;
        mydata.mValueType = XmpUtilityData.XMP_VALUE_TYPE_INTEGER;
        mydata.mSchemaRegistered = mSchemaRegistered;
        mydata.mNotifyScanner = true;
        boolean status = true;
        if( pool != null ){
            pool.execute(new XmpUtilityTask(mydata));
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Batch update: every XmpData in dataarray is written within one open and close of the file.
     * The list is stored by reference and the task clears it after running, so callers must not
     * reuse or change it once it is queued.
     */
    public static boolean updateXmpProperty(Uri uri,
            ArrayList<XmpUtilityData.XmpData> dataarray,
            Handler handler,
            int what,
            Context context,
            ExecutorService pool){
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mAXmpData = dataarray;
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_UPDATE_MODE;
        mydata.mUri = uri;
        mydata.mSchemaRegistered = mSchemaRegistered;
        mydata.mNotifyScanner = true;
        boolean status = true;
        if( pool != null ){
            pool.execute(new XmpUtilityTask(mydata));
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Unlike the update variants, a file with no packet gets a new one. mNotifyScanner keeps its
     * default of false, so no scan broadcast is sent.
     */
    public static boolean setXmpProperty(Uri uri,
            String xmptag,
            String value,
            Handler handler,
            int what,
            Context context,
            ExecutorService pool) {
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_SET_MODE;
        mydata.mUri = uri;
        mydata.mXmptag = xmptag;
        mydata.mValueString = value;
        mydata.mValueType = XmpUtilityData.XMP_VALUE_TYPE_STRING;
        mydata.mSchemaRegistered = mSchemaRegistered;
        boolean status = true;
        if( pool != null ){
            pool.execute(new XmpUtilityTask(mydata));
        } else {
            status = false;
        }
        return status;
    }

    public static boolean setXmpProperty(Uri uri,
            String xmptag,
            int value,
            Handler handler,
            int what,
            Context context,
            ExecutorService pool) {
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_SET_MODE;
        mydata.mUri = uri;
        mydata.mXmptag = xmptag;
        mydata.mValueInteger = value;
        mydata.mValueType = XmpUtilityData.XMP_VALUE_TYPE_INTEGER;
        mydata.mSchemaRegistered = mSchemaRegistered;
        boolean status = true;
        if( pool != null ){
            pool.execute(new XmpUtilityTask(mydata));
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Uses SET_MODE_NO_GET_XMP: the task builds a fresh packet holding only the tags in dataarray
     * and puts it in place of the file's packet, so other properties in the old packet are not
     * kept. The list is cleared after the run, and no scan broadcast is sent.
     */
    public static boolean setXmpProperty(Uri uri,
            ArrayList<XmpUtilityData.XmpData> dataarray,
            Handler handler,
            int what,
            Context context,
            ExecutorService pool){
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mAXmpData = dataarray;
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_SET_MODE_NO_GET_XMP;
        mydata.mUri = uri;
        mydata.mSchemaRegistered = mSchemaRegistered;
        boolean status = true;
        if( pool != null ){
            pool.execute(new XmpUtilityTask(mydata));
        } else {
            status = false;
        }
        return status;
    }

    /**
     * Same as the batch set above, but once the write and the handler message are done, the task
     * submits postxmptask to the same pool, so it starts only after this file has been handled. If
     * pool is null, neither one runs.
     */
    public static boolean setXmpProperty(Uri uri,
            ArrayList<XmpUtilityData.XmpData> dataarray,
            Handler handler,
            int what,
            Context context,
            Runnable postxmptask,
            ExecutorService pool){
        XmpUtilityData xud = new XmpUtilityData();
        XmpUtilityData.XmpMemberInfo mydata = xud.new XmpMemberInfo();
        mydata.mAXmpData = dataarray;
        mydata.mContext = context;
        mydata.mMessage = what;
        mydata.mHandler = handler;
        mydata.mXmpUtilityMode = XMP_UTILITY_SET_MODE_NO_GET_XMP;
        mydata.mUri = uri;
        mydata.mSchemaRegistered = mSchemaRegistered;
        boolean status = true;
        if( pool != null ){
            pool.execute(new XmpUtilityTask(mydata, postxmptask, pool));
        } else {
            status = false;
        }
        return status;
    }

}
