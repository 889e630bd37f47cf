package com.mivalio.cordova.tss;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.mivalio.commonutils.TallySession;
import com.mivalio.commonutils.TallyUtils;

import org.json.JSONObject;

import java.io.File;

public class LocalWebViewFragment extends Fragment implements MainActivity.DataFromActivityToFragment {
    /**
     * Argument keys under which newInstance stores the tab and nav code for onCreate to read back.
     */
    private static final String ARG_TAB = "param1";
    private static final String ARG_NAV_CODE = "param2";

    private String mTab;
    private String mNavCode;

    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult matches on it.
     */
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private View mFragmentView;
    private OnFragmentInteractionListener mListener;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ProgressBar progressBar;
    private WebView mWebView;
    /**
     * File URL of index.html in the internal files directory, set each time a load URL is built,
     * even when the asset copy is used instead; reload uses it to move onto the local copy.
     */
    private String indexURL;
    /**
     * True when the last built URL fell back to the asset because the local copy was missing;
     * reload clears it after switching once.
     */
    private boolean isRefresh=false;
    /**
     * When true, the next onPageFinished wipes the WebView history and resets this flag, so the
     * page loaded right after a navigation becomes the root for the back key. It starts true so
     * the first load also clears.
     */
    private boolean clearHistory=true;

    public LocalWebViewFragment() {
        // Required empty public constructor
    }

    /**
     * Arguments are used instead of constructor parameters because the system recreates fragments
     * through the empty constructor and restores only the argument bundle.
     */
    public static LocalWebViewFragment newInstance(String tab, String navCode) {
        LocalWebViewFragment fragment = new LocalWebViewFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TAB, tab);
        args.putString(ARG_NAV_CODE, navCode);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Called by the host activity to navigate the existing WebView; nothing happens when navCode
     * is null. It needs onCreateView to have run, because mWebView and getContext are used
     * directly.
     */
    @Override
    public void sendData(String tab, String navCode) {
        if(navCode!=null){
            String baseURL = "file://" + getContext().getFilesDir().getAbsolutePath() + "/index.html";
            indexURL = baseURL;
            File localwww=new File(getContext().getFilesDir().getAbsolutePath() + "/index.html");
            // Without a downloaded index.html the asset copy is loaded and isRefresh is set, so a
            // later reload can switch to the local copy once it exists.
            if(!localwww.exists()){
                isRefresh=true;
                baseURL = "file:///android_asset/index.html";
            }
            String url;
            System.out.println("NavCode = " + navCode);
            if(navCode.indexOf("http://") != -1 || navCode.indexOf("https://") != -1)
                url = navCode;
            else{
                if (navCode != null && !navCode.equals(""))
                    url = baseURL + "#" +  navCode + ";" + tab;
                else
                    url = baseURL + "#/" + AppUtils.getDashboardURL(getContext());
            }
            mWebView.loadUrl(url);
            // Makes the page from this navigation the new root of the back history once it
            // finishes loading.
            clearHistory=true;
            // Cookies are rewritten on every navigation so the page sees the current session
            // values.
            setCookie();
        }
    }

