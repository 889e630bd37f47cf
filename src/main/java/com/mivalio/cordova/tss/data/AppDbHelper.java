/*
 * Creates and versions the SQLite database behind the provider. On first open, SQLiteOpenHelper
 * calls onCreate to build the notification, site and menu tables from the contract constants. When
 * the stored version is below DATABASE_VERSION it calls onUpgrade instead, which drops and
 * rebuilds all three tables and so discards their rows. The same three table definitions appear in
 * both methods, so a column change must be made in both for new and upgraded installs to match.
 */
package com.mivalio.cordova.tss.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.mivalio.cordova.tss.data.AppContract.MenuEntry;
import com.mivalio.cordova.tss.data.AppContract.SiteEntry;
import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;

public class AppDbHelper extends SQLiteOpenHelper {

    /**
     * Name of the database file in the app's private database directory; changing it opens a new,
     * empty database rather than upgrading the old one.
     */
    static final String DATABASE_NAME="DB_PA";
    /**
     * Raising this number makes the next open run onUpgrade, which empties all three tables; an
     * install at version 3 opening with 4 loses its stored notifications, sites and menus.
     */
    static final int DATABASE_VERSION=4;

    /**
     * The database is not opened here; the first getReadableDatabase or getWritableDatabase call
     * is what triggers onCreate or onUpgrade.
     */
    public AppDbHelper(Context context) {
        super(context,DATABASE_NAME,null,DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Each table has an autoincrement _id, which the provider's inserts require to be
        // positive. "String" and "STRING" are not SQLite keywords, so such columns take numeric
        // affinity rather than text affinity, and numeric-looking text may be stored as numbers.
        // Site and menu names are TEXT, so that a name such as "007" is read back as written.
        final String TABLE_NOTIFICATION="CREATE TABLE "+NotificationEntry.TABLE_NAME+" ( "+
                NotificationEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                NotificationEntry.COLUMN_INTERNAL_ID+" INTEGER, "+
                NotificationEntry.COLUMN_SHORT_DESC+" String, "+
                NotificationEntry.COLUMN_TEXT+" String, "+
                NotificationEntry.COLUMN_EXTRA+" String, "+
                NotificationEntry.COLUMN_READ+" INTEGER, "+
                NotificationEntry.COLUMN_IMG_URL+" String, "+
                NotificationEntry.COLUMN_TITLE+" String, "+
                NotificationEntry.COLUMN_APP_ID+" INTEGER,"+
                NotificationEntry.COLUMN_KEY_ID+" INTEGER, "+
                NotificationEntry.COLUMN_DOC_ID+" INTEGER, "+
                NotificationEntry.COLUMN_ITEM_TYPE+" INTEGER, "+
                NotificationEntry.COLUMN_SALES_PARTNER+" INTEGER, "+
                NotificationEntry.COLUMN_APP_TYPE+" INTEGER, "+
                NotificationEntry.COLUMN_ACTION_TYPE+" INTEGER, "+
                NotificationEntry.COLUMN_ADD_DATE_TIME+" DATETIME "+
                " );";

        // DATETIME is not an SQLite storage type either; the column gets numeric affinity, so an
        // ISO date string stays text while a whole-number timestamp is stored as an integer.
        // SQLiteOpenHelper runs onCreate inside a transaction, so a failing statement leaves none
        // of the tables.
        db.execSQL(TABLE_NOTIFICATION);

        // Site rows carry their own internal id and account fields beside _id; nothing makes
        // site_internal_id unique, so inserting one site twice gives two rows.
        final String TABLE_SITE="CREATE TABLE "+SiteEntry.TABLE_NAME+" ( "+
                SiteEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                SiteEntry.COLUMN_INTERNAL_ID+" INTEGER, "+
                SiteEntry.COLUMN_NAME+" TEXT, "+
                SiteEntry.COLUMN_ACCOUNT_INTERNAL_ID+" INTEGER, "+
                SiteEntry.COLUMN_ACCOUNT_ROLE+" INTEGER, "+
                SiteEntry.COLUMN_ORDER_TYPE+" INTEGER "+
                " );";
        db.execSQL(TABLE_SITE);
        // parent_id is a plain integer column; no foreign key or index ties it to menu_id or _id.
        final String TABLE_MENUS="CREATE TABLE "+MenuEntry.TABLE_NAME+" ( "+
                MenuEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                MenuEntry.COLUMN_MENU_ID+" INTEGER, "+
                MenuEntry.COLUMN_MENU_NAME+" TEXT, "+
                MenuEntry.COLUMN_MENU_TYPE+" INTEGER, "+
                MenuEntry.COLUMN_MENU_URL+" STRING, "+
                MenuEntry.COLUMN_MENU_ORDER+" INTEGER, "+
                MenuEntry.COLUMN_PARENT_ID+" INTEGER, "+
                MenuEntry.COLUMN_ICON_NAME+" STRING, "+
                MenuEntry.COLUMN_ICON_TYPE+" STRING, "+
                MenuEntry.COLUMN_MENU_CATEGORY+" STRING "+
                " );";
        db.execSQL(TABLE_MENUS);

    }

    /**
     * Runs for any version increase regardless of oldVersion, so there is no step-by-step
     * migration; the three tables lose their data on every upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion) {
        // Each table is dropped just before it is rebuilt, so IF NOT EXISTS in the following
        // CREATE never finds the table still present.
        db.execSQL("DROP TABLE IF EXISTS "+NotificationEntry.TABLE_NAME);
        final String TABLE_NOTIFICATION="CREATE TABLE IF NOT EXISTS "+NotificationEntry.TABLE_NAME+" ( "+
                NotificationEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                NotificationEntry.COLUMN_INTERNAL_ID+" INTEGER, "+
                NotificationEntry.COLUMN_SHORT_DESC+" String, "+
                NotificationEntry.COLUMN_TEXT+" String, "+
                NotificationEntry.COLUMN_EXTRA+" String, "+
                NotificationEntry.COLUMN_READ+" INTEGER, "+
                NotificationEntry.COLUMN_IMG_URL+" String, "+
                NotificationEntry.COLUMN_TITLE+" String, "+
                NotificationEntry.COLUMN_APP_ID+" INTEGER,"+
                NotificationEntry.COLUMN_KEY_ID+" INTEGER, "+
                NotificationEntry.COLUMN_DOC_ID+" INTEGER, "+
                NotificationEntry.COLUMN_ITEM_TYPE+" INTEGER, "+
                NotificationEntry.COLUMN_SALES_PARTNER+" INTEGER, "+
                NotificationEntry.COLUMN_APP_TYPE+" INTEGER, "+
                NotificationEntry.COLUMN_ACTION_TYPE+" INTEGER, "+
                NotificationEntry.COLUMN_ADD_DATE_TIME+" DATETIME "+
                " );";

        db.execSQL(TABLE_NOTIFICATION);

        db.execSQL("DROP TABLE IF EXISTS "+SiteEntry.TABLE_NAME);
        final String TABLE_SITE="CREATE TABLE IF NOT EXISTS "+SiteEntry.TABLE_NAME+" ( "+
                SiteEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                SiteEntry.COLUMN_INTERNAL_ID+" INTEGER, "+
                SiteEntry.COLUMN_NAME+" TEXT, "+
                SiteEntry.COLUMN_ACCOUNT_INTERNAL_ID+" INTEGER, "+
                SiteEntry.COLUMN_ACCOUNT_ROLE+" INTEGER, "+
                SiteEntry.COLUMN_ORDER_TYPE+" INTEGER "+
                " );";
        db.execSQL(TABLE_SITE);

        // These statements repeat onCreate's, so an upgraded database ends with the same schema as
        // a newly created one.
        db.execSQL("DROP TABLE IF EXISTS "+MenuEntry.TABLE_NAME);
        final String TABLE_MENU="CREATE TABLE IF NOT EXISTS "+MenuEntry.TABLE_NAME+" ( "+
                MenuEntry._ID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+
                MenuEntry.COLUMN_MENU_ID+" INTEGER, "+
                MenuEntry.COLUMN_MENU_NAME+" TEXT, "+
                MenuEntry.COLUMN_MENU_TYPE+" INTEGER, "+
                MenuEntry.COLUMN_MENU_URL+" STRING, "+
                MenuEntry.COLUMN_MENU_ORDER+" INTEGER, "+
                MenuEntry.COLUMN_PARENT_ID+" INTEGER, "+
                MenuEntry.COLUMN_ICON_NAME+" STRING, "+
                MenuEntry.COLUMN_ICON_TYPE+" STRING, "+
                MenuEntry.COLUMN_MENU_CATEGORY+" STRING "+
                " );";
        db.execSQL(TABLE_MENU);
    }


}
