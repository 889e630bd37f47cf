/*
 * Exposes native actions to scripts in a WebView: navigation, session clearing, sharing, error and
 * analytics logging, a network check and device details. Methods that start activities by class
 * from the bridge hop to the UI thread with runOnUiThread, because bridge methods are called on a
 * WebView background thread. share and openWebviewAction start activities directly from that
 * thread. login clears both session stores and replaces the current screen with the login screen,
 * while Logout clears only TallySession and does not navigate.
 */
package com.mivalio.cordova.tss;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;

/**
 * This is the bridge that page scripts call. showMenu casts the activity to MainActivity, so that
 * call works only when the bridge is constructed with a MainActivity.
 */
public class JavaScriptInterface {
    /**
     * The hosting activity, used as context, as the UI-thread dispatcher and to start other
     * activities.
     */
    private Activity activity;
    private boolean slideState = false;

    public JavaScriptInterface(Activity activity) {
        this.activity = activity;

    }

    @JavascriptInterface
    public void showMenu() {
        System.out.println("Show Menu");
        slideState = !slideState;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((MainActivity) activity).showMenu();
            }
        });
    }

    @JavascriptInterface
    public void login() {

        System.out.println("Login");
        slideState = !slideState;
        // Sessions are cleared on the calling thread before the login screen opens; finish then
        // removes the current screen, so back cannot return to it.
        TallySession.clearSession(activity.getApplicationContext());
        AppUtils.clearSession(activity.getApplicationContext());
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, LoginActivity.class);
                activity.startActivity(intent);
                activity.finish();
            }
        });

    }

    @JavascriptInterface
    public void OpenNotification() {
        System.out.println("OpenNotification");
        slideState = !slideState;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, NotificationActivity.class);
                activity.startActivity(intent);
            }
        });

    }

    @JavascriptInterface
    public void OpenSettings() {
        slideState = !slideState;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(activity, SettingsActivity.class);
                activity.startActivity(intent);
            }
        });
    }

    @JavascriptInterface
    public void share(String message) {
        slideState = !slideState;
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/email");
        // EXTRA_EMAIL takes a String array, so the logged-in user's address is wrapped in one as
        // the recipient.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {TallySession.getLoginUserEmail(activity.getApplicationContext())});
        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getResources().getString(R.string.app_name)+" Feedback/Issues");
        // Concatenation sends the text "null" when the script passes no message.
        intent.putExtra(Intent.EXTRA_TEXT,""+message);
        activity.startActivity(Intent.createChooser(intent, "Send Feedback:"));


    }

    @JavascriptInterface
    public void logJSError(String message) {

        slideState = !slideState;
        System.out.println("Message = "+message);
        // Wrapping the text in a new Exception lets Crashlytics record it as a non-fatal report
        // whose stack trace points here.
        Crashlytics.logException(new Exception(message));

    }

    @JavascriptInterface
    public void logFirebase(String event) {

        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(activity.getApplicationContext());
        Bundle params = new Bundle();
        // The item id is always the SELECT_CONTENT constant; only the item name varies with the
        // script's event string.
        params.putString(FirebaseAnalytics.Param.ITEM_ID, FirebaseAnalytics.Event.SELECT_CONTENT);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, event);
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    @JavascriptInterface
    public void Logout() {
        // Unlike login, this leaves the AppUtils session in place and stays on the current screen.
        TallySession.clearSession(activity.getApplicationContext());
    }

    @JavascriptInterface
    public boolean checkNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        // No active network yields null and therefore false.
        return (networkInfo != null && networkInfo.isConnectedOrConnecting());
    }

    @JavascriptInterface
    public void openWebviewAction(int type, String navCode,String linkTitle) {
        // Type 3 opens navCode in an external browser; clearing component and selector makes the
        // intent resolve only by action, data and category. Any other type opens WebViewActivity
        // with navCode and the title as extras.
        if(type == 3){
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(navCode));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setComponent(null);
            intent.setSelector(null);
            activity.startActivity(intent);
        }else{
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("navCode",navCode);
            intent.putExtra("link_title",linkTitle);
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public String getDeviceDetails() {
        String osName="Android";
        String osVersion= Build.VERSION.RELEASE;
        String deviceModel= Build.MANUFACTURER+" "+Build.MODEL;
        String appVersion = TallyUtils.getVersionName(activity.getApplicationContext());
        // Returns a JSON object string with the keys os_name, os_version, device_type and
        // app_version, built by plain concatenation.
        String deviceDetails = "{\"os_name\":\""+osName+"\",\"os_version\":\""+osVersion+"\",\"device_type\":\""+deviceModel+"\",\"app_version\":\""+appVersion+"\"}";
        return deviceDetails;
    }
}
