/*
 * Declares the notification table's name, column names, list URI and MIME type strings, which the
 * provider and the database helper share. NotificationEntry inherits _ID from BaseColumns as the
 * name of the autoincrement key column.
 */
package com.mivalio.cordova.tss.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class NotificationContract {
    /**
     * The provider builds its whole URI matcher on this constant, including the site and menu
     * paths from AppContract.
     */
    public static final String CONTENT_AUTHORITY="com.mivalio.cordova.tss";

    public static final Uri BASE_CONTENT_URI=Uri.parse("content://"+CONTENT_AUTHORITY);
    public static final String PATH_NOTIFICATIONS="notifications";


    public static class NotificationEntry implements BaseColumns {
        public static final String TABLE_NAME="tbl_notification";

        public static final Uri NOTIFICATION_CONTENT_URI=BASE_CONTENT_URI.buildUpon().appendPath(PATH_NOTIFICATIONS).build();

        /**
         * These strings are the stored column names exactly as written, so SQL text and
         * ContentValues keys must use the constants rather than retyped names.
         */
        public static final String COLUMN_INTERNAL_ID="notification_internal_id";
        public static final String COLUMN_SHORT_DESC="notifiction_desc";
        public static final String COLUMN_TEXT="notifiction_text";
        public static final String COLUMN_EXTRA="notification_extra";
        public static final String COLUMN_READ="notifiction_read";
        public static final String COLUMN_IMG_URL="img_url";
        public static final String COLUMN_TITLE="notifiction_title";
        public static final String COLUMN_APP_ID="app_id";
        public static final String COLUMN_KEY_ID="key_id";
        public static final String COLUMN_DOC_ID="docid";
        public static final String COLUMN_ITEM_TYPE="uItem";
        public static final String COLUMN_SALES_PARTNER="sales_parnter";
        public static final String COLUMN_APP_TYPE="application_type";
        public static final String COLUMN_ACTION_TYPE="action_type";
        public static final String COLUMN_ADD_DATE_TIME="add_date_time";


        public static final String CONTENT_TYPE=ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+CONTENT_AUTHORITY+"/"+PATH_NOTIFICATIONS;
        public static final String CONTENT_ITEM_TYPE=ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+CONTENT_AUTHORITY+"/"+PATH_NOTIFICATIONS;


        /**
         * Returns the same list URI on every call; the provider's insert hands it back in place of
         * a per-row URI.
         */
        public static Uri buildNotificationUri() {
            return NOTIFICATION_CONTENT_URI;
        }
    }
}
