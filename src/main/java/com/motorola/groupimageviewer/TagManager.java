/*
 * Keeps keyword tags and their links to media items in a content provider, used through one lazily
 * created TagManager. A tag is a Tag-table row with an id and a name. A link is an
 * Association-table row pairing media_type (1 for images, 2 for anything else), media_id and
 * keyword_id. Reads go to the provider every time: getTags rebuilds the id-to-tag table on each
 * call, and the per-item lookups match association rows against such a tag list in memory. Writes
 * log exceptions from the provider call instead of throwing, then clear the table (addTag only
 * after a successful insert).
 */
package com.motorola.groupimageviewer;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.motorola.android.provider.MediaStoreMotExt;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class TagManager {

    static final String TAG = "TagManager";
    /**
     * Id-to-tag table rebuilt by getTags and nulled by clearCache, both while holding the single
     * instance's monitor.
     */
    Hashtable<Integer, ITag> sCachedTags = null;

    /**
     * Set by instance(), the only place a TagManager is created, so by the time a method runs on
     * an instance this field is non-null for the blocks that lock it.
     */
    private static TagManager sInstance = null;
    /**
     * isReachMaxTagLimitForURL reports the limit only when an item has more than this many
     * association rows: with 5, six rows give true and five give false.
     */
    public static int MAX_TAG_LIMIT = 5;

    private TagManager() {
        //nothing to do
    }

    public static TagManager instance() {
        if (sInstance == null) {
            sInstance = new TagManager();
        }

        return sInstance;
    }

    /***********************************************
     ** MediaStoreMotExt API
     ***********************************************/

    public List<ITag> getTags(ContentResolver cr) {
        synchronized (sInstance) {
            // A new table is built on every call, so the result reflects the provider at this
            // moment, whatever clearCache did before.
            sCachedTags = new Hashtable<Integer, ITag>();
            Cursor c = cr.query(MediaStoreMotExt.Tag.EXTERNAL_CONTENT_URI,
                    new String[] {
                    MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA}, null, null, null);
            // A null cursor or no rows leaves the table empty, so the caller gets an empty list,
            // not null.
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                while (!c.isAfterLast()) {
                    int id = c.getInt(0);
                    String name = c.getString(1);
                    Tag t = new Tag(id, name);
                    // Keyed by id, so a repeated id keeps the last row read.
                    sCachedTags.put(id, t);
                    c.moveToNext();
                }
            }
            if (c != null) {
                c.close();
            }
            // The list is a copy of the table's values, in the Hashtable's own order rather than
            // the provider's.
            return new ArrayList<ITag>(sCachedTags.values());
        }
    }

    public ITag queryTag(ContentResolver cr, String tag) {
        synchronized (sInstance) {
            // Reloads every tag and compares names with String.equals, so the match is exact and
            // case-sensitive: "Beach" does not find "beach". Null means no such name. The nested
            // lock in getTags is the same reentrant monitor.
            List<ITag> tagList = getTags(cr);
            if (tagList != null) {
                for (ITag t : tagList) {
                    if (t.getName().equals(tag)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    public void removeTag(ContentResolver cr, ITag tag) {
        try {
            // Deletes the Tag row whose _ID equals the tag's id. A provider failure is only
            // logged, and the cache is cleared either way.
            cr.delete(MediaStoreMotExt.Tag.EXTERNAL_CONTENT_URI,
                    MediaStore.MediaColumns._ID + "=" + tag.getId(), null);
        } catch (Exception e) {
            Log.w(TAG, "Delete gave exception: " + e.toString());
        }
        clearCache();
    }

    /**
     * Prefix match on the external images URI string. Any other URI, video included, is treated as
     * non-image and maps to media_type 2.
     */
    private boolean uriIsImage(Uri uri) {
        return uri.toString().startsWith(MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
    }

    public void detachTagFromURI(ContentResolver cr, ITag tag, Uri uri) {
        boolean isImage = uriIsImage(uri);
        // The media id is the URI's last path segment, so .../images/media/42 gives 42. A
        // non-numeric segment throws NumberFormatException here, before the guarded delete.
        detachTagFromMediaId(cr, tag, isImage, Integer.parseInt(uri.getLastPathSegment()));
    }

    public void detachTagFromImage(ContentResolver cr, ITag tag, ImageManager.IImage image) {
        detachTagFromMediaId(cr, tag, ImageManager.isImage(image), (int)image.fullSizeImageId());
    }

    public void detachTagFromMediaId(ContentResolver cr, ITag tag, boolean isImage, int mediaId) {
        try {
            // Deletes only the row linking this keyword to this item, using the same type codes as
            // the attach methods: 1 for images, 2 otherwise.
            if (isImage) {
                cr.delete(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                        "media_type=1 and media_id=" + mediaId + " and keyword_id=" + tag.getId(), null);
            } else {
                cr.delete(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                        "media_type=2 and media_id=" + mediaId + " and keyword_id=" + tag.getId(), null);
            }
        } catch (Exception e) {
            Log.w(TAG, "Delete gave exception: " + e.toString());
        }
        clearCache();
    }

    public ITag addTag(ContentResolver cr, String tagString) {
        // An existing tag with the same name is returned as is, so a duplicate name adds no row.
        ITag tag = TagManager.instance().queryTag(cr, tagString);
        if (tag == null) {
            ContentValues values = new ContentValues(1);
            values.put(MediaStore.MediaColumns.DATA, tagString);
            try {
                cr.insert(MediaStoreMotExt.Tag.EXTERNAL_CONTENT_URI, values);
                clearCache();
                // The new tag's id comes from querying the name again after the insert. If the
                // insert throws, null is returned and the cache is left as it was.
                tag = TagManager.instance().queryTag(cr, tagString);
            } catch (Exception e) {
                Log.e(TAG, "Add tag failed: " + e.toString());
            }
        }
        return tag;
    }

    public void updateTag(ContentResolver cr, ITag modifiedTag) {
        ContentValues values = new ContentValues(2);
        values.put(MediaStore.MediaColumns.DATA, modifiedTag.getName());
        // The row is chosen by the id in the where argument. _ID also goes into the values, so the
        // same id is written back along with the new name.
        values.put(MediaStore.MediaColumns._ID, modifiedTag.getId());
        try {
            cr.update(MediaStoreMotExt.Tag.EXTERNAL_CONTENT_URI, values,
                    MediaStore.MediaColumns._ID + "=?", new String[] {String.valueOf(modifiedTag.getId())});
        } catch (Exception e) {
            Log.e(TAG, "Update tag failed: " + e.toString());
        }
        clearCache();
    }

    private void clearCache() {
        synchronized (sInstance) {
            sCachedTags = null;
        }
    }

    public void refresh(ContentResolver cr) {
        // The list getTags returns is dropped, so the effect is that sCachedTags is refilled from
        // the provider.
        clearCache();
        getTags(cr);
    }

    /**
     * Inserts one association row; whether an identical existing link is rejected or duplicated is
     * left to the provider.
     */
    public void attachTagToImage(ContentResolver cr, ITag tag, ImageManager.IImage image) {
        ContentValues values = new ContentValues(3);

        if (ImageManager.isImage(image)) {
            values.put("media_type", 1);
        } else {
            values.put("media_type", 2);
        }

        values.put("media_id", image.fullSizeImageId());
        values.put("keyword_id", tag.getId());
        try {
            cr.insert(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Attach tag to image failed: " + e.toString());
        }
        clearCache();
    }

    public void attachTagToURI(ContentResolver cr, ITag tag, Uri uri) {
        boolean isImage = uriIsImage(uri);

        long startms = System.currentTimeMillis();
        ContentValues values = new ContentValues(3);

        if (isImage) {
            values.put("media_type", 1);
        } else {
            values.put("media_type", 2);
        }

        values.put("media_id", Integer.parseInt(uri.getLastPathSegment()));
        values.put("keyword_id", tag.getId());
        try {
            cr.insert(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI, values);
        } catch (Exception e) {
            Log.e(TAG, "Attach tag to URI failed: " + e.toString());
        }
        long t1 = System.currentTimeMillis();
        // Wall-clock time of the insert in milliseconds, written to the debug log.
        Log.d(TAG, "apply a tag to db takes " + (t1 - startms));
        clearCache();
    }

    public List<ITag> queryTagListForURI(ContentResolver cr, Uri uri) {
        boolean isImage = uriIsImage(uri);
        int mediaId = Integer.parseInt(uri.getLastPathSegment());
        // Reloads all tags before matching, unlike queryTagListForURIWithoutRefresh with a
        // caller-supplied list.
        return queryTagListForMediaId(cr, getTags(cr), isImage, mediaId);
    }

    public List<ITag> queryTagListForImage(ContentResolver cr, List<ITag> allTags,
            ImageManager.IImage image) {
        // Matches against a freshly loaded tag list from getTags. The image's full-size id is
        // narrowed to int.
        return queryTagListForMediaId(cr, getTags(cr), ImageManager.isImage(image), (int)image
                .fullSizeImageId());
    }

    /**
     * Reads the keyword_id of each association row for this type and id, and turns it into a tag
     * by a linear scan of allTags, so the cost is rows times tags. Ids absent from allTags are
     * dropped, and the result order follows the cursor. A null cursor or no rows gives an empty
     * list.
     */
    public List<ITag> queryTagListForMediaId(ContentResolver cr, List<ITag> allTags,
            boolean isImage, int mediaId) {
        Cursor c = null;
        if (isImage) {
            c = cr.query(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] {
                        "keyword_id"
                    },
                    "media_type=1 and media_id=" + mediaId, null, null);
        } else {
            c = cr.query(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] {"keyword_id"},
                    "media_type=2 and media_id=" + mediaId, null, null);
        }

        ArrayList<ITag> result = new ArrayList<ITag>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int tagid = c.getInt(0);
                for (ITag tag : allTags) {
                    if (tagid == tag.getId()) {
                        result.add(tag);
                    }
                }
                c.moveToNext();
            }
        }

        if (c != null) {
            c.close();
        }
        return result;
    }

    /**
     * Delegates to the three-argument form, which loads the tag list itself.
     */
    public List<ITag> queryTagListForImage(ContentResolver cr, ImageManager.IImage image) {
        List<ITag> allTags = new ArrayList<ITag>();
        return queryTagListForImage(cr, allTags, image);
    }

    public List<ITag> queryTagListForURIWithoutRefresh(ContentResolver cr, Uri uri) {
        List<ITag> allTags = getTags(cr);
        return queryTagListForURIWithoutRefresh(cr, allTags, uri);
    }

    /**
     * Uses the caller's tag list as given, so a caller handling many URIs can load the tags once
     * and reuse them.
     */
    public List<ITag> queryTagListForURIWithoutRefresh(ContentResolver cr, List<ITag> allTags,
            Uri uri) {
        final boolean isImage = uri.toString().startsWith(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI.toString());
        return queryTagListForMeidaIdWithoutRefresh(cr, allTags, isImage, Integer.parseInt(uri
                .getLastPathSegment()));
    }

    /**
     * Same keyword_id lookup and in-memory match as queryTagListForMediaId.
     */
    public List<ITag> queryTagListForMeidaIdWithoutRefresh(ContentResolver cr,
            List<ITag> allTags, boolean isImage, int media_id) {
        Cursor c = null;
        if (isImage) {
            c = cr.query(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] {
                        "keyword_id"
                    },
                    "media_type=1 and media_id=" + media_id, null, null);
        } else {
            c = cr.query(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                    new String[] {"keyword_id"},
                    "media_type=2 and media_id=" + media_id, null, null);
        }

        ArrayList<ITag> result = new ArrayList<ITag>();
        if (c != null && c.getCount() > 0) {
            c.moveToFirst();
            while (!c.isAfterLast()) {
                int tagid = c.getInt(0);
                for (ITag tag : allTags) {
                    if (tagid == tag.getId()) {
                        result.add(tag);
                    }
                }
                c.moveToNext();
            }
        }

        if (c != null) {
            c.close();
        }
        return result;
    }

    public boolean isReachMaxTagLimitForURL(ContentResolver cr, ImageManager.IImage image) {
        // Counts association rows by media_id alone, across both media types, and returns true
        // only when the count exceeds MAX_TAG_LIMIT. A null cursor gives false.
        Cursor c = cr.query(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI, new String[] {
            "_id"
        }, "media_id=" + image.fullSizeImageId(), null, null);
        if (c != null) {
            int count = c.getCount();
            c.close();
            if (count > MAX_TAG_LIMIT) {
                return true;
            }
        }

        return false;
    }

    public boolean isTagExist(ContentResolver cr, String tag) {
        return TagManager.instance().queryTag(cr, tag) != null;
    }

    public void detachAllTagsFromImage(ContentResolver cr, ImageManager.IImage image) {
        detachAllTagsFromMediaId(cr, ImageManager.isImage(image), (int)image.fullSizeImageId());
    }

    public void detachAllTagsFromUri(ContentResolver cr, Uri uri) {
        boolean isImage = uriIsImage(uri);
        detachAllTagsFromMediaId(cr, isImage, Integer.parseInt(uri.getLastPathSegment()));
    }

    /**
     * Deletes every association row for the item, whatever its keyword, using the same 1/2
     * media_type codes. Failures are logged.
     */
    public void detachAllTagsFromMediaId(ContentResolver cr, boolean isImage, int mediaId) {
        try {
            if (isImage) {
                cr.delete(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                        "media_type=1 and media_id=" + mediaId, null);
            } else {
                cr.delete(MediaStoreMotExt.Association.EXTERNAL_CONTENT_URI,
                        "media_type=2 and media_id=" + mediaId, null);
            }
        } catch (Exception e) {
            Log.w(TAG, "Delete gave exception: " + e.toString());
        }
        clearCache();
    }
}
