/*
 * Calls XmpUtilityCore and MultishotViewerActions the way a caller does. Each write is given a
 * Handler, a message code and an executor, and it returns at once whether the work was queued.
 * Later it posts a Message whose obj is a Boolean telling whether the write worked. A
 * MediaProvider registered under the "media" authority holds the rows. Pictures writes JPEG files
 * with or without a burst XMP packet, and StartBurstModeView.insertGroup adds their rows. The
 * helpers read back shooting_mode, the multishot row count and the XMP tags, so both the database
 * and the files are checked.
 */
package com.motorola.MultishotViewerActions;

import static com.motorola.MultishotViewerActions.XmpUtilityCore.NS_MotMobility;
import static com.motorola.groupimageviewer.StartBurstModeView.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import com.adobe.internal.xmp.XMPMeta;
import com.motorola.android.provider.MediaProvider;
import com.motorola.android.provider.MediaStoreMotExt;
import com.motorola.groupimageviewer.Pictures;
import com.motorola.groupimageviewer.StartBurstModeView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The library's calls as a caller makes them: an executor, a Handler, and the Message. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MultishotViewerActionsTest {

    /**
     * Message code given to every write call; result() checks that each Message carries it.
     */
    private static final int WHAT = 42;
    private static final String GROUP = "group-3";

    /**
     * Collects every Message the handler receives, oldest first.
     */
    private final List<Message> mMessages = Collections.synchronizedList(new ArrayList<Message>());
    private final Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Copied with Message.obtain because the looper recycles the original once
            // handleMessage returns.
            mMessages.add(Message.obtain(msg));
        }
    };
    /**
     * One worker thread, so queued writes run one at a time in the order they were called.
     */
    private final ExecutorService mPool = Executors.newSingleThreadExecutor();
    private Context mContext;
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        // Registers the provider under the "media" authority so that MediaStore Uris reach it.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
    }

    /** The Boolean that the next Message carries. */
    private boolean result() throws Exception {
        // waitFor gives false when no message arrives in time, which fails the test here instead
        // of blocking forever.
        assertTrue(waitFor(() -> !mMessages.isEmpty()));
        // Takes the oldest message, so consecutive result() calls pair with consecutive write
        // calls.
        Message msg = mMessages.remove(0);
        assertEquals(WHAT, msg.what);
        return (Boolean) msg.obj;
    }

    private List<File> group(int count) throws Exception {
        List<File> files = new ArrayList<File>();
        for (int i = 0; i < count; i++) {
            // File i gets COLOURS[i] and the value i in GROUP, so count must not exceed the length
            // of COLOURS.
            files.add(Pictures.jpeg("shot" + i + ".jpg", Pictures.COLOURS[i], GROUP, i));
        }
        return files;
    }

    private int shootingMode(long id) {
        Cursor c = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"shooting_mode"},
                "_id = ?", new String[] {Long.toString(id)}, null);
        // -1 means no row has that id, as is the case after a picture is deleted.
        int mode = c.moveToFirst() ? c.getInt(0) : -1;
        c.close();
        return mode;
    }

    private int multishotRows() {
        Cursor c = mResolver.query(MediaStoreMotExt.Images.Multishots.getContentUri("external"), null, null, null, null);
        int count = c.getCount();
        c.close();
        return count;
    }

    private static void assertNoBurstTags(File file) throws Exception {
        XMPMeta meta = Pictures.xmp(file);
        for (String tag : new String[] {"ShootingMode", "SequenceNumber", "MultiBurstGroupIdentifier",
                "MultiBurstSequenceFrequency"}) {
            assertNull(tag, meta.getPropertyString(NS_MotMobility, tag));
        }
    }

    @Test
    public void updateChangesATagOnlyWhereThePacketIsAndGetReadsItBack() throws Exception {
        // a.jpg is written with burst data for GROUP; b.jpg without a group, and the asserts below
        // show it has no XMP at all.
        Uri withPacket = Uri.fromFile(Pictures.jpeg("a.jpg", Pictures.COLOURS[0], GROUP, 1));
        File bare = Pictures.jpeg("b.jpg", Pictures.COLOURS[1], null, 0);

        // true only says the job was queued; whether the write worked comes from result().
        assertTrue(XmpUtilityCore.updateXmpProperty(withPacket, "ShootingMode", 2, mHandler, WHAT, mContext, mPool));
        assertTrue(result());
        assertTrue(XmpUtilityCore.updateXmpProperty(withPacket, "MultiBurstGroupIdentifier", "group-9",
                mHandler, WHAT, mContext, mPool));
        assertTrue(result());
        assertEquals(2, XmpUtilityCore.getXmpProperty(withPacket, "ShootingMode", -1));
        assertEquals("group-9", XmpUtilityCore.getXmpProperty(withPacket, "MultiBurstGroupIdentifier", "none"));
        // Reads the file's packet directly, so the new value is shown to be on disk.
        assertEquals(Integer.valueOf(2), Pictures.xmp(new File(withPacket.getPath()))
                .getPropertyInteger(NS_MotMobility, "ShootingMode"));

        // Updating a file that has no packet is still queued, but it reports false and leaves the
        // file without XMP: update never creates a packet.
        assertTrue(XmpUtilityCore.updateXmpProperty(Uri.fromFile(bare), "ShootingMode", 2, mHandler, WHAT, mContext, mPool));
        assertFalse(result());
        assertNull(Pictures.xmp(bare));
        assertEquals(-1, XmpUtilityCore.getXmpProperty(Uri.fromFile(bare), "ShootingMode", -1));
        // A file that does not exist also gives the default value.
        assertEquals("none", XmpUtilityCore.getXmpProperty(Uri.fromFile(new File(bare.getParent(), "gone.jpg")),
                "MultiBurstGroupIdentifier", "none"));
    }

    @Test
    public void setCreatesThePacket() throws Exception {
        File bare = Pictures.jpeg("c.jpg", Pictures.COLOURS[2], null, 0);
        // Unlike update, set adds a packet when the file has none.
        assertTrue(XmpUtilityCore.setXmpProperty(Uri.fromFile(bare), "SequenceNumber", 4, mHandler, WHAT, mContext, mPool));
        assertTrue(result());
        assertEquals(Integer.valueOf(4), Pictures.xmp(bare).getPropertyInteger(NS_MotMobility, "SequenceNumber"));
        // Only the tag that was set exists; any other tag still gives the default.
        assertEquals("absent", XmpUtilityCore.getXmpProperty(Uri.fromFile(bare), "MultiBurstGroupIdentifier", "absent"));
    }

    @Test
    public void theListFormWritesOnlyItsTagsThenRunsTheFollowUpTask() throws Exception {
        File file = Pictures.jpeg("d.jpg", Pictures.COLOURS[3], GROUP, 2);
        XmpUtilityData data = new XmpUtilityData();
        ArrayList<XmpUtilityData.XmpData> tags = new ArrayList<XmpUtilityData.XmpData>(Arrays.asList(
                data.createXmpData("ShootingMode", 1), data.createXmpData("MultiBurstGroupIdentifier", "group-5")));
        // Stays null until the follow-up runs; it then records whether the result message was
        // already queued or handled.
        Boolean[] messageFirst = {null};
        Runnable followUp = () -> messageFirst[0] = mHandler.hasMessages(WHAT) || !mMessages.isEmpty();

        assertTrue(XmpUtilityCore.setXmpProperty(Uri.fromFile(file), tags, mHandler, WHAT, mContext, followUp, mPool));
        // The follow-up is called with the list form's task and must not be missed: messageFirst
        // only changes there.
        assertTrue(waitFor(() -> messageFirst[0] != null)); // the message is read only once the follow-up has run
        assertTrue(messageFirst[0]);
        assertTrue(result());
        XMPMeta meta = Pictures.xmp(file);
        assertEquals(Integer.valueOf(1), meta.getPropertyInteger(NS_MotMobility, "ShootingMode"));
        assertEquals("group-5", meta.getPropertyString(NS_MotMobility, "MultiBurstGroupIdentifier"));
        // SequenceNumber is not in the list, and it comes back null afterwards.
        assertNull(meta.getPropertyString(NS_MotMobility, "SequenceNumber"));
    }

    @Test
    public void callsWithoutAnExecutorQueueNothing() throws Exception {
        File file = Pictures.jpeg("e.jpg", Pictures.COLOURS[4], GROUP, 1);
        Uri uri = Uri.fromFile(file);
        // A null executor makes each form, the empty-list one included, return false and queue
        // nothing.
        assertFalse(XmpUtilityCore.updateXmpProperty(uri, "ShootingMode", 2, mHandler, WHAT, mContext, null));
        assertFalse(XmpUtilityCore.setXmpProperty(uri, "MultiBurstGroupIdentifier", "x", mHandler, WHAT, mContext, null));
        assertFalse(XmpUtilityCore.setXmpProperty(uri, new ArrayList<XmpUtilityData.XmpData>(), mHandler, WHAT, mContext, null));
        // Waits the full 300 ms; a false result from waitFor is what this test expects.
        assertFalse(waitFor(() -> !mMessages.isEmpty(), 300));
        // The file still reads 1, the value it was written with.
        assertEquals(1, XmpUtilityCore.getXmpProperty(uri, "ShootingMode", -1));
    }

    @Test
    public void theMainPictureMovesByIdButNotToAnUnknownPicture() throws Exception {
        List<File> files = group(3);
        // One Media Store row per file; the asserts show the first becomes the group's main
        // picture, with shooting_mode 2.
        long[] ids = StartBurstModeView.insertGroup(mResolver, files, GROUP);

        // The new main id comes first and the old one second, both narrowed to int for the Integer
        // form.
        assertTrue(MultishotViewerActions.updateMultishotMainPicture(Integer.valueOf((int) ids[2]),
                Integer.valueOf((int) ids[0]), mHandler, WHAT, mContext, mPool));
        assertTrue(result());
        assertEquals(2, shootingMode(ids[2]));
        assertEquals(1, shootingMode(ids[0]));
        // The change reaches the files' XMP as well as the rows: 2 for the new main picture, 1 for
        // the old one.
        assertEquals(2, XmpUtilityCore.getXmpProperty(Uri.fromFile(files.get(2)), "ShootingMode", -1));
        assertEquals(1, XmpUtilityCore.getXmpProperty(Uri.fromFile(files.get(0)), "ShootingMode", -1));
        assertEquals((int) ids[2], MultishotViewerActions.getMultiShotMainPictureId(mContext, GROUP));

        // In the Uri form, an unknown file makes the call return false without queuing anything,
        // and the current main picture keeps its 2.
        assertFalse(MultishotViewerActions.updateMultishotMainPicture(Uri.fromFile(new File("/nowhere.jpg")),
                Uri.fromFile(files.get(2)), mHandler, WHAT, mContext, mPool));
        assertEquals(2, shootingMode(ids[2]));
    }

    @Test
    public void onePictureIsResetToNormalByUriOrById() throws Exception {
        List<File> files = group(3);
        long[] ids = StartBurstModeView.insertGroup(mResolver, files, GROUP);

        // One picture is reset by its file Uri and another by its id; each call sends its own
        // result.
        assertTrue(MultishotViewerActions.updateMultishotToNormalPicture(Uri.fromFile(files.get(1)), mHandler, WHAT,
                mContext, mPool));
        assertTrue(result());
        assertTrue(MultishotViewerActions.updateMultishotToNormalPicture(Integer.valueOf((int) ids[2]), mHandler, WHAT,
                mContext, mPool));
        assertTrue(result());
        assertEquals(0, shootingMode(ids[1]));
        assertEquals(0, shootingMode(ids[2]));
        // The main picture is untouched by either reset.
        assertEquals(2, shootingMode(ids[0]));
        // One multishot row is left after the two resets.
        assertEquals(1, multishotRows());
        assertNoBurstTags(files.get(1));
        assertNoBurstTags(files.get(2));
    }

    @Test
    public void aWholeGroupIsCountedAndResetToNormal() throws Exception {
        List<File> files = group(3);
        long[] ids = StartBurstModeView.insertGroup(mResolver, files, GROUP);
        assertEquals((int) ids[0], MultishotViewerActions.getMultiShotMainPictureId(mContext, GROUP));
        // With 3 pictures the answer is "3" when the last argument is 6 and "2" when it is 2, so
        // here it never exceeds that argument.
        assertEquals("3", MultishotViewerActions.getStringDistinctSequenceNumber(mResolver, GROUP, 6));
        assertEquals("2", MultishotViewerActions.getStringDistinctSequenceNumber(mResolver, GROUP, 2));

        assertTrue(MultishotViewerActions.updateAllMutishotsAsNormalPicture(GROUP, mHandler, WHAT, mContext, mPool));
        assertTrue(result());
        for (int i = 0; i < 3; i++) {
            assertEquals(0, shootingMode(ids[i]));
            assertNoBurstTags(files.get(i));
        }
        assertEquals(0, multishotRows());
        // Once the whole group is normal, there is no main picture (-1) and the count drops to
        // "0".
        assertEquals(-1, MultishotViewerActions.getMultiShotMainPictureId(mContext, GROUP));
        assertEquals("0", MultishotViewerActions.getStringDistinctSequenceNumber(mResolver, GROUP, 6));
    }

    @Test
    public void theBestPictureIsKeptAndTheRestDeleted() throws Exception {
        List<File> files = group(3);
        long[] ids = StartBurstModeView.insertGroup(mResolver, files, GROUP);
        // An id outside the group is refused with false and nothing is queued, so no file is
        // deleted.
        assertFalse(MultishotViewerActions.updateSelectBestPicture(GROUP, Integer.valueOf(999), mHandler, WHAT,
                mContext, mPool));
        assertTrue(files.get(0).exists());

        assertTrue(MultishotViewerActions.updateSelectBestPicture(GROUP, Integer.valueOf((int) ids[1]), mHandler,
                WHAT, mContext, mPool));
        assertTrue(result());
        // The kept picture becomes normal (0); the others lose their rows (-1) and their files.
        assertEquals(0, shootingMode(ids[1]));
        assertEquals(-1, shootingMode(ids[0]));
        assertEquals(-1, shootingMode(ids[2]));
        assertFalse(files.get(0).exists());
        assertTrue(files.get(1).exists());
        assertFalse(files.get(2).exists());
        assertEquals(0, multishotRows());
        assertNoBurstTags(files.get(1));
    }
}
