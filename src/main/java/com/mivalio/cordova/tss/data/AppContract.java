/*
 * Declares the names that the provider and the database helper share for the site and menu tables:
 * table and column names, list URIs built from one authority, and MIME type strings. Each nested
 * class implements BaseColumns, so its _ID constant names the autoincrement key column that
 * AppDbHelper creates.
 */
package com.mivalio.cordova.tss.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

public class AppContract {
    /**
     * Equal to NotificationContract.CONTENT_AUTHORITY; the provider registers these paths under
     * that other constant, so the two strings must stay the same.
     */
    public static final String CONTENT_AUTHORITY="com.mivalio.cordova.tss";

    public static final Uri BASE_CONTENT_URI=Uri.parse("content://"+CONTENT_AUTHORITY);
    public static final String PATH_SITES="sites";
    public static final String PATH_MENU_LIST="menu_list";

    public static class SiteEntry implements BaseColumns {
        public static final String TABLE_NAME="tbl_site";

        public static final Uri SITES_URI=BASE_CONTENT_URI.buildUpon().appendPath(PATH_SITES).build();
        public static final String COLUMN_NAME="site_name";
        public static final String COLUMN_INTERNAL_ID="site_internal_id";
        public static final String COLUMN_ACCOUNT_INTERNAL_ID="account_internal_id";
        public static final String COLUMN_ACCOUNT_ROLE="role";
        public static final String COLUMN_ORDER_TYPE="order_Type";

        /**
         * Directory and single-item MIME forms, such as
         * vnd.android.cursor.dir/com.mivalio.cordova.tss/sites; the provider's getType returns
         * null instead of these.
         */
        public static final String CONTENT_TYPE=ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+CONTENT_AUTHORITY+"/"+PATH_SITES;
        public static final String CONTENT_ITEM_TYPE=ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+CONTENT_AUTHORITY+"/"+PATH_SITES;

        public static Uri buildSiteUri() {
            return SITES_URI;
        }

    }

    public static class MenuEntry implements BaseColumns {
        public static final String TABLE_NAME="tbl_menu_list";
        public static final String COLUMN_MENU_ID="menu_id";
        public static final String COLUMN_MENU_NAME="menu_name";
        public static final String COLUMN_MENU_TYPE="menu_type";
        public static final String COLUMN_MENU_URL="menu_url";
        public static final String COLUMN_MENU_ORDER="menu_order";
        public static final String COLUMN_PARENT_ID="parent_id";
        public static final String COLUMN_ICON_NAME="menu_icon_name";
        public static final String COLUMN_ICON_TYPE="menu_icon_type";
        public static final String COLUMN_MENU_CATEGORY="menu_category";

        public static final Uri MENU_URI=BASE_CONTENT_URI.buildUpon().appendPath(PATH_MENU_LIST).build();

        public static final String CONTENT_TYPE=ContentResolver.CURSOR_DIR_BASE_TYPE+"/"+CONTENT_AUTHORITY+"/"+PATH_MENU_LIST;
        public static final String CONTENT_ITEM_TYPE=ContentResolver.CURSOR_ITEM_BASE_TYPE+"/"+CONTENT_AUTHORITY+"/"+PATH_MENU_LIST;

        /**
         * The menu list URI; the provider's insert uses it as the result for menu rows.
         */
        public static Uri buildMenuUri() {
            return MENU_URI;
        }

    }

}
