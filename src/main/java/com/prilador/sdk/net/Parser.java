package com.prilador.sdk.net;

/**
 * Turns the text of a response into the task's outObject.
 */
public interface Parser {

	Object parse(String response) throws Exception;
}
