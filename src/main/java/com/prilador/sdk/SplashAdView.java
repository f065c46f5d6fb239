/*
 * Requests and shows a splash ad in a caller-supplied container. The constructor runs initView,
 * which signs in, picks the splash size and calls loadAd. loadAd checks the switch, the 6 s
 * throttle and the request rule, then queues an HTTP task with this object as its callback.
 * onResult builds a WZAdWebView, fills the close-time and logo placeholders in the returned HTML
 * and loads it. When the page finishes loading, SplashWebViewListener calls showAd, which swaps
 * the view into the container. For adt 4, showAd also posts a delayed message that makes the
 * handler report dismissal. Failures go to listener.onSplashAdFailed and raise the failure count
 * in AdCacheStore.
 */
package com.prilador.sdk;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.WebView;

import com.prilador.sdk.animation.SwitchAnimation;
import com.prilador.sdk.animation.SwitchAnimeFactory;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.html.AdHtmlProcessor;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class SplashAdView implements AdHtmlProcessor, TaskEntity.ResultCallback {

	/**
	 * Stored only after a successful response. showAd reads its adt, so showAd must run after
	 * onResult has set it.
	 */
	private AdEntity adEntity;

	protected WZAdWebView webView;

	private AdCacheStore adStatsStore;

	private final String slotId = "splash";

	private ViewGroup container;

	private Context context;

	private AdWebClient webClient;

	private int adSize;

	private String appId;

	/**
	 * -1 means no close time is set, and changeCloseTiem then leaves the placeholder in place.
	 */
	private int closeTime=-1;

	private String adLogo;

	private SplashAdListener listener;

	/**
	 * Handles only the message code that showAd posts, which turns the delayed timer into an
	 * onSplashAdDismiss call. Any other code is ignored.
	 */
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0x0102:
				if (listener != null)
					listener.onSplashAdDismiss();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 设置大关闭按钮
	 */
	public void setCLoseBtnBig() {
		// Writes a value on the shared Constants class rather than on this instance, so every view
		// that reads it later is affected.
		Constants.CLOSE_BUTTON = 38;
	}

	/**
	 * 开屏广告，需要指定container视图
	 * @param container 必须指定
	 * @param appId 必须指定
	 */
	public SplashAdView(Context context, ViewGroup container, String appId, SplashAdListener listener) {
		this.context = context.getApplicationContext();
		this.container = container;
		this.appId = appId;
		this.listener = listener;
		this.adSize = -1;
		initView(context);
	}

	private void initView(Context context) {
		this.context = context;
		adStatsStore = AdCacheStore.getInstance(context);
		Utils.DeleteDownLoadContentFileByTimeInterval(context);
		AdManager.getInstance().initAdManager(context, appId);
		UniplayAdAPI.getInstance().signIn(context, appId, slotId);
		// -1 表示未指定尺寸，使用开屏默认尺寸
		if(adSize==-1)adSize=AdSize.getFixSplash();
		webClient = new AdWebClient(context);
		webClient.callback = new SplashWebViewListener();
		loadAd();
	}

	/**
	 * 加载开屏广告
	 */
	public void loadAd() {
		try {
			// If the config lookup returns null, unboxing it throws a NullPointerException. The
			// catch below then reports PARAMETER_ERR_LIMIT.
			boolean adswitch = (Boolean) ConfigureModule.getConfigureData("splash", "adswitch");
			if(!adswitch){
				if(listener!=null)listener.onSplashAdFailed("AdSwitch Disable");
				return;
			}
			// Rejects requests less than 6000 ms apart, measured in either direction. Example: the
			// last request was at 10000 ms and this one is at 14000 ms; the gap is 4000, which is
			// under 6000, so this request fails with APP_FREQUENCY_LIMIT.
			if(Math.abs(AdManager.splashLastUpdate - System.currentTimeMillis())<6000L){
				if(listener!=null)listener.onSplashAdFailed(ErrorCode.APP_FREQUENCY_LIMIT.getCode());
				return;
			}
			// 检测请求
			if (adStatsStore != null && !RuleManage.getInstance().isSend(context, slotId)) {
				if(listener!=null)listener.onSplashAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
				return;
			}
			// The timestamp is stamped before the request is queued, so a second loadAd made while
			// this one is still pending hits the throttle above.
			AdManager.splashLastUpdate = System.currentTimeMillis();
			JSONObject pjson = new JSONObject();
			pjson.put("appid", appId);
			pjson.put("slotid", slotId);
			pjson.put("vsdk", 60002);// SDK版本
			pjson.put("adt", 4);// 广告形式,4为开屏
			pjson.put("adw", AdSize.getAdWidth(adSize));// 广告宽度
			pjson.put("adh", AdSize.getAdHeight(adSize));// 广告高度
			pjson.put("chn", ConfigureModule.getConfigureData("", "c").toString());
			// Landscape is sent as 1; portrait and every other orientation are sent as 2.
			if(context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)pjson.put("dso",1);else pjson.put("dso",2);
			pjson.put("device", DeviceInfo.device);
			pjson.put("app", AppInfo.app);
			pjson.put("geo", GeoInfo.loc);
			// The task id 259 is the value that onResult and onError check to recognise this
			// request's response.
			HttpUtil.AddTaskToQueueHead("https://api.adserver.example/phone/get.php", new StringEntity(pjson.toString(), "utf-8"), 259, new AdParser(), this);
			AdManager.trackRequestAd();
		} catch (Exception e) {
			if(listener!=null){
				listener.onSplashAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onResult(Object resultEntity) {
		TaskEntity entity = (TaskEntity) resultEntity;
		if (entity.taskId == 259) {// 开屏广告
			AdEntity adEntity = (AdEntity) entity.outObject;
			// res 0 is the success case. Any other value goes to the failure branch, which sends
			// AD_NOT_FOUND when msg is non-empty and FOUND_AD_ERR otherwise.
			if (adEntity.res == 0) {
				if (RuleManage.getInstance().isValid(context, adEntity.denypkg, adEntity.havepkg, adEntity.ruleurl)) {// 检测应用规则
					if (adStatsStore != null) {
						// A successful response clears the failure count and failure time, and
						// stores the server's limits for empty responses for this slot.
						adStatsStore.saveScont(0);// 请求正常，将请求次数置为0
						adStatsStore.saveStime("");// 清空请求失败时间
						adStatsStore.savaNoadnum(slotId, adEntity.noadnum);// 请求无广告次数限制
						adStatsStore.savaNoadwait(slotId, adEntity.noadwait);// 请求无广告间隔
					}
					String html = adEntity.html;
					webView = new WZAdWebView(context);
					webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
					webView.setAd(adEntity);
					webView.setSplashListener(listener);
					webView.getSettings().setSupportZoom(false);
					webView.setBackgroundColor(0);
					webView.setWebViewClient(webClient);
					webClient.setAdEntity(adEntity);
					// closeTime and adLogo are read here and not in loadAd. A value passed to
					// setCloseTiem or setAdLogo only takes effect if it is set before the response
					// is handled.
					html = changeCloseTiem(closeTime,html);
					html = changeAdLogo(adLogo, html);
					SDKLog.e("info", getClass().getName() + "html:" + html);
					webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
					this.adEntity = adEntity;
					AdManager.onAdReceived();
				} else {
					// Clearing the timestamp lifts the 6 s throttle, so the caller can retry at
					// once after a rule or empty-ad failure.
					AdManager.splashLastUpdate = 0L;
					if(listener!=null)listener.onSplashAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
					if (adStatsStore != null) {
						adStatsStore.saveScont(adStatsStore.getScont() + 1);
						adStatsStore.saveStime(Utils.getDate("yyyy-M-d HH:mm:ss"));
					}
				}
			} else {
				AdManager.splashLastUpdate = 0L;
				if(listener!=null){
					if(  adEntity.msg!=null&&!adEntity.msg.isEmpty() )listener.onSplashAdFailed(ErrorCode.AD_NOT_FOUND.getCode());else listener.onSplashAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
				}
				if (adStatsStore != null) {
					adStatsStore.saveScont(adStatsStore.getScont() + 1);
					adStatsStore.saveStime(Utils.getDate("yyyy-M-d HH:mm:ss"));
				}
			}
		}
	}

	@Override
	public void onError(Object resultEntity) {
		try {
			TaskEntity entity = (TaskEntity) resultEntity;
			// This path does not reset splashLastUpdate, so a retry within 6 s of a network error
			// still fails with APP_FREQUENCY_LIMIT.
			if (entity.taskId == 259) {
				if(listener!=null)listener.onSplashAdFailed(entity.errorMsg.errorMessage);
				if (adStatsStore != null) {
					adStatsStore.saveScont(adStatsStore.getScont() + 1);
					adStatsStore.saveStime(Utils.getDate("yyyy-M-d HH:mm:ss"));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	@Override
	public String changeCloseTiem(int closeTime,String html) {
		// Only a positive time is substituted. Example: with closeTime 3, every "{_CLOSE-TIME_}"
		// in the HTML becomes "3"; with the default -1, the placeholder stays in the HTML.
		if(closeTime>0&&html.contains("{_CLOSE-TIME_}")){
			SDKLog.e("info", getClass().getName() + "replaceHtmlTimeAndLogo-setCloseTiem:" + closeTime);
			html = html.replace("{_CLOSE-TIME_}", ""+closeTime);
		}
		return html;
	}

	@Override
	public String changeAdLogo(String adLogo, String html) {
		// A null or empty logo leaves the "{_AD-LOGO_}" placeholder unchanged.
		if(!TextUtils.isEmpty(adLogo)&&html.contains("{_AD-LOGO_}")){
			SDKLog.e("info", getClass().getName() + "replaceHtmlTimeAndLogo-AD_LOGO:" + adLogo);
			html = html.replace("{_AD-LOGO_}", adLogo);
		}
		return html;
	}

	public int isVisibility() {
		if (webView != null)
			return webView.getVisibility();
		// Before an ad has been received there is no WebView, and the view reports GONE.
		return View.GONE;
	}

	public void setVisible(int visible) {
		if (webView != null)
			webView.setVisibility(visible);
	}

	public void setCloseTiem(int closeTiem) {
		this.closeTime = closeTiem;
	}

	public void setAdLogo(String adLogo) {
		this.adLogo = adLogo;
	}

	private void startSwitchAnimation() {
		SwitchAnimation switchAnime = SwitchAnimeFactory.getSwitchAnimation(68);
		Animation animation = switchAnime.getSwichInAnime(adSize);
		animation.setAnimationListener(new SilentAnimationListener());
		webView.setAnimation(switchAnime.getSwichInAnime(adSize));
	}

	/*
	 * webview加载完之后，显示开屏广告
	 */
	private void showAd() {

		try {
			// Any views already in the container are removed first, so the ad becomes its only
			// child.
			container.removeAllViews();
			container.addView(webView);
			startSwitchAnimation();
			container.requestFocus();
			if(listener!=null)listener.onSplashAdShow();
			// For adt 4 the ad is dismissed automatically after 5000 ms. For other ad types the
			// page's getShowUrl script is called instead.
			if (this.adEntity.adt == 4) {
				handler.sendEmptyMessageDelayed(0x0102, 5000L);
			} else {
				webView.loadUrl("javascript:getShowUrl()");
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(listener!=null)listener.onSplashAdFailed("onLoadAdFinish_AdView Error");
		}
	}
	
	/**
	 * 移除开屏视图
	 */
	public void removeSplashAdView() {
		try {
			// Does nothing until onResult has created the WebView; any exception from the removal
			// is ignored.
			if (container != null && webView != null)
				container.removeView(webView);
		} catch (Exception e) {

		}
	}

	/**
	 * Ties page-load completion to showAd. Page-start and click events are ignored here.
	 */
	private class SplashWebViewListener implements WebViewListener {

		@Override
		public void onWebViewLoadFinish(WebView webView) {
			showAd();
		}

		@Override
		public void onPageStarted() {
			
		}

		@Override
		public void onWebViewClick(WebView webView, boolean status) {

		}
	}

	/**
	 * Animation listener whose callbacks do nothing.
	 */
	private class SilentAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationEnd(Animation animation) {
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
		}

		@Override
		public void onAnimationStart(Animation animation) {
		}
	}

}
