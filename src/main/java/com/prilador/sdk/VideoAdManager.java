/*
 * Requests, caches and plays full-screen video or HTML ads for two kinds of callers. The default
 * path is keyed by the app id given to init and reports to videoAdListener. The keyed path is
 * keyed by a caller-supplied uniplayAppid and reports to videoAdStateListener. A load queues a
 * JSON request as HTTP task 259, and onResult or onError receive the parsed AdEntity. Video
 * creatives are downloaded on a one-thread executor, which signals the Handler with 261 (ready) or
 * 262 (failed). playVideoAd then launches InterstitialAdActivity or an InterstitialAd. init must
 * run first, because it sets context, appId, executor and the cache store.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.prilador.sdk.listener.LpgClickListener;
import com.prilador.sdk.listener.VideoAdStateListener;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.DownLoadUtil;
import com.prilador.sdk.utils.MD5;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

/**
 * Singleton that serves as its own HTTP result callback and as the InterstitialAd listener; the
 * no-argument interstitial callbacks go to videoAdListener, the id-taking ones go to
 * videoAdStateListener.
 */
public class VideoAdManager implements InterstitialAdListener,InterstitialAdStateListener, TaskEntity.ResultCallback {

	private String appId;

	private Context context;

	/**
	 * Fixed slot name; it is sent as slotid, checked by RuleManage.isSend, and used as the key for
	 * noadnum and noadwait in AdCacheStore.
	 */
	private String slotId = "video";

	/**
	 * Passed unchanged to the activity as the adLogo extra.
	 */
	private String adLogo;

	private VideoAdListener videoAdListener;

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built object.
	 */
	private static volatile VideoAdManager instance;

	/**
	 * Ad for the default path only; onResult sets it when the task has no u_appid, and playVideoAd
	 * clears it after launching.
	 */
	private AdEntity currentAd;

	/**
	 * Only stored and returned here; nothing in this class calls it.
	 */
	private LpgClickListener lpgClickListener;

	private AdCacheStore adCacheStore;

	/**
	 * Static and volatile because the download thread writes it while caller and Handler threads
	 * read it; it is the default path's readiness flag.
	 */
	private static volatile boolean videoReady = false;

	/**
	 * Created once in initSdk with a single thread, so video downloads run one at a time in
	 * submission order.
	 */
	private ThreadPoolExecutor executor;

	// 广告加载状态
	// 当前的广告加载状态
	protected int loadState;
	// 当前状态--空闲
	static final int STATE_IDLE = 0;
	// 当前状态--加载中
	static final int STATE_LOADING = 1;

	/**
	 * Drawable resource id; 0 means no logo, any other value is converted to bytes on every play.
	 */
	private int topLeftLogo = 0;

	/**
	 * Forwarded as the closeTiem extra; -1 is what the activity receives when the setter was never
	 * called.
	 */
	private int closeTime = -1;

	private VideoAdStateListener videoAdStateListener;

	/**
	 * Ads per uniplayAppid, added in onResult and removed once playVideoAd starts showing that id.
	 */
	private Map<String, AdEntity> adMap=new HashMap<String, AdEntity>();

	/**
	 * Synchronized because downloadVideoAsync writes it from the executor thread while playVideoAd
	 * and isVideoReady read it elsewhere.
	 */
	private Map<String,Boolean> readyMap=Collections.synchronizedMap(new HashMap<String, Boolean>());


	public void setTopLeftLogo(int imageResourceId) {
		this.topLeftLogo = imageResourceId;
	}

	public void setCloseTiem(int time) {
		closeTime = time;
	}

	public void setAdLogo(String adLogo) {
		this.adLogo = adLogo;
	}

	private VideoAdManager() {
	}

	public VideoAdListener getVideoAdListener() {
		return videoAdListener;
	}

	public void setVideoAdListener(VideoAdListener listener) {
		videoAdListener = listener;
	}

	/**
	 * Creates the instance lazily; its fields stay unset until init is called, so loads before
	 * init fail on a null context.
	 */
	public static synchronized VideoAdManager getInstance() {
		if (null == instance) {
			synchronized (VideoAdManager.class) {
				if (null == instance) {
					instance = new VideoAdManager();
				}
			}
		}
		return instance;
	}

	/**
	 * 初始化SDK
	 * 
	 * @param context
	 *            上下文对象
	 * @param appId
	 *            appid
	 * @param listener
	 *            视频广告监听器
	 */
	public VideoAdManager init(Context context, String appId,
			VideoAdListener listener) {
		// Sets up the SDK before the listener is stored; the returned singleton allows chained
		// setters.
		initSdk(context, appId);
		setVideoAdListener(listener);
		return instance;
	}

