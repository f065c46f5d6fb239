/*
 * Parses the click answer into a GdtEntity; a body that is not JSON throws, and HttpUtil turns
 * that into onError.
 */
package com.prilador.sdk.parser;

import com.prilador.sdk.entity.GdtEntity;
import com.prilador.sdk.net.Parser;

import org.json.JSONObject;

/**
 * Reads {"ret":0,"clickid":"...","dstlink":"..."} into a GdtEntity.
 */
public class GdtParser implements Parser {

	@Override
	public Object parse(String response) throws Exception {
		JSONObject json = new JSONObject(response);
		// optString gives "" for a missing key, never null.
		return new GdtEntity(json.optString("ret"), json.optString("clickid"), json.optString("dstlink"));
	}
}
