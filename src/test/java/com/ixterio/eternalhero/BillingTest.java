/*
 * Checks the game's in-app billing against a BillingServiceStandIn bound through GameHost.store().
 * It covers setup and price lookup, a cancelled purchase that goes through PurchaseActivity, a
 * purchase whose signature does not verify, and setup with no store bound. Results are read from
 * mHelper.mSetupDone, PriceMap and CurrencyMap, the Unity, UnityIAB and IabHelper logs, and the
 * messages sent to Unity. promotion() reads AFPurchaseManager's private promotionPurchase field by
 * reflection.
 */
package com.ixterio.eternalhero;

import android.app.Activity;
import android.content.Intent;
import android.util.Base64;

import com.android.vending.billing.BillingServiceStandIn;
import com.android.vending.billing.PurchaseActivity;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** In-app billing against the store stand-in (setup, prices, purchase flow, signature check, consume). */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
	/** Public half of a key pair made once for this test; its private half was never kept. */
	static final String KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCliBTVEqZlJbagLs4/px/cyjqg1V6CZhRuuLGtC1l3JwCofAlZRRMX9erYHAlJdql6qFu5C8gI+fLmipus1Gnti+/rlJh7ROqrq4UXEyGGIwCZyEYz1wUL1XV0kqawZDoAXziLsZtH5MH84EmLHemKBWGrRJ13Z32QhQ6rXQVQZwIDAQAB";
	/**
	 * The same purchase JSON is used as an owned item at setup and as the data of a purchase
	 * result, both with token t1.
	 */
	static final String OWNED = "{\"orderId\":\"o1\",\"productId\":\"crystal_02\",\"purchaseToken\":\"t1\"}";
	/**
	 * It decodes as Base64, so the check gets as far as verifying, and fails there as asserted
	 * below.
	 */
	static final String BAD_SIG = Base64.encodeToString(new byte[128], Base64.NO_WRAP);

	@Before
	public void setUp() throws Exception {
		// Only the server is started here, so SDK classes point at it before any game launches.
		GameHost.server();
	}

	@Test
	public void setupPricesThenUnboughtPurchaseFailsAndConsumeSendsEmpty() throws Exception {
		BillingServiceStandIn store = GameHost.store();
		store.addProduct("crystal_01", "$0.99", "USD");
		store.addProduct("monthly", "\u20a93,300", "KRW");
		store.addProduct("package_04", "$31.99", "USD");
		store.addProduct("crystal_03", "n/a", "USD"); // no locale parses it: left unpriced
		final UnityPlayerNativeActivity game = GameHost.launch();
		game.InitIabHelper(KEY);
		// "Empty Purchases" in the Unity log marks the end of the inventory query, with no
		// purchase owned.
		assertTrue(GameHost.await(() -> GameHost.logs("Unity").contains("Empty Purchases"), 10000));
		assertTrue(game.mHelper.mSetupDone);
		assertFalse(GameHost.logs("UnityIAB").toString(), GameHost.logs("UnityIAB").toString().contains("Failed"));
		// only the game's SKUs are asked for: the listed package_04 is not among them
		assertEquals(new HashSet<>(Arrays.asList("crystal_01", "monthly")), game.PriceMap.keySet());
		assertEquals(0.99f, game.PriceMap.get("crystal_01"), 0.001f);
		assertEquals(3300f, game.PriceMap.get("monthly"), 0.001f);
		assertEquals("KRW", game.CurrencyMap.get("monthly"));

		AFPurchaseManager.getInstance().setPromotionPurchase(
				new AFPurchase.Builder(AFPurchase.Type.HARD_ITEM).setItemId("crystal_01").build());
		game.RequestPurchase("crystal_01", "1001", "payload");
		Intent screen = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(PurchaseActivity.class.getName(), screen.getComponent().getClassName());
		assertEquals("crystal_01", screen.getStringExtra("sku"));
		// The purchase screen that was started is built, and its result goes back to the game. The
		// message shows that the user cancelled.
		Activity shown = Robolectric.buildActivity(PurchaseActivity.class, screen).create().get();
		shadowOf(game).callOnActivityResult(1001, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
		assertTrue(GameHost.unityMessages().contains("InAppBillingHandler_IAB.OnFailedPurchase: User canceled."));
		assertNull(promotion());

		// With nothing owned, consuming still answers Unity, with an empty message.
		game.TryConsumeAsync();
		assertTrue(GameHost.unityMessages().contains("InAppBillingHandler_IAB.OnConsumeFinished: "));
	}

	@Test
	public void purchasesWithoutValidSignatureAreRefused() throws Exception {
		BillingServiceStandIn store = GameHost.store();
		store.addOwnedPurchase(OWNED, BAD_SIG);
		UnityPlayerNativeActivity game = GameHost.launch();
		game.InitIabHelper(KEY);
		assertTrue(GameHost.await(() -> GameHost.logs("Unity").contains("Empty Purchases"), 10000));
		// The owned purchase with a bad signature is dropped from the inventory.
		assertTrue(game.purchases.isEmpty());

		game.RequestPurchase("crystal_02", "1002", "");
		// The result is built by hand with RESPONSE_CODE 0, as if the store had approved the
		// purchase.
		Intent bought = new Intent().putExtra("RESPONSE_CODE", 0)
				.putExtra("INAPP_PURCHASE_DATA", OWNED).putExtra("INAPP_DATA_SIGNATURE", BAD_SIG);
		shadowOf(game).callOnActivityResult(1002, Activity.RESULT_OK, bought);
		assertTrue(GameHost.unityMessages().contains(
				"InAppBillingHandler_IAB.OnFailedPurchase: Signature verification failed."));
		// the key and signature were read; the signature itself did not verify
		assertFalse(GameHost.logs("IabHelper").toString().contains("Signature check failed"));
		// No message to Unity may carry the purchase token t1.
		for (String m : GameHost.unityMessages()) {
			assertFalse(m, m.contains("t1"));
		}
	}

	@Test
	public void noStoreSetupFailsWithoutCrash() throws Exception {
		// No store is bound, so setup fails.
		UnityPlayerNativeActivity game = GameHost.launch();
		game.InitIabHelper(KEY);
		assertTrue(GameHost.await(() -> GameHost.logs("UnityIAB").contains("Failed mGotInventoryListener"), 10000));
		assertTrue(GameHost.logs("UnityIAB").contains("Failed onIabSetupFinished"));
		assertFalse(game.mHelper.mSetupDone);
		game.RequestPurchase("crystal_01", "1003", "");
		GameHost.idle();
		// A purchase after a failed setup is refused with a message to Unity instead of a crash.
		assertTrue(GameHost.unityMessages().contains("InAppBillingHandler_IAB.OnFailedPurchase: IAB helper is not set up."));
	}

	static Object promotion() throws Exception {
		Field f = AFPurchaseManager.class.getDeclaredField("promotionPurchase");
		f.setAccessible(true);
		return f.get(AFPurchaseManager.getInstance());
	}
}
