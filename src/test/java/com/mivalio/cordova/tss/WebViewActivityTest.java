/*
 * Opens the web view screen on a link after a login, then checks in turn its title, loaded
 * address, session and site cookies, file-URL settings, how its web view client routes browser:
 * and mailto: links, and how its key listener treats ordinary keys and back.
 */
package com.mivalio.cordova.tss;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestBase {

    @Test
    public void showsTheLinkWithItsTitleCookiesAndLinks() throws Exception {
        // The session id from login and the site id stored before the activity is built must both
        // reach the page, as the ti_sessid and ti_site_id cookies.
        String session = login("anna@company.example", "anna123");
        AppUtils.setSiteId(app(), "201");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
                .putExtra("navCode", "https://www.company.example/terms").putExtra("link_title", "Terms")).setup().get();

        assertEquals("Terms", screen.getTitle().toString());
        WebView webView = screen.findViewById(R.id.main_webview);
        assertEquals("https://www.company.example/terms", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("https://www.company.example/terms");
        assertTrue(cookies, cookies.contains("ti_sessid=" + session) && cookies.contains("ti_site_id=201"));
        assertFalse(webView.getSettings().getAllowFileAccessFromFileURLs());
        assertFalse(webView.getSettings().getAllowUniversalAccessFromFileURLs());

        WebViewClient client = shadowOf(webView).getWebViewClient();
        // True means the web view does not load the link itself; the browser: address is started
        // as an activity whose data is the same address with http:.
        assertTrue(client.shouldOverrideUrlLoading(webView, "browser://www.company.example/catalogue"));
        assertEquals("http://www.company.example/catalogue", shadowOf(app()).getNextStartedActivity().getDataString());
        // From here Robolectric fails to start any activity no installed app resolves, so a
        // mailto: link first gives only the toast; once installAppFor adds a mail app, it starts
        // an intent carrying the address as the first EXTRA_EMAIL entry.
        shadowOf(app()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@company.example"));
        assertEquals("Device doesn't this feature", ShadowToast.getTextOfLatestToast());
        installAppFor(new Intent(Intent.ACTION_SEND).setType("message/rfc822"));
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@company.example"));
        assertEquals("desk@company.example", shadowOf(app()).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        // With no active network the link is still consumed, but no activity starts.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "browser://www.company.example/catalogue"));
        assertNull(shadowOf(app()).getNextStartedActivity());

        // View has no public getter for its key listener, so it is read by reflection from the
        // framework's fields.
        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(webView, "mListenerInfo"), "mOnKeyListener");
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
        assertFalse(keys.onKey(webView, KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
        assertFalse(screen.isFinishing());
        keys.onKey(webView, KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(screen.isFinishing());
    }
}
