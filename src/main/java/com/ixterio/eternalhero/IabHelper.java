/*
 * Wraps the store's billing service for in-app items. startSetup binds to the service, checks API
 * v3 support and only then sets mSetupDone; until then, or after a disconnect clears mService,
 * queries of owned items, purchases and consumes report IABHELPER_NOT_SET_UP. queryInventoryAsync
 * and consumeAsync run queryPurchases, querySkuDetails or consume on a new thread and post the
 * answer through mMainHandler. A purchase is split in two: launchPurchaseFlow records mRequestCode
 * and mPurchaseListener and starts the store screen, and handleActivityResult later matches that
 * request code, checks the signature with verifyPurchase and builds a Purchase. Every service
 * bundle's status is read through getResponseCode.
 */
package com.ixterio.eternalhero;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * In-app billing (Google Play billing API v3) for the game: binds to the Play billing service,
 * queries owned purchases and SKU details, runs the purchase flow and consumes purchases.
 * Purchases are accepted only when their signature verifies against the app's public key.
 * Async work runs on a background thread; every listener is answered on the main thread.
 */
public class IabHelper {
	// Billing service response codes
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * The helper also reports this code itself when bindService finds no service or the binder
	 * cannot be turned into the service interface.
	 */
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// The helper's own error codes
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	/**
	 * Used for null intent data, missing or unequal purchase lists, JSON that fails to parse, and
	 * by getResponseCode when RESPONSE_CODE is not a number.
	 */
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	/**
	 * Reported for RESULT_CANCELED whatever response code the result bundle carries.
	 */
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_MISSING_TOKEN = -1007;
	public static final int IABHELPER_INVALID_CONSUMPTION = -1010;
	/**
	 * Returned when mSetupDone is false or mService is null, for example after
	 * onServiceDisconnected.
	 */
	public static final int IABHELPER_NOT_SET_UP = -1011;

	/**
	 * Passed as the item type in every service call; consume refuses a Purchase of any other type.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";

	// Keys of the billing service's bundles
	static final String RESPONSE_CODE = "RESPONSE_CODE";
	static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
	static final String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";

	/**
	 * First argument of every service call; startSetup checks isBillingSupported for this version.
	 */
	static final int API_VERSION = 3;
	// getSkuDetails takes at most this many SKUs per call
	static final int SKU_DETAILS_BATCH = 20;
	static final String TAG = "IabHelper";

	/**
	 * The application context, so the helper holds no activity; it supplies the package name for
	 * every service call and the bindService call.
	 */
	Context mContext;
	/**
	 * Decoded anew by each verifyPurchase call; an empty or null key makes every verification
	 * false.
	 */
	String mSignatureBase64;
	boolean mDebugLog = false;
	/**
	 * Set only in onServiceConnected after the support check passes, and read from the query and
	 * consume threads, hence volatile.
	 */
	volatile boolean mSetupDone = false;
	/**
	 * Methods copy this into a local first, so a disconnect during a call cannot switch the binder
	 * between the check and the call.
	 */
	volatile IInAppBillingService mService;
	/**
	 * A new connection object is made by each startSetup call.
	 */
	ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper at construction, so runnables posted from worker threads run on the
	 * main thread.
	 */
	Handler mMainHandler = new Handler(Looper.getMainLooper());

	// The purchase flow in progress, answered by handleActivityResult
	volatile int mRequestCode;
	/**
	 * Non-null only while a purchase flow waits for its result.
	 */
	volatile OnIabPurchaseFinishedListener mPurchaseListener;

	/**
	 * Called from onServiceConnected, or straight from startSetup when bindService fails.
	 */
	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	/**
	 * inv is delivered even on failure and then holds whatever was added before the error.
	 */
	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * results holds one entry per purchase, in the same order as purchases.
	 */
	public interface OnConsumeMultiFinishedListener {
		void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
	}

