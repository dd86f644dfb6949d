/*
 * Drives BurstModeView through Robolectric as a user would. start writes a burst group of JPEGs,
 * inserts their rows and launches the activity with the camera's intent. The tests then tap, drag
 * and use the menu items on the thumbnail list. They check the big picture, the result code, the
 * Media Store rows, the multishot table and the files' XMP. Pictures are told apart by the colour
 * at the centre of the big view, compared with alike. Two tests block AsyncTask's serial executor
 * to control when thumbnail loads end, and tearDown takes every started activity down to destroy.
 */
package com.motorola.groupimageviewer;

import static com.motorola.groupimageviewer.Pictures.COLOURS;
import static com.motorola.groupimageviewer.Pictures.alike;
import static com.motorola.groupimageviewer.StartBurstModeView.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.motorola.MultishotViewerActions.XmpUtilityCore;
import com.motorola.android.provider.MediaProvider;
import com.motorola.android.provider.MediaStoreMotExt;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** The viewer, driven as a user drives it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurstModeViewTest {

    private static final String GROUP = "group-7";

    private ContentResolver mResolver;
    private List<File> mFiles = new ArrayList<File>();
    private long[] mIds;
    private ActivityController<BurstModeView> mController;
    private BurstModeView mActivity;
    private ListView mList;

    @After
    public void tearDown() {
        // Skipped when a test never started the viewer; otherwise pause, stop and destroy end its
        // work within the test.
        if (mController != null) {
            mController.pause().stop().destroy();
        }
    }

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /** Starts the viewer on a group of count pictures, as the camera does. */
    private void start(int count) throws Exception {
        for (int i = 0; i < count; i++) {
            mFiles.add(Pictures.jpeg("burst" + i + ".jpg", COLOURS[i], GROUP, i));
        }
        mIds = StartBurstModeView.insertGroup(mResolver, mFiles, GROUP);
        // The main picture's id and a 320 x 240 size go in the launch intent; setup() runs create
        // through resume.
        mController = Robolectric.buildActivity(BurstModeView.class, StartBurstModeView.cameraIntent(
                RuntimeEnvironment.getApplication(), GROUP, mIds[0], 320, 240)).setup();
        mActivity = mController.get();
        mList = mActivity.findViewById(R.id.thumbList);
    }

    /** Starts the viewer and lets it load. */
    private void open(int count) throws Exception {
        start(count);
        // The list holds count + 1 rows: rows 1..count show pictures 0..count-1, and clicking row
        // 0 ends the viewer.
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[0]) && mList.getCount() == count + 1
                && mList.getChildCount() > 0));
        // every full picture is decoded in the background soon after the main one shows
        waitFor(() -> false, 500);
    }

    /** The colour in the middle of the big view, or 0 when it shows nothing. */
    private int shownColour() {
        ImageView view = mActivity.findViewById(R.id.burstmode_view);
        if (view.getVisibility() != View.VISIBLE || !(view.getDrawable() instanceof BitmapDrawable)) {
            return 0;
        }
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private View row(int position) {
        // Child views exist only for visible rows, so a list position becomes a child index by
        // subtracting the first visible position: position 6 with first visible 2 is child 4.
        return mList.getChildAt(position - mList.getFirstVisiblePosition());
    }

    /** A touch on the row, dy pixels below its top (its middle when dy is -1). */
    private void touch(int action, int position, int dy) {
        long now = SystemClock.uptimeMillis();
        View row = row(position);
        // x is the list's horizontal middle; y is the row's top plus dy, or the row's middle for
        // -1, in list coordinates.
        MotionEvent event = MotionEvent.obtain(now, now, action, mList.getWidth() / 2f,
                row.getTop() + (dy < 0 ? row.getHeight() / 2f : dy), 0);
        mList.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Puts a finger on a row and moves it down the row, past the list's touch slop. */
    private void startDrag(int position) {
        touch(MotionEvent.ACTION_DOWN, position, 1);
        // Both moves stay inside the same row, 4 and then 2 pixels above its bottom.
        touch(MotionEvent.ACTION_MOVE, position, row(position).getHeight() - 4);
        touch(MotionEvent.ACTION_MOVE, position, row(position).getHeight() - 2);
    }

    private void clickMenu(int item, int button) {
        // clickMenuItem gives false when the item is not there, which fails the test.
        assertTrue(shadowOf(mActivity).clickMenuItem(item));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        // Idling the main looper runs whatever the button queued.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int finished() throws Exception {
        assertTrue(waitFor(() -> mActivity.isFinishing()));
        // In these tests 2 follows a normal end and 1 the error path.
        return shadowOf(mActivity).getResultCode();
    }

    private int shootingMode(long id) {
        Cursor c = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {"shooting_mode"}, "_id = ?", new String[] {Long.toString(id)}, null);
        c.moveToFirst();
        int mode = c.getInt(0);
        c.close();
        return mode;
    }

    private int count(android.net.Uri uri) {
        Cursor c = mResolver.query(uri, null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private Integer xmpShootingMode(int index) throws Exception {
        return Pictures.xmp(mFiles.get(index)).getPropertyInteger(XmpUtilityCore.NS_MotMobility, "ShootingMode");
    }

    @Test
    public void openingShowsTheMainPictureAndTheThumbnails() throws Exception {
        open(4);
        assertEquals(View.GONE, mActivity.findViewById(R.id.progress_bar_prepareviewer).getVisibility());
        assertTrue(waitFor(() -> mActivity.findViewById(R.id.blackout).getVisibility() != View.VISIBLE));
        for (int i = 1; i <= 4; i++) {
            Bitmap thumb = ((BitmapDrawable) ((ImageView) row(i).findViewById(R.id.thumbImage)).getDrawable()).getBitmap();
            // Row i shows picture i - 1, checked by the colour at the thumbnail's centre.
            assertTrue("row " + i, alike(thumb.getPixel(thumb.getWidth() / 2, thumb.getHeight() / 2), COLOURS[i - 1]));
        }
    }

    @Test
    public void backKeepsTheTappedPictureAsTheMainOne() throws Exception {
        open(6);
        // Row 3 is picture 2.
        row(3).performClick();
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[2])));

        mActivity.onBackPressed();
        // Back makes the shown picture the main one, 2 in its row and its XMP, and turns the old
        // main picture to 1.
        assertEquals(2, finished());
        assertEquals(2, shootingMode(mIds[2]));
        assertEquals(1, shootingMode(mIds[0]));
        assertEquals(Integer.valueOf(2), xmpShootingMode(2));
        assertEquals(Integer.valueOf(1), xmpShootingMode(0));
    }

    @Test
    public void draggingOverTheListShowsAndHighlightsThePictureUnderTheFinger() throws Exception {
        open(6);
        startDrag(1);
        // The finger passes over row 2 and lifts on row 4, and the big view ends on picture 3: the
        // last row under the finger wins.
        touch(MotionEvent.ACTION_MOVE, 2, -1);
        touch(MotionEvent.ACTION_MOVE, 4, -1);
        touch(MotionEvent.ACTION_UP, 4, -1);
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[3])));

        // Row 0 ends the viewer just as Back does, keeping picture 3 as the main one.
        row(0).performClick();
        assertEquals(2, finished());
        assertEquals(2, shootingMode(mIds[3]));
    }

    @Test
    public void tappingAndDraggingWorkOnAListScrolledDown() throws Exception {
        // Landscape is set before open, so the activity starts in that layout; the assert below
        // checks that the list really scrolled.
        RuntimeEnvironment.setQualifiers("+land");
        open(6);
        mList.setSelection(6);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mList.getFirstVisiblePosition() > 0);
        row(6).performClick();
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[5])));
        Rect tapped = new Rect();
        row(6).getGlobalVisibleRect(tapped);
        // The animation starts from the tapped row's on-screen rectangle, even with the list
        // scrolled.
        assertEquals(tapped, ((BurstModeAnimatedView) mActivity.findViewById(R.id.burstModeAnimate)).mOriginalBox);

        // The drag starts on row 5 and lifts on row 4, so picture 3 ends up shown and kept.
        startDrag(5);
        touch(MotionEvent.ACTION_MOVE, 4, -1);
        touch(MotionEvent.ACTION_UP, 4, -1);
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[3])));
        mActivity.onBackPressed();
        assertEquals(2, finished());
        assertEquals(2, shootingMode(mIds[3]));
    }

    /** Holds back the viewer's thumbnail tasks, which run one at a time, until the latch is released. */
    private static CountDownLatch holdThumbnails() {
        CountDownLatch release = new CountDownLatch(1);
        // A task parked on the latch blocks everything queued behind it on the serial executor.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                release.await();
            } catch (InterruptedException e) {
                // Rethrown unchecked because a Runnable cannot throw InterruptedException.
                throw new IllegalStateException(e);
            }
        });
        return release;
    }

    @Test
    public void theBlackoutGoesWhenMoreThumbnailLoadsEndThanThereArePictures() throws Exception {
        CountDownLatch release = holdThumbnails();
        start(2);
        ((BaseAdapter) mList.getAdapter()).notifyDataSetChanged(); // the rows load their thumbnails again
        // Rebinding queues a second round of loads behind the first, so more loads are pending
        // than there are pictures.
        shadowOf(Looper.getMainLooper()).idle();
        release.countDown();
        CountDownLatch counted = new CountDownLatch(1);
        // Serial order means this runs only after every load queued before it.
        AsyncTask.SERIAL_EXECUTOR.execute(counted::countDown);
        counted.await(); // every load has counted its thumbnail before the first one ends
        assertTrue(waitFor(() -> mActivity.findViewById(R.id.blackout).getVisibility() != View.VISIBLE));
    }

    @Test
    public void leavingWhileThePicturesLoadAndComingBackLoadsThemAgain() throws Exception {
        CountDownLatch release = holdThumbnails();
        start(2);
        // Stops the activity while its loads are held, so they are released while it is stopped.
        mController.pause().stop();
        release.countDown();
        // On return, the viewer must load again: main picture shown, spinner gone, blackout
        // lifted.
        mController.restart().resume();
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[0])));
        assertEquals(View.GONE, mActivity.findViewById(R.id.progress_bar_prepareviewer).getVisibility());
        assertTrue(waitFor(() -> mActivity.findViewById(R.id.blackout).getVisibility() != View.VISIBLE));
    }

    @Test
    public void backOnAGroupOfOneMakesItANormalPicture() throws Exception {
        open(1);
        mActivity.onBackPressed();
        assertEquals(2, finished());
        // A group of one becomes a normal picture: shooting_mode 0, no multishot rows and no
        // ShootingMode tag.
        assertEquals(0, shootingMode(mIds[0]));
        assertEquals(0, count(MediaStoreMotExt.Images.Multishots.getContentUri("external")));
        assertNull(xmpShootingMode(0));
    }

    @Test
    public void splitCancelClosesTheDialogAndOkMakesEveryPictureNormal() throws Exception {
        open(6);
        // Cancel closes the dialog and leaves the viewer running.
        clickMenu(R.string.split_burst_set_menu, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());
        assertFalse(mActivity.isFinishing());

        clickMenu(R.string.split_burst_set_menu, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, finished());
        for (int i = 0; i < 6; i++) {
            assertEquals(0, shootingMode(mIds[i]));
            assertNull(xmpShootingMode(i));
        }
        for (String tag : new String[] {"SequenceNumber", "MultiBurstGroupIdentifier", "MultiBurstSequenceFrequency"}) {
            assertNull(Pictures.xmp(mFiles.get(5)).getPropertyString(XmpUtilityCore.NS_MotMobility, tag));
        }
        assertEquals(0, count(MediaStoreMotExt.Images.Multishots.getContentUri("external")));
        // The split is also logged on the stats tag, with GroupImageViewerSplitShot in the first
        // entry.
        assertTrue(ShadowLog.getLogsForTag("MOT_MEDIA_STATS_L2").get(0).msg.contains("GroupImageViewerSplitShot"));
    }

    @Test
    public void bestPictureKeepsTheHighlightedPictureAndDeletesTheOthers() throws Exception {
        open(6);
        // Row 2 highlights picture 1, the one that is kept.
        row(2).performClick();
        clickMenu(R.string.select_best_picture_menu, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, finished());
        // Only one image row is left, now normal, and only its file remains on disk.
        assertEquals(1, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
        assertEquals(0, shootingMode(mIds[1]));
        assertNull(xmpShootingMode(1));
        for (int i = 0; i < 6; i++) {
            assertEquals("file " + i, i == 1, mFiles.get(i).exists());
        }
    }

    @Test
    public void bestPictureWithNothingHighlightedEndsWithAnError() throws Exception {
        open(6);
        startDrag(1); // a drag clears the highlight until the finger reaches another picture
        clickMenu(R.string.select_best_picture_menu, DialogInterface.BUTTON_POSITIVE);
        // With nothing highlighted the viewer ends with code 1 and an error toast, and all six
        // rows are kept.
        assertEquals(1, finished());
        assertEquals(mActivity.getString(R.string.return_with_error), ShadowToast.getTextOfLatestToast());
        assertEquals(6, count(MediaStore.Images.Media.EXTERNAL_CONTENT_URI));
    }

    @Test
    public void turningTheDeviceRebuildsThePicturesAndKeepsTheHighlight() throws Exception {
        open(6);
        row(2).performClick();
        assertTrue(waitFor(() -> alike(shownColour(), COLOURS[1])));
        Bitmap before = ((BitmapDrawable) ((ImageView) mActivity.findViewById(R.id.burstmode_view)).getDrawable())
                .getBitmap();

        // Landscape plus configurationChange rebuilds the activity; the same picture must show
        // again, decoded 470 wide.
        RuntimeEnvironment.setQualifiers("+land");
        mController.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        assertTrue(waitFor(() -> {
            ImageView view = mActivity.findViewById(R.id.burstmode_view);
            return alike(shownColour(), COLOURS[1])
                    && ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth() == 470;
        }));
        assertTrue(before.isRecycled()); // the decode for the old size is freed
    }
}
