package com.veldetix.sdk;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.veldetix.ads.AdInfo;
import com.veldetix.ads.DeviceInfo;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFContentRequestListener;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.sdk.referer.AFRefererReciever;
import com.veldetix.sdk.request.AFImpressionRequest;
import com.veldetix.sdk.request.AFRequest;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardItemListener;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFSharedPreference;
import com.veldetix.sdk.view.AFActivityManager;
import com.veldetix.sdk.view.AFDefaultView;

import java.util.List;

/**
 * The SDK's facade. Static setters configure the SDK; the instance (getInstance(activity))
 * starts sessions, loads and shows ads and forwards the game's data. Instance methods are meant
 * for the UI thread.
 */
public class VeldeTix {
	/**
	 * Created on the first getInstance call, under its lock.
	 */
	private static VeldeTix instance = null;

	/** The show() request whose ad goes on screen when its content has loaded. */
	private volatile AFImpressionRequest currentRequest = null;

	/** The default view last shown, null when none. */
	private AFDefaultView defaultView = null;

	/**
	 * Set by setPrintTestDeviceId; read only by startSession.
	 */
	private boolean isPrintingTestDeviceId = false;

	/**
	 * Restores the stored config, custom parameters and purchase count, and installs the
	 * listener that puts a shown ad on screen once its content has loaded.
	 */
	private VeldeTix(Context context) {
		// Stored state is read back once, when the SDK is made.
		AFConfig.restoreConfig(context);
		AFConfig.restoreCustomParameters(context);
		AFConfig.restoreInAppPurchaseCount(context);

		AFGlobal.setContentRequestListener(new AFContentRequestListener() {
			@Override
			public void onLoadContent(final AFRequest request, final AdInfo adInfo) {
				// Cache requests (load) and replaced requests need nothing here.
				if (request != currentRequest) {
					// Identity check: cached loads are never currentRequest, and a request
					// cancelled or replaced by show() no longer is.
					return;
				}

				// The view is made on the UI thread, whatever thread delivered the content.
				AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Checked again: cancel() or a new show() may have run between the post
						// and this run.
						if (request != currentRequest || request.isCanceled()) {
							return;
						}
						// Cleared before showing, so a later cancel() does not cancel a request
						// already done.
						currentRequest = null;

						// Failed content shows nothing, but the request is finished either way.
						if (adInfo.content.status == AdInfo.CONTENT_STATUS.DONE) {
							showDefaultView(adInfo);
						}
						request.finish();
					}
				});
			}
		});
	}

	/**
	 * Makes the SDK on the first call; every call tells the SDK the current activity.
	 */
	public static synchronized VeldeTix getInstance(Activity activity) {
		// Updated on every call so the SDK shows on the latest activity, e.g. after a rotation
		// recreates it.
		AFActivityManager.getInstance().setActivity(activity);

		if (instance == null) {
			// The application context, so the SDK does not hold on to the first activity.
			instance = new VeldeTix(activity.getApplicationContext());
		}
		return instance;
	}

	// --------------------------------------------------------------------------------------------
	// Settings

	public static void setApiKey(String apiKey) {
		AFConfig.setApiKey(apiKey);
	}

	/** null removes the listener. */
	public static void setExceptionListener(AFExceptionListener listener) {
		AFGlobal.setExceptionListener(listener);
	}

	/** null removes the listener. */
	public static void setRewardItemListener(AFRewardItemListener listener) {
		AFGlobal.setRewardItemListener(listener);
	}

	/** null removes the listener; with none, promotion ads open their click URL. */
	public static void setPromotionListener(AFPromotionListener listener) {
		AFGlobal.setPromotionListener(listener);
	}

	/**
	 * Timeout of ad requests in milliseconds; 0 uses the server's config.
	 */
	public static void setTimeoutInterval(int timeoutInterval) {
		AFRequest.setTimeoutInterval(timeoutInterval);
	}

	// --------------------------------------------------------------------------------------------
	// Session and ads

	public void startSession() {
		if (isPrintingTestDeviceId) {
			// Builds a full DeviceInfo snapshot just to read the id.
			Log.i("VeldeTix", "VeldeTix.getTestDeviceId() = " + getTestDeviceId());
		}

		AFRequestManager.getInstance().requestSession();
	}

	/**
	 * Loads an ad into the cache so that a later show() puts it on screen at once.
	 */
	public void load() {
		load(AFGlobal.INVALID_EVENT_INDEX);
	}

	public void load(int eventIndex) {
		AFRequestManager.getInstance().load(eventIndex);
	}

	public void show() {
		show(AFGlobal.INVALID_EVENT_INDEX);
	}

	/**
	 * Shows a loaded ad of this event at once, or requests one and shows it when its content has
	 * loaded. A request still under way from an earlier show() is cancelled.
	 */
	public void show(int eventIndex) {
		// Stops the earlier request first, so its content can no longer reach the screen.
		cancel();

		AFImpressionRequest cachedRequest = AFRequestManager.getInstance().takeCachedRequest(eventIndex);
		// A cached ad shows at once; currentRequest stays null, so no load callback shows it
		// again.
		if (cachedRequest != null) {
			showDefaultView(cachedRequest.getAdInfo());
			return;
		}

		AFImpressionRequest request = new AFImpressionRequest(eventIndex, false);
		// Set before start(), so content that loads at once still matches in the listener.
		currentRequest = request;
		request.start();
	}

	/**
	 * Cancels the show() request under way, if any.
	 */
	public void cancel() {
		AFImpressionRequest request = currentRequest;
		// Cleared before cancel(), so the listener ignores the request from here on.
		currentRequest = null;
		if (request != null) {
			request.cancel();
		}
	}

	/**
	 * View.VISIBLE while an ad is on screen, else View.GONE.
	 */
	public int getDefaultViewVisibility() {
		AFDefaultView view = defaultView;
		// No view yet reads as GONE.
		return (view == null) ? View.GONE : view.getVisibility();
	}

	public void closeDefaultView() {
		if (defaultView != null) {
			defaultView.close();
			// Cleared so a second close does nothing.
			defaultView = null;
		}
	}

	private void showDefaultView(AdInfo adInfo) {
		// Only one default view exists at a time; the previous one closes first.
		closeDefaultView();

		defaultView = new AFDefaultView(AFActivityManager.getInstance().getActivity(), adInfo);
		defaultView.show();
	}

	// --------------------------------------------------------------------------------------------
	// Game data

	public void setNumberOfInAppPurchases(int count) {
		AFConfig.setInAppPurchaseCount(count);
	}

	public void setCustomParameterValue(String key, boolean value) {
		AFConfig.setCustomParameter(key, value);
	}

	public void setCustomParameterValue(String key, long value) {
		AFConfig.setCustomParameter(key, value);
	}

	public void setCustomParameterValue(int index, boolean value) {
		AFConfig.setCustomParameter(index, value);
	}

	public void setCustomParameterValue(int index, long value) {
		AFConfig.setCustomParameter(index, value);
	}

	public void incrCustomParameterValue(String key, long amount) {
		AFConfig.incrCustomParameter(key, amount);
	}

	/**
	 * When set, startSession logs the test device id.
	 */
	public void setPrintTestDeviceId(boolean isPrinting) {
		this.isPrintingTestDeviceId = isPrinting;
	}

	/**
	 * The id to register this device as a test device on the server.
	 */
	public String getTestDeviceId() {
		// A fresh snapshot: ANDROID_ID, or the stored UUID when there is none.
		return DeviceInfo.sharedDevice().uniqueId;
	}

	public String getReferrer() {
		return AFSharedPreference.getString(AFActivityManager.getInstance().getApplicationContext(), AFRefererReciever.REFERRER_KEY);
	}

	public void setReferrer(String referrer) {
		AFSharedPreference.putString(AFActivityManager.getInstance().getApplicationContext(), AFRefererReciever.REFERRER_KEY, referrer);
	}

	// --------------------------------------------------------------------------------------------
	// Rewards and purchases

	/**
	 * Asks the server about pending rewards; confirmed items go to the reward item listener.
	 * isSynchronized blocks the caller until done.
	 */
	public void checkRewardItems(boolean isSynchronized) {
		AFRewardManager.checkRewardItems(AFActivityManager.getInstance().getApplicationContext(), isSynchronized);
	}

	/**
	 * The confirmed reward items not delivered yet; each is returned once.
	 */
	public List<AFRewardItem> getAvailableRewardItems() {
		return AFRewardManager.getAvailableRewardItems(AFActivityManager.getInstance().getApplicationContext());
	}

	public void logPurchase(AFPurchase purchase) {
		logPurchase(purchase, null);
	}

	/**
	 * Sends the purchase to the server; a rejection goes to listener (or to the exception
	 * listener when listener is null).
	 */
	public void logPurchase(AFPurchase purchase, AFPurchaseExceptionListener listener) {
		AFPurchaseManager.getInstance().logPurchase(purchase, listener);
	}

	/**
	 * The user did not buy the promoted item.
	 */
	public void cancelPromotionPurchase() {
		AFPurchaseManager.getInstance().cancelPromotionPurchase();
	}

	// --------------------------------------------------------------------------------------------
	// Push

	/**
	 * Keeps the GCM registration id and sends it to the server (now, or after the next session).
	 */
	public static void handlePushRegistration(String registrationId) {
		AFPushManager.setPushRegistrationId(registrationId);
		// Stored first, so the change handler finds the new id.
		AFGlobal.onPushRegistrationChanged();
	}

	public void setPushRegistrationIdentifier(String registrationId) {
		handlePushRegistration(registrationId);
	}

	/**
	 * True for a push sent by the SDK's server (it carries the "fresca_id" extra).
	 */
	public static boolean isFrescaNotification(Intent intent) {
		return intent.hasExtra(AFPushNotification.KEY_PUSH_ID);
	}

	/**
	 * Builds the notification of an SDK push: title "title" (or appName), text "message"; a tap
	 * opens notifyActivity with the push's extras, plus "fresca_uri" when the push has a "uri".
	 */
	public static AFPushNotification generateAFPushNotification(Context context, Intent intent, Class<?> notifyActivity, String appName, int iconResId, long when) {
		String title = intent.getStringExtra(AFPushNotification.KEY_TITLE);
		if (title == null) {
			title = appName;
		}
		String message = intent.getStringExtra(AFPushNotification.KEY_MESSAGE);
		String uri = intent.getStringExtra(AFPushNotification.KEY_URI);

		String pushId = intent.getStringExtra(AFPushNotification.KEY_PUSH_ID);
		int notificationId;
		try {
			// A numeric push id is the notification id itself, e.g. "42" gives 42; other text uses
			// its hash, and a missing id gives 0, so pushes without an id replace each other.
			notificationId = Integer.parseInt(pushId);
		} catch (NumberFormatException e) {
			notificationId = (pushId == null) ? 0 : pushId.hashCode();
		}

		Intent tapIntent = new Intent(context, notifyActivity);
		// All the push's extras go along to the activity.
		tapIntent.putExtras(intent);
		if (uri != null) {
			tapIntent.putExtra(AFPushNotification.EXTRA_FRESCA_URI, uri);
		}
		// An instance already on top gets the tap through onNewIntent instead of a new instance
		// starting.
		tapIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// The id doubles as request code, so each push has its own pending intent; UPDATE_CURRENT
		// refreshes the extras of one with the same id.
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Immutable from API 23, where the flag exists; apps targeting API 31 must state
			// mutability.
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, tapIntent, flags);

		return new AFPushNotification(context, notificationId, title, message, iconResId, when, contentIntent);
	}

	/**
	 * Posts the notification (on its own channel from API 26).
	 */
	public static void showNotification(AFPushNotification notification) {
		Context context = notification.getContext();
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating an existing channel again only updates its name; an importance the user
			// changed stays.
			notificationManager.createNotificationChannel(
					new NotificationChannel(AFPushNotification.CHANNEL_ID, "VeldeTix", NotificationManager.IMPORTANCE_DEFAULT));
		}

		// The same id replaces a notification still showing.
		notificationManager.notify(notification.getId(), notification.build());
	}
}
