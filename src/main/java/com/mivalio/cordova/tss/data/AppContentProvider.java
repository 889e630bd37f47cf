/*
 * Exposes three SQLite tables (notifications, sites and the menu list) through a ContentProvider
 * keyed by URI. A static UriMatcher turns each incoming URI into an integer code. Every operation
 * switches on that code to pick a table, then passes the caller's projection, selection, arguments
 * and values unchanged to the database that AppDbHelper opens. Only the three list codes reach a
 * table; the numeric-id codes are registered but fall to the default branch. Query cursors watch
 * their URI, and insert and bulkInsert notify it, so readers of a list can refresh after rows are
 * added.
 */
package com.mivalio.cordova.tss.data;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class AppContentProvider extends ContentProvider {

    /**
     * Built during class initialization, textually before the six codes it uses; that works
     * because those codes are compile-time constants copied into buildUriMatcher, not fields read
     * at run time.
     */
    private static final UriMatcher sUriMatcher=buildUriMatcher();
    private static final int NOTIFICATION_LIST=101;
    private static final int NOTIFICATION_DETAILS_WITH_ID=102;
    private static final int SITE_LIST=103;
    private static final int SITE_WITH_ID=104;
    private static final int MENU_LIST=105;
    private static final int MENU_WITH_ID=106;

    private AppDbHelper mOpenHelper;

    /**
     * "#" matches only a numeric segment, so .../sites/5 gives SITE_WITH_ID while .../sites/abc
     * gives NO_MATCH (-1). AppContract's paths are registered under NotificationContract's
     * authority, which holds the same string as AppContract's.
     */
    private static UriMatcher buildUriMatcher() {
        UriMatcher matcher=new UriMatcher(UriMatcher.NO_MATCH);

        matcher.addURI(NotificationContract.CONTENT_AUTHORITY,NotificationContract.PATH_NOTIFICATIONS,NOTIFICATION_LIST);
        matcher.addURI(NotificationContract.CONTENT_AUTHORITY,NotificationContract.PATH_NOTIFICATIONS+"/#",NOTIFICATION_DETAILS_WITH_ID);

        matcher.addURI(NotificationContract.CONTENT_AUTHORITY,AppContract.PATH_SITES,SITE_LIST);
        matcher.addURI(NotificationContract.CONTENT_AUTHORITY,AppContract.PATH_SITES+"/#",SITE_WITH_ID);

        matcher.addURI(NotificationContract.CONTENT_AUTHORITY,AppContract.PATH_MENU_LIST,MENU_LIST);
        matcher.addURI(NotificationContract.CONTENT_AUTHORITY,AppContract.PATH_MENU_LIST+"/#",MENU_WITH_ID);
        return matcher;
    }

    @Override
    public boolean onCreate() {
        mOpenHelper=new AppDbHelper(getContext());
        return true;
    }

    @Nullable
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor retCursor;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION_LIST:
                retCursor=mOpenHelper.getReadableDatabase().query(NotificationContract.NotificationEntry.TABLE_NAME,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            case SITE_LIST:
                retCursor=mOpenHelper.getReadableDatabase().query(AppContract.SiteEntry.TABLE_NAME,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            case MENU_LIST:
                retCursor=mOpenHelper.getReadableDatabase().query(AppContract.MenuEntry.TABLE_NAME,projection,selection,selectionArgs,null,null,sortOrder);
                break;
            // Unknown URIs and the numeric-id URIs end here, so query returns null for them rather
            // than throwing.
            default:
                retCursor=null;
                break;

        }
        // Registering the URI lets a later notifyChange on the same URI, as sent by insert and
        // bulkInsert, reach this cursor's observers.
        if (retCursor != null) {
            retCursor.setNotificationUri(getContext().getContentResolver(),uri);
        }
        return retCursor;
    }

    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] values) {
        final SQLiteDatabase db=mOpenHelper.getWritableDatabase();
        int match=sUriMatcher.match(uri);
        String table;
        // Only the three list URIs accept rows; any other URI throws before a transaction is
        // started.
        switch (match) {
            case NOTIFICATION_LIST:
                table=NotificationContract.NotificationEntry.TABLE_NAME;
                break;
            case SITE_LIST:
                table=AppContract.SiteEntry.TABLE_NAME;
                break;
            case MENU_LIST:
                table=AppContract.MenuEntry.TABLE_NAME;
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
        // All rows go in one transaction: if any insert throws, endTransaction runs without the
        // success mark, every row of this call is rolled back, and the exception reaches the
        // caller.
        db.beginTransaction();
        int returnCount=0;
        try {
            for (ContentValues value : values) {
                // Insert the new row, returning the primary key value of the new row
                long _id=db.insertOrThrow(table,null,value);
                // insertOrThrow already throws on a failed insert; this check also treats an id of
                // 0 or less as a failure.
                if (_id <= 0) {
                    throw new android.database.SQLException("Failed to insert row into "+uri);
                }
            }
            // The commit mark, notification and count are reached only after every row has gone
            // in; three values give returnCount 3.
            db.setTransactionSuccessful();
            getContext().getContentResolver().notifyChange(uri,null);
            returnCount=values.length;
        } finally {
            db.endTransaction();

        }

        // An empty array commits an empty transaction, still sends a change notification and
        // returns 0; a failed batch never reaches this return.
        return returnCount;
    }

    @Nullable
    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Uses insert, which returns -1 instead of throwing on failure, so each branch turns a
        // non-positive id into an SQLException itself.
        final SQLiteDatabase db=mOpenHelper.getWritableDatabase();
        long _id;
        Uri returnUri;
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION_LIST:
                _id=db.insert(NotificationContract.NotificationEntry.TABLE_NAME,null,values);
                // The returned URI is the table's list URI; the new row's _id is not appended to
                // it.
                if (_id > 0) {
                    returnUri=NotificationContract.NotificationEntry.buildNotificationUri();
                } else {
                    throw new android.database.SQLException("Failed to insert row into "+uri);
                }
                break;
            case SITE_LIST:
                _id=db.insert(AppContract.SiteEntry.TABLE_NAME,null,values);
                if (_id > 0) {
                    returnUri=AppContract.SiteEntry.buildSiteUri();
                } else {
                    throw new android.database.SQLException("Failed to insert row into "+uri);
                }
                break;
            case MENU_LIST:
                _id=db.insert(AppContract.MenuEntry.TABLE_NAME,null,values);
                if (_id > 0) {
                    returnUri=AppContract.MenuEntry.buildMenuUri();
                } else {
                    throw new android.database.SQLException("Failed to insert row into "+uri);
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
        getContext().getContentResolver().notifyChange(uri,null);
        return returnUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        final SQLiteDatabase db=mOpenHelper.getWritableDatabase();
        int rowsDeleted;
        // A null selection removes every row of the matched table; the result is the count of rows
        // removed.
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION_LIST:
                rowsDeleted=db.delete(NotificationContract.NotificationEntry.TABLE_NAME,selection,selectionArgs);
                break;
            case SITE_LIST:
                rowsDeleted=db.delete(AppContract.SiteEntry.TABLE_NAME,selection,selectionArgs);
                break;
            case MENU_LIST:
                rowsDeleted=db.delete(AppContract.MenuEntry.TABLE_NAME,selection,selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: "+uri);
        }
        // Sends no change notification.
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        final SQLiteDatabase db=mOpenHelper.getWritableDatabase();
        int rowsUpdated;
        // Same table dispatch as delete; values overwrite their columns in each row the selection
        // matches, or in all rows when the selection is null.
        switch (sUriMatcher.match(uri)) {
            case NOTIFICATION_LIST:
                rowsUpdated=db.update(NotificationContract.NotificationEntry.TABLE_NAME,values,selection,selectionArgs);
                break;
            case SITE_LIST:
                rowsUpdated=db.update(AppContract.SiteEntry.TABLE_NAME,values,selection,selectionArgs);
                break;
            case MENU_LIST:
                rowsUpdated=db.update(AppContract.MenuEntry.TABLE_NAME,values,selection,selectionArgs);
                break;
            default:
                throw new UnsupportedOperationException("Unknown uri: "+uri);
        }

        // Sends no change notification.
        return rowsUpdated;
    }

}
