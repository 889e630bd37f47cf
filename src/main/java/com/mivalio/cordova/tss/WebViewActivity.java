package com.mivalio.cordova.tss;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;

public class WebViewActivity extends AppCompatActivity {

    /*  Instance Variables */
    ProgressDialog mDialog;
    WebView mWebView;
    /**
     * Set in onCreate and used by the anonymous clients to build dialogs and toasts.
     */
    Context mContext;

    @SuppressLint({"SetJavaScriptEnabled", "InvalidWakeLockTag", "WrongConstant"})
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        /************* if new window is required **/
        String url = "http://www.portal.example";
        Intent incomingIntent = getIntent();
        
        // When "navCode" is present, it replaces the default URL and "link_title" becomes the
        // title; any exception here is swallowed, which keeps whatever was assigned before it.
        if (incomingIntent.hasExtra("navCode")) {
            try {
                url = incomingIntent.getStringExtra("navCode");
                setTitle(incomingIntent.getStringExtra("link_title"));
            } catch (Exception exception){
            }
        }

        setContentView(R.layout.activity_web_view);

        mWebView = findViewById(R.id.main_webview);
        mContext = this;
        mWebView.loadUrl(url);

        JavaScriptInterface jsInterface = new JavaScriptInterface(this);

        // Page scripts reach the interface object through the global name "JSInterface".
        mWebView.addJavascriptInterface(jsInterface, "JSInterface");

        WebSettings settings = mWebView.getSettings();
        

        // String.valueOf turns a null email into "null", so startsWith cannot throw; remote
        // debugging turns on only on API 19 or later and only for emails starting with "dummytp".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && String.valueOf(TallySession.getLoginUserEmail(this)).startsWith("dummytp")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        /* we added the web chrome to get update about the progress of loading pages. */
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {

                // onProgressChanged fires many times per load, so a new dialog is built only when
                // none is showing.
                if (mDialog != null && mDialog.isShowing()) {

                } else {
                    mDialog = new ProgressDialog(mContext);
                    // This is the activity's window progress, whose range is 0 to 10000, so the
                    // 0–100 page progress is scaled: 45 becomes 4500.
                    setProgress(progress * 100); //Make the bar disappear after URL is loaded

                    mDialog.setCancelable(false);
                    mDialog.setCanceledOnTouchOutside(false);
                    mDialog.setMessage("Please Wait ...");
                    mDialog.show();
                }

                // At 100 the dialog is dismissed. If the first callback already reports 100, the
                // dialog is created above and closed here in the same call.
                if(progress == 100) {
                    if(mDialog != null && mDialog.isShowing()) {
                        try {
                            mDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });

             // Interface to cope with back click for webView Navigation
        mWebView.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Returning false for other keys lets the WebView handle them as usual.
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    return false;
                }
                // The back key's DOWN event is consumed, so the navigation below runs once, on the
                // UP event.
                if (event.getAction() != KeyEvent.ACTION_UP) {
                    return true;
                }

                if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
                    mWebView.goBack();
                    return true;
                }

                // With no history left, the activity's own back handling takes over.
                if (!mWebView.canGoBack()) {
                    onBackPressed();
                }

                return false;
            }
        });

        mWebView.setWebViewClient(new WebViewClient() {

            private ProgressDialog pd = null;
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, String urlNewString) {
                // Returning true cancels the navigation while offline, so the current page stays
                // on screen.
                if (!TallyUtils.isNetworkConnected(mContext)) {
                    return true;
                }

                if (urlNewString.startsWith("mailto:")) {
                    // The mailto link is split into recipient, body, subject and cc, and the
                    // message/rfc822 type narrows the chooser to email apps.
                    MailTo mailTo = MailTo.parse(urlNewString);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mailTo.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT, mailTo.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mailTo.getSubject());
                    i.putExtra(Intent.EXTRA_CC, new String[]{mailTo.getCc()});
                    i.setType("message/rfc822");
                    // Checking resolveActivity first avoids starting an intent that no installed
                    // app can handle; a toast is shown instead.
                    if (i.resolveActivity(getPackageManager()) != null) {
                        startActivity(i);
                    } else {
                        Toast.makeText(mContext, "Device doesn't this feature", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                } else
                if (urlNewString.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(urlNewString));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(mContext, "Device doesn't this feature", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                else
                if (urlNewString.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlNewString));
                    if (intent.resolveActivity(getPackageManager()) != null) {
                        startActivity(intent);
                    } else {
                        Toast.makeText(mContext, "Device doesn't this feature", Toast.LENGTH_SHORT).show();
                    }
                    return true;
                }
                else
                if(urlNewString.startsWith("browser://")) {
                    String strURL = urlNewString.substring(10);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"+strURL));
                    startActivity(intent);

                    return true;
                }

                // False lets the WebView load any other URL itself.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                if(pd != null && pd.isShowing()) {
                    pd.dismiss();
                }
            }

            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)  {
                // Error codes and descriptions exist only from API 23, so on older devices the
                // error is not logged; each one is reported to Crashlytics as an exception with
                // the message "code : description".
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String strMessage = String.valueOf(error.getErrorCode()) + " : " + error.getDescription().toString();
                    Crashlytics.logException(new Exception(strMessage));
                    System.out.println("Message ="+strMessage);
                }
            }
        });

        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        // File access is enabled for the WebView, but scripts on file URLs cannot read other files
        // or reach any other origin.
        settings.setAllowUniversalAccessFromFileURLs(false);
        setCookie(url);
    }

    @Override
    protected void onDestroy() {
        // Dismissing the dialog before the activity is destroyed prevents a leaked window.
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    private void setCookie(String url) {
    	System.out.println("UserType"+AppUtils.getUserType(this));
        // createInstance must be called before CookieSyncManager.getInstance().sync() at the end
        // of this method.
        CookieSyncManager.createInstance(mWebView.getContext());
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        // Clears existing session cookies before the fresh ones are set.
        cookieManager.removeSessionCookie();
        // Each call adds one name=value cookie for the loaded URL; a null value is concatenated as
        // the text "null".
        cookieManager.setCookie(url, "ti_sessid=" + TallySession.getSessionId(this));
        cookieManager.setCookie(url, "ti_login_name=" + TallySession.getLoginUserEmail(this));
        cookieManager.setCookie(url, "ti_site_id=" + AppUtils.getSiteId(this));
        cookieManager.setCookie(url, "ti_site_name=" + AppUtils.getSiteName(this));
        cookieManager.setCookie(url, "ti_site_role=" + AppUtils.getSiteRole(this));
        cookieManager.setCookie(url, "ti_user_type=" + AppUtils.getUserType(this));
        cookieManager.setCookie(url, "ti_order_type=" + AppUtils.getOrderType(this));
        cookieManager.setCookie(url, "ti_user_rights=" +TallySession.getUserRights(this));
        CookieSyncManager.getInstance().sync();
    }
}
