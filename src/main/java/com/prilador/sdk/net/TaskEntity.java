/*
 * Holds one request's inputs and outputs; HttpUtil fills it and hands the whole object back to the
 * ResultCallback as obj.
 */
package com.prilador.sdk.net;

import org.apache.http.entity.StringEntity;

/**
 * One queued request and, once it has run, its result.
 */
public class TaskEntity {

	public int taskId;

	public String baseUrl;

	public String u_appid;

	public Object outObject;

	/**
	 * Created eagerly so HttpUtil can store a failure message without a null check.
	 */
	public ErrorMsg errorMsg = new ErrorMsg();

	StringEntity entity;

	Parser parser;

	ResultCallback callback;

	public interface ResultCallback {

		void onResult(Object obj);

		void onError(Object obj);
	}

	public static class ErrorMsg {

		public String errorMessage;

		@Override
		public String toString() {
			return errorMessage;
		}
	}
}
