/*
 * Checks the install referrer and the MAT and PartyTrack calls the game makes, by reading their
 * log lines. Each test starts the server and launches the game. sendReferrer broadcasts an
 * install-referrer intent to the game's own package and idles. The event test cuts the MAT log at
 * "setExistingUser true" and checks lines by index.
 */
package com.ixterio.eternalhero;

import android.content.Intent;

import com.veldetix.ads.DeviceInfo;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.*;

/** The install referrer, MAT and PartyTrack tracking. */
@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
	private UnityPlayerNativeActivity game;

	@Before
	public void startGame() throws Exception {
		// Called only for its effect before launch; the returned server is not used.
		GameHost.server();
		game = GameHost.launch();
	}

	@Test
	public void installReferrerReachesAllTrackersAndSdk() {
		sendReferrer("utm_source=ad1");
		List<String> all = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
			all.add(item.tag + " " + item.msg);
		}
		int party = all.indexOf("PartyTrack referrer utm_source=ad1");
		// PartyTrack receives the referrer before MAT; the full log is printed if the order
		// differs.
		assertTrue(all.toString(), party >= 0 && party < all.indexOf("MAT referrer utm_source=ad1"));
		VeldeTixPlugin.printReferrerByLog();
		GameHost.idle();
		assertTrue(GameHost.logs("VeldeTix").contains("VeldeTix.getReferrer() = utm_source=ad1"));
		assertEquals("utm_source=ad1", DeviceInfo.sharedDevice().referrer);

		sendReferrer(null);
		// A broadcast with a null referrer keeps the referrer already stored.
		assertEquals("utm_source=ad1", DeviceInfo.sharedDevice().referrer);
		// setReferrer overrides the referrer from the broadcast.
		VeldeTixPlugin.setReferrer("utm_source=set");
		GameHost.idle();
		assertEquals("utm_source=set", DeviceInfo.sharedDevice().referrer);
	}

	private void sendReferrer(String referrer) {
		game.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
				.setPackage(game.getPackageName()).putExtra("referrer", referrer));
		GameHost.idle();
	}

	@Test
	public void matAndPartyTrackEvents() throws Exception {
		// At startup MAT logs an id and a measureSession before any game call.
		assertTrue(GameHost.await(() -> String.join("|", GameHost.logs("MAT")).contains("Id "), 5000));
		assertTrue(String.join("|", GameHost.logs("MAT")).contains("measureSession"));
		game.MATLogin("u1", "Hero", "", "1");
		game.MATEventAttribute("u1", "fb9", "level_up", "12");
		// A non-numeric level produces no extra MAT line: the 10 lines end with tutorial_complete
		// at index 9.
		game.MATEventAttribute("u1", "fb9", "level_up", "twelve");
		game.MATCompleteTutorial("u2", "");
		GameHost.idle();
		List<String> mat = GameHost.logs("MAT");
		mat = mat.subList(mat.indexOf("setExistingUser true"), mat.size());
		assertEquals(mat.toString(), 10, mat.size());
		// The empty string passed at login leaves facebookUserId null.
		assertTrue(mat.get(3).startsWith("measureAction login userId=u1 userName=Hero facebookUserId=null"));
		assertEquals("setFacebookUserId fb9", mat.get(5));
		assertTrue(mat.get(7).startsWith("measureAction level_achieved userId=u1 userName=Hero facebookUserId=fb9 level=12"));
		assertEquals("setUserId u2", mat.get(8));
		assertTrue(mat.get(9).startsWith("measureAction tutorial_complete userId=u2"));

		game.SetOptionalParam_PartyTrack("stage", "3");
		game.SetEvent_PartyTrack("101");
		List<String> party = GameHost.logs("PartyTrack");
		assertTrue(party.contains("setOptionalparam stage=3"));
		// The optional parameter set before the event is sent with it.
		assertTrue(party.contains("event 101 params={stage=3}"));
	}
}
