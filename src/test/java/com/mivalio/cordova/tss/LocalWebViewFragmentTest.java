/*
 * Tests the web page fragment hosted by the main screen. It checks which page the fragment loads
 * and with which cookies and file-access settings. It checks how mail, phone, message and browser
 * links are handed to other apps, and how the back key and pull-to-refresh behave. Each test
 * starts logged in at North Depot with the content version tag at 3.0, so no download replaces the
 * page during the test. Screens are opened and queried through MainActivityTest's static open,
 * entry and page helpers.
 */
package com.mivalio.cordova.tss;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileWriter;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static com.mivalio.cordova.tss.MainActivityTest.entry;
import static com.mivalio.cordova.tss.MainActivityTest.open;
import static com.mivalio.cordova.tss.MainActivityTest.page;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LocalWebViewFragmentTest extends AppTestBase {

    /**
     * Session id returned by the setup login; the first test expects it back in the ti_sessid
     * cookie.
     */
    private String mSession;

    /** Anna is at North Depot and already has the server's current content, so nothing is downloaded. */
    @Before
    public void loginWithCurrentContent() throws Exception {
        mSession = loginAtNorthDepot();
        AppUtils.setContentVersionTag(app(), "3.0");
    }

    @Test
    public void bundledPageUntilContentIsDownloadedThenTheDownloadedOne() throws Exception {
        MainActivity screen = open(new Intent());
        // No index.html exists in the files directory yet, so the page comes from the bundled
        // android_asset copy at the dashboard route.
        assertEquals("file:///android_asset/index.html#/dashboard", shadowOf(page(screen)).getLastLoadedUrl());
        // Reads back the cookies the fragment stored before loading the page, which carry the
        // session and the chosen site name.
        String cookies = CookieManager.getInstance().getCookie("/");
        assertTrue(cookies, cookies.contains("ti_sessid=" + mSession));
        assertTrue(cookies, cookies.contains("ti_site_name=North Depot"));
        // The page itself is a file URL, yet it may neither read other file URLs nor reach other
        // origins from them.
        assertFalse(page(screen).getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(page(screen).getSettings().getAllowUniversalAccessFromFileURLs());

        // Once an index.html exists in the files directory, the next page load takes that file
        // instead of the bundled one.
        FileWriter index = new FileWriter(new File(app().getFilesDir(), "index.html"));
        index.write("<html></html>");
        index.close();
        screen.onNavigationItemSelected(entry(screen, "Orders"));
        // Orders maps to the navCode /ordermanagement with an empty tab, and the route is navCode,
        // a semicolon, then the tab. For example, /leadmanagement with tab lead=7 gives
        // #/leadmanagement;lead=7, so here the route ends in a bare semicolon.
        assertEquals("file://" + app().getFilesDir().getAbsolutePath() + "/index.html#/ordermanagement;",
                shadowOf(page(screen)).getLastLoadedUrl());
    }

    @Test
    public void vendorStartsAtTheirDashboardRoute() throws Exception {
        // The stored dashboard URL, which a vendor login sets, replaces dashboard in the start
        // route.
        AppUtils.setDashboardURL(app(), "vendordashboard");
        MainActivity screen = open(new Intent());
        assertEquals("file:///android_asset/index.html#/vendordashboard", shadowOf(page(screen)).getLastLoadedUrl());
    }

    @Test
    public void aPageWithoutArgumentsOpensTheDashboard() throws Exception {
        MainActivity screen = open(new Intent());
        // A fragment built without arguments and swapped into the container after start-up still
        // falls back to the dashboard route.
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.container, new LocalWebViewFragment()).commitNow();
        assertEquals("file:///android_asset/index.html#/dashboard", shadowOf(page(screen)).getLastLoadedUrl());
    }

    @Test
    public void linksOpenMailDialerMessagesAndBrowser() throws Exception {
        MainActivity screen = open(new Intent());
        WebView webView = page(screen);
        // The client is read from the shadow so its link handling can be called directly, with no
        // real navigation.
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // With activity checks on, starting an intent that no app handles fails, so the mail link
        // meets the no-app case and shows the toast. Checks are then turned off and an app for
        // message/rfc822 sends is registered.
        shadowOf(app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@company.example?subject=Stock"));
        assertEquals("Device doesn't this feature", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        shadowOf(app()).checkActivities(false);
        installAppFor(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        // A mailto link becomes an ACTION_SEND with the address in EXTRA_EMAIL and the subject
        // query parameter in EXTRA_SUBJECT.
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@company.example?subject=Stock"));
        Intent mail = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"desk@company.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Stock", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // Activity checks are off, yet the tel link still shows the toast because no app is
        // registered for it, so the fragment looks for a handler itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:9876543210"));
        assertEquals("Device doesn't this feature", ShadowToast.getTextOfLatestToast());
        installAppFor(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("sms:9876543210")));
        assertTrue(client.shouldOverrideUrlLoading(webView, "sms:9876543210"));
        assertEquals("sms:9876543210", shadowOf(app()).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(webView, "browser://https://www.company.example/catalogue"));
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.company.example/catalogue", browser.getDataString());

        // Returning false for the app's own file URL leaves the WebView to load it.
        assertFalse(client.shouldOverrideUrlLoading(webView, "file:///android_asset/index.html#/orders"));
    }

    @Test
    public void backKeyReturnsToDashboardThenLeavesAndSwipeReloads() throws Exception {
        // Starting on the orders route leaves the back key a page to return from.
        MainActivity screen = open(new Intent().putExtra("navCode", "/ordermanagement").putExtra("tab", ""));
        WebView webView = page(screen);
        // The key listener sits in View's private listener holder, so it is read by reflection and
        // called directly.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");

        // Keys other than back are not consumed, on either press or release.
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertTrue(shadowOf(webView).getLastLoadedUrl().endsWith("index.html#/ordermanagement;"));
        // Only the release of back is sent. Away from the dashboard it loads the bundled dashboard
        // route; on the dashboard it asks for a second press to exit.
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("file:///android_asset/index.html#/dashboard", shadowOf(webView).getLastLoadedUrl());
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("Please click BACK again to exit", ShadowToast.getTextOfLatestToast());

        SwipeRefreshLayout swipe = screen.findViewById(R.id.swiperefresh);
        // The swipe listener is read by reflection and fired directly, and it must cause exactly
        // one WebView reload.
        int reloads = shadowOf(webView).getReloadInvocations();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        assertEquals(reloads + 1, shadowOf(webView).getReloadInvocations());
    }
}
