package com.mivalio.cordova.tss;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.robolectric.Robolectric;

import static com.mivalio.cordova.tss.MyFirebaseMessagingServiceTest.deliver;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class NotificationActivityTest extends AppTestBase {

    /**
     * Builds a new screen each call, so the list reflects the table at that moment.
     */
    static ListView list() {
        NotificationActivity screen = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        return screen.findViewById(R.id.notification_list);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listsNewestFirstAndATapMarksReadAndOpensTheOrder() throws Exception {
        byte[] picture = Files.readAllBytes(Paths.get("src/main/res/mipmap-mdpi/ic_launcher_round.png"));
        // Port 0 takes a free port; the server hands the launcher icon to the image loader.
        HttpServer images = serve("127.0.0.1", 0, picture);
        try {
            deliver("show_notification", "true", "application_type", "0", "desc", "Price list updated", "message", "See the new prices");
            // The pause gives the two rows distinct times, which the newest-first order depends
            // on.
            Thread.sleep(5);
            deliver("show_notification", "true", "title", "New order", "message", "Order 42 placed", "app_id", "7",
                    "docid", "42", "uItem", "3", "img_url", "http://127.0.0.1:" + images.getAddress().getPort() + "/order.png");

            ListView list = list();
            assertEquals(2, list.getCount());
            View newest = list.getAdapter().getView(0, null, list);
            View older = list.getAdapter().getView(1, null, list);
            assertEquals("New order", text(newest, R.id.notif_short_desc));
            assertEquals("Order 42 placed", text(newest, R.id.notif_text));
            // Unread rows show the marker; the type 0 row, stored read, hides it.
            assertEquals(View.VISIBLE, newest.findViewById(R.id.notif_read).getVisibility());
            assertTrue(text(newest, R.id.notif_time).length() > 0);
            ImageView image = newest.findViewById(R.id.notif_image);
            // The image loads in the background; a width of 48 means the served icon arrived.
            waitFor(() -> ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 48);
            // A view that was rebound to another row before its image arrived must keep its
            // placeholder; the late image belongs to the new row only.
            View reused = list.getAdapter().getView(0, null, list);
            Drawable placeholder = ((ImageView) reused.findViewById(R.id.notif_image)).getDrawable();
            list.getAdapter().getView(1, reused, list);
            ImageView later = list.getAdapter().getView(0, null, list).findViewById(R.id.notif_image);
            waitFor(() -> later.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) later.getDrawable()).getBitmap().getWidth() == 48);
            assertSame(placeholder, ((ImageView) reused.findViewById(R.id.notif_image)).getDrawable());
            assertEquals("Price list updated", text(older, R.id.notif_short_desc));
            assertEquals(View.INVISIBLE, older.findViewById(R.id.notif_read).getVisibility());
            // A row without img_url hides its image.
            assertEquals(View.GONE, older.findViewById(R.id.notif_image).getVisibility());

            shadowOf(list).performItemClick(0);
            Intent order = started(MainActivity.class);
            assertEquals("/orderDetails", order.getStringExtra("navCode"));
            // The tap opens the order with "uDocID=42;uItem=3;nav=1" and marks the row read,
            // leaving no unread rows.
            assertEquals("uDocID=42;uItem=3;nav=1", order.getStringExtra("tab"));
            assertEquals(0, count(NotificationEntry.buildNotificationUri(), "notifiction_read=0"));
        } finally {
            images.stop(0);
        }
    }

    @Test
    public void tapsOpenTheTypePageOrTheLinkOfType999() throws Exception {
        // Pauses keep the rows ordered, so position 0 is the last one delivered.
        deliver("show_notification", "true", "title", "Visit due", "application_type", "5");
        Thread.sleep(5);
        deliver("show_notification", "true", "title", "Lead", "notif_id", "4");
        Thread.sleep(5);
        deliver("show_notification", "true", "title", "Terms", "application_type", "999",
                "extra", "{\"link_url\":\"https://www.company.example/terms\",\"link_type\":1,\"link_title\":\"Terms\"}");
        Thread.sleep(5);
        deliver("show_notification", "true", "title", "Catalogue", "application_type", "999",
                "extra", "{\"link_url\":\"https://www.company.example/catalogue\",\"link_type\":3,\"link_title\":\"Catalogue\"}");
        ListView list = list();

        // link_type 3 opens an outside browser; link_type 1 opens WebViewActivity with the link
        // title.
        shadowOf(list).performItemClick(0);
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.company.example/catalogue", browser.getDataString());
        shadowOf(list).performItemClick(1);
        assertEquals("Terms", started(WebViewActivity.class).getStringExtra("link_title"));
        shadowOf(list).performItemClick(2);
        assertEquals("/leadmanagement", started(MainActivity.class).getStringExtra("navCode"));
        shadowOf(list).performItemClick(3);
        assertEquals("/customervisitmanagement", started(MainActivity.class).getStringExtra("navCode"));
    }
}
