/*
 * Splash screen that binds ConnectManagerService, calls doInit once connected, and waits for
 * initialisation before opening SmartPlugInActivity. Polling starts after 3000 ms and repeats
 * every 50 ms until the service reports done. After about 5000 ms it moves on anyway.
 */
package com.garmetra.smartplugin;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

public class WelcomeActivity extends Activity {

	private static final String ACTIVITY_TAG = "WelcomeActivity.";
	private ConnectManagerService.CMBinder mService = null;
	/**
	 * Milliseconds counted so far; set to FirstPostTime when the first poll is scheduled and
	 * increased by 50 with each reschedule.
	 */
	private int totalTime = 0;
	private int FirstPostTime = 3000;
	private int MAXWaitTime = 5000;

	private Handler mHandler;

	private ServiceConnection conn = new ServiceConnection() {

		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {

			mService = ((ConnectManagerService.CMBinder) service).getService();
			mService.doInit();
		}
	};

	private Runnable run = new Runnable() {
		public void run() {
			// The limit uses a strict greater-than: a poll at 5000 still retries, and the next one
			// at 5050 goes to the main activity even if init is unfinished.
			if (totalTime > MAXWaitTime) {
				goMainActivity();
			} else {
				if (mService == null) {
					mHandler.postDelayed(run, 50);
					totalTime += 50;
				} else if (!mService.isDoneforInit()) {
					mHandler.postDelayed(run, 50);
					totalTime += 50;
				} else {
					goMainActivity();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.welcome_layout);

		Intent service = new Intent(this, ConnectManagerService.class);
		bindService(service, conn, Context.BIND_AUTO_CREATE);


		mHandler = new Handler();
		mHandler.postDelayed(run, FirstPostTime);
		totalTime = FirstPostTime;

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming every key, back included, keeps the splash from being dismissed while it
		// waits.
		return true;
	}

	private void goMainActivity() {

		Intent intent = new Intent(this, SmartPlugInActivity.class);

		startActivity(intent);
		overridePendingTransition(android.R.anim.fade_in,
				android.R.anim.fade_out);
		// Finishing removes the splash from the back stack; onDestroy then unbinds and drops any
		// pending poll.
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();

	}

	@Override
	protected void onResume() {
		super.onResume();

	}

	@Override
	protected void onDestroy() {
		unbindService(conn);

		// Drops a poll that is still pending so it cannot start the main activity after this one
		// is gone.
		mHandler.removeCallbacks(run);

		super.onDestroy();
	}

}
