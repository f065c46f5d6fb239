package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

/**
 * The landing page: shows the url extra in a web view, with a close control. An APK the page
 * downloads goes to DownloadService with the tracking lists this screen was given.
 */
public class AdActivity extends Activity implements DownloadListener {

	WebView webView;

	/** Opens the ad's lpg as its landing page: an APK is downloaded, any other page shown here. */
	static void openLandingPage(Context context, AdEntity ad) {
		if (Utils.isAPK(ad.lpg) || ad.lpg.contains(".apk")) {
			startDownload(context, ad);
		} else {
			Intent intent = new Intent(context.getApplicationContext(), AdActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra("url", ad.lpg);
			intent.putExtra("dtimes", ad.dtimes);
			intent.putExtra("downsucc ", ad.downsucc);
			intent.putExtra("installsucc", ad.installsucc);
			intent.putExtra("appactive", ad.appactive);
			context.getApplicationContext().startActivity(intent);
		}
	}

	/** Stores the download of the ad's lpg and hands it to DownloadService. */
	static void startDownload(Context context, AdEntity ad) {
		Intent downloader = new Intent(context.getApplicationContext(), DownloadService.class);
		downloader.putExtra("action", "b");
		downloader.putExtra("id", Utils.insertDownloadRecord(context, ad));
		downloader.putExtra("dtimes", ad.dtimes);
		context.getApplicationContext().startService(downloader);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout root = new FrameLayout(this);
		webView = new WebView(this);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient());
		webView.setDownloadListener(this);
		root.addView(webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		InterstitialAdActivity.addCloseView(root, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setContentView(root);
		webView.loadUrl(getIntent().getStringExtra("url"));
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		startDownload(this, adFrom(getIntent(), url));
	}

	/** The ad whose landing page is url, with the download tracking an intent's extras hold. */
	static AdEntity adFrom(Intent in, String url) {
		AdEntity ad = new AdEntity();
		ad.lpg = url;
		ad.pkg = in.getStringExtra("pkg");
		ad.dtimes = in.getIntExtra("dtimes", 0);
		ad.downsucc = tracks(in, "downsucc ");
		ad.installsucc = tracks(in, "installsucc");
		ad.appactive = tracks(in, "appactive");
		return ad;
	}

	@SuppressWarnings("unchecked")
	static ArrayList<String> tracks(Intent in, String key) {
		ArrayList<String> tracks = (ArrayList<String>) in.getSerializableExtra(key);
		return tracks == null ? new ArrayList<String>() : tracks;
	}

	@Override
	public void onBackPressed() {
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			super.onBackPressed();
		}
	}
}
