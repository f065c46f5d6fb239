/*
 * Runs SplashAdView through its shown and failed paths with a plain Activity and an empty
 * FrameLayout as container, recording listener calls as strings in events.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.prilador.sdk.api.ErrorCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashAdViewTest extends ServerTestBase {

	final List<String> events = new ArrayList<>();
	final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
	final FrameLayout container = new FrameLayout(activity);

	SplashAdView create() {
		return new SplashAdView(activity, container, "my app", InterstitialAdTest.recorder(SplashAdListener.class, events));
	}

	@Test
	public void showsInContainerAndDismissesAfterFiveSeconds() throws Exception {
		serve("splash.json", "{\"res\":0,\"adt\":4,\"html\":\"<p>splash</p>\"}");
		SplashAdView splash = create();
		// The WebView exists once the answer is loaded, but it is added to the container only
		// after onPageFinished, which the test calls itself because Robolectric renders nothing.
		waitFor(() -> splash.webView != null);
		assertEquals(0, container.getChildCount());
		shadowOf(splash.webView).getWebViewClient().onPageFinished(splash.webView, "");
		assertSame(splash.webView, container.getChildAt(0));
		assertEquals("[onSplashAdShow]", events.toString());
		// Dismissal is due 5000 ms after showing: at 4999 ms only the show event exists, and one
		// more millisecond adds onSplashAdDismiss.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4999));
		assertEquals(1, events.size());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertEquals("[onSplashAdShow, onSplashAdDismiss]", events.toString());
		splash.removeSplashAdView();
		assertEquals(0, container.getChildCount());
	}

	@Test
	public void answerWithoutAdFails() throws Exception {
		serve("splash.json", "{\"res\":1,\"msg\":\"none\"}");
		SplashAdView splash = create();
		waitFor(() -> !events.isEmpty());
		// An answer with res 1 reports ErrorCode.AD_NOT_FOUND rather than the server's msg.
		assertEquals("[onSplashAdFailed:" + ErrorCode.AD_NOT_FOUND.getCode() + "]", events.toString());
		splash.setVisible(View.GONE);
	}
}
