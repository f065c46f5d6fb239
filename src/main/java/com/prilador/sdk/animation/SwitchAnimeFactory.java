package com.prilador.sdk.animation;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public class SwitchAnimeFactory {

	/** Type 68 (the splash's) and any other type fade the view in over half a second. */
	public static SwitchAnimation getSwitchAnimation(int type) {
		return new SwitchAnimation() {
			@Override
			public Animation getSwichInAnime(int adSize) {
				Animation fadeIn = new AlphaAnimation(0f, 1f);
				fadeIn.setDuration(500);
				return fadeIn;
			}
		};
	}
}
