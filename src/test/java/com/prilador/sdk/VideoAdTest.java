/*
 * Tests VideoAdManager from loading to playback. The answer is served as video.json, and the file
 * named by vurl is downloaded into DL_PATH and checked against vmd5. playVideoAd then starts
 * InterstitialAdActivity, and the test calls its VideoView's prepared and completion listeners
 * itself. One dynamic proxy implements all three listener interfaces and logs each call as the
 * method name plus its arguments, so keyed calls read onVideoAdClose[k1] and unkeyed ones
 * onVideoAdClose. Cleanup of old cached videos and NewsFlyView's animation thread are tested as
 * well.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.prilador.sdk.listener.LpgClickListener;
import com.prilador.sdk.listener.VideoAdStateListener;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.MD5FileUtil;
import com.prilador.sdk.video.flyview.NewsFlyView;
import com.prilador.sdk.video.flyview.TextSprite;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoAdTest extends ServerTestBase {

	/**
	 * serveVideo passes this as vmd5, so a download of its bytes passes the check.
	 */
	private static final String VMD5 = "a3e5f90e73b958b43380792890d8e4fb"; // of "fake video bytes"

	private final List<String> events = new ArrayList<>();

	private Activity activity;

	private VideoAdManager vm;

	@Before
	public void initVideo() {
		Object l = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{VideoAdListener.class, VideoAdStateListener.class, LpgClickListener.class},
				(p, m, a) -> {
					// Arguments are null for calls without any, which keeps unkeyed events free of
					// brackets.
					events.add(m.getName() + (a == null ? "" : Arrays.toString(a)));
					return null;
				});
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// init runs before every test with that test's Activity, and the same proxy is registered
		// as all three listeners.
		vm = VideoAdManager.getInstance().init(activity, "my app", (VideoAdListener) l);
		vm.setOnLPGClickListener((LpgClickListener) l).setOnVideoAdStateListener((VideoAdStateListener) l);
	}

	private String serveVideo(String name, String vmd5, String more) throws Exception {
		String vurl = "http://cdn.example/" + name;
		// Deleting the cached copy, named by the MD5 of vurl under DL_PATH, forces a fresh
		// download.
		new File(DownloadService.DL_PATH + MD5.getMD5(vurl)).delete();
		serve(name, "fake video bytes");
		serve("video.json", "{\"res\":0,\"vurl\":\"" + vurl + "\",\"vmd5\":\"" + vmd5 + "\"" + more + "}");
		return vurl;
	}

	private InterstitialAdActivity playOut() {
		// The playback screen is started from the caller Activity with FLAG_ACTIVITY_NEW_TASK;
		// building it from that Intent lets the test drive it.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class, intent).setup().get();
		// Robolectric plays no media, so firing onPrepared and then onCompletion simulates a full
		// playback.
		shadowOf(screen.videoView).getOnPreparedListener().onPrepared(new MediaPlayer());
		shadowOf(screen.videoView).getOnCompletionListener().onCompletion(new MediaPlayer());
		return screen;
	}

	private ViewGroup root(Activity screen) {
		// The content frame's first child is the screen's root layout, whose last child the tests
		// use as the close control.
		return (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void videoLoadsCachesPlaysAndReports() throws Exception {
		String vurl = serveVideo("v1.mp4", VMD5, ",\"a\":[\"hi\"],\"vs\":[\"http://track.example/vs1?t=__TMS__\"],"
				+ "\"vc\":[\"http://track.example/vc1?t=__TMS__\"],\"imp\":[\"http://track.example/imp1?t=__TMS__\"]");
		vm.loadVideoAd();
		// A second load while the first is pending must not send a new request, so
		// count("/video.php") stays at 1.
		vm.loadVideoAd();
		waitFor(() -> events.contains("onVideoAdReady"));
		assertTrue(vm.isVideoReady());
		assertEquals(1, count("/video.php"));
		waitForRequest("/v1.mp4");
		assertEquals(VMD5, MD5FileUtil.getFileMD5String(DownloadService.DL_PATH + MD5.getMD5(vurl)));

		vm.playVideoAd();
		InterstitialAdActivity screen = playOut();
		waitForRequest("/vs1?t=");
		waitForRequest("/imp1?t=");
		waitForRequest("/vc1?t=");
		ViewGroup root = root(screen);
		root.getChildAt(root.getChildCount() - 1).performClick();
		assertTrue(screen.isFinishing());
		assertTrue(events.containsAll(Arrays.asList("onVideoAdStart", "onVideoAdComplete", "onVideoAdClose")));
	}

	@Test
	public void wrongMd5FailsCaching() throws Exception {
		String vurl = serveVideo("v4.mp4", "0123456789abcdef0123456789abcdef", "");
		vm.loadVideoAd();
		// A vmd5 mismatch reports the message "缓存失败" through onVideoAdFailed and removes the
		// downloaded file.
		waitFor(() -> events.contains("onVideoAdFailed[缓存失败]"));
		assertFalse(vm.isVideoReady());
		assertFalse(new File(DownloadService.DL_PATH + MD5.getMD5(vurl)).exists());
	}

	@Test
	public void keyedVideoEchoesItsKey() throws Exception {
		serveVideo("v2.mp4", VMD5, ",\"lpg\":\"http://land.example/p.html\",\"lpgclick\":[\"http://track.example/lc1\"]");
		vm.playVideoAd("k2");
		// Playing a key before loading it fails at once, with the key as the last argument.
		assertTrue(events.contains("onVideoAdFailed[请先调用loadVideoAd(String u_Appid)方法,再调用此方法., k2]"));
		vm.loadVideoAd("k1");
		waitFor(() -> events.contains("onVideoAdReadySuccess[k1]"));
		assertTrue(vm.isVideoReady("k1"));
		vm.playVideoAd("k1");
		InterstitialAdActivity screen = playOut();
		assertEquals("k1", screen.getIntent().getStringExtra("uniplayappid"));
		// Tapping the video opens lpg, sends the lpgclick trackers and calls onLpgClick with the
		// URL.
		screen.videoView.performClick();
		assertEquals("http://land.example/p.html", shadowOf(app).getNextStartedActivity().getStringExtra("url"));
		waitForRequest("/lc1");
		assertTrue(events.contains("onLpgClick[http://land.example/p.html]"));
		screen.onBackPressed();
		assertTrue(events.containsAll(Arrays.asList("onVideoAdComplete[k1]", "onVideoAdClose[k1]")));
		// A keyed session reports only keyed callbacks, so the unkeyed onVideoAdClose must not
		// appear.
		assertFalse(events.contains("onVideoAdClose"));
	}

	@Test
	public void htmlOnlyVideoShowsAsInterstitial() throws Exception {
		// An answer with html and no vurl is shown as a WebView page in InterstitialAdActivity.
		serve("video.json", "{\"res\":0,\"html\":\"<p>ad</p>\",\"imp\":[\"http://track.example/himp?t=__TMS__\"]}");
		vm.loadVideoAd();
		waitFor(() -> events.contains("onVideoAdReady"));
		vm.playVideoAd();
		InterstitialAdActivity screen = Robolectric.buildActivity(InterstitialAdActivity.class,
				shadowOf(activity).getNextStartedActivity()).setup().get();
		assertTrue(shadowOf((WebView) root(screen).getChildAt(0)).getLastLoadDataWithBaseURL().data.contains("<p>ad</p>"));
		assertEquals(1, root(screen).getChildCount());
		// The close control is added only after a wait, so 15 s of simulated time grows the root
		// from one child to two.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(15));
		assertEquals("close control after waitsec", 2, root(screen).getChildCount());
		waitForRequest("/himp?t=");
		screen.onBackPressed();
		assertTrue(events.containsAll(Arrays.asList("onVideoAdComplete", "onVideoAdClose")));

		// The same html answer loaded under key h1 must give keyed callbacks when closed with
		// back.
		vm.loadVideoAd("h1");
		waitFor(() -> events.contains("onVideoAdReadySuccess[h1]"));
		vm.playVideoAd("h1");
		screen = Robolectric.buildActivity(InterstitialAdActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		screen.onBackPressed();
		assertTrue(events.containsAll(Arrays.asList("onVideoAdComplete[h1]", "onVideoAdClose[h1]")));
	}

	@Test
	public void loadDeletesCachedVideoPlayedLongerAgoThanVdeltm() throws Exception {
		AdCacheStore store = AdCacheStore.getInstance(app);
		File[] cached = {new File(DownloadService.DL_PATH + "old"), new File(DownloadService.DL_PATH + "recent")};
		for (File f : cached) {
			f.getParentFile().mkdirs();
			assertTrue(f.createNewFile() || f.exists());
			// Registering each name with saveVurlMd5 makes the cleanup treat the file as a cached
			// video.
			store.saveVurlMd5(f.getName());
		}
		// With vdeltm 10, the file last played 100000 ms ago is deleted on load, while the one
		// played just now is kept.
		store.savaPlayVurlTime("old", System.currentTimeMillis() - 100000);
		store.savaPlayVurlTime("recent", System.currentTimeMillis());
		serveVideo("v3.mp4", VMD5, ",\"vdeltm\":10");
		vm.loadVideoAd();
		waitFor(() -> events.contains("onVideoAdReady"));
		assertFalse(cached[0].exists());
		assertTrue(cached[1].exists());
	}

	@Test
	public void flyViewRequeuesWordsAfterSpeedChangeAndStopsBeforeLayout() throws Exception {
		TextSprite word = new TextSprite(null, "hi", 0xFFFFFFFF);
		NewsFlyView fly = new NewsFlyView(activity);
		fly.init(activity, new ArrayList<>(Arrays.asList(word)), 25, 3);
		fly.layout(0, 0, 1080, 800);
		waitFor(word::isAdd);
		fly.setPause(true);
		Thread.sleep(100);
		// A speed change while paused is expected to take the word off screen (isAdd false), so it
		// is added again after resuming.
		fly.setMax_speed(3f);
		assertFalse(word.isAdd());
		fly.setPause(false);
		waitFor(word::isAdd);
		fly.stop();

		// The thread set is snapshotted first, so the AnimationThread started by init can be found
		// by class name and shown to end within 2 s of stop, even though the view never had a
		// layout.
		Set<Thread> before = Thread.getAllStackTraces().keySet();
		NewsFlyView unlaid = new NewsFlyView(activity);
		unlaid.init(activity, new ArrayList<>(), 25, 3);
		unlaid.stop();
		List<Thread> started = new ArrayList<>(Thread.getAllStackTraces().keySet());
		started.removeAll(before);
		started.removeIf(t -> !t.getClass().getName().endsWith("NewsFlyView$AnimationThread"));
		assertEquals(1, started.size());
		started.get(0).join(2000);
		assertFalse(started.get(0).isAlive());
	}
}