	/** base64PublicKey: the app's base64 X.509 RSA public key from the Play console. */
	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * Only logDebug reads the flag; warnings are logged either way.
	 */
	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/** Binds to the billing service and checks that it supports API v3 in-app items. */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder converts to null, which ends setup with BILLING_UNAVAILABLE and
				// leaves mSetupDone false.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
							"Billing service unavailable on device."));
					return;
				}
				try {
					// Any nonzero code from the support check goes to the listener unchanged, and
					// setup stays unfinished.
					int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
					if (response != BILLING_RESPONSE_RESULT_OK) {
						listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
						return;
					}
				} catch (RemoteException e) {
					listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
							"RemoteException while setting up in-app billing."));
					return;
				}
				// Set only after the support check, which is why the other methods can rely on it
				// as proof of API v3 support.
				mSetupDone = true;
				logDebug("In-app billing v3 supported.");
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}

			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				// mSetupDone stays true, so the later null check on mService is what stops calls
				// after a disconnect.
				mService = null;
			}
		};

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// bindService rejects implicit service intents on newer Android versions, so the store's
		// package is named explicitly.
		serviceIntent.setPackage("com.android.vending");
		// false means no matching service; the listener is then answered synchronously on the
		// caller's thread.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	/** Queries owned purchases and, when querySkuDetails, the details of those and of moreSkus. */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		// Each call starts its own thread, so two queries may run at the same time.
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				// Owned purchases come first because querySkuDetails adds their SKUs to the
				// details query.
				IabResult result = queryPurchases(inv);
				// Details are queried only when asked for and only after the purchase query
				// succeeded.
				if (result.isSuccess() && querySkuDetails)
					result = querySkuDetails(inv, moreSkus);
				final IabResult finalResult = result;
				mMainHandler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, inv);
					}
				});
			}
		}, "IabHelper-query").start();
	}

	/**
	 * Starts the store's purchase screen for the SKU; its result comes back through the activity's
	 * onActivityResult, which hands it to handleActivityResult.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		// Local copy so the setup check and the service call use the same binder.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null) {
			// Answered through a post, so the listener runs after launchPurchaseFlow has returned.
			answerPurchase(listener, new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up."));
			return;
		}
		try {
			logDebug("Launching purchase flow for " + sku);
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			// A bundle without RESPONSE_CODE counts as OK.
			int response = getResponseCode(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				answerPurchase(listener, new IabResult(response, "Unable to buy item."));
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			// Both fields are set before the screen starts, because handleActivityResult needs
			// them to match the result.
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			// The result comes back to act.onActivityResult with requestCode, which must hand it
			// to handleActivityResult.
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (IntentSender.SendIntentException e) {
			// Clears the listener so a later result with the same request code is not answered a
			// second time. The RemoteException branch needs no reset because getBuyIntent throws
			// before the fields are set.
			mPurchaseListener = null;
			answerPurchase(listener, new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."));
		} catch (RemoteException e) {
			answerPurchase(listener, new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow."));
		}
	}

	/**
	 * Reads the purchase screen's result. Returns false when requestCode is not the one of the
	 * purchase flow in progress (the result is someone else's).
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// false tells the caller the result belongs to some other request.
		if (mPurchaseListener == null || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Taken and cleared before answering, so each purchase flow gets one answer at most.
		mPurchaseListener = null;

		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result."), null);
			return true;
		}
		// getExtras may be null; getResponseCode then returns OK.
		int response = getResponseCode(data.getExtras());
		// Checks run in this order: a cancel first, then an unknown result code, then a nonzero
		// service code, which is reported unchanged.
		if (resultCode == Activity.RESULT_CANCELED) {
			logDebug("Purchase canceled, response " + response);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else if (resultCode != Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		} else if (response != BILLING_RESPONSE_RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(response, "Problem purchasing item."), null);
		} else {
			String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
			String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
			// Verification needs both strings, so a missing one ends the flow without a purchase.
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
						"IAB returned null purchase data or signature."), null);
			} else if (!verifyPurchase(purchaseData, dataSignature)) {
				Log.w(TAG, "Purchase signature verification FAILED: " + purchaseData);
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed."), null);
			} else {
				try {
					// The JSON is parsed only after the signature has verified.
					Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
					listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
				} catch (JSONException e) {
					listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE,
							"Failed to parse purchase data."), null);
				}
			}
		}
		// true whenever the request code matched, whatever the outcome.
		return true;
	}

	public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
		// With a one-element list, the single listener receives the first entry of both purchases
		// and results.
		consumeAsyncInternal(Collections.singletonList(purchase), listener, null);
	}

	public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener) {
		// Copied so that later changes to the caller's list do not reach the worker thread.
		consumeAsyncInternal(new ArrayList<Purchase>(purchases), null, listener);
	}

	void consumeAsyncInternal(final List<Purchase> purchases, final OnConsumeFinishedListener singleListener,
			final OnConsumeMultiFinishedListener multiListener) {
		// Purchases are consumed one after another, in list order, on one new thread.
		new Thread(new Runnable() {
			public void run() {
				final List<IabResult> results = new ArrayList<IabResult>();
				for (Purchase purchase : purchases)
					results.add(consume(purchase));
				mMainHandler.post(new Runnable() {
					public void run() {
						// Exactly one of the two listeners is non-null, depending on which
						// consumeAsync overload was called.
						if (singleListener != null)
							singleListener.onConsumeFinished(purchases.get(0), results.get(0));
						if (multiListener != null)
							multiListener.onConsumeMultiFinished(purchases, results);
					}
				});
			}
		}, "IabHelper-consume").start();
	}

	/** Consumes one purchase, so its SKU can be bought again. Runs on a background thread. */
	IabResult consume(Purchase purchase) {
		// Local copy, as in launchPurchaseFlow.
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null)
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		if (!ITEM_TYPE_INAPP.equals(purchase.mItemType))
			return new IabResult(IABHELPER_INVALID_CONSUMPTION,
					"Items of type '" + purchase.mItemType + "' can't be consumed.");
		String token = purchase.getToken();
		// A null or empty token fails before any service call.
		if (TextUtils.isEmpty(token))
			return new IabResult(IABHELPER_MISSING_TOKEN, "Purchase is missing its token: " + purchase.getSku());
		try {
			int response = service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return new IabResult(response, "Error consuming sku " + purchase.getSku());
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming " + purchase.getSku());
		}
		logDebug("Consumed " + purchase.getSku());
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku());
	}

	/** Adds the owned in-app purchases whose signatures verify to inv, page by page. */
	IabResult queryPurchases(Inventory inv) {
		IInAppBillingService service = mService;
		if (!mSetupDone || service == null)
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		// A null token asks the service for the first page.
		String continueToken = null;
		try {
			do {
				Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP,
						continueToken);
				int response = getResponseCode(owned);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory (querying owned items).");
				ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
				ArrayList<String> signatureList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
				// The two lists must exist and pair up index by index; if a later page fails this
				// check, purchases added from earlier pages stay in inv.
				if (dataList == null || signatureList == null || dataList.size() != signatureList.size())
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while querying owned items.");
				for (int i = 0; i < dataList.size(); i++) {
					String purchaseData = dataList.get(i);
					String signature = signatureList.get(i);
					// A purchase whose signature fails is skipped but does not fail the query.
					if (verifyPurchase(purchaseData, signature)) {
						// Inventory keys purchases by SKU, so a later purchase of the same SKU
						// replaces an earlier one.
						inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
					} else {
						Log.w(TAG, "Owned purchase with a bad signature left out: " + purchaseData);
					}
				}
				// The loop repeats while the service returns a non-empty token; with two pages it
				// calls getPurchases twice and stops when the second reply has no token.
				continueToken = owned.getString(INAPP_CONTINUATION_TOKEN);
			} while (!TextUtils.isEmpty(continueToken));
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/** Adds the details of the owned SKUs and of moreSkus that the store lists to inv. */
	IabResult querySkuDetails(Inventory inv, List<String> moreSkus) {
		IInAppBillingService service = mService;
		// Only mService is checked here; queryInventoryAsync calls this only after queryPurchases
		// has passed the full setup check.
		if (service == null)
			return new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		// LinkedHashSet drops duplicate SKUs and keeps first-seen order: owned SKUs first, then
		// moreSkus.
		Set<String> skus = new LinkedHashSet<String>();
		for (Purchase p : inv.getAllPurchases())
			skus.add(p.getSku());
		if (moreSkus != null)
			skus.addAll(moreSkus);
		List<String> all = new ArrayList<String>(skus);
		try {
			// Sends the SKUs in batches: 45 SKUs go out as indices 0–19, 20–39 and 40–44, in three
			// calls.
			for (int from = 0; from < all.size(); from += SKU_DETAILS_BATCH) {
				Bundle query = new Bundle();
				query.putStringArrayList(GET_SKU_DETAILS_ITEM_LIST,
						new ArrayList<String>(all.subList(from, Math.min(from + SKU_DETAILS_BATCH, all.size()))));
				Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
				int response = getResponseCode(details);
				if (response != BILLING_RESPONSE_RESULT_OK)
					return new IabResult(response, "Error refreshing inventory (querying prices of items).");
				ArrayList<String> detailsList = details.getStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST);
				if (detailsList == null)
					return new IabResult(IABHELPER_BAD_RESPONSE, "Bad response while querying prices of items.");
				// SKUs the store does not list are left out, so getSkuDetails returns null for
				// them.
				for (String json : detailsList)
					inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, json));
			}
		} catch (RemoteException e) {
			return new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while querying prices of items.");
		} catch (JSONException e) {
			return new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while querying prices of items.");
		}
		return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
	}

	/**
	 * True when signature is a valid SHA1withRSA signature of purchaseData under the app's
	 * public key. Anything else (no key, bad key, bad signature) is false.
	 */
	boolean verifyPurchase(String purchaseData, String signature) {
		// Empty inputs return false before any crypto work.
		if (TextUtils.isEmpty(mSignatureBase64) || TextUtils.isEmpty(purchaseData) || TextUtils.isEmpty(signature))
			return false;
		try {
			// The key is decoded and parsed on every call; nothing is cached.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			// The signature covers the UTF-8 bytes of the purchase JSON, unchanged.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.w(TAG, "Signature check failed: " + e);
			return false;
		}
	}

	/** RESPONSE_CODE of a service bundle; absent means OK. */
	int getResponseCode(Bundle b) {
		// A null bundle is treated the same as a bundle without a code.
		Object o = b == null ? null : b.get(RESPONSE_CODE);
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		// Number covers both Integer and Long values.
		if (o instanceof Number)
			return ((Number) o).intValue();
		// A code of any other type cannot be read, so it counts as a bad response.
		return IABHELPER_BAD_RESPONSE;
	}

	/** Answers a purchase listener on the main thread. */
	void answerPurchase(final OnIabPurchaseFinishedListener listener, final IabResult result) {
		// Used only for failures, so the listener always gets a null purchase from here.
		mMainHandler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, null);
			}
		});
	}

	/**
	 * Messages are dropped unless enableDebugLogging(true) was called.
	 */
	void logDebug(String msg) {
		if (mDebugLog)
			Log.d(TAG, msg);
	}
}
