/*
 * Each test signs in, sets the content version to "3.0" and opens MainActivity through
 * MainActivityTest.open. It then takes the bridge object that the page's WebView registered, and
 * calls its methods directly. The tests check the drawer, the screens and links the bridge opens,
 * and sharing. They also contrast login with Logout and check the logs, the network check and the
 * device details.
 */
package com.mivalio.cordova.tss;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;

import com.mivalio.commonutils.TallySession;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import static com.mivalio.cordova.tss.MainActivityTest.open;
import static com.mivalio.cordova.tss.MainActivityTest.page;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Calls the bridge as the local page does, through the "JSInterface" object the page sees. */
public class JavaScriptInterfaceTest extends AppTestBase {

    private MainActivity mScreen;
    private JavaScriptInterface mBridge;

    @Before
    public void openMainScreen() throws Exception {
        loginAtNorthDepot();
        AppUtils.setContentVersionTag(app(), "3.0");
        mScreen = open(new Intent());
        // The same object the page sees, fetched from the WebView's registered interfaces.
        mBridge = (JavaScriptInterface) shadowOf(page(mScreen)).getJavascriptInterface("JSInterface");
    }

    @Test
    public void pageOpensMenuScreensShareAndLinks() throws Exception {
        mBridge.showMenu();
        DrawerLayout drawer = mScreen.findViewById(R.id.drawer_layout);
        // The drawer slides in as frames are drawn; each computeScroll stands for one frame.
        waitFor(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START);
        });

        mBridge.OpenNotification();
        started(NotificationActivity.class);
        mBridge.OpenSettings();
        started(SettingsActivity.class);

        mBridge.share("Stock is low");
        // Sharing goes through a chooser, so the actual share intent sits in its EXTRA_INTENT.
        Intent share = shadowOf(app()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Stock is low", share.getStringExtra(Intent.EXTRA_TEXT));
        // The recipient is the signed-in user name.
        assertEquals("anna@company.example", share.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // Type 3 opens the link in an outside browser; type 1 below opens it in WebViewActivity
        // with the URL and title as extras.
        mBridge.openWebviewAction(3, "https://www.company.example/terms", "Terms");
        Intent browser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://www.company.example/terms", browser.getDataString());
        mBridge.openWebviewAction(1, "https://www.company.example/terms", "Terms");
        Intent inApp = started(WebViewActivity.class);
        assertEquals("https://www.company.example/terms", inApp.getStringExtra("navCode"));
        assertEquals("Terms", inApp.getStringExtra("link_title"));
    }

    @Test
    public void loginClearsBothStoresAndOpensLoginButLogoutOnlyTheSession() throws Exception {
        // Logout clears only the session: the site stays stored and the screen stays open.
        mBridge.Logout();
        assertNull(TallySession.getSessionId(app()));
        assertEquals("201", AppUtils.getSiteId(app()));
        assertFalse(mScreen.isFinishing());

        // login also clears the site, opens LoginActivity and finishes this screen.
        mBridge.login();
        assertNull(AppUtils.getSiteId(app()));
        started(LoginActivity.class);
        assertTrue(mScreen.isFinishing());
    }

    @Test
    public void errorsAndEventsReachTheStandIns() throws Exception {
        mBridge.logJSError("orders.js: x is undefined");
        mBridge.logFirebase("open_orders");
        // The page's error arrives as a throwable's message under the "Crashlytics" tag, and the
        // event at info level under "FirebaseAnalytics".
        assertTrue(ShadowLog.getLogsForTag("Crashlytics").stream()
                .anyMatch(l -> l.throwable.getMessage().equals("orders.js: x is undefined")));
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.type == Log.INFO && l.msg.contains("open_orders")));
    }

    @Test
    public void pageAsksForNetworkAndDevice() throws Exception {
        assertTrue(mBridge.checkNetworkConnection());
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(mBridge.checkNetworkConnection());

        JSONObject device = new JSONObject(mBridge.getDeviceDetails());
        assertEquals("Android", device.getString("os_name"));
        // The reported version is "1.0", not the content version "3.0" set before each test.
        assertEquals("1.0", device.getString("app_version"));
    }
}
