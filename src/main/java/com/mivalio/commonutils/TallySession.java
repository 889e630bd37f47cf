/*
 * Keeps login and user settings as key/value pairs in one SharedPreferences file, with a static
 * getter and setter per key. Every method opens the same file by PREFS_NAME, so a value written by
 * one setter is what the matching getter later returns. Most setters use apply, which updates
 * memory at once and writes to disk in the background, while setSession and clearSession use
 * commit, which writes before returning. Getters return a fixed default when a key was never set
 * or after clearSession wiped the file.
 */
package com.mivalio.commonutils;

import android.content.Context;
import android.content.SharedPreferences;

public class TallySession {

    //User name Tag for Login
    public static final String LOGIN_NAME_TAG = "UserName";
    //Email Tag for Login
    public static final String LOGIN_EMAIL_TAG = "UserEmail";
    //Session tag
    public static final String SESSION_TAG = "SessionID";
    //Role Type Tag
    public static final String ROLE_TYPE_TAG = "RoleType";
    //CountryID Tag
    public static final String COUNTRY_ID = "CountryID";
    //CurrentBranchID Tag
    public static final String CURRENT_BRANCH_ID_TAG = "CurrentBranchID";
    //CurrentBranchName Tag
    public static final String CURRENT_BRANCH_NAME_TAG = "CurrentBranchName";
    //OTP Tag
    public static final String OTP_TAG = "OTPID";
    //FirstLogin Tag
    public static final String FIRST_LOGIN_TAG = "FirstLogin";
    //Order Type Tag
    public static final String DISTRIBUTOR_ORDER_TYPE_TAG = "DirectOrder";
    //GCM Token
    public static final String GCM_TOKEN_TAG = "GCMToken";
    //User Integer ID
    public static final String USER_INT_ID_TAG = "UserIntID";
    //Single Account
    public static final String SINGLE_ACCOUNT_TAG = "SingleAccount";

    /**
     * Key for the language choice; it is read back with "1" as the default and stored as the exact
     * string passed in.
     */
    public static final String LANGUAGE_PREF = "LanguagePref";
    public static final String LANGUAGE_NAME_PREF = "LanguageNamePref";
    /**
     * Key for the user rights, kept as one opaque string that this class stores and returns
     * without parsing.
     */
    public static final String USER_RIGHT_JSON = "user_rights";

    /**
     * Key for an int count; getSitesCount reads it with 0 as the default.
     */
    public static final String SITES_COUNT = "sites_count";
    /**
     * Name of the single preferences file every method opens; values written under one name cannot
     * be read back under another.
     */
    private static final String PREFS_NAME = "BDAppFile";
    private static final String LOG_TAG = "TallySession";


    public static void setSession(Context context, String session, String email) {
        // Multi-process mode makes Android reload the file when another process has changed it, so
        // a fresh getSharedPreferences call picks up those writes.
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        // Session id and email go in as two separate edits, each committed to disk before the next
        // starts, so the id is saved first.
        settings.edit().putString(SESSION_TAG, session).commit();
        settings.edit().putString(LOGIN_EMAIL_TAG, email).commit();
    }

