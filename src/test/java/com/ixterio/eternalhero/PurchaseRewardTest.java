/*
 * Sends purchases from Unity as JSON through VeldeTixPlugin.logPurchase and checks what reaches
 * the server's /purchases. A purchase waits for a session, malformed input is refused, and a
 * tapped promotion or a control-group test token is attached to the next purchase only. Reward
 * items checked with the server go to a Unity listener or, without one, are handed out once by
 * getAvailableRewardItems. The setup registers "pr-key", launches the game and starts the plugin;
 * most tests then start a session and wait for its onFinishSession log line.
 */
package com.ixterio.eternalhero;

import android.os.Looper;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.unity3d.player.UnityPlayer;
import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.view.AFDefaultView;
import com.veldetix.standin.SdkServerStandIn;
import com.veldetix.standin.SdkServerStandIn.Request;
import com.veldetix.unity.VeldeTixPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Purchases and promotions from Unity reach the server; reward items reach Unity. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseRewardTest {
	private SdkServerStandIn server;

	@Before
	public void setUp() throws Exception {
		server = GameHost.server();
		server.addApp("pr-key");
		GameHost.launch();
		VeldeTixPlugin.init("pr-key");
		GameHost.idle();
	}

	@Test
	public void purchaseWaitsForTheSessionThenReachesTheServer() throws Exception {
		AFUserProfile.getInstance().setDeviceMarketAppId(null); // no session yet in this process
		VeldeTixPlugin.logPurchase(json("gold"));
		// The condition never holds, so this only idles for 500 ms, long enough for a premature
		// send to show up.
		GameHost.await(() -> false, 500);
		assertEquals(0, purchases("gold").size());

		session();
		Request sent = awaitPurchase("gold", 1);
		assertEquals("1", sent.get("type"));
		assertEquals("0.99", sent.get("price"));
		// PurchaseDate is read as MM/dd/yyyy HH:mm:ss in the default time zone and sent as epoch
		// milliseconds.
		assertEquals(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse("03/15/2014 18:30:00").getTime(),
				Long.parseLong(sent.get("purchase_date")));
		// The receipt sent carries OrderId under the key order_id.
		assertTrue(sent.get("receipt"), sent.get("receipt").contains("\"order_id\":\"GPA.1\""));
		assertEquals(AFUserProfile.getInstance().getDeviceMarketAppId(), sent.get("device_market_app_id"));
	}

	@Test
	public void badPurchasesAreLoggedNotSentOrReachTheListener() throws Exception {
		session();
		int before = server.requests("/purchases").size();
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Malformed JSON is reported on System.err, so the stream is captured and then restored in
		// finally for later tests.
		System.setErr(new PrintStream(printed, true));
		try {
			VeldeTixPlugin.logPurchase(" ");
			// The blank string gives "Invalid purchaseJson", and the cut-off object gives a
			// JsonSyntaxException.
			VeldeTixPlugin.logPurchase("{\"ItemId\":");
			GameHost.idle();
		} finally {
			System.setErr(err);
		}
		assertTrue(printed.toString().contains("Invalid purchaseJson"));
		assertTrue(printed.toString().contains("JsonSyntaxException"));

		VeldeTixPlugin.logPurchase("{\"PurchaseType\":1}");
		VeldeTixPlugin.logPurchase(json(""));
		VeldeTixPlugin.logPurchase(json("ok"));
		awaitPurchase("ok", 1);
		// Only json("") and json("ok") reach the server. The purchase without ItemId is refused
		// locally ("AFPurchase is invalid"), and the server rejects the empty one ("missing
		// item_id").
		assertEquals(before + 2, server.requests("/purchases").size());
		List<String> log = GameHost.logs("VeldeTix");
		assertTrue(log.contains("AFPurchaseExceptionListener.onException = AFPurchase is invalid (itemId)."));
		assertTrue(log.contains("AFPurchaseExceptionListener.onException = missing item_id"));
	}

	@Test
	public void tappedPromotionGoesToUnityUntilCancelled() throws Exception {
		server.addCampaign(51, SdkServerStandIn.NATIVE, "http://shop/sword")
				.promotion("virtual_item_promotion", "Sword", "sword", "USD", 2, 0.3);
		session();
		VeldeTixPlugin.setPromotionListener("Shop", "OnPromotion");
		show(51).performClick();
		GameHost.idle();
		List<String> unity = GameHost.unityMessages();
		// The tapped promotion reaches the listener as JSON. Price is 0.0 here, and the discount
		// fields come from the campaign.
		assertEquals("Shop.OnPromotion: {\"PurchaseType\":2,\"ItemId\":\"sword\",\"ItemName\":\"Sword\","
				+ "\"CurrencyCode\":\"USD\",\"Price\":0.0,\"PromotionDiscountType\":2,\"PromotionDiscountRate\":0.3}",
				unity.get(unity.size() - 1));

		VeldeTixPlugin.logPurchase(json("sword"));
		// The purchase after a tapped promotion carries a non-empty action_token.
		assertFalse(awaitPurchase("sword", 1).get("action_token").isEmpty());

		show(51).performClick();
		// The second tap makes the promotion pending again, and the cancel clears it. The purchase
		// after it therefore has an empty token.
		VeldeTixPlugin.cancelPromotionPurchase();
		VeldeTixPlugin.logPurchase(json("sword"));
		assertEquals("", awaitPurchase("sword", 2).get("action_token"));
	}

	@Test
	public void controlGroupPurchaseCarriesTheServersTestTokenOnce() throws Exception {
		SdkServerStandIn.Campaign axe = server.addCampaign(81, SdkServerStandIn.NATIVE, "http://shop/axe")
				.promotion("virtual_item_promotion", "Axe", "axe", "USD", 2, 0.3).controlGroup(3600);
		session();
		VeldeTixPlugin.show(81);
		String controlGroup = "Exception: " + AFExceptionCode.CONTROL_GROUP_REQUEST.getMessage();
		// In the control group, show() logs CONTROL_GROUP_REQUEST and puts no ad on screen.
		assertTrue(GameHost.await(() -> GameHost.logs("VeldeTix").contains(controlGroup), 5000));
		assertNull(adView());

		VeldeTixPlugin.logPurchase(json("axe"));
		// The server's test token goes with the first purchase only. The second purchase sends "".
		assertEquals(axe.testToken(), awaitPurchase("axe", 1).get("test_token"));
		assertNotNull(axe.testToken());
		VeldeTixPlugin.logPurchase(json("axe"));
		assertEquals("", awaitPurchase("axe", 2).get("test_token"));

		// A token whose expiry has passed is dropped.
		server.addCampaign(82, SdkServerStandIn.NATIVE, "http://shop/axe")
				.promotion("virtual_item_promotion", "Axe", "axe", "USD", 2, 0.3).controlGroup(1);
		VeldeTixPlugin.show(82);
		// This is the second control-group line; the first is from event 81.
		assertTrue(GameHost.await(() -> count(GameHost.logs("VeldeTix"), controlGroup) == 2, 5000));
		// The two-second sleep outlasts the token's one-second expiry.
		Thread.sleep(2000);
		VeldeTixPlugin.logPurchase(json("axe"));
		assertEquals("", awaitPurchase("axe", 3).get("test_token"));
	}

	@Test
	public void checkedRewardReachesTheListenerOnce() throws Exception {
		SdkServerStandIn.Campaign campaign = server.addCampaign(61, SdkServerStandIn.NATIVE, "http://x")
				.reward(2, 2, 3600).rewardItem("Gem", "gem", 5);
		session();
		VeldeTixPlugin.setRewardItemListener("Bag", "OnReward");
		int checks = server.requests("/ad_impressions/rewarded").size();
		show(61);
		GameHost.await(() -> false, 300);
		// Showing campaign 61 sends no rewarded check by itself.
		assertEquals(checks, server.requests("/ad_impressions/rewarded").size());

		VeldeTixPlugin.checkRewardItems(false);
		// Checked in the background, the items are the listener's alone, even before it is called.
		for (int i = 0; i < 250 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
			Thread.sleep(20);
		}
		assertEquals(0, VeldeTixPlugin.getAvailableRewardItems().size());
		assertTrue(GameHost.await(() -> reward("Bag.OnReward: ") != null, 5000));
		JsonObject item = reward("Bag.OnReward: ");
		assertEquals("Gem", item.get("name").getAsString());
		assertEquals(5, item.get("quantity").getAsInt());
		assertEquals("gem", item.get("uniqueValue").getAsString());
		assertNotNull(item.get("securityToken"));
		Request check = server.requests("/ad_impressions/rewarded").get(checks);
		// The check names the campaign as "campaign-" plus its id.
		assertEquals("campaign-" + campaign.id, check.get("reward_identifier"));

		// Shown again, the received reward's ad is dropped; a logic without check asks by itself.
		server.addCampaign(62, SdkServerStandIn.NATIVE, "http://x").reward(2, 1, 3600).rewardItem("Orb", "orb", 1);
		VeldeTixPlugin.show(61);
		assertTrue(GameHost.await(() -> String.join("|", GameHost.logs("VeldeTix")).contains("already received the reward"), 5000));
		show(62);
		assertTrue(GameHost.await(() -> reward("Bag.OnReward: {\"name\":\"Orb\"") != null, 5000));
		// The Gem item is delivered exactly once, even though campaign 61 was shown again.
		assertEquals(1, count("Bag.OnReward: {\"name\":\"Gem\""));
	}

	@Test
	public void withoutListenerRewardItemsAreAvailableOnce() throws Exception {
		server.addCampaign(71, SdkServerStandIn.NATIVE, "http://x").reward(2, 2, 3600).rewardItem("Key", "key", 1);
		session();
		// With the listener cleared, checked items are kept instead of sent to Unity.
		VeldeTixPlugin.setRewardItemListener(null, null);
		show(71);
		VeldeTixPlugin.checkRewardItems(true);
		GameHost.idle();
		List<AFRewardItem> items = VeldeTixPlugin.getAvailableRewardItems();
		assertEquals(1, items.size());
		assertEquals("key", items.get(0).getUniqueValue());
		// The first call hands the items out, so the second call returns none.
		assertEquals(0, VeldeTixPlugin.getAvailableRewardItems().size());
		assertEquals(0, count("OnReward"));
	}

	private void session() throws Exception {
		// The count is taken before startSession, so only a session finished by this call ends the
		// wait.
		int finished = count(GameHost.logs("VeldeTix"), "onFinishSession");
		VeldeTixPlugin.startSession();
		assertTrue(GameHost.await(() -> count(GameHost.logs("VeldeTix"), "onFinishSession") > finished, 5000));
	}

	/** Shows the event's ad and returns its view once on screen. */
	private View show(int eventIndex) throws Exception {
		VeldeTixPlugin.show(eventIndex);
		assertTrue(GameHost.await(() -> adView() != null, 5000));
		return adView();
	}

	private static View adView() {
		// The ad is looked up in the window of the activity UnityPlayer holds.
		return UnityPlayer.currentActivity.getWindow().getDecorView().findViewWithTag(AFDefaultView.TAG_AD);
	}

	private static String json(String itemId) {
		// Only ItemId varies. The fixed date and price are the ones checked in the first test.
		return "{\"ItemId\":\"" + itemId + "\",\"ItemName\":\"Gold\",\"Price\":0.99,\"CurrencyCode\":\"USD\","
				+ "\"PurchaseDate\":\"03/15/2014 18:30:00\",\"PurchaseType\":1,\"OrderId\":\"GPA.1\","
				+ "\"ReceiptData\":\"{}\",\"Signature\":\"sig\"}";
	}

	private List<Request> purchases(String itemId) {
		List<Request> list = new ArrayList<Request>();
		for (Request request : server.requests("/purchases")) {
			if (itemId.equals(request.get("item_id"))) {
				list.add(request);
			}
		}
		return list;
	}

	/** Waits until the SDK has also taken the reply, as its queue sends the next purchase only then. */
	private Request awaitPurchase(String itemId, int n) throws Exception {
		assertTrue(GameHost.await(() -> purchases(itemId).size() >= n && AFPurchaseManager.getInstance().isEmpty(), 5000));
		// n counts from 1, so the nth purchase for the item is at index n - 1.
		return purchases(itemId).get(n - 1);
	}

	private static JsonObject reward(String prefix) {
		for (String message : GameHost.unityMessages()) {
			if (message.startsWith(prefix)) {
				// The JSON starts at the first '{' after the message's prefix.
				return JsonParser.parseString(message.substring(message.indexOf('{'))).getAsJsonObject();
			}
		}
		return null;
	}

	private static int count(String part) {
		return count(GameHost.unityMessages(), part);
	}

	private static int count(List<String> lines, String part) {
		int n = 0;
		for (String line : lines) {
			// A line counts once however often part appears in it.
			n += line.contains(part) ? 1 : 0;
		}
		return n;
	}
}
