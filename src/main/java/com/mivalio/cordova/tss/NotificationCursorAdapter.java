/*
 * Binds notification rows from a cursor into list entries, showing a title (falling back to the
 * description), the body text, a read marker and a relative timestamp. Rows with an image URL get
 * a placeholder and start a DownloadImageTask, which fetches the bitmap off the main thread. The
 * task swaps the bitmap in only if the ImageView's tag still holds the same URL, because list
 * views are recycled and may have been rebound to another row while the download ran.
 */
package com.mivalio.cordova.tss;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NotificationCursorAdapter extends CursorAdapter {

    private Context mContext;
    private LayoutInflater mInflater;

    public NotificationCursorAdapter(Context context, Cursor cursor) {
        super(context, cursor);
        mContext = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching to the parent, which adds the view itself; bindView fills it
        // every time the view is reused for a row.
        final View view = mInflater.inflate(R.layout.notification_entry, parent,
                false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Find fields to populate in inflated template
        TextView short_desc_tv = view
                .findViewById(R.id.notif_short_desc);

        TextView text_tv = view
                .findViewById(R.id.notif_text);

        TextView time_tv = view
                .findViewById(R.id.notif_time);

        ImageView unread = view.findViewById(R.id.notif_read);

        ImageView notif_img = view.findViewById(R.id.notif_image);

        // Extract properties from cursor
        String short_desc = cursor.getString(cursor
                .getColumnIndexOrThrow("notifiction_title"));

        String long_desc = cursor.getString(cursor
                .getColumnIndexOrThrow("notifiction_desc"));

        String img_url = cursor.getString(cursor
                .getColumnIndexOrThrow("img_url"));

        try {
            // A read flag of exactly 1 hides the unread marker, and any other value, such as 0,
            // shows it. If the column is missing, the exception is swallowed and the marker keeps
            // whatever visibility the recycled view last had.
            int is_read = cursor.getInt(cursor
                    .getColumnIndexOrThrow("notifiction_read"));

            if (is_read == 1) {
                unread.setVisibility(View.INVISIBLE);
            } else {
                unread.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }

        // A null or whitespace-only title is replaced by the description, so a title of "  " with
        // the description "Order shipped" shows "Order shipped".
        if (short_desc == null || short_desc.trim().equals("")) {
            short_desc = long_desc;
        }

        short_desc_tv.setText(short_desc);

        // A download that finishes after this view has been bound to another row leaves it alone.
        notif_img.setTag(img_url);
        if (img_url != null && !img_url.equals("")) {
            try {
                // The placeholder replaces any bitmap left from the row this view showed before,
                // until this row's download completes.
                notif_img.setImageDrawable(context.getResources().getDrawable(R.drawable.placeholder));
                new DownloadImageTask(notif_img, img_url).execute();
                notif_img.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // GONE rather than INVISIBLE, so rows without an image reserve no space for it.
            notif_img.setVisibility(View.GONE);
        }

        text_tv.setText(cursor.getString(cursor
                .getColumnIndexOrThrow("notifiction_text")));

        // The stored time is compared with System.currentTimeMillis(), so it must be in epoch
        // milliseconds. A minimum resolution of 0 allows spans down to seconds, and
        // FORMAT_ABBREV_ALL shortens the unit names.
        final CharSequence elapsedTime = DateUtils.getRelativeTimeSpanString(
                cursor.getLong(cursor.getColumnIndexOrThrow("add_date_time")),
                System.currentTimeMillis(),
                0L,
                DateUtils.FORMAT_ABBREV_ALL);
        time_tv.setText(elapsedTime);

    }

    /**
     * Downloads one image; the arguments passed to execute are ignored and the URL comes from the
     * constructor.
     */
    public class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        private Context mContext;
        private String title, message, imageUrl;
        ImageView notif_img;

        public DownloadImageTask(ImageView notif_img, String imageUrl) {
            super();

            this.imageUrl = imageUrl;
            this.notif_img = notif_img;
        }

        @Override
        protected Bitmap doInBackground(String... params) {

            InputStream in;
            Bitmap myBitmap = null;
            try {

                // A malformed URL or an I/O failure is printed and leaves myBitmap null;
                // decodeStream also yields null for bytes it cannot decode.
                URL url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                in = connection.getInputStream();
                myBitmap = BitmapFactory.decodeStream(in);
                in.close();
                connection.disconnect();

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return myBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            super.onPostExecute(result);
            // Skips the update when the download failed or the view's tag now names another URL,
            // which means the view was rebound to a different row.
            if (result == null || !imageUrl.equals(notif_img.getTag())) {
                return;
            }
            notif_img.setImageBitmap(result);
            // Lets the ImageView resize its bounds to the bitmap's aspect ratio.
            notif_img.setAdjustViewBounds(true);
        }
    }

}
