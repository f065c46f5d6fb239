/*
 * Callers hand over the content wrapper through the static pendingWrapper before starting the
 * screen, and onCreate takes it; the intent's extras carry everything else, including the video
 * url and its tracking lists. The close control, back key, close broadcast and onDestroy all lead
 * to teardown, which the closed flag makes run once and which cancels every pending handler task.
 * In video mode, the listener chosen by the uniplayappid extra gets start, progress, complete and
 * close calls, and ReportRule sends tracking at start, at completion and on landing-page taps.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

import com.prilador.sdk.listener.LpgClickListener;
import com.prilador.sdk.listener.VideoAdStateListener;
import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.video.flyview.NewsFlyView;
import com.prilador.sdk.video.flyview.TextSprite;
import com.prilador.sdk.widget.CloseView;

import java.util.ArrayList;

/**
 * The full-screen ad. Content mode shows an AdActivityContentWrapper's view (interstitial HTML);
 * video mode, started with the "vurl" extra, plays the cached video and reports its tracking.
 * Either mode closes from its close control, the back key, or the close broadcast.
 */
public class InterstitialAdActivity extends Activity {

	/** The broadcast that closes this screen, spelled as InterstitialAd sends it. */
	static final String CLOSE_ACTION = "com.prilador.sdk.clocseInterstitialAdActivity";

	/** The wrapper of the next screen to start: it cannot travel in an Intent. */
	private static AdActivityContentWrapper pendingWrapper;

	/**
	 * Set only in content mode, and teardown uses it to tell the two modes apart.
	 */
	private AdActivityContentWrapper wrapper;

	private FrameLayout root;

	private CloseView closeView;

	/**
	 * Guards teardown, which both close and onDestroy call.
	 */
	private boolean closed;

	/**
	 * Runs the delayed close control and the progress ticks on the main thread; teardown clears
	 * all of its messages.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	VideoView videoView;

	private NewsFlyView flyView;

	/**
	 * Holds the uniplayappid extra; when it is set, video events go to the state listener along
	 * with this key.
	 */
	private String key;

	/** The video's listener: the plain one, or the keyed one when the screen has a key. */
	private VideoAdListener videoListener;

	private VideoAdStateListener stateListener;

	/**
	 * Keeps start tracking from being sent again if onPrepared fires a second time.
	 */
	private boolean started;

