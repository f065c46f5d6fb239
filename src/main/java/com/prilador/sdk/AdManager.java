/*
 * Performs one-time SDK setup through a single eagerly created instance. It deletes the SDK folder
 * on external storage once that folder is more than 16 whole days old, then recreates its Data and
 * Download subfolders. It then initialises geo, app and device info and configuration, and saves
 * the app id. The initialized flag, together with a non-null DeviceInfo.device, makes later calls
 * return early. Any exception during setup is logged and leaves the flag false, so the next call
 * runs the whole setup again.
 */
package com.prilador.sdk;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.SDKLog;
import com.prilador.sdk.utils.Utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 广告初始化
 */
public final class AdManager {
    /**
     * Set only after every setup step below has returned normally.
     */
    private boolean initialized = false;
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static AdManager instance = new AdManager();

    public static long splashLastUpdate = 0;
    public static long interstLastUpdate = 0;

    public static AdManager getInstance() {
        return instance;
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Receives the app id exactly as the caller passed it. AdNative calls this with its raw
     * parameter, not its normalised field.
     */
    public void initAdManager(Context ctx, String appid) {

        try {
            // Both the flag and the device info must be present to skip. If DeviceInfo.device is
            // null, the whole setup runs again.
            if (initialized && DeviceInfo.device != null)
                return;

            try {
                File ufile = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Uniplay");
                if (ufile.exists()) {
                    long created_time = ufile.lastModified();
                    SDKLog.e("AdManager", "file create time:" + created_time + "  format_time:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(created_time)));
                    long now_time = System.currentTimeMillis();
                    SDKLog.e("AdManager", "nowTime:" + created_time + "  format_nowTime:" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(now_time)));
                    // lastModified is in milliseconds, and dividing by 86,400,000 truncates to
                    // whole days. A folder 16.9 days old gives 16 and is kept; one 17.2 days old
                    // gives 17 and is deleted with its contents.
                    long timeInterval = (now_time - created_time) / (24 * 60 * 60 * 1000);
                    SDKLog.e("AdManager", "interval day:" + timeInterval);
                    if (timeInterval > 16) {
                        //delete recursively
                        Utils.deleteDirWihtFile(ufile, true);
                    }
                }
            } catch (Throwable th) {
                // A pruning failure is only logged, so folder creation and info setup still run.
                Log.e("AdManager", "change filepath err ");
            }
            {

                // mkdirs also creates the parent folder, which the pruning step may just have
                // removed.
                File file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Uniplay/Data/");
                if (!file.exists()) {
                    file.mkdirs();
                }
                file = new File(Environment.getExternalStorageDirectory().toString() + File.separator + "Uniplay/Download/");
                if (!file.exists()) {
                    file.mkdirs();
                }

            }

            // AdNative requests later read DeviceInfo.device, AppInfo.app and GeoInfo.loc, and
            // fail with a parameter error when DeviceInfo.device is null.
            GeoInfo.initGeoInfo(ctx);
            AppInfo.initAppInfo(ctx);
            DeviceInfo.initDeviceInfo(ctx);
            ConfigureModule.initConfigModule(ctx, appid);


            AdCacheStore cacheStore = AdCacheStore.getInstance(ctx);
            cacheStore.saveAppid(appid);
            initialized = true;
        } catch (Throwable ex) {
            Log.e("AdManager", "initAdManager err ");
            ex.printStackTrace();
        }
    }

    public static void trackRequestAd() {

    }

    static void onAdReceived() {

    }

    static void onAdClicked() {

    }
}
