/*
 * Runs the signed-in main screen: a navigation drawer filled from stored menu rows, and a
 * container that shows a local or remote web page fragment or starts another activity. On creation
 * and on each non-logout drawer choice it starts background tasks that fetch the content version,
 * the menu list and the user rights. A version that differs from the stored tag starts a download
 * of a Base64 zip archive, which is unpacked into the app's files directory; the stored tag is
 * then updated and version details are sent. getMenu and setMenu share mMenuList, whose positions
 * are also the drawer item ids, and currentMenuID, which decides whether a chosen entry's children
 * are listed first. A missing session leads to LoginActivity, and logout clears local data before
 * the server is told.
 */
package com.mivalio.cordova.tss;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.mivalio.commonutils.TallyInvalidSessionException;
import com.mivalio.commonutils.TallyResponseException;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;
import com.mivalio.commonutils.TallyWebRequest;
import com.mivalio.cordova.tss.data.AppContract;
import com.mivalio.cordova.tss.data.NotificationContract;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import models.MenuModel;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also serves as the drawer's item listener, so onNavigationItemSelected receives every tap on a
 * drawer entry.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String LOG_TAG = MainActivity.class.getSimpleName();
    /**
     * Drawer entries in display order. setMenu gives each entry its list position as its item id,
     * and performNavigation looks entries up by that id, so the list and the drawer are rebuilt
     * together through setMenu.
     */
    private List<MenuModel> mMenuList;
    /**
     * The activity itself, kept so inner tasks and listeners can pass it wherever a Context or
     * this activity is needed.
     */
    private MainActivity mContext;
    private Cursor mMenuCursor;
    /**
     * menu_id of the last chosen top-level entry, with its name below. 0 means none has been
     * chosen, so getMenu lists only rows whose parent_id is 0.
     */
    private int currentMenuID = 0;
    private String currentMenuName = "";
    NavigationView navigationView;
    Dialog dialog;
    int initStatus = 0;

    DataFromActivityToFragment dataFromActivityToFragment;

    /**
     * Columns read from the menu content provider. getMenu looks each one up by name, so their
     * order here does not matter, but every name must exist or getColumnIndexOrThrow throws.
     */
    private final String[] PROJECTION = new String[]{
            "_id",
            "menu_name",
            "menu_type",
            "menu_url",
            "menu_icon_name",
            "menu_icon_type",
            "menu_id",
            "parent_id",
            "menu_category"

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        mContext = this;

        // Runs first so that a missing session starts LoginActivity. finish() does not end this
        // method, so the setup below still runs on that pass.
        checkSession();
        // The Firebase app is initialized before FirebaseInstanceId is used. The token read here
        // can be null if it has not been generated yet, and it is sent as it is.
        FirebaseApp.initializeApp(mContext);
        String token = FirebaseInstanceId.getInstance().getToken();
        sendRegistrationToServer(token);

        navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        navigationView.setItemIconTintList(null);
        // The header shows the site name, the user email and the stored content version tag; it is
        // called again wherever that tag may have changed.
        setNavigationHeader();
        // Builds the drawer from rows that are already stored, so entries appear before
        // GetMenuListTask returns with fresh data.
        setMenu();

        // The offline alert only informs the user; the background tasks below are started anyway.
        if (!AppUtils.isNetworkConnected(mContext)) {
            TallyUtils.showAlert(mContext, getResources().getString(R.string.no_network));
        }

        // These three tasks run in the background and can finish in any order. GetMenuListTask
        // rebuilds the drawer when it ends, and the version check can start a content download.
        new MainActivity.GetVersionDetailsTask().execute();  //Async Task to check Version #

        new GetMenuListTask().execute();
        new GetUserRights().execute();
        Intent intent = getIntent();
        // A launching intent that carries navCode opens that page directly. Type 0, which is also
        // the value when the extra is absent, uses LocalWebViewFragment; any other value uses
        // WebViewFragment. Any exception here is swallowed and no fragment is committed.
        if (intent.hasExtra("navCode")) {
            try {
                String navCode = intent.getStringExtra("navCode");
                String tab = intent.getStringExtra("tab");
                int type = 0;
                if (intent.hasExtra("type")) {
                    type = intent.getIntExtra("type", 0);
                }
                Log.v(LOG_TAG, "type = " + type);
                FragmentManager fragmentManager = getSupportFragmentManager();
                if (type == 0) {
                    fragmentManager.beginTransaction().replace(R.id.container, LocalWebViewFragment.newInstance(tab, navCode)).commit();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.container, WebViewFragment.newInstance(tab, navCode)).commit();
                }
            } catch (Exception ex) {
            }
        } else if (savedInstanceState == null) {
            // Only on a fresh start. After recreation the fragment manager restores the fragment
            // in the container, so it is not replaced here.
            setTitle("Dashboard");
            FragmentManager fragmentManager = getSupportFragmentManager();
            fragmentManager.beginTransaction().replace(R.id.container, LocalWebViewFragment.newInstance("", "")).commit();
        }
    }

    //Check Session
    private void checkSession() {
        // A null session id and an empty one both count as signed out. In that case LoginActivity
        // is started and this activity finishes, so callers should expect it to be closing.
        if (TallySession.getSessionId(mContext) == null || TallySession.getSessionId(mContext).isEmpty()) {
            Intent i = new Intent(getApplicationContext(), LoginActivity.class);
            i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Staring Login Activity
            startActivity(i);
            finish();
        }
    }


    private void setNavigationHeader() {
        // Reads views from the drawer's first header view, so the header layout must contain
        // siteName, accountName and ver_number.
        NavigationView nv = findViewById(R.id.nav_view);
        View hView = nv.getHeaderView(0);
        TextView siteName = hView.findViewById(R.id.siteName);
        TextView accountName = hView.findViewById(R.id.accountName);
        TextView verNo = hView.findViewById(R.id.ver_number);

        siteName.setText(AppUtils.getSiteName(this));
        accountName.setText(TallySession.getLoginUserEmail(this));
        verNo.setText("Ver : " + AppUtils.getContentVersionTag(getApplicationContext()));
    }

    public void showMenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // Opens the drawer only when it is closed, so a repeated call has no further effect.
        if (!drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.openDrawer(GravityCompat.START);
        }
    }

    public void hideMenu() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    /**
     * Set by the first back press and cleared 2000 ms later by the posted runnable. A second press
     * inside that window runs the normal back action.
     */
    boolean doubleBackToExitPressedOnce = false;

    @Override
    public void onBackPressed() {
        System.out.println("On Main Activity Back");
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed();
            return;
        }
        this.doubleBackToExitPressedOnce = true;
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show();

        // Handler() binds to the looper of the current thread, here the UI thread, so the reset
        // also runs there.
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                doubleBackToExitPressedOnce = false;
            }
        }, 2000);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        // No item is handled here; every selection goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Logout is matched by title and every other entry by id, where the id is the entry's
     * mMenuList position set in setMenu. Returning true shows the tapped item as selected.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Checks the session again before acting, so a cleared session leads to LoginActivity even
        // from an open drawer.
        checkSession();

        // Logout asks for confirmation first; nothing is removed if the user picks Cancel.
        if (item.getTitle().equals("Logout")) {

            AlertDialog.Builder logout = new AlertDialog.Builder(this);
            logout.setTitle("Logout");
            logout.setMessage("Are you sure you want to Logout?");
            logout.setPositiveButton("Okay", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Stored site and notification rows are deleted before the session is cleared,
                    // so none of them remain after logout.
                    mContext.getContentResolver().delete(AppContract.SiteEntry.buildSiteUri(), null, null);
                    mContext.getContentResolver().delete(NotificationContract.NotificationEntry.buildNotificationUri(), null, null);
                    // The token and session id are read before clearSession runs below. LogoutTask
                    // keeps its own copies because the session may already be cleared when its
                    // background work starts.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    String sessionId = TallySession.getSessionId(mContext);
                    new MainActivity.LogoutTask(token, sessionId).execute();
                    TallySession.clearSession(getBaseContext());
                    AppUtils.clearSession(getBaseContext());
                    Intent i = new Intent(MainActivity.this, LoginActivity.class);
                    i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                    // Staring Login Activity
                    startActivity(i);
                    // Dismisses the confirmation after LoginActivity has been started; this
                    // activity is not finished here.
                    dialog.dismiss();
                }
            });

            logout.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            AlertDialog alert = logout.create();
            alert.show();
        } else {

            // Marks the tapped item, then opens it. performNavigation rebuilds the drawer, which
            // can reset this check mark.
            item.setChecked(true);
            performNavigation(id, 0);
        }
        return true;
    }

    // async task for checking version number
    public class GetVersionDetailsTask extends AsyncTask<Void, Void, String> {

        /**
         * Sends request 163 with the session id and returns Data.app_version. Any IO, response or
         * JSON failure returns "", and an invalid session clears local session state and returns
         * "-1".
         */
        private String mToken;
        private ProgressDialog mDialog;

        public GetVersionDetailsTask() {
            mDialog = new ProgressDialog(mContext);
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);

        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("SessionID", TallySession.getSessionId(mContext));
            args.put("RequestID", "163");

            try {
                String responseString = TallyWebRequest.sendDefaultRequest(getApplicationContext(), args);

                // Parsing the json
                JSONObject dataObj = new JSONObject(responseString);

                //Parse the data
                JSONObject data = dataObj.getJSONObject("Data");
                // The value is unused; the call only makes menu_version required, since getString
                // throws JSONException when it is missing and the result then becomes "".
                data.getString("menu_version");
                String appContentVersion = data.getString("app_version");

                return appContentVersion;

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (TallyResponseException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (TallyInvalidSessionException ex) {
                AppUtils.clearSession(mContext);
                return "-1";
            }
            return "";
        }

        /**
         * "-1" means the session was invalid and "" that the check failed; nothing follows either.
         * Any other value that differs from the stored content tag starts a content download. When
         * the tags match, the version details are sent only on the first login, and then the flag
         * is cleared.
         */
        @Override
        protected void onPostExecute(String result) {
            if (result.equals("-1") || result.equals("")) {

            } else if (!result.equals(AppUtils.getContentVersionTag(mContext))){
                // The new tag is stored only after the download succeeds, so a failed download
                // keeps the old tag and the next check tries again.
                DownloadWebPageAsync updateTask = new DownloadWebPageAsync(mContext, result);
                updateTask.execute();
            }else if(AppUtils.getIsFirstLogin(mContext)){
                SendVersionDetailsAsync sendVersionDetailsAsync=new SendVersionDetailsAsync();
                sendVersionDetailsAsync.execute();
                // The flag is cleared right after the report is started, so a failed report is not
                // repeated on a later check.
                AppUtils.setIsFirstLogin(mContext,false);
                setNavigationHeader();
            }
        }
    }

    //Opens the selected drawer menu entry and refreshes version, menu and rights.
    private void performNavigation(int id, int init) {
        if (!AppUtils.isNetworkConnected(mContext)) {
            TallyUtils.showAlert(mContext, getResources().getString(R.string.no_network));
        }
        // Every navigation fetches version, menu and rights again in the background.
        // GetMenuListTask calls setMenu when it ends, so the drawer is built twice for each tap.
        new GetVersionDetailsTask().execute();

        new GetMenuListTask().execute();
        new GetUserRights().execute();

        // The lookup has to come before setMenu below, because setMenu rebuilds mMenuList and puts
        // child rows first. Example: a top-level entry at position 2 with menu_id 7 and three
        // stored children; after setMenu the children take positions 0 to 2 and that entry moves
        // to position 5.
        MenuModel menuModel = mMenuList.get(id);
        // Only top-level entries, with parent 0, become the current menu; choosing a child keeps
        // its parent's children listed.
        if (menuModel.getMenuParentID() == 0) {
            currentMenuID = menuModel.getMenuID();
            currentMenuName = menuModel.getMenuName();
        }
        setMenu();

        //Single Fragment to be replaced in container, based on the menu type
        FragmentManager fragmentManager = getSupportFragmentManager();

        // Type 1 opens a native screen picked by the entry's exact name; a type 1 name not listed
        // here only closes the drawer. Type 2 shows a local page and type 3 a remote one, both by
        // the entry's URL; any other type only closes the drawer.
        if (menuModel.getMenuType() == 1) {//native page
            if (menuModel.getMenuName().equals("Notifications")) {
                Intent intent = new Intent(MainActivity.this, NotificationActivity.class);
                startActivity(intent);
            } else if (menuModel.getMenuName().equals("Settings")) {
                Intent intent = new Intent(MainActivity.this, SettingsActivity.class);
                startActivity(intent);
            } else if (menuModel.getMenuName().equals("Feedback")) {
                invokeFeedbackMail();
                NavigationView nv = findViewById(R.id.nav_view);
                // Feedback opens a chooser rather than a page, so the item is unchecked again.
                nv.getMenu().findItem(id).setChecked(false);
            }
        } else if (menuModel.getMenuType() == 2) {//local page
            // A LocalWebViewFragment already in the container is given the new URL through
            // sendData and kept; any other fragment is replaced by a new LocalWebViewFragment.
            Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if(currentFragment instanceof LocalWebViewFragment) {
                ((LocalWebViewFragment) currentFragment).sendData("", menuModel.getMenuURL());
            } else {
                fragmentManager.beginTransaction().replace(R.id.container, LocalWebViewFragment.newInstance("", menuModel.getMenuURL())).commit();
            }
        } else if (menuModel.getMenuType() == 3) {//web page
            fragmentManager.beginTransaction().replace(R.id.container, WebViewFragment.newInstance("", menuModel.getMenuURL())).commit();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
    }

    //Feedback mail
    private void invokeFeedbackMail() {
        // The body lists the signed-in email, the app version name, the Android release and the
        // maker with the model, one per line, and the intent is always sent through a chooser so
        // the user picks the mail app.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/email");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@feedback.example"});
        intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name) + " Feedback/Issues");
        String loggedInUserInfo = "Logged in account: " + TallySession.getLoginUserEmail(mContext);
        String appVerInfo = "App Version: " + TallyUtils.getVersionName(mContext);
        String os = "OS Version: " + Build.VERSION.RELEASE;
        String model = "Device Type: " + Build.MANUFACTURER + " " + Build.MODEL;
        intent.putExtra(Intent.EXTRA_TEXT, loggedInUserInfo +
                "\n" + appVerInfo +
                "\n" + os +
                "\n" + model);
        startActivity(Intent.createChooser(intent, "Send Feedback:"));
    }

    private void sendRegistrationToServer(String token) {
        // The upload runs in the background; see SendTokenTask.
        new SendTokenTask(token).execute();
    }

    // Fetch Menu by passing menu id.
    void getMenu() {
        // Rebuilds mMenuList from the menu provider: first the children of currentMenuID when it
        // is not 0, then every top-level row with parent_id 0. count adds up both queries, and
        // only when both are empty does the built-in menu below replace the list. menu_type and
        // menu_icon_type are read as text and must parse as integers, or parseInt throws
        // NumberFormatException.
        mMenuList = new ArrayList<MenuModel>();
        int count = 0;
        if (currentMenuID != 0) {
            // menu_category is not read for child rows; currentMenuName takes its place, so
            // setMenu puts all of them under one heading named after the parent.
            mMenuCursor = mContext.getContentResolver().query(AppContract.MenuEntry.buildMenuUri(), PROJECTION, "parent_id=?", new String[]{Integer.toString(currentMenuID)}, null);
            while (mMenuCursor.moveToNext()) {
                count++;
                int menuid = mMenuCursor.getInt(mMenuCursor.getColumnIndexOrThrow("menu_id"));
                String menuName = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_name"));
                String menuType = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_type"));
                String menuURL = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_url"));
                String menuIconName = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_icon_name"));
                String menuIconType = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_icon_type"));
                Integer parentId = mMenuCursor.getInt(mMenuCursor.getColumnIndexOrThrow("parent_id"));
                mMenuList.add(new MenuModel(menuid, menuName, menuIconName, Integer.parseInt(menuIconType), Integer.parseInt(menuType), menuURL, currentMenuName, parentId));
            }
            // Each cursor is closed before mMenuCursor is reused for the next query.
            mMenuCursor.close();
        }
        mMenuCursor = mContext.getContentResolver().query(AppContract.MenuEntry.buildMenuUri(), PROJECTION, "parent_id=?", new String[]{Integer.toString(0)}, null);
        while (mMenuCursor.moveToNext()) {
            count++;
            int menuid = mMenuCursor.getInt(mMenuCursor.getColumnIndexOrThrow("menu_id"));
            String menuName = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_name"));
            String menuType = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_type"));
            String menuURL = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_url"));
            String menuIconName = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_icon_name"));
            String menuIconType = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_icon_type"));
            String menuCategory = mMenuCursor.getString(mMenuCursor.getColumnIndexOrThrow("menu_category"));
            Integer parentId = mMenuCursor.getInt(mMenuCursor.getColumnIndexOrThrow("parent_id"));
            mMenuList.add(new MenuModel(menuid, menuName, menuIconName, Integer.parseInt(menuIconType), Integer.parseInt(menuType), menuURL, menuCategory, parentId));
        }
        mMenuCursor.close();
        if (count == 0) {
            mMenuList = new ArrayList<MenuModel>();
            //Default menu when no stored menu entries exist
            mMenuList.add(new MenuModel(1, "Dashboard", "ic_dashboard_black_24dp", 1, 2, "/dashboard", "Application", 0));
            mMenuList.add(new MenuModel(2, "Lead Management", "ic_menu_gallery", 1, 2, "/leadmanagement", "Application", 0));
            mMenuList.add(new MenuModel(3, "Customer Visits", "ic_datepicker", 1, 2, "/customervisitmanagement", "Application", 0));
            mMenuList.add(new MenuModel(4, "Order Management", "ic_menu_gallery", 1, 2, "/ordermanagement", "Application", 0));
            mMenuList.add(new MenuModel(5, "Task Management", "ic_list_black_24dp", 1, 2, "/taskmanagement", "Application", 0));
            mMenuList.add(new MenuModel(5, "Unactivated Stock", "ic_menu_slideshow", 1, 2, "/unActivatedStock", "Application", 0));

            // Type 1 entries are the native screens that performNavigation matches by name. Logout
            // is matched by title in onNavigationItemSelected, so its type is never used.
            mMenuList.add(new MenuModel(6, "Notifications", "ic_notifications_black_24dp", 1, 1, "", "Account", 0));
            mMenuList.add(new MenuModel(7, "Settings", "ic_settings_black_24dp", 1, 1, "", "Account", 0));
            mMenuList.add(new MenuModel(8, "Feedback", "ic_feedback_black_24dp", 1, 1, "/customerDashboard", "Account", 0));
            mMenuList.add(new MenuModel(1001, "Logout", "ic_logout_black_24dp", 1, 2, "/customerDashboard", "Account", 0));
        }
    }

    //Fragment data send Interface
    public interface DataFromActivityToFragment {

        /**
         * Takes a tab and a navigation code, the same pair the page fragments are created with in
         * onCreate.
         */
        void sendData(String tab, String navCode);
    }

    /**
     * Async task for sending the FCM token to the server
     */
    public class SendTokenTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Sends the push token with the session id as request 131 with app id 5. Failures are only
         * logged and the result is always true; an invalid session clears the local session.
         */
        private String mToken;

        public SendTokenTask(String token) {
            mToken = token;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("SessionID", TallySession.getSessionId(mContext));
            args.put("RequestID", "131");
            args.put("AppInternalId", "5");
            args.put("ClientToken", mToken);

            try {
                TallyWebRequest.sendDefaultRequest(getApplicationContext(), args);

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (TallyResponseException ex) {
                ex.printStackTrace();
            } catch (TallyInvalidSessionException ex) {
                AppUtils.clearSession(mContext);
            }

            return true;
        }
    }

    /**
     * Shows a progress dialog, fetches the content archive with request 801 and unpacks it into
     * the files directory. On success it reloads the local page, stores the new tag and reports
     * the version details. Its own mContext field shadows the activity's, so the context given to
     * the constructor is the one used inside.
     */
    public class DownloadWebPageAsync extends AsyncTask<Void, String, Boolean> {

        private ProgressDialog mDialog;
        private String mErrorMessage = null; // Error message to show
        private String versionNo;
        private Context mContext;

        public DownloadWebPageAsync(Context context, String newVersionTag) {
            mContext = context;
            versionNo = newVersionTag;
            // The dialog cannot be closed by back or by a touch outside it, so the user waits
            // until onPostExecute dismisses it.
            mDialog = new ProgressDialog(mContext);
            mDialog.setMessage("Please wait, We are updating the application");
            mDialog.setCancelable(false);
            mDialog.setCanceledOnTouchOutside(false);
        }

        @Override
        protected void onProgressUpdate(String... message) {
            // Shows each published message as its own short toast.
            if (message != null) {
                for (String msg : message) {
                    Toast.makeText(MainActivity.this, msg, Toast.LENGTH_SHORT).show();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            if (mDialog != null) {
                mDialog.show();
            }
        }

        @Override
        protected Boolean doInBackground(Void... aParams) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("RequestID", "801");

                try {
                    String responseString = TallyWebRequest.sendDefaultRequest(mContext, map);

                    JSONObject dataObj = new JSONObject(responseString);
                    //Parse the data
                    byte[] decoded = Base64.decode((String) dataObj.get("Data"), Base64.DEFAULT);

                    ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(decoded));
                    ZipEntry ze = null;
                    try {
                        // Each entry is read fully into memory in 4024-byte chunks before anything
                        // is written, so a read error stops the update before that entry's file is
                        // touched.
                        while ((ze = zin.getNextEntry()) != null) {
                            String filename = ze.getName();

                            ByteArrayOutputStream bufout = new ByteArrayOutputStream();

                            byte[] buffer = new byte[4024];//read at once
                            int read = 0;


                            while ((read = zin.read(buffer)) != -1)
                                bufout.write(buffer, 0, read);

                            bufout.close();
                            zin.closeEntry();
                            // openFileOutput does not accept path separators, so only bare names
                            // go there; names containing '/' are resolved against getFilesDir() in
                            // the other branch.
                            if (!filename.contains("/")) {
                                byte[] bytes = bufout.toByteArray();

                                try (FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE)) {
                                    fos.write(bytes);
                                }
                            } else {

                                String iFile = mContext.getFilesDir().getAbsolutePath() + "/" + filename;
                                File test = new File(iFile);
                                // An entry whose canonical path falls outside the files directory
                                // is skipped and not written; see isInsideDirectory.
                                if (!isInsideDirectory(mContext.getFilesDir(), test)) {
                                    continue;
                                }
                                if (!test.exists()) {
                                    // Missing parent folders are created one segment at a time.
                                    // Example: js/app/main.js splits into js, app and main.js; the
                                    // loop creates js and then js/app, and createNewFile makes
                                    // main.js.
                                    String[] pNames = filename.split("/");
                                    File nDir = mContext.getFilesDir();
                                    for (int i = 0; i < pNames.length - 1; i++) {
                                        nDir = new File(nDir, pNames[i]);
                                        nDir.mkdir();
                                    }
                                    test.createNewFile();
                                }

                                byte[] bytes = bufout.toByteArray();

                                // An existing file is overwritten in full, because
                                // FileOutputStream truncates by default.
                                try (FileOutputStream fos = new FileOutputStream(test)) {
                                    fos.write(bytes);
                                }
                            }
                        }
                    } finally {
                        // The archive stream is closed even when extraction throws, before the
                        // catch blocks below report the failure.
                        zin.close();
                    }
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return false;
                } catch (TallyResponseException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyInvalidSessionException ex) {
                    // An invalid session clears the local session and counts as a failed update.
                    AppUtils.clearSession(mContext);
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean parseSuccess) {
            // The dialog is dismissed whether or not the update worked.
            if (mDialog != null && mDialog.isShowing()) {
                mDialog.dismiss();
            }
            if (parseSuccess) {
                // A LocalWebViewFragment shown in the container is reloaded so it reads the newly
                // extracted files.
                final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.container);
                if(currentFragment instanceof LocalWebViewFragment) {
                    ((LocalWebViewFragment) currentFragment).reload();
                }
                // The tag is stored before setNavigationHeader and SendVersionDetailsAsync, which
                // both read it, so the header and the report carry the new version.
                AppUtils.setContentVersionTag(mContext, versionNo);
                setNavigationHeader();
                SendVersionDetailsAsync sendVersionDetailsAsync=new SendVersionDetailsAsync();
                sendVersionDetailsAsync.execute();
            }
        }
    }

    /*
    * Getting Menu List.
    * */
    public class GetMenuListTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Fetches the menu with request 162 and strReqVersion 1, then hands the Data object to
         * AppWebRequests.processMenuList. Errors are only logged and true is always returned.
         */
        private String mToken;

        @Override
        protected Boolean doInBackground(Void... params) {
            HashMap<String, String> args = new HashMap<String, String>();
            args.put("SessionID", TallySession.getSessionId(mContext));
            args.put("RequestID", "162");
            args.put("strReqVersion", "1");

            try {
                String responseString = TallyWebRequest.sendDefaultRequest(getApplicationContext(), args);
                // Parsing the json
                JSONObject dataObj = new JSONObject(responseString);

                //Parse the data
                JSONObject data = dataObj.getJSONObject("Data");
                AppWebRequests.processMenuList(getApplicationContext(), data);

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (TallyResponseException ex) {
                ex.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (TallyInvalidSessionException ex) {
                AppUtils.clearSession(mContext);
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean parseSuccess) {
            // Runs on the UI thread whether or not the fetch worked, so the drawer is rebuilt from
            // whatever rows are stored.
            setMenu();
        }
    }

    //Builds the navigation drawer menu from the menu list
    void setMenu() {
        // Reloads mMenuList, clears the drawer and adds each entry under a submenu headed by its
        // category. A new submenu starts whenever the category differs from the previous entry's,
        // so only neighbouring entries share a heading: categories A, A, B, A give three headings
        // A, B, A. Item ids run 0, 1, 2 and so on in list order, matching mMenuList positions.
        getMenu();
        navigationView.getMenu().clear();
        SubMenu subMenu = null;
        String cat = "";
        int itemCount = 0;
        for (MenuModel item : mMenuList) {

            // Default icon for icon types other than 1 and 2.
            Drawable mDrawable = getResources().getDrawable(R.drawable.ic_menu_camera);
            System.out.println(item);
            if (item.getIconType() == 1) {
                System.out.println(item.getMenuIcon());
                // Type 1 icons are drawable resource names in this package. The name must match an
                // existing drawable, since getIdentifier returns 0 otherwise.
                int id = getResources().getIdentifier(item.getMenuIcon(), "drawable", getPackageName());
                mDrawable = getResources().getDrawable(id);
            }
            if (item.getIconType() == 2) {
                // Type 2 icons are Base64 image bytes, decoded directly into a bitmap.
                byte[] decoded = Base64.decode(item.getMenuIcon(), Base64.DEFAULT);
                Bitmap src = BitmapFactory.decodeByteArray(decoded, 0, decoded.length);
                mDrawable = new BitmapDrawable(src);
            }
            if (subMenu == null) {
                subMenu = navigationView.getMenu().addSubMenu(item.getMenuCategory());
                cat = item.getMenuCategory();
            } else {
                if (!cat.equals(item.getMenuCategory())) {
                    subMenu = navigationView.getMenu().addSubMenu(item.getMenuCategory());
                    cat = item.getMenuCategory();
                }
            }
            subMenu.add(0, itemCount, 0, item.getMenuName()).setIcon(mDrawable);
            itemCount++;
        }
    }

    /*
    * Downloads the app content archive and extracts it into the files directory
    * */

    public boolean downloadContent() {

        // Does the same extraction as DownloadWebPageAsync on the calling thread, with 1024-byte
        // reads, no dialog and no tag update. IOException, JSONException and
        // TallyResponseException return false. An invalid session clears the local session and
        // then falls through to return true. Runtime exceptions are not caught here and reach the
        // caller.
        HashMap<String, String> args = new HashMap<String, String>();
        args.put("RequestID", "801");

        try {
            String responseString = TallyWebRequest.sendDefaultRequest(mContext, args);

            JSONObject dataObj = new JSONObject(responseString);

            byte[] decoded = Base64.decode((String) dataObj.get("Data"), Base64.DEFAULT);

            ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(decoded));
            ZipEntry ze = null;
            try {
                while ((ze = zin.getNextEntry()) != null) {
                    String filename = ze.getName();


                    ByteArrayOutputStream bufout = new ByteArrayOutputStream();

                    byte[] buffer = new byte[1024];//read at once
                    int read = 0;


                    while ((read = zin.read(buffer)) != -1)
                        bufout.write(buffer, 0, read);

                    bufout.close();
                    zin.closeEntry();
                    if (!filename.contains("/")) {
                        byte[] bytes = bufout.toByteArray();

                        FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
                        fos.write(bytes);
                        fos.close();
                    } else {

                        String iFile = mContext.getFilesDir().getAbsolutePath() + "/" + filename;
                        File test = new File(iFile);
                        // Uses the same canonical-path filter as DownloadWebPageAsync before any
                        // folder or file is created.
                        if (!isInsideDirectory(mContext.getFilesDir(), test)) {
                            continue;
                        }
                        if (!test.exists()) {
                            String[] pNames = filename.split("/");
                            File nDir = mContext.getFilesDir();
                            for (int i = 0; i < pNames.length - 1; i++) {
                                nDir = new File(nDir, pNames[i]);
                                nDir.mkdir();
                            }
                            test.createNewFile();
                        }

                        byte[] bytes = bufout.toByteArray();

                        FileOutputStream fos = new FileOutputStream(test);
                        fos.write(bytes);
                        fos.close();
                    }
                }
            } finally {
                zin.close();
            }
        } catch (IOException ex) {
            ex.printStackTrace();
            return false;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        } catch (TallyResponseException ex) {
            ex.printStackTrace();
            return false;
        } catch (TallyInvalidSessionException ex) {
            AppUtils.clearSession(mContext);
        }

        return true;
    }

    /**
     * Compares canonical paths, which resolve '..' segments and symbolic links, and requires the
     * target to lie strictly below base. With base /d/files, 'a/b.txt' becomes /d/files/a/b.txt
     * and passes; '../x/y' resolves to /d/x/y and fails; /d/files2/z also fails because of the
     * separator added to the prefix. getCanonicalPath can throw IOException, which both callers
     * treat as a failed extraction.
     */
    private static boolean isInsideDirectory(File base, File target) throws IOException {
        String basePath = base.getCanonicalPath();
        String targetPath = target.getCanonicalPath();
        return targetPath.startsWith(basePath + File.separator);
    }

    private void showDialog() {
        // Shows the image_dialog layout over a transparent window background. The close button
        // dismisses it, and the dialog is kept in the dialog field.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.image_dialog);
        ImageButton btnClose = dialog.findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Fetches user rights with request 418 and bwcReq 3 and stores the raw response text,
     * unparsed, through TallySession.setUserRight. Any failure returns false, and then nothing is
     * stored.
     */
    public class GetUserRights extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog pd;
        private String mErrorMessage = null; // Error message to show
        private String rightsString;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... aParams) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("RequestID", "418");
                map.put("bwcReq", "3");

                try {
                    // Set on the background thread and read in onPostExecute; AsyncTask makes the
                    // value visible there without extra synchronization.
                    rightsString = TallyWebRequest.sendDefaultRequest(mContext, map);

                } catch (IOException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyResponseException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyInvalidSessionException ex) {
                    AppUtils.clearSession(mContext);
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean parseSuccess) {
            if (parseSuccess) {
                TallySession.setUserRight(mContext, rightsString);
            }
        }
    }


    // async task that sends the content version and device details
    public class GetHelpPopUpsAsync extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog pd;
        private String mErrorMessage = null;
        private String versionNo;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... aParams) {
            // Sends request 165 with the stored content version tag and a device line of the form
            // "AppVer : <version name>, Device : v_<release>, <maker> - <model>", the same request
            // that SendVersionDetailsAsync builds.
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("RequestID", "165");

                String requestVersion = AppUtils.getContentVersionTag(mContext);
                String deviceVersion = "AppVer : " + TallyUtils.getVersionName(mContext) + ", Device : " + "v_" + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " - " + Build.MODEL;
                map.put("strVersion", requestVersion);
                map.put("strDevice", deviceVersion);

                try {
                    TallyWebRequest.sendDefaultRequest(mContext, map);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyResponseException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyInvalidSessionException ex) {
                    AppUtils.clearSession(mContext);
                    return false;
                }

            } catch (Exception e) {
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean parseSuccess) {
        }
    }

    // async task for sending the content version and device details
    public class SendVersionDetailsAsync extends AsyncTask<Void, Void, Boolean> {

        private ProgressDialog pd;
        private String mErrorMessage = null; // Error message to show
        private String versionNo;

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Boolean doInBackground(Void... aParams) {
            try {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("RequestID", "165");


                // The tag is read when the task runs, so a caller must store a new tag before
                // execute for the new value to be reported.
                String requestVersion = AppUtils.getContentVersionTag(mContext);
                String deviceVersion = "AppVer : " + TallyUtils.getVersionName(mContext) + ", Device : " + "v_" + Build.VERSION.RELEASE + ", " + Build.MANUFACTURER + " - " + Build.MODEL;
                map.put("strVersion", requestVersion);
                map.put("strDevice", deviceVersion);

                try {
                    TallyWebRequest.sendDefaultRequest(mContext, map);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyResponseException ex) {
                    ex.printStackTrace();
                    return false;
                } catch (TallyInvalidSessionException ex) {
                    AppUtils.clearSession(mContext);
                    return false;
                }

            } catch (Exception e) {
                // Every failure returns false, and onPostExecute ignores the result.
                return false;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean parseSuccess) {
        }
    }

    /*
    * for fetching image from url
    * */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {

        Drawable bmImage;

        public DownloadImageTask(Drawable bmImage) {
            this.bmImage = bmImage;
        }

        /**
         * Loads a bitmap from the first URL given to execute. The result is null when the URL is
         * malformed, the connection fails or the bytes are not a decodable image; onPostExecute
         * wraps it in a BitmapDrawable stored in bmImage.
         */
        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap icon = null;
            try {
                InputStream in = new URL(urldisplay).openConnection().getInputStream();
                icon = BitmapFactory.decodeStream(in);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            return icon;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage = new BitmapDrawable(result);
        }
    }

    /**
     * Async Task for logout
     */
    public class LogoutTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Reports the logout as request 114 with app id 5, using the token and session id captured
         * when the task was created, because the local session is cleared right after execute.
         * Failures are only logged and the result is always true.
         */
        private String mToken;
        private String mSessionID;

        public LogoutTask(String token, String sessionID) {
            mToken = token;
            mSessionID = sessionID;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            HashMap<String, String> args = new HashMap<String, String>();
            args.put("SessionID", mSessionID);
            args.put("RequestID", "114");
            args.put("AppInternalId", "5");
            args.put("ClientToken", mToken);

            try {
                TallyWebRequest.sendDefaultRequest(getApplicationContext(), args);

            } catch (IOException ex) {
                ex.printStackTrace();
            } catch (TallyResponseException ex) {
                ex.printStackTrace();
            } catch (TallyInvalidSessionException ex) {
                AppUtils.clearSession(mContext);
            }

            return true;
        }
    }

}
