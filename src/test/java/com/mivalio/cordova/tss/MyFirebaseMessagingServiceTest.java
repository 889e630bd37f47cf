/*
 * Tests how incoming push messages are stored in the notifications content provider, posted as
 * system notifications and routed to a page of the main screen. It also tests how a refreshed
 * Firebase token is sent to the server. deliver calls the messaging service directly with a data
 * map built from key-value pairs. posted and opens read back notification id 0 and the intent it
 * launches.
 */
package com.mivalio.cordova.tss;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MyFirebaseMessagingServiceTest extends AppTestBase {

    /** Delivers a push message as the push service does; the fields come in key, value pairs. */
    static void deliver(String... fields) {
        // params turns the alternating keys and values into the message's data map.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage("1234567890", params(fields)));
    }

    static Notification posted() {
        // Each check reads notification id 0 right after a delivery, so every message here is
        // posted under that id.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    static Intent opens(Notification notification) {
        // The saved intent is the one the notification's PendingIntent would start.
        return shadowOf(notification.contentIntent).getSavedIntent();
    }

    @Test
    public void shownMessageIsStoredAndPostedOpeningItsOrder() throws Exception {
        // A local drawable's file URI lets the big picture load without a network.
        String picture = new File("src/main/res/drawable/placeholder.png").toURI().toString();
        deliver("show_notification", "true", "title", "New order", "message", "Order 42 placed",
                "app_id", "7", "docid", "42", "uItem", "3", "application_type", "2", "notif_id", "5",
                "extra", "{}", "img_url", picture);

        Cursor row = app().getContentResolver().query(NotificationEntry.buildNotificationUri(), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals("New order", row.getString(row.getColumnIndex("notifiction_title")));
        assertEquals("Order 42 placed", row.getString(row.getColumnIndex("notifiction_text")));
        assertEquals(42, row.getInt(row.getColumnIndex("docid")));
        // notif_id is stored as action_type, and a new row starts unread with flag 0.
        assertEquals("5", row.getString(row.getColumnIndex("action_type")));
        assertEquals(0, row.getInt(row.getColumnIndex("notifiction_read")));
        row.close();

        Notification notification = posted();
        assertEquals("New order", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Order 42 placed", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(Notification.BigPictureStyle.class.getName(), notification.extras.getString(Notification.EXTRA_TEMPLATE));
        Intent intent = opens(notification);
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        // With these extra fields the route differs from the plain application_type 2 case. docid
        // and uItem appear in the tab string as uDocID=42 and uItem=3.
        assertEquals("/orderDetails", intent.getStringExtra("navCode"));
        assertEquals("a=1;uDocID=42;uItem=3;nav=1;test=10", intent.getStringExtra("tab"));
    }

    @Test
    public void hiddenMessageIsNeitherStoredNorPosted() {
        // show_notification false suppresses both the stored row and the posted notification.
        deliver("show_notification", "false", "title", "Sync", "notif_id", "4");

        assertEquals(0, count(NotificationEntry.buildNotificationUri(), null));
        assertEquals(0, shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).size());
    }

    @Test
    public void applicationTypeThenNotifIdChooseThePageElseNotifications() {
        // Each row is key, value, expected navCode. Known application types map to routes, unknown
        // types and messages with neither key go to /notifications, and notif_id decides when
        // application_type is absent.
        String[][] cases = {
                {"application_type", "1", "/dashboard"},
                {"application_type", "2", "/leadmanagement"},
                {"application_type", "3", "/ordermanagement"},
                {"application_type", "5", "/customervisitmanagement"},
                {"application_type", "999", "/notifications"},
                {"notif_id", "4", "/leadmanagement"},
                {"desc", "Weekly summary", "/notifications"},
        };
        for (String[] c : cases) {
            deliver("show_notification", "true", c[0], c[1]);
            assertEquals(c[0] + " " + c[1], c[2], opens(posted()).getStringExtra("navCode"));
        }
        // With no title field, the desc text becomes the title.
        assertEquals("Weekly summary", posted().extras.getString(Notification.EXTRA_TITLE));
        // A link_url in the JSON extra overrides the route that application_type would choose.
        deliver("show_notification", "true", "application_type", "3", "extra", "{\"link_url\":\"/ordermanagement/88\"}");
        assertEquals("/ordermanagement/88", opens(posted()).getStringExtra("navCode"));
    }

    @Test
    public void typeZeroMessageIsStoredRead() {
        // Type 0 messages are stored already read, with flag 1.
        deliver("show_notification", "true", "application_type", "0", "desc", "Price list updated");

        Cursor row = app().getContentResolver().query(NotificationEntry.buildNotificationUri(), null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex("notifiction_read")));
        row.close();
    }

    @Test
    public void tokenRefreshRegistersTheTokenForTheSession() throws Exception {
        // login from the base class gives a session for the token request.
        login("anna@company.example", "anna123");

        Robolectric.setupService(MyFirebaseInstanceIDService.class).onTokenRefresh();

        String token = FirebaseInstanceId.getInstance().getToken();
        // The refresh sends a request with RequestID 130 carrying the current token, and the
        // server records the token under the user's address.
        assertTrue(server.received.stream().anyMatch(r -> "130".equals(r.get("RequestID")) && token.equals(r.get("ClientToken"))));
        assertEquals(token, server.tokens.get("anna@company.example"));
        assertFalse(token.isEmpty());
    }
}
