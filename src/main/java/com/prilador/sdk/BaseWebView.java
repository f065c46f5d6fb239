package com.prilador.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.WebSettings;
import android.webkit.WebView;

class BaseWebView extends WebView {

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	BaseWebView(Context context) {
		super(context);

		android.webkit.WebSettings websetting = this.getSettings();
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL); // 普通优先级
		websetting.setJavaScriptEnabled(true);
		websetting.setPluginState(WebSettings.PluginState.ON);
		WebSettings.ZoomDensity zoom = WebSettings.ZoomDensity.MEDIUM;
		switch (DeviceInfo.densityDpi) {
		case 120:
			zoom = WebSettings.ZoomDensity.CLOSE;
			break;
		case 160:
			zoom = WebSettings.ZoomDensity.MEDIUM;
			break;
		case 240:
			zoom = WebSettings.ZoomDensity.FAR;
			break;
		}
		websetting.setDefaultZoom(zoom);

	}

}
