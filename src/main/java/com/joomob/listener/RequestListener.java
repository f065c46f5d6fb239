package com.joomob.listener;

/**
 * Told when one tracking report was sent.
 */
public interface RequestListener {

	void onSuccess(String url);
}