	private VideoAdManager initSdk(Context context, String appId) {

		this.context = context;
		// Normalizes the id used in requests, so "Ab 12" becomes "ab12"; AdManager and
		// UniplayAdAPI below still receive the raw parameter.
		this.appId = appId.replace(" ", "").toLowerCase();
		// Purges old downloaded content by age before any new request can add files.
		Utils.DeleteDownLoadContentFileByTimeInterval(this.context);
		AdManager.getInstance().initAdManager(this.context, appId);
		UniplayAdAPI.getInstance().signIn(context, appId, slotId);

		// Only the first init creates the executor; later calls reuse it.
		if (executor == null) {
			executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(1);
		}
		adCacheStore = AdCacheStore.getInstance(context);
		return this;
	}

	public VideoAdManager setOnLPGClickListener(LpgClickListener l) {
		lpgClickListener = l;
		return this;
	}

	public LpgClickListener getOnVideoLPGListener() {
		return lpgClickListener;
	}

	/**
	 * Default-path load; a call made while a request is in flight returns without notifying any
	 * listener.
	 */
	public void loadVideoAd() {

		if (loadState == STATE_LOADING) {
			Log.i(getClass().getName(), "loading video");
			return;
		}

		// Readiness is cleared before the rule check, so even a rate-limited call makes the
		// previous ad unplayable.
		videoReady = false;

		// RuleManage decides whether this slot may send now; a refusal is reported with
		// NOT_SEND_REQUEST_ONEHOUS_LIMIT and leaves loadState idle.
		if (!RuleManage.getInstance().isSend(context, slotId)) {
			if (null != videoAdListener) {
				videoAdListener
						.onVideoAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT
								.getCode());
			}
			SDKLog.e(getClass().getName(), "----7isSend:");
			return;
		}

		try {
			// Marking the load busy before building the request blocks overlapping calls. Only the
			// catch below, onResult, onError or the Handler return it to idle.
			loadState = STATE_LOADING;
			SDKLog.e("mHandler", "请求广告");
			JSONObject json = new JSONObject();
			json.put("appid", appId);
			json.put("slotid", slotId); // 广告位id
			json.put("vsdk", 60002);
			json.put("adt", 3);
			json.put("adw", 0); // 广告尺寸宽
			json.put("adh", 0); // 广告尺寸高
			// If getConfigureData returns null, toString throws, and the catch reports
			// PARAMETER_ERR_LIMIT.
			json.put("chn", ConfigureModule.getConfigureData("", "c").toString());

			/* 画面方向。1：landscape，2：portrait。 */
			if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				json.put("dso", 1);
			} else {
				json.put("dso", 2);
			}