    public void reload(){
        String asset = "file:///android_asset/index.html";
        String url = mWebView.getUrl();
        if(isRefresh && url != null && url.startsWith(asset)){
            isRefresh=false;
            mWebView.loadUrl(indexURL + url.substring(asset.length()));
        }
        else
            mWebView.reload();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // mTab and mNavCode stay null when no arguments were set; onCreateView handles a null nav
        // code.
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mTab = getArguments().getString(ARG_TAB);
            mNavCode = getArguments().getString(ARG_NAV_CODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        System.out.println("*******************");
        mFragmentView = inflater.inflate(R.layout.fragment_web_view_swipe, container, false);
        mSwipeRefreshLayout = mFragmentView.findViewById(R.id.swiperefresh);
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // The spinner is stopped at once and the page reloaded; onPageFinished
                        // calls setEnabled(false) on this layout after each load.
                        mSwipeRefreshLayout.setRefreshing(false);
                        mWebView.reload();
                    }
                }
        );
        progressBar = mFragmentView.findViewById(R.id.progressBar);
        mWebView = mFragmentView.findViewById(R.id.main_webview);
        String url;
        String baseURL = "file://" + getContext().getFilesDir().getAbsolutePath() + "/index.html";
        indexURL = baseURL;
        File localwww=new File(getContext().getFilesDir().getAbsolutePath() + "/index.html");
        if(!localwww.exists()){
            isRefresh=true;
            baseURL = "file:///android_asset/index.html";
        }
        System.out.println("NavCode = " + mNavCode);
        // Same URL choice as in sendData, with an extra null check since the arguments may be
        // absent.
        if(mNavCode != null && (mNavCode.indexOf("http://") != -1 || mNavCode.indexOf("https://") != -1))
            url = mNavCode;
        else{
            if (mNavCode != null && !mNavCode.equals(""))
                url = baseURL + "#" + mNavCode + ";" + mTab;
            else
                url = baseURL + "#/" + AppUtils.getDashboardURL(getContext());
        }
        System.out.println(url);
        mWebView.loadUrl(url);
        JavaScriptInterface jsi = new JavaScriptInterface(getActivity());
        // Page scripts reach JavaScriptInterface through the global name "JSInterface".
        mWebView.addJavascriptInterface(jsi, "JSInterface");
        WebSettings settings = mWebView.getSettings();
        // Remote debugging of web contents is switched on only when the login email starts with
        // "dummytp"; String.valueOf turns a null email into the text "null", so startsWith cannot
        // throw.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && String.valueOf(TallySession.getLoginUserEmail(getContext())).startsWith("dummytp")) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
        mWebView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event)
            {
                // Returning false lets every key other than back reach the WebView as usual.
                if(keyCode != KeyEvent.KEYCODE_BACK)
                    return false;
                // Only the key release acts; the press falls through to return true, which
                // consumes it so the activity does not also handle the back press.
                if(event.getAction() == KeyEvent.ACTION_UP){
                    System.out.println(mWebView.getUrl());
                    // Order matters: first step back in page history; with no history and not on
                    // the dashboard, reset to the dashboard; only on the dashboard with no history
                    // does the press reach the activity.
                    if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebView.canGoBack()) {
                        mWebView.goBack();
                        return true;
                    }
                    else if(mWebView.getUrl().indexOf("dashboard") == -1 && !mWebView.canGoBack()){
                        // The dashboard load becomes the new history root, so the next back press
                        // on it leaves the fragment.
                        clearHistory=true;
                        mWebView.clearHistory();
                        // Rebuilds the base URL with the same asset fallback as sendData, but
                        // without touching indexURL or isRefresh.
                        String dashboardBase = "file://" + getContext().getFilesDir().getAbsolutePath() + "/index.html";
                        if(!new File(getContext().getFilesDir().getAbsolutePath() + "/index.html").exists())
                            dashboardBase = "file:///android_asset/index.html";
                        mWebView.loadUrl(dashboardBase + "#/" + AppUtils.getDashboardURL(getContext()));
                        return true;
                    }
                    // Reached on the dashboard with no history, so the activity handles the back
                    // press.
                    if(!mWebView.canGoBack())
                        getActivity().onBackPressed();
                    return false;
                }
                return true;
            }
        });
        mWebView.setWebChromeClient(new GeoWebChromeClient());
        mWebView.setWebViewClient(new WebViewClient() {
            private ProgressDialog pd;
            @Override
            public void onReceivedHttpError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                errorResponse.getStatusCode();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // With no network every in-page navigation, including mailto, tel and sms links,
                // is swallowed, because returning true stops the WebView from loading it.
                if(!TallyUtils.isNetworkConnected(getContext())){
                    return true;
                }
                if(url.startsWith("mailto:")){
                    // opening email
                    MailTo mm=MailTo.parse(url);
                    Intent i = new Intent(Intent.ACTION_SEND);
                    i.putExtra(Intent.EXTRA_EMAIL, new String[]{mm.getTo()});
                    i.putExtra(Intent.EXTRA_TEXT, mm.getBody());
                    i.putExtra(Intent.EXTRA_SUBJECT, mm.getSubject());
                    i.putExtra(Intent.EXTRA_CC, new String[]{mm.getCc()});
                    i.setType("message/rfc822");
                    // resolveActivity returns null when no installed app handles the intent; a
                    // toast is shown then, and true is returned either way so the WebView never
                    // tries to load the scheme itself.
                    if (i.resolveActivity(getContext().getPackageManager()) != null) {
                        getContext().startActivity(i);
                        return true;
                    }
                    Toast.makeText(getContext(), "Device doesn't this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }else if(url.startsWith("tel:")){
                    Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                    if (callIntent.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(callIntent);
                        return true;
                    }
                    Toast.makeText(getContext(), "Device doesn't this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }else if(url.startsWith("sms:")){
                    Intent isms = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    if (isms.resolveActivity(getContext().getPackageManager()) != null) {
                        startActivity(isms);
                        return true;
                    }
                    Toast.makeText(getContext(), "Device doesn't this feature", Toast.LENGTH_SHORT).show();
                    return true;
                }else if(url.startsWith("browser://")){
                    url=url.substring(10);
                    Intent inet = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
                    startActivity(inet);
                    return true;
                }
                // Any other URL, including file and http(s) pages, loads inside the WebView.
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                System.out.println("Page Started.....");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                try{
                    // getContext is null once the fragment is detached, and the
                    // IllegalStateException caught below covers resource access while not
                    // attached.
                    if( getContext() != null && !AppUtils.isNetworkConnected(getContext())){
                        TallyUtils.showAlert(getContext(), getResources().getString(R.string.no_network));
                    }
                }catch (IllegalStateException e){
                }
                // Wipes history once after a navigation set the flag, so back cannot return to
                // pages from before it.
                if(clearHistory) {
                    clearHistory=false;
                    mWebView.clearHistory();
                }
                // Pull-to-refresh is turned off after every finished load.
                mSwipeRefreshLayout.setEnabled(false);
                if(pd!=null && pd.isShowing()){
                    pd.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final String errorMessage = error.getErrorCode() + " : " + error.getDescription().toString();
                }
            }
        });
        settings.setGeolocationEnabled(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        setCookie();
        System.out.println("*******************");
        return mFragmentView;
    }

    private void setCookie() {
        System.out.println("UserType" + AppUtils.getUserType(getContext()));
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);
        cookieManager.acceptThirdPartyCookies(mWebView);
        cookieManager.removeAllCookies(null);
        cookieManager.setAcceptThirdPartyCookies(mWebView, true);
        cookieManager.setCookie("/", "ti_sessid=" + TallySession.getSessionId(getContext()), new ValueCallback<Boolean>() {
            @Override
            public void onReceiveValue(Boolean value) {
                if (value) {
                    CookieManager.getInstance().setCookie("/", "ti_login_name=" + TallySession.getLoginUserEmail(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_site_id=" + AppUtils.getSiteId(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_site_name=" + AppUtils.getSiteName(getContext()));
                    // The site role cookie takes the user role type when the vendor flag equals 1,
                    // and the site role otherwise; the same rule repeats in both fallbacks.
                    if(AppUtils.getVendorFlag(getContext()) == 1)
                        CookieManager.getInstance().setCookie("/", "ti_site_role=" + AppUtils.getUserRoleType(getContext()));
                    else
                        CookieManager.getInstance().setCookie("/", "ti_site_role=" + AppUtils.getSiteRole(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_user_type=" + AppUtils.getUserType(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_order_type=" + AppUtils.getOrderType(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_user_rights=" + TallySession.getUserRights(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_country_id=" + AppUtils.getCountry(getContext()));
                    CookieManager.getInstance().setCookie("/", "ti_version_number=" + AppUtils.getContentVersionTag(getContext()));

                }
                else {
                    CookieManager.getInstance().setCookie("file://", "ti_sessid=" + TallySession.getSessionId(getContext()), new ValueCallback<Boolean>() {
                        @Override
                        public void onReceiveValue(Boolean value) {
                            if (value) {
                                CookieManager.getInstance().setCookie("file://", "ti_login_name=" + TallySession.getLoginUserEmail(getContext()));
                                CookieManager.getInstance().setCookie("file://", "ti_site_id=" + AppUtils.getSiteId(getContext()));
                                CookieManager.getInstance().setCookie("file://", "ti_site_name=" + AppUtils.getSiteName(getContext()));
                                if (AppUtils.getVendorFlag(getContext()) == 1)
                                    CookieManager.getInstance().setCookie("file://", "ti_site_role=" + AppUtils.getUserRoleType(getContext()));
                                else
                                    CookieManager.getInstance().setCookie("file://", "ti_site_role=" + AppUtils.getSiteRole(getContext()));

                                CookieManager.getInstance().setCookie("file://", "ti_user_type=" + AppUtils.getUserType(getContext()));
                                CookieManager.getInstance().setCookie("file://", "ti_order_type=" + AppUtils.getOrderType(getContext()));
                                CookieManager.getInstance().setCookie("file://", "ti_user_rights=" + TallySession.getUserRights(getContext()));
                                CookieManager.getInstance().setCookie("file://", "ti_country_id=" + AppUtils.getCountry(getContext()));
                                CookieManager.getInstance().setCookie("file://", "ti_version_number=" + AppUtils.getContentVersionTag(getContext()));

                            } else {
                                // This last fallback needs the loaded page to define a global
                                // SetCookie(name, value); each value passes through jsString so
                                // quotes inside it cannot end the script literal.
                                mWebView.evaluateJavascript("SetCookie('ti_sessid'," + jsString(TallySession.getSessionId(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_login_name'," + jsString(TallySession.getLoginUserEmail(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_site_id'," + jsString(AppUtils.getSiteId(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_site_name'," + jsString(AppUtils.getSiteName(getContext())) + ");", null);
                                if (AppUtils.getVendorFlag(getContext()) == 1)
                                    mWebView.evaluateJavascript("SetCookie('ti_site_role'," + jsString(AppUtils.getUserRoleType(getContext())) + ");", null);
                                else
                                    mWebView.evaluateJavascript("SetCookie('ti_site_role'," + jsString(AppUtils.getSiteRole(getContext())) + ");", null);

                                mWebView.evaluateJavascript("SetCookie('ti_user_type'," + jsString(AppUtils.getUserType(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_order_type'," + jsString(AppUtils.getOrderType(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_user_rights'," + jsString(TallySession.getUserRights(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_country_id'," + jsString(AppUtils.getCountry(getContext())) + ");", null);
                                mWebView.evaluateJavascript("SetCookie('ti_version_number'," + jsString(AppUtils.getContentVersionTag(getContext())) + ");", null);
                            }
                        }
                    });
                }
            }
        });
        // Writes the cookie store to persistent storage.
        cookieManager.flush();
    }

    // Quotes a value as a JavaScript string literal so it cannot break out of the script
    private static String jsString(Object value) {
        // String.valueOf turns null into "null" before quoting; JSONObject.quote then wraps the
        // text in double quotes and escapes quotes and backslashes, so a"b becomes "a\"b".
        return JSONObject.quote(String.valueOf(value));
    }

    public void onButtonPressed(Uri uri) {
        // Does nothing while mListener is null, the value onDetach sets.
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Plain reload; unlike reload() it never moves from the asset copy to the local copy.
     */
    public void ReloadWeb() {
        mWebView.reload();
    }

    /**
     * Callback for the host to receive a Uri from onButtonPressed.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    /**
     * Grants geolocation prompts from the page and reports page script errors to Crashlytics.
     */
    public class GeoWebChromeClient extends WebChromeClient {
        private ProgressDialog pd;

        public GeoWebChromeClient() {
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            // callback.invoke runs right away with allow true and retain false, whatever
            // checkLocationPermission returns, so the grant is not remembered and the prompt
            // recurs on the next request.
            checkLocationPermission();
            callback.invoke(origin, true, false);
        }

        @Override
        public boolean onConsoleMessage(ConsoleMessage cm) {
            // Only ERROR-level console messages are wrapped in an Exception carrying message, line
            // and source and sent to Crashlytics; every message still goes to the default handler.
            if (cm.messageLevel().name().equals("ERROR")) {
                String errormessage = cm.message() +" -- From line " + cm.lineNumber() + " of " + cm.sourceId();
                Exception e = new Exception(errormessage);
                Crashlytics.logException(e);
                System.out.println("Message ="+errormessage);
            }
            return super.onConsoleMessage(cm);
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
        }
    }
    // -------------------------- Check Permissions ------------------------- //

    public boolean checkLocationPermission() {
        // Returns true when fine location is already granted; otherwise starts the system request
        // with MY_PERMISSIONS_REQUEST_LOCATION and returns false.
        if (ContextCompat.checkSelfPermission(getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.requestPermissions(getActivity(),
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
            return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_LOCATION:
            {
                // grantResults can be empty when the request is interrupted, hence the length
                // check before reading the first entry.
                if(grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED){
                    if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    }
                }else{
                    if (ContextCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                            == PackageManager.PERMISSION_GRANTED) {
                    }
                }
            }
        }
    }

}
