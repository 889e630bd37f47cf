/*
 * Keeps the app's session and settings values in one private SharedPreferences file named by
 * PREFS_NAME, through static get/set pairs keyed by the *_TAG constants, so any component holding
 * a Context can share them. Each method opens the same file again, so all of them read and write
 * one store. Setters write with apply(), while clearSession erases every key at once with
 * commit(). After that the getters fall back to their defaults: null, 0, false, true for first
 * login, the built-in version strings, or "dashboard". A separate helper reports whether the
 * device has a connected network.
 */
package com.mivalio.cordova.tss;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Class used for holding application global variables.
 */
public class AppUtils {

    /**
     * Name of the preferences file that every accessor below opens; changing it would leave values
     * already saved on a device behind in the old file, and all getters would return their
     * defaults.
     */
    private static final String PREFS_NAME = "TallyParnerApp";
    public static final String DATA_FOLDER = "TallyParnerApp";

    /**
     * Returned by getMenuVersionTag whenever nothing, or an empty string, has been stored under
     * MENU_VERSION_TAG.
     */
    public static final String MENU_VERSION = "1.0";
    /**
     * Returned by getContentVersionTag whenever nothing, or an empty string, has been stored under
     * CONTENT_VERSION_TAG.
     */
    public static final String CONTENT_VERSION = "2.8";
    public static final String IS_FIRST_LOGIN = "Is_First_Login";
    public static final String USER_ID_TAG = "UserID";
    public static final String USER_TYPE_TAG = "UserType";
    public static final String ACCOUNT_ID_TAG = "AccountId";
    public static final String ACCOUNT_NAME_TAG = "AccountName";
    /**
     * The content version is saved under the key "MenuVersion", while the menu version uses
     * "MenuVersionTag"; the two key strings must stay different or one value would overwrite the
     * other.
     */
    public static final String CONTENT_VERSION_TAG = "MenuVersion";
    public static final String MENU_VERSION_TAG = "MenuVersionTag";
    public static final String ORDER_TYPE_TAG = "OrderType";
    public static final String SITE_NAME_TAG = "SiteName";
    public static final String SITE_ID_TAG = "SiteId";
	public static final String SITE_ROLE_TAG = "SiteRole";
    public static final String USER_ROLE_TYPE_TAG = "UserRoleType";
    public static final String COUNTRY_TAG = "Country";
    public static final String DASHBOARD_URL = "DashboardURL";
    public static final String DASHBOARD_DURATION_TAG = "DashboardDuration";
    public static final String DASHBOARD_DURATION_FROM_TAG = "DashboardDurationFrom";
    public static final String DASHBOARD_DURATION_TO_TAG = "DashboardDurationTo";
    public static final String RESOURCE_YODDHA_TAG = "isYoddhaFlag";
    public static final String RESOURCE_TEAM_LEAD_TAG = "isTeamLead";
    public static final String CALENDAR_TAG = "CalendarAppointment";
    public static final String VENDOR_FLAG_TAG = "VendorFlag";

    /**
     * Returns null until setAccountName has stored a value, and again after clearSession.
     */
    public static String getAccountName(Context context){
        // The two mode flags are combined with a bitwise OR; because every method passes the same
        // name, they all share one preferences store.
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(ACCOUNT_NAME_TAG,null);
    }

    public static void setAccountName(Context context,String accName){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // apply() updates the in-memory copy at once and writes to disk in the background without
        // reporting failure, so a getter called right after already sees the new value.
        sharedPreferences.edit().putString(ACCOUNT_NAME_TAG, accName).apply();
    }
    /**
     * Treats an empty stored string like a missing one, so a stored "" or no entry both yield
     * MENU_VERSION ("1.0"), while a stored "1.2" is returned unchanged.
     */
    public static String getMenuVersionTag(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String vName=sharedPreferences.getString(MENU_VERSION_TAG, null);
        if(vName==null || vName.equals("")){
            vName=MENU_VERSION;
        }
        return vName;
    }

    public static void setMenuVersionTag(Context context,String vName){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(MENU_VERSION_TAG, vName).apply();
    }

    /**
     * Defaults to true, so a fresh install, or a session wiped by clearSession, counts as a first
     * login until setIsFirstLogin(false) is called.
     */
    public static Boolean getIsFirstLogin(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(IS_FIRST_LOGIN, true);
    }

    public static void setIsFirstLogin(Context context, boolean bVal){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putBoolean(IS_FIRST_LOGIN,bVal).apply();
    }

    /**
     * Reads the "MenuVersion" key; a missing or empty value is replaced by CONTENT_VERSION, so for
     * example a stored "" comes back as "2.8".
     */
    public static String getContentVersionTag(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        String vName=sharedPreferences.getString(CONTENT_VERSION_TAG, null);
        if(vName==null || vName.equals("")){
            vName=CONTENT_VERSION;
        }
        return vName;
    }

    public static void setContentVersionTag(Context context,String vName){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(CONTENT_VERSION_TAG, vName).apply();
    }

    public static String getAccountId(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(ACCOUNT_ID_TAG,null);
    }

