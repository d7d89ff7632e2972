/*
 * Shows a bundled HTML page in a WebView inside a toolbar activity, and decides what happens to
 * link taps, downloads, location prompts and back presses. onCreate attaches a chrome client and a
 * view client, turns on JavaScript, DOM and database storage and zoom, then picks what to show in
 * this order: an asset page named by an intent extra, saved WebView state, or a URL from a string
 * resource. The view client sets and clears the shared loading flag, which the options menu reads
 * to expand or collapse the refresh item. A location prompt that needs the runtime permission is
 * parked in two fields until the rationale dialog or onRequestPermissionsResult answers it. Pause
 * and resume forward to the WebView by method name and stop or start cookie syncing.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Html69602 extends AndromoActivity {

    // WebView module reference
    WebView webView;

    /**
     * Stays -1 until onCreate reads the label resource id, so the lookup runs once per instance.
     */
    int labelResId = -1;

    // Internal variables
    private int pendingRequestCode = -1;

    // Refresh menu item
    MenuItem refreshItem;

    // Module options
    private boolean openExternally = false;

    // State tracking
    private boolean loading = false;
    /**
     * When false, onCreate leaves WebView geolocation off and the chrome client denies every
     * origin's location prompt straight away.
     */
    private boolean geolocationEnabled = false;
    /**
     * Drives built-in zoom, zoom support, overview mode and wide viewport together in onCreate;
     * the on-screen zoom buttons stay hidden either way.
     */
    private boolean zoomSupported = true;

    // Pending geolocation permission request
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    /**
     * Set together with pendingGeoCallback while a permission request is in flight; both are
     * cleared only once onRequestPermissionsResult answers request code 1.
     */
    private String pendingGeoOrigin = null;

    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached for the "material" key.
     */
    private static NavigationHelper parentReachability = new NavigationHelper();

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it on
     * webView. A missing method, an access failure or an exception thrown inside the call is
     * swallowed, and nothing happens while webView is null.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException nsme) {
            } catch (IllegalAccessException iae) {
            } catch (InvocationTargetException ite) {
            }
        }
    }

    /**
     * Expands the refresh item's action view to show that a page is loading, and onPageFinished
     * collapses it again. Does nothing until onCreateOptionsMenu has stored the item.
     */
    protected final void updateRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
        }
    }

    // OVERRIDE ANDROMO GLOBALS
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    @Override
    protected String getActivityTitleForAnalytics() {
        return super.getString(R.string.Html69602_activity_title);
    }
    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.canReachParent(this, "material");
    }

    @Override
    protected void setContentView() {
        // The layout must contain the webView1 WebView and the contentAdLayout LinearLayout,
        // because onCreate looks both up by id.
        setContentView(R.layout.webview_main);
    }

    // INTERNAL CLASSES
    private final class HtmlChromeClient extends WebChromeClient {

        /**
         * Example: an estimate of 3,000,000 bytes grants a quota of 6,000,000. currentQuota and
         * totalUsedQuota are not consulted.
         */
        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
            // Grant twice the estimated size
            quotaUpdater.updateQuota(estimatedSize << 1);
        }

        /**
         * Answers a page's location request in one of three ways. It is denied outright when
         * geolocation is off, allowed at once when the app already holds fine location, and
         * otherwise deferred to the runtime permission flow. The last false argument means the
         * answer is not remembered for the origin.
         */
        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, final GeolocationPermissions.Callback callback) {
            if (!geolocationEnabled) {
                callback.invoke(origin, false, false);
            } else {
                if (ContextCompat.checkSelfPermission(Html69602.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    // Parked so that the dialog handlers or onRequestPermissionsResult can answer
                    // this origin later; a newer prompt overwrites an older one that is still
                    // unanswered.
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // Explain the request first when a rationale should be shown, otherwise request directly
                    if (ActivityCompat.shouldShowRequestPermissionRationale(Html69602.this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        String msg = Html69602.this.getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener permissionDialogHandler = new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request code 1 is the value onRequestPermissionsResult
                                        // matches to answer the parked callback.
                                        ActivityCompat.requestPermissions(Html69602.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Declining the explanation denies the origin without
                                        // asking the system for the permission.
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };
                        DialogInterface.OnCancelListener cancelHandler = new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                // Dismissing the dialog with back or an outside tap also denies,
                                // so the page is not left without an answer.
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Html69602.this).setMessage(msg)
                                .setPositiveButton(android.R.string.ok, permissionDialogHandler)
                                .setNegativeButton(android.R.string.cancel, permissionDialogHandler)
                                .setOnCancelListener(cancelHandler)
                                .create()
                                .show();
                    } else {
                        ActivityCompat.requestPermissions(Html69602.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
                    }
                } else {
                    callback.invoke(origin, true, false);
                }
            }
        }
    }

    // INTERNAL CLASSES
    private final class HtmlViewClient extends WebViewClient {

        /**
         * Holds the last URL this client loaded or handed to another app, so that an about:blank
         * navigation can reload it; it starts empty.
         */
        String lastUrl = "";
        /**
         * Returns false only for the webkit asset folder URL, which lets the WebView load that one
         * itself. Every other path returns true after starting another app, opening the link
         * externally or calling loadUrl here.
         */
        @Override
        public final boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Blank URLs skip the scheme handling
            if (url != null && !url.equals("")) {
                Uri parsedUri = Uri.parse(url);
                String scheme = null;

                if (parsedUri != null) {
                    scheme = parsedUri.getScheme();
                }

                // Internal app URIs are handled first
                if (ExternalLinkHelper.isHandledExternally(url)) {
                    if (ExternalLinkHelper.handleUrl(Html69602.this, url)) {
                        return true;
                    }
                }

                if (scheme != null) {
                    // A tel: link opens the dialer with the number filled in; if no dialer exists,
                    // a toast is shown and the page stays where it is.
                    if (scheme.equals("tel")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            Toast.makeText(getApplicationContext(), R.string.dialer_not_available, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                    } else if (scheme.equals("mailto") || scheme.equals("geo") || scheme.equals("market")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else if (scheme.equals("vnd.youtube")) {
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                            lastUrl = url;
                            return true;
                        } catch (Exception ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    }
                }
            }

            // With openExternally set, non-asset URLs go to the external opener and fall back to
            // loading in the WebView if that fails; asset URLs always load in place.
            if (openExternally) {
                // if we are opening the original URL in an external browser

                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinkHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException ex) {
                            view.loadUrl(url);
                            lastUrl = url;
                            return true;
                        }
                    } else {
                        view.loadUrl(url);
                        lastUrl = url;
                        return true;
                    }
                } catch (Exception ex) {
                    view.loadUrl(url);
                    lastUrl = url;
                    return true;
                }
            } else if (url.equals("file:///android_asset/webkit/")) {
                return false;
            } else if (url.equals("about:blank")) {
                // An about:blank navigation reloads the previous URL instead of showing a blank
                // page.
                view.loadUrl(lastUrl);
                return true;
            }
            view.loadUrl(url);
            lastUrl = url;
            return true;
        }

        @Override
        public final void onLoadResource(WebView view, String url) {
        }

        @Override
        public final void onPageFinished(WebView view, String url) {
            // The flag is cleared before collapsing, so a menu built after this point does not
            // expand the refresh item again; cookies are then pushed to storage.
            loading = false;

            if (refreshItem != null) {
                MenuItemCompat.collapseActionView(refreshItem);
            }

            // sync state
            CookieSyncManager.getInstance().sync();
        }

        @Override
        public final void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Set before expanding, so that onCreateOptionsMenu, if it runs later, also shows the
            // loading state.
            loading = true;
            updateRefreshItem();
        }

        @Override
        public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        }

        @Override
        public final WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }
    }

    // ACTIVITY LIFECYCLE
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (labelResId == -1) {
            labelResId = AnalyticsHelper.getLabelResId(this);
        }

        // Set activity title
        setToolbarTitle(R.string.Html69602_activity_title);

        // Initialize view data
        CookieSyncManager.createInstance(this);

        // Show webview
        webView = (WebView) findViewById(R.id.webView1);

        webView.setWebChromeClient(new HtmlChromeClient());

        // Geolocation in the WebView is switched on only when the module flag allows it, which
        // matches the chrome client's prompt handling.
        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }

        webView.setWebViewClient(new HtmlViewClient());

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // Extra settings
        webView.getSettings().setDatabaseEnabled(true);
        // Web databases are stored under the app's private data directory, built from its package
        // name.
        webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
        webView.getSettings().setDomStorageEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // From Lollipop on, HTTP content inside HTTPS pages loads in compatibility mode, and
            // third-party cookies are accepted for this WebView.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        }

        webView.getSettings().setBuiltInZoomControls(zoomSupported);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomSupported);
        webView.getSettings().setLoadWithOverviewMode(zoomSupported);
        webView.getSettings().setUseWideViewPort(zoomSupported);

        // Set up download listener
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {

                // A download goes to any app that can view that URL with its MIME type; if none
                // exists, the URL goes to the external opener instead.
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setDataAndType(Uri.parse(url), mimetype);

                    startActivity(i);
                } catch (ActivityNotFoundException activityNotFoundException) {
                    ExternalLinkHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String htmlPage = "";

        // Check intent
        Intent intent = this.getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is missing, and the check below treats
            // that the same as an empty value.
            htmlPage = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.NAVIGATION_PAGE");
        }

        if (htmlPage != null && !htmlPage.equals("")) {
            String fullPath = "file:///android_asset/Html69602" + htmlPage;
            webView.loadUrl(fullPath);
        } else if (savedInstanceState != null) {
            // Check data

            webView.restoreState(savedInstanceState);
        } else {
            // On a fresh start with no page extra, the start URL comes from a string resource.
            webView.loadUrl(super.getString(R.string.Html69602_webview_content));
        }

        // Banner ad
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        // The banner is placed in the content ad slot taken from the layout.
        AdManager.loadBanner(this, layout, AdSettings.AdPlacement.CONTENT);
    }

    // OPTIONS MENU
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.webview_options_menu, menu);

        // The item is kept so the page callbacks can expand or collapse it; if a page is already
        // loading when the menu is built, the loading state shows at once.
        refreshItem = menu.findItem(R.id.refresh);
        if (loading) {
            updateRefreshItem();
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean res = false;

        // Back steps through the WebView history first and leaves the activity only when there is
        // no earlier page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            webView.goBack();
            res = true;
        } else {
            res = super.onKeyDown(keyCode, event);
        }

        return res;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // Refresh reloads the current page; the page callbacks then drive the refresh
                // item's loading state.
                if (webView != null) {
                    webView.reload();
                }
                res = true;
                break;
            default:
                res = super.onOptionsItemSelected(item);
                break;
        }

        return res;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through its method name and then stops cookie syncing; onResume
        // reverses both steps in the same order.
        invokeWebViewMethod("onPause");

        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // Answers only when a location prompt is parked. The parked pair is cleared
                // afterwards, so a second result cannot answer the same prompt again.
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    boolean allowed = false;

                    if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        allowed = true;
                    }

                    // The origin is allowed only if the first result is granted; an empty
                    // grantResults, as from an interrupted request, counts as denied.
                    pendingGeoCallback.invoke(pendingGeoOrigin, allowed, false);

                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
            }
            // Without a pending request, fall through to the default handling

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        CookieSyncManager.getInstance().startSync();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The WebView history is saved into the bundle so onCreate can restore it when it gets no
        // page extra.
        super.onSaveInstanceState(outState);
        // Save View State


        webView.saveState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
