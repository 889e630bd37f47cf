/*
 * Checks how the app stores and reads its data: finding the sync account, storing user details and
 * the menu from server JSON, and keeping preference flags. It also covers unpacking downloaded web
 * content and the content provider's URI handling. Each test signs in, calls a storage or parsing
 * routine, then reads the stored result back. The zip tests either let the app server supply the
 * content or use withServerAnswering to serve a zip built in the test as Base64 in a Status 1
 * reply.
 */
package com.mivalio.cordova.tss;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;

import com.mivalio.commonutils.TallyAccountManager;
import com.mivalio.commonutils.TallySession;
import com.mivalio.cordova.tss.async.DownloadWebPage;
import com.mivalio.cordova.tss.data.AppContract;
import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;

import static com.mivalio.commonutils.TallyWebRequestTest.withServerAnswering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

public class AppDataTest extends AppTestBase {

    @Test
    public void syncAccountIsTheFirstAccountOfTheAppsType() {
        // No account exists yet, so no sync account is found.
        assertNull(TallyAccountManager.getSyncAccount(app()));
        shadowOf(AccountManager.get(app())).addAccount(new Account("mail@other.example", "com.example.mail"));
        // Only accounts of type "com.mivalio" count; the account of another type is added first
        // and is skipped.
        shadowOf(AccountManager.get(app())).addAccount(new Account("anna@company.example", "com.mivalio"));

        assertEquals("anna@company.example", TallyAccountManager.getSyncAccount(app()).name);
    }

    @Test
    public void userDetailsAreStoredAndTheOwnerFlagSetsTheUserType() throws Exception {
        JSONObject details = new JSONObject("{\"UserID\":17,\"Username\":\"Anna Rao\",\"SiteName\":\"North Depot\","
                + "\"SiteID\":\"201\",\"AccountInternalID\":\"A-9\",\"CountryID\":\"91\",\"IsYoddhaResource\":1,"
                + "\"IsTeamLead\":0,\"IsLMSOwner\":1}");
        AppWebRequests.processUserDetails(app(), details);

        assertEquals(17, TallySession.getUserIntId(app()));
        assertEquals("Anna Rao", TallySession.getLoginUserName(app()));
        assertEquals("201", AppUtils.getSiteId(app()));
        assertEquals("91", AppUtils.getCountry(app()));
        assertEquals(Integer.valueOf(1), AppUtils.getResourceYoddhaTag(app()));
        // IsLMSOwner 1 gives the user type "Owner".
        assertEquals("Owner", AppUtils.getUserType(app()));

        // JSONObject.put returns the same object, so the same details are processed again with
        // IsLMSOwner 0, which gives "Resource".
        AppWebRequests.processUserDetails(app(), details.put("IsLMSOwner", 0));
        assertEquals("Resource", AppUtils.getUserType(app()));
    }

    @Test
    public void firstLoginFlagAndMenuVersionAreStoredApart() {
        AppUtils.setIsFirstLogin(app(), false);
        AppUtils.setMenuVersionTag(app(), "4");
        assertEquals("4", AppUtils.getMenuVersionTag(app()));
        // Setting the menu version did not change the first-login flag stored before it.
        assertFalse(AppUtils.getIsFirstLogin(app()));
    }

    @Test
    public void menuEntryThatDoesNotParseIsSkipped() throws Exception {
        JSONObject menu = new JSONObject("{\"1\":{\"menu_id\":\"1\",\"menu_name\":\"Dashboard\",\"menu_type\":\"2\","
                + "\"menu_url\":\"/dashboard\",\"icon_url\":\"ic_dashboard_black_24dp\",\"icon_type\":\"1\","
                + "\"menu_category\":\"Application\",\"menu_parent_id\":\"0\"},\"2\":{\"menu_name\":\"Broken\"}}");

        // Entry "2" has only a name, so it is skipped while entry "1" is stored.
        AppWebRequests.processMenuList(app(), menu);

        // A null selection counts every row, so exactly one menu row exists.
        assertEquals(1, count(AppContract.MenuEntry.buildMenuUri(), null));
    }

    @Test
    public void downloadedContentIsUnpackedIntoTheFilesDirectory() throws Exception {
        login("anna@company.example", "anna123");

        // get() blocks until the task, run on the thread pool, has finished.
        new DownloadWebPage(app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();

        assertTrue(new File(app().getFilesDir(), "js/app.js").exists());
        assertTrue(new File(app().getFilesDir(), "index.html").exists());
    }

    @Test
    public void zipEntriesThatWouldLeaveTheFilesDirectoryAreSkipped() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // One entry climbs out of the target directory with "../"; the other stays inside it.
            for (String name : new String[]{"../outside.js", "js/inside.js"}) {
                zip.putNextEntry(new ZipEntry(name));
                zip.write("var x = 1;".getBytes());
                zip.closeEntry();
            }
        }
        // The zip travels as Base64 in Data, in the shape of a successful reply.
        String reply = "{\"Status\":1,\"Data\":\"" + Base64.getEncoder().encodeToString(bytes.toByteArray()) + "\"}";

        withServerAnswering(reply, () -> new DownloadWebPage(app()).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get());

        assertTrue(new File(app().getFilesDir(), "js/inside.js").exists());
        // The escaping entry would have landed next to the files directory, in its parent.
        assertFalse(new File(app().getFilesDir().getParentFile(), "outside.js").exists());
    }

    @Test
    public void providerServesOnlyItsThreeListUris() {
        ContentValues site = new ContentValues();
        site.put("site_internal_id", "201");
        site.put("site_name", "North Depot");
        app().getContentResolver().insert(AppContract.SiteEntry.buildSiteUri(), site);
        ContentValues read = new ContentValues();
        read.put("site_name", "North Depot Annex");
        // The update reports one changed row, the one inserted just before.
        assertEquals(1, app().getContentResolver().update(AppContract.SiteEntry.buildSiteUri(), read, "site_internal_id=?", new String[]{"201"}));
        Cursor sites = app().getContentResolver().query(AppContract.SiteEntry.buildSiteUri(), null, null, null, null);
        assertTrue(sites.moveToFirst());
        assertEquals("North Depot Annex", sites.getString(sites.getColumnIndex("site_name")));
        sites.close();
        site.put("site_internal_id", "202");
        app().getContentResolver().insert(AppContract.SiteEntry.buildSiteUri(), site);
        // A delete whose selection matches nothing reports 0.
        assertEquals(0, app().getContentResolver().delete(AppContract.SiteEntry.buildSiteUri(), "site_internal_id=?", new String[]{"203"}));
        // A null selection deletes both inserted rows.
        assertEquals(2, app().getContentResolver().delete(AppContract.SiteEntry.buildSiteUri(), null, null));

        Uri row = Uri.withAppendedPath(NotificationEntry.buildNotificationUri(), "1");
        // A single-row URI, the list URI plus "/1", is not served: query returns null and delete
        // throws.
        assertNull(app().getContentResolver().query(row, null, null, null, null));
        try {
            app().getContentResolver().delete(row, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }
}
