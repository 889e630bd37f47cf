/*
 * Runs in the background to ask the server for request "801", read a Base64 string from the JSON
 * field "Data", and unpack it as a zip archive into the app's private files directory. Entries
 * without a slash are written with openFileOutput. Entries with a slash are skipped if their
 * canonical path leaves the files directory; otherwise their parent folders are created before
 * writing. Exceptions are printed or swallowed, and doInBackground returns null on every path.
 */
package com.mivalio.cordova.tss.async;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Base64;

import com.mivalio.commonutils.TallyResponseException;
import com.mivalio.commonutils.TallyWebRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadWebPage extends AsyncTask<Void, Void, Boolean> {

    private static final String LOG_TAG = "DownloadWebPage";

    private Context mContext;

    private String mErrorMessage = null;

    private Boolean mShowDialog;

    public DownloadWebPage(Context context) {

        this.mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Any other failure is silently ignored.
        try {
            HashMap<String, String> hashMap = new HashMap<String, String>();

            hashMap.put("RequestID", "801");
            byte[] arrData;

            try {

                String strServerResponse = TallyWebRequest.sendDefaultRequest(mContext, hashMap);

                JSONObject jsonObject = new JSONObject(strServerResponse);
                // The cast throws if "Data" is not a string; that exception falls through to the
                // outer catch-all.
                String encodedData = (String) jsonObject.get("Data");
                arrData = Base64.decode(encodedData, Base64.DEFAULT);

                String filename;

                ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(arrData));

                ZipEntry ze;
                int size;
                // Each entry is read in 1024-byte chunks and held fully in memory before it is
                // written.
                byte[] buffer = new byte[1024];
                try {
                    while ((ze = zis.getNextEntry()) != null) {
                        filename = ze.getName();

                        ByteArrayOutputStream baos = new ByteArrayOutputStream();

                        // read returns -1 at the end of the current entry, not of the whole
                        // archive, so the outer loop goes on to the next entry.
                        while ((size = zis.read(buffer)) != -1) {
                            baos.write(buffer, 0, size);
                        }

                        baos.close();
                        zis.closeEntry();

                        // openFileOutput rejects names containing a path separator, so only flat
                        // names use it.
                        if (!filename.contains("/")) {
                            byte[] bytes = baos.toByteArray();

                            try (FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
                                fos.write(bytes);
                            }
                        } else {
                            String fullPath = mContext.getFilesDir().getAbsolutePath() + "/" + filename;
                            File file = new File(fullPath);
                            // Skip entries that would resolve outside the files directory.
                            String baseDir = mContext.getFilesDir().getCanonicalPath() + File.separator;
                            if (!file.getCanonicalPath().startsWith(baseDir)) {
                                continue;
                            }
                            if (!file.exists()) {
                                String[] splitfile = filename.split("/");
                                File folder = mContext.getFilesDir();
                                // Every path segment except the last becomes a folder: "a/b/c.txt"
                                // creates "a" and then "a/b".
                                for (int i = 0; i < splitfile.length - 1; i++) {
                                    folder = new File(folder, splitfile[i]);
                                    folder.mkdir();
                                }
                                file.createNewFile();
                            }
                            byte[] bytes = baos.toByteArray();

                            // Opening the stream truncates an existing file, so an earlier copy is
                            // fully replaced.
                            try (FileOutputStream fos = new FileOutputStream(file)) {
                                fos.write(bytes);
                            }
                        }

                    }
                } finally {
                    // Closing in finally releases the zip stream even when an entry fails partway.
                    zis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (TallyResponseException e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
        }

        // Null is returned whether the unzip succeeded or failed, so the result carries no status.
        return null;
    }


}
