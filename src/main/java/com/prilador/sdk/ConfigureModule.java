package com.prilador.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.net.TaskEntity;
import com.prilador.sdk.utils.BuildUrl;
import com.prilador.sdk.utils.SDKLog;

import org.json.JSONObject;

import java.net.URLEncoder;

/**
 * The server's configuration (config.php), kept in the app's preferences. Top-level keys (slot "")
 * such as the channel "c", and one object per slot such as {"interst":{"adswitch":false}}.
 * Before any answer, every slot is switched on and the channel is "".
 */
public class ConfigureModule {

	private static final String PREFS = "uniplay_config";

	private static JSONObject config = new JSONObject();

	public static void initConfigModule(final Context context, String appid) {
		final SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		try {
			config = new JSONObject(prefs.getString("config", "{}"));
		} catch (Exception e) {
			config = new JSONObject();
		}
		String url = BuildUrl.buildConfig(URLEncoder.encode(getConfigureData("", "c").toString()),
				URLEncoder.encode(appid), AppInfo.packageName, "");
		HttpUtil.AddTaskToQueueHead(url, 0, null, new TaskEntity.ResultCallback() {
			@Override
			public void onResult(Object obj) {
				String answer = (String) ((TaskEntity) obj).outObject;
				try {
					config = new JSONObject(answer);
					prefs.edit().putString("config", answer).apply();
				} catch (Exception e) {
					SDKLog.e("ConfigureModule", "bad config " + answer);
				}
			}

			@Override
			public void onError(Object obj) {
				SDKLog.e("ConfigureModule", "config " + ((TaskEntity) obj).errorMsg);
			}
		});
	}

	/** A slot's value, or a top-level one for slot "". "adswitch" is true and "c" is "" when unset. */
	public static Object getConfigureData(String slotId, String key) {
		JSONObject scope = TextUtils.isEmpty(slotId) ? config : config.optJSONObject(slotId);
		Object value = scope == null ? null : scope.opt(key);
		if (value == null && "adswitch".equals(key)) {
			return Boolean.TRUE;
		}
		return value == null ? "" : value;
	}
}
