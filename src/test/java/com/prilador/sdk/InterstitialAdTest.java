/*
 * Robolectric tests of InterstitialAd against the ServerTestBase server: loading, showing and
 * closing, refusals (too frequent, adswitch off, offline at construction), push ads, the page's
 * JavaScript bridge and the ad's size in each orientation. Listener calls are captured as strings
 * in events, so most checks compare the exact order of callbacks.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.prilador.sdk.api.ErrorCode;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest extends ServerTestBase {

	/**
	 * The served ad answer: HTML with both placeholders, an impression URL with __TMS__, and click
	 * and landing URLs with __DWXY__ and __UPXY__, so tests can see each macro filled.
	 */
	static final String AD = "{\"res\":0,\"html\":\"<p>{_CLOSE-TIME_}|{_AD-LOGO_}</p>\",\"imp\":[\"http://track.example/imp1?t=__TMS__\"],"
			+ "\"click\":[\"http://track.example/clk1?xy=__DWXY__,__UPXY__\"],\"lpg\":\"http://lp.example/p?d=__DWXY__&u=__UPXY__\"}";

	final List<String> events = new ArrayList<>();
	Activity activity;
	InterstitialAd ia;

	@SuppressWarnings("unchecked")
	static <T> T recorder(Class<T> type, List<String> events) {
		// Dynamic proxy recording each call as its name plus first argument, e.g.
		// "onInterstitialAdFailed:Request Too Frequent"; it returns null, so it suits only void
		// listener methods.
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
				(p, m, a) -> {
					events.add(m.getName() + (a == null ? "" : ":" + a[0]));
					return null;
				});
	}

	@Before
	public void create() {
		// click_send is static and shared between tests, so it is cleared to keep one test's
		// clicks from affecting the next.
		Constants.click_send.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	void newAd() {
		ia = new InterstitialAd(activity, "my app");
		ia.setInterstitialAdListener(recorder(InterstitialAdListener.class, events));
	}

	void loadReady() throws Exception {
		serve("interst.json", AD);
		ia.loadInterstitialAd();
		waitFor(() -> ia.webView != null);
		// Robolectric does not render pages, so page finish is fired by hand; the ready callback
		// waits for it.
		shadowOf(ia.webView).getWebViewClient().onPageFinished(ia.webView, "");
	}

	InterstitialAdActivity show() {
		ia.showInterstitialAd(activity);
		// Robolectric only records started activities, so the screen is built from the captured
		// intent.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
	}

	@Test
	public void loadsShowsAndCloses() throws Exception {
		newAd();
		ia.setCloseTiem(5);
		ia.setAdLogo("L.png");
		loadReady();
		// Close time 5 and logo L.png replace the two placeholders.
		assertEquals("<p>5|L.png</p>", shadowOf(ia.webView).getLastLoadDataWithBaseURL().data);
		assertEquals("[onInterstitialAdReady]", events.toString());
		assertTrue(ia.isInterstitialAdReady());
		// A second load while an ad is ready is refused with APP_FREQUENCY_LIMIT.
		ia.loadInterstitialAd();
		assertEquals("onInterstitialAdFailed:" + ErrorCode.APP_FREQUENCY_LIMIT.getCode(), events.get(1));

		InterstitialAdActivity screen = show();
		ViewGroup root = (ViewGroup) ia.webView.getParent();
		assertSame(screen, root.getContext());
		waitForRequest("/imp1?t=");
		assertEquals("onInterstitialAdShow", events.get(2));
		// Clicks the last child of the web view's parent, which the test expects to finish the
		// screen and report close.
		root.getChildAt(root.getChildCount() - 1).performClick();
		assertTrue(screen.isFinishing());
		assertEquals("onInterstitialAdClose", events.get(3));
	}

	@Test
	public void showBeforeAnyAdStartsNothing() {
		newAd();
		ia.showInterstitialAd(activity);
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(events.isEmpty());
	}

	@Test
	public void instanceMadeOfflineLoadsOnceOnline() throws Exception {
		AdManager.getInstance().initAdManager(app, "my app");
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo online = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(null);
		ia = new InterstitialAd(activity, recorder(InterstitialAdListener.class, events));
		shadowOf(cm).setActiveNetworkInfo(online);
		loadReady();
		// The instance made offline reports a network failure at once, yet a later load succeeds
		// once online.
		assertEquals("[onInterstitialAdFailed:Network Error, onInterstitialAdReady]", events.toString());
	}

	@Test
	public void adswitchOffRefusesLoad() throws Exception {
		serve("config.json", "{\"interst\":{\"adswitch\":false}}");
		newAd();
		waitFor(() -> Boolean.FALSE.equals(ConfigureModule.getConfigureData("interst", "adswitch")));
		ia.loadInterstitialAd();
		assertEquals("[onInterstitialAdFailed:Adswitch Disable]", events.toString());
	}

	@Test
	public void pushAdOpensScreenOncePageFinishes() throws Exception {
		AdEntity ad = new AdEntity();
		ad.html = "<p>{_CLOSE-TIME_}|{_AD-LOGO_}</p>";
		ad.imp.add("http://track.example/pimp?t=__TMS__");
		newAd();
		ia.showPushInterstitialAd(app, ad);
		assertEquals(ad.html, shadowOf(ia.webView).getLastLoadDataWithBaseURL().data);
		// No screen starts before the page finishes.
		assertNull(shadowOf(app).getNextStartedActivity());
		shadowOf(ia.webView).getWebViewClient().onPageFinished(ia.webView, "");
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(InterstitialAdActivity.class.getName(), intent.getComponent().getClassName());
		waitForRequest("/pimp?t=");
	}

	@Test
	public void pageBridgeReportsClickOnceAndCloses() throws Exception {
		newAd();
		loadReady();
		WZAdWebView web = ia.webView;
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 20, 0));
		web.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 20, 0));
		// Down and up at (10, 20) fill both macros of lpg with "10.0x20.0".
		assertEquals("http://lp.example/p?d=10.0x20.0&u=10.0x20.0", web.ad.lpg);

		web.javaScriptInterface.click();
		// Called twice to check that the click track is sent only once.
		web.javaScriptInterface.click();
		assertTrue(waitForRequest("/clk1").contains("xy=10.0x20.0,10.0x20.0"));
		waitFor(() -> events.size() == 3);
		assertEquals("onInterstitialAdClick", events.get(2));
		// Leaves time for a second click request to arrive before counting.
		Thread.sleep(300);
		assertEquals(1, count("/clk1"));

		InterstitialAdActivity screen = show();
		// The bridge's close must finish the shown screen and report close.
		web.javaScriptInterface.close();
		waitFor(screen::isFinishing);
		assertEquals("onInterstitialAdClose", events.get(events.size() - 1));
	}

	@Test
	public void portraitLayoutKeepsServerSizeElseFitsWidth() throws Exception {
		// Portrait: the HTML path keeps 300x250; the sized path gets 310x258, about the same 6:5
		// ratio.
		assertLayouts(false, 300, 250, 310, 258);
	}

	@Test
	@Config(qualifiers = "land")
	public void landscapeLayoutFillsScreenOrFitsShortSide() throws Exception {
		// Landscape: the HTML path fills the screen at 470x320; the sized path gets 265x220.
		assertLayouts(true, 470, 320, 265, 220);
	}

	/** Server size 300x250 through showHtmlAd gives the first size, the sized type through showInterstitialAd the second. */
	private void assertLayouts(boolean full, int htmlW, int htmlH, int w, int h) throws Exception {
		AdEntity ad = new AdEntity();
		ad.html = "<p/>";
		ad.adw = 300;
		ad.adh = 250;
		newAd();
		ia.showHtmlAd(activity, ad);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// The full-screen extra is expected only in the landscape run.
		assertEquals(full, intent.getBooleanExtra("video_interstitia_full", false));
		Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup();
		assertSize(htmlW, htmlH);
		show();
		assertSize(w, h);
	}

	void assertSize(int w, int h) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ia.webView.getLayoutParams();
		// Compared as one "WxH" string so a failure shows both numbers.
		assertEquals(w + "x" + h, lp.width + "x" + lp.height);
	}
}
