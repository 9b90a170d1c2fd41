/*
 * Checks the device and app facts the game reports to its scripts: SIM operator, locale, installed
 * packages, bundle id and version. It also checks the root and validity check, the warning dialog
 * after a hack report, and how startActivity routes custom-scheme URLs to Unity. Finally it checks
 * that VeldeTixPushProxyActivity either hands a pushed URI to the running game or starts the game
 * with the URI as an extra.
 */
package com.ixterio.eternalhero;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Device and app facts, the tamper check, custom URLs. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {
	@Test
	public void deviceAndAppFacts() {
		UnityPlayerNativeActivity game = GameHost.launch();
		TelephonyManager tel = (TelephonyManager) game.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tel).setSimOperator("45005");
		shadowOf(tel).setDeviceId("IMEI7");
		assertEquals("45005", game.GetUsimInfo());
		// Reading the SIM operator also logs the device id under the MAT tag.
		assertTrue(GameHost.logs("MAT").contains("setDeviceId IMEI7"));
		shadowOf(tel).setSimOperator(null);
		// A null operator is reported as "" instead of null.
		assertEquals("", game.GetUsimInfo());

		// The default locale is process-wide, so it is saved and restored after the cases below.
		Locale old = Locale.getDefault();
		Locale.setDefault(Locale.US);
		// The country is returned when the locale has one, and the language otherwise: US gives
		// "US", "ko" gives "ko", and zh-Hant-TW gives "TW".
		assertEquals("US", game.GetLocaleInfo());
		Locale.setDefault(new Locale("ko"));
		assertEquals("ko", game.GetLocaleInfo());
		Locale.setDefault(Locale.forLanguageTag("zh-Hant-TW"));
		assertEquals("TW", game.GetLocaleInfo());
		Locale.setDefault(old);

		PackageInfo other = new PackageInfo();
		other.packageName = "com.other.app";
		shadowOf(game.getPackageManager()).installPackage(other);
		assertTrue(game.IsExistPackage("com.other.app"));
		assertFalse(game.IsExistPackage("com.absent.app"));
		assertEquals("com.ixterio.eternalhero", game.GetBundleIdentifier());
		assertEquals("1.0", game.GetBundleVersion());
		game.PrintLog("from script");
		assertTrue(GameHost.logs("Unity").contains("from script"));
	}

	@Test
	public void tamperCheckWarns() {
		UnityPlayerNativeActivity game = GameHost.launch();
		boolean su = false;
		// The expected value is worked out from the host's PATH, looking for an executable su. The
		// assertions then hold on any machine.
		for (String dir : System.getenv("PATH").split(":")) {
			su |= new File(dir, "su").canExecute();
		}
		assertEquals(su, game.IsRoot());
		// IsValid is expected to give the same value as IsRoot.
		assertEquals(su, game.IsValid());

		game.OnHackDetected(1, "speed");
		// The dialog is posted to the main looper, so an idle is needed before it can be read.
		GameHost.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Warning", shadowOf(dialog).getTitle().toString());
		assertEquals("This illegal program has been detected.", shadowOf(dialog).getMessage().toString());
		assertEquals("OK", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
	}

	@Test
	public void customUrlGoesToUnityOtherStarts() {
		UnityPlayerNativeActivity game = GameHost.launch();
		// The rseh scheme is passed to Unity and not started, while the http URL is started as
		// usual.
		game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("rseh://shop/3")));
		assertTrue(GameHost.unityMessages().contains("VeldeTixHandler.OnCustomURL: rseh://shop/3"));
		assertNull(shadowOf(game).getNextStartedActivity());
		game.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.com/a")));
		assertEquals("http://example.com/a", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void pushProxyHandsUriToGameOrStartsIt() {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("rseh://event/7"))
				.addCategory(Intent.CATEGORY_BROWSABLE).setPackage("com.ixterio.eternalhero");
		// The proxy activity is reached through an intent filter for browsable rseh links in the
		// game's package.
		assertEquals(VeldeTixPushProxyActivity.class.getName(), RuntimeEnvironment.getApplication()
				.getPackageManager().resolveActivity(view, 0).activityInfo.name);

		// finish() without destroy leaves UnityPlayer.currentActivity set. The proxy then hands
		// the URI straight to the game and starts nothing.
		GameHost.launch().finish();
		VeldeTixPushProxyActivity proxy = Robolectric.buildActivity(VeldeTixPushProxyActivity.class, view).create().get();
		assertTrue(GameHost.unityMessages().contains("VeldeTixHandler.OnCustomURL: rseh://event/7"));
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertTrue(proxy.isFinishing());
		// A push without a link has no URI to hand on.
		int messages = GameHost.unityMessages().size();
		assertTrue(Robolectric.buildActivity(VeldeTixPushProxyActivity.class, new Intent()).create().get().isFinishing());
		assertEquals(messages, GameHost.unityMessages().size());

		// With no running game, the proxy starts the game and passes the URI as fresca_uri.
		// CLEAR_TOP and SINGLE_TOP make Android reuse an existing game activity instead of
		// stacking a new one.
		UnityPlayer.currentActivity = null;
		proxy = Robolectric.buildActivity(VeldeTixPushProxyActivity.class, view).create().get();
		Intent started = shadowOf(proxy).getNextStartedActivity();
		assertEquals(UnityPlayerNativeActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("rseh://event/7", started.getStringExtra("fresca_uri"));
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, started.getFlags());
		assertTrue(proxy.isFinishing());
		proxy = Robolectric.buildActivity(VeldeTixPushProxyActivity.class, new Intent()).create().get();
		// A push without a URI still starts the game, but with no fresca_uri extra.
		assertFalse(shadowOf(proxy).getNextStartedActivity().hasExtra("fresca_uri"));
	}
}
