/*
 * Checks GlobalConfig's static helpers under Robolectric against a fresh application context: list
 * positions by type, saved screen preferences, intent tests, the media scanner's volume bits and
 * title widths. Each test starts with Robolectric's empty preferences, package manager and content
 * providers, so the first assertion in each one pins the value with nothing stored.
 */
package com.motorola.groupimageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.provider.MediaStore;
import android.widget.TextView;

import com.motorola.android.provider.MediaProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GlobalConfigTest {

    private final Context mContext = RuntimeEnvironment.getApplication();

    @Test
    public void positionsFollowTheInclusionsMap() {
        // The same type id can give different positions for different list types; these fixed
        // pairs make any change to GlobalConfig's mapping fail here.
        assertEquals(4, GlobalConfig.getPosByType(5, GlobalConfig.IMAGES_FOLDER_TYPE));
        assertEquals(3, GlobalConfig.getPosByType(1, GlobalConfig.IMAGES_FOLDER_TYPE));
        assertEquals(2, GlobalConfig.getPosByType(4, GlobalConfig.IMAGES_VIDEO_TYPE));
        assertEquals(0, GlobalConfig.getPosByType(2, GlobalConfig.IMAGES_FOLDER_TYPE));
    }

    @Test
    public void preferencesKeepTheViewTypeOutsideTagAndSinglePickViews() {
        // -1 is what getPrefsInt gives for a key that was never stored.
        assertEquals(-1, GlobalConfig.getPrefsInt(mContext, GlobalConfig.VIEW_TYPE));
        GlobalConfig.saveScreenPrefs(mContext, false, 7, GlobalConfig.MODE_MULPIC);
        // Only the first call is kept: 8 is saved with the tag flag set and 9 in single-pick mode,
        // and neither replaces the 7, so 7 is read back below.
        GlobalConfig.saveScreenPrefs(mContext, true, 8, GlobalConfig.MODE_MULPIC);
        GlobalConfig.saveScreenPrefs(mContext, false, 9, GlobalConfig.MODE_SINPIC);
        assertEquals(7, GlobalConfig.getPrefsInt(mContext, GlobalConfig.VIEW_TYPE));

        // This passes after the save above with the tag flag true, so saveScreenPrefs does not
        // store IS_TAG itself; only setPrefsBoolean does.
        assertFalse(GlobalConfig.getPrefsBoolean(mContext, GlobalConfig.IS_TAG));
        GlobalConfig.setPrefsBoolean(mContext, GlobalConfig.IS_TAG, true);
        assertTrue(GlobalConfig.getPrefsBoolean(mContext, GlobalConfig.IS_TAG));
    }

    @Test
    public void launchChecksReadTheIntent() {
        assertTrue(GlobalConfig.isPickMode(Intent.ACTION_GET_CONTENT));
        assertFalse(GlobalConfig.isPickMode(Intent.ACTION_VIEW));
        assertTrue(GlobalConfig.isCameraLaunch(new Intent().putExtra(GlobalConfig.CAPTURE_ENTRY, GlobalConfig.CAMERA)));
        assertFalse(GlobalConfig.isCameraLaunch(new Intent().putExtra(GlobalConfig.CAPTURE_ENTRY, "gallery")));
        // A null intent gives false rather than an exception.
        assertFalse(GlobalConfig.isCameraLaunch(null));

        // Robolectric's package manager resolves nothing until addResolveInfoForIntent registers
        // an activity, so this is false until the registration below.
        assertFalse(GlobalConfig.isIntentAvailable(mContext, GlobalConfig.SEND_INTENT));
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.share";
        info.activityInfo.name = "Share";
        shadowOf(mContext.getPackageManager()).addResolveInfoForIntent(new Intent(GlobalConfig.SEND_INTENT), info);
        assertTrue(GlobalConfig.isIntentAvailable(mContext, GlobalConfig.SEND_INTENT));

        // The match is returned in the list's spelling, not the query's, and null when nothing
        // matches.
        assertEquals("Tags", GlobalConfig.containCaseInsensitive(Arrays.asList("Folders", "Tags"), "TAGS"));
        assertNull(GlobalConfig.containCaseInsensitive(Arrays.asList("Folders"), "Tags"));
    }

    @Test
    public void theScannerSetsABitForEachVolumeItScans() {
        // Registers MediaProvider under the "media" authority, so the scanner URI below resolves
        // to it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        assertEquals(0, GlobalConfig.isMediaScannerScanning(mContext));
        ContentValues volume = new ContentValues();
        volume.put("volume", "external");
        // Each insert with a volume name marks that volume as being scanned, so after both inserts
        // the result is the OR of both bits.
        mContext.getContentResolver().insert(MediaStore.getMediaScannerUri(), volume);
        assertEquals(GlobalConfig.EXTERNAL, GlobalConfig.isMediaScannerScanning(mContext));
        volume.put("volume", "internal");
        mContext.getContentResolver().insert(MediaStore.getMediaScannerUri(), volume);
        assertEquals(GlobalConfig.EXTERNAL | GlobalConfig.INTERNAL, GlobalConfig.isMediaScannerScanning(mContext));
    }

    @Test
    public void titlesTakePartOfTheScreenWidth() {
        TextView title = new TextView(mContext);
        GlobalConfig.adjustTextView(mContext, title, Configuration.ORIENTATION_PORTRAIT);
        // The orientation argument picks both the fraction and the screen side used; the context's
        // own configuration is not changed.
        assertEquals(208, title.getMaxWidth()); // 0.65 of 320
        GlobalConfig.adjustTextView(mContext, title, Configuration.ORIENTATION_LANDSCAPE);
        // 0.75 x 470 is 352.5, and the stored width drops the fraction to give 352.
        assertEquals(352, title.getMaxWidth()); // 0.75 of 470
    }
}
