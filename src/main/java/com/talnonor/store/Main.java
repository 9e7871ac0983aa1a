/*
 * Hosts the store's web page in a WebView and bridges it to native code. Every navigation goes
 * through processJavascriptCall. Custom-scheme URLs carry an event name and URL-encoded JSON, and
 * they trigger device capture and analytics calls. Mailto links open a send intent. Pages outside
 * the store domain open in another app. onCreate starts the network check, reads the app-link flag
 * before it builds the WebView because the first URL depends on that flag, and then creates the
 * trackers. Each finished page hides the splash and reports its path as a view.
 */
package com.talnonor.store;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import bolts.AppLinks;

import com.facebook.AppEventsLogger;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.kochava.android.tracker.Feature;

import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class Main extends BaseActivity {

	private WebView wv;
	private View indicator;

	private Feature kTracker;
	private Tracker googleAnalyticsTracker;
	AppEventsLogger fbAppEventsLogger;

	/**
	 * Limits page-loaded handling (device capture and Kochava setup) to one run per activity
	 * instance; later page-loaded events are ignored.
	 */
	private boolean isInitialLaunch = true;
	private boolean launchedFromFacebook = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		checkNetworkAvailability();

		// Must run before initializeWebView, which reads launchedFromFacebook to build the first
		// URL.
		handleFacebookLaunch();
		initializeWebView();
		// The trackers are created after loadUrl is called; the page callbacks that use them
		// arrive later through the main message loop.
		initializeAnalyticTrackers();

	}

	/**
	 * Returns true when the app handles the URL itself so the WebView won't load it, and false
	 * only for store pages the WebView should load.
	 */
	private boolean processJavascriptCall(WebView view, String url) {
		boolean override = true;
		if (url.startsWith("tobi-native-js")) {
			// Expects scheme:event:json. For example, "tobi-native-js:handleLoginEvent:%7B%7D"
			// gives event "handleLoginEvent" and JSON "{}". A missing part throws an exception,
			// which the catch below absorbs.
			String[] urlParts = url.split(":");
			try {
				String event = urlParts[1].trim();
				String json = URLDecoder.decode(urlParts[2].trim(),
						"UTF-8");
				JSONObject results = new JSONObject(json);

				// A page-loaded event after the first matches no branch and does nothing.
				if (event.equals(Constants.HANDLE_PAGE_LOADED)
						&& isInitialLaunch) {
					new DeviceDetailAsync(this, event).execute();
					// An absent or null visit_id gives a plain Kochava tracker and an error report.
					String visit_id = results.isNull("visit_id") ? null
							: (String) results.get("visit_id");
					initializeKochavaWithVisitID(visit_id);
					if (visit_id == null) {
						view.loadUrl("javascript:$.TOBI.ErrorLogging.AndroidCapture({ typeOfError: 'android_empty_visit_id', errorData: 'No visit_id for sending identity' })");
					}
					isInitialLaunch = false;
				} else if (event.equals(Constants.HANDLE_SIGNUP_EVENT)) {
					new DeviceDetailAsync(this, event).execute();
					sendSignupEvent(results, this);
				} else if (event.equals(Constants.HANDLE_LOGIN_EVENT)) {
					new DeviceDetailAsync(this, event).execute();
				} else if (event.equals(Constants.HANDLE_SALE_EVENT)) {
					// Sales send no device record, unlike signup and login.
					sendSalesEvent(results, this);
				}

			} catch (Exception e) {
				// Bad parts, bad encoding or invalid JSON are only logged; the URL still counts as
				// handled and never loads.
				e.printStackTrace();
			}
		} else if (url.startsWith("mailto:")) {
			try {
				String[] urlParts = url.split(":");
				// Takes everything after the first colon up to the next one, so
				// "mailto:a@b?subject=x" yields "a@b?subject=x".
				String address = urlParts[1].trim();
				Intent Email = new Intent(Intent.ACTION_SEND);
				Email.setType("application/octet-stream");
				Email.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
				startActivity(Email);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// URLs with no host count as outside the store and go to ACTION_VIEW.
			if (!isStoreUrl(url)) {
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				startActivity(i);
			} else {
				override = false;
			}
		}
		return override;
	}

	private static boolean isStoreUrl(String url) {
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		host = host.toLowerCase(Locale.US);
		// Matches the store domain and any subdomain, ignoring case; a host that only ends with
		// the same letters, without the dot, doesn't match.
		return host.equals("shop.example") || host.endsWith(".shop.example");
	}

	public WebView getWebView() {
		return wv;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with deactivateApp in onPause so Facebook sees the foreground periods.
		AppEventsLogger.activateApp(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AppEventsLogger.deactivateApp(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// This local shadows the field but finds the same view.
		WebView wv = findViewById(R.id.webview1);
		boolean handled = false;
		if ((keyCode == KeyEvent.KEYCODE_BACK) && wv.canGoBack()) {
			wv.goBack();
			handled = true;
		} else {
			// Other keys, or back with no page history, get default handling, which closes the
			// activity on back.
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	private void initializeWebView() {
		wv = findViewById(R.id.webview1);
		WebSettings webSettings = wv.getSettings();
		// Stays hidden behind the splash until the first page finishes.
		wv.setVisibility(View.INVISIBLE);

		indicator = findViewById(R.id.webProgressBar);
		webSettings.setDatabaseEnabled(true);
		webSettings.setGeolocationEnabled(true);
		webSettings.setJavaScriptEnabled(true);
		webSettings.setAppCacheEnabled(true);
		webSettings.setSupportMultipleWindows(false);
		webSettings.setDomStorageEnabled(true);

		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return processJavascriptCall(view, url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The progress bar appears only once the page is visible, so not during the
				// splash.
				if (view.getVisibility() == View.VISIBLE) {
					indicator.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				view.stopLoading();
				// Only these three errors open the network screen; any other error just stops
				// loading.
				if (errorCode == WebViewClient.ERROR_TIMEOUT
						|| errorCode == WebViewClient.ERROR_BAD_URL
						|| errorCode == WebViewClient.ERROR_UNKNOWN) {
					startActivity(new Intent(Main.this,
							NetworkCheckActivity.class));
				}
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				sendScreenViewToGoogleAnalytics(url);
				sendPageViewToFlurry(url);

				View splashLayout = findViewById(R.id.splashLayout);
				splashLayout.setVisibility(View.GONE);

				view.setVisibility(View.VISIBLE);
				if (view.getVisibility() == View.VISIBLE) {
					indicator.setVisibility(View.GONE);
				}
			}

		});

		String url = getString(R.string.initial_url);
		if (launchedFromFacebook) {
			// Appended with no separator, so the initial_url resource must already end in one such
			// as '?' or '&'.
			url += "facebook_regpath=1";
		}

		wv.loadUrl(url);

	}

	@Override
	public void onNetworkAvailable(boolean isAvailable) {
		// Only a failed check acts; success leaves the page as it is.
		if (!isAvailable) {
			startActivity(new Intent(this, NetworkCheckActivity.class));
		}
	}

	private void initializeAnalyticTrackers() {
		// Facebook Logger
		fbAppEventsLogger = AppEventsLogger.newLogger(this,
				getString(R.string.facebook_id));

		// Flurry
		FlurryAgent.setLogEnabled(false);
		FlurryAgent.init(this, getString(R.string.flurry_id));

		// Google
		googleAnalyticsTracker = GoogleAnalytics.getInstance(this).newTracker(
				getString(R.string.ga_tracker_id));
	}

	private void initializeKochava() {
		kTracker = new Feature(this, getString(R.string.kochava_app_id));
	}

	/**
	 * Links the visit ID at most once per install, using a preference flag. For example, a first
	 * launch with "v1" links it and sets the flag, and a later launch with "v2" gets a plain
	 * tracker. A null or empty ID also gives a plain tracker.
	 */
	private void initializeKochavaWithVisitID(String visitID) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean visitIDAlreadySent = prefs.getBoolean(Constants.PASSED_VISIT_ID_TO_KOCHAVA, false);
		
		if (visitID == null || visitID.isEmpty() || visitIDAlreadySent) {
			initializeKochava();
		} else {
			Map<String, String> data = new HashMap<String, String>();
			data.put("visit_id", visitID);

			HashMap<String, Object> datamap = new HashMap<String, Object>();
			datamap.put("kochava_app_id", getString(R.string.kochava_app_id));
			datamap.put("identity_link", data);

			kTracker = new Feature(this, datamap);
			// commit writes at once on the main thread, so the flag holds even if the app stops
			// right after.
			prefs.edit().putBoolean(Constants.PASSED_VISIT_ID_TO_KOCHAVA, true).commit();
		}
	}

	@SuppressWarnings("unused")
	private void sendIdentityToKochava(String visitId) {
		Map<String, String> data = new HashMap<String, String>();
		data.put("visit_id", visitId);
		kTracker.linkIdentity(data);
	}

	private void sendSignupEvent(JSONObject results, Context ctx) {
		FlurryAgent.logEvent(ctx.getString(R.string.signup));
		fbAppEventsLogger.logEvent("fb_mobile_complete_registration");
	}

	private void sendSalesEvent(JSONObject results, Context ctx) {

		HashMap<String, String> map = new HashMap<String, String>();
		String orderTotal = "0";
		try {
			// A numeric "orderTotal" is read as its string; when it is absent, the Flurry map stays
			// empty and orderTotal stays "0".
			orderTotal = results.getString("orderTotal");
			map.put("orderTotal", orderTotal);
		} catch (Exception e) {
		}
		FlurryAgent.logEvent(ctx.getString(R.string.sale), map);

		// "12.50" becomes a purchase of 12.50 US dollars whatever the locale, and an absent total
		// becomes 0. Text that isn't numeric throws here and is caught in processJavascriptCall,
		// after the Flurry event was already logged.
		BigDecimal orderTotalAsBigDecimal = new BigDecimal(orderTotal);
		Currency usd = Currency.getInstance(Locale.US);
		fbAppEventsLogger.logPurchase(orderTotalAsBigDecimal, usd);
	}

	private void sendPageViewToFlurry(String url) {
		String path = pathWithURL(url);
		if (!path.equals("")) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("path", path);
			FlurryAgent.logEvent(getString(R.string.page_view), map);
		}
	}

	private void sendScreenViewToGoogleAnalytics(String url) {
		final String path = pathWithURL(url);
		if (!path.equals("")) {
			googleAnalyticsTracker.setScreenName(path);
			googleAnalyticsTracker.send(new HitBuilders.AppViewBuilder()
					.build());
		}
	}

	/**
	 * getPath leaves out the query and fragment, and "" is returned when the URL can't be parsed.
	 */
	private String pathWithURL(String url) {
		String path = "";
		try {
			URL screenURL = new URL(url);
			path = screenURL.getPath();
		} catch (MalformedURLException e) {
		}
		return path;
	}

	private void handleFacebookLaunch() {
		Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(this, getIntent());
		// A non-null target means the app was opened through an app link.
		if (targetUrl != null) {
			launchedFromFacebook = true;
		}
	}

}
