package com.prilador.sdk;

import com.prilador.sdk.basic.RuleManage;
import com.prilador.sdk.report.ReportRule;
import com.prilador.sdk.utils.AdCacheStore;
import com.prilador.sdk.utils.Base64;
import com.prilador.sdk.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TrackingAndRulesTest extends ServerTestBase {

	@Test
	public void reportSendsEachUrlOnceWithMacrosFilled() throws Exception {
		List<String> told = new CopyOnWriteArrayList<>();
		ArrayList<String> urls = new ArrayList<>(Arrays.asList(
				"http://track.example/t1?d=__DWXY__&u=__UPXY__&ms=__TMS__",
				"http://track.example/t2?p={_PLAYMSEC_}&x=IT_CLK_PNT_DOWN_X,IT_CLK_PNT_DOWN_Y,IT_CLK_PNT_UP_X,IT_CLK_PNT_UP_Y"));
		new ReportRule.Builder().arrayList(urls).sendTypeId(523).currentPosition(1500).ClickXY(10, 20, 30, 0)
				.setRequestListener(told::add).build().sendReportTrack();

		waitFor(() -> told.size() == 2);
		assertTrue(told.containsAll(urls));
		String t1 = waitForRequest("/t1?");
		assertTrue(t1, t1.matches(".*d=10\\.0x20\\.0&u=30\\.0x-999\\.0&ms=\\d{13}"));
		assertTrue(waitForRequest("/t2?").endsWith("p=1500&x=10.0,20.0,30.0,-999.0"));
		assertEquals(1, count("/t1?"));
		assertEquals(1, count("/t2?"));
	}

	@Test
	public void slotWaitsAfterNoadnumFailuresUntilNoadwaitPasses() {
		AdCacheStore store = AdCacheStore.getInstance(app);
		store.savaNoadnum("feed", 2);
		store.savaNoadwait("feed", 600);
		store.saveNcont(1);
		store.saveNtime(Utils.getDate("yyyy-M-d HH:mm:ss"));
		assertTrue(RuleManage.getInstance().isSend(app, "feed"));

		store.saveNcont(2);
		assertFalse(RuleManage.getInstance().isSend(app, "feed"));
		assertTrue(RuleManage.getInstance().isSend(app, "interst"));

		store.saveNtime("2020-1-1 00:00:00");
		assertTrue(RuleManage.getInstance().isSend(app, "feed"));
	}

	@Test
	public void packageRulesFollowInstalledApps() {
		shadowOf(app.getPackageManager()).installPackage(packageInfo("com.example.rival"));
		RuleManage rules = RuleManage.getInstance();
		assertTrue(rules.isValid(app, "com.example.absent", "com.example.rival", ""));
		assertFalse(rules.isValid(app, "com.example.absent,com.example.rival", "", ""));
		assertFalse(rules.isValid(app, "", "com.example.rival,com.example.absent", ""));
	}

	private static android.content.pm.PackageInfo packageInfo(String name) {
		android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
		info.packageName = name;
		return info;
	}

	@Test
	public void base64RoundTrip() {
		byte[] data = "ad 广告 \u0000\u00ff".getBytes(java.nio.charset.StandardCharsets.UTF_8);
		String text = Base64.encode(data);
		assertEquals(java.util.Base64.getEncoder().encodeToString(data), text);
		assertArrayEquals(data, Base64.decode(text));
	}
}
