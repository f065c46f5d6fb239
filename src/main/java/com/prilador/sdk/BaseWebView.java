/*
 * Base WebView with JavaScript and plugins on at normal render priority. The default zoom comes
 * from the screen density in DeviceInfo.densityDpi.
 */
package com.prilador.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

class BaseWebView extends WebView {

	@SuppressWarnings("deprecation")
	@SuppressLint({ "SetJavaScriptEnabled", "NewApi" })
	BaseWebView(Context context) {
		super(context);

		WebSettings websetting = this.getSettings();
		this.getSettings().setRenderPriority(WebSettings.RenderPriority.NORMAL); // 普通优先级
		websetting.setJavaScriptEnabled(true);
		websetting.setPluginState(WebSettings.PluginState.ON);
		WebSettings.ZoomDensity zoom = WebSettings.ZoomDensity.MEDIUM;
		// Low density maps to CLOSE and high to FAR. Medium, and any density not listed, such as
		// xhdpi, keeps the MEDIUM default set above.
		switch (DeviceInfo.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			zoom = WebSettings.ZoomDensity.CLOSE;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			zoom = WebSettings.ZoomDensity.MEDIUM;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			zoom = WebSettings.ZoomDensity.FAR;
			break;
		}
		websetting.setDefaultZoom(zoom);

	}

}
