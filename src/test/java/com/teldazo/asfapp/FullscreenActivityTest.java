/*
 * Robolectric tests of FullscreenActivity. Each test calls start, which writes QuYu and Mobile
 * into the MyAPPConfig preferences, builds and sets up the activity, and finds its CordovaWebView.
 * The assertions then read the shadow web view, the push tags that the XGPushManager stub keeps in
 * its own preferences, and the toasts and dialogs. The update tests run a local HttpServer for
 * version.js and the download. They idle the main looper while waiting for the update dialog or
 * the progress dialog, because posted callbacks only run when the looper is idled. After each
 * test, destroy tears the controller down.
 */
package com.teldazo.asfapp;

import static com.teldazo.asfapp.StartApp.cordovaView;
import static com.teldazo.asfapp.StartApp.waitForUpdateDialog;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.cordova.CordovaWebView;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {
	private ActivityController<FullscreenActivity> controller;
	private FullscreenActivity activity;
	private CordovaWebView webView;

	/**
	 * Version file with verCode 2. It beats the app's own version, which the dialog message shows
	 * as V1.0 with version code 1, so it triggers the update prompt.
	 */
	private static final String NEWER = "[{\"verCode\":\"2\",\"verName\":\"1.1\"}]";

	/**
	 * Any earlier activity is destroyed first, so a test can start twice without two activities
	 * alive. The preferences are committed before buildActivity so that onCreate can read them.
	 */
	private ShadowWebView start(String quyu, String mobile) {
		if (controller != null) {
			controller.destroy();
		}
		prefs("MyAPPConfig").edit().putString("QuYu", quyu).putString("Mobile", mobile).commit();
		controller = Robolectric.buildActivity(FullscreenActivity.class).setup();
		activity = controller.get();
		webView = cordovaView(activity.getWindow().getDecorView());
		return shadowOf(webView);
	}

	/** Cordova's splash keeps its state in statics until the activity is destroyed. */
	@After
	public void destroy() {
		// Every test calls start, so controller is set by the time this runs.
		controller.destroy();
	}

	private static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	private static Set<String> tags() {
		// Gives a new empty set when the stub has never stored tags.
		return prefs("XGPushManager").getStringSet("tags", new HashSet<String>());
	}

	private static Set<String> set(String... items) {
		return new HashSet<String>(Arrays.asList(items));
	}

	/** Serves version.js and asfapp.rar where app_uploadurl points, as the update server would. */
	private static HttpServer serve(String versionJs, byte[] apk) throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 18080), 0);
		server.createContext("/", exchange -> {
			// Every path except /version.js gets the apk bytes, so the downloaded file's name or
			// path does not matter.
			byte[] body = exchange.getRequestURI().getPath().equals("/version.js") ? versionJs.getBytes("UTF-8") : apk;
			// An empty apk gives a length of 0. HttpServer treats that as a chunked body of any
			// length, and close() ends it with no bytes.
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		return server;
	}

	/** Idles the main looper until the download's progress dialog closes, or for 5 s. */
	private ProgressDialog progressAfterDownload() throws InterruptedException {
		// Runs at most 100 rounds of 50 ms, which is 5 s. The loop goes on while pd is not yet
		// created or is still showing, and returns pd as it stands after the last round.
		for (int i = 0; i < 100 && (activity.pd == null || activity.pd.isShowing()); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		return activity.pd;
	}

	@Test
	public void startLoadsThePageWithTheBridge() {
		ShadowWebView view = start("", "");
		// The app must open index.html from the assets and expose MyJSCallNative to JavaScript.
		assertEquals("file:///android_asset/www/index.html", view.getLastLoadedUrl());
		assertTrue(view.getJavascriptInterface("MyJSCallNative") instanceof MyJSCallNative);
		assertTrue(webView.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void splashShowsForTenSeconds() {
		start("", "");
		Dialog splash = ShadowDialog.getLatestDialog();
		assertTrue(splash.isShowing());
		// After 9 s the splash is still up, and one more second closes it, so its timeout falls
		// after 9 s and by 10 s.
		ShadowLooper.idleMainLooper(9, SECONDS);
		assertTrue(splash.isShowing());
		ShadowLooper.idleMainLooper(1, SECONDS);
		assertFalse(splash.isShowing());
	}

	@Test
	public void loadErrorShowsTheErrorPage() {
		ShadowWebView view = start("", "");
		String page = "file:///android_asset/www/index.html";
		// Page start comes before the error for the same URL. Idling then lets the posted load of
		// error.html run.
		view.getWebViewClient().onPageStarted(webView, page, null);
		view.getWebViewClient().onReceivedError(webView, -2, "failed", page);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("file:///android_asset/www/error.html", view.getLastLoadedUrl());
	}

	@Test
	public void startTagsEachRegionAndTheMobile() {
		// "a,,b" splits into a, an empty string and b. The empty region adds no tag, so the tags
		// are a, b and the mobile number.
		start("a,,b", "13800000000");
		assertEquals(set("a", "b", "13800000000"), tags());
	}

	@Test
	public void registerSavesAndSwapsTheTags() {
		ShadowWebView view = start("a,b", "111");
		MyJSCallNative bridge = (MyJSCallNative) view.getJavascriptInterface("MyJSCallNative");

		// An empty callback loads no javascript: URL, so index.html stays last. The tag a is
		// dropped and c added; b and 111 are kept.
		bridge.register("b,c", "111", "");
		assertEquals("file:///android_asset/www/index.html", view.getLastLoadedUrl());
		assertEquals(set("b", "c", "111"), tags());

		// Regions and mobile are saved to MyAPPConfig. The old tags b and 111 are deleted, and the
		// callback loads as javascript:done().
		bridge.register("c", "222", "done()");
		assertEquals("c", prefs("MyAPPConfig").getString("QuYu", null));
		assertEquals("222", prefs("MyAPPConfig").getString("Mobile", null));
		assertEquals("javascript:done()", view.getLastLoadedUrl());
		assertEquals(set("c", "222"), tags());
	}

	@Test
	public void alertShowsALongCentredToast() {
		MyJSCallNative bridge = (MyJSCallNative) start("", "").getJavascriptInterface("MyJSCallNative");
		// Empty text shows no toast at all.
		bridge.alert("");
		assertEquals(0, ShadowToast.shownToastCount());
		bridge.alert("已保存");
		assertEquals("已保存", ShadowToast.getTextOfLatestToast());
		assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
		assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
	}

	@Test
	public void newerVersionAsksToUpdate() throws Exception {
		HttpServer server = serve(NEWER, new byte[0]);
		try {
			start("", "");
			AlertDialog dialog = waitForUpdateDialog(5000);
			assertEquals("软件更新", shadowOf(dialog).getTitle());
			assertEquals("当前版本：V1.0  版本号:1,发现版本：1.1  版本号:2,是否更新？", shadowOf(dialog).getMessage());
			// A full back-key press, down then up, must leave the dialog open. Only the negative
			// button closes it, once the looper has run.
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			assertTrue(dialog.isShowing());
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(dialog.isShowing());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void sameVersionOrBadFileAsksNothing() throws Exception {
		// A same-version file (verCode 1) and a non-JSON page must both give no dialog within 3 s.
		for (String versionJs : new String[] {"[{\"verCode\":\"1\",\"verName\":\"1.0\"}]", "<html>"}) {
			HttpServer server = serve(versionJs, new byte[0]);
			try {
				start("", "");
				assertNull(versionJs, waitForUpdateDialog(3000));
			} finally {
				server.stop(0);
			}
		}
	}

	@Test
	public void updateDownloadsAndRefusesAForeignPackage() throws Exception {
		// These bytes are not a package of this app. The test checks that they are saved unchanged
		// and that no activity is started to install them.
		byte[] apk = "not this app".getBytes("UTF-8");
		HttpServer server = serve(NEWER, apk);
		try {
			start("", "");
			waitForUpdateDialog(5000).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			assertFalse(progressAfterDownload().isShowing());
			// The download is saved as asfapp.apk at the root of external storage.
			File saved = new File(Environment.getExternalStorageDirectory(), "asfapp.apk");
			assertArrayEquals(apk, Files.readAllBytes(saved.toPath()));
			assertNull(shadowOf(activity).getNextStartedActivity());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void failedDownloadClosesTheProgressAndSaysSo() throws Exception {
		HttpServer server = serve(NEWER, new byte[0]);
		start("", "");
		AlertDialog dialog = waitForUpdateDialog(5000);
		// Stopping the server after the dialog appears makes the download that the positive button
		// starts fail. The app must then close the progress dialog and toast 下载失败.
		server.stop(0);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertFalse(progressAfterDownload().isShowing());
		assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
	}
}
