/*
 * Receives Firebase Cloud Messaging pushes, stores each data payload flagged for display as a row
 * through the app's notification content provider, and then shows a system notification for it.
 * onMessageReceived copies the payload's string map into a JSONObject and maps known keys onto
 * provider columns. It stamps the insert time, inserts the row and notifies observers of the
 * notifications URI, then hands the same JSONObject to sendNotification. sendNotification reads
 * the keys again and picks the MainActivity route it passes in the navCode and tab extras. It can
 * also download a picture, then posts the notification on channel notify_001.
 */
package com.mivalio.cordova.tss;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;

import java.io.InputStream;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";
    private static final String LOG_TAG = "MyFirebaseMessagingService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Messages whose data map is empty are skipped entirely: no row is stored and no
        // notification is built.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
            // The data map holds only strings, so the later getInt and getBoolean calls rely on
            // org.json coercing text such as "true" or "42". Text that cannot be coerced throws
            // JSONException.
            JSONObject resultNot = new JSONObject(remoteMessage.getData());

            ContentValues values = new ContentValues();
            ContentResolver contentResolver = getBaseContext().getContentResolver();

            try {
                // A missing show_notification key throws JSONException, which the catch below
                // logs, so the message is dropped without a row or a notification. A non-numeric
                // value read with getInt inside this branch also abandons both the insert and the
                // notification, because the exception skips every remaining step.
                if (resultNot.getBoolean("show_notification")) {

                    if (resultNot.has("internal_id")) {
                        values.put("notification_internal_id", resultNot.getInt("internal_id"));
                    }

                    if (resultNot.has("desc")) {
                        values.put("notifiction_desc", resultNot.getString("desc"));
                    }

                    if (resultNot.has("notif_content")) {
                        values.put("notifiction_text", resultNot.getString("notif_content"));
                    }

                    // When both notif_content and message are present, message is put last and
                    // wins in the stored row. sendNotification reads them in the opposite order,
                    // so there notif_content supplies the shown text.
                    if (resultNot.has("message")) {
                        values.put("notifiction_text", resultNot.getString("message"));
                    }

                    if (resultNot.has("title")) {
                        values.put("notifiction_title", resultNot.getString("title"));
                    }

                    // notif_title is put after title, so it is the stored title when both are
                    // sent.
                    if (resultNot.has("notif_title")) {
                        values.put("notifiction_title", resultNot.getString("notif_title"));
                    }

                    if (resultNot.has("app_id")) {
                        values.put("app_id", resultNot.getInt("app_id"));
                    }

                    if (resultNot.has("key")) {
                        values.put("key_id", resultNot.getInt("key"));
                    }

                    if (resultNot.has("docid")) {
                        values.put("docid", resultNot.getInt("docid"));
                    }

                    if (resultNot.has("uItem")) {
                        values.put("uItem", resultNot.getInt("uItem"));
                    }

                    if (resultNot.has("sales_parnter")) {
                        values.put("sales_parnter", resultNot.getInt("sales_parnter"));
                    }

                    // notif_id is stored under action_type. NotificationActivity later reads that
                    // column as an int to choose its last-resort route.
                    if (resultNot.has("notif_id")) {
                        values.put("action_type", resultNot.getString("notif_id"));
                    }


                    if (resultNot.has("img_url")) {
                        values.put("img_url", resultNot.getString("img_url"));
                    }

                    if (resultNot.has("extra")) {
                        values.put("notification_extra", resultNot.getString("extra"));
                    }

                    // application_type is stored as text but compared as an int. Type 0 rows are
                    // stored already read, while any other value or an absent key stores them
                    // unread. For example, "0" stores notifiction_read 1 and "2" stores 0.
                    if (resultNot.has("application_type")) {
                        values.put("application_type", resultNot.getString("application_type"));
                        if (resultNot.getInt("application_type") == 0) {
                            values.put("notifiction_read", 1);
                        } else {
                            values.put("notifiction_read", 0);
                        }
                    } else {
                        values.put("notifiction_read", 0);
                    }
                    // Insert time in epoch milliseconds. NotificationActivity sorts its list on
                    // this column, newest first.
                    values.put("add_date_time", System.currentTimeMillis());
                    contentResolver.insert(NotificationEntry.buildNotificationUri(), values);
                    // Notifying the notifications URI lets content observers of it reload and pick
                    // up the new row.
                    contentResolver.notifyChange(NotificationEntry.buildNotificationUri(), null);

                    // The system notification is posted only after the insert, so an exception
                    // earlier in the branch skips both.
                    sendNotification(resultNot);
                } else {

                    Handler handler = new Handler(getBaseContext().getMainLooper());
                    int nofi_id = resultNot.getInt("notif_id");
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds and posts the system notification for one payload. Values default to empty strings or
     * 0. A JSONException stops reading the remaining keys, but the notification is still built
     * from whatever was read before it.
     */
    private void sendNotification(JSONObject res) {
        String contentTitle = null, messageBody = "", desc = "", extra = "", img_url = "";
        int appId = 0, notif_id = 0, uItem = 0, appType = 0;
        String docid="";

        try {
            if (res.has("title")) {
                contentTitle = res.getString("title");
            }

            if (res.has("application_type")) {
                appType = res.getInt("application_type");
            }
            if (res.has("extra")) {
                extra = res.getString("extra");
            }
            // notif_title overrides title. If neither is present, contentTitle stays null and desc
            // is used as the title when the builder is set up.
            if (res.has("notif_title")) {
                contentTitle = res.getString("notif_title");
            }

            if (res.has("desc")) {
                desc = res.getString("desc");
            }
            if (res.has("message")) {
                messageBody = res.getString("message");
            }


            // notif_content is read after message, so it supplies the text when both are present.
            if (res.has("notif_content")) {
                messageBody = res.getString("notif_content");
            }

            if (res.has("notif_id")) {
                notif_id = res.getInt("notif_id");
            }

            if (res.has("app_id")) {
                appId = res.getInt("app_id");
            }

            if (res.has("docid")) {
                // Appending the int to an empty string turns it into text, so docid 42 becomes
                // "42" for the query string below. Without the key, docid stays empty.
                docid += res.getInt("docid");
                System.out.println("docid = "+docid);
            }

            if (res.has("img_url")) {
                img_url += res.getString("img_url");
                System.out.println("img url = "+img_url);
            }

            if (res.has("uItem")) {
                uItem = res.getInt("uItem");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Intent intent;


        // The route is chosen by precedence: a nonzero app_id wins over application_type, which
        // wins over notif_id. With none of them set, the notifications screen opens.
        if (appId != 0) {
            intent = new Intent(this, MainActivity.class);
            // With docid 42 and uItem 7 this yields "a=1;uDocID=42;uItem=7;nav=1;test=10". A
            // missing docid leaves "uDocID=;" in the string.
            String queryString = "a=1;uDocID=" + docid + ";uItem=" + uItem + ";nav=1;test=10";
            intent.putExtra("navCode", "/orderDetails");
            intent.putExtra("tab", queryString);
        } else if (appType != 0) {
            // Types 1, 2, 3 and 5 each have a default screen, which a link_url inside the extra
            // JSON replaces. An extra that is blank or not valid JSON keeps the default, and any
            // other nonzero type opens the notifications screen.
            switch (appType) {
                case 1:
                    intent = new Intent(this, MainActivity.class);
                    // extra starts as an empty string, so a payload without an extra key takes the
                    // default route here.
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                System.out.println("Link Url = " + resultNot.getString("link_url"));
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
                    break;
                case 2:
                    intent = new Intent(this, MainActivity.class);
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                System.out.println("Link Url = " + resultNot.getString("link_url"));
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
                    break;
                case 3:
                    intent = new Intent(this, MainActivity.class);
                    if (extra != null && !extra.trim().equals("")) {
                        try {
                            JSONObject resultNot = new JSONObject(extra);
                            if (resultNot.has("link_url")) {
                                System.out.println("Link Url = " + resultNot.getString("link_url"));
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
                    break;
                case 5:
                    intent = new Intent(this, MainActivity.class);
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
                    break;
                default:
                    intent = new Intent(this, MainActivity.class);
                    intent.putExtra("navCode", "/notifications");
                    intent.putExtra("tab", "");
                    break;

            }
        } else if (notif_id != 0) {
            // Reached only when app_id and application_type are both 0 and notif_id is nonzero.
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("navCode", "/leadmanagement");
            intent.putExtra("tab", "");
        } else {
            intent = new Intent(this, MainActivity.class);
            intent.putExtra("navCode", "/notifications");
            intent.putExtra("tab", "");
        }

        // If MainActivity is already in the task, the activities above it are closed and this
        // intent is delivered to that instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The request code keeps the low 28 bits of the current time, so it is a non-negative int
        // that usually differs between notifications. Extras do not make PendingIntents distinct,
        // so a shared request code would let FLAG_UPDATE_CURRENT overwrite an earlier
        // notification's navCode and tab. The channel id must match the one registered below for
        // Android O and later.
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(getApplicationContext(), "notify_001")
                        .setContentIntent(PendingIntent.getActivity(this, (int) (System.currentTimeMillis() & 0xfffffff), intent, PendingIntent.FLAG_UPDATE_CURRENT))
                        .setSmallIcon(R.mipmap.ic_launcher_round)
                        .setContentTitle(contentTitle == null ? desc : contentTitle)
                        .setContentText(messageBody)
                        .setPriority(NotificationCompat.PRIORITY_MAX);

        // A non-empty img_url is fetched and decoded on the calling thread and shown as both the
        // large icon and the expanded picture. bigLargeIcon(null) hides the large icon while the
        // notification is expanded. Any exception from the URL, the connection or the stream is
        // swallowed, and the notification is then posted without a large icon or style.
        if (!img_url.equals("")) {
            try {
                URL url = new URL(img_url);
                System.out.println(" img url = "+url.toString());
                InputStream in = url.openConnection().getInputStream();
                Bitmap bmp = BitmapFactory.decodeStream(in);
                in.close();
                notificationBuilder.setLargeIcon(bmp);
                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                        .bigPicture(bmp)
                        .bigLargeIcon(null));
            } catch (Exception e) {
            }
        } else {
            // Without an image, the launcher icon is the large icon and the expanded view shows
            // the full message text.
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher_round));
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O onward, a notification needs a registered channel. Creating one again
        // with the same values does nothing, so this runs on every message.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            try {
                notificationManager.createNotificationChannel(channel);
            } catch (Exception e) {
            }
        }

        // The fixed id 0 makes each new notification replace the one posted before it, so only the
        // latest is visible.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
