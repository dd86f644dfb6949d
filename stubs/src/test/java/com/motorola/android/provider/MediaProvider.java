/*
 * Stand-in for Android's Media Store (authority "media"), with the phone's extra tables
 * (MediaStoreMotExt), over SQLite. The start and the tests register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 */
package com.motorola.android.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public class MediaProvider extends ContentProvider {

    private static final int IMAGES = 0;
    private static final int IMAGE_ID = 1;
    private static final int THUMBNAILS = 2;
    private static final int MULTISHOTS = 3;
    private static final int MULTISHOTS_INFO = 4;
    private static final int SPEED_DATA = 5;
    private static final int TAG = 6;
    private static final int ASSOCIATION = 7;
    private static final int MEDIA_SCANNER = 8;
    private static final String[] TABLES = {"images", "images", "thumbnails", "multishots",
        "multishots_info", "speed_data", "tag", "association", "media_scanner"};

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // before the "*" routes: UriMatcher follows the first child that matches a segment
        sMatcher.addURI("media", "none/media_scanner", MEDIA_SCANNER);
        sMatcher.addURI("media", "*/images/media", IMAGES);
        sMatcher.addURI("media", "*/images/media/#", IMAGE_ID);
        sMatcher.addURI("media", "*/images/thumbnails", THUMBNAILS);
        sMatcher.addURI("media", "*/images/multishots", MULTISHOTS);
        sMatcher.addURI("media", "*/images/multishots_info", MULTISHOTS_INFO);
        sMatcher.addURI("media", "*/images/speed_data", SPEED_DATA);
        sMatcher.addURI("media", "*/tag", TAG);
        sMatcher.addURI("media", "*/association", ASSOCIATION);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            // Android's Media Store keeps each volume's rows in a database file, but here the rows
            // last only as long as this helper's in-memory database.
            super(context, null, null, 1); // in memory
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0,"
                    + " shooting_mode INTEGER DEFAULT 0, multiburst_group_id TEXT)");
            db.execSQL("CREATE TABLE thumbnails (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " image_id INTEGER, kind INTEGER)");
            db.execSQL("CREATE TABLE multishots (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " image_id INTEGER, multiburst_group_id TEXT, sequence_number INTEGER)");
            db.execSQL("CREATE VIEW multishots_info AS SELECT images._id AS _id,"
                    + " images.multiburst_group_id AS multiburst_group_id,"
                    + " images.shooting_mode AS shooting_mode"
                    + " FROM images JOIN multishots ON multishots.image_id = images._id");
            db.execSQL("CREATE TABLE speed_data (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
                    + " image_id INTEGER)");
            db.execSQL("CREATE TABLE tag (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
            db.execSQL("CREATE TABLE association (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " media_type INTEGER, media_id INTEGER, keyword_id INTEGER)");
            // a row for each volume that the media scanner is scanning
            db.execSQL("CREATE TABLE media_scanner (volume TEXT)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    /** The selection, narrowed to the row of an item Uri. */
    private static String selection(int match, String selection) {
        if (match != IMAGE_ID) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] selectionArgs(int match, Uri uri, String[] selectionArgs) {
        if (match != IMAGE_ID) {
            return selectionArgs;
        }
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getLastPathSegment();
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        int match = match(uri);
        return mHelper.getReadableDatabase().query(TABLES[match], projection,
                selection(match, selection), selectionArgs(match, uri, selectionArgs), null, null,
                sortOrder, uri.getQueryParameter("limit"));
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mHelper.getWritableDatabase().insert(TABLES[match(uri)], null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        return mHelper.getWritableDatabase().update(TABLES[match], values,
                selection(match, selection), selectionArgs(match, uri, selectionArgs));
    }

    /** Deleting pictures deletes their files and their multishots rows too. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        SQLiteDatabase db = mHelper.getWritableDatabase();
        selection = selection(match, selection);
        selectionArgs = selectionArgs(match, uri, selectionArgs);
        if (match == IMAGES || match == IMAGE_ID) {
            Cursor c = db.query("images", new String[] {"_id", "_data"}, selection, selectionArgs,
                    null, null, null);
            while (c.moveToNext()) {
                if (c.getString(1) != null) {
                    new File(c.getString(1)).delete();
                }
                db.delete("multishots", "image_id = ?", new String[] {c.getString(0)});
            }
            c.close();
        }
        return db.delete(TABLES[match], selection, selectionArgs);
    }

    /** Opens a picture's file. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        // Only an image item Uri opens a file in this stub, and any other Uri gives
        // FileNotFoundException; Android's Media Store also opens the files of audio, video and
        // other media items.
        if (match(uri) == IMAGE_ID) {
            Cursor c = query(uri, new String[] {"_data"}, null, null, null);
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
            c.close();
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        // This stub always gives null, unlike Android's Media Store, which gives the MIME type of
        // the collection or item that a Uri names.
        return null;
    }
}
