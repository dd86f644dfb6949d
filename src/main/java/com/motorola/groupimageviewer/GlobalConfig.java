/*
 * Gathers app-wide constants, such as intent and extra keys, preference keys, view-type and mode
 * codes, media-state codes and filter bit flags, plus static helpers shared by activities. The
 * static block fills three maps from image-type codes to list positions, and getPosByType reads
 * them according to an inclusion code. Other helpers read and write the default shared
 * preferences, inspect intents and the package manager, query the media scanner state and size a
 * title view from the display.
 */
package com.motorola.groupimageviewer;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class GlobalConfig {
	protected static final String  SEND_INTENT = "com.motorola.blur.action.SEND";
	protected static final String  SEND_MULTIPLE_INTENT = "com.motorola.blur.action.SEND_MULTIPLE";
	protected static final String QUICK_UPLOAD_INTENT = "com.motorola.blur.socialshare.QUICK_UPLOAD";
    static final String BUCKET_ID = "BUCKET_ID";
    static final String ALBUM_TITLE = "TITLE";
    static final String ALBUM_SIZE = "album_count";
    static final String TAG_ID = "TAG_ID";
    static final String TAG_NAME = "TAG_NAME";
    static final String VIEW_TYPE = "TYPE";
    static final String VIEW_MODE = "Mode";
    static final String VIEW_INCLUSION	= "inclusion";
    static final String SPINNER_POS = "pref_galley_spinner_position";
    static final String TAG_UPDATE_ACT_NAME = "TagOnChange";
	static final int ACTIVITY_CREATE = 1;
	static final int ACTIVITY_START = 2;
	static final int ACTIVITY_RESTART = 3;
	static final int ACTIVITY_RESUME = 4;
	static final int ACTIVITY_PAUSE = 5;
	static final int ACTIVITY_STOP = 6;
	static final int ACTIVITY_DESTROY = 7;
	
	static final int CROP_MSG = 1;
    static final String DAY_TODAY = "Today";
    static final String DAY_YES = "Yesterday";
    static final String DAY_THISWEEK = "This Week";
    
    static final String IS_TAG = "IS_TAG";
    static final int IMAGES_NULL_TYPE		=   -1;
	static final int IMAGES_CAPTURES_TYPE	=	0;
	static final int IMAGES_MYTAGS_TYPE		=   1;
	static final int IMAGES_FOLDER_TYPE		=   2;
	static final int IMAGES_ALLPIC_TYPE		=   3;
	static final int IMAGES_VIDEO_TYPE		=   4;
	static final int IMAGES_DRM_TYPE		=   6;
	static final int IMAGES_BURSTMODE_TYPE		=   7;
	static final int MODE_SINPIC = 0;
	static final int MODE_MULPIC = 1;
	static final int MODE_NAV = 2;
	static final int MODE_ALUBNAV = 3;
	static final int MODE_ALBUMSINPIC = 4;
	
	/**
	 * Single-bit flags that can be OR'ed into a mask; BIT_ALL sets all five, 0x1F or 31.
	 */
	static final int BIT_CAPTURES = 0X0001;
	static final int BIT_TAG = 0X0002;
	static final int BIT_FOLDER = 0X0004;
	static final int BIT_ALL_PHOTOS = 0X0008;
	static final int BIT_ALL_VIDEOS = 0X0010;
	static final int BIT_ALL = BIT_CAPTURES|BIT_TAG|BIT_FOLDER|BIT_ALL_PHOTOS|BIT_ALL_VIDEOS;
	
	/**
	 * Bit values OR'ed by isMediaScannerScanning, so a result of 3 means both volumes are
	 * reported.
	 */
	static final int EXTERNAL = 2;
	static final int INTERNAL = 1;
	private static final String TAG = "GlobalConfig";
	static final boolean VERBOSE = false;

	static int ITEM_ALL_PIC = 0;
	static int ITEM_Captures = 1;
	static int ITEM_TAG = 2;
	static int ITEM_VIDEO = 3;
	static int ITEM_FOLDER = 4;
	static int AlbumNavigatorMode = -1;//reuse for mode of select item
	static int AlbumPickMode_Tag = 1;
	static int AlbumPickMode_Folder = 2;
	static final String TAGS_DEL = "DelTags";
	static final String INTENT_DATA_DIRTY = "DATA_DIRTY";
	static final int  DEFAULT_REQUEST = 0;
    static final int  IMAGE_PICK_REQUEST = 3;
    static final int  NONE  = 0;
    static final int  HIGH_SPEED  = 3;
    static final int  MIDDLE_SPEED  = 2;
    static final int  LOW_SPEED  = 1;
    static final int  ODD_LEFT  = 2;
    static final int  ODD_RIGHT  = 3;
    static final int  DRM_IMAGE_TYPE  = 3;
    static final int  DRM_VIDEO_TYPE  = 4;
    static final int  IMAGE_TYPE  = 1;
    static final int  VIDEO_TYPE  = 2;
    static final int  LEFT  = 0;
    static final int  RIGHT  = 1;
    
    static final String OP_COMPLETE = "Operation-Complete";
    static final int TAG_REQUEST = 2;
    static final int TAG_NOTIFICATION_ID = 2789;
    
	static final String CIRCLE_CROP = "circleCrop";
    static final String CROP_SIZE_LONG = "crop-size-long";
    static final String CROP_SIZE_SHORT = "crop-size";
    static final String CAPTURE_ENTRY = "LaunchMode";
    static final String CAMERA = "camera";
    public static final String MEDIA_FILES_UPDATED = "MediaFilesUpdated";
    public static final String EMPTY_FOLDER_UPDATE = "EmptyFolderUpdate";
    
    static final int MEDIA_NONE = 0;
    static final int MEDIA_UNMOUNTED = 1;
    static final int MEDIA_UNAVAILABLE = 2;
    /**
     * MEDIA_EJECT and MEDIA_UNAVAILABLE share the value 2, so a comparison against either one
     * matches both states.
     */
    static final int MEDIA_EJECT = 2;
    static final int MEDIA_MOUNTED = 3;
    static final int MEDIA_SCANNER_INTERNAL_STARTED = 4;
    static final int MEDIA_SCANNER_INTERNAL_FINISHED = 5;
    static final int MEDIA_SCANNER_EXTERNAL_STARTED = 6;
    static final int MEDIA_SCANNER_EXTERNAL_FINISHED = 7;
    static final String ALBUM_TITLE_ALL_VIDEO = "All received videos";
    
    static final int PICTURE_EDIT_RESULT = 20;
    
    /**
     * Keyed by IMAGES_*_TYPE code with a position as the value; filled once in the static block
     * and read by getPosByType.
     */
    static final HashMap<Integer, Integer> mAllMap = new HashMap<Integer, Integer>();
    static final HashMap<Integer, Integer> mImgMap = new HashMap<Integer, Integer>();
    static final HashMap<Integer, Integer> mVideoMap = new HashMap<Integer, Integer>();
   
    static final int ALBUMS_TYPE_ALLPICTURES = 5;
    
    private static final float PORTRAIT_TITLE_NAME_MAX_LENGTH = 0.65F;
    private static final float LANDSCAPE_TITLE_NAME_MAX_LENGTH = 0.75F;
    
    static {

		// These positions match ITEM_ALL_PIC through ITEM_FOLDER: all pictures 0, captures 1, tags
		// 2, video 3, folder 4.
		mAllMap.put(IMAGES_ALLPIC_TYPE, 0);
		mAllMap.put(IMAGES_CAPTURES_TYPE, 1);
		mAllMap.put(IMAGES_MYTAGS_TYPE, 2);
		mAllMap.put(IMAGES_FOLDER_TYPE, 4);
		mAllMap.put(IMAGES_VIDEO_TYPE, 3);

		// The image-only map has no video entry, so folder moves up to 3.
		mImgMap.put(IMAGES_ALLPIC_TYPE, 0);
		mImgMap.put(IMAGES_CAPTURES_TYPE, 1);
		mImgMap.put(IMAGES_MYTAGS_TYPE, 2);
		mImgMap.put(IMAGES_FOLDER_TYPE, 3);

		// The video map has no all-pictures entry, so captures start at 0.
		mVideoMap.put(IMAGES_CAPTURES_TYPE, 0);
		mVideoMap.put(IMAGES_MYTAGS_TYPE, 1);
		mVideoMap.put(IMAGES_VIDEO_TYPE, 2);
		mVideoMap.put(IMAGES_FOLDER_TYPE, 3);
	}

	/**
	 * Negative codes mark the loading and success states; zero and above name a failure reason.
	 */
	static class ThumbnailLoadResult {
		public static final int LOADING = -2;
		public static final int LOAD_SUCCEED = -1;
		public static final int FAILED_REASON_UNKNOWN = 0;
		public static final int FAILED_SD_CARD_FULL = 1;
		public static final int FAILED_IMAGE_TOO_BIG = 2;
	}

	/**
	 * Picks the map by inclusion: 5 uses mAllMap, 1 uses mImgMap, 4 uses mVideoMap, and any other
	 * inclusion returns 0. A type missing from the chosen map makes get return null, and unboxing
	 * that throws NullPointerException, for example inclusion 1 with IMAGES_VIDEO_TYPE. Example:
	 * inclusion 4 with IMAGES_FOLDER_TYPE gives 3.
	 */
	public static int getPosByType(int inclusion,int type) {
	    int pos = 0;
	    Log.d(TAG, "Inclusion=" + inclusion + ",Type=" + type);
		if (inclusion == 5) {
			pos = mAllMap.get(type);
		} else if (inclusion == 1) {
			pos = mImgMap.get(type);
		} else if (inclusion == 4) {
			pos = mVideoMap.get(type);
		}
		
		return pos; 
	}


	/**
	 * True when at least one activity handles a bare intent with this action and declares the
	 * default category, which MATCH_DEFAULT_ONLY requires.
	 */
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager mgr = context.getPackageManager();
		Intent intent = new Intent(action);
		List<ResolveInfo> list = mgr.queryIntentActivities(intent,
				PackageManager.MATCH_DEFAULT_ONLY);

		return list.size() > 0;
	}

	/**
	 * Returns the first element equal to s ignoring case, in the list's own spelling, or null for
	 * no match or an empty list. A null element or a null s throws, and upper-casing uses the
	 * default locale.
	 */
	public static String containCaseInsensitive(List<String> l, String s) {

		for (String k : l) {
			if (k.toUpperCase().equals(s.toUpperCase()))
				return k;
		}
		return null;
	}
	
	/**
	 * Saves the view type only outside tag views and outside the single-pick modes. Example: isTag
	 * false with MODE_MULPIC (1) saves action, while MODE_SINPIC (0) or MODE_ALBUMSINPIC (4) skips
	 * it.
	 */
	public static void saveScreenPrefs(Context context, boolean isTag,int action,int mode)
    {
    	// store the item tag/album view tag
    	
    	if(!isTag && !isModeSinPicker(mode))
    	{
    	  saveScreenPrefs(context,action);	
    	}
    }
    
    public static boolean isModeSinPicker(int mode) {
    	return ((mode == MODE_ALBUMSINPIC)||(mode == MODE_SINPIC));
    }
    /**
     * Stores action under the VIEW_TYPE key in the default shared preferences; commit writes
     * synchronously before returning.
     */
    public static void saveScreenPrefs(Context context, int action)
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);     	
    	SharedPreferences.Editor editor = prefs.edit(); 
    	editor.putInt(VIEW_TYPE, action);
    	editor.commit();
    }
    
    public static void setPrefsBoolean(Context context, String key, boolean value) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit(); 
        editor.putBoolean(key, value);
        editor.commit();
    }
    
    /**
     * An unset key reads as false.
     */
    public static boolean getPrefsBoolean(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getBoolean(key, false);
    }
    
    /**
     * An unset key reads as -1, the same value as IMAGES_NULL_TYPE.
     */
    public static int getPrefsInt(Context context, String key) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getInt(key, -1);
    }	
    
	/**
	 * Pick and get-content actions both count as pick mode; a null action gives false.
	 */
	public static boolean isPickMode(String action) {
		return ((Intent.ACTION_PICK.equals(action)
		           || Intent.ACTION_GET_CONTENT.equals(action)));
	}
	
	/**
	 * True only when the extras carry a CAPTURE_ENTRY string equal to CAMERA; a null intent,
	 * missing extras or any other value gives false.
	 */
	public static boolean isCameraLaunch(Intent intent) {
	    if (intent != null) {
	        Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String type = bundle.getString(GlobalConfig.CAPTURE_ENTRY);
                if (type != null && type.equals(GlobalConfig.CAMERA))
                    return true;
            }
	    }
        return false;
	}
	
	/**
	 * Returns a bit mask of the volumes the media scanner reports: each row's volume sets EXTERNAL
	 * (2) or INTERNAL (1), and other names are ignored. Example: one external row gives 2 and rows
	 * for both give 3; a null or empty cursor gives 0.
	 */
	public static int isMediaScannerScanning(Context context) {
	    int result = 0;
	    Cursor cursor = ImageManager.query(
                context,
                MediaStore.getMediaScannerUri(),
                new String [] { "volume" },
                null, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    String volume = cursor.getString(0);
                    if ("external".equals(volume)) {
                        result |= EXTERNAL;
                    } else if ("internal".equals(volume)) {
                        result |= INTERNAL;
                    }
                } while (cursor.moveToNext());
            }
            
        }
        if (cursor != null) {
            cursor.close();
        }
        Log.v(TAG, "isMediaScannerScanning: " + result);
        return result;
	}
	
	/**
	 * Unlike the BitmapUtil version, this starts at index 0 and drops only the last entry, so the
	 * output includes the frames of getStackTrace and getStack themselves.
	 */
	public static String getStack() {
        StringBuffer sb = new StringBuffer();
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        for(int i = 0; i < st.length - 1;i++) {
            sb.append(st[i]);
            sb.append("\n");
        }
        return sb.toString();
    }
	
	/**
	 * Caps the title width at a share of the screen: 0.65 of the shorter side in portrait,
	 * otherwise 0.75 of the longer side. Example: a 480 by 800 display gives 312 pixels in
	 * portrait and 600 in landscape, and the cast truncates any fraction.
	 */
	public static void adjustTextView(Context context, TextView listName, int orientation) {
	    int width = 0;
		Display displayMetrics = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		int heightPixels = displayMetrics.getHeight();
		int widthPixels = displayMetrics.getWidth();
		if (orientation == Configuration.ORIENTATION_PORTRAIT)
			width = (int) (PORTRAIT_TITLE_NAME_MAX_LENGTH * Math.min(widthPixels, heightPixels));
		else
			width = (int) (LANDSCAPE_TITLE_NAME_MAX_LENGTH * Math.max(widthPixels, heightPixels));
		
		listName.setMaxWidth(width);
	}
}
