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
import java.lang.reflect.Method;

/**
 * Displays the HTML archive in a WebView.
 */
public class Html69600 extends AndromoActivity {

	// Navigation helper
	private static AndromoActivity.NavigationHelper parentHelper = new AndromoActivity.NavigationHelper();

	int labelResId = -1;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Html69600_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "HTML Archive";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	// Calculate parent navigation options
	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentHelper.canReachParent(this, "material");
	}

	// Set toolbar state
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// Define WebView object
	WebView webView;
	MenuItem refreshMenuItem;

	private int savedIndex = -1;

	// Whether links are opened outside the WebView
	private boolean openExternally = false;

	// Define member variable to track loading status
	private boolean loading = false;

	// Whether geolocation is enabled for the WebView
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;

	// Define member variables to hold pending geolocation permission request details
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    // WebViewClient that tracks the loading state and routes links
	private final class ArchiveWebViewClient extends WebViewClient {
		String lastUrl = "";
		@Override
		public void onLoadResource(WebView view, String url) {
			// Not used
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// Update state
            loading = false;

			// Stop the refresh indicator
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}

            // Synchronize cookies
            CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Update state
            loading = true;

			// Start the refresh indicator
			startRefreshing();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Not used
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Call external intent routines
			if (url != null && !url.equals("")) {
                Uri uri = Uri.parse(url);
                String scheme = null;
                if (uri != null) {
					scheme = uri.getScheme();
                }

                // Handle external scheme links
                if (ExternalLinkHelper.isHandledExternally(url)) {
                    if (ExternalLinkHelper.handleUrl(Html69600.this, url)) {
                        return true;
                    }
                }
                
                // Handle custom schemes
                if (scheme != null) {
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

            // Open non-asset links outside the WebView when enabled
            if (openExternally) {
                try {
                    if (!URLUtil.isAssetUrl(url)) {
                        try {
                            ExternalLinkHelper.openUrl(view.getContext(), url);
                            lastUrl = url;
                            return true;
                        } catch (ActivityNotFoundException e) {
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
				// Only this exact asset URL is left to the WebView's default handling; every other
				// URL is loaded explicitly and recorded in lastUrl.
				return false;
			} else if (!url.equals("about:blank")) {
				view.loadUrl(url);
                lastUrl = url;
				return true;
			} else {
				// A request for about:blank reloads the last URL this client routed instead, so
				// the view never settles on a blank page. Until a link has been handled, lastUrl
				// is the empty string.
				view.loadUrl(lastUrl);
				return true;
			}
		}
	}

	private final class ArchiveChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// The quota is set to twice the estimate, for example a 5 MB estimate grants 10 MB, so
			// the next small growth does not trigger another quota callback.
			long newQuota = 2 * estimatedSize;
			quotaUpdater.updateQuota(newQuota);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Make sure geolocation is enabled in the application settings
			if (geolocationEnabled) {
				// Check permission status
				int permissionStatus = android.support.v4.content.ContextCompat.checkSelfPermission(Html69600.this, android.Manifest.permission.ACCESS_FINE_LOCATION);
				// Only one pending request is kept; a second prompt before the result arrives
				// overwrites the earlier callback and origin, and the earlier one is never
				// answered.
				if (permissionStatus != PackageManager.PERMISSION_GRANTED) {
					// Save the request details
					pendingGeoCallback = callback;
					pendingGeoOrigin = origin;

					// Handle the permission request flow
					if (ActivityCompat.shouldShowRequestPermissionRationale(Html69600.this, android.Manifest.permission.ACCESS_FINE_LOCATION)) {
						// Show a permission rationale dialog
						String message = getString(R.string.location_permission_request);
						DialogInterface.OnClickListener buttonListener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE:
										// Request location permission with the system
										ActivityCompat.requestPermissions(Html69600.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
										break;
									case DialogInterface.BUTTON_NEGATIVE:
										// Deny the pending geolocation request
										pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
										break;
								}
							}
						};
						DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Treat a cancelled dialog as a denied request
								pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
							}
						};
						new android.support.v7.app.AlertDialog.Builder(Html69600.this)
								.setMessage(message)
								.setPositiveButton(android.R.string.ok, buttonListener)
								.setNegativeButton(android.R.string.cancel, buttonListener)
								.setOnCancelListener(cancelListener)
								.create()
								.show();
					} else {
						// Request the permission directly
						ActivityCompat.requestPermissions(Html69600.this, new String[] {android.Manifest.permission.ACCESS_FINE_LOCATION}, 1);
					}
				} else {
					// Inform the WebView of the absolute origin for which the permission has been granted
					callback.invoke(origin, true, false);
				}
			} else {
				// Geolocation is disabled - deny the request
				callback.invoke(origin, false, false);
			}
		}
	}

	// Manage start refresh
	protected final void startRefreshing() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    // Manage backward navigation with BACK button - Restores the previous page instead of exiting the app
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check if the key event was the BACK key
		// Check if the WebView has navigation history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
			webView.goBack();
			return true;
		}

		// If it wasn't the BACK key or there's no WebView navigation history, pass it to the OS
		return super.onKeyDown(keyCode, event);
	}

	// Restore state on create and set initial UI state
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The label resource id is looked up only once per instance; -1 marks it as not yet loaded.
		if (labelResId == -1) {
			labelResId = AnalyticsHelper.getLabelResId(this);
		}

		// Set the toolbar title
		setToolbarTitle(R.string.Html69600_activity_title);

		// Create CookieSyncManager to ensure cookies work correctly
		CookieSyncManager.createInstance(this);

		// Establish reference to the WebView
		webView = (WebView)findViewById(R.id.webView1);

		// Set the WebView clients
		webView.setWebChromeClient(new ArchiveChromeClient());
		// Geolocation is switched on in settings only when the flag is set; the chrome client
		// still denies prompts when it is off.
		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}
		webView.setWebViewClient(new ArchiveWebViewClient());

		// Set WebView settings
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content mode and third-party cookies are only available from Lollipop on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}

		// Handle zoom settings
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);

		// Handle downloads
		webView.setDownloadListener(new DownloadListener() {
			@Override
			public void onDownloadStart(final String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimeType);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException ex) {
					// No application can handle this request - hand the URL to the link helper
					ExternalLinkHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		// Initialize the variable for the navigation page
		String pageName = "";
		Intent intent = getIntent();
		if (intent != null) {
			pageName = intent.getStringExtra("com.ValvaTro.Mp3.Rohman.YaRohman.Full.NAVIGATION_PAGE");
		}

		// Load the specified navigation page if provided, otherwise use the value from an
		// existing saved instance if available, or finally use the default destination page
		if (pageName != null && !pageName.equals("")) {
			String url = "file:///android_asset/Html69600" + pageName;
			webView.loadUrl(url);
		} else {
			// A saved WebView state is restored only when no navigation page was passed; an
			// explicit page in the intent always wins over the previous history.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Html69600_webview_content));
			}
		}

		// Manage content ad
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadBanner(this, contentAdLayout, AdSettings.AdPlacement.CONTENT);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// Get reference to refresh item
		refreshMenuItem = menu.findItem(R.id.refresh);

		// Start the refresh indicator if necessary
		if (loading) {
			startRefreshing();
		}

		return super.onCreateOptionsMenu(menu);
	}

	// Clean up onDestroy()
	@Override
	protected void onDestroy() {
		// Pass onDestroy() to base class
		super.onDestroy();
	}

	// Handle click listeners on the action bar
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
            // Refresh the web page
            case R.id.refresh:
                if (webView != null) {
                    webView.reload();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
	}

	// Pause the WebView when the activity is paused
	@Override
	protected void onPause() {
        // Manage WebView state
        super.onPause();
        invokeWebViewMethod("onPause");

        // Stop the CookieSyncManager
        CookieSyncManager.getInstance().stopSync();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // Process the response
                if (pendingGeoCallback != null && pendingGeoOrigin != null) {
                    // An empty grantResults array, as when the request is interrupted, counts as a
                    // denial.
                    boolean allow = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                    pendingGeoCallback.invoke(pendingGeoOrigin, allow, false);

                    // Reset the pending request globals
                    pendingGeoCallback = null;
                    pendingGeoOrigin = null;
                    break;
                }
                // No pending request - fall through to the base class
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

	/**
	 * The WebView pause and resume methods are looked up by name through reflection; a missing or
	 * failing method is silently ignored, and a null WebView does nothing.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView == null) {
			return;
		}

		try {
			Method method = WebView.class.getMethod(name);
			method.invoke(webView);
		} catch (NoSuchMethodException e) {
			// no such method, ignore
		} catch (IllegalAccessException e) {
			// illegal access, ignore
		} catch (InvocationTargetException e) {
			// invocation failed, ignore
		}
	}

    // Resume the WebView when the activity is resumed
    @Override
    protected void onResume() {
        super.onResume();
        invokeWebViewMethod("onResume");
        CookieSyncManager.getInstance().startSync();
    }

	// Save the state of the WebView
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The base class saves its own state; the WebView's is written beside it.
		super.onSaveInstanceState(outState);
		webView.saveState(outState);
	}

	@Override
	protected void onStart() {
        // Pass to base class
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Pass to base class
		super.onStop();
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

}
