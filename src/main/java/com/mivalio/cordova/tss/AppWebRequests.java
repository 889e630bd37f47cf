/*
 * Copies parsed server responses into local storage: user details go into TallySession and the
 * AppUtils preferences, and site and menu lists go into content-provider tables under AppContract
 * URIs. Each list method replaces its whole table: it deletes every row, builds one ContentValues
 * per JSON entry, bulk-inserts them and then notifies observers of that URI. JSON errors are
 * caught and printed rather than thrown, so callers never see a failure.
 */
package com.mivalio.cordova.tss;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;

import com.mivalio.commonutils.TallySession;
import com.mivalio.cordova.tss.data.AppContract;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class responsible for processing web request results into preferences and the content provider.
 */
public class AppWebRequests {

    private static final String LOG_TAG=AppWebRequests.class.getSimpleName();

        /**
         * Fields are stored one by one in the order read, so a missing or mistyped key throws at
         * that point, leaving earlier values saved and later ones unchanged.
         */
        public static void processUserDetails(Context context,JSONObject resultObj){
            try {
                TallySession.setUserIntId(context,resultObj.getInt("UserID"));
                TallySession.setLoginUserName(context,resultObj.getString("Username"));
                AppUtils.setSiteName(context, resultObj.getString("SiteName"));
                AppUtils.setSiteId(context, resultObj.getString("SiteID"));
                AppUtils.setAccountId(context,resultObj.getString("AccountInternalID"));
                AppUtils.setCountry(context,resultObj.getString("CountryID"));
                AppUtils.setResourceYoddhaTag(context, resultObj.getInt("IsYoddhaResource"));/*isYoddhaFlag*/
                AppUtils.setResourceTeamLeadTag(context, resultObj.getInt("IsTeamLead"));/*isTeamLead*/
                // Any value other than exactly 1 counts as not an owner: for example 0 or 2 both
                // store "Resource".
                if (resultObj.getInt("IsLMSOwner") == 1) {
                    AppUtils.setUserType(context,"Owner");
                }
                else {
                    AppUtils.setUserType(context,"Resource");
                }

            } catch (JSONException exception) {
                exception.printStackTrace();
            }
        }


    /**
     * The existing rows are deleted before parsing starts, so if any array element lacks a key,
     * the catch skips the insert and the notification and the site table is left empty.
     */
    public static void processSites(Context context, JSONArray resultObj) {

        ContentResolver contentResolver = context.getContentResolver();
        //Delete data before populating data
        contentResolver.delete(
                AppContract.SiteEntry.buildSiteUri(),
                null,
                null
        );

        // One slot per array element; every slot is filled before bulkInsert is reached, because
        // any parse error jumps to the catch first.
        ContentValues values[] = new ContentValues[resultObj.length()];

        try {
            for (int i = 0; i < resultObj.length(); i++) {
                ContentValues siteVal = new ContentValues();
                JSONObject siteObj = resultObj.getJSONObject(i);
                siteVal.put("site_internal_id", siteObj.getString("ID"));
                siteVal.put("site_name", siteObj.getString("Name"));
                // RoleID is stored as a string in the role column, while isDirectOrder must parse
                // as an int for order_Type.
                siteVal.put("role", siteObj.getString("RoleID"));
                siteVal.put("order_Type", siteObj.getInt("isDirectOrder"));
                values[i] = siteVal;
            }

            contentResolver.bulkInsert(AppContract.SiteEntry.buildSiteUri(),
                    values);

            // Notifying the site URI after the insert lets observers of that URI reload the new
            // rows.
            context.getContentResolver().notifyChange(
                    AppContract.SiteEntry.buildSiteUri(),
                    null);

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * Unlike processSites, a bad entry is skipped on its own, so the table ends up holding every
     * menu object that parsed and none of the ones that did not.
     */
    public static void processMenuList(Context context, JSONObject resultObj) {

        ContentResolver contentResolver = context.getContentResolver();
        //Delete data before populating data
        contentResolver.delete(
                AppContract.MenuEntry.buildMenuUri(),
                null,
                null
        );
        System.out.println("Lenght = " + resultObj.length());
        // Sized to the number of keys, the most rows that can be parsed; i counts how many slots
        // are actually filled.
        ContentValues values[] = new ContentValues[resultObj.length()];

        try {

            Iterator<String> keys = resultObj.keys();
            int i = 0;
            while (keys.hasNext()) {

                String key = keys.next();
                // The inner catch covers one key only, so i does not advance for a failed entry:
                // with 5 keys and 2 failures, i ends at 3 and the filled slots are 0 to 2.
                try {
                    JSONObject menuObj = resultObj.getJSONObject(key);
                    ContentValues menuVal = new ContentValues();
                    menuVal.put("menu_id", menuObj.getString("menu_id"));
                    menuVal.put("menu_name", menuObj.getString("menu_name"));
                    menuVal.put("menu_type", menuObj.getString("menu_type"));
                    menuVal.put("menu_url", menuObj.getString("menu_url"));
                    // The server's icon_url and icon_type fields map to the menu_icon_name and
                    // menu_icon_type columns.
                    menuVal.put("menu_icon_name", menuObj.getString("icon_url"));
                    menuVal.put("menu_icon_type", menuObj.getString("icon_type"));
                    menuVal.put("menu_category", menuObj.getString("menu_category"));
                    menuVal.put("parent_id", menuObj.getString("menu_parent_id"));
                    values[i] = menuVal;
                    i++;
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // Only the parsed rows go in; an empty slot would fail the whole batch.
            contentResolver.bulkInsert(AppContract.MenuEntry.buildMenuUri(),
                    Arrays.copyOf(values, i));

            context.getContentResolver().notifyChange(
                    AppContract.MenuEntry.buildMenuUri(),
                    null);

        } catch (Exception e) {
            // The outer catch takes any Exception, including one thrown by bulkInsert or
            // notifyChange, so the method always returns normally.
            e.printStackTrace();
        }

    }
}
