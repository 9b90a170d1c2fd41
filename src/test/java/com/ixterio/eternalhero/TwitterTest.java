/*
 * Checks Twitter sign-in and sign-out as Unity messages and session state. The test answers the
 * started sign-in screen with a result through the shadow activity. A second test sends a billing
 * result while sign-in is pending. It asserts that the result reaches the in-app billing helper
 * and signs nobody in.
 */
package com.ixterio.eternalhero;

import android.app.Activity;
import android.content.Intent;
import android.webkit.CookieManager;

import com.android.vending.billing.PurchaseActivity;
import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** TwitterLogin answered by the sign-in screen's result, and TwitterLogout. */
@RunWith(RobolectricTestRunner.class)
public class TwitterTest {
	/**
	 * Pops the next activity started for result and asserts its target class, so calls must follow
	 * the order in which the game started screens.
	 */
	private static Intent started(Activity game, Class<?> screen) {
		ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
		assertEquals(screen.getName(), started.intent.getComponent().getClassName());
		return started.intent;
	}

	@Test
	public void signInOutThenCancelled() {
		UnityPlayerNativeActivity game = GameHost.launch();
		game.TwitterLogin();
		// The tk and ts extras carry the token and secret; SuccessLogin reports the token.
		shadowOf(game).receiveResult(started(game, OAuthActivity.class), Activity.RESULT_OK,
				new Intent().putExtra("tk", "tok1").putExtra("ts", "sec1"));
		assertEquals(List.of("TwitterHandler.SuccessLogin: tok1"), GameHost.unityMessages());
		assertNotNull(Twitter.getSessionManager().getActiveSession());

		CookieManager.getInstance().setCookie("https://twitter.com", "auth_token=tok1");
		// Logout clears web cookies and the active session and sends SuccessLogout with an empty
		// text.
		game.TwitterLogout();
		assertFalse(CookieManager.getInstance().hasCookies());
		assertNull(Twitter.getSessionManager().getActiveSession());
		assertEquals("TwitterHandler.SuccessLogout: ", GameHost.unityMessages().get(1));

		game.TwitterLogin();
		// A cancelled screen with no data gives FailedLogin with the cancel message as third Unity
		// message.
		shadowOf(game).receiveResult(started(game, OAuthActivity.class), Activity.RESULT_CANCELED, null);
		assertEquals("TwitterHandler.FailedLogin: Authorization failed, request was canceled.", GameHost.unityMessages().get(2));
	}

	@Test
	public void billingResultGoesToIabHelperAndSignsNobodyIn() throws Exception {
		GameHost.server();
		GameHost.store();
		UnityPlayerNativeActivity game = GameHost.launch();
		game.InitIabHelper("key");
		assertTrue(GameHost.await(() -> GameHost.logs("UnityIAB").contains("Success onIabSetupFinished"), 5000));
		game.TwitterLogin();
		// Sign-in is started but never answered; the next started screen is the purchase.
		Intent signIn = started(game, OAuthActivity.class);
		game.RequestPurchase("crystal_01", "1001", "");
		// The purchase screen's result must go to the billing helper, not to the pending Twitter
		// sign-in.
		shadowOf(game).receiveResult(started(game, PurchaseActivity.class), Activity.RESULT_OK, new Intent());

		assertTrue(GameHost.logs("UnityIAB").contains("onActivityResult handled by IABUtil."));
		assertTrue(GameHost.unityMessages().stream().noneMatch(m -> m.startsWith("TwitterHandler")));
		assertNull(Twitter.getSessionManager().getActiveSession());
	}
}