			json.put("device", DeviceInfo.device);
			json.put("app", AppInfo.app);
			json.put("geo", GeoInfo.loc);
			SDKLog.e("Request", json.toString());
			// Queued at the head of HttpUtil's queue with task id 259, the id onResult and onError
			// match on; this object receives the callback.
			HttpUtil.AddTaskToQueueHead("https://v.video-ads.example/phone/video.php",
					new StringEntity(json.toString(), "utf-8"),
					259, new AdParser(), this);
			AdManager.trackRequestAd();
		} catch (Exception e) {
			if (null != videoAdListener) {
				videoAdListener.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT
						.getCode());
			}
			e.printStackTrace();
			loadState = STATE_IDLE;
		}
	}

	// 加载指定广告
	public void loadVideoAd(final String uniplayAppid) {
		
		// The retry re-posts itself every 6 seconds for as long as a load is busy. Readiness reset
		// and the rule check only happen on the run that finally proceeds.
		if (loadState == STATE_LOADING) {
			// 正在加载时6秒后重试
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					loadVideoAd(uniplayAppid);
					SDKLog.e(getClass().getName(),"6秒后再次执行-loadVideoAd:"+uniplayAppid);
				}
			}, 6000);
			
		} else {

			// Clears the shared default-path flag as well, although keyed readiness lives in
			// readyMap.
			videoReady = false;

			if (!RuleManage.getInstance().isSend(context, slotId)) {
				if (null != videoAdListener) {
					videoAdListener
							.onVideoAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT
									.getCode());
				}
				SDKLog.e(getClass().getName(), "----7isSend:");
				return;
			}

			try {
				loadState = STATE_LOADING;
				SDKLog.e("mHandler", "请求广告");
				JSONObject json = new JSONObject();
				// The request carries the caller's uniplayAppid rather than the normalized id from
				// init.
				json.put("appid", uniplayAppid);
				json.put("slotid", slotId); // 广告位id
				json.put("vsdk", 60002);
				json.put("adt", 3);
				json.put("adw", 0); // 广告尺寸宽
				json.put("adh", 0); // 广告尺寸高
				json.put("chn",
						ConfigureModule.getConfigureData("", "c").toString());

				/* 画面方向。1：landscape，2：portrait。 */
				if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
					json.put("dso", 1);
				} else {
					json.put("dso", 2);
				}

				json.put("device", DeviceInfo.device);
				json.put("app", AppInfo.app);
				json.put("geo", GeoInfo.loc);
				SDKLog.e("Request", json.toString());
				// This overload also takes uniplayAppid; onResult and onError route on
				// task.u_appid, where a non-empty id selects adMap, readyMap and
				// videoAdStateListener.
				HttpUtil.AddTaskToQueueHead("https://v.video-ads.example/phone/video.php",
						uniplayAppid, // 发送参数APPid
						new StringEntity(json.toString(), "utf-8"),
						259, new AdParser(), this);
				AdManager.trackRequestAd();
			} catch (Exception e) {
				if (null != videoAdListener) {
					videoAdListener
							.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT
									.getCode());
				}
				e.printStackTrace();
				loadState = STATE_IDLE;
			}
			
		}

	}

	/**
	 * Keyed play. Checks run in order: empty id, never loaded, still loading, not yet downloaded.
	 * Only then is a creative shown.
	 */
	public void playVideoAd(final String uniplayAppid) {
		try {
			
			// An empty id is only rejected here when a state listener is set; otherwise it falls
			// through to the adMap lookup.
			if(TextUtils.isEmpty(uniplayAppid) && videoAdStateListener != null){
				videoAdStateListener.onVideoAdFailed("uniplayAppid不能为空!",uniplayAppid);
				return ;
			}
			
			if (!adMap.containsKey(uniplayAppid)) {
				if (null != videoAdStateListener) {
					videoAdStateListener
							.onVideoAdFailed("请先调用loadVideoAd(String u_Appid)方法,再调用此方法.",uniplayAppid);
				}

				SDKLog.e(getClass().getName(),
						"请先调用loadVideoAd(String u_Appid)方法,再调用此方法.");
				return ;
			}

			AdEntity ad=adMap.get(uniplayAppid);
			
			// While a download is still running for a not-ready id, the call returns silently
			// instead of reporting a failure.
			if (loadState == STATE_LOADING && !isVideoReady(uniplayAppid)
					) {
				return ;
			}

			if (!isVideoReady(uniplayAppid)) {
				if (null != videoAdStateListener) {
					videoAdStateListener.onVideoAdFailed("视频缓存中.",uniplayAppid);
				}
				return ;
			}

			// A video URL takes priority over HTML; with neither, a failure is reported and the
			// map entries are kept.
			if (null != context && null != ad) {
				if (!TextUtils.isEmpty(ad.vurl)) {

					Intent intent = new Intent(context,
							InterstitialAdActivity.class);
					intent.putExtra("vhtml", ad.vhtml);
					intent.putExtra("vurl", ad.vurl);
					intent.putExtra("lurl", ad.lurl);
					intent.putExtra("lpg", ad.lpg);
					intent.putExtra("lpgclose", ad.lpgclose);
					// Merges click into lpgclick and removes duplicates through a HashSet, which
					// drops ordering. For example, [a,b] plus [b,c] gives three entries in any
					// order. The stored ad is modified in place.
					if (ad.lpgclick != null && ad.click != null) {
						ad.lpgclick.addAll(ad.click);
						SDKLog.e("info", "click去重前长度" + ad.lpgclick.size());
						ad.lpgclick = new ArrayList<String>(
								new HashSet<String>(ad.lpgclick));
						SDKLog.e("info", "click去重后长度" + ad.lpgclick.size());
					}
					intent.putExtra("lpgclick", ad.lpgclick);
					intent.putExtra("vs", ad.vs);
					intent.putExtra("vc", ad.vc);
					intent.putExtra("vi", ad.vi);
					intent.putExtra("keep", ad.keep);
					intent.putExtra("imp", ad.imp);
					intent.putExtra("pkg", ad.pkg);
					intent.putExtra("cname", ad.cname);
					intent.putExtra("downsucc ", ad.downsucc);
					intent.putExtra("installsucc", ad.installsucc);
					intent.putExtra("appactive", ad.appactive);
					intent.putExtra("md5", ad.md5);
					intent.putExtra("sin", ad.sin);
					intent.putExtra("rpt", ad.rpt);
					intent.putExtra("appname", ad.appname);
					intent.putExtra("appicon", ad.appicon);
					intent.putExtra(ParserTags.clktype, ad.clktype);
					// pt is only attached when non-empty; a null pt throws, and the catch reports
					// PARAMETER_ERR_LIMIT.
					if (!ad.pt.isEmpty()) {
						intent.putExtra("pt", ad.pt);
					}
					intent.putExtra("lpic", ad.lpic);
					intent.putExtra("hidelogo", ad.hidelogo);
					intent.putExtra("istouch", ad.istouch);
					// NEW_TASK is required because the stored context need not be an Activity.
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (topLeftLogo != 0) {
						intent.putExtra(
								"video_topleft_logo",
								PicUtils.bitmap2Bytes(PicUtils
										.drawableToBitamp(context
												.getResources().getDrawable(
														topLeftLogo))));
					}
					intent.putExtra("adLogo", adLogo);
					intent.putExtra("closeTiem", closeTime);
					intent.putExtra("playgame", ad.isplaygame);
					intent.putExtra(ParserTags.words, ad.a);
					intent.putExtra(ParserTags.ad_deeplink, ad.dplink);
					intent.putExtra(ParserTags.issuona, ad.issuona);
					intent.putExtra(ParserTags.ismute, ad.ismute);
					intent.putExtra("isbtn", ad.isbtn);
					intent.putExtra("btnid", ad.btnid);
					intent.putExtra("logoid", ad.logoid);
					intent.putExtra("btnsz", ad.btnsz);
					intent.putExtra("dtimes", ad.dtimes);
					intent.putExtra("hidedtip", ad.hidedtip);
					intent.putExtra("noxy", ad.noxy);
					intent.putExtra("uniplayappid", uniplayAppid);
					intent.putExtra(ParserTags.ishn, ad.ishn);
					intent.putExtra(ParserTags.isblur, ad.isblur);

					// Once the activity is started, the id's entries are dropped, so showing it
					// again needs a new loadVideoAd(id).
					context.startActivity(intent);
				
					
					if (adMap.containsKey(uniplayAppid)) {
						adMap.remove(uniplayAppid);
					}
					
					if(readyMap.containsKey(uniplayAppid)){
						readyMap.remove(uniplayAppid);
					}
					
				
				} else if (!TextUtils.isEmpty(ad.html)) {
					// An HTML ad with no wait time gets a default of 15.
					if (ad.waitsec == 0) {
						ad.waitsec = 15;

					}
					InterstitialAd interstitialAd = new InterstitialAd(context,uniplayAppid, this);
					// The cast requires the init context to be an Activity; otherwise the
					// ClassCastException is caught and reported as PARAMETER_ERR_LIMIT.
					interstitialAd.showHtmlAdWithState((Activity) context,ad,uniplayAppid);
					
					
					if (adMap.containsKey(uniplayAppid)) {
						adMap.remove(uniplayAppid);
					}
					
					if(readyMap.containsKey(uniplayAppid)){
						readyMap.remove(uniplayAppid);
					}
				
				} else {
					if (null != videoAdStateListener) {
						videoAdStateListener.onVideoAdFailed("暂无相关素材",uniplayAppid);
					}
					
					

				}
			}

			// Re-adds the id as not ready after any path that reaches here, so isVideoReady(id)
			// stays false until a later download succeeds.
			readyMap.put(uniplayAppid, false);
		}  catch (Exception e) {
			if (null != videoAdStateListener) {
				videoAdStateListener
						.onVideoAdFailed(
								ErrorCode.PARAMETER_ERR_LIMIT.getCode(),uniplayAppid);
			}
			readyMap.put(uniplayAppid, false);
		}
	}

	/**
	 * Returns false for a null id or an id that was never loaded.
	 */
	public boolean isVideoReady(String uniplayAppid) {
		if (uniplayAppid != null && readyMap.containsKey(uniplayAppid)) {
			return readyMap.get(uniplayAppid);
		}
		return false;
	}

	public boolean isVideoReady() {
		return videoReady;
	}

	/**
	 * Changes a global constant, so every ad shown afterwards in this process uses the new
	 * close-button value.
	 */
	public void setCLoseBtnBig() {
		Constants.CLOSE_BUTTON = 38;
	}

	/**
	 * Default-path play. It differs from the keyed version by recording the play time and by
	 * storing nothing in maps.
	 */
	public void playVideoAd() {
		try {
			if (loadState == STATE_LOADING && !isVideoReady()) {
				return ;
			}

			if (!isVideoReady()) {
				if (null != videoAdListener) {
					videoAdListener.onVideoAdFailed("请重新拉取素材.");
				}
				return ;
			}

			if (null != context && null != currentAd) {
				if (!TextUtils.isEmpty(currentAd.vurl)) {

					Intent intent = new Intent(context,
							InterstitialAdActivity.class);
					intent.putExtra("vhtml", currentAd.vhtml);
					intent.putExtra("vurl", currentAd.vurl);
					intent.putExtra("lurl", currentAd.lurl);
					intent.putExtra("lpg", currentAd.lpg);
					intent.putExtra("lpgclose", currentAd.lpgclose);
					if (currentAd.lpgclick != null && currentAd.click != null) {
						currentAd.lpgclick.addAll(currentAd.click);
						SDKLog.e("info",
								"click去重前长度" + currentAd.lpgclick.size());
						currentAd.lpgclick = new ArrayList<String>(
								new HashSet<String>(currentAd.lpgclick));
						SDKLog.e("info",
								"click去重后长度" + currentAd.lpgclick.size());
					}
					intent.putExtra("lpgclick", currentAd.lpgclick);
					intent.putExtra("vs", currentAd.vs);
					intent.putExtra("vc", currentAd.vc);
					intent.putExtra("vi", currentAd.vi);
					intent.putExtra("keep", currentAd.keep);
					intent.putExtra("imp", currentAd.imp);
					intent.putExtra("pkg", currentAd.pkg);
					intent.putExtra("cname", currentAd.cname);
					intent.putExtra("downsucc ", currentAd.downsucc);
					intent.putExtra("installsucc", currentAd.installsucc);
					intent.putExtra("appactive", currentAd.appactive);
					intent.putExtra("md5", currentAd.md5);
					intent.putExtra("sin", currentAd.sin);
					intent.putExtra("rpt", currentAd.rpt);
					intent.putExtra("appname", currentAd.appname);
					intent.putExtra("appicon", currentAd.appicon);
					intent.putExtra(ParserTags.clktype, currentAd.clktype);
					if (!currentAd.pt.isEmpty()) {
						intent.putExtra("pt", currentAd.pt);
					}
					intent.putExtra("lpic", currentAd.lpic);
					intent.putExtra("hidelogo", currentAd.hidelogo);
					intent.putExtra("istouch", currentAd.istouch);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					if (topLeftLogo != 0) {
						intent.putExtra(
								"video_topleft_logo",
								PicUtils.bitmap2Bytes(PicUtils
										.drawableToBitamp(context
												.getResources().getDrawable(
														topLeftLogo))));
					}
					intent.putExtra("adLogo", adLogo);
					intent.putExtra("closeTiem", closeTime);
					intent.putExtra("playgame", currentAd.isplaygame);
					intent.putExtra(ParserTags.words, currentAd.a);
					intent.putExtra(ParserTags.ad_deeplink, currentAd.dplink);
					intent.putExtra(ParserTags.issuona, currentAd.issuona);
					intent.putExtra(ParserTags.ismute, currentAd.ismute);
					intent.putExtra("isbtn", currentAd.isbtn);
					intent.putExtra("btnid", currentAd.btnid);
					intent.putExtra("logoid", currentAd.logoid);
					intent.putExtra("btnsz", currentAd.btnsz);
					intent.putExtra("dtimes", currentAd.dtimes);
					intent.putExtra("hidedtip", currentAd.hidedtip);
					intent.putExtra("noxy", currentAd.noxy);
					intent.putExtra(ParserTags.ishn, currentAd.ishn);
					intent.putExtra(ParserTags.isblur, currentAd.isblur);

					SDKLog.d(getClass().getName(),
							"VurlMd5 savaPlayVurlTime:"
									+ System.currentTimeMillis());
					// The play time stored under MD5 of the URL is what onResult later compares
					// with vdeltm to delete old cached files.
					adCacheStore.savaPlayVurlTime(
							MD5.getMD5(currentAd.vurl),
							System.currentTimeMillis());

					context.startActivity(intent);
					// Clearing currentAd means a second play call reports "暂无相关素材" until a new
					// load completes.
					currentAd = null;
				} else if (!TextUtils.isEmpty(currentAd.html)) {
					if (currentAd.waitsec == 0) {
						currentAd.waitsec = 15;
					}
					InterstitialAd interstitialAd = new InterstitialAd(
							context, this);
					interstitialAd.showHtmlAd((Activity) context,
							currentAd);
					currentAd = null;
				} else {
					if (null != videoAdListener) {
						videoAdListener.onVideoAdFailed("暂无相关素材");
					}

				}
			}

			// Readiness is dropped after every path, including when context or currentAd is null.
			videoReady = false;
		} catch (Exception e) {
			if (null != videoAdListener) {
				videoAdListener
						.onVideoAdFailed(ErrorCode.PARAMETER_ERR_LIMIT
								.getCode());
			}
			videoReady = false;
		}
	}

	/**
	 * Handles only task 259. Order: res code, then package rules, then creative type. HTML is
	 * ready immediately; video is downloaded first.
	 */
	@Override
	public void onResult(Object result) {
		TaskEntity task = (TaskEntity) result;
		if (task.taskId == 259) {
			AdEntity ad = (AdEntity) task.outObject;
			// res 0 is the success branch; any other value reports ad.msg, or FOUND_AD_ERR when
			// the message is empty.
			if (ad.res == 0) {
				// Checks the ad's denypkg and havepkg lists and ruleurl against the device before
				// anything is stored.
				if (RuleManage.getInstance().isValid(context, ad.denypkg,
						ad.havepkg, ad.ruleurl)) {
					// Only default-path ads become currentAd; keyed ads are stored in adMap below.
					if (TextUtils.isEmpty(task.u_appid)) {
						currentAd = ad;
					}
					// save video content count, first set it to zero
					if (TextUtils.isEmpty(ad.vurl)) {
						if (!TextUtils.isEmpty(ad.html)) {

							if (null != adCacheStore) {
								// A successful fill resets the consecutive-failure count and time,
								// and stores the server's noadnum and noadwait for this slot.
								adCacheStore.saveVcont(0);
								adCacheStore.saveVtime("");
								adCacheStore.savaNoadnum(slotId, ad.noadnum);
								adCacheStore.savaNoadwait(slotId, ad.noadwait);
							}
							
							if (!Utils.stringIsEmpty(task.u_appid)) {
								adMap.put(task.u_appid, ad);
								readyMap.put(task.u_appid, true);
								SDKLog.e(getClass().getName(),"u_appid"+task.u_appid +" html-adMap:"+adMap.size());
								// 广告加载成功
								VideoAdStateListener listener = videoAdStateListener;
								if (null != listener) {
									listener.onVideoAdReadySuccess(task.u_appid);
								}
							} else {
								videoReady = true;
								VideoAdListener listener = videoAdListener;
								if (null != listener) {
									listener.onVideoAdReady();
								}

							}
							

						} else {
							// Neither a video nor HTML: the failure count rises by one and the
							// failure time is stamped.
							if (!Utils.stringIsEmpty(task.u_appid)) {

								VideoAdStateListener listener = videoAdStateListener;
								if (null != listener) {
									listener.onVideoAdFailed(ad.msg, task.u_appid);
								}
							} else {
								VideoAdListener listener = videoAdListener;
								if (null != listener) {
									listener.onVideoAdFailed(ad.msg);
								}
							}

							if (null != adCacheStore) {
								adCacheStore.saveVcont(adCacheStore.getVcont() + 1);
								adCacheStore.saveVtime(Utils
										.getDate("yyyy-M-d HH:mm:ss"));
							}
						}
						// The load ends here because no download follows in this branch.
						loadState = STATE_IDLE;

					} else {
						if (null != adCacheStore) {
							adCacheStore.saveVcont(0);
							adCacheStore.saveVtime("");
							adCacheStore.savaNoadnum(slotId, ad.noadnum);
							adCacheStore.savaNoadwait(slotId, ad.noadwait);
						}
						  // For video, the keyed ad is stored now, but readyMap is only set after
						  // the download finishes.
						  if (!Utils.stringIsEmpty(task.u_appid)) {
							  adMap.put(task.u_appid, ad);
							  SDKLog.e(getClass().getName(),"u_appid"+task.u_appid +"  vurl-adMap:"+adMap.size());
						  }
							
							try {

								// Cache cleanup. Each stored MD5 of a past video URL gets its
								// seconds since last play. A zero play time (never played) yields
								// 0. For example, played 120 s ago with vdeltm 60 gives 120 > 60,
								// so the file is deleted. Errors are swallowed so the download
								// below still starts.
								String resultArray[] = adCacheStore
										.getVurlMd5Array();
								SDKLog.e(getClass().getName(),
										"VurlMd5 resultArray"
												+ Arrays.toString(resultArray));
								if (resultArray != null) {
									for (String vurlmd5 : resultArray) {
										long video_play_time = adCacheStore
												.getPlayVurlTime(vurlmd5);

										long interval_time = (System
												.currentTimeMillis() - video_play_time) / 1000;
										if (video_play_time == 0) {
											interval_time = video_play_time;
										}
										SDKLog.d(getClass().getName(),
												"VurlMd5 icurrentTimeMillis-play_ime-->"
														+ System
																.currentTimeMillis()
														+ " - "
														+ video_play_time
														+ "=interval_time:"
														+ interval_time);
										SDKLog.e(getClass().getName(),
												"VurlMd5 ad.vdeltm"
														+ ad.vdeltm);
										if (interval_time > ad.vdeltm) {
											// 如果播放时间达到 允许删除时间
											File deleFile = new File(
													DownloadService.DL_PATH
															+ vurlmd5);
											Utils.deleteFile(deleFile);

										}
									}
								}
								// Records this ad's URL hash so later loads include it in the
								// cleanup pass.
								adCacheStore.saveVurlMd5(MD5.getMD5(ad.vurl));

							} catch (Throwable e) {
								e.printStackTrace();
							}

						// loadState stays busy until the Handler receives 261 or 262.
						downloadVideoAsync(ad,task.u_appid);
						AdManager.onAdReceived();
					}
				} else {
					// Package rules rejected the ad; the failure is reported with PKG_RULE_LIMIT
					// and counted.
					if (!Utils.stringIsEmpty(task.u_appid)) {
					     VideoAdStateListener listener = videoAdStateListener;
						if (null != listener) {
							listener.onVideoAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode(), task.u_appid);
						}

					} else {
						VideoAdListener listener = videoAdListener;
						if (null != listener) {
							listener.onVideoAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
						}

					}
					loadState = STATE_IDLE;

					if (null != adCacheStore) {
						adCacheStore.saveVcont(adCacheStore.getVcont() + 1);
						adCacheStore.saveVtime(Utils
								.getDate("yyyy-M-d HH:mm:ss"));
					}
				}
			} else {
				if (!Utils.stringIsEmpty(task.u_appid)) {

					VideoAdStateListener listener = videoAdStateListener;
					if (null != listener) {
						if (ad.msg == null || ad.msg.isEmpty()) {
							listener.onVideoAdFailed(ErrorCode.FOUND_AD_ERR
									.getCode(), task.u_appid);
						} else {
							listener.onVideoAdFailed(ad.msg, task.u_appid);
						}

					}
				} else {

					VideoAdListener listener = videoAdListener;
					if (null != listener) {
						if (ad.msg == null || ad.msg.isEmpty()) {
							listener.onVideoAdFailed(ErrorCode.FOUND_AD_ERR
									.getCode());
						} else {
							listener.onVideoAdFailed(ad.msg);
						}
					}
				}

				loadState = STATE_IDLE;

				if (null != adCacheStore) {
					adCacheStore.saveVcont(adCacheStore.getVcont() + 1);
					adCacheStore
							.saveVtime(Utils.getDate("yyyy-M-d HH:mm:ss"));
				}

			}
		}
	}

	/**
	 * Downloads the video into a file named by the MD5 of its URL, passing vmd5 to DownLoadUtil.
	 * The result goes to videoReady and, for a keyed id, to readyMap. The id rides in msg.obj so
	 * the Handler can pick the listener.
	 */
	private void downloadVideoAsync(final AdEntity adEntity,final String appId) {
		Runnable task = new Runnable() {

			@Override
			public void run() {

				try {

					// The shared static flag is written for keyed downloads too.
					videoReady = DownLoadUtil.downloadAd(
							MD5.getMD5(adEntity.vurl), adEntity.vmd5,
							adEntity.vurl);
					if (!Utils.stringIsEmpty(appId)) {
						readyMap.put(appId, videoReady);
					}
					
					if (videoReady) {
						Message msg = handler.obtainMessage();
						SDKLog.e(getClass().getName(), "uniplayAppid1:" + VideoAdManager.this.appId);
						msg.obj = appId;
						msg.what = 261;
						handler.sendMessage(msg);
					} else {
						Message msg = handler.obtainMessage();
						msg.obj = appId;
						msg.what = 262;
						handler.sendMessage(msg);
					}
				} catch (Exception e) {
					// Any exception during download is reported like a failed download.
					handler.obtainMessage(262, appId).sendToTarget();
				}
			}
		};

		if (!executor.getQueue().contains(task)) {
			executor.execute(task);
		}

	}

	/**
	 * Default-path variant that reads currentAd when the task runs rather than when it is queued.
	 */
	private void downloadVideo() {
		if (!executor.getQueue().contains(downloadTask)) {
			executor.execute(downloadTask);
		}
	}

	/**
	 * If currentAd is null when this runs, the NullPointerException is caught and sent as message
	 * 262.
	 */
	private Runnable downloadTask = new Runnable() {

		@Override
		public void run() {
			try {

				videoReady = DownLoadUtil.downloadAd(
						MD5.getMD5(currentAd.vurl), currentAd.vmd5,
						currentAd.vurl);
				if (videoReady) {
					handler.sendEmptyMessage(261);
				} else {
					handler.sendEmptyMessage(262);
				}
			} catch (Exception e) {
				handler.sendEmptyMessage(262);
			}
		}
	};

	/**
	 * Transport failure for task 259: reports errorMsg.errorMessage to the matching listener,
	 * frees the load state and counts the failure. Any exception here is only printed.
	 */
	@Override
	public void onError(Object result) {

		try {
			TaskEntity task = (TaskEntity) result;
			if (task.taskId == 259) {
				if (!Utils.stringIsEmpty(task.u_appid)) {
					VideoAdStateListener listener = videoAdStateListener;
					if (null != listener) {
						listener.onVideoAdFailed(
								task.errorMsg.errorMessage, task.u_appid);
					}
				} else {
					VideoAdListener listener = videoAdListener;
					if (null != listener) {
						listener.onVideoAdFailed(
								task.errorMsg.errorMessage);
					}

				}

				loadState = STATE_IDLE;

				if (null != adCacheStore) {
					adCacheStore.saveVcont(adCacheStore.getVcont() + 1);
					adCacheStore
							.saveVtime(Utils.getDate("yyyy-M-d HH:mm:ss"));
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}

	}

	/**
	 * Created with the no-argument constructor, so it runs on the looper of the thread that first
	 * builds the singleton. Listener calls and the loadState reset happen there.
	 */
	Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			// Download succeeded: frees the load and reports readiness; a non-empty id goes to the
			// state listener, otherwise to videoAdListener.
			case 261:
				loadState = STATE_IDLE;
				SDKLog.e(getClass().getName(), "loadVideo:" + videoReady);
				String readyAppid = msg.obj + "";
				 SDKLog.e(getClass().getName(), "readyAppid:" + readyAppid);
				 if (!Utils.stringIsEmpty(readyAppid)) {
					 if (null != videoAdStateListener) {
						 videoAdStateListener.onVideoAdReadySuccess(readyAppid);
					 }
				 } else {
					 if (null != videoAdListener) {
					      videoAdListener.onVideoAdReady();
					 }
				   }

				break;
			// Download failed: frees the load and reports "缓存失败" to whichever listener matches the
			// id.
			case 262:
				loadState = STATE_IDLE;
				String failedAppid = msg.obj + "";
				if (!Utils.stringIsEmpty(failedAppid)) {
					if (null != videoAdStateListener) {
						videoAdStateListener
								.onVideoAdFailed("缓存失败",failedAppid);
					}

				} else {
					if (null != videoAdListener) {
						videoAdListener
								.onVideoAdFailed("缓存失败");
					}
				}

				break;

			default:
				break;
			}

		}

	};

	// 设置视频广告状态监听器
	public void setOnVideoAdStateListener(VideoAdStateListener l) {
		videoAdStateListener = l;
	}

	public VideoAdStateListener getOnVideoAdStateListener() {
		return videoAdStateListener;
	}

	/**
	 * Readiness is already reported from onResult and the Handler, so these ready callbacks do
	 * nothing.
	 */
	@Override
	public void onInterstitialAdReady(String uniplayAppid) {
		
	}

	@Override
	public void onInterstitialAdReady() {
	}

	/**
	 * Failures from InterstitialAd reach the caller through the matching video listener.
	 */
	@Override
	public void onInterstitialAdFailed(String errorMsg) {
		if (videoAdListener != null) videoAdListener.onVideoAdFailed(errorMsg);

	}

	@Override
	public void onInterstitialAdFailed(String errorMsg, String uniplayAppid) {
		
		if (videoAdStateListener != null) videoAdStateListener.onVideoAdFailed(errorMsg, uniplayAppid);
	}


	@Override
	public void onInterstitialAdShow() {
		// Forwarded as the completion of the video ad.
		if (videoAdListener != null) videoAdListener.onVideoAdComplete();
	}

	@Override
	public void onInterstitialAdShow(String uniplayAppid) {
		if (videoAdStateListener != null) videoAdStateListener.onVideoAdComplete(uniplayAppid);
		
	}

	@Override
	public void onInterstitialAdClick() {

	}

	/**
	 * Close events are forwarded; click events above are not.
	 */
	@Override
	public void onInterstitialAdClose() {
		if (videoAdListener != null) videoAdListener.onVideoAdClose();
	}

	@Override
	public void onInterstitialAdClick(String uniplayAppid) {
		
	}

	@Override
	public void onInterstitialAdClose(String uniplayAppid) {
		if (videoAdStateListener != null) videoAdStateListener.onVideoAdClose(uniplayAppid);
		
	}


}
