package com.prilador.sdk.animation;

import android.view.animation.Animation;

/**
 * Makes the animation that brings an ad view in.
 */
public interface SwitchAnimation {

	Animation getSwichInAnime(int adSize);
}
