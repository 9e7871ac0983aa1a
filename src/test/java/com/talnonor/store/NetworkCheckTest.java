/*
 * Tests for when the retry screen (NetworkCheckActivity) opens and when it closes. setUp queues
 * AsyncTasks in a list and clears the active network before any activity is built. runChecks()
 * runs the queued checks and drains the main looper so their results are delivered. Tests then
 * read the next started activity or the finishing state.
 */
package com.talnonor.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The checks run without an active network, so they fail whatever the ping gives; a passed check
 * is driven through onNetworkAvailable(true).
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkCheckTest {

	private final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void setUp() {
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
	}

	private void runChecks() {
		for (Runnable task : background) {
			task.run();
		}
		background.clear();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void assertRetryScreen(Intent intent) {
		// Only the target class name is compared.
		assertEquals(NetworkCheckActivity.class.getName(), intent.getComponent().getClassName());
	}

	@Test
	public void mainWithoutNetworkOpensRetryScreen() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Launch alone opens nothing; the retry screen appears only after the queued check has
		// run.
		assertNull(shadowOf(main).getNextStartedActivity());

		runChecks();
		assertRetryScreen(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void retryScreenStaysUntilACheckPasses() {
		ActivityController<NetworkCheckActivity> controller = Robolectric
				.buildActivity(NetworkCheckActivity.class).setup();
		NetworkCheckActivity retry = controller.get();
		// Starting the retry screen queues one check.
		assertEquals(1, background.size());
		runChecks();
		// A failed check keeps the screen open, and back does not close it.
		retry.onBackPressed();
		assertFalse(retry.isFinishing());

		ViewGroup content = retry.findViewById(android.R.id.content);
		((ViewGroup) content.getChildAt(0)).getChildAt(0).performClick();
		controller.pause().resume();
		assertEquals(2, background.size());
		runChecks();
		assertFalse(retry.isFinishing());

		// Only a passed check finishes the screen.
		retry.onNetworkAvailable(true);
		assertTrue(retry.isFinishing());
	}

	@Test
	public void onlyNetworkLoadErrorsOpenRetryScreen() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		WebView webView = main.getWebView();
		WebViewClient client = shadowOf(webView).getWebViewClient();

		// A file-not-found error opens nothing, while a timeout opens the retry screen.
		client.onReceivedError(webView, WebViewClient.ERROR_FILE_NOT_FOUND, "", "about:blank");
		assertNull(shadowOf(main).getNextStartedActivity());
		client.onReceivedError(webView, WebViewClient.ERROR_TIMEOUT, "", "about:blank");
		assertRetryScreen(shadowOf(main).getNextStartedActivity());
	}
}
