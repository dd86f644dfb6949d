/*
 * Holds the request records that XmpUtilityCore passes to XmpUtilityTask. XmpData is one tag whose
 * value is an integer or a string, chosen by mValueType. XmpMemberInfo is a whole request: target
 * uri, mode, callback handler, and either a single tag or a list of XmpData. Both are inner
 * classes, so instances are made through an XmpUtilityData object, as in xud.new XmpMemberInfo().
 */
package com.motorola.MultishotViewerActions;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import java.util.ArrayList;

public class XmpUtilityData {

    /**
     * Selectors for mValueType; the task writes STRING with setProperty and any other value with
     * setPropertyInteger.
     */
    public static final int XMP_VALUE_TYPE_INTEGER = 0;
    public static final int XMP_VALUE_TYPE_STRING = 1;


    public class XmpData implements Cloneable {
        @Override
        protected Object clone() throws CloneNotSupportedException{
            XmpData clone = (XmpData) super.clone();
            return clone;
        }

        public String mXmptag;
        public int mValueInteger;
        public String mValueString;
        public int mValueType;
    }

    public class XmpMemberInfo implements Cloneable{

        @Override
        protected Object clone() throws CloneNotSupportedException{
            // super.clone copies references, so without the steps below the clone and the original
            // would share one list and the same XmpData objects.
            XmpMemberInfo clone = (XmpMemberInfo) super.clone();
            if(mAXmpData != null){
                clone.mAXmpData = (ArrayList<XmpData>)mAXmpData.clone();
                if(clone.mAXmpData != null){
                    // replace the shallow copies with deep copies
                    clone.mAXmpData.clear();
                    for(XmpData data : mAXmpData){
                        clone.mAXmpData.add((XmpData)data.clone());
                    }
                }
            }
            return clone;
        }
        public ArrayList<XmpData> mAXmpData;
        public String  mXmptag;
        public Integer mMediaID;
        public String mValueString;
        public int    mValueInteger;
        public int mMessage;
        public int mValueType;
        public int mXmpUtilityMode;
        public Handler mHandler;
        public Context mContext;
        public boolean mSchemaRegistered;
        /**
         * Among the XmpUtilityCore methods shown, only the update ones set this to true; the task
         * then broadcasts a media scan for mUri.
         */
        public boolean mNotifyScanner = false;
        public Uri mUri;
    }

    /**
     * Each factory fills the unused value field with null or 0, so the entry carries only its
     * chosen type.
     */
    public XmpData createXmpData(String xmptag, int value) {
        XmpData mydata = new XmpData();
        mydata.mXmptag = xmptag;
        mydata.mValueInteger = value;
        mydata.mValueString = null;
        mydata.mValueType = XMP_VALUE_TYPE_INTEGER;
        return mydata;
    }

    public XmpData createXmpData(String xmptag, String value) {
        XmpData mydata = new XmpData();
        mydata.mXmptag = xmptag;
        mydata.mValueInteger = 0;
        mydata.mValueString = value;
        mydata.mValueType = XMP_VALUE_TYPE_STRING;
        return mydata;
    }

}
