package com.prilador.sdk;

/**
 * JSON tags of the ad answer whose names differ from AdEntity's fields, and Intent extra keys.
 */
public class ParserTags {
	public static final String clktype = "clktype";
	public static final String words = "a";
	public static final String ad_deeplink = "dplink";
	public static final String issuona = "issuona";
	public static final String ismute = "ismute";
	public static final String ishn = "ishn";
	public static final String isblur = "isblur";
}
