/*
 * Launches FullscreenActivity with a launcher intent under Robolectric, waits up to 6 s for an
 * update dialog, then prints the loaded page and any dialog. FullscreenActivityTest borrows its
 * two static helpers. waitForUpdateDialog idles the main looper so that posted results, such as
 * the version check's, can open a dialog. cordovaView digs the Cordova web view out of the
 * window's view tree.
 */
package com.teldazo.asfapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.CordovaWebView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/** Starts the app in Robolectric as the launcher would and prints what the screen holds. Not a test. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Sends android.util.Log output, including the XGPushManager stub's, to standard output.
		ShadowLog.stream = System.out;
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class, launch).setup().get();
		AlertDialog dialog = waitForUpdateDialog(6000);
		System.out.println("Page: " + shadowOf(cordovaView(activity.getWindow().getDecorView())).getLastLoadedUrl());
		if (dialog != null) {
			System.out.println("Dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
		}
	}

	/** Runs the main looper until the update dialog opens or the time is up. */
	static AlertDialog waitForUpdateDialog(long millis) throws InterruptedException {
		// Idles the looper, then sleeps 50 ms, until the deadline. It returns the newest
		// AlertDialog Robolectric has recorded, which can be any AlertDialog, or null when time
		// runs out.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			if (ShadowAlertDialog.getLatestAlertDialog() != null) {
				return ShadowAlertDialog.getLatestAlertDialog();
			}
		}
		return null;
	}

	static CordovaWebView cordovaView(View view) {
		if (view instanceof CordovaWebView) {
			return (CordovaWebView) view;
		}
		// Searches depth first in child order. Views that are not ViewGroups skip the loop, and
		// null means no CordovaWebView anywhere below.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			CordovaWebView found = cordovaView(((ViewGroup) view).getChildAt(i));
			if (found != null) {
				return found;
			}
		}
		return null;
	}
}