	private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			close();
		}
	};

	/**
	 * The wrapper is set before the start, so the next screen's onCreate can take it and clear it.
	 */
	public static void startActivity(Activity activity, AdActivityContentWrapper wrapper, Bundle bundle) {
		pendingWrapper = wrapper;
		activity.startActivity(new Intent(activity, InterstitialAdActivity.class).putExtras(bundle));
	}

	/**
	 * For callers without an Activity, so the screen is started in a new task.
	 */
	public static void startPushActivity(Context context, AdActivityContentWrapper wrapper, Bundle bundle) {
		pendingWrapper = wrapper;
		context.startActivity(new Intent(context, InterstitialAdActivity.class).putExtras(bundle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		root = new FrameLayout(this);
		setContentView(root);
		// On O and later, the receiver is registered as not exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(closeReceiver, new IntentFilter(CLOSE_ACTION), Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(closeReceiver, new IntentFilter(CLOSE_ACTION));
		}
		// The vurl extra selects video mode; otherwise the pending wrapper is shown.
		if (getIntent().hasExtra("vurl")) {
			showVideo();
		} else {
			showContent();
		}
		// Added after the ad view, so the logo is drawn above it.
		byte[] logo = getIntent().getByteArrayExtra("video_topleft_logo");
		if (logo != null) {
			ImageView logoView = new ImageView(this);
			logoView.setImageBitmap(BitmapFactory.decodeByteArray(logo, 0, logo.length));
			root.addView(logoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
		}
	}

	private void showContent() {
		// Taken and cleared at once, so no later screen shows the same wrapper again.
		wrapper = pendingWrapper;
		pendingWrapper = null;
		// No wrapper was handed over, so the screen closes at once.
		if (wrapper == null) {
			finish();
			return;
		}
		if (getIntent().getBooleanExtra("video_interstitia_full", false)) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			root.setBackgroundColor(0xFF000000);
		}
		View content = wrapper.getContentView(this);
		// A view still attached elsewhere must be detached first, because addView throws for a
		// view that already has a parent.
		if (content.getParent() instanceof ViewGroup) {
			((ViewGroup) content.getParent()).removeView(content);
		}
		root.addView(content, wrapper.getContentLayoutParams());
		// A waitsec of 3 shows the close control after 3000 ms; 0 or less shows it at once.
		int waitsec = getIntent().getIntExtra("waitsec", 0);
		if (waitsec > 0) {
			showCloseViewAfter(waitsec);
		} else {
			showCloseView();
		}
		// Told once the content is on screen and the close control is placed or scheduled.
		wrapper.done();
	}

	void showCloseView() {
		// Only one close control is ever added, and none once the screen is finishing, because a
		// delayed call can arrive late.
		if (closeView != null || isFinishing()) {
			return;
		}
		closeView = addCloseView(root, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				close();
			}
		});
	}

	/**
	 * Seconds become milliseconds as a long, so large values cannot overflow an int.
	 */
	private void showCloseViewAfter(int seconds) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showCloseView();
			}
		}, seconds * 1000L);
	}

	/** Adds a close control of Constants.CLOSE_BUTTON dp to the top right corner of root. */
	static CloseView addCloseView(FrameLayout root, View.OnClickListener onClick) {
		CloseView closeView = new CloseView(root.getContext());
		// Converts dp to px; for example, 28 dp at 480 dpi (density 3) gives 84 px.
		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, Constants.CLOSE_BUTTON, root.getResources().getDisplayMetrics());
		root.addView(closeView, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
		closeView.setOnClickListener(onClick);
		return closeView;
	}

	void close() {
		teardown();
		finish();
	}

	/** Runs once: the wrapper's teardown, or the video's close callback. */
	private void teardown() {
		if (closed) {
			return;
		}
		closed = true;
		handler.removeCallbacksAndMessages(null);
		if (flyView != null) {
			flyView.stop();
		}
		// Content mode detaches the wrapper's view. Video mode stops playback and tells whichever
		// listener showVideo picked.
		if (wrapper != null) {
			wrapper.stopContent();
		} else if (videoView != null) {
			videoView.stopPlayback();
			if (stateListener != null) stateListener.onVideoAdClose(key);
			if (videoListener != null) videoListener.onVideoAdClose();
		}
	}

	@Override
	public void onBackPressed() {
		close();
	}

	@Override
	protected void onDestroy() {
		// The receiver is dropped first; teardown then does nothing if close has already run.
		unregisterReceiver(closeReceiver);
		teardown();
		super.onDestroy();
	}

	private ArrayList<String> tracks(String extra) {
		return AdActivity.tracks(getIntent(), extra);
	}

	private void showVideo() {
		final Intent in = getIntent();
		key = in.getStringExtra("uniplayappid");
		// Without a key, the plain listener gets the events; with a key, the state listener gets
		// them.
		if (key == null) {
			videoListener = VideoAdManager.getInstance().getVideoAdListener();
		} else {
			stateListener = VideoAdManager.getInstance().getOnVideoAdStateListener();
		}
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		root.setBackgroundColor(0xFF000000);
		videoView = new VideoView(this);
		root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
		// The cached file sits in DownloadService's folder, named by the MD5 of vurl with no
		// extension.
		videoView.setVideoPath(DownloadService.DL_PATH + MD5.getMD5(in.getStringExtra("vurl")));
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// An ismute of 1 silences the player; any other value keeps the volume.
				if (in.getIntExtra(ParserTags.ismute, 0) == 1) {
					mp.setVolume(0, 0);
				}
				videoView.start();
				onVideoStart();
			}
		});
		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onVideoComplete();
			}
		});
		// Tapping the video opens the landing page.
		videoView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openLandingPage();
			}
		});

		// Each word in the words extra flies across the video in white; an empty list adds no fly
		// view.
		ArrayList<String> words = tracks(ParserTags.words);
		if (!words.isEmpty()) {
			ArrayList<TextSprite> sprites = new ArrayList<TextSprite>();
			for (String word : words) {
				sprites.add(new TextSprite(null, word, 0xFFFFFFFF));
			}
			flyView = new NewsFlyView(this);
			flyView.init(this, sprites, 25, 3);
			root.addView(flyView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}

		// The closeTiem extra is in seconds. If it is missing or not positive, the close control
		// waits until the video completes.
		int closeTime = in.getIntExtra("closeTiem", -1);
		if (closeTime > 0) {
			showCloseViewAfter(closeTime);
		}
	}

	/**
	 * Reports position and duration once a second to the plain listener, from onVideoStart until
	 * completion or teardown.
	 */
	private final Runnable progress = new Runnable() {
		@Override
		public void run() {
			if (videoListener != null) {
				videoListener.onVideoAdProgress(videoView.getCurrentPosition(), videoView.getDuration());
			}
			handler.postDelayed(this, 1000);
		}
	};

	void onVideoStart() {
		if (started) {
			return;
		}
		started = true;
		// The vs list is sent with the start position, and the imp list is sent alongside it.
		new ReportRule.Builder().arrayList(tracks("vs")).sendTypeId(525).currentPosition(videoView.getCurrentPosition()).build().sendReportTrack();
		new ReportRule.Builder().arrayList(tracks("imp")).sendTypeId(523).build().sendReportTrack();
		if (videoListener != null) {
			videoListener.onVideoAdStart();
		}
		handler.post(progress);
	}

	void onVideoComplete() {
		// Stops the progress ticks before completion is reported.
		handler.removeCallbacks(progress);
		new ReportRule.Builder().arrayList(tracks("vc")).sendTypeId(527).currentPosition(videoView.getDuration()).build().sendReportTrack();
		if (stateListener != null) stateListener.onVideoAdComplete(key);
		if (videoListener != null) videoListener.onVideoAdComplete();
		String vhtml = getIntent().getStringExtra("vhtml");
		String lurl = getIntent().getStringExtra("lurl");
		// vhtml takes precedence over lurl when both are set.
		if (!TextUtils.isEmpty(vhtml) || !TextUtils.isEmpty(lurl)) {
			WebView endCard = new WebView(this);
			endCard.getSettings().setJavaScriptEnabled(true);
			if (!TextUtils.isEmpty(vhtml)) {
				endCard.loadDataWithBaseURL("", vhtml, "text/html", "UTF-8", "");
			} else {
				endCard.loadUrl(lurl);
			}
			endCard.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openLandingPage();
				}
			});
			// Index 1 places the end card just above the video at index 0 and below the views
			// added after it, such as the fly view and close control.
			root.addView(endCard, 1, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		}
		// Completion always brings up the close control, unless it is already shown.
		showCloseView();
	}

	/** Opens the lpg extra as the landing page, reports lpgclick and tells the LpgClickListener. */
	void openLandingPage() {
		String lpg = getIntent().getStringExtra("lpg");
		// With no lpg extra, a tap does nothing.
		if (TextUtils.isEmpty(lpg)) {
			return;
		}
		AdActivity.openLandingPage(this, AdActivity.adFrom(getIntent(), lpg));
		new ReportRule.Builder().arrayList(tracks("lpgclick")).sendTypeId(524).build().sendReportTrack();
		LpgClickListener lpgListener = VideoAdManager.getInstance().getOnVideoLPGListener();
		if (lpgListener != null) {
			lpgListener.onLpgClick(lpg);
		}
	}
}
