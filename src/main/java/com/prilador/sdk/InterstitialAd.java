/*
 * Loads and shows a full-screen HTML interstitial ad for the fixed slot "interst".
 * loadInterstitialAd runs a chain of gates and then posts a JSON request with task id 259. The
 * HTTP layer answers through onResult or onError, and a valid response becomes a WZAdWebView
 * loaded with the ad's HTML after the close-time and logo placeholders are substituted.
 * WebViewCallback marks the ad ready when that page finishes, and showInterstitialAd then hands
 * the view to InterstitialAdActivity inside a wrapper that sizes it for the current orientation.
 * adState guards the in-flight request and adReady tracks a loaded, unshown ad, while webView,
 * adEntity and webClient.callback are shared between the load and show paths.
 */
package com.prilador.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.joomob.JMobEnum.JMobTypeMode;
import com.prilador.sdk.api.ErrorCode;
import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.ConnectionMonitor;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.ScreenUtils;
import com.prilador.sdk.utils.Utils;

import org.apache.http.entity.StringEntity;
import org.json.JSONObject;

public class InterstitialAd
        implements com.prilador.sdk.html.AdHtmlProcessor, TaskEntity.ResultCallback
{
    /**
     * Page callback installed on webClient by the three constructors that take arguments. onResult
     * and the show methods hand it to each new web view through webClient.callback, so it is what
     * moves the instance to ready.
     */
    private class WebViewCallback implements WebViewListener {
        @Override
        public void onPageStarted() {}

        @Override
        public void onWebViewClick(WebView webView, boolean click) {
            // A false click does nothing. Any exception from building or sending the broadcast is
            // printed and swallowed, so it does not reach the web view code that called this.
            if(click){
                try {
                    SDKLog.e("onWebViewClick","111onWebViewClick");
                    Intent intent=new Intent();
                    intent.setAction("com.prilador.sdk.clocseInterstitialAdActivity");
                    context.sendBroadcast(intent);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onWebViewLoadFinish(WebView view) {
            // Readiness is set here, when the HTML finishes loading, not when the response
            // arrives. Until then adState stays STATE_LOADING, so showInterstitialAd returns early
            // and a second loadInterstitialAd is refused.
            adReady = true;
            adState = STATE_IDLE;
            if (listener != null) {
                listener.onInterstitialAdReady();
            }
        }
    }

    /**
     * Keyed listener set only by the aidKey constructor and used only by showHtmlAdWithState;
     * every other path reports through listener.
     */
    private InterstitialAdStateListener extendedListener;
    /**
     * Static, so it is shared by all instances; when true it makes isInterstitialAdReady return
     * true whatever this instance's adReady holds.
     */
    private static boolean globalReady = false;
    protected static InterstitialAdListener sharedListener = null;
    private boolean adReady;
    /**
     * Holds STATE_IDLE or STATE_LOADING. It becomes loading when a request is queued and goes back
     * to idle on each failure path or when the page finishes.
     */
    protected int adState;
    /**
     * Fixed slot used for the adswitch lookup, the request body, the send rule, sign-in and the
     * per-slot cache values.
     */
    private String slotId = "interst";
    private String appId;
    private Context context;
    private AdActivityContentWrapper contentWrapper;
    private InterstitialAdListener listener;
    /**
     * -1 means no size chosen yet; each constructor that takes arguments replaces it with
     * AdSize.getFixInterstitial(), and that type drives both the requested size and the on-screen
     * size.
     */
    private int adSizeType = -1;
    private AdWebClient webClient;
    protected WZAdWebView webView;
    private AdEntity adEntity;
    /**
     * Assigned only in init, so it is null for the listener constructors and every cache update
     * below is then skipped.
     */
    private AdCacheStore adCache;
    /**
     * Replaces the {_AD-LOGO_} placeholder when non-empty; null or empty leaves the served HTML as
     * it is.
     */
    private String adLogo;
    /**
     * Drawable resource id for the top-left logo; 0 means no logo bytes are put in the activity
     * Bundle.
     */
    int topLeftLogo = 0;
    /**
     * Only values above 0 replace {_CLOSE-TIME_}; the default -1 leaves the served HTML as it is.
     */
    private int closeTime = -1;

    /**
     * Sets nothing up: context, webClient, both listeners and adSizeType keep their default
     * values.
     */
    public  InterstitialAd(){

    }
    /**
     * This constructor does not call init, so appId and adCache stay null. When offline it reports
     * failure and returns.
     */
    public InterstitialAd(Context context, InterstitialAdListener listener) {
        this.context = context;
        this.listener = listener;
        if (adSizeType==-1) {
            adSizeType = AdSize.getFixInterstitial();
        }
        webClient = new AdWebClient(context);
        webClient.callback = new WebViewCallback();
        // The offline check runs after all setup, so going offline only reports the failure; the
        // instance is still fully built for a later loadInterstitialAd.
        boolean isConnected = ConnectionMonitor.getInstance(context).isConnected();
        if (!isConnected) {
            if(listener!=null) {
                listener.onInterstitialAdFailed("Network Error");
            }
            return;
        }
    }

    /**
     * This is the only constructor that runs init. listener is still null at this point, so it has
     * to be set with setInterstitialAdListener before load results can be reported.
     */
    public InterstitialAd(Context context, String siteId) {
        init(context, siteId);
    }
    /**
     * aidKey is used only in the offline failure callback and is not stored. The load path reports
     * through listener, which this constructor leaves null.
     */
    public InterstitialAd(Context context, String aidKey, InterstitialAdStateListener l) {
        this.context = context;
        this.extendedListener = l;
        if (adSizeType==-1) {
            adSizeType = AdSize.getFixInterstitial();
        }
        webClient = new AdWebClient(context);
        webClient.callback = new WebViewCallback();
        boolean isConnected = ConnectionMonitor.getInstance(context).isConnected();
        if (!isConnected) {
            if(l!=null) {
                l.onInterstitialAdFailed("Network Error", aidKey);
            }
            return;
        }
    }

    private void init(Context context, String siteId) {
        SDKLog.e(this.getClass().getName(), "-init-");
        this.context = context;
        // adCache is created before the offline check, so the failure counters in onResult and
        // onError are kept even when init returns early.
        adCache = AdCacheStore.getInstance(context);
        if (adSizeType==-1) {
            adSizeType = AdSize.getFixInterstitial();
        }
        webClient = new AdWebClient(context);
        webClient.callback = new WebViewCallback();

        boolean isConnected = ConnectionMonitor.getInstance(context).isConnected();
        // When init runs from the siteId constructor, listener is still null here, so an offline
        // start reports nothing and appId stays null.
        if (!isConnected) {
            if (listener != null) {
                listener.onInterstitialAdFailed("Network Error");
            }
            return;
        }

        // appId is the copy sent in request bodies: spaces removed and lower-cased, so " Ab C1"
        // becomes "abc1". AdManager and the sign-in call below still receive siteId unchanged.
        appId = siteId.replace(" ", "").toLowerCase();
        AdManager.getInstance().initAdManager(context, siteId);

        Utils.DeleteDownLoadContentFileByTimeInterval(context);
        UniplayAdAPI.getInstance().signIn(context, siteId, slotId);
    }

    /**
     * Equivalent to globalReady || adReady.
     */
    public boolean isInterstitialAdReady() {
        return globalReady ? globalReady : adReady;
    }

    public void setInterstitialAdListener(InterstitialAdListener l) {
        this.listener = l;
    }
    /**
     * Writes a static constant, so it changes the close button for every ad in the process, not
     * only for this instance.
     */
    public void setCLoseBtnBig() {
        Constants.CLOSE_BUTTON= 38;
    }

    public void setTopLeftLogo(int id){
        topLeftLogo = id;
    }

    public void loadInterstitialAd() {

        try {
            boolean isConnected = ConnectionMonitor.getInstance(context).isConnected();
            if (!isConnected) {
                if (listener != null) {
                    listener.onInterstitialAdFailed("Network Error");
                }
                SDKLog.e(this.getClass().getName(), "isConnected:");
                return;
            }

            // A null config value makes the Boolean unboxing throw; that lands in the catch below
            // and is reported as a parameter error, not as a disabled switch.
            boolean flag = (Boolean) ConfigureModule.getConfigureData(slotId, "adswitch");
            if (!flag) {
                if (listener != null) {
                    listener.onInterstitialAdFailed("Adswitch Disable");
                }
                SDKLog.e(this.getClass().getName(), "getConfigureData:");
                return;
            }

            // interstLastUpdate is static on AdManager, so the 6000 ms window is shared by all
            // InterstitialAd instances. Example: a request sent at 10000 ms blocks another at
            // 14000 (difference 4000), while one at 16000 passes. Math.abs also rejects a stored
            // time that lies up to 6 s in the future.
            if (Math.abs(AdManager.interstLastUpdate - System.currentTimeMillis()) < 6000) {
                if (listener != null) {
                    listener.onInterstitialAdFailed(ErrorCode.APP_FREQUENCY_LIMIT.getCode());
                }
                SDKLog.e(this.getClass().getName(), "请求太频繁:");
                return;
            }

            // Blocks a second request until onResult, onError or the page-finish callback returns
            // adState to idle. A valid response keeps the state at loading until its HTML has
            // loaded.
            if (adState==STATE_LOADING) {
                if (listener != null) {
                    listener.onInterstitialAdFailed(ErrorCode.REQUEST_STATE_LIMIT.getCode());
                }
                SDKLog.e(this.getClass().getName(), "adViewState:" + adState);
                return;
            }

            boolean isSend = RuleManage.getInstance().isSend(context, slotId);
            if (!isSend) {
                if (listener != null) {
                    listener.onInterstitialAdFailed(ErrorCode.NOT_SEND_REQUEST_ONEHOUS_LIMIT.getCode());
                }
                return;
            }

            // The throttle time is recorded only after every gate has passed, so rejected calls do
            // not move the 6 s window.
            AdManager.interstLastUpdate = System.currentTimeMillis();

            // Clears readiness left by any earlier ad, so isInterstitialAdReady reports false
            // until the new page finishes, unless globalReady is set.
            adReady = false;
            adState = STATE_LOADING;

            JSONObject jObject = new JSONObject();
            jObject.put("appid", appId);
            jObject.put("slotid", slotId);
            jObject.put("vsdk", 60002);
            jObject.put("adt",1);
            // The requested size comes from adSizeType, the same type the display wrappers scale
            // from.
            jObject.put("adw", AdSize.getAdWidth(adSizeType));
            jObject.put("adh", AdSize.getAdHeight(adSizeType));

            // A null channel throws at toString and is reported through the catch below.
            Object channel = ConfigureModule.getConfigureData("", "c");
            jObject.put("chn", channel.toString());

            // dso is 1 for landscape and 2 for every other orientation, square and undefined
            // included.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                jObject.put("dso", 1);
            } else {
                jObject.put("dso", 2);
            }

            jObject.put("device", DeviceInfo.device);
            jObject.put("app", AppInfo.app);
            jObject.put("geo", GeoInfo.loc);
            SDKLog.e("InterstitialAd", "loadInterstitialAd "+jObject.toString());

            // Task id 259 is what onResult and onError match on. Because this object is the
            // callback, the parsed AdParser result comes back to those two methods.
            StringEntity str = new StringEntity(jObject.toString(), "utf-8");
            HttpUtil.AddTaskToQueueHead("https://api.adserver.example/phone/get.php",
                    str, 259, new AdParser(), this);

            AdManager.trackRequestAd();
        } catch (Throwable e) {
            e.printStackTrace();
            adState = STATE_IDLE;
            if (listener != null) {
                listener.onInterstitialAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
        }
    }

    /**
     * Ignored while a load is in flight or before any ad was received. Otherwise it shows the
     * webView and adEntity left by the last successful onResult.
     */
    public void showInterstitialAd(Activity activity) {
        if (adState==STATE_LOADING || adEntity == null) {
            return;
        }
        // Built fresh on each call and passed to the activity; its methods supply the view, its
        // layout size and the close notification.
        contentWrapper = new AdActivityContentWrapper() {
            @Override
            public View getContentView(Activity activity) {
                return webView;
            }

            @Override
            public void done() {
            }

            // The size of the centred frame. In landscape the width is the shorter screen side
            // minus 55 px, and the height keeps the ad's aspect ratio. Example: on 1920x1080 with
            // a 600x500 ad, width = 1025 and height = 1025/600*500 ≈ 854.
            @Override
            public ViewGroup.LayoutParams getContentLayoutParams() {
                int width=0;
                int height=0;
                try {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if(orientation== Configuration.ORIENTATION_LANDSCAPE){
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        int sw = dm.widthPixels;
                        int sh = dm.heightPixels;
                        if(sw>=sh){
                            width= sh-55;
                            float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                            height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }else{
                            width= sw-55;
                            float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                            height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }
                        SDKLog.e("AdActivityContentWrapper", " " + width+" "+height
                                + " width " + dm.widthPixels+" "+dm.heightPixels+" ");
                        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

                    }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        float density = context.getResources().getDisplayMetrics().density;
                        width = (int) (AdSize.getAdWidth(adSizeType)*density);
                        height = (int) (AdSize.getAdHeight(adSizeType)*density);
                        if (width>dm.widthPixels){
                            float ratio = (float) (dm.widthPixels-10) / AdSize.getAdWidth(adSizeType);
                            width = dm.widthPixels -10;
                            height  = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }
                        SDKLog.e("AdActivityContentWrapper", " " + width+" "+height);

                        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SDKLog.e("AdActivityContentWrapper", e.getMessage());
                }
                // An exception, or an orientation that is neither landscape nor portrait, falls
                // back to the base wrapper's layout params.
                return super.getContentLayoutParams();
            }

            @Override
            public void stopContent() {
                // The base cleanup runs first, then listener hears of the close.
                super.stopContent();
                if (listener != null) {
                    listener.onInterstitialAdClose();
                }
            }
        };

        Bundle bundleObj = new Bundle();
        // The drawable is converted to a bitmap and then to bytes so it can travel in the Bundle
        // under video_topleft_logo.
        if(topLeftLogo!=0) {
            bundleObj.putByteArray("video_topleft_logo",PicUtils.bitmap2Bytes(PicUtils.drawableToBitamp(context.getResources().getDrawable(topLeftLogo))));
        }

        InterstitialAdActivity.startActivity(activity, contentWrapper,bundleObj);
        // Reports the ad's imp list with send type 523 at show time and then clears adReady;
        // adEntity and webView are kept.
        new ReportRule.Builder().arrayList(adEntity.imp).sendTypeId(523).build().sendReportTrack();
        AdManager.onAdClicked();
        adReady = false;
        if (listener != null) {
            listener.onInterstitialAdShow();
        }
    }

    /**
     * Does the same web-view setup as a successful onResult, but from the AdEntity it is given. It
     * opens the activity at once, without waiting for the page to finish and without touching
     * adState, and also passes the ad's adw, adh, waitsec and noxy to the activity.
     */
    protected void showHtmlAd(Activity activity, AdEntity ad) {
        String adm = ad.html;
        webView = new WZAdWebView(context);
        webView.setAd(ad);
        webView.getSettings().setSupportZoom(false);
        webView.setBackgroundColor(0);
        webView.setWebViewClient(webClient);
        webView.setInterstitialAdListener(listener);

        webView.setWebClick(webClient.callback);
        webClient.setAdEntity(ad);
        String html = changeCloseTiem(closeTime, adm);
        String str = changeAdLogo(adLogo, html);
        webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
        adEntity = ad;
        AdManager.onAdReceived();

        contentWrapper= new AdActivityContentWrapper() {
            @Override
            public View getContentView(Activity activity) {
                return webView;
            }

            @Override
            public void done() {
            }

            @Override
            public ViewGroup.LayoutParams getContentLayoutParams() {
                int width=0;
                int height=0;
                try {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if(orientation== Configuration.ORIENTATION_LANDSCAPE){
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        int sw = dm.widthPixels;
                        int sh = dm.heightPixels;
                        if(sw>=sh){
                            width= sh-55;
                            float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                            height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }else{
                            width= sw-55;
                            float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                            height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }
                        // In landscape three rules apply in order and the last one that matches
                        // wins: first the aspect-scaled size, then the ad's own adw and adh in
                        // pixels when both are positive, then the full screen when
                        // Constants.video_interstitia_full is 0. Example: a 640x360 ad with the
                        // flag at 1 shows at 640x360.
                        if(ad.adw>0&&ad.adh>0) {
                            width = ad.adw;
                            height =  ad.adh;
                        }
                        if(Constants.video_interstitia_full==0){
                            width = ScreenUtils.getScreenWidth(context);
                            height =  ScreenUtils.getScreenHeight(context);
                        }
                        SDKLog.e("AdActivityContentWrapper", " " + width+" "+height
                                + " width " + dm.widthPixels+" "+dm.heightPixels+" ");
                        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

                    }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        float density = context.getResources().getDisplayMetrics().density;
                        width = (int) (AdSize.getAdWidth(adSizeType)*density);
                        height = (int) (AdSize.getAdHeight(adSizeType)*density);
                        if (width>dm.widthPixels){
                            float ratio = (float) (dm.widthPixels-10) / AdSize.getAdWidth(adSizeType);
                            width = dm.widthPixels -10;
                            height  = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }
                        // Portrait has no full-screen case. Positive adw and adh replace the
                        // density-scaled size as given, with no density factor.
                        if(ad.adw>0&&ad.adh>0){
                            width=  ad.adw;
                            height= ad.adh;
                        }
                        SDKLog.e("AdActivityContentWrapper", " " + width+" "+height);

                        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SDKLog.e("AdActivityContentWrapper", e.getMessage());
                }
                return super.getContentLayoutParams();
            }

            @Override
            public void stopContent() {
                super.stopContent();
                if (listener != null) {
                    listener.onInterstitialAdClose();
                }

            }
        };
        Bundle bundle = new Bundle();
        if(topLeftLogo!=0) {
            bundle.putByteArray("video_topleft_logo",PicUtils.bitmap2Bytes(PicUtils.drawableToBitamp(context.getResources().getDrawable(topLeftLogo))));
        }
        bundle.putInt("adw",ad.adw);
        bundle.putInt("adh",ad.adh);
        bundle.putInt("waitsec",ad.waitsec);
        bundle.putInt("noxy",ad.noxy);

        // The full-screen flag goes into the Bundle only in landscape, which matches the wrapper
        // above, since it also fills the screen only in that orientation.
        if(context.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE
                &&Constants.video_interstitia_full==0){
            bundle.putBoolean("video_interstitia_full",true);
        }

        InterstitialAdActivity.startActivity(activity,contentWrapper,bundle);

        new ReportRule.Builder().arrayList(ad.imp).sendTypeId(523).build().sendReportTrack();
        AdManager.onAdClicked();
        adReady = false;
        if (listener != null) {
            listener.onInterstitialAdShow();
        }
    }

    /**
     * Same flow as showHtmlAd, but it reports through extendedListener with key, both from the web
     * view and for show and close.
     */
    protected void showHtmlAdWithState(Activity activity, AdEntity ad,String key) {
        String adm = ad.html;
        webView = new WZAdWebView(context);
        webView.setAd(ad);
        webView.getSettings().setSupportZoom(false);
        webView.setBackgroundColor(0);
        webView.setWebViewClient(webClient);
        webView.setInterstitialAdStateListener(key, extendedListener);

        webView.setWebClick(webClient.callback);
        webClient.setAdEntity(ad);
        String html = changeCloseTiem(closeTime, adm);
        String str = changeAdLogo(adLogo, html);
        webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
        adEntity = ad;
        AdManager.onAdReceived();

        contentWrapper= new AdActivityContentWrapper() {
            @Override
            public View getContentView(Activity activity) {
                return webView;
            }

            @Override
            public void done() {
            }

            @Override
            public ViewGroup.LayoutParams getContentLayoutParams() {
                int width=0;
                int height=0;
                try {
                    int orientation = context.getResources().getConfiguration().orientation;
                    if(orientation== Configuration.ORIENTATION_LANDSCAPE){
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        int sw = dm.widthPixels;
                        int sh = dm.heightPixels;
                        if(sw>=sh){
                            width= sh-55;
                            float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                            height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }else{
                            width= sw-55;
                            float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                            height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }
                        if(ad.adw>0&&ad.adh>0) {
                            // Unlike showHtmlAd, landscape scales adw and adh by 0.75 and
                            // truncates, so an 800x600 ad becomes 600x450. Portrait below still
                            // uses them unscaled.
                            width = (int)(ad.adw*0.75);
                            height =  (int)(ad.adh*0.75);
                        }
                        if(Constants.video_interstitia_full==0){
                            width = ScreenUtils.getScreenWidth(context);
                            height =  ScreenUtils.getScreenHeight(context);
                        }
                        SDKLog.e("AdActivityContentWrapper", " " + width+" "+height
                                + " width " + dm.widthPixels+" "+dm.heightPixels+" ");
                        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

                    }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                        DisplayMetrics dm = context.getResources().getDisplayMetrics();
                        float density = context.getResources().getDisplayMetrics().density;
                        width = (int) (AdSize.getAdWidth(adSizeType)*density);
                        height = (int) (AdSize.getAdHeight(adSizeType)*density);
                        if (width>dm.widthPixels){
                            float ratio = (float) (dm.widthPixels-10) / AdSize.getAdWidth(adSizeType);
                            width = dm.widthPixels -10;
                            height  = (int) (ratio * AdSize.getAdHeight(adSizeType));
                        }
                        if(ad.adw>0&&ad.adh>0){
                            width=  ad.adw;
                            height= ad.adh;
                        }
                        SDKLog.e("AdActivityContentWrapper", " " + width+" "+height);

                        return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SDKLog.e("AdActivityContentWrapper", e.getMessage());
                }
                return super.getContentLayoutParams();
            }

            @Override
            public void stopContent() {
                // The close is reported with the same key passed to this call.
                super.stopContent();
                if (extendedListener != null) {
                    extendedListener.onInterstitialAdClose(key);
                }

            }
        };
        Bundle bundle = new Bundle();
        if(topLeftLogo!=0) {
            bundle.putByteArray("video_topleft_logo",PicUtils.bitmap2Bytes(PicUtils.drawableToBitamp(context.getResources().getDrawable(topLeftLogo))));
        }
        bundle.putInt("adw",ad.adw);
        bundle.putInt("adh",ad.adh);
        bundle.putInt("waitsec",ad.waitsec);
        bundle.putInt("noxy",ad.noxy);

        if(context.getResources().getConfiguration().orientation== Configuration.ORIENTATION_LANDSCAPE
                &&Constants.video_interstitia_full==0){
            bundle.putBoolean("video_interstitia_full",true);
        }

        InterstitialAdActivity.startActivity(activity,contentWrapper,bundle);

        new ReportRule.Builder().arrayList(ad.imp).sendTypeId(523).build().sendReportTrack();
        AdManager.onAdClicked();
        adReady = false;
        if (extendedListener != null) {
            extendedListener.onInterstitialAdShow(key);
        }
    }
    /**
     * Loads the ad into a new web view built from ctx and shows it only after the page finishes.
     * At that point the load-finish callback builds the wrapper, starts the push activity from ctx
     * and reports the impression.
     */
    public void showPushInterstitialAd(final Context ctx,final AdEntity ad) {

        try {
            String adm = ad.html;
            webView = new WZAdWebView(ctx);
            webView.setAd(ad);
            WebViewListener webViewListener= new WebViewListener() {
                @Override
                public void onPageStarted() {

                }

                @Override
                public void onWebViewLoadFinish(WebView webView) {
                    AdActivityContentWrapper wrapper = new AdActivityContentWrapper() {
                        @Override
                        public View getContentView(Activity activity) {
                            return InterstitialAd.this.webView;
                        }

                        @Override
                        public void done() {
                        }

                        @Override
                        public ViewGroup.LayoutParams getContentLayoutParams() {
                            // Sizing reads the instance's context field while the logo drawable
                            // below is read from ctx; the layout rules are the same as in
                            // showInterstitialAd.
                            int width=0;
                            int height=0;
                            try {
                                int orientation = context.getResources().getConfiguration().orientation;
                                if(orientation== Configuration.ORIENTATION_LANDSCAPE){
                                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                                    int sw = dm.widthPixels;
                                    int sh = dm.heightPixels;
                                    if(sw>=sh){
                                        width= sh-55;
                                        float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                                        height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                                    }else{
                                        width= sw-55;
                                        float ratio = (float) width / AdSize.getAdWidth(adSizeType);
                                        height = (int) (ratio * AdSize.getAdHeight(adSizeType));
                                    }
                                    SDKLog.e("AdActivityContentWrapper", " " + width+" "+height
                                            + " width " + dm.widthPixels+" "+dm.heightPixels+" ");
                                    return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);

                                }else if(orientation == Configuration.ORIENTATION_PORTRAIT){
                                    DisplayMetrics dm = context.getResources().getDisplayMetrics();
                                    float density = context.getResources().getDisplayMetrics().density;
                                    width = (int) (AdSize.getAdWidth(adSizeType)*density);
                                    height = (int) (AdSize.getAdHeight(adSizeType)*density);
                                    if (width>dm.widthPixels){
                                        float ratio = (float) (dm.widthPixels-10) / AdSize.getAdWidth(adSizeType);
                                        width = dm.widthPixels -10;
                                        height  = (int) (ratio * AdSize.getAdHeight(adSizeType));
                                    }
                                    SDKLog.e("AdActivityContentWrapper", " " + width+" "+height);

                                    return new FrameLayout.LayoutParams(width, height, Gravity.CENTER);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                SDKLog.e("AdActivityContentWrapper", e.getMessage());
                            }
                            return super.getContentLayoutParams();
                        }

                        @Override
                        public void stopContent() {
                            super.stopContent();
                            if (listener != null) {
                                listener.onInterstitialAdClose();
                            }
                        }
                    };

                    Bundle bundleObj = new Bundle();
                    if(topLeftLogo!=0) {
                        bundleObj.putByteArray("video_topleft_logo",PicUtils.bitmap2Bytes(PicUtils.drawableToBitamp(ctx.getResources().getDrawable(topLeftLogo))));
                    }

                    InterstitialAdActivity.startPushActivity(ctx, wrapper,bundleObj);
                    // Unlike the other show paths, this one does not clear adReady, call AdManager
                    // or send a show callback to listener.
                    new ReportRule.Builder().arrayList(ad.imp).sendTypeId(523).build().sendReportTrack();

                }

                @Override
                public void onWebViewClick(WebView webView, boolean isSucc) {
                    SDKLog.e("onWebViewClick","222frontWebView-onWebViewClick");
                }
            };
            // Replaces the shared webClient.callback, and the new one stays in place for every
            // later load on this instance, including those from onResult.
            webClient.callback = webViewListener;

            webView.getSettings().setSupportZoom(false);
            webView.setBackgroundColor(0);
            webView.setWebViewClient(webClient);
            webClient.setAdEntity(ad);

            String html = changeCloseTiem(closeTime, adm);
            String str = changeAdLogo(adLogo, html);
            webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
            adEntity = ad;
        } catch (Throwable e) {
            if (listener != null) {
                listener.onInterstitialAdFailed(ErrorCode.PARAMETER_ERR_LIMIT.getCode());
            }
        }

    }

    /**
     * Handles the response to the request queued by loadInterstitialAd; other task ids are
     * ignored.
     */
    @Override
    public void onResult(Object obj) {
        TaskEntity t = (TaskEntity) obj;
        if (t.taskId == 259) {
            AdEntity ad = (AdEntity) t.outObject;
            ad.ad_type = JMobTypeMode.JM_TYPE_INTERST.getType();
            // res 0 is the only success value; any other value ends the load with a failure.
            if (ad.res == 0) {
                // The package rule check runs before anything is built. When it fails no web view
                // is created, and the failure counter grows as it does for a missing ad.
                boolean isValid = RuleManage.getInstance().isValid(
                        context, ad.denypkg, ad.havepkg, ad.ruleurl);
                if (!isValid) {
                    adState = STATE_IDLE;
                    if (listener != null) {
                        listener.onInterstitialAdFailed(ErrorCode.PKG_RULE_LIMIT.getCode());
                    }

                    if (adCache != null) {
                        // saveIcont and saveItime keep a running failure count and the time of the
                        // latest failure, and a valid ad resets both to 0 and "". The date pattern
                        // does not pad the month or the day.
                        adCache.saveIcont(adCache.getIcont() + 1);
                        adCache.saveItime(Utils.getDate("yyyy-M-d HH:mm:ss"));
                    }

                } else {

                    if (adCache != null) {
                        adCache.saveIcont(0);
                        adCache.saveItime("");
                        // The server's noadnum and noadwait are stored under this slot.
                        adCache.savaNoadnum(slotId, ad.noadnum);
                        adCache.savaNoadwait(slotId, ad.noadwait);
                    }
                    // adState is left at STATE_LOADING here. WebViewCallback sets it to idle and
                    // marks the ad ready once this HTML finishes loading.
                    String adm = ad.html;
                    webView = new WZAdWebView(context);
                    webView.setAd(ad);
                    webView.getSettings().setSupportZoom(false);
                    webView.setBackgroundColor(0);
                    webView.setWebViewClient(webClient);
                    webView.setInterstitialAdListener(listener);

                    webClient.setAdEntity(ad);
                    webView.setWebClick(webClient.callback);
                    // The close time is substituted before the logo placeholder.
                    String html = changeCloseTiem(closeTime, adm);
                    String str = changeAdLogo(adLogo, html);
                    webView.loadDataWithBaseURL("", str, "text/html", "UTF-8", "");
                    adEntity = ad;
                    AdManager.onAdReceived();


                }
            } else {
                adState = STATE_IDLE;
                if (listener != null) {
                    // A null or empty msg maps to FOUND_AD_ERR and any other msg to AD_NOT_FOUND;
                    // the message text itself is not passed on.
                    if (ad.msg == null || ad.msg.isEmpty()) {
                        listener.onInterstitialAdFailed(ErrorCode.FOUND_AD_ERR.getCode());
                    } else {
                        listener.onInterstitialAdFailed(ErrorCode.AD_NOT_FOUND.getCode());
                    }
                }
                if (adCache != null) {
                    adCache.saveIcont(adCache.getIcont() + 1);
                    adCache.saveItime(Utils.getDate("yyyy-M-d HH:mm:ss"));
                }

            }
        }
    }

    @Override
    public String changeCloseTiem(int num, String adm) {
        String html = adm;
        if(num>0) {
            if (html.contains("{_CLOSE-TIME_}")) {
                SDKLog.e("info", this.getClass().getName() + "replaceHtmlTimeAndLogo-setCloseTiem:" + num);
                html = html.replace("{_CLOSE-TIME_}", ""+num);
            }
        }
        return html;
    }

    @Override
    public String changeAdLogo(String logo, String html) {
        if (!TextUtils.isEmpty(logo)) {
            if (html.contains("{_AD-LOGO_}")) {
                SDKLog.e("info", this.getClass().getName() + "replaceHtmlTimeAndLogo-AD_LOGO:" + logo);
                html = html.replace("{_AD-LOGO_}", logo);
            }
        }
        return html;
    }
    /**
     * adState values; int fields default to 0, so a new instance starts idle.
     */
    static final int STATE_IDLE = 0;
    static final int STATE_LOADING = 1;
    /**
     * Takes effect on the next web view built, because the substitution happens when HTML is
     * loaded, not in pages already loaded.
     */
    public void setCloseTiem(int closeTime) {
        this.closeTime=closeTime;
    }
    /**
     * Like setCloseTiem, this applies only to HTML loaded after the call.
     */
    public void setAdLogo(String adLogo) {
        this.adLogo=adLogo;
    }

    /**
     * Failure of task 259 reports the error message to listener, returns adState to idle so a new
     * load is allowed, and increments the failure counter. Anything thrown in the body is printed
     * and swallowed.
     */
    @Override
    public void onError(Object obj) {
        try {

            SDKLog.e("InterstitialAd", "onError "+obj.toString());
            TaskEntity t = (TaskEntity) obj;
            if (t.taskId == 259) {
                if (listener != null) {
                    listener.onInterstitialAdFailed(t.errorMsg.errorMessage);
                }
                adState = STATE_IDLE;
                if (adCache != null) {
                    adCache.saveIcont(adCache.getIcont() + 1);
                    adCache.saveItime(Utils.getDate("yyyy-M-d HH:mm:ss"));
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