    public static String getSessionId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Null means no session is stored, as before any setSession call or after clearSession.
        return settings.getString(SESSION_TAG, null);
    }

    public static String getLoginUserEmail(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Lives in the same file as the session id, so clearSession removes both together.
        return settings.getString(LOGIN_EMAIL_TAG, null);
    }

    public static void setLoginUserName(Context context, String name) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // apply changes the in-memory copy at once and writes to disk in the background, so a
        // getter called right after sees the new name.
        settings.edit().putString(LOGIN_NAME_TAG, name).apply();

    }

    public static String getUserRights(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        return settings.getString(USER_RIGHT_JSON, null);
    }

    public static void setUserRight(Context context, String rights) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(USER_RIGHT_JSON, rights).apply();

    }

    public static int getSitesCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Returns 0 both when nothing was stored and when 0 was stored; the two cases cannot be
        // told apart.
        return settings.getInt(SITES_COUNT, 0);
    }

    public static void setSitesCount(Context context, int count) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putInt(SITES_COUNT, count).apply();


    }

    public static void setUserIntId(Context context, int userId) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putInt(USER_INT_ID_TAG, userId).apply();

    }

    public static int getUserIntId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Also 0 when unset, so a stored id of 0 reads the same as no id at all.
        return settings.getInt(USER_INT_ID_TAG, 0);
    }

    /**
     * The boxed Boolean is unboxed for putBoolean, so passing null throws NullPointerException
     * instead of storing anything.
     */
    public static void setSingleAccount(Context context, Boolean singleAccount) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putBoolean(SINGLE_ACCOUNT_TAG, singleAccount).apply();

    }

    public static boolean getSingleAccount(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // False unless setSingleAccount(true) was stored; clearSession resets it to false.
        return settings.getBoolean(SINGLE_ACCOUNT_TAG, false);
    }

    public static void setFirstLogin(Context context, Boolean firstLogin) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putBoolean(FIRST_LOGIN_TAG, firstLogin).apply();

    }

    public static boolean getFirstLogin(Context context) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Defaults to true, so a new install or a file wiped by clearSession reads as a first
        // login until false is stored.
        return settings.getBoolean(FIRST_LOGIN_TAG, true);
    }

    public static String getLoginUserName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        return settings.getString(LOGIN_NAME_TAG, null);
    }

    public static void setGCMToken(Context context, String token) {

        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(GCM_TOKEN_TAG, token).apply();

    }

    public static String getGCMToken(Context context, String session) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Returns null until setGCMToken has stored a token, and again after clearSession.
        return settings.getString(GCM_TOKEN_TAG, null);
    }

    public static void setLanguagePref(Context context, String languagePref) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(LANGUAGE_PREF, languagePref).apply();
    }

    public static String getLanguagePref(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);


        return settings.getString(LANGUAGE_PREF, "1");
    }

    public static void setLanguagePrefName(Context context, String languageNamePref) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(LANGUAGE_NAME_PREF, languageNamePref).apply();
    }

    public static String getLanguagePrefName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);


        // Returns the fixed text "Choose" when no language name was stored.
        return settings.getString(LANGUAGE_NAME_PREF, "Choose");

    }

    public static void clearSession(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);
        settings.edit().remove(SESSION_TAG).commit();
        settings.edit().remove(LOGIN_NAME_TAG).commit();
        // This empties the whole file, so every key here, language and first-login included,
        // reverts to its getter default; commit makes the file empty on disk before returning.
        settings.edit().clear().commit();

    }

    public static String getOtpId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Null until setOtpId stores an id.
        return settings.getString(OTP_TAG, null);
    }

    public static void setOtpId(Context context, String otpID) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(OTP_TAG, otpID).apply();
    }

    public static String getRoleType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Null when no role was stored; the role is kept as a plain string.
        return settings.getString(ROLE_TYPE_TAG, null);
    }

    public static void setRoleType(Context context, String roleType) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(ROLE_TYPE_TAG, roleType).apply();
    }


    //CountryID
    public static String getCountryId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // The country id is stored as a string, with null returned when unset.
        return settings.getString(COUNTRY_ID, null);
    }


    public static void setCountryId(Context context, String countryId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(COUNTRY_ID, countryId).apply();
    }

    //Current Branch Id
    public static String getCurrentBranchId(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        return settings.getString(CURRENT_BRANCH_ID_TAG, null);
    }


    /**
     * Branch id and name sit under separate keys with separate setters, so keeping them in step is
     * up to the caller.
     */
    public static void setCurrentBranchId(Context context, String branchId) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(CURRENT_BRANCH_ID_TAG, branchId).apply();
    }

    //Current Branch Name
    public static String getCurrentBranchName(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // Null when no branch name has been stored.
        return settings.getString(CURRENT_BRANCH_NAME_TAG, null);
    }


    public static void setCurrentBranchName(Context context, String branchName) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(CURRENT_BRANCH_NAME_TAG, branchName).apply();
    }

    //Distributor order type
    public static String getDistributorOrderType(Context context) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        // The value lives under the key text "DirectOrder"; null when no order type was stored.
        return settings.getString(DISTRIBUTOR_ORDER_TYPE_TAG, null);
    }


    public static void setDistributorOrderType(Context context, String orderType) {
        SharedPreferences settings = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_MULTI_PROCESS);

        settings.edit().putString(DISTRIBUTOR_ORDER_TYPE_TAG, orderType).apply();
    }

}
