/*
 * Stand-in for the phone framework's Media Store extensions: the Uris of its extra tables, served
 * by the Media Store stand-in of the tests and the start (authority "media").
 */
package com.motorola.android.provider;

import android.net.Uri;

public final class MediaStoreMotExt {

    private static final String CONTENT_AUTHORITY_SLASH = "content://media/";

    public static final class Images {

        /** One row a burst picture: image_id, multiburst_group_id, sequence_number. */
        public static final class Multishots {
            public static Uri getContentUri(String volumeName) {
                return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/images/multishots");
            }
        }

        /** Read-only: _id, multiburst_group_id and shooting_mode of the burst pictures. */
        public static final class MultishotsInfo {
            public static Uri getContentUri(String volumeName) {
                return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/images/multishots_info");
            }
        }

        /** Reduced copies of big pictures: _data, image_id. */
        public static final class SpeedData {
            public static Uri getContentUri(String volumeName) {
                return Uri.parse(CONTENT_AUTHORITY_SLASH + volumeName + "/images/speed_data");
            }
        }
    }

    /** Tags: _id, _data (the name). */
    public static final class Tag {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(CONTENT_AUTHORITY_SLASH + "external/tag");
    }

    /** Tag to media links: media_type, media_id, keyword_id. */
    public static final class Association {
        public static final Uri EXTERNAL_CONTENT_URI =
                Uri.parse(CONTENT_AUTHORITY_SLASH + "external/association");
    }
}
