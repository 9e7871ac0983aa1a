/*
 * Gives activities a network check that pairs a live probe of the store host with the platform's
 * connectivity state, then reports a single boolean to the subclass through onNetworkAvailable.
 * Subclasses must assign mConnectivityManager before calling checkNetworkAvailability, because the
 * result handler reads it on the main thread.
 */
package com.talnonor.store;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

public abstract class BaseActivity extends Activity {

	/**
	 * Null until a subclass sets it in onCreate.
	 */
	protected ConnectivityManager mConnectivityManager;

	protected void checkNetworkAvailability() {
		new AsyncTask<String, Boolean, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				Boolean result = true;
				try {
					// Sends one ping packet, and exit status 0 means a reply came back; if the
					// command can't start or the wait is interrupted, the catch treats the host as
					// unreachable.
					Process process = Runtime.getRuntime().exec(
							"ping -c 1 www.shop.example");
					int returnVal = process.waitFor();
					// destroy also closes the process's pipes.
					process.destroy();
					result = returnVal == 0;
				} catch (Exception e) {
					result = false;
				}

				return result;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				NetworkInfo activeNetworkInfo = mConnectivityManager
						.getActiveNetworkInfo();

				boolean isConnected = activeNetworkInfo != null
						&& activeNetworkInfo.isConnected();

				// Both checks must pass; for example, an active Wi-Fi link whose ping fails still
				// reports false.
				if (isConnected && result) {
					onNetworkAvailable(true);
				} else {
					onNetworkAvailable(false);
				}
			}

		}.execute();
	}

	public abstract void onNetworkAvailable(boolean isAvailable);
}
