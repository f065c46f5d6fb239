package com.prilador.sdk;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * What InterstitialAdActivity shows: the view, its layout, and the teardown when it closes.
 */
public abstract class AdActivityContentWrapper {

	public abstract View getContentView(Activity activity);

	public abstract void done();

	/** By default the content fills the screen. */
	public ViewGroup.LayoutParams getContentLayoutParams() {
		return new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
	}

	/** Takes the content view out of its parent, so it can be shown again. */
	public void stopContent() {
		View view = getContentView(null);
		if (view != null && view.getParent() instanceof ViewGroup) {
			((ViewGroup) view.getParent()).removeView(view);
		}
	}
}
