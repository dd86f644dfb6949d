/*
 * Runs ImageDecoderLoader against real decoding, with native graphics and a media database. setUp
 * writes two pictures in group "g": one good file and one whose bytes are then replaced so it
 * can't be decoded. It registers both through insertGroup, lists them with ImageManager and then
 * starts the loader. Each load call returns a task id, and the callback records that id with its
 * decoder. loaded() blocks until a given id has come back. tearDown stops the loader after every
 * test, so no worker threads carry over into the next one.
 */
package com.motorola.groupimageviewer;

import static com.motorola.groupimageviewer.StartBurstModeView.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;

import com.motorola.android.provider.MediaProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Decodes, edits and animation through ImageDecoderLoader, as BurstModeView uses it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDecoderLoaderTest {

    /**
     * The loader is given a handler on the main looper, through which it delivers its callbacks.
     */
    private final ImageDecoderLoader mLoader = new ImageDecoderLoader(new Handler(Looper.getMainLooper()));
    /**
     * Both lists are synchronized because callbacks are added on one thread while the test thread
     * reads them in waitFor.
     */
    private final List<Long> mIds = Collections.synchronizedList(new ArrayList<Long>());
    private final List<ImageDecoder> mDecoders = Collections.synchronizedList(new ArrayList<ImageDecoder>());
    /**
     * Adds the id and the decoder one after the other, so the same index in the two lists belongs
     * to one callback; a repeating task adds its id once per callback.
     */
    private final ImageDecoderLoader.OnImageDecoderLoaded mCallback = (id, decoder) -> {
        mIds.add(id);
        mDecoders.add(decoder);
    };
    private ContentResolver mResolver;
    private List<File> mFiles = new ArrayList<File>();
    private ImageManager.IImageList mImages;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        mResolver = RuntimeEnvironment.getApplication().getContentResolver();
        mFiles.add(Pictures.jpeg("good.jpg", Pictures.COLOURS[2], "g", 0));
        mFiles.add(Pictures.jpeg("broken.jpg", Pictures.COLOURS[3], "g", 1));
        // The broken file keeps its name and its database row, but its content is no longer a
        // picture, so only decoding it fails.
        Files.write(mFiles.get(1).toPath(), "not a picture".getBytes());
        // The rows must exist before burstModeImages queries them. The tests take index 0 as the
        // good picture and index 1 as the broken one.
        StartBurstModeView.insertGroup(mResolver, mFiles, "g");
        mImages = ImageManager.instance().burstModeImages(RuntimeEnvironment.getApplication(), mResolver,
                ImageManager.DataLocation.ALL, 1, "g");
        mLoader.start();
    }

    @After
    public void tearDown() {
        mLoader.stop();
    }

    /** The decoder that the callback of the task got. */
    private ImageDecoder loaded(long id) throws Exception {
        // Every load must return a non-zero task id.
        assertTrue(id != 0);
        assertTrue(waitFor(() -> mIds.contains(id)));
        // indexOf finds the first callback for the id, so for the repeating animation task this is
        // the decoder from its first frame.
        return mDecoders.get(mIds.indexOf(id));
    }

    /**
     * The centre stays inside the picture even when the picture is letterboxed. In a 320x470
     * output, the 320x240 picture spans rows 115 to 355, and the sampled row is 235.
     */
    private static int middle(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void mainPicturesAndThumbnailsAreDecodedIntoTheirBitmaps() throws Exception {
        ImageDecoder main = loaded(mLoader.loadMainImage(mImages.getImageAt(0), 320, 470, mCallback));
        assertEquals(320, main.getOutputBitmap().getWidth());
        assertTrue(Pictures.alike(middle(main.getOutputBitmap()), Pictures.COLOURS[2]));

        ImageDecoder thumb = loaded(mLoader.loadThumbnail(mImages.getImageAt(0), 160, 120, mCallback));
        assertEquals(160, thumb.getOutputBitmap().getWidth());
        assertTrue(Pictures.alike(middle(thumb.getOutputBitmap()), Pictures.COLOURS[2]));

        // The broken file still gets a callback, with a null decoder, so failures are reported
        // rather than dropped.
        assertNull(loaded(mLoader.loadMainImage(mImages.getImageAt(1), 320, 470, mCallback)));
    }

    @Test
    public void aCancelledTaskPostsNoCallback() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Blocks inside getImageDecoder until the latch is released, keeping the loader busy while
        // the second task waits in the queue.
        ImageManager.IImage slow = new ImageManager.IImage() { // keeps the decode thread busy
            public ImageDecoder getImageDecoder(int width, int height, boolean useSpeedData) {
                try {
                    release.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                return mImages.getImageAt(0).getImageDecoder(width, height, useSpeedData);
            }
            public long fullSizeImageId() { return 0; }
            public String getDataPath() { return null; }
            public int getWidth() { return 0; }
            public int getHeight() { return 0; }
            public ImageDecoder getThumbDecoder() { return null; }
            public Bitmap miniThumbFromDb() { return null; }
            public boolean rotateImageBy(int degrees) { return false; }
        };
        long first = mLoader.loadMainImage(slow, 320, 470, mCallback);
        long second = mLoader.loadMainImage(mImages.getImageAt(0), 320, 470, mCallback);
        // The cancel must happen while the second task is still queued behind the blocked first
        // one; releasing the latch earlier could let it run.
        mLoader.cancelTask(second);
        release.countDown();
        assertNotNull(loaded(first));
        // The 500 ms wait times out and gives false, showing that the cancelled task never called
        // back.
        assertFalse(waitFor(() -> mIds.contains(second), 500));
    }

    @Test
    public void zoomAndRotationReachTheirCallbacks() throws Exception {
        ImageDecoder decoder = loaded(mLoader.loadMainImage(mImages.getImageAt(0), 160, 120, mCallback));
        // zoomImage calls back with the same decoder instance it was given, now at zoom level 2.
        assertEquals(decoder, loaded(mLoader.zoomImage(decoder, 2, mCallback)));
        assertEquals(2.0f, decoder.getZoomLevel(), 0.001f);

        // rotateImage also writes the new orientation into the image's media row, which the query
        // below reads back by the picture's id.
        assertEquals(decoder, loaded(mLoader.rotateImage(mImages.getImageAt(0), decoder, 90, mCallback)));
        Cursor c = mResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[] {"orientation"},
                "_id = ?", new String[] {Long.toString(mImages.getImageAt(0).fullSizeImageId())}, null);
        c.moveToFirst();
        assertEquals(90, c.getInt(0));
        c.close();
    }

    @Test
    public void theAnimationLoopPostsAFrameEachTimeTheLastOneIsRendered() throws Exception {
        ImageDecoder decoder = loaded(mLoader.loadMainImage(mImages.getImageAt(0), 160, 120, mCallback));
        long id = mLoader.animateGifImage(decoder, mCallback);
        loaded(id);
        // wait and notifyAll need the decoder's monitor. Setting the flag under it wakes the
        // animation loop, which then posts the next frame under the same id.
        synchronized (decoder) {
            decoder.animationFrameRendered = true;
            decoder.notifyAll();
        }
        assertTrue(waitFor(() -> Collections.frequency(mIds, id) >= 2));

        // interrupted while it waits for the frame to be rendered, the loop ends
        Field thread = ImageDecoderLoader.class.getDeclaredField("mAnimationThread");
        thread.setAccessible(true);
        ((Thread) thread.get(mLoader)).interrupt();
        assertFalse(waitFor(() -> Collections.frequency(mIds, id) >= 3, 500));
        mLoader.cancelAllTasks();
        // cancelAllTasks leaves the decoder's output bitmap in place.
        assertNotNull(decoder.getOutputBitmap());
    }

    @Test
    public void zoomStaysInItsLimitsAndPanningStopsAtTheEdges() throws Exception {
        // The decoder is used directly, without the loader. The 160x120 output has the picture's
        // 4:3 shape, so at zoom 1 the 320x240 picture exactly fills it.
        ImageDecoder decoder = mImages.getImageAt(0).getImageDecoder(160, 120, false);
        decoder.setOutputBitmap(Bitmap.createBitmap(160, 120, Bitmap.Config.RGB_565));
        assertFalse(decoder.canPan(ImageDecoder.PanDirection.PAN_LEFT));
        // where the picture fits, panning reaches no edge: the picture stays centred
        assertTrue(decoder.pan(ImageDecoder.PanDirection.PAN_UP));
        assertTrue(decoder.pan(ImageDecoder.PanDirection.PAN_DOWN));
        assertTrue(decoder.pan(ImageDecoder.PanDirection.PAN_DOWN));
        // Zoom is clamped to 9 at the top, and to 1 at the bottom below, and zoomIn or zoomOut
        // gives false at each limit.
        assertTrue(decoder.zoomTo(20));
        assertEquals(9.0f, decoder.getZoomLevel(), 0.001f);
        assertFalse(decoder.zoomIn());
        decoder.zoomTo(0.5f);
        assertEquals(1.0f, decoder.getZoomLevel(), 0.001f);
        assertFalse(decoder.zoomOut());

        decoder.zoomTo(2);
        assertTrue(decoder.canPan(ImageDecoder.PanDirection.PAN_LEFT));
        // At zoom 2 the picture is 320 wide in a 160 output. Each step left moves panX towards 80,
        // half the output width, and never past it.
        while (decoder.pan(ImageDecoder.PanDirection.PAN_LEFT)) {
            assertTrue(decoder.getPanX() >= 80);
        }
        assertEquals(80.0f, decoder.getPanX(), 0.001f);
        assertFalse(decoder.canPan(ImageDecoder.PanDirection.PAN_LEFT));
        assertTrue(decoder.canPan(ImageDecoder.PanDirection.PAN_RIGHT));
        // An oversized pan is clamped at the right edge instead of being rejected.
        decoder.panBy(1000, 0);
        assertEquals(240.0f, decoder.getPanX(), 0.001f); // 2 x 160 - 160 / 2
        assertFalse(decoder.canPan(ImageDecoder.PanDirection.PAN_RIGHT));
        decoder.release();
    }
}
