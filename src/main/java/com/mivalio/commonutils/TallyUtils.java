package com.mivalio.commonutils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Small helpers shared by the Tally apps: network state, the app's version and messages shown to
 * the user.
 */
public class TallyUtils {

    /**
     * Offline when there is no active network, since getActiveNetworkInfo then returns null; a
     * network that is present but not yet connected also counts as offline.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * The versionName of the manifest, for example "1.0".
     */
    public static String getVersionName(Context context) {
        // An unknown package gives an empty name, so getApplicationVersion then shows "Version "
        // with nothing after it.
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The version label shown on the splash screen.
     */
    public static String getApplicationVersion(Context context) {
        return "Version " + getVersionName(context);
    }

    public static void showException(Context context, String message) {
        showMessage(context, "Error", message);
    }

    public static void showAlert(Context context, String message) {
        showMessage(context, "Alert", message);
    }

    private static void showMessage(Context context, String title, String message) {
        // "OK" has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }
}
