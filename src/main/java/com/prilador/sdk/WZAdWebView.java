/*
 * WebView that shows ad HTML and tracks taps on it. The constructor configures settings and
 * registers a JavaScriptInterface under the name "wzad". It also registers this view as the
 * interface's click callback and as its own download listener. onTouchEvent records the press and
 * release points, and on release rewrites the ad's landing link with those coordinates. When page
 * script reports a click through onWebViewClick, the tracking URLs are filtered and sent with the
 * same coordinates. Ad listeners and the ad itself are passed through to the JavaScript interface.
 * setAd must be called before the first touch release, because that release dereferences ad.
 */
package com.prilador.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.WebSettings;

import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

public class WZAdWebView extends BaseWebView implements DownloadListener,WebViewClickCallback {
	
	/**
	 * Coordinates of the latest press and release. Both the landing-link rewrite and the click
	 * report read them.
	 */
	float downX,downY,upX,upY;
	JavaScriptInterface javaScriptInterface;
	private WebViewListener webClickListener;
	public AdEntity ad;

	@SuppressLint({ "SetJavaScriptEnabled", "NewApi", "DefaultLocale" })
	public WZAdWebView(Context context) {
		super(context);
		this.setAnimationCacheEnabled(true);
		this.setVerticalScrollBarEnabled(false);
		this.setHorizontalScrollBarEnabled(false);
		this.setDrawingCacheEnabled(true);
		this.setOverScrollMode(View.OVER_SCROLL_NEVER);
		this.setVerticalScrollBarEnabled(true);
		this.setVerticalScrollbarOverlay(true);
		CookieManager.getInstance().setAcceptCookie(true);
		// websettings==============
		WebSettings websetting = this.getSettings();
		websetting.setJavaScriptEnabled(true); // 允许在当前WebView中使用JavaScript
		websetting.setDefaultTextEncodingName("utf-8");
		websetting.setJavaScriptCanOpenWindowsAutomatically(true);
		websetting.setGeolocationEnabled(true);
		websetting.setAllowFileAccess(true);
		websetting.setSupportZoom(false);
		websetting.setBuiltInZoomControls(false); // display zoom control
		websetting.setSaveFormData(true);
		websetting.setAppCacheEnabled(true);
		websetting.setCacheMode(WebSettings.LOAD_NO_CACHE);
		websetting.setLightTouchEnabled(true);
		websetting.setLoadWithOverviewMode(true);
		websetting.setUseWideViewPort(true);
		websetting.setRenderPriority(WebSettings.RenderPriority.HIGH);
		
		websetting.setBlockNetworkImage(false);
		websetting.setDomStorageEnabled(true);
		websetting.setDatabaseEnabled(true);
		// A custom database path is set only below KitKat (API 19). Newer versions keep the
		// default location.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			String appCachePath = "/data/data/" + context.getPackageName() + "/databases/";
			websetting.setDatabasePath(appCachePath);
		}
		// 80 × 1024 × 1024 = 83,886,080 bytes of app cache.
		websetting.setAppCacheMaxSize(80 * 1024 * 1024);
		websetting.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			this.setScrollBarSize(2);
		this.setLayerType(View.LAYER_TYPE_SOFTWARE, null); // 使用软件渲染
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.LOW); // 低优先级
		SDKLog.e(getClass().getName(), "xxxxx-初始化JavaScriptInterface");
		javaScriptInterface = new JavaScriptInterface(context);
		// Page scripts reach the interface as window.wzad. The interface then calls back into this
		// view through setWebViewOnClickCallBack.
		addJavascriptInterface(javaScriptInterface, "wzad");
		javaScriptInterface.setWebViewOnClickCallBack(this);
		setDownloadListener(this);
	}
	

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = event.getX();
			downY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
			upX = event.getX();
			upY = event.getY();
			// The landing link is rewritten on every release, and the rewritten link is stored
			// back into ad.lpg. The same four points are then handed to the JavaScript interface.
			this.ad.lpg = replaceCoordinates(ad.lpg);
			javaScriptInterface.setTouchCoordinate(this.downX, this.downY, this.upX, this.upY);
			SDKLog.e("WZAdWebView:", "replace-lpg坐标替换:"+this.ad.lpg);
			break;
		}
		return super.onTouchEvent(event);
	}

	String replaceCoordinates(String url) {
		// A gesture counts as a click when neither axis moved more than 100 px. Example: a press
		// at (10,10) and a release at (60,150) move 140 px vertically, so click is false. The flag
		// goes only to the listener; the coordinates are substituted into the URL either way.
		boolean click = !(Math.abs(downX - upX) > 100) && !(Math.abs(downY - upY) > 100);
		if(webClickListener != null)
			webClickListener.onWebViewClick(this, click);
		SDKLog.e(getClass().getName(), "replace-坐标"+downX+":"+downY+":"+upX+";"+upY);
		return Utils.replaceXY(url, this.downX, this.downY, this.upX, this.upY,getClass().getName());
	}

	public void setBannerListener(BannerAdListener bannerListener) {
		if (javaScriptInterface != null)
			javaScriptInterface.setBannerListener(bannerListener);
	}

	public void setInterstitialAdListener(InterstitialAdListener interstitialAdListener) {
		if (javaScriptInterface != null)
			javaScriptInterface.setInterstitialAdListener(interstitialAdListener);
	}

	public void setSplashListener(SplashAdListener splashListener) {
		if (javaScriptInterface != null)
			javaScriptInterface.setSplashAdListener(splashListener);
	}
	
	public void setInterstitialAdStateListener(String keyStr,InterstitialAdStateListener interstitialAdStateListener) {
		if (javaScriptInterface != null)
			javaScriptInterface.setInterstitialAdStateListener(keyStr,interstitialAdStateListener);
	}

	@Override
	public void onWebViewClick(ArrayList<String> track) {
		// The tracking list is filtered against Constants.click_send before it is reported with
		// type 524 and the last touch coordinates.
		track = Utils.filterClickData(track, Constants.click_send);
		new ReportRule.Builder().arrayList(track).sendTypeId(524).ClickXY(this.downX,this.downY,this.upX,this.upY).build().sendReportTrack();
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
		SDKLog.e("onDownloadStart", url + " " + userAgent + " " + contentDisposition + " " + mimetype + " " + contentLength);
	}

	public void setAd(AdEntity ad) {
		// The ad is stored only when the JavaScript interface exists, so the view and the
		// interface always hold the same ad.
		if (javaScriptInterface != null){
			this.ad = ad;
			javaScriptInterface.setAd(ad);
		}
	}

	public void setWebClick(WebViewListener listener) {
		this.webClickListener = listener;
	}

}
