/*
 * Tests the main screen. It covers start-up from a stored menu and the bundled content, and the
 * header values. It also covers the content update, version report and token registration that run
 * in the background, drawer navigation, logout, deep links and back handling. Each test logs in at
 * North Depot first. The static helpers drawer, entry, page and open are shared with
 * LocalWebViewFragmentTest, and open and entry wait on the drawer before returning.
 */
package com.mivalio.cordova.tss;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;
import com.mivalio.commonutils.TallySession;
import com.mivalio.cordova.tss.data.NotificationContract.NotificationEntry;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static com.mivalio.commonutils.TallyWebRequestTest.withServerAnswering;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    /**
     * Session id from setup; the logout test checks that it still reaches the server after the
     * session is cleared locally.
     */
    private String mSession;

    @Before
    public void loginAndChooseSite() throws Exception {
        mSession = loginAtNorthDepot();
    }

    /**
     * Flattens the drawer's two levels. Each top-level item must carry a submenu, and only the
     * submenu titles are collected, in menu order.
     */
    static List<String> drawer(MainActivity screen) {
        List<String> titles = new ArrayList<String>();
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            for (int j = 0; j < menu.getItem(i).getSubMenu().size(); j++) {
                titles.add(menu.getItem(i).getSubMenu().getItem(j).getTitle().toString());
            }
        }
        return titles;
    }

    /** Waits for the entry, as each selection refreshes the stored menu in the background. */
    static MenuItem entry(MainActivity screen, String title) throws Exception {
        waitFor(() -> drawer(screen).contains(title));
        Menu menu = ((NavigationView) screen.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            Menu entries = menu.getItem(i).getSubMenu();
            for (int j = 0; j < entries.size(); j++) {
                if (entries.getItem(j).getTitle().toString().equals(title)) {
                    return entries.getItem(j);
                }
            }
        }
        // Reached only if the title left the drawer between the wait and this scan.
        throw new AssertionError("no drawer entry " + title);
    }

    static WebView page(MainActivity screen) {
        // The page lives in whichever fragment holds the container, local or remote, and both
        // expose it as main_webview.
        Fragment fragment = screen.getSupportFragmentManager().findFragmentById(R.id.container);
        return fragment.getView().findViewById(R.id.main_webview);
    }

    /** Opens the main screen and waits until the server's menu is in the drawer. */
    static MainActivity open(Intent intent) throws Exception {
        MainActivity screen = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        waitFor(() -> drawer(screen).contains("Reports"));
        return screen;
    }

    @Test
    public void startShowsHeaderMenuAndUpdatesContent() throws Exception {
        // The controller is driven step by step so the screen can be checked between create and
        // resume while the server is held back.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
        MainActivity screen = controller.get();
        synchronized (server.received) { // the server holds its replies until the screen is up
            controller.create();
            // Right after create, before any reply is allowed, the drawer already lists Lead
            // Management, so it is filled from what is stored locally.
            assertTrue(drawer(screen).contains("Lead Management"));
            controller.start().postCreate(null).resume().visible();
            // The content check has not finished yet, so the bundled asset page loads first.
            assertEquals("file:///android_asset/index.html#/dashboard", shadowOf(page(screen)).getLastLoadedUrl());
        }

        NavigationView nav = screen.findViewById(R.id.nav_view);
        TextView version = nav.getHeaderView(0).findViewById(R.id.ver_number);
        // Once the lock is released, the version reply and the download move the header to 3.0.
        waitFor(() -> version.getText().toString().equals("Ver : 3.0"));
        assertEquals("North Depot", ((TextView) nav.getHeaderView(0).findViewById(R.id.siteName)).getText().toString());
        assertEquals("anna@company.example", ((TextView) nav.getHeaderView(0).findViewById(R.id.accountName)).getText().toString());
        // Seven entries once the server's menu has replaced the stored one.
        assertEquals(7, drawer(screen).size());
        // The download writes index.html into the files directory, and the page is reloaded from
        // there.
        assertTrue(new File(app().getFilesDir(), "index.html").exists());
        assertEquals("file://" + app().getFilesDir().getAbsolutePath() + "/index.html#/dashboard", shadowOf(page(screen)).getLastLoadedUrl());
        // The request with RequestID 165, which carries the new version in the settings tests,
        // follows the download. The Firebase token is also registered for the user.
        waitFor(() -> server.received.stream().anyMatch(r -> "165".equals(r.get("RequestID"))));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens.get("anna@company.example"));
        // User rights arrive in the background, so the test waits before reading one.
        waitFor(() -> TallySession.getUserRights(app()) != null);
        assertTrue(TallySession.getUserRights(app()).contains("orders"));
    }

    @Test
    public void firstLoginWithCurrentContentSendsVersionAlone() throws Exception {
        // With content already at 3.0, first login sends the 165 request alone, with no 801
        // request, and then clears the first-login flag.
        AppUtils.setContentVersionTag(app(), "3.0");
        open(new Intent());

        waitFor(() -> !AppUtils.getIsFirstLogin(app()));
        waitFor(() -> server.received.stream().anyMatch(r -> "165".equals(r.get("RequestID"))));
        assertFalse(server.received.stream().anyMatch(r -> "801".equals(r.get("RequestID"))));
    }

    @Test
    public void failedVersionCheckOrDownloadLeavesTheContentAsItIs() throws Exception {
        // Every request gets an HTML error page. After at least four requests have been answered,
        // no progress dialog may be showing.
        withServerAnswering("<html>Service Unavailable</html>", () -> {
            Robolectric.buildActivity(MainActivity.class).setup();
            waitFor(() -> served.size() >= 4);
            waitFor(() -> true);
            assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(dialog -> dialog instanceof ProgressDialog));
        });

        // The second half logs in again with current content and runs a download against a session
        // the server no longer knows.
        loginAtNorthDepot();
        AppUtils.setContentVersionTag(app(), "3.0");
        MainActivity screen = open(new Intent());
        TallySession.setSession(app(), "ended", "anna@company.example");
        // DownloadWebPageAsync is an inner class, so it is created through the screen instance.
        // get waits up to ten seconds for its false result.
        MainActivity.DownloadWebPageAsync update = screen.new DownloadWebPageAsync(screen, "4.0");
        update.execute();
        assertFalse(update.get(10, TimeUnit.SECONDS));
        waitFor(() -> true);
        // After the failed download the stored tag equals AppUtils.CONTENT_VERSION.
        assertEquals(AppUtils.CONTENT_VERSION, AppUtils.getContentVersionTag(app()));
    }

    @Test
    public void drawerEntriesOpenTheirScreensAndPages() throws Exception {
        MainActivity screen = open(new Intent());

        // Notifications and Settings open their own screens. Feedback opens a chooser that wraps a
        // mail intent with a fixed subject.
        screen.onNavigationItemSelected(entry(screen, "Notifications"));
        started(NotificationActivity.class);
        screen.onNavigationItemSelected(entry(screen, "Settings"));
        started(SettingsActivity.class);
        screen.onNavigationItemSelected(entry(screen, "Feedback"));
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("TSS Feedback/Issues", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_SUBJECT));

        // Orders loads in the local page, and afterwards the drawer gains Open Orders.
        screen.onNavigationItemSelected(entry(screen, "Orders"));
        assertTrue(shadowOf(page(screen)).getLastLoadedUrl().endsWith("index.html#/ordermanagement;"));
        waitFor(() -> drawer(screen).contains("Open Orders"));

        // Reports swaps in WebViewFragment with a remote page; the swap is waited for as it does
        // not happen at once.
        screen.onNavigationItemSelected(entry(screen, "Reports"));
        waitFor(() -> screen.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        assertEquals("https://reports.company.example/", shadowOf(page(screen)).getLastLoadedUrl());
    }

    @Test
    public void logoutEndsSessionClearsStoresAndOpensLogin() throws Exception {
        // A notification is stored first so that logout can be seen to empty the notification
        // table.
        MyFirebaseMessagingServiceTest.deliver("show_notification", "true", "title", "New order");
        MainActivity screen = open(new Intent());

        screen.onNavigationItemSelected(entry(screen, "Logout"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Confirming the dialog opens login and clears the session, site id and stored
        // notifications. The 114 request still carries the old session id.
        started(LoginActivity.class);
        assertNull(TallySession.getSessionId(app()));
        assertNull(AppUtils.getSiteId(app()));
        assertEquals(0, count(NotificationEntry.buildNotificationUri(), null));
        waitFor(() -> server.received.stream().anyMatch(r -> "114".equals(r.get("RequestID"))
                && mSession.equals(r.get("SessionID"))));
    }

    @Test
    public void aScreenRestartedAfterTheSessionEndedOpensLogin() throws Exception {
        // A screen recreated after the session was cleared goes to login instead of showing the
        // main page.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        TallySession.clearSession(app());
        controller.recreate();
        started(LoginActivity.class);
    }

    @Test
    public void deepLinksOpenLocalOrRemotePage() throws Exception {
        // A local navCode and tab form the route #/leadmanagement;lead=7 under the files
        // directory; the URL is waited for since it is loaded after start-up work finishes.
        MainActivity local = open(new Intent().putExtra("navCode", "/leadmanagement").putExtra("tab", "lead=7"));
        waitFor(() -> ("file://" + app().getFilesDir().getAbsolutePath() + "/index.html#/leadmanagement;lead=7").equals(shadowOf(page(local)).getLastLoadedUrl()));

        // With type 3, the navCode is taken as a full URL and opened in WebViewFragment instead of
        // the local page.
        MainActivity remote = open(new Intent().putExtra("navCode", "https://reports.company.example/leads").putExtra("type", 3));
        assertTrue(remote.getSupportFragmentManager().findFragmentById(R.id.container) instanceof WebViewFragment);
        assertEquals("https://reports.company.example/leads", shadowOf(page(remote)).getLastLoadedUrl());
    }

    @Test
    public void backTwiceLeaves() throws Exception {
        MainActivity screen = open(new Intent());

        // The first back only shows the toast; the second finishes the screen.
        screen.onBackPressed();
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
    }
}
