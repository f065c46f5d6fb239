/*
 * Loads native ads from the ad server one at a time and passes each as a NativeAdInfo to the
 * caller's NativeAdListener, then reports impressions and handles clicks for delivered ads. An
 * init call stores the context and app id and sets up shared SDK state. loadAdNativeData then
 * queues a JSON request on HttpUtil with this object as callback, and requestState blocks a second
 * request while one is pending. Results come back to onResult or onError by task id: 259 for ad
 * requests, 263 for the click-link lookup used by clktype 1 ads. Delivered ads collect in adList,
 * whose positions are the indexes later passed to onDisplay and setOnClickListener; the static
 * currentAd holds the ad being clicked, and performAdClick opens a deep link, starts an APK
 * download or shows AdActivity.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.entity.GdtEntity;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.parser.GdtParser;
import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.ConnectionMonitor;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.util.ArrayList;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class AdNative implements TaskEntity.ResultCallback {

    private Context context;
    /**
     * Created lazily by getInstance; the public constructor still allows further instances, and
     * those share the static currentAd.
     */
    private static volatile AdNative instance;  //instance为volatile
    /**
     * Sent with every request and used as the key for rule checks and per-slot no-ad values in the
     * cache store.
     */
    private String slotId = "feed";
    /**
     * -1 means unset; either init replaces it once with AdSize.getFixInterstitial().
     */
    private int adSize = -1;
    private NativeAdListener listener;
    private String appId;

    /**
     * Stays null until an init call gets past the network check, so the counter updates in the
     * callbacks are skipped until then.
     */
    private AdCacheStore cacheManager = null;

    /**
     * Static, so every instance shares it. It holds the ad last received or chosen for a click,
     * and the task 263 result rewrites its links in place.
     */
    private static AdEntity currentAd;

    // Request states
    static final int STATE_IDLE = 0;
    static final int STATE_REQUESTING = 1;
    /**
     * Starts at -1, which is neither state, so the first request is allowed. It is
     * STATE_REQUESTING while a task 259 is pending and returns to STATE_IDLE on every success,
     * failure and exception path of that task.
     */
    int requestState = -1;

    /**
     * Zero means unset; a request replaces a zero with 300, and the replaced value is kept for
     * later requests.
     */
    private int loadImageHeight = 0;
    private int loadImageWidth = 0;

    /**
     * Grows by one per delivered ad and is emptied only by clear(); an ad's position here equals
     * the index given to its NativeAdInfo.
     */
    private ArrayList<AdEntity> adList = new ArrayList<AdEntity>();


    //点击坐标
    private float upY = -999;
    /**
     * -999 marks coordinates not yet supplied. The last values passed to the coordinate overload
     * of setOnClickListener are reused by every later click and click report.
     */
    private float upX = -999;
    private float downY = -999;
    private float downX = -999;

    /**
     * The method itself is synchronized, so callers are already serialised and at most one
     * instance is created here.
     */
    public static synchronized AdNative getInstance() {
        if (instance == null) {
            synchronized (VideoAdManager.class) {
                if (instance == null) {
                    instance = new AdNative();
                }
            }
        }
        return instance;
    }

    public AdNative() {
    }

    /**
     * Stores the raw appId first. Once the network check passes, it replaces it with a copy
     * stripped of spaces and lowercased, so " AbC 12" becomes "abc12". Without a connection it
     * reports "Network Error" and returns before initAdManager, signIn and cacheManager run.
     */
    public void init(Context context, String appId) {
        this.context = context;
        this.appId = appId;
        if (adSize == -1) {
            this.adSize = AdSize.getFixInterstitial();
        }

        if (!ConnectionMonitor.getInstance(context).isConnected()) {
            if (listener != null) listener.onAdFailed("Network Error");
            return;
        }
        this.appId = appId.replace(" ", "").toLowerCase();
        //删除过期的缓存文件
        Utils.DeleteDownLoadContentFileByTimeInterval(context);

        //如果没有记录过请求时间,记录当前时间.
        if (AdCacheStore.getInstance(context).getNativeTime() == 0) {
            // Runs only while no time has been recorded (stored value 0); each successful ad
            // refreshes it in onResult.
            AdCacheStore.getInstance(context).saveNativeTime();
        }

        // Receives the appId parameter as passed in, not the normalised field.
        AdManager.getInstance().initAdManager(context, appId);

        UniplayAdAPI.getInstance().signIn(context, appId, slotId);
        cacheManager = AdCacheStore.getInstance(context);
    }

    public void setAdNativeListener(NativeAdListener listener) {
        this.listener = listener;
    }


    /**
     * Same steps as the two-argument init, but the listener is stored first, so a network failure
     * is reported to it.
     */
    public void init(Context context, String appId, NativeAdListener listener) {
        this.context = context;
        this.appId = appId;
        this.listener = listener;
        if (adSize == -1) {
            this.adSize = AdSize.getFixInterstitial();
        }

        if (!ConnectionMonitor.getInstance(context).isConnected()) {
            if (listener != null) listener.onAdFailed("Network Error");
            return;
        }
        this.appId = appId.replace(" ", "").toLowerCase();
        //删除过期的缓存文件
        Utils.DeleteDownLoadContentFileByTimeInterval(context);

        //如果没有记录过请求时间,记录当前时间.
        if (AdCacheStore.getInstance(context).getNativeTime() == 0) {
            AdCacheStore.getInstance(context).saveNativeTime();
        }
        AdManager.getInstance().initAdManager(context, appId);

        UniplayAdAPI.getInstance().signIn(context, appId, slotId);

        cacheManager = AdCacheStore.getInstance(context);
    }


    private boolean isRequestTimedOut(long checkPoint, long now) {
        final int TIMEOUT_IN_SECS = 30;
        // Whole seconds are truncated before comparing: 29,999 ms gives 29 and is not timed out,
        // while 30,000 ms gives 30 and is.
        return (now - checkPoint) / 1000 >= TIMEOUT_IN_SECS;
    }

    public void setLoadImageSize(int loadImageWidth, int loadImageHeight) {
        // A zero in either dimension is treated as unset and becomes 300 when the request is
        // built.
        this.loadImageWidth = loadImageWidth;
        this.loadImageHeight = loadImageHeight;

    }


    /**
     * 请求广告
     *
     * @param listener 广告回调
     */
    public void loadAdNativeData(NativeAdListener listener) {
        // The listener is replaced even when the request is then dropped because another is
        // pending, so the pending request's result goes to this new listener.
        this.listener = listener;
        //请求互斥
        if (requestState == STATE_REQUESTING) {
            return;//互斥模式下,当前任务没有完成时收到广告请求,请求无效
        }
        try {
            // RuleManage decides per slot whether a request may go out now. When it refuses,
            // requestState is left unchanged and the listener gets the limit code.
            if (!RuleManage.getInstance().isSend(context, slotId)) {
                if (listener != null) listener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                SDKLog.e(this.getClass().getName(), "----7isSend:");
                return;
            }
            // Set before the JSON is built, so every exit below must reset it; the null-device
            // branch and the catch both do.
            requestState = STATE_REQUESTING;
            SDKLog.e("mHandler", "请求广告");

            JSONObject jsb = new JSONObject();
            jsb.put("appid", this.appId);
            jsb.put("slotid", slotId);
            jsb.put("vsdk", 60002);//SDK版本号
            jsb.put("adt", 1);//请求的广告类型
            if (loadImageWidth == 0) {
                loadImageWidth = 300;
            }
            if (loadImageHeight == 0) {
                loadImageHeight = 300;
            }
            jsb.put("adw", loadImageWidth);//int	可接受的期望图片素材的宽度（像素）
            jsb.put("adh", loadImageHeight);//	int	可接受的期望图片素材的高度（像素）
            // toString is called on the returned value, so a null configuration value throws and
            // reaches the catch as a parameter error.
            jsb.put("chn", ConfigureModule.getConfigureData("", "c").toString());//广告位配置渠道
            // Landscape sends 1; portrait and undefined orientations send 2.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                jsb.put("dso", 1);//screen orientation, should be one of 1-2,
            } else {
                jsb.put("dso", 2);//screen orientation, should be one of 1-2,
            }
            // Without device info the request is not sent, and the lock is released so a later
            // call can retry.
            if (DeviceInfo.device == null) {
                if (listener != null) listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                requestState = STATE_IDLE;
                return;
            }
            jsb.put("device", DeviceInfo.device);
            jsb.put("app", AppInfo.app);
            jsb.put("geo", GeoInfo.loc);
            SDKLog.e("Request", jsb.toString());
            // Queued with task id 259 and an AdParser; the outcome returns through onResult or
            // onError on this object.
            HttpUtil.AddTaskToQueueHead("https://api.adsdk.example/phone/get.php", new StringEntity(jsb.toString(), "utf-8"), 259, new AdParser(), this);
            AdManager.trackRequestAd();
        } catch (Exception e) {
            if (listener != null) listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            e.printStackTrace();
            requestState = STATE_IDLE;
        }
    }


    /**
     * 请求广告
     */
    public void loadAdNativeData() {
        //请求互斥
        if (requestState == STATE_REQUESTING) {
            return;//互斥模式下,当前任务没有完成时收到广告请求,请求无效
        }
        try {
            // Same request as loadAdNativeData(listener), but it reports to the listener stored
            // earlier, which may be null.
            if (!RuleManage.getInstance().isSend(context, slotId)) {
                if (listener != null) listener.onAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                SDKLog.e(this.getClass().getName(), "----7isSend:");
                return;
            }
            requestState = STATE_REQUESTING;
            SDKLog.e("mHandler", "请求广告");

            JSONObject jsb = new JSONObject();
            jsb.put("appid", this.appId);
            jsb.put("slotid", slotId);
            jsb.put("vsdk", 60002);//SDK版本号
            jsb.put("adt", 1);//请求的广告类型
            if (loadImageWidth == 0) {
                loadImageWidth = 300;
            }
            if (loadImageHeight == 0) {
                loadImageHeight = 300;
            }
            jsb.put("adw", loadImageWidth);//int	可接受的期望图片素材的宽度（像素）
            jsb.put("adh", loadImageHeight);//	int	可接受的期望图片素材的高度（像素）
            jsb.put("chn", ConfigureModule.getConfigureData("", "c").toString());//广告位配置渠道
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                jsb.put("dso", 1);//screen orientation, should be one of 1-2,
            } else {
                jsb.put("dso", 2);//screen orientation, should be one of 1-2,
            }
            if (DeviceInfo.device == null) {
                if (listener != null) listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
                requestState = STATE_IDLE;
                return;
            }
            jsb.put("device", DeviceInfo.device);
            jsb.put("app", AppInfo.app);
            jsb.put("geo", GeoInfo.loc);
            SDKLog.e("Request", jsb.toString());
            HttpUtil.AddTaskToQueueHead("https://api.adsdk.example/phone/get.php", new StringEntity(jsb.toString(), "utf-8"), 259, new AdParser(), this);
            AdManager.trackRequestAd();
        } catch (Exception e) {
            if (listener != null) listener.onAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            e.printStackTrace();
            requestState = STATE_IDLE;
        }
    }


    @Override
    public void onResult(Object obj) {
        // Both task types return here; the id chosen when queuing selects the branch, and other
        // ids are ignored.
        TaskEntity entity = (TaskEntity) obj;
        if (entity.taskId == 259) {
            AdEntity ad = (AdEntity) entity.outObject;
            // res 0 means the server returned an ad; any other value takes the failure branch.
            if (ad.res == 0) {//请求数据成功
                //判断包规则
                if (RuleManage.getInstance().isValid(context, ad.denypkg, ad.havepkg, ad.ruleurl)) {
                    currentAd = ad;
                    NativeAdInfo nInfo = new NativeAdInfo(ad.img, ad.title, ad.adlogo, ad.txt);
                    nInfo.setIcon(ad.icon);
                    nInfo.setLpg(ad.lpg);
                    nInfo.setAct(ad.act);
                    if (!Utils.stringIsEmpty(ad.img2)) {
                        nInfo.setImage_url2(ad.img2);
                    }
                    if (!Utils.stringIsEmpty(ad.img3)) {
                        nInfo.setImage_url3(ad.img3);
                    }
                    // The index is taken before the add, so the first ad gets 0 and the second 1,
                    // matching adList positions.
                    nInfo.setIndex(adList.size());

                    adList.add(currentAd);
                    if (listener != null) this.listener.onAdRecieved(ad.msg, nInfo);
                    // Reset after the listener call, so a listener that immediately calls
                    // loadAdNativeData is still refused as a concurrent request.
                    requestState = STATE_IDLE;
                    AdCacheStore.getInstance(context).saveNativeTime();
                    AdManager.onAdReceived();
                    if (null != this.cacheManager) {
                        // Success clears the stored failure count and time, and stores this ad's
                        // noadnum and noadwait under the slot id.
                        this.cacheManager.saveNcont(0);
                        this.cacheManager.saveNtime("");
                        this.cacheManager.savaNoadnum(slotId, ad.noadnum);
                        this.cacheManager.savaNoadwait(slotId, ad.noadwait);
                    }
                } else {//不满足规则
                    if (listener != null)
                        listener.onAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
                    requestState = STATE_IDLE;
                    if (null != this.cacheManager) {
                        // Failure increments the stored count and records the current time; a
                        // count of 2 becomes 3.
                        this.cacheManager.saveNcont(this.cacheManager.getNcont() + 1);
                        this.cacheManager.saveNtime(Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }
                }
            } else {//没有请求到数据
                if (listener != null) {
                    // The server's message is preferred; a null or empty msg falls back to the
                    // generic not-found code.
                    if (ad.msg != null && !ad.msg.isEmpty()) {
                        listener.onAdFailed(ad.msg);
                    } else {
                        listener.onAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                    }
                }
                requestState = STATE_IDLE;
                if (null != this.cacheManager) {
                    this.cacheManager.saveNcont(this.cacheManager.getNcont() + 1);
                    this.cacheManager.saveNtime(Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
            }
        }
        // Task 263 is the click-link lookup queued for clktype 1 ads. It ends in performAdClick
        // whether or not the lookup gave usable data.
        if (263 == entity.taskId) {	//广点通点击链接请求成功
            GdtEntity ge = (GdtEntity) entity.outObject;	//返回的数据
            SDKLog.e("clktype", "替换前 ----:" + currentAd.click.toString());
            // Only a ret of "0" with a non-empty click id triggers replacement; otherwise the ad's
            // links are used unchanged.
            if (!TextUtils.isEmpty(ge.getRet()) && ge.getRet().equals("0") && !TextUtils.isEmpty(ge.getClickid())) {
                SDKLog.e("clktype", "-----  替换 ----:");
                //进行宏替换
                currentAd.click = Utils.replaceClickId(currentAd.click, ge.getClickid());
                currentAd.downsucc = Utils.replaceClickId(currentAd.downsucc, ge.getClickid());
                currentAd.installsucc = Utils.replaceClickId(currentAd.installsucc, ge.getClickid());
                currentAd.appactive = Utils.replaceClickId(currentAd.appactive, ge.getClickid());

                // The landing page changes only when the lookup gives a non-empty destination for
                // this ad's noxy value.
                if (!TextUtils.isEmpty(ge.getDstlink(currentAd.noxy))) {
                    currentAd.lpg = ge.getDstlink(currentAd.noxy);
                }
            }
            SDKLog.e("clktype", "替换后 ----:" + currentAd.click.toString());

            performAdClick(currentAd);
        }

    }

    @Override
    public void onError(Object obj) {
        // Exceptions raised while handling the error are printed and not passed back to the
        // caller.
        try {
            TaskEntity entity = (TaskEntity) obj;
            if (entity.taskId == 259) {
                if (null != this.cacheManager) {
                    this.cacheManager.saveNcont(this.cacheManager.getNcont() + 1);
                    this.cacheManager.saveNtime(Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
                if (listener != null) {
                    // An empty message is replaced with a default text, and the entity keeps the
                    // replaced text.
                    if (TextUtils.isEmpty(entity.errorMsg.errorMessage)) {
                        entity.errorMsg.errorMessage = "暂无广告数据";
                    }
                    listener.onAdFailed(entity.errorMsg.errorMessage);
                }

                requestState = STATE_IDLE;
            }
            if (entity.taskId == 263) {
                SDKLog.e("clktype", "----- onError----:");
                // A failed click-link lookup still opens the ad with its original links.
                performAdClick(currentAd);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * index is the NativeAdInfo index. An out-of-range index throws inside the try and is only
     * printed, so nothing is reported.
     */
    public void onDisplay(int index) {
        try {
            AdEntity ad = adList.get(index);
            if (ad != null) {
                SDKLog.e("info", "------显示上报----");
                // Sends the ad's impression URLs with report type 523, and also stores the list in
                // Constants.imp_send.
                new ReportRule.Builder().arrayList(ad.imp).sendTypeId(523).build().sendReportTrack();
                Constants.imp_send = ad.imp;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * 允许多联图中index对应的图片点击打开落地页.
     *
     * @param index 对应的图像索引从0开始
     * @deprecated
     */
    @Deprecated
    public void setOnClickListener(int index) {
        // An out-of-range index keeps the previous currentAd, so the click goes to whichever ad
        // was last received or chosen.
        if (adList.size() > index) {
            currentAd = adList.get(index);
        }
        SDKLog.e("clktype", "ad.clktype ----:" + currentAd.clktype);
        // clktype 1 first fetches the real click link from lpg; the click then finishes in
        // onResult or onError for task 263.
        if (currentAd.clktype == 1) {//如果是广点通 先请求点击链接。
            HttpUtil.AddTaskToQueueHead(currentAd.lpg, 263, new GdtParser(), this);
            return;
        } else {
            performAdClick(currentAd);
        }
    }


    /**
     * 允许多联图中index对应的图片点击打开落地页.
     *
     * @param view  是当前点击的控件
     * @param index 对应的图像索引从0开始
     * @deprecated
     */
    @Deprecated
    public void setOnClickListener(View view, int index) {
        // Behaves like the index-only overload; view is not read.
        if (adList.size() > index) {
            currentAd = adList.get(index);
        }
        SDKLog.e("clktype", "ad.clktype ----:" + currentAd.clktype);
        if (currentAd.clktype == 1) {//如果是广点通 先请求点击链接。
            HttpUtil.AddTaskToQueueHead(currentAd.lpg, 263, new GdtParser(), this);
            return;
        } else {
            performAdClick(currentAd);
        }
    }

    public void setCLoseBtnBig() {
        // Writes a static constant shared across the SDK rather than a per-instance setting.
        Constants.CLOSE_BUTTON = 38;
    }


    /**
     * 允许多联图中index对应的图片点击打开落地页.
     *
     * @param index 对应的图像索引从0开始,需要在显示时调用
     */
    public void setOnClickListener(int index, float downX, float downY, float upX, float upY) {
        SDKLog.e(this.getClass().getName(), ".x-y ----dx:" + downX + "--dy:" + downY + "--ux:" + upX + "--uy:" + upY);
        // Stored on the instance because performAdClick and the click reports read them later,
        // including after the asynchronous task 263 lookup.
        this.downX = downX;
        this.downY = downY;
        this.upX = upX;
        this.upY = upY;
        if (adList.size() > index) {
            currentAd = adList.get(index);
        }
        //处理点击的坐标
        currentAd.lpg = Utils.replaceXY(currentAd.lpg, downX, downY, upX, upY, this.getClass().getName());
        SDKLog.e(this.getClass().getName(), "替换后lpg:" + currentAd.lpg);
        SDKLog.e("clktype", "ad.clktype ----:" + currentAd.clktype);
        if (currentAd.clktype == 1) {//如果是广点通 先请求点击链接。
            HttpUtil.AddTaskToQueueHead(currentAd.lpg, 263, new GdtParser(), this);
            return;
        } else {
            performAdClick(currentAd);
        }
    }

    public void clear() {
        // Clearing resets the indexes, so the next received ad gets 0, while currentAd still
        // refers to the last ad.
        if (adList != null) {
            adList.clear();
        }
    }

    /**
     * Tries three outcomes in order: a deep link the device can open, an APK download, or the
     * AdActivity landing page. An ad without lpg reports failure and sends no click report.
     */
    private void performAdClick(AdEntity ad) {

        if (ad != null && !TextUtils.isEmpty(ad.lpg)) {
            //处理落地页坐标
            ad.lpg = Utils.replaceXY(ad.lpg, downX, downY, upX, upY, this.getClass().getName());
            // The deep link is used only if some app can handle it; that path sends its own click
            // report and returns, skipping the report at the end.
            if (!TextUtils.isEmpty(ad.dplink)) {//处理deeplink
                Intent dlIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(ad.dplink));
                boolean result = Utils.deviceCanHandleIntent(this.context, dlIntent);
                if (result) {
                    dlIntent.setAction(Intent.ACTION_VIEW);
                    dlIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    context.startActivity(dlIntent);
                    new ReportRule.Builder().arrayList(ad.click).sendTypeId(524).ClickXY(downX, downY, upX, upY).build().sendReportTrack();
                    AdManager.onAdClicked();
                    return;
                }
            }
            // Any URL ending in apk, containing .apk, or judged an APK by Utils.isAPK is
            // downloaded rather than shown.
            if (ad.lpg.endsWith("apk") || ad.lpg.contains(".apk") || Utils.isAPK(ad.lpg)) {
                // The returned record id is passed to the service so it can find this ad's stored
                // download data.
                long id = Utils.insertDownloadRecord(this.context, ad);
                Intent downloader = new Intent(this.context.getApplicationContext(), DownloadService.class);
                downloader.putExtra("action", "b");
                downloader.putExtra("id", id);
                downloader.putExtra("dtimes", ad.dtimes);
                this.context.getApplicationContext().startService(downloader);
                try {
                    // If DownloadService is not reported as running after the start call, the same
                    // request is sent to gdService.
                    if (!Utils.isServiceExisted(context, DownloadService.class.getName())) {
                        downloader = new Intent(this.context.getApplicationContext(), gdService.class);
                        downloader.putExtra("action", "b");
                        downloader.putExtra("id", id);
                        downloader.putExtra("dtimes", ad.dtimes);
                        this.context.getApplicationContext().startService(downloader);
                    }
                } catch (Throwable e) {
                    Log.d(this.getClass().getName(), "start download err.", e);
                }
                Utils.showToast(context, "正在下载中...请稍候!");
            } else {
                // Any other URL opens AdActivity with the landing URL and each non-empty tracking
                // list as extras.
                Intent intent = new Intent(context, AdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("url", ad.lpg);
                intent.putExtra("st", ad.st);
                intent.putExtra("dtimes", ad.dtimes);
                if (!TextUtils.isEmpty(ad.dplink)) {
                    intent.putExtra("dplink", ad.dplink);
                }

                if (ad.kt.size() > 0) {
                    intent.putExtra("kt", ad.kt);
                }

                if (!ad.downsucc.isEmpty()) {
                    intent.putExtra("downsucc ", ad.downsucc);
                }
                if (!ad.installsucc.isEmpty()) {
                    intent.putExtra("installsucc", ad.installsucc);
                }
                if (!ad.appactive.isEmpty()) {
                    intent.putExtra("appactive", ad.appactive);
                }
                // Started from the application context, which is why FLAG_ACTIVITY_NEW_TASK is set
                // above.
                context.getApplicationContext().startActivity(intent);
            }
        } else {
            if (listener != null) {
                listener.onAdFailed("暂无落地页数据.");
            }
            return;
        }

        // Reached after a download start or an AdActivity launch; report type 524 carries the
        // stored touch coordinates.
        new ReportRule.Builder().arrayList(ad.click).sendTypeId(524).ClickXY(downX, downY, upX, upY).build().sendReportTrack();
        AdManager.onAdClicked();
    }


    /**
     * 上报展示
     *
     * @deprecated
     */
    @Deprecated
    public void onDisplay() {
        // Reports only the current ad; before any ad is received nothing is sent.
        if (currentAd != null) {
            ArrayList<String> imp = currentAd.imp;
            try {
                Constants.imp_send = currentAd.imp;
                new ReportRule.Builder().arrayList(imp).sendTypeId(523).build().sendReportTrack();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * @deprecated
     */
    @Deprecated
    public void setOnClickListener(Activity act) {
        // Acts on currentAd directly; act is not read.
        SDKLog.e("clktype", "ad.clktype ----:" + currentAd.clktype);
        if (currentAd.clktype == 1) {//如果是广点通 先请求点击链接。
            HttpUtil.AddTaskToQueueHead(currentAd.lpg, 263, new GdtParser(), this);
            return;
        } else {
            openLandingPage(currentAd.lpg);
        }
    }

    /**
     * Same APK-or-AdActivity choice as performAdClick, but without deep-link launch or coordinate
     * substitution. It sends the click report after either branch.
     */
    private void openLandingPage(String url) {
        if (currentAd != null && !TextUtils.isEmpty(currentAd.lpg)) {
            if (currentAd.lpg.endsWith(".apk") || currentAd.lpg.contains(".apk") || Utils.isAPK(currentAd.lpg)) {
                long id = Utils.insertDownloadRecord(context, currentAd);
                Intent downloader = new Intent(context.getApplicationContext(), DownloadService.class);
                downloader.putExtra("action", "b");
                downloader.putExtra("id", id);
                downloader.putExtra("dtimes", currentAd.dtimes);
                context.getApplicationContext().startService(downloader);
                try {
                    if (!Utils.isServiceExisted(context, DownloadService.class.getName())) {
                        downloader = new Intent(context.getApplicationContext(), gdService.class);
                        downloader.putExtra("action", "b");
                        downloader.putExtra("id", id);
                        downloader.putExtra("dtimes", currentAd.dtimes);
                        context.getApplicationContext().startService(downloader);
                    }
                } catch (Throwable e) {
                    Log.d(this.getClass().getName(), "start download err.", e);
                }
                Utils.showToast(context, "正在下载中...请稍候!");
            } else {
                Intent intent = new Intent(context, AdActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The page comes from the url argument, while the APK check above reads
                // currentAd.lpg; the one caller passes currentAd.lpg.
                intent.putExtra("url", url);
                intent.putExtra("dtimes", currentAd.dtimes);
                if (!TextUtils.isEmpty(currentAd.dplink)) {
                    intent.putExtra("dplink", currentAd.dplink);
                }

                if (!currentAd.downsucc.isEmpty()) {
                    intent.putExtra("downsucc ", currentAd.downsucc);
                }
                if (!currentAd.installsucc.isEmpty()) {
                    intent.putExtra("installsucc", currentAd.installsucc);
                }
                if (!currentAd.appactive.isEmpty()) {
                    intent.putExtra("appactive", currentAd.appactive);
                }
                context.startActivity(intent);
            }
            new ReportRule.Builder().arrayList(currentAd.click).sendTypeId(524).ClickXY(downX, downY, upX, upY).build().sendReportTrack();
            AdManager.onAdClicked();
        } else {
            if (listener != null) {
                listener.onAdFailed("暂无落地页数据.");
            }
        }
    }

}
