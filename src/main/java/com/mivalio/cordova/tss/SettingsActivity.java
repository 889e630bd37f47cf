/*
 * Lets the user choose the active site from a spinner, switch to it on the server, and check for
 * and install content updates. Sites come from the site table of the app's content provider;
 * GetSitelistTask refreshes that table from the server (request 112), queries it again and swaps
 * the adapter's cursor. mSiteCursor is shared by the spinner, its selection listener and getIndex,
 * which all read rows by position, so it must stay the cursor the adapter holds. Proceed runs
 * SelectSiteTask (request 113), which stores the site and restarts MainActivity, and Check Update
 * chains GetVersionDetailsTask, DownloadWebPageAsync and SendVersionDetailsAsync.
 */
package com.mivalio.cordova.tss;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.mivalio.commonutils.TallyInvalidSessionException;
import com.mivalio.commonutils.TallyResponseException;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;
import com.mivalio.commonutils.TallyWebRequest;
import com.mivalio.cordova.tss.data.AppContract;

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

public class SettingsActivity extends AppCompatActivity {

    private Context mContext;

    private Spinner mSiteSpinner;
    private SimpleCursorAdapter mSiteAdapter;
    private Cursor mSiteCursor;

    private TextView mVersionLabel;
    /**
     * These hold the row last chosen in the spinner; they are written through AppUtils only after
     * SelectSiteTask succeeds.
     */
    private String mSiteId;
    private String mSiteName;
    private int mSiteRole;
    private int mOrderType;
    /**
     * CursorAdapter requires the "_id" column; the other names must match the columns read by the
     * selection listener and getIndex.
     */
    final String[] SITE_PROJECTION = new String[]{
            "_id",
            "account_internal_id",
            "site_internal_id",
            "site_name",
            "role",
            "order_Type"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mContext = this;
        mSiteSpinner = findViewById(R.id.branch_spinner);
        // The site query below runs whether or not the refresh starts, so the spinner still shows
        // the locally stored sites when offline. GetSitelistTask's onPostExecute runs on the main
        // thread after onCreate returns, so mSiteAdapter already exists when that method swaps
        // cursors.
        if (!AppUtils.isNetworkConnected(mContext)) {
            TallyUtils.showAlert(mContext, getResources().getString(
                    R.string.no_network));
        } else {
            new GetSitelistTask().execute();
        }

        mSiteCursor = mContext.getContentResolver().query(
                AppContract.SiteEntry.buildSiteUri(), SITE_PROJECTION, null, new String[]{}, null);
        mSiteAdapter = new SimpleCursorAdapter(mContext,
                android.R.layout.simple_spinner_item, mSiteCursor, new String[]{"site_name"},
                new int[]{android.R.id.text1}, 0);
        mSiteAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mVersionLabel = findViewById(R.id.version_label);

        mSiteSpinner.setAdapter(mSiteAdapter);
        // Preselects the row whose site ID matches the stored one, or row 0 when none matches.
        mSiteSpinner.setSelection(getIndex(mSiteSpinner, AppUtils.getSiteId(getApplicationContext())));
        mVersionLabel.setText("Current Version : " + AppUtils.getContentVersionTag(mContext));
        mSiteSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view,
                                               int position, long id) {
                        // Moves the shared cursor to the chosen row and copies its fields; Proceed
                        // sends these values, not the ones already stored.
                        mSiteCursor.moveToPosition(position);

                        mSiteId = mSiteCursor
                                .getString(mSiteCursor
                                        .getColumnIndexOrThrow("site_internal_id"));

                        mSiteName = mSiteCursor
                                .getString(mSiteCursor
                                        .getColumnIndexOrThrow("site_name"));

                        mSiteRole = mSiteCursor
                                .getInt(mSiteCursor
                                        .getColumnIndexOrThrow("role"));

                        mOrderType = mSiteCursor
                                .getInt(mSiteCursor
                                        .getColumnIndexOrThrow("order_Type"));

                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }

                });

        final Button btnProceed = findViewById(R.id.change_site_btn);
        btnProceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkConnected(mContext)) {
                    TallyUtils.showAlert(mContext, getResources().getString(
                            R.string.no_network));
                } else {
                    new SelectSiteTask().execute();
                }
            }
        });


        final Button btnCheckUpdate = findViewById(R.id.update_check_btn);
        btnCheckUpdate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppUtils.isNetworkConnected(mContext)) {
                    TallyUtils.showAlert(mContext, getResources().getString(
                            R.string.no_network));
                } else {
                    new GetVersionDetailsTask().execute();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Passing null makes the adapter close its current cursor, which is whichever cursor
        // GetSitelistTask last installed.
        mSiteAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Fetches the user profile (request 115) and stores the role type, country, user type and user
     * ID through AppUtils. It sends a request only when a session ID exists; otherwise it returns
     * false at once.
     */
    public class GetUserDetails extends AsyncTask<Void, Void, Boolean> {
        public ProgressDialog mDialog;
        private String mErrorMessage = null, mUsername, mPassword;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> params1 = new HashMap<String, String>();
            String sessionid = TallySession.getSessionId(mContext);
            if (sessionid != null) {
                params1.put("RequestID", "115");
                try {
                    String jsonString = TallyWebRequest.sendDefaultRequest(
                            mContext, params1);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String status = jsonObject.getString("Status");

                    // A Status other than "1" stores nothing but still returns true; false comes
                    // only from a missing session or a caught failure.
                    if (status.equals("1")) {

                        JSONObject jObject = jsonObject.getJSONObject("Data");
                        String sCountryId = jObject.getString("CountryID");
                        int utype = jObject.getInt("RoleType");
                        System.out.println("Jordan =" + utype);
                        AppUtils.setUserRoleType(getApplicationContext(),
                                utype);

                        AppUtils.setCountry(getApplicationContext(),
                                sCountryId);
                        AppUtils.setUserType(getApplicationContext(),
                                jObject.getString("UserType"));
                        AppUtils.setUserID(getApplicationContext(),
                                jObject.getString("UserID"));
                        // VendorFlag and DashboardURL are optional, and a vendor flag of 1
                        // overrides the country stored above with "1".
                        if (jObject.has("VendorFlag")) {

                            int vendor_flag = Integer.parseInt(jObject
                                    .getString("VendorFlag"));
                            String dashboard_url = jObject
                                    .getString("DashboardURL");

                            AppUtils.setVendorFlag(getApplicationContext(),
                                    vendor_flag);
                            AppUtils.setDashboardURL(getApplicationContext(),
                                    dashboard_url);
                            if (vendor_flag == 1) {

                                AppUtils.setCountry(
                                        getApplicationContext(), "1");
                            }
                        }

                    }

                    return true;

                } catch (IOException e) {
                    e.printStackTrace();
                    mErrorMessage = "Unable to connect";
                } catch (TallyResponseException e) {
                    e.printStackTrace();
                    mErrorMessage = e.getMessage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    mErrorMessage = "Invalid response from Server";
                } catch (TallyInvalidSessionException e) {
                    // An invalid session clears the stored session before the error is recorded.
                    AppUtils.clearSession(mContext);
                    mErrorMessage = "Invalid response from Server";
                }

            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

    /**
     * Tells the server which site the user switched to and, on success, commits that choice
     * locally and reopens MainActivity.
     */
    public class SelectSiteTask extends AsyncTask<Void, Void, String> {

        private int siteID;
        private ProgressDialog mDialog;
        private String mErrorMessage = null;
        private boolean mSessionTimeout = false;

        @Override
        protected void onPreExecute() {
            mDialog = new ProgressDialog(mContext);
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("RequestID", "113");
            // The string concatenation turns a site ID that was never chosen into the text "null".
            params1.put("SiteID", "" + mSiteId);
            params1.put("SiteRole", "" + mSiteRole);
            // Starts the user-details refresh as a separate task; its outcome does not affect this
            // request or its result.
            new GetUserDetails().execute();
            try {
                String message = TallyWebRequest.sendDefaultRequest(mContext,
                        params1);
                // The reply is parsed only so that a non-JSON response sets mErrorMessage.
                JSONObject jsonObject = new JSONObject(message);
                System.out.println(message);
            } catch (IOException e) {
                e.printStackTrace();
                mErrorMessage = "Unable to connect";
            } catch (TallyResponseException e) {
                e.printStackTrace();
                mErrorMessage = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                mErrorMessage = "Invalid response from Server";
            } catch (TallyInvalidSessionException e) {
                AppUtils.clearSession(mContext);
                mErrorMessage = "Invalid response from Server";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (mSessionTimeout) {
                return;
            }

            // On any error, nothing is stored and the activity stays open.
            if (mErrorMessage != null) {
                TallyUtils.showException(mContext, mErrorMessage);
                return;
            }

            // The selection is committed only here, after the server accepted the switch without
            // error.
            AppUtils.setSiteName(getApplicationContext(), mSiteName);
            AppUtils.setSiteId(getApplicationContext(), mSiteId);
            AppUtils.setSiteRole(getApplicationContext(), mSiteRole);
            AppUtils.setOrderType(getApplicationContext(), mOrderType);

            Intent updateSiteIntent = new Intent(mContext, MainActivity.class);
            updateSiteIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
            updateSiteIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mContext.startActivity(updateSiteIntent);
            // Ends this activity so it does not stay beneath the restarted MainActivity.
            finish();
        }
    }

    /**
     * Refreshes the stored site list from the server, then queries it again for the spinner.
     */
    public class GetSitelistTask extends AsyncTask<Void, Void, String> {

        private String mErrorMessage = null;
        private ProgressDialog mDialog;
        private boolean mSessionTimeout = false;

        public GetSitelistTask() {
            // The dialog is built in the constructor because onPreExecute shows it; the task is
            // constructed on the main thread in onCreate.
            mDialog = new ProgressDialog(mContext);
        }

        @Override
        protected void onPreExecute() {
            mDialog.setMessage("Please wait ...");
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
            mDialog.show();
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("RequestID", "112");
            try {
                String message = TallyWebRequest.sendDefaultRequest(mContext,
                        params1);
                JSONObject jsonObject = new JSONObject(message);
                // A parsed reply clears the stored OTP ID before the sites are processed.
                TallySession.setOtpId(mContext, null);
                // Passes the Data array to processSites; the query in onPostExecute reads whatever
                // that call stored in the site table.
                AppWebRequests.processSites(getApplicationContext(),
                        jsonObject.getJSONArray("Data"));
            } catch (IOException e) {
                e.printStackTrace();
                mErrorMessage = "Unable to connect";
            } catch (TallyResponseException e) {
                e.printStackTrace();
                mErrorMessage = e.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                mErrorMessage = "Invalid response from Server";
            } catch (TallyInvalidSessionException e) {
                AppUtils.clearSession(mContext);
                mErrorMessage = "Invalid response from Server";
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if (mSessionTimeout) {
                return;
            }

            // The error is shown without returning, so the spinner still reloads from the local
            // table.
            if (mErrorMessage != null) {
                TallyUtils.showException(mContext, mErrorMessage);
            }

            // The field is reassigned as well as the adapter's cursor, because the listener and
            // getIndex read mSiteCursor by position. changeCursor closes the previous cursor.
            mSiteCursor = mContext.getContentResolver().query(
                    AppContract.SiteEntry.buildSiteUri(), SITE_PROJECTION, null, new String[]{}, null);
            mSiteAdapter.changeCursor(mSiteCursor);
            mSiteSpinner.setSelection(getIndex(mSiteSpinner, AppUtils.getSiteId(getApplicationContext())));
        }
    }

    /**
     * Scans the rows in order, comparing each row's site_internal_id with siteId and ignoring
     * case. It returns the first matching position, or 0 when nothing matches or the list is
     * empty; for example, rows "A", "B", "C" with siteId "b" give 1. It leaves mSiteCursor on the
     * last row it examined.
     */
    private int getIndex(Spinner spinner, String siteId) {
        int index = 0;

        for (int i = 0; i < spinner.getCount(); i++) {
            mSiteCursor.moveToPosition(i);
            if (mSiteCursor
                    .getString(mSiteCursor
                            .getColumnIndexOrThrow("site_internal_id"))
                    .equalsIgnoreCase(siteId)) {
                index = i;
                break;
            }
        }
        return index;
    }

    /**
     * Asks the server for the current version (request 163) and starts a download when that
     * version differs from the stored content version tag.
     */
    public class GetVersionDetailsTask extends AsyncTask<Void, Void, String> {


        private ProgressDialog mDialog;
        private String mToken;

        @Override
        protected void onPreExecute() {
            mVersionLabel.setText("Please wait we are checking ...");
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {

            HashMap<String, String> params1 = new HashMap<String, String>();
            params1.put("SessionID",
                    TallySession.getSessionId(mContext));
            params1.put("RequestID", "163");

            try {
                String message = TallyWebRequest.sendDefaultRequest(
                        getApplicationContext(), params1);

                JSONObject jsonObject = new JSONObject(message);
                JSONObject jObject = jsonObject.getJSONObject("Data");
                String content_version = jObject
                        .getString("menu_version");

                String app_version = jObject
                        .getString("app_version");

                // Only app_version is returned; any caught failure falls through to "", which
                // onPostExecute treats as being unable to check.
                return app_version;

            } catch (IOException e) {
                e.printStackTrace();
            } catch (TallyResponseException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();

            } catch (TallyInvalidSessionException e) {
                // An invalid session clears the stored session and also yields "".
                AppUtils.clearSession(mContext);
            }
            return "";
        }

        @Override
        protected void onPostExecute(String result) {

            if (result.equals("")) {
                mVersionLabel.setText("Current Version : " + AppUtils.getContentVersionTag(mContext));
                TallyUtils.showException(mContext, "Unable to check for updates");
            } else if (!result.equals(AppUtils.getContentVersionTag(mContext))) {
                new DownloadWebPageAsync(mContext, result).execute();
            } else {
                mVersionLabel.setText("Current Version : " + AppUtils.getContentVersionTag(mContext));
                Toast.makeText(SettingsActivity.this, "Application is up to date", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Downloads the content bundle (request 801), a Base64-encoded zip in the Data field, and
     * unpacks it into the app's files directory. On success it records versionNo as the new
     * content version and reports it to the server.
     */
    public class DownloadWebPageAsync extends AsyncTask<Void, String, Boolean> {
        private String mErrorMessage = null;
        private Context mContext;
        private String versionNo;
        private ProgressDialog mDialog;

        public DownloadWebPageAsync(Context context, String version) {

            mContext = context;
            versionNo = version;
            // The dialog is built here because the task is created on the main thread, in
            // GetVersionDetailsTask's onPostExecute.
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Please wait, We are updating the application");
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {

            if (values != null) {

                for (String  value: values) {
                    // Shows each progress string as its own short toast.
                    Toast.makeText(SettingsActivity.this, value, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            mDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{

                HashMap<String, String> params1 = new HashMap<String, String>();

                params1.put("RequestID", "801");


                try {
                    String jsonString = TallyWebRequest.sendDefaultRequest(
                            mContext, params1);
                    JSONObject jsonObject = new JSONObject(jsonString);
                    String encodedData = (String) jsonObject.get("Data");

                    // The whole archive is decoded into memory before unzipping begins.
                    byte[] data = Base64.decode(encodedData, Base64.DEFAULT);

                    ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(data));
                    ZipEntry ze = null;
                    try {
                        // Each entry is read fully into memory before it is written, and an
                        // existing file of the same name is overwritten.
                        while ((ze = zis.getNextEntry()) != null) {
                            String filename = ze.getName();

                            // reading and writing
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int count;

                            while ((count = zis.read(buffer)) != -1) {
                                baos.write(buffer, 0, count);
                            }
                            baos.close();
                            zis.closeEntry();


                            // Names without a slash go straight to openFileOutput in private mode,
                            // which creates or replaces that file in the files directory.
                            if (!filename.contains("/")) { // top-level file
                                byte[] bytes = baos.toByteArray();
                                try (FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
                                    fos.write(bytes);
                                }
                            } else {

                                String fullPath = mContext.getFilesDir().getAbsolutePath() + "/" + filename;
                                File file = new File(fullPath);

                                // skip entries that would resolve outside the files directory
                                if (!file.getCanonicalPath().startsWith(
                                        mContext.getFilesDir().getCanonicalPath() + File.separator)) {
                                    // Appending File.separator stops a sibling path whose name
                                    // merely starts with the files directory's name from passing.
                                    // An entry such as "../x/y" resolves outside and is skipped,
                                    // while later entries still unpack.
                                    continue;
                                }

                                if (!file.exists()) {

                                    // For "img/icons/a.png", the split gives "img", "icons" and
                                    // "a.png", and the loop creates img and then img/icons,
                                    // leaving out the final file name. The result of mkdir is
                                    // ignored, so directories that already exist cause no failure.
                                    String[] parentDirs = filename.split("/");
                                    File parent = mContext.getFilesDir();

                                    for (int i = 0; i < parentDirs.length - 1; i++) {
                                        parent = new File(parent, parentDirs[i]);
                                        parent.mkdir();
                                    }

                                    file.createNewFile();
                                }

                                byte[] bytes = baos.toByteArray();
                                try (FileOutputStream fos = new FileOutputStream(file)) {
                                    fos.write(bytes);
                                }
                            }

                        }
                    } finally {
                        zis.close();
                    }
                    // Returns true only after every entry was processed; a failure midway returns
                    // false but keeps the files already written.
                    return  true;

                } catch (IOException e) {
                    e.printStackTrace();

                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (TallyResponseException e) {
                    e.printStackTrace();
                }

            } catch (Exception e) {
                // Any other exception, such as a ClassCastException when Data is not a string,
                // also yields false.
                return  false;
            }
            return  false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }

            if(result) {
                // The version tag changes only after a successful unpack, so after a failed update
                // the old version is still shown and compared on the next check.
                AppUtils.setContentVersionTag(mContext, versionNo);
                mVersionLabel.setText("Current Version : " + AppUtils.getContentVersionTag(mContext));
                new SendVersionDetailsAsync().execute();
            } else {
                mVersionLabel.setText("Current Version : " + AppUtils.getContentVersionTag(mContext));
                TallyUtils.showException(mContext, "Unable to update the application");
            }

        }
    }


    /**
     * Reports the installed content version and a device description to the server (request 165);
     * the result is not used for anything further.
     */
    public class SendVersionDetailsAsync extends AsyncTask<Void, Void, Boolean> {

        private String mErrorMessage = null;
        private ProgressDialog pd;
        private String versionNo;

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                HashMap<String, String> requestParams = new HashMap<>();
                requestParams.put("RequestID", "165");
                requestParams.put("strVersion", AppUtils.getContentVersionTag(mContext));
                // This builds text of the form "AppVer : <app version>, Device : v_<OS release>,
                // <manufacturer> - <model>".
                requestParams.put("strDevice",
                        "AppVer : " + TallyUtils.getVersionName(mContext) +
                        ", Device : v_" + Build.VERSION.RELEASE + ", " +
                                Build.MANUFACTURER + " - " + Build.MODEL);

                try {
                    TallyWebRequest.sendDefaultRequest(
                            mContext, requestParams);

                } catch (IOException e) {
                    e.printStackTrace();
                    return false;

                } catch (TallyResponseException e) {
                    e.printStackTrace();
                    return false;
                }

            } catch (Exception e) {
                // Other failures, including an invalid session, reach this outer catch and also
                // return false.
                return  false;
            }
            return  true;
        }

        @Override
        protected void onPostExecute(Boolean result) {

        }
    }

}
