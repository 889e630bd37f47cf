package com.mivalio.cordova.tss;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WebViewActivityTest extends AppTestBase {

    @Test
    public void showsTheLinkWithItsTitleCookiesAndLinks() throws Exception {
        String session = login("anna@company.example", "anna123");
        AppUtils.setSiteId(app(), "201");
        WebViewActivity screen = Robolectric.buildActivity(WebViewActivity.class, new Intent(app(), WebViewActivity.class)
                .putExtra("navCode", "https://www.company.example/terms").putExtra("link_title", "Terms")).setup().get();

        assertEquals("Terms", screen.getTitle().toString());
        WebView webView = screen.findViewById(R.id.main_webview);
        assertEquals("https://www.company.example/terms", shadowOf(webView).getLastLoadedUrl());
        String cookies = CookieManager.getInstance().getCookie("/");
        assertTrue(cookies, cookies.contains("ti_sessid=" + session) && cookies.contains("ti_site_id=201"));

        WebViewClient client = shadowOf(webView).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(webView, "browser://www.company.example/catalogue"));
        assertEquals("http://www.company.example/catalogue", shadowOf(app()).getNextStartedActivity().getDataString());
        assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:desk@company.example"));
        assertEquals("desk@company.example", shadowOf(app()).getNextStartedActivity().getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertTrue(client.shouldOverrideUrlLoading(webView, "browser://www.company.example/catalogue"));
        assertNull(shadowOf(app()).getNextStartedActivity());
    }
}
