/*
 * Tests AdNative, the native-ad loader, against the local server. They cover loading a feed slot,
 * counting failures in AdCacheStore, and reporting impressions and clicks with their macros
 * filled. They also cover routing a click to a landing page, an APK download, a deep link or a
 * click-id lookup. Tests reset the singleton with clear() and init() and then write feed.json,
 * which the server returns for requests whose slotid is "feed". The listener appends either the
 * NativeAdInfo or the failure argument to one list, which load() polls.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.DatabaseHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NativeAdTest extends ServerTestBase {

	/**
	 * Callbacks in arrival order; load() clears it before each request, so index 0 is the answer
	 * to that request.
	 */
	private final List<Object> results = new ArrayList<>();

	private final NativeAdListener listener = new NativeAdListener() {
		@Override
		public void onAdRecieved(String msg, NativeAdInfo info) {
			results.add(info);
		}

		@Override
		public void onAdFailed(String failed) {
			results.add(failed);
		}
	};

	/**
	 * The answer file is written before the request, because the server reads it anew on every
	 * request; the result is a NativeAdInfo or the failure value (message or error code).
	 */
	private Object load(String feed) throws Exception {
		serve("feed.json", feed);
		results.clear();
		AdNative.getInstance().loadAdNativeData(listener);
		waitFor(() -> !results.isEmpty());
		return results.get(0);
	}

	/**
	 * The prefixed "res":0 makes every answer built here a successful one, and the reset restarts
	 * the ad index at 0.
	 */
	private NativeAdInfo loadAd(String fields) throws Exception {
		AdNative.getInstance().clear();
		AdNative.getInstance().init(app, "my app", listener);
		return (NativeAdInfo) load("{\"res\":0," + fields + "}");
	}

	@Test
	public void loadReportsAdOrFailureAndCountsFailures() throws Exception {
		AdNative.getInstance().clear();
		AdNative.getInstance().init(app, "My App", listener);
		AdCacheStore store = AdCacheStore.getInstance(app);
		// With res 1 the server's msg reaches onAdFailed, with res 2 it gets
		// ErrorCode.FOUND_AD_ERR; each failure raises the stored count by one, and the success
		// below resets it to 0.
		assertEquals("none today", load("{\"res\":1,\"msg\":\"none today\"}"));
		assertEquals(1, store.getNcont());
		assertEquals(ErrorCode.FOUND_AD_ERR.getCode(), load("{\"res\":2}"));
		assertEquals(2, store.getNcont());

		NativeAdInfo info = (NativeAdInfo) load("{\"res\":0,\"title\":\"T\",\"txt\":\"D\",\"img\":\"http://i.example/a.jpg\","
				+ "\"icon\":\"http://i.example/i.png\",\"adlogo\":\"http://i.example/l.png\"}");
		assertEquals("T", info.getTitle());
		assertEquals("D", info.getDesc());
		assertEquals("http://i.example/a.jpg", info.getImage_url());
		assertEquals("http://i.example/i.png", info.getIcon());
		// adlogo maps to getIcon_url and icon to getIcon, so the two getters are not
		// interchangeable.
		assertEquals("http://i.example/l.png", info.getIcon_url());
		assertEquals(0, info.getIndex());
		assertEquals(0, store.getNcont());
		// The app name "My App" must be sent as appid "myapp", lower-cased with the space removed.
		assertTrue(server.bodies().get(server.bodies().size() - 1).contains("\"appid\":\"myapp\""));
	}

	@Test
	public void loadWithoutListenerLetsNextLoadThrough() throws Exception {
		AdNative.getInstance().clear();
		// With no listener the answer has nowhere to go; the request state must still return to
		// STATE_IDLE, or the following load() would get no callback, and the index keeps counting
		// to 1.
		AdNative.getInstance().setAdNativeListener(null);
		AdNative.getInstance().init(app, "my app");
		serve("feed.json", "{\"res\":0,\"title\":\"T\"}");
		AdNative.getInstance().loadAdNativeData();
		waitFor(() -> AdNative.getInstance().requestState == AdNative.STATE_IDLE);
		assertEquals(1, ((NativeAdInfo) load("{\"res\":0,\"title\":\"T2\"}")).getIndex());
	}

	@Test
	public void displayReportsImpressionsWithMacros() throws Exception {
		NativeAdInfo info = loadAd("\"imp\":[\"http://track.example/imp1?t=__TMS__\"]");
		AdNative.getInstance().onDisplay(info.getIndex());
		assertTrue(waitForRequest("/imp1?t=").matches(".*t=\\d+$"));
	}

	@Test
	public void clickOpensLandingPageWithCoordinates() throws Exception {
		NativeAdInfo info = loadAd("\"lpg\":\"http://land.example/p.html?d=__DWXY__&u=__UPXY__\","
				+ "\"click\":[\"http://track.example/clk1?d=__DWXY__&u=__UPXY__\"]");
		// The numbers are down x, down y, up x, up y; __DWXY__ and __UPXY__ become 10.0x20.0 and
		// 30.0x40.0 in both the landing URL and the tracker.
		AdNative.getInstance().setOnClickListener(info.getIndex(), 10, 20, 30, 40);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://land.example/p.html?d=10.0x20.0&u=30.0x40.0", started.getStringExtra("url"));
		waitForRequest("/clk1?d=10.0x20.0&u=30.0x40.0");

		// With no Activity the page still opens, from the application, so FLAG_ACTIVITY_NEW_TASK
		// must be set as Android requires outside an Activity.
		AdNative.getInstance().setOnClickListener((Activity) null);
		started = shadowOf(app).getNextStartedActivity();
		assertEquals(AdActivity.class.getName(), started.getComponent().getClassName());
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void clickOnApkStoresRecordAndStartsDownload() throws Exception {
		NativeAdInfo info = loadAd("\"lpg\":\"http://dl.example/game.apk\"");
		AdNative.getInstance().setOnClickListener(info.getIndex(), 1, 2, 3, 4);
		// An APK landing URL starts DownloadService instead of AdActivity, and its id extra must
		// name a stored row holding that URL.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
		SQLiteDatabase db = new DatabaseHelper(app).getReadableDatabase();
		Cursor c = db.query(DatabaseHelper.TABLE_RECORDS,
				new String[]{DatabaseHelper.COLUMN_URL}, DatabaseHelper.COLUMN_ID + "=" + service.getLongExtra("id", -1), null, null, null, null);
		assertTrue(c.moveToFirst());
		assertEquals("http://dl.example/game.apk", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void clickOpensResolvableDeeplink() throws Exception {
		Intent deep = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://open/1"));
		ResolveInfo handler = new ResolveInfo();
		handler.activityInfo = new ActivityInfo();
		handler.activityInfo.packageName = "com.other";
		handler.activityInfo.name = "com.other.Main";
		// Registering a handler makes the deep link resolvable; it is then opened instead of lpg,
		// and the click tracker is still sent.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(deep, handler);
		NativeAdInfo info = loadAd("\"lpg\":\"http://land.example/p.html\",\"dplink\":\"myapp://open/1\","
				+ "\"click\":[\"http://track.example/clk3\"]");
		AdNative.getInstance().setOnClickListener(info.getIndex(), 1, 2, 3, 4);
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("myapp://open/1"), started.getData());
		waitForRequest("/clk3");
	}

	@Test
	public void clickTypeOneUsesClickIdAnswer() throws Exception {
		// With clktype 1, lpg is fetched first: the answer's clickid fills __CLICK_ID__ in the
		// trackers and its dstlink becomes the page shown.
		serve("gdt.json", "{\"ret\":0,\"clickid\":\"CID9\",\"dstlink\":\"http://land.example/dst.html\"}");
		NativeAdInfo info = loadAd("\"clktype\":1,\"lpg\":\"http://click.example/gdt.json\","
				+ "\"click\":[\"http://track.example/clk2?id=__CLICK_ID__\"]");
		AdNative.getInstance().setOnClickListener(info.getIndex(), 1, 2, 3, 4);
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals("http://land.example/dst.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		waitForRequest("/clk2?id=CID9");
	}

	@Test
	public void parserMapsAnswer() throws Exception {
		AdEntity ad = (AdEntity) new AdParser().parse("{\"res\":0,\"title\":\"T\",\"clktype\":1,\"imp\":[\"u1\",\"u2\"]}");
		assertEquals(0, ad.res);
		assertEquals("T", ad.title);
		assertEquals(1, ad.clktype);
		assertEquals(2, ad.imp.size());
		assertEquals("u2", ad.imp.get(1));
		// Input that is not JSON gives res -1 instead of an exception.
		assertEquals(-1, ((AdEntity) new AdParser().parse("<html>")).res);
		AdEntity none = (AdEntity) new AdParser().parse("{\"res\":3,\"msg\":\"no fill\"}");
		assertEquals(3, none.res);
		assertEquals("no fill", none.msg);
	}
}
