/*
 * Robolectric tests for what follows an ad click: AdActivity showing a landing page in its WebView
 * and closing through its CloseView, and DownloadService fetching an APK from the local
 * AdServerStub, firing the download-success trackers and asking the system to install the file.
 * Each test builds its component straight from an Intent.
 */
package com.prilador.sdk;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.Utils;
import com.prilador.sdk.widget.CloseView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LandingPageTest extends ServerTestBase {

	@Test
	public void landingPageLoadsUrlAndCloses() {
		Intent intent = new Intent(app, AdActivity.class).putExtra("url", "http://land.example/p.html");
		AdActivity activity = Robolectric.buildActivity(AdActivity.class, intent).setup().get();
		assertEquals("http://land.example/p.html", shadowOf(activity.webView).getLastLoadedUrl());
		ViewGroup root = (ViewGroup) activity.webView.getParent();
		// The close control is found by type among the WebView's siblings rather than by id, so
		// the test does not depend on where AdActivity adds it.
		for (int i = 0; i < root.getChildCount(); i++) {
			View child = root.getChildAt(i);
			if (child instanceof CloseView) {
				child.performClick();
			}
		}
		assertTrue(activity.isFinishing());
	}

	@Test
	public void downloadServiceFetchesApkReportsAndInstalls() throws Exception {
		serve("game.apk", "APK-BYTES");
		AdEntity ad = new AdEntity();
		ad.lpg = "http://dl.example/game.apk";
		ad.downsucc.add("http://track.example/down1?t=__TMS__");
		// The Intent carries only this record id, so the service has to read the ad's lpg and
		// trackers back from the stored record.
		long id = Utils.insertDownloadRecord(app, ad);
		Intent intent = new Intent(app, DownloadService.class).putExtra("action", "b").putExtra("id", id);
		Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);

		// The download target is DL_PATH plus the MD5 of the landing URL plus ".apk", so the test
		// can find the file without asking the service.
		File apk = new File(DownloadService.DL_PATH + MD5.getMD5(ad.lpg) + ".apk");
		waitForRequest("/down1?t=");
		assertEquals("APK-BYTES", new String(Files.readAllBytes(apk.toPath()), "UTF-8"));
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
	}
}
