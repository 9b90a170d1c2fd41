/*
 * Checks the VeldeTix SDK through its Unity plugin while the game runs: session requests and what
 * they store, push id upload, custom parameters and their daily counts, the test device id and the
 * app name. Set-up adds an app key with a 300 ms custom-parameter timer and "level" as the only
 * daily-counted key. It clears the profile ids, launches the game and calls init. session() waits
 * for each started session to finish before a test reads its request. awaitRequest polls the
 * server for a request on a path.
 */
package com.ixterio.eternalhero;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ApplicationInfo;
import android.provider.Settings;

import com.google.android.gcm.GCMRegistrar;
import com.google.gson.JsonParser;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestType;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.standin.SdkServerStandIn;
import com.veldetix.standin.SdkServerStandIn.Request;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** SDK start and session, custom parameters, test device id, app name. */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest {
	private static final String KEY = "eh-key";
	private static final String PUSH = "/push_notifications/register";
	/**
	 * Shared between set-up and the helpers that poll it for recorded requests.
	 */
	private SdkServerStandIn server;
	private UnityPlayerNativeActivity game;
	/**
	 * Number of sessions each test has waited for; session() waits for that many onFinishSession
	 * log lines.
	 */
	private int sessions;

	@Before
	public void setUp() throws Exception {
		server = GameHost.server();
		server.addApp(KEY);
		server.setCustomParamsTimerMillis(300);
		server.setStickinessCustomParameters(Arrays.asList("level"));
		// No session yet, as in a new process.
		AFUserProfile.getInstance().setDeviceId(null);
		AFUserProfile.getInstance().setDeviceMarketAppId(null);
		// The activity is launched before init so that later calls such as getAppName(game) have a
		// context.
		game = GameHost.launch();
		VeldeTixPlugin.init(KEY);
	}

	@Test
	public void sessionKeepsIdsAndConfigAndSendsThePushIdOnceTheProfileExists() throws Exception {
		VeldeTixPlugin.setTimeoutInterval(2500);
		VeldeTixPlugin.startSession();
		// The push id is given before the session ends, and no push request may go out yet.
		VeldeTixPlugin.setGCMPushRegistrationIdentifier("reg-1");
		assertTrue(server.requests(PUSH).isEmpty());
		Request session = session();
		assertEquals(KEY, session.get("api_key"));
		assertEquals(VeldeTixPlugin.getTestDeviceId(), session.get("device_id"));
		assertEquals("ANDROID", session.get("os_platform"));
		assertEquals(Locale.getDefault().toString(), session.get("locale"));
		assertEquals("1.0", session.get("app_version"));
		assertEquals("2.4.9", session.get("sdk_version"));

		String dma = AFUserProfile.getInstance().getDeviceMarketAppId();
		assertNotNull(dma);
		assertEquals(session.get("device_id"), AFUserProfile.getInstance().getDeviceId());
		assertEquals(300, AFConfig.getCustomParamsTimerInterval());
		assertEquals(Arrays.asList("level"), AFConfig.getStickinessCustomParameters());
		// The server config is also persisted as JSON under the "fresca_config" preference.
		assertTrue(AFSharedPreference.getString(game, "fresca_config").contains("\"custom_params_timer_milliseconds\":300"));
		assertEquals(2500, timeout());
		VeldeTixPlugin.setTimeoutInterval(0);
		// An interval of 0 gives the default: here the timeout read back becomes 10000 ms.
		assertEquals(10000, timeout());

		// The id given while the session was under way went out after it, with its profile.
		Request push = awaitRequest(PUSH, null);
		assertEquals("reg-1", push.get("push_id"));
		assertEquals(dma, push.get("device_market_app_id"));
		assertEquals(200, push.status);

		// The first call registers with GCM; the next sends the id GCM gave.
		VeldeTixPlugin.setGCMSenderId("sender-1");
		// The first setGCMSenderId call only registers with GCM, leaving an id that starts with
		// "gcm-".
		String gcmId = GCMRegistrar.getRegistrationId(game);
		assertTrue(gcmId, gcmId.startsWith("gcm-"));
		VeldeTixPlugin.setGCMSenderId("sender-1");
		// The second call with the same sender finds that id and uploads it with the profile's
		// device market app id.
		push = awaitRequest(PUSH, gcmId);
		assertEquals(dma, push.get("device_market_app_id"));
	}

	@Test
	public void unknownApiKeyIsReportedAndTheSessionStillFinishes() throws Exception {
		VeldeTixPlugin.init("no-such-key");
		VeldeTixPlugin.startSession();
		// The server rejects the key with 401, yet onFinishSession is still logged, since
		// session() returned.
		assertEquals(401, session().status);
		assertTrue(GameHost.logs("VeldeTix").contains("Exception: unknown api_key"));
		// A failed session leaves no profile id behind.
		assertNull(AFUserProfile.getInstance().getDeviceMarketAppId());
	}

	@Test
	public void customParametersAreKeptCountedAndSentInOneUpdate() throws Exception {
		VeldeTixPlugin.startSession();
		session();
		String dma = AFUserProfile.getInstance().getDeviceMarketAppId();
		VeldeTixPlugin.setCustomParameter("level", 3L);
		VeldeTixPlugin.setCustomParameter("tutorial", true);
		// Integer keys 7 and 8 appear as the JSON keys "7" and "8" in the update below.
		VeldeTixPlugin.setCustomParameter(7, 5L);
		VeldeTixPlugin.setCustomParameter(8, true);
		// level goes from 3 to 3 + 4 = 7.
		VeldeTixPlugin.incrCustomParameter("level", 4);
		VeldeTixPlugin.setInAppPurchaseCount(2);

		// With the 300 ms timer, all six changes arrive in one device_market_apps request.
		Request put = awaitRequest("/device_market_apps/" + dma, null);
		assertEquals(JsonParser.parseString("{\"level\":7,\"tutorial\":true,\"7\":5,\"8\":true}"),
				JsonParser.parseString(put.get("custom_parameters")));
		// Only the listed key counts daily: 3, then +4.
		String today = new SimpleDateFormat("yyMMdd", Locale.US).format(new Date());
		assertEquals(JsonParser.parseString("{\"level\":{\"" + today + "\":7}}"),
				JsonParser.parseString(put.get("stickiness_custom_parameters")));
		assertEquals("2", put.get("paid_count"));
		assertEquals("true", put.get("paid_flag"));
		// No second update follows within a second.
		assertFalse(GameHost.await(() -> server.requests("/device_market_apps/").size() > 1, 1000));

		// Restart: the values come back from preferences, numbers as numbers; a daily change
		// counted before the context existed adds to the stored one.
		AFConfig.getCustomParameterMap().clear();
		AFConfig.getStickinessCustomParameterMap().clear();
		// Simulates a daily increment of 2 recorded before restore; restore adds the stored 7 to
		// give 9.
		AFConfig.putStickinessCustomParameter("level", 2);
		AFConfig.restoreCustomParameters(game);
		// The daily map is keyed by the yyMMdd date read as an integer.
		assertEquals(Long.valueOf(9), AFConfig.getStickinessCustomParameterMap().get("level").get(Integer.valueOf(today)));
		assertEquals(7, AFConfig.getLongCustomParameter("level"));
		assertEquals(5, AFConfig.getCustomParameter(7));
		assertTrue(AFConfig.getBooleanCustomParameter(8));
		// The purchase count from setInAppPurchaseCount is persisted under "purchase_count".
		assertEquals(2, AFSharedPreference.getInt(game, "purchase_count"));

		// Reinstall: the session fills the keys not set here from what the server kept.
		AFConfig.getCustomParameterMap().clear();
		AFConfig.setNeedRestore(true);
		// A value set locally before the restoring session is kept: tutorial stays false while
		// level 7 comes from the server.
		VeldeTixPlugin.setCustomParameter("tutorial", false);
		VeldeTixPlugin.startSession();
		session();
		assertEquals(7, AFConfig.getLongCustomParameter("level"));
		assertFalse(AFConfig.getBooleanCustomParameter("tutorial"));
		// A successful restore clears the flag, so it happens once.
		assertFalse(AFConfig.needRestore());
		// Not asked to: a session restores nothing.
		AFConfig.getCustomParameterMap().clear();
		VeldeTixPlugin.startSession();
		session();
		assertFalse(AFConfig.hasCustomParameter("level"));
	}

	@Test
	public void testDeviceIdIsReturnedAndLogged() throws Exception {
		// The test device id is the secure ANDROID_ID setting.
		Settings.Secure.putString(game.getContentResolver(), Settings.Secure.ANDROID_ID, "5e1d0a");
		String id = VeldeTixPlugin.getTestDeviceId();
		assertEquals("5e1d0a", id);
		VeldeTixPlugin.printTestDeviceIdByLog();
		VeldeTixPlugin.setPrintTestDeviceId(true);
		VeldeTixPlugin.startSession();
		assertEquals(id, session().get("device_id"));
		List<String> logs = GameHost.logs("VeldeTix");
		// One line comes from printTestDeviceIdByLog and one from the session with printing
		// enabled.
		assertEquals(2, Collections.frequency(logs, "VeldeTix.getTestDeviceId() = " + id));
	}

	@Test
	public void appNameIsTheLabelStringOrAFallback() {
		assertEquals("Eternal Hero", VeldeTixPlugin.getAppName(game));
		// An ApplicationInfo with only nonLocalizedLabel set has no label resource.
		Context noLabelRes = new ContextWrapper(game) {
			@Override
			public ApplicationInfo getApplicationInfo() {
				ApplicationInfo info = new ApplicationInfo();
				info.nonLocalizedLabel = "Eternal Hero";
				return info;
			}
		};
		// The plain label is not used; without a label resource the name falls back to the fixed
		// text.
		assertEquals("app_name is not set", VeldeTixPlugin.getAppName(noLabelRes));
	}

	/** Waits for the session started last to be handled and returns its request. */
	private Request session() throws Exception {
		// Pre-increment, so the first call waits for one finished session and the second for two.
		int n = ++sessions;
		assertTrue(GameHost.await(() -> GameHost.logs("VeldeTix").stream().filter(l -> l.startsWith("onFinishSession")).count() >= n, 5000));
		return server.awaitRequest("/app_sessions", 0);
	}

	/** The first request for path (with that push_id, when given) that no earlier call returned. */
	private Request awaitRequest(String path, String pushId) throws Exception {
		// A one-slot array lets the lambda hand its match back, since captured locals must be
		// effectively final.
		Request[] found = new Request[1];
		assertTrue(path, GameHost.await(() -> {
			for (Request r : server.requests(path)) {
				// A null pushId accepts any request on the path.
				if (pushId == null || pushId.equals(r.get("push_id"))) {
					found[0] = r;
					return true;
				}
			}
			return false;
		}, 5000));
		return found[0];
	}

	private static long timeout() {
		// An anonymous request with no type, built only to read the timeout a new request gets.
		return new AFRequest() {
			@Override
			public AFRequestType getRequestType() {
				return null;
			}
		}.getTimeout();
	}
}
