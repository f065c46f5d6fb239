package com.prilador.sdk.html;

/**
 * Fills the placeholders {_CLOSE-TIME_} and {_AD-LOGO_} of an ad's HTML.
 */
public interface AdHtmlProcessor {

	String changeCloseTiem(int closeTime, String html);

	String changeAdLogo(String logo, String html);
}
