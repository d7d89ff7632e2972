/*
 * Hosts a WebView in an activity, configures it for scripts, storage and zoom, and loads either an
 * asset page named by an intent extra, a saved WebView state, or a start URL from a string
 * resource. Link clicks pass through ArchiveWebViewClient, which sends phone, mail, map, store and
 * video schemes to other apps and keeps the rest inside the WebView. The same client's page start
 * and finish callbacks drive a refresh action view in the options menu through the shared
 * loadingInProgress and refreshMenuItem fields. Geolocation prompts from ArchiveChromeClient store
 * their callback and origin in fields, so onRequestPermissionsResult can answer the page once the
 * runtime permission request, under request code 1, comes back.
 */
package com.ValvaTro.Mp3.Rohman.YaRohman.Full;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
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

/**
 * This activity contains a WebView that shows web content archived inside the application package.
 */
public class Html69601 extends AndromoActivity {
  int labelResId = -1; // will be overwritten to something else during onCreate
  WebView webView;

  /**
   * Shared by every instance of this activity, since the field is static.
   */
  private static NavigationHelper parentChecker = new NavigationHelper();

  @Override
  protected String getActivityTypeForAnalytics() {
    return "HTML Archive";
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.canReachParent(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Html69601_activity_title);
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  /** Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The label resource id is looked up only once, while it still holds the -1 sentinel.
    if (labelResId == -1) {
      labelResId = AnalyticsHelper.getLabelResId(this);
    }

    setToolbarTitle(R.string.Html69601_activity_title);    
    
    // Must run before the CookieSyncManager.getInstance calls in onPause, onResume and
    // onPageFinished, which rely on the instance created here.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);

    webView.setWebChromeClient(new ArchiveChromeClient());

    // geolocationEnabled and the other option fields are initialised where they are declared, so
    // their values are already set when onCreate runs.
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }

    webView.setWebViewClient(new ArchiveWebViewClient());

    webView.getSettings().setJavaScriptEnabled (true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);
    webView.getSettings().setDatabaseEnabled(true);
    webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed-content mode and third-party cookie acceptance are only available from API 21, so
    // older devices keep the WebView defaults.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Built-in zoom with the on-screen buttons hidden lets the page be pinch-zoomed without
    // showing zoom controls.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);

    webView.getSettings().setDisplayZoomControls(false);

    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(Uri.parse(url), mimetype);
        try {
          startActivity(i);
        } catch (ActivityNotFoundException ex) {
          ExternalLinkHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    String pageName = "";

    Intent intent = getIntent();

    if (intent != null) {
      pageName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.NAVIGATION_PAGE");
    }

    if (pageName != null && !pageName.equals("")) {
      String assetPage = "file:///android_asset/" + "Html69601" + pageName;
      webView.loadUrl(assetPage);
    } else {
      if (savedInstanceState != null) { 
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Html69601_webview_content));
      }
    }

    LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadBanner(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // The WebView state is what onCreate restores when no page extra is given.
    webView.saveState(outState);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.webview_options_menu, menu);

    // A page load may begin before the menu exists, so the indicator is shown here if a load is
    // still running.
    refreshMenuItem = menu.findItem(R.id.refresh);
    if (loadingInProgress) {
      showLoadingIndicator();
    }

    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          webView.reload();
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it. A failed
   * lookup, an access failure, or an exception thrown by the method itself is ignored, so the
   * lifecycle calls below never fail.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        java.lang.reflect.Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        // do nothing
      } catch (IllegalAccessException e) {
        // do nothing
      } catch (InvocationTargetException e) {
        // do nothing
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
  }

  @Override
  protected void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // The back key walks back through the WebView history first
    if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    // With no WebView history left, the key falls through to the default handling.
    return super.onKeyDown(keyCode, event);
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  /**
   * Set by ArchiveWebViewClient when a page starts and cleared when it finishes. Read when the
   * menu is created.
   */
  private boolean loadingInProgress = false;
  /**
   * Null until onCreateOptionsMenu runs, which is why every use of it is null-checked.
   */
  MenuItem refreshMenuItem;
  private int pendingRequestCode = -1;
  protected final void showLoadingIndicator() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
    }
  }

  private boolean useExternalBrowser = false;
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Hold one pending geolocation prompt while the runtime permission request is open. They are
   * cleared once onRequestPermissionsResult answers it.
   */
  private GeolocationPermissions.Callback geoCallback = null;
  private String geoOrigin = null;

  private final class ArchiveWebViewClient extends WebViewClient {
    /**
     * The last URL this client loaded or handed off. An about:blank navigation reloads it instead.
     */
    String lastUrl = "";

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      if (url != null && !url.equals("")) {
        Uri u = Uri.parse(url);
        String scheme = null;

        if (u != null) {
          scheme = u.getScheme();
        }

        // External URLs are handed off only when ExternalLinkHelper both recognizes them and manages to
        // open them. Otherwise the scheme checks and the rules below still apply.
        if (ExternalLinkHelper.isHandledExternally(url) && ExternalLinkHelper.handleUrl(Html69601.this, url)) {
          return true;
        } else if (scheme != null) {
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
            // If no app handles mail, geo or market links, the URL is loaded in the WebView
            // instead.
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

      if (useExternalBrowser) {
        try {
          // Asset URLs always stay in the WebView. Other URLs go to an external browser, and any
          // failure there falls back to loading them in place.
          if (!URLUtil.isAssetUrl(url)) {
            try {
              ExternalLinkHelper.openUrl(view.getContext(), url);
              lastUrl = url;
            } catch (ActivityNotFoundException ex) {
              // if external browser cannot be launched, load the page inside WebView
              view.loadUrl(url);
              lastUrl = url;
            }

            return true;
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
      } else {
        // The webkit asset directory URL is the only one left to the WebView's default handling,
        // by returning false.
        if (!url.equals("file:///android_asset/webkit/")) {
          if (!url.equals("about:blank")) {
            view.loadUrl(url);
            lastUrl = url;
          } else {
            view.loadUrl(lastUrl);
          }

          return true;
        }
      }

      return false;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {    
      loadingInProgress = true;
      showLoadingIndicator();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      // Collapses the refresh action view and then flushes cookies to storage once the page is
      // done.
      loadingInProgress = false;

      if (Html69601.this.refreshMenuItem != null) {
        android.support.v4.view.MenuItemCompat.collapseActionView(Html69601.this.refreshMenuItem);
      }

      CookieSyncManager.getInstance().sync();
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
    }
  }

  private final class ArchiveChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
      // Grants twice the size the page asks for: an estimated 5 MB yields a 10 MB quota.
      quotaUpdater.updateQuota(estimatedSize * 2);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
      // The last argument false to every invoke call here tells the WebView not to remember the
      // decision for this origin.
      if (geolocationEnabled) {
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Html69601.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          geoCallback = callback;
          geoOrigin = origin;

          // When Android advises explaining the request, a dialog runs first. OK requests the
          // permission, while Cancel or dismissing the dialog denies the stored prompt.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Html69601.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
            String message = getString(R.string.location_permission_request);
            DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    ActivityCompat.requestPermissions(Html69601.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };

            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            new android.support.v7.app.AlertDialog.Builder(Html69601.this).setMessage(message).setPositiveButton(android.R.string.ok, dialogListener).setNegativeButton(android.R.string.cancel, dialogListener).setOnCancelListener(cancelListener).create().show();
          } else {
            // Request code 1 matches the case handled in onRequestPermissionsResult.
            ActivityCompat.requestPermissions(Html69601.this, new String[] { android.Manifest.permission.ACCESS_FINE_LOCATION }, 1);
          }
        } else {
          // The permission is already held, so the page is allowed at once without storing the
          // callback.
          callback.invoke(origin, true, false);
        }
      } else {
        callback.invoke(origin, false, false);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      // Answers the stored prompt, allowing it only when the first result is a grant, then clears
      // the pending state. With no pending prompt, control falls through to the default case and
      // the superclass handles the result.
      case 1: {
        if (geoCallback != null && geoOrigin != null) {
          boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
          geoCallback.invoke(geoOrigin, allow, false);
          geoCallback = null;
          geoOrigin = null;
          break;
        }
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }
}
