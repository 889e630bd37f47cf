/*
 * Drives the site selection screen against the app server. The tests cover loading the user's
 * sites into the spinner and sending the chosen site. They also check storing the chosen site's
 * details and opening MainActivity. A user with a single site has it chosen at once. The rest
 * covers an expired session and logout. server.sites holds the site the server recorded for each
 * session id. Background loading is awaited with waitFor, which also runs the main looper.
 */
package com.mivalio.cordova.tss;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.Spinner;

import com.mivalio.commonutils.TallySession;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import static com.mivalio.commonutils.TallyWebRequestTest.withServerAnswering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class InitialPreferenceActivityTest extends AppTestBase {

    @Test
    public void startSendsChosenSiteStoresItAndOpensMain() throws Exception {
        String session = login("anna@company.example", "anna123");
        InitialPreferenceActivity screen = Robolectric.buildActivity(InitialPreferenceActivity.class).setup().get();
        Spinner sites = screen.findViewById(R.id.site_spinner);
        // The site list loads in the background; the spinner fills once its reply has been
        // handled.
        waitFor(() -> sites.getCount() == 2);

        sites.setSelection(1);
        // A condition that always holds runs one looper round, so the selection is handled before
        // the click.
        waitFor(() -> true);
        screen.findViewById(R.id.start_sync_btn).performClick();

        started(MainActivity.class);
        // The server recorded site 202 for this session.
        assertEquals("202", server.sites.get(session));
        assertEquals("South Depot", AppUtils.getSiteName(app()));
        assertEquals("202", AppUtils.getSiteId(app()));
        assertEquals(4, AppUtils.getSiteRole(app()));
        assertEquals(0, (int) AppUtils.getOrderType(app()));
        assertEquals(2, TallySession.getSitesCount(app()));
    }

    @Test
    public void singleSiteIsChosenAtOnce() throws Exception {
        String session = login("ben@company.example", "ben123");
        // No click is needed: the only site is chosen and MainActivity opens.
        Robolectric.buildActivity(InitialPreferenceActivity.class).setup();

        started(MainActivity.class);
        assertEquals("203", server.sites.get(session));
        assertEquals("East Depot", AppUtils.getSiteName(app()));
    }

    @Test
    public void expiredSessionShowsErrorAndKeepsStoredSites() throws Exception {
        login("anna@company.example", "anna123");
        InitialPreferenceActivity screen = Robolectric.buildActivity(InitialPreferenceActivity.class).setup().get();
        Spinner sites = screen.findViewById(R.id.site_spinner);
        waitFor(() -> sites.getCount() == 2);

        // The stored session is replaced by one the server does not know, and the screen is opened
        // again.
        TallySession.setSession(app(), "ended", "anna@company.example");
        screen = Robolectric.buildActivity(InitialPreferenceActivity.class).setup().get();

        waitFor(() -> message().equals("Invalid response from Server"));
        // The site list is still shown from the first visit's stored sites.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.site_spinner)).getCount());
        assertNull(TallySession.getSessionId(app()));

        // The current dialog is kept so the wait can tell when a new one appears; a ProgressDialog
        // is itself an AlertDialog, so it is excluded.
        Dialog shown = ShadowAlertDialog.getLatestAlertDialog();
        screen.findViewById(R.id.start_sync_btn).performClick();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != shown && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertEquals("Invalid response from Server", message());
        assertNull(shadowOf(app()).getNextStartedActivity());
        // The failed start opened nothing and stored no site.
        assertNull(AppUtils.getSiteId(app()));
    }

    @Test
    public void oneSiteThatCannotBeStoredIsNotChosen() throws Exception {
        login("ben@company.example", "ben123");
        // The server offers a single site that is not chosen: one site is counted, but the spinner
        // stays empty and no screen opens.
        withServerAnswering("{\"Status\":1,\"Data\":[{\"ID\":\"204\",\"Name\":\"West Depot\"}]}", () -> {
            InitialPreferenceActivity screen = Robolectric.buildActivity(InitialPreferenceActivity.class).setup().get();
            waitFor(() -> TallySession.getSitesCount(app()) == 1);
            assertEquals(0, ((Spinner) screen.findViewById(R.id.site_spinner)).getCount());
            assertNull(shadowOf(app()).getNextStartedActivity());
        });
    }

    @Test
    public void logoutAsksThenClearsStoresAndOpensLogin() throws Exception {
        login("anna@company.example", "anna123");
        AppUtils.setSiteId(app(), "201");
        InitialPreferenceActivity screen = Robolectric.buildActivity(InitialPreferenceActivity.class).setup().get();
        waitFor(() -> true);

        screen.findViewById(R.id.start_logout_btn).performClick();
        // Logout first asks for confirmation; the positive button confirms it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        started(LoginActivity.class);
        assertNull(TallySession.getSessionId(app()));
        assertNull(AppUtils.getSiteId(app()));
    }
}
