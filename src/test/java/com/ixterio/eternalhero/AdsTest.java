/*
 * Drives the ad flow through VeldeTixPlugin against SdkServerStandIn under Robolectric, and judges
 * it by three things: the requests the server records, the AFDefaultView found in the game window
 * by its tags, and the messages the game sends to Unity. The setup registers an app key, launches
 * the game, starts the plugin and waits until a new session request has reached the server. SDK
 * work runs off the main thread, so the tests poll with GameHost.await, which idles the main
 * looper between checks. Helpers pick requests by event_index, wait for a loaded ad's image to be
 * cached, and count "Exception: " lines in the VeldeTix log.
 */
package com.ixterio.eternalhero;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.packet.AFImageCacheTable;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.view.AFDefaultView;
import com.veldetix.standin.SdkServerStandIn;
import com.veldetix.standin.SdkServerStandIn.Request;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static com.veldetix.standin.SdkServerStandIn.NATIVE;
import static com.veldetix.standin.SdkServerStandIn.WEB;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Ads through VeldeTixPlugin — load, show, close, cancel, a failed request queued and resent. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
	/**
	 * The same key is registered with the server through addApp and passed to init, so the server
	 * accepts the SDK's requests.
	 */
	private static final String KEY = "ads-key";
	private SdkServerStandIn server;
	private UnityPlayerNativeActivity game;

	@Before
	public void start() throws Exception {
		server = GameHost.server();
		server.addApp(KEY);
		game = GameHost.launch();
		VeldeTixPlugin.init(KEY);
		VeldeTixPlugin.startSession();
		// The count is taken before the wait, so only a request that startSession adds can pass
		// it, whatever earlier tests left on the shared server.
		int sessions = server.requests("/app_sessions").size();
		assertTrue(GameHost.await(() -> server.requests("/app_sessions").size() == sessions + 1, 5000));
	}

	@Test
	public void loadThenShowShowsKeptAdAtOnceAndTapReachesUnity() throws Exception {
		// last(-1) matches the requests of the no-argument load() and show(), so those calls send
		// event_index -1.
		SdkServerStandIn.Campaign c = server.addCampaign(-1, NATIVE, "rseh://ads/load");
		VeldeTixPlugin.load();
		awaitKept(c);
		assertEquals("true", last(-1).get("cached_flag"));

		// The show of a kept ad must send no new ad request, so the count after it has to equal
		// this one.
		int sent = server.requests("/ad_requests").size();
		VeldeTixPlugin.show();
		GameHost.idle();
		assertTrue(VeldeTixPlugin.isDefaultViewVisible());
		assertEquals(sent, server.requests("/ad_requests").size());
		// The click URL has a custom scheme. The game passes it to Unity as OnCustomURL instead of
		// starting an activity, and the tap closes the view.
		view(AFDefaultView.TAG_AD).performClick();
		GameHost.idle();
		assertTrue(GameHost.unityMessages().contains("VeldeTixHandler.OnCustomURL: rseh://ads/load"));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertGone();
	}

	@Test
	public void keptAdShownAtOnceCancelsEarlierShowUnderWay() throws Exception {
		SdkServerStandIn.Campaign kept = server.addCampaign(15, NATIVE, "rseh://ads/15");
		server.addCampaign(16, NATIVE, "rseh://ads/16");
		VeldeTixPlugin.load(15);
		awaitKept(kept);
		VeldeTixPlugin.show(16);
		VeldeTixPlugin.show(15);
		assertTrue(GameHost.await(() -> last(16) != null, 5000));
		// The condition never holds, so this only idles for 500 ms. A late reply for event 16
		// would have time to replace or stack a view.
		GameHost.await(() -> false, 500);
		view(AFDefaultView.TAG_AD).performClick();
		GameHost.idle();
		// The whole message list must be this one entry, which shows that event 16's ad never
		// reached the screen.
		assertEquals("[VeldeTixHandler.OnCustomURL: rseh://ads/15]", GameHost.unityMessages().toString());
		assertGone();
	}

	@Test
	public void showRequestsAdShowsItWhenLoadedAndTapOpensUrl() throws Exception {
		server.addCampaign(6, NATIVE, "https://example.com/six");
		VeldeTixPlugin.show(6);
		assertTrue(GameHost.await(VeldeTixPlugin::isDefaultViewVisible, 5000));
		// "false" shows that show() without an earlier load asked the server itself, with no kept
		// ad.
		assertEquals("false", last(6).get("cached_flag"));
		// onAction runs inside performClick, so the opened URL can be read without idling the
		// looper.
		view(AFDefaultView.TAG_AD).performClick();
		Intent opened = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, opened.getAction());
		assertEquals("https://example.com/six", opened.getDataString());
		assertGone();
	}

	@Test
	public void closeDefaultViewCloseWhenVisibleAndCloseButton() throws Exception {
		server.addCampaign(7, NATIVE, "rseh://ads/seven");
		VeldeTixPlugin.show(7);
		assertTrue(GameHost.await(VeldeTixPlugin::isDefaultViewVisible, 5000));
		VeldeTixPlugin.closeDefaultView();
		GameHost.idle();
		assertGone();

		VeldeTixPlugin.show(7);
		assertTrue(GameHost.await(VeldeTixPlugin::isDefaultViewVisible, 5000));
		VeldeTixPlugin.closeDefaultViewWhenVisible();
		GameHost.idle();
		assertGone();

		VeldeTixPlugin.show(7);
		assertTrue(GameHost.await(VeldeTixPlugin::isDefaultViewVisible, 5000));
		view(AFDefaultView.TAG_CLOSE).performClick();
		// Three ways of closing are covered: closeDefaultView, closeDefaultViewWhenVisible and the
		// close button. None of them may send anything to Unity.
		assertGone();
		assertTrue(GameHost.unityMessages().isEmpty());
	}

	@Test
	public void expiredKeptAdIsRequestedAgain() throws Exception {
		SdkServerStandIn.Campaign c = server.addCampaign(8, NATIVE, "rseh://ads/eight").expireSeconds(1);
		VeldeTixPlugin.load(8);
		awaitKept(c);
		// The campaign expires one second after it is kept, so waiting 1100 ms puts the kept ad
		// past its expiry.
		Thread.sleep(1100);

		VeldeTixPlugin.show(8);
		assertTrue(GameHost.await(VeldeTixPlugin::isDefaultViewVisible, 5000));
		assertEquals("false", last(8).get("cached_flag"));
		VeldeTixPlugin.closeDefaultView();
		GameHost.idle();
		assertGone();
	}

	@Test
	public void nothingShownWhenCancelledOrImageMissing() throws Exception {
		server.addCampaign(9, NATIVE, "rseh://ads/nine");
		SdkServerStandIn.Campaign c = server.addCampaign(13, NATIVE, "rseh://ads/thirteen").serveImage(false);
		VeldeTixPlugin.show(9);
		GameHost.idle();
		VeldeTixPlugin.cancel();
		// The cancelled request still reaches the server, but its reply must not bring up a view.
		assertTrue(GameHost.await(() -> last(9) != null, 5000));
		GameHost.await(() -> false, 500);
		assertGone();

		VeldeTixPlugin.show(13);
		// The view is checked only after the image has been fetched, so the missing image, not a
		// slow reply, explains why nothing is shown.
		assertTrue(GameHost.await(() -> server.requests("/images/" + c.id + ".png").size() > 0, 5000));
		GameHost.await(() -> false, 500);
		assertGone();
	}

	@Test
	public void failedShowIsQueuedAndResentFailedLoadIsNot() throws Exception {
		server.addCampaign(10, NATIVE, "rseh://ads/ten");
		server.addCampaign(14, NATIVE, "rseh://ads/fourteen");
		// The two failing replies cover both the load of event 14 and the show of event 10.
		server.failNextAdRequests(2);
		VeldeTixPlugin.load(14);
		assertTrue(GameHost.await(() -> last(14) != null, 5000));
		VeldeTixPlugin.show(10);
		assertTrue(GameHost.await(() -> GameHost.logs("VeldeTix").contains("Exception: server error"), 5000));
		assertEquals(1, exceptions());
		// An error without retry_timer_milliseconds is not queued.
		VeldeTixPlugin.show(99);
		assertTrue(GameHost.await(() -> exceptions() == 2, 5000));

		// A new session resends queued requests to /ad_requests/queued.
		VeldeTixPlugin.startSession();
		assertTrue(GameHost.await(() -> server.requests("/ad_requests/queued").size() > 0, 5000));
		GameHost.await(() -> false, 300);
		List<Request> queued = server.requests("/ad_requests/queued");
		// Only the failed show of event 10 was queued. The failed load and the error from event 99
		// were not.
		assertEquals(1, queued.size());
		assertEquals("10", queued.get(0).get("event_index"));
		assertEquals("false", queued.get(0).get("cached_flag"));
		// delay_offset must not be negative. status 200 means the server accepted the resent
		// request.
		assertTrue(Integer.parseInt(queued.get(0).get("delay_offset")) >= 0);
		assertEquals(200, queued.get(0).status);
		assertGone();
	}

	@Test
	public void webAdWithoutBackLinkIsRejectedBackLinkCloses() throws Exception {
		// The page has no link containing "action/back", so the SDK rejects the ad and logs an
		// exception.
		server.addCampaign(11, WEB, "rseh://ads/eleven").html("<a href='x'>no way back</a>");
		VeldeTixPlugin.show(11);
		assertTrue(GameHost.await(() -> exceptions() > 0, 5000));

		server.addCampaign(12, WEB, "rseh://ads/twelve").html("<a href='http://adsdk.example/action/back'>x</a>");
		VeldeTixPlugin.show(12);
		assertTrue(GameHost.await(() -> webView() != null, 5000));
		WebView loading = webView();
		// Robolectric runs no page, so the test calls the client's onLoadResource itself. After
		// that and an idle, the ad is shown.
		shadowOf(loading).getWebViewClient().onLoadResource(loading, "http://adsdk.example/");
		GameHost.idle();
		assertTrue(VeldeTixPlugin.isDefaultViewVisible());
		WebView shown = (WebView) view(AFDefaultView.TAG_AD);
		// AFDefaultView's client returns true for an action/back URL and closes the view. It
		// starts no activity.
		assertTrue(shadowOf(shown).getWebViewClient().shouldOverrideUrlLoading(shown, "http://adsdk.example/action/back"));
		assertNull(shadowOf(game).getNextStartedActivity());
		assertGone();
	}

	/** The content of the show() request under way, once its WebView exists. */
	private WebView webView() throws Exception {
		// currentRequest is private, so it is read by reflection. The result is null until a
		// request and its AdInfo exist.
		Field f = VeldeTix.class.getDeclaredField("currentRequest");
		f.setAccessible(true);
		AFImpressionRequest request = (AFImpressionRequest) f.get(VeldeTix.getInstance(game));
		return request == null || request.getAdInfo() == null ? null : request.getAdInfo().content.webView;
	}

	private void awaitKept(SdkServerStandIn.Campaign c) throws Exception {
		// The image URL is built from the veldetix.server property and the campaign id, the same
		// path the SDK fetches.
		String image = System.getProperty("veldetix.server") + "/images/" + c.id + ".png";
		assertTrue(GameHost.await(() -> AFImageCacheTable.getInstance().getCache(image) != null, 5000));
		Thread.sleep(200);
	}

	private Request last(int eventIndex) {
		Request found = null;
		for (Request r : server.requests("/ad_requests")) {
			// The loop keeps overwriting found, so the latest matching request wins. If none
			// matches, the result is null.
			if (r.get("event_index").equals("" + eventIndex)) {
				found = r;
			}
		}
		return found;
	}

	private static long exceptions() {
		return GameHost.logs("VeldeTix").stream().filter(l -> l.startsWith("Exception: ")).count();
	}

	private View view(String tag) {
		// The search covers the whole decor view, where addContentView puts the ad. After close
		// the result is null.
		return game.getWindow().getDecorView().findViewWithTag(tag);
	}

	private void assertGone() {
		// Gone means two things: the plugin reports no visible view, and no view tagged TAG_AD is
		// left in the window.
		assertFalse(VeldeTixPlugin.isDefaultViewVisible());
		assertNull(view(AFDefaultView.TAG_AD));
	}
}
