/*
 * Tests the settings screen. It opens on the stored site with the content version shown, changes
 * the site on the server and reopens the main screen, and checks for and downloads newer content.
 * Each test logs in, stores the site list as the site screen does, and clears the record of
 * received requests. Request counts in the tests therefore cover only what the settings screen
 * sends.
 */
package com.mivalio.cordova.tss;

import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.Spinner;
import android.widget.TextView;

import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyWebRequest;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsActivityTest extends AppTestBase {

    private String mSession;

    /** Anna is logged in at North Depot, with her sites stored as the site screen stores them. */
    @Before
    public void loginWithSites() throws Exception {
        mSession = loginAtNorthDepot();
        // The site list is fetched with a direct 112 request and stored through processSites.
        AppWebRequests.processSites(app(), new JSONObject(TallyWebRequest.sendDefaultRequest(app(), params("RequestID", "112"))).getJSONArray("Data"));
        // Clearing here makes index 0 the settings screen's own first request.
        server.received.clear();
    }

    /** Opens Settings; the server holds its 112 reply until the screen has read the stored sites. */
    private SettingsActivity open() throws Exception {
        SettingsActivity screen;
        synchronized (server.received) {
            screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        }
        // Exactly one request, the 112 site list, is expected from opening the screen.
        waitFor(() -> server.received.size() == 1);
        waitFor(() -> true);
        return screen;
    }

    @Test
    public void opensOnCurrentSiteAndChangeSiteSendsItAndReopensMain() throws Exception {
        // Site 202 is stored as current and site 201 is added. The spinner holds two sites and
        // preselects the current one at position 1.
        AppUtils.setSiteId(app(), "202");
        AppWebRequests.processSites(app(), new JSONArray("[{\"ID\": \"201\", \"Name\": \"Old Depot\", \"RoleID\": \"3\", \"isDirectOrder\": 0}]"));
        SettingsActivity screen = open();
        Spinner sites = screen.findViewById(R.id.branch_spinner);
        waitFor(() -> sites.getCount() == 2);
        assertEquals(1, sites.getSelectedItemPosition());
        assertEquals("112", server.received.get(0).get("RequestID"));
        // Before any update the label shows version 2.8.
        assertEquals("Current Version : 2.8", ((TextView) screen.findViewById(R.id.version_label)).getText().toString());

        sites.setSelection(0);
        waitFor(() -> true);
        // Position 0 is selected, so the server records site 201 under this session and the main
        // screen starts.
        screen.findViewById(R.id.change_site_btn).performClick();

        started(MainActivity.class);
        assertEquals("201", server.sites.get(mSession));
        assertEquals("North Depot", AppUtils.getSiteName(app()));
        assertEquals(1, (int) AppUtils.getOrderType(app()));
        // The user id is filled in asynchronously after the change, so it is waited for.
        waitFor(() -> AppUtils.getUserID(app()) != null);
    }

    @Test
    public void checkUpdateDownloadsNewerContent() throws Exception {
        SettingsActivity screen = open();
        TextView label = screen.findViewById(R.id.version_label);

        // The check finds 3.0 newer than the stored tag and downloads index.html and js/app.js.
        // The new version goes out as the fourth request, a 165 carrying strVersion.
        screen.findViewById(R.id.update_check_btn).performClick();

        waitFor(() -> label.getText().toString().equals("Current Version : 3.0"));
        assertTrue(new File(app().getFilesDir(), "index.html").exists());
        assertTrue(new File(app().getFilesDir(), "js/app.js").exists());
        waitFor(() -> server.received.size() == 4);
        assertEquals("165", server.received.get(3).get("RequestID"));
        assertEquals("3.0", server.received.get(3).get("strVersion"));
    }

    @Test
    public void checkUpdateWithCurrentContentSaysUpToDate() throws Exception {
        AppUtils.setContentVersionTag(app(), "3.0");
        SettingsActivity screen = open();

        screen.findViewById(R.id.update_check_btn).performClick();

        waitFor(() -> "Application is up to date".equals(ShadowToast.getTextOfLatestToast()));
        // Only the screen's first request and the version check reach the server, and nothing is
        // written to the files directory.
        assertEquals(2, server.received.size());
        assertFalse(new File(app().getFilesDir(), "index.html").exists());
    }

    @Test
    public void anEndedSessionStopsUpdateCheckAndSiteChange() throws Exception {
        SettingsActivity screen = open();
        TextView label = screen.findViewById(R.id.version_label);
        // Replacing the session with one the server does not know makes both the update check and
        // the site change fail.
        TallySession.setSession(app(), "ended", "anna@company.example");

        screen.findViewById(R.id.update_check_btn).performClick();
        waitFor(() -> label.getText().toString().equals("Current Version : 2.8"));
        assertEquals("Unable to check for updates", message());
        // No 801 request is sent and the label keeps 2.8.
        assertFalse(server.received.stream().anyMatch(r -> "801".equals(r.get("RequestID"))));

        screen.findViewById(R.id.change_site_btn).performClick();
        waitFor(() -> message().equals("Invalid response from Server"));
        // A failed change starts no screen and stores no site.
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertNull(AppUtils.getSiteId(app()));
    }

    @Test
    public void checkUpdateWithoutNetworkShowsNoNetwork() throws Exception {
        SettingsActivity screen = open();
        // Without an active network the check stops on the device before any request. The message
        // is set at once, and only the screen's first request is counted.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        screen.findViewById(R.id.update_check_btn).performClick();

        assertEquals(app().getString(R.string.no_network), message());
        assertEquals(1, server.received.size());
    }
}
