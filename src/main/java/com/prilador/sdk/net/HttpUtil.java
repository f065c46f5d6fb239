/*
 * Runs HTTP requests off the main thread. AddTaskToQueueHead wraps a URL, an optional JSON body, a
 * parser and a callback into a TaskEntity, pushes it onto one shared deque and, on first use,
 * starts a single daemon worker. The worker takes tasks from the end they are pushed to, so the
 * latest task runs next. execute reads the body through request, parses it, and posts onResult or
 * onError with the task itself to the main looper. request and serverUrl are also called directly
 * for file downloads.
 */
package com.prilador.sdk.net;

import android.os.Handler;
import android.os.Looper;

import com.prilador.sdk.utils.SDKLog;

import org.apache.http.entity.StringEntity;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * A request queue run by one background thread. Tasks are put at the head, so the newest runs
 * first; results come back on the main thread.
 */
public class HttpUtil {

	/** Points every request at another server, e.g. http://127.0.0.1:8089 */
	public static final String SERVER_PROPERTY = "prilador.sdk.server";

	private static final LinkedBlockingDeque<TaskEntity> queue = new LinkedBlockingDeque<TaskEntity>();

	private static Handler mainHandler;

	private static Thread worker;

	public static void AddTaskToQueueHead(String url, StringEntity entity, int taskId, Parser parser, TaskEntity.ResultCallback callback) {
		AddTaskToQueueHead(url, null, entity, taskId, parser, callback);
	}

	/**
	 * With no body this becomes a GET in request.
	 */
	public static void AddTaskToQueueHead(String url, int taskId, Parser parser, TaskEntity.ResultCallback callback) {
		AddTaskToQueueHead(url, null, null, taskId, parser, callback);
	}

	/**
	 * Synchronized so two first callers cannot both see worker as null and start two threads;
	 * mainHandler is assigned before the thread starts, so execute always finds it set.
	 */
	public static synchronized void AddTaskToQueueHead(String url, String uAppid, StringEntity entity, int taskId, Parser parser, TaskEntity.ResultCallback callback) {
		TaskEntity task = new TaskEntity();
		task.baseUrl = url;
		task.u_appid = uAppid;
		task.entity = entity;
		task.taskId = taskId;
		task.parser = parser;
		task.callback = callback;
		queue.addFirst(task);
		if (worker == null) {
			mainHandler = new Handler(Looper.getMainLooper());
			worker = new Thread("HttpUtil") {
				@Override
				public void run() {
					while (true) {
						try {
							// takeFirst blocks while the deque is empty; because addFirst pushes
							// to the same end, tasks A then B queued while the worker is busy run
							// B before A.
							execute(queue.takeFirst());
						} catch (InterruptedException e) {
							// An interrupt ends the worker thread.
							return;
						}
					}
				}
			};
			// A daemon thread does not keep the process alive once other threads end.
			worker.setDaemon(true);
			worker.start();
		}
	}

	/** The url with its scheme and host replaced by the server setting, when it is set. */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_PROPERTY);
		if (server == null || server.isEmpty() || url == null) {
			return url;
		}
		int start = url.indexOf("://");
		if (start < 0) {
			return url;
		}
		int path = url.indexOf('/', start + 3);
		return server + (path < 0 ? "" : url.substring(path));
	}

	/** Runs one request and writes its body to out; throws for a status other than 2xx. */
	public static void request(String url, StringEntity entity, OutputStream out) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		try {
			if (entity != null) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
				OutputStream body = conn.getOutputStream();
				entity.writeTo(body);
				body.close();
			}
			int code = conn.getResponseCode();
			// Integer division treats every status from 200 to 299 as success: 204 passes, 304
			// throws.
			if (code / 100 != 2) {
				throw new Exception("HTTP " + code);
			}
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[8192];
			int n;
			// Copied in 8 KB chunks into out, which the caller owns and must close.
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
			in.close();
		} finally {
			conn.disconnect();
		}
	}

	private static void execute(final TaskEntity task) {
		boolean ok;
		try {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			request(task.baseUrl, task.entity, body);
			String response = body.toString("UTF-8");
			// Without a parser, outObject is the raw response text.
			task.outObject = task.parser == null ? response : task.parser.parse(response);
			ok = true;
		} catch (Throwable e) {
			SDKLog.e("HttpUtil", task.baseUrl + " " + e);
			task.errorMsg.errorMessage = e.getMessage();
			ok = false;
		}
		final boolean success = ok;
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				// A task without a callback still runs; its result is simply dropped.
				if (task.callback == null) {
					return;
				}
				if (success) {
					task.callback.onResult(task);
				} else {
					task.callback.onError(task);
				}
			}
		});
	}
}
