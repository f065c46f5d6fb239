/*
 * Sends a one-way sign-in for an app and slot through the shared HttpUtil queue; no parser or
 * callback is passed, so the answer is read and then dropped.
 */
package com.prilador.sdk.api;

import android.content.Context;

import com.prilador.sdk.net.HttpUtil;
import com.prilador.sdk.utils.BuildUrl;

import java.net.URLEncoder;

/**
 * Signs the app and its ad slot in with the server.
 */
public class UniplayAdAPI {

	private static final UniplayAdAPI instance = new UniplayAdAPI();

	public static UniplayAdAPI getInstance() {
		return instance;
	}

	public void signIn(Context context, String appId, String slotId) {
		// Both ids are URL-encoded, so "my app" travels as "my+app".
		String url = "http://api.adsdk.example/phone/signin.php?slotid=" + URLEncoder.encode(slotId)
				+ BuildUrl.BuildSignIn(context, URLEncoder.encode(appId));
		HttpUtil.AddTaskToQueueHead(url, 0, null, null);
	}
}
