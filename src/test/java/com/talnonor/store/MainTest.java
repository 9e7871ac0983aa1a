/*
 * Robolectric tests for the Main activity, driven through its WebView client: each test starts
 * Main, feeds it page events and "tobi-native-js:" calls, then checks the URLs loaded into the
 * page, the intents started and the lines the analytics classes write to logcat. setUp queues
 * AsyncTasks in a list instead of running them. This lets start() drop the launch-time network
 * check, and lets deviceDetails() run the queued tasks and parse the JSON handed to the page's
 * capture function. Most tests call start() first, because it sets controller, main, webView and
 * client.
 */
package com.talnonor.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * A plain launch loads exactly this URL; an app-link launch appends its query parameter after
	 * the trailing "?".
	 */
	private static final String INITIAL_URL = "https://www.shop.example/?";
	/**
	 * deviceDetails() strips this prefix and the final closing parenthesis to get the JSON
	 * argument.
	 */
	private static final String CAPTURE = "javascript:$.TOBI.Analytics.AndroidDeviceCapture(";

	/** AsyncTasks wait here until a test runs them. */
	private final List<Runnable> background = new ArrayList<Runnable>();
	private ActivityController<Main> controller;
	private Main main;
	private WebView webView;
	private WebViewClient client;

	@Before
	public void setUp() {
		// Queued tasks only run when a test runs them itself, so it can check whether a call
		// queued any work at all.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
	}

	private void start(Intent intent) {
		controller = Robolectric.buildActivity(Main.class, intent).setup();
		main = controller.get();
		// The start's network check is NetworkCheckTest's.
		background.clear();
		webView = main.getWebView();
		client = shadowOf(webView).getWebViewClient();
	}

	/**
	 * The event name and the URL-encoded JSON are joined by colons, e.g. "{}" is sent as
	 * "tobi-native-js:handleSignupEvent:%7B%7D". The return value is the client's override result,
	 * which is true for every handled call.
	 */
	private boolean call(String event, String json) throws Exception {
		return client.shouldOverrideUrlLoading(webView,
				"tobi-native-js:" + event + ":" + URLEncoder.encode(json, "UTF-8"));
	}

	/** Runs the waiting AsyncTasks and returns the device details the page got last. */
	private JSONObject deviceDetails() throws Exception {
		// Each task runs on the test thread and posts its result to the main looper. The idle()
		// below drains the looper so that the capture URL is loaded before it is read.
		for (Runnable task : background) {
			task.run();
		}
		background.clear();
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf(webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith(CAPTURE));
		// The capture URL has the form CAPTURE + "{...})", so cutting off the prefix and the last
		// character leaves just the JSON object.
		return new JSONObject(url.substring(CAPTURE.length(), url.length() - 1));
	}

	/**
	 * Keeps only each message's text for one tag, so tests can compare whole lines such as
	 * "logEvent signup".
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	@Test
	public void launcherIntentStartsMainWithSplashAndInitialUrl() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The activity class is resolved from the package's launcher intent, so the cast to Main
		// below also checks that Main is the launch target.
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(
				context.getPackageName());
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
				launch).setup().get();
		WebView wv = ((Main) activity).getWebView();
		System.out.println("Main loaded " + shadowOf(wv).getLastLoadedUrl());

		assertEquals(INITIAL_URL, shadowOf(wv).getLastLoadedUrl());
		// Splash stays shown and the page hidden until the first page finishes; see the next test.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.splashLayout).getVisibility());
		assertEquals(View.INVISIBLE, wv.getVisibility());
	}

	@Test
	public void appLinksLaunchAddsFacebookRegpath() {
		Bundle appLinkData = new Bundle();
		appLinkData.putString("target_url", "https://www.shop.example/deal");
		start(new Intent(Intent.ACTION_VIEW).putExtra("al_applink_data", appLinkData));

		// The page gets the initial URL plus the flag, not the app link's target_url.
		assertEquals(INITIAL_URL + "facebook_regpath=1", shadowOf(webView).getLastLoadedUrl());
	}

	@Test
	public void firstFinishedPageRevealsWebViewAndSendsPath() {
		start(null);
		// Only the path /shoes reaches the tracker and Flurry; the query "?size=9" is dropped.
		client.onPageFinished(webView, "https://www.shop.example/shoes?size=9");

		assertEquals(View.GONE, main.findViewById(R.id.splashLayout).getVisibility());
		assertEquals(View.VISIBLE, webView.getVisibility());
		View spinner = main.findViewById(R.id.webProgressBar);
		assertEquals(View.GONE, spinner.getVisibility());
		assertTrue(logs("Tracker").get(0).contains("screen /shoes"));
		assertEquals("logEvent page_view {path=/shoes}", logs("FlurryAgent").get(0));

		client.onPageStarted(webView, "https://www.shop.example/hats", null);
		assertEquals(View.VISIBLE, spinner.getVisibility());
	}

	@Test
	public void pageLoadedSendsDeviceDetailsOnceAndVisitIdToKochava() throws Exception {
		// Set before start so that the device details carry this android_id.
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
				Settings.Secure.ANDROID_ID, "a1b2c3");
		start(null);
		// Device details reach the page only once the queued task runs in deviceDetails().
		assertTrue(call("handlePageLoaded", "{\"visit_id\":\"v1\"}"));
		JSONObject details = deviceDetails();

		assertEquals("launch", details.getString("event_type"));
		assertEquals(Build.MANUFACTURER + " " + Build.MODEL, details.getString("device_name"));
		assertEquals(Build.MODEL, details.getString("device_model"));
		assertEquals("1.0", details.getString("app_version"));
		assertEquals(1, details.getInt("build_number"));
		assertEquals(Build.VERSION.RELEASE, details.getString("os_version"));
		assertEquals("a1b2c3", details.getString("android_id"));
		assertFalse(details.has("advertising_id"));
		// The visit id reaches Kochava in the tracker's datamap under identity_link.
		assertTrue(logs("Feature").get(0).contains("identity_link={visit_id=v1}"));

		// A second page-loaded call of the same activity does nothing.
		assertTrue(call("handlePageLoaded", "{\"visit_id\":\"v1\"}"));
		// The repeat call queued no task and created no second tracker.
		assertTrue(background.isEmpty());
		assertEquals(1, logs("Feature").size());

		// A later activity keeps the uuid, and Kochava gets a plain tracker.
		String uuid = details.getString("uuid");
		start(null);
		call("handlePageLoaded", "{\"visit_id\":\"v2\"}");
		// The uuid survives because DeviceUuidFactory keeps it in shared preferences across
		// activities. The second activity's tracker is built from the app id alone.
		assertEquals(uuid, deviceDetails().getString("uuid"));
		assertEquals("Feature kochava-app-id", logs("Feature").get(1));
	}

	@Test
	public void pageLoadedWithoutVisitIdReportsItAndStartsPlainKochava() throws Exception {
		start(null);
		assertTrue(call("handlePageLoaded", "{}"));
		// With no visit_id, the page is sent an 'android_empty_visit_id' report instead of device
		// details.
		assertTrue(shadowOf(webView).getLastLoadedUrl().contains("'android_empty_visit_id'"));
		assertEquals("Feature kochava-app-id", logs("Feature").get(0));
	}

	@Test
	public void signupLoginAndSaleReachDeviceDetailsAndAnalytics() throws Exception {
		start(null);
		call("handleSignupEvent", "{}");
		assertEquals("signup", deviceDetails().getString("event_type"));
		// A signup goes to Flurry and, as a completed registration, to the Facebook logger.
		assertEquals("logEvent signup", logs("FlurryAgent").get(0));
		assertTrue(logs("AppEventsLogger").contains(
				"logEvent fb_mobile_complete_registration app facebook-app-id"));

		call("handleLoginEvent", "{}");
		assertEquals("login", deviceDetails().getString("event_type"));

		call("handleSaleEvent", "{\"orderTotal\":\"12.50\"}");
		// A sale queues no device-details task; orderTotal goes to Flurry as a parameter and to
		// logPurchase as the amount in USD.
		assertTrue(background.isEmpty());
		assertEquals("logEvent sale {orderTotal=12.50}", logs("FlurryAgent").get(1));
		assertTrue(logs("AppEventsLogger").contains("logPurchase 12.50 USD app facebook-app-id"));
	}

	@Test
	public void malformedCallsAreHandledAndLoadNothing() throws Exception {
		start(null);
		// No JSON part, unparsable JSON and an unknown event name are each still reported as
		// handled.
		assertTrue(client.shouldOverrideUrlLoading(webView, "tobi-native-js:handleSaleEvent"));
		assertTrue(call("handleSignupEvent", "{bad"));
		assertTrue(call("handleUnknownEvent", "{}"));

		// None of the three calls loaded a page, queued a task, logged an event or started an
		// activity.
		assertEquals(INITIAL_URL, shadowOf(webView).getLastLoadedUrl());
		assertTrue(background.isEmpty());
		assertTrue(logs("FlurryAgent").isEmpty());
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void mailtoStartsEmailIntent() {
		start(null);
		// The address after "mailto:" goes into EXTRA_EMAIL of an ACTION_SEND intent.
		assertTrue(client.shouldOverrideUrlLoading(webView, "mailto:help@shop.example"));

		Intent email = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, email.getAction());
		assertArrayEquals(new String[] { "help@shop.example" },
				email.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void storeHostsLoadInWebViewAndOthersOpenElsewhere() {
		start(null);
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://shop.example/a"));
		assertFalse(client.shouldOverrideUrlLoading(webView, "https://WWW.Shop.Example/b"));
		assertNull(shadowOf(main).getNextStartedActivity());

		// Any other host is handled by starting an ACTION_VIEW intent for the same URL.
		assertTrue(client.shouldOverrideUrlLoading(webView, "https://notshop.example/c"));
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("https://notshop.example/c", view.getDataString());
	}

	@Test
	public void backGoesBackInWebViewElseFinishes() {
		start(null);
		shadowOf(webView).setCanGoBack(true);
		KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// With history, back is consumed and steps the WebView back once.
		assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, down));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());

		shadowOf(webView).setCanGoBack(false);
		// Without history, a full down/up back press finishes the activity and leaves the goBack
		// count at 1.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(1, shadowOf(webView).getGoBackInvocations());
		assertTrue(main.isFinishing());
	}

	@Test
	public void resumeActivatesAndPauseDeactivatesFacebook() {
		start(null);
		// setup() resumes the activity, which activates the Facebook logger; pause deactivates it.
		assertEquals("activateApp com.talnonor.store", logs("AppEventsLogger").get(0));
		controller.pause();
		assertEquals("deactivateApp com.talnonor.store", logs("AppEventsLogger").get(1));
	}
}
