/*
 * Robolectric test of start-up: initAdManager must create the Uniplay Data and Download
 * directories, store the app id, fill device, app and location info, and request config.php with
 * the URL-encoded app id; config values served by the test server must then become readable
 * through ConfigureModule. A sign-in afterwards must reach signin.php carrying pid and mdl.
 */
package com.prilador.sdk;

import android.os.Environment;

import com.prilador.sdk.api.UniplayAdAPI;
import com.prilador.sdk.utils.AdCacheStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AdManagerTest extends ServerTestBase {

	@Test
	public void initFetchesConfigAndSignsIn() throws Exception {
		serve("config.json", "{\"c\":\"chn7\",\"interst\":{\"adswitch\":false}}");
		AdManager.getInstance().initAdManager(app, "my app");

		File root = Environment.getExternalStorageDirectory();
		assertTrue(new File(root, "Uniplay/Data").isDirectory());
		assertTrue(new File(root, "Uniplay/Download").isDirectory());
		assertEquals("my app", AdCacheStore.getInstance(app).getAppid());
		assertNotNull(DeviceInfo.device.get("mdl"));
		assertEquals(app.getPackageName(), AppInfo.packageName);
		assertNotNull(GeoInfo.loc.getString("ltd"));

		String config = waitForRequest("/phone/config.php");
		assertTrue(config, config.contains("appid=my+app"));
		// Config arrives through HttpUtil's worker and a main-thread post, so the test polls
		// instead of checking once.
		waitFor(() -> "chn7".equals(ConfigureModule.getConfigureData("", "c")));
		assertEquals(Boolean.FALSE, ConfigureModule.getConfigureData("interst", "adswitch"));

		UniplayAdAPI.getInstance().signIn(app, "my app", "feed");
		String signIn = waitForRequest("/phone/signin.php");
		assertTrue(signIn, signIn.contains("pid=my+app") && signIn.contains("mdl="));
	}
}