    public static void setAccountId(Context context,String accountId){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(ACCOUNT_ID_TAG, accountId).apply();
    }
    public static String getSiteName(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SITE_NAME_TAG,null);
    }

    public static void setSiteName(Context context,String siteName){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(SITE_NAME_TAG, siteName).apply();
    }
    /**
     * Returns 0 when no order type has been stored; the int result is boxed into an Integer.
     */
    public static Integer getOrderType(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(ORDER_TYPE_TAG,0);
    }

    /**
     * orderType is unboxed for putInt, so passing null throws a NullPointerException before
     * anything is written.
     */
    public static void setOrderType(Context context,Integer orderType){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putInt(ORDER_TYPE_TAG, orderType).apply();
    }
    public static String getSiteId(Context context){

        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(SITE_ID_TAG,null);
    }

    public static void setSiteId(Context context,String siteId){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(SITE_ID_TAG, siteId).apply();
    }

	/**
	 * Returns 0 when no site role has been stored.
	 */
	public static int getSiteRole(Context context){
		SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getInt(SITE_ROLE_TAG,0);
	}

	public static void setSiteRole(Context context,int siteRole){
		SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putInt(SITE_ROLE_TAG, siteRole).apply();
	}

    public static String getUserType(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(USER_TYPE_TAG,null);
    }

    public static void setUserType(Context context,String userType){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(USER_TYPE_TAG, userType).apply();
    }

    /**
     * Returns 0 when no role type has been stored.
     */
    public static int getUserRoleType(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(USER_ROLE_TYPE_TAG,0);
    }

    public static void setUserRoleType(Context context,int roleType){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putInt(USER_ROLE_TYPE_TAG, roleType).apply();
    }

    public static String getUserID(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(USER_ID_TAG,null);
    }

    public static void setUserID(Context context,String userId){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(USER_ID_TAG, userId).apply();
    }

    public static String getCountry(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(COUNTRY_TAG,null);
    }

    public static void setCountry(Context context,String country){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(COUNTRY_TAG, country).apply();
    }
    /**
     * The duration is saved as an int under its own key, apart from the From/To strings of a
     * custom range.
     */
    public static void setDashboardDuration(Context context,int duration){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putInt(DASHBOARD_DURATION_TAG, duration).apply();
    }
    /**
     * The custom range bounds are plain strings with no format check here; each one is null until
     * its setter runs.
     */
    public static String getCustomDurationFrom(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(DASHBOARD_DURATION_FROM_TAG, null);
    }
    public static void setCalendarFlagForAppointment(Context context,boolean flag){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putBoolean(CALENDAR_TAG, flag).apply();
    }
    /**
     * Returns false until setCalendarFlagForAppointment stores a value.
     */
    public static Boolean getCalendarFlagForAppointment(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getBoolean(CALENDAR_TAG, false);
    }

    public static void setCustomDurationFrom(Context context,String date){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(DASHBOARD_DURATION_FROM_TAG, date).apply();
    }
    public static String getCustomDurationTo(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(DASHBOARD_DURATION_TO_TAG, null);
    }

    public static void setCustomDurationTo(Context context,String date){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(DASHBOARD_DURATION_TO_TAG, date).apply();
    }
    /**
     * Holds the integer taken from IsYoddhaResource in processUserDetails; returns 0 when nothing
     * has been stored.
     */
    public static Integer getResourceYoddhaTag(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(RESOURCE_YODDHA_TAG,0);
    }

    /**
     * isYoddha is unboxed for putInt, so a null argument throws a NullPointerException.
     */
    public static void setResourceYoddhaTag(Context context,Integer isYoddha){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putInt(RESOURCE_YODDHA_TAG, isYoddha).apply();
    }

    /**
     * Holds the integer taken from IsTeamLead in processUserDetails; returns 0 when nothing has
     * been stored.
     */
    public static Integer getResourceTeamLeadTag(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getInt(RESOURCE_TEAM_LEAD_TAG,0);
    }

    /**
     * A null isTeamLead throws a NullPointerException on unboxing.
     */
    public static void setResourceTeamLeadTag(Context context,Integer isTeamLead){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putInt(RESOURCE_TEAM_LEAD_TAG, isTeamLead).apply();
    }
    /**
     * Returns 0 when no vendor flag has been stored.
     */
    public static Integer getVendorFlag(Context context){
		SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		return sharedPreferences.getInt(VENDOR_FLAG_TAG,0);
	}
    /**
     * A null value throws a NullPointerException on unboxing.
     */
    public static void setVendorFlag(Context context,Integer value){
		SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
		sharedPreferences.edit().putInt(VENDOR_FLAG_TAG, value).apply();
	}
	/**
	 * Falls back to "dashboard" only when the key is absent; unlike the version getters, a stored
	 * empty string is returned as is.
	 */
	public static String getDashboardURL(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return sharedPreferences.getString(DASHBOARD_URL,"dashboard");
    }

    public static void setDashboardURL(Context context,String dashboardURL){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        sharedPreferences.edit().putString(DASHBOARD_URL, dashboardURL).apply();
    }
    /**
     * Removes every key in the file, including first login, the versions and the user and site
     * details, so every getter goes back to its default afterwards.
     */
    public static void clearSession(Context context){
        SharedPreferences sharedPreferences=context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        // commit() writes synchronously, so the cleared state is on disk by the time this method
        // returns; its boolean result is ignored.
        sharedPreferences.edit().clear().commit();

    }

    /**
     * Reports true only when an active network exists and is fully connected; a null context gives
     * false before any system service is requested.
     */
    public static boolean isNetworkConnected(Context context) {
        if(context==null)
            return false;
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when there is no active network; a network that is still connecting makes
        // isConnected() return false.
        NetworkInfo info = conMgr.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
