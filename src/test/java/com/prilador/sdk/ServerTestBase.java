/*
 * Shared setup for the Robolectric tests. Before each test it starts an AdServerStub on a fresh
 * temporary folder and sets the prilador.sdk.server property to that server. It also clears static
 * SDK state. After each test it stops the server. Subclasses write answers with serve() and then
 * poll with waitFor() or waitForRequest().
 */
package com.prilador.sdk;

import android.app.Application;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.AdServerStub;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the stand-in ad server and points the SDK at it. */
public abstract class ServerTestBase {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	protected AdServerStub server;

	protected File ads;

	protected Application app;

	@Before
	public void startServer() throws Exception {
		ads = folder.newFolder("ads");
		// Port 0 lets the system choose a free port, read back through port().
		server = new AdServerStub(0, ads);
		System.setProperty("prilador.sdk.server", "http://127.0.0.1:" + server.port());
		app = RuntimeEnvironment.getApplication();
		// These statics survive between tests in one JVM, so they are reset to keep one test's
		// values from changing the next.
		DeviceInfo.device = null;
		AdManager.interstLastUpdate = 0;
		AdManager.splashLastUpdate = 0;
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected void serve(String name, String content) throws Exception {
		Files.write(new File(ads, name).toPath(), content.getBytes(StandardCharsets.UTF_8));
	}

	/** Runs the main looper until the condition holds, for at most 10 s. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling first runs work posted to the main thread by background requests, so
			// callbacks can make the condition true.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	/** Waits until the server has a request whose path and query contain part. */
	protected String waitForRequest(final String part) throws Exception {
		// The one-element array lets the lambda pass out the matching request line, which reads
		// "METHOD /path?query".
		final String[] hit = new String[1];
		waitFor(() -> {
			for (String r : server.requests()) {
				if (r.contains(part)) {
					hit[0] = r;
					return true;
				}
			}
			return false;
		});
		return hit[0];
	}

	protected long count(String part) {
		List<String> requests = server.requests();
		return requests.stream().filter(r -> r.contains(part)).count();
	}
}
