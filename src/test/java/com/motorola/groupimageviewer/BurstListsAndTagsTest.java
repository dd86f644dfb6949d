/*
 * Checks ImageManager's burst lists and TagManager's tags against a MediaProvider registered under
 * "media". setUp first inserts a one-picture group named "other" and then a three-picture group
 * "g". group() must therefore return only the three, in insertion order. One test covers sizes,
 * paths, the mini thumbnail lookup and deactivate. The others cover adding, finding, attaching,
 * renaming and removing tags, and the per-picture tag limit.
 */
package com.motorola.groupimageviewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.MediaStore;

import com.motorola.android.provider.MediaProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** ImageManager's burst lists and TagManager's tags, over the Media Store. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BurstListsAndTagsTest {

    private Context mContext;
    private ContentResolver mResolver;
    private List<File> mFiles = new ArrayList<File>();
    private long[] mIds;

    @Before
    public void setUp() throws Exception {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        mContext = RuntimeEnvironment.getApplication();
        mResolver = mContext.getContentResolver();
        // A group under another id, so the list is shown to hold only the pictures of "g".
        StartBurstModeView.insertGroup(mResolver,
                Collections.singletonList(Pictures.jpeg("other.jpg", Pictures.COLOURS[5], "other", 0)), "other");
        for (int i = 0; i < 3; i++) {
            mFiles.add(Pictures.jpeg("pic" + i + ".jpg", Pictures.COLOURS[i], "g", i));
        }
        // Ids come back in file order, matching the list positions.
        mIds = StartBurstModeView.insertGroup(mResolver, mFiles, "g");
    }

    private ImageManager.IImageList group() {
        return ImageManager.instance().burstModeImages(mContext, mResolver, ImageManager.DataLocation.ALL, 1, "g");
    }

    @Test
    public void aGroupIsListedInOrderWithItsPathsAndSizes() throws Exception {
        ImageManager.IImageList list = group();
        assertEquals(3, list.getCount());
        for (int i = 0; i < 3; i++) {
            ImageManager.IImage image = list.getImageAt(i);
            assertEquals(mIds[i], image.fullSizeImageId());
            assertEquals(mFiles.get(i).getPath(), image.getDataPath());
            // Every picture written here is 320 x 240.
            assertEquals(320, image.getWidth());
            assertEquals(240, image.getHeight());
        }
        // No thumbnail row exists yet, so the lookup gives null.
        assertNull(list.getImageAt(0).miniThumbFromDb());

        ContentValues thumb = new ContentValues();
        // The thumbnail row for picture 0 points at picture 2's file; only the decoded width is
        // checked.
        thumb.put("_data", mFiles.get(2).getPath());
        thumb.put("image_id", mIds[0]);
        thumb.put("kind", MediaStore.Images.Thumbnails.MINI_KIND);
        mResolver.insert(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumb);
        assertEquals(320, list.getImageAt(0).miniThumbFromDb().getWidth());

        list.deactivate();
        // Once deactivated, the list reports no pictures.
        assertEquals(0, list.getCount());
    }

    @Test
    public void tagsAreAddedFoundAttachedDetachedRenamedAndRemoved() throws Exception {
        TagManager tags = TagManager.instance();
        ITag family = tags.addTag(mResolver, "Family");
        // Adding an existing name gives back an equal tag instead of a second one.
        assertEquals(family, tags.addTag(mResolver, "Family"));
        assertEquals(1, tags.getTags(mResolver).size());
        assertTrue(tags.isTagExist(mResolver, "Family"));
        // Name lookups are case sensitive.
        assertFalse(tags.isTagExist(mResolver, "family"));

        ImageManager.IImageList list = group();
        Uri first = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mIds[0]);
        // Picture 0 is tagged by its content Uri and picture 1 through its IImage, so both forms
        // are covered.
        tags.attachTagToURI(mResolver, family, first);
        tags.attachTagToImage(mResolver, family, list.getImageAt(1));
        assertEquals(Collections.singletonList(family), tags.queryTagListForURI(mResolver, first));
        assertEquals(Collections.singletonList(family), tags.queryTagListForImage(mResolver, list.getImageAt(1)));
        assertEquals(Collections.singletonList(family),
                tags.queryTagListForURIWithoutRefresh(mResolver, first));

        tags.detachTagFromURI(mResolver, family, first);
        tags.detachTagFromImage(mResolver, family, list.getImageAt(1));
        assertTrue(tags.queryTagListForURI(mResolver, first).isEmpty());
        assertTrue(tags.queryTagListForImage(mResolver, list.getImageAt(1)).isEmpty());

        ITag friends = tags.addTag(mResolver, "Friends");
        // Renaming keeps the tag's id, and the old name no longer resolves.
        tags.updateTag(mResolver, new Tag(family.getId(), "Kids"));
        assertNull(tags.queryTag(mResolver, "Family"));
        assertEquals(family.getId(), tags.queryTag(mResolver, "Kids").getId());
        assertEquals(friends, tags.queryTag(mResolver, "Friends"));
        tags.removeTag(mResolver, tags.queryTag(mResolver, "Kids"));
        assertEquals(Collections.singletonList(friends), tags.getTags(mResolver));
    }

    @Test
    public void thePictureTagLimitIsReachedPastFiveTags() throws Exception {
        TagManager tags = TagManager.instance();
        ImageManager.IImage image = group().getImageAt(2);
        // Attaching MAX_TAG_LIMIT tags does not yet reach the limit.
        for (int i = 0; i < TagManager.MAX_TAG_LIMIT; i++) {
            tags.attachTagToImage(mResolver, tags.addTag(mResolver, "tag" + i), image);
        }
        assertFalse(tags.isReachMaxTagLimitForURL(mResolver, image));
        // The next tag reaches the limit, but the attach still goes through, which gives 6 tags.
        tags.attachTagToImage(mResolver, tags.addTag(mResolver, "one more"), image);
        assertTrue(tags.isReachMaxTagLimitForURL(mResolver, image));
        assertEquals(6, tags.queryTagListForImage(mResolver, image).size());

        tags.detachAllTagsFromImage(mResolver, image);
        assertTrue(tags.queryTagListForImage(mResolver, image).isEmpty());
        // Detaching every tag from the picture leaves all six tags in place.
        assertEquals(6, tags.getTags(mResolver).size());
    }
}
