/*
 * Lists the notification rows stored by the messaging service, newest first, and handles a tap on
 * one. onCreate queries the provider into a cursor that NotificationCursorAdapter then holds.
 * onItemClick moves that cursor to the tapped position, marks the row read and notifies observers.
 * It then starts a screen chosen from the row's columns with the same precedence the push
 * notification uses. onDestroy releases the cursor.
 */
package com.mivalio.cordova.tss;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;

import org.json.JSONObject;

/*
This activity displays the notifications in a list view using a cursor adapter.
 */
public class NotificationActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    // Constant used for logging
    private static final String LOG_TAG = "NotificationActivity";
    //Member variables
    private Context mContext;
    /**
     * The list shows mAdapter's rows and forwards taps to onItemClick on this activity.
     */
    private ListView mNotificationList;
    private NotificationCursorAdapter mAdapter;
    // The columns we are interested in from the database
    private final String[] PROJECTION = {
            "_id",
            "notification_internal_id",
            "notifiction_desc",
            "notifiction_text",
            "notifiction_read",
            "notifiction_title",
            "app_id",
            "key_id",
            "docid",
            "uItem",
            "sales_parnter",
            "img_url",
            "notification_extra",
            "application_type",
            "action_type",
            "add_date_time"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications);
        // mContext is this activity and supplies the content resolver for both the query and the
        // read update.
        mContext = this;
        // The query runs on the main thread when the screen opens. add_date_time holds insert
        // milliseconds, so sorting DESC puts the newest row first.
        Cursor notificationCursor = mContext.getContentResolver().query(
                NotificationEntry.buildNotificationUri(),
                PROJECTION,
                null,
                null,
                "add_date_time DESC"
        );
        // The adapter keeps this cursor. onItemClick reads rows back through mAdapter.getCursor(),
        // so list positions are positions in this cursor.
        mAdapter = new NotificationCursorAdapter(NotificationActivity.this, notificationCursor);
        mNotificationList = findViewById(R.id.notification_list);
        mNotificationList.setAdapter(mAdapter);
        mNotificationList.setOnItemClickListener(this);
        // The android.R.id.empty view appears whenever the cursor has zero rows.
        mNotificationList.setEmptyView(findViewById(android.R.id.empty));

    }

    @Override
    protected void onDestroy() {
        // changeCursor(null) closes the adapter's current cursor, so the query result does not
        // outlive the activity.
        mAdapter.changeCursor(null);
        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Cursor cursor = mAdapter.getCursor();
        // The shared cursor is repositioned here, and every column read below comes from the
        // tapped row.
        cursor.moveToPosition(position);

        ContentValues values = new ContentValues();
        values.put("notifiction_read", 1);

        // The row is marked read by its _id before any routing, so it stays read even when no
        // screen is started.
        mContext.getContentResolver().update(
                NotificationEntry.buildNotificationUri(),
                values,
                "_id=?",
                new String[]{cursor.getString(cursor.getColumnIndex("_id"))}
        );
        // Notifying the URI lets content observers of it reload, so the new read state can appear.
        mContext.getContentResolver().notifyChange(NotificationEntry.buildNotificationUri(), null);
        // getInt returns 0 for a NULL column, so a row stored without app_id, application_type or
        // notif_id falls past those routes.
        int action_type = cursor.getInt(cursor.getColumnIndex("action_type"));
        int app_id = cursor.getInt(cursor.getColumnIndex("app_id"));

        int app_type = cursor.getInt(cursor.getColumnIndex("application_type"));

        String extra = cursor.getString(cursor.getColumnIndex("notification_extra"));
        Intent intent = null;


        // Routing follows the push handler's precedence: app_id first, then application_type, then
        // action_type.
        if (app_id != 0) {
            int docID = cursor.getInt(cursor.getColumnIndex("docid"));
            int uItem = cursor.getInt(cursor.getColumnIndex("uItem"));
            intent = new Intent(NotificationActivity.this, MainActivity.class);
            intent.putExtra("navCode", "/orderDetails");
            // With docid 42 and uItem 7 this yields "uDocID=42;uItem=7;nav=1", without the a=1 and
            // test=10 parts that the push notification's intent carries.
            String queryString = "uDocID=" + docID + ";uItem=" + uItem+";nav=1";
            intent.putExtra("tab", queryString);
            startActivity(intent);

        } else if (app_type != 0) {
            // Types 1, 2, 3 and 5 open the same defaults as the push notification, and a link_url
            // in the extra JSON overrides them. An application_type not listed here starts
            // nothing, though the row is still marked read.
            switch (app_type) {
                case 1:
                    intent = new Intent(NotificationActivity.this, MainActivity.class);
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                intent.putExtra("navCode", resultNot.getString("link_url"));
                            } else {
                                intent.putExtra("navCode", "/dashboard");
                            }

                        } catch (Exception e) {
                            intent.putExtra("navCode", "/dashboard");
                        }

                    } else {
                        intent.putExtra("navCode", "/dashboard");
                    }
                    intent.putExtra("tab", "");
                    startActivity(intent);

                    break;

                case 2:
                    intent = new Intent(NotificationActivity.this, MainActivity.class);
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                intent.putExtra("navCode", resultNot.getString("link_url"));
                            } else {
                                intent.putExtra("navCode", "/leadmanagement");
                            }

                        } catch (Exception e) {
                            intent.putExtra("navCode", "/leadmanagement");
                        }

                    } else {
                        intent.putExtra("navCode", "/leadmanagement");
                    }
                    intent.putExtra("tab", "");
                    startActivity(intent);

                    break;

                case 3:
                    intent = new Intent(NotificationActivity.this, MainActivity.class);
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                intent.putExtra("navCode", resultNot.getString("link_url"));
                            } else {
                                intent.putExtra("navCode", "/ordermanagement");
                            }

                        } catch (Exception e) {
                            intent.putExtra("navCode", "/ordermanagement");
                        }

                    } else {
                        intent.putExtra("navCode", "/ordermanagement");
                    }

                    intent.putExtra("tab", "");
                    startActivity(intent);

                    break;

                // Type 999 needs extra JSON with link_url, link_type and link_title. link_type 3
                // hands the URL to whichever app handles ACTION_VIEW for it, and any other value
                // opens it in WebViewActivity with the title. A missing key or invalid JSON is
                // caught silently, and nothing opens.
                case 999:
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);



                            if (resultNot.has("link_url")) {
                                int link_type = resultNot.getInt("link_type");
                                String title = resultNot.getString("link_title");
                                if (link_type == 3){
                                       intent = new Intent(Intent.ACTION_VIEW);
                                       intent.setData(Uri.parse(resultNot.getString("link_url")));
                                       startActivity(intent);
                                } else {
                                    intent = new Intent(NotificationActivity.this, WebViewActivity.class);
                                    intent.putExtra("navCode", resultNot.getString("link_url"));
                                    intent.putExtra("link_title", title);
                                    startActivity(intent);
                                }
                            }

                        } catch (Exception e) {}
                    }

                    break;

                case 5:
                    intent = new Intent(NotificationActivity.this, MainActivity.class);
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                intent.putExtra("navCode", resultNot.getString("link_url"));
                            } else {
                                intent.putExtra("navCode", "/customervisitmanagement");
                            }

                        } catch (Exception e) {
                            intent.putExtra("navCode", "/customervisitmanagement");
                        }

                    } else {
                        intent.putExtra("navCode", "/customervisitmanagement");
                    }

                    intent.putExtra("tab", "");
                    startActivity(intent);

                    break;

            }

        } else if (action_type != 0) {
            // Reached only when app_id and application_type are both 0 and action_type is nonzero.
            // Otherwise the tap only marks the row read.
            intent = new Intent(NotificationActivity.this, MainActivity.class);
            intent.putExtra("navCode", "/leadmanagement");
            intent.putExtra("tab", "");
            startActivity(intent);
        }


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar home button behaves like Back.
            case android.R.id.home:
                super.onBackPressed();
                return true;
        }
        // Other items go to the superclass, but false is returned whatever it decides.
        super.onOptionsItemSelected(item);
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the options menu, but nothing is inflated into it.
        return true;
    }


}
