/*
 * A blocking screen shown when the network check fails. It rechecks on every resume and on each
 * retry, and closes itself once a check succeeds; back is ignored, so the user can leave only
 * after the connection returns.
 */
package com.talnonor.store;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

public class NetworkCheckActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_check);
		
		// Set here so the check in onResume finds it.
		mConnectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

	}

	@Override
	public void onBackPressed() {
		// do nothing
	}

	@Override
	protected void onResume() {
		checkNetworkAvailability();
		super.onResume();
	}
	
	/**
	 * Takes a View so it can serve as a click handler; repeated taps start checks that run in
	 * parallel.
	 */
	public void onRetryAction(View view) {
		checkNetworkAvailability();
	}

	@Override
	public void onNetworkAvailable(boolean isAvailable) {
		if(isAvailable) {
			finish();
		}
	}
}
