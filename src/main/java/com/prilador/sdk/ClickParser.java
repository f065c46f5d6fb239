package com.prilador.sdk;

import com.prilador.sdk.net.Parser;

/**
 * The parser of tracking answers: their body is kept as text, nothing is read from it.
 */
public class ClickParser implements Parser {

	@Override
	public Object parse(String response) {
		return response;
	}
}
