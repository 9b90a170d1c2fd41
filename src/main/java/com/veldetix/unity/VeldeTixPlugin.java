/*
 * Bridges Unity scripts to the VeldeTix SDK through static methods, each reaching the SDK
 * singleton via VeldeTix.getInstance on UnityPlayer.currentActivity. init sets the API key at once
 * and raises isInit only after its posted task has created the instance and installed an exception
 * logger; isDefaultViewVisible reads that flag to decide whether to query the SDK. A few getters
 * and setTimeoutInterval run directly on the calling thread and return their results there. The
 * two listener setters relay SDK callbacks to a named Unity game object and method as JSON via
 * UnitySendMessage. logPurchase parses Unity's purchase JSON into AFPurchaseJson, then builds an
 * AFPurchase from it.
 */
package com.veldetix.unity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFExceptionListener;
import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.iap.AFPurchaseExceptionListener;
import com.veldetix.sdk.reward.AFRewardItem;
import com.veldetix.sdk.reward.AFRewardItemListener;
import com.google.android.gcm.GCMRegistrar;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.unity3d.player.UnityPlayer;

import java.util.Date;
import java.util.List;

/**
 * Bridge from Unity to the VeldeTix SDK. Most methods post their work to the UI thread with
 * runOnUiThread and return at once, so the SDK call runs later. Calls from one thread still run in
 * the order they were posted.
 */
public class VeldeTixPlugin {
	/**
	 * False from the start of init until its posted task has run; volatile so that a non-UI caller
	 * of isDefaultViewVisible sees the UI thread's write.
	 */
	static public volatile boolean isInit = false;
	/**
	 * Stored even when null, in which case setGCMSenderId does nothing else.
	 */
	static public String gcmSenderId = null;

	static public void init(String apiKey) {
		// Runs on the calling thread, before the posted task requests the instance.
		VeldeTix.setApiKey(apiKey);
		// Reset so that a repeated init reports not ready until its own task has run.
		isInit = false;

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity);

				VeldeTix
						.setExceptionListener(new AFExceptionListener() {
							@Override
							public void onException(AFException exception) {
								// SDK exceptions are only logged as warnings and are not passed
								// back to Unity.
								Log.w("VeldeTix", "Exception: " + exception.getMessage(), exception);
							}
						});

				isInit = true;
			}
		});
	}

	static public void setGCMSenderId(String gcmSenderId) {
		VeldeTixPlugin.gcmSenderId = gcmSenderId;

		if (gcmSenderId != null) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						GCMRegistrar.checkDevice(UnityPlayer.currentActivity);
						GCMRegistrar.checkManifest(UnityPlayer.currentActivity);
						String pushRegistrationId = GCMRegistrar.getRegistrationId(UnityPlayer.currentActivity);
						// An empty id means none is stored, so registration is requested; the id
						// read above, empty in that case, is still the one handed to the SDK
						// below.
						if (pushRegistrationId.equals("")) {
							GCMRegistrar.register(UnityPlayer.currentActivity,  gcmSenderId);
						}

						VeldeTix
								.getInstance(UnityPlayer.currentActivity)
								.setPushRegistrationIdentifier(pushRegistrationId);
					} catch (Exception e) {
						Log.w("VeldeTix", "setGCMSenderId failed: " + e.getMessage());
					} catch (Error e) {
						Log.w("VeldeTix", "setGCMSenderId failed: " + e.getMessage());
					}
				}
			});
		}
	}

	static public void setGCMPushRegistrationIdentifier(String pushRegistrationId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix.getInstance(UnityPlayer.currentActivity).setPushRegistrationIdentifier(pushRegistrationId);
			}
		});
	}

	static public void startSession() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.startSession();
			}
		});
	}

	static public void load() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.load();
			}
		});
	}

	/**
	 * eventIndex is passed to the SDK unchanged, with no range check here.
	 */
	static public void load(int eventIndex) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.load(eventIndex);
			}
		});
	}

	static public void show() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.show();
			}
		});
	}

	static public void show(int eventIndex) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.show(eventIndex);
			}
		});
	}

	static public void closeDefaultViewWhenVisible() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The visibility check and the close run in the same UI-thread task, so no other
				// posted task can run between them.
				if (VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.getDefaultViewVisibility() == View.VISIBLE) {
					VeldeTix
							.getInstance(UnityPlayer.currentActivity)
							.closeDefaultView();
				}
			}
		});
	}

	/**
	 * Runs on the calling thread and answers at once. Before init's task has run, it only posts a
	 * task that creates the instance and returns false. After that, it queries the SDK directly,
	 * and any Exception or Error also yields false. True is returned only when initialised and the
	 * default view reports View.VISIBLE.
	 */
	static public boolean isDefaultViewVisible() {
		boolean isVisible = false;
		if (!isInit) {
			UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					VeldeTix
							.getInstance(UnityPlayer.currentActivity);
				}
			});
		} else {
			try
			{
				isVisible = VeldeTix
                        .getInstance(UnityPlayer.currentActivity)
                        .getDefaultViewVisibility() == View.VISIBLE;
			} catch (Error e) {
			} catch (Exception e) {
			}
		}
		return isVisible;
	}

	static public void closeDefaultView() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.closeDefaultView();
			}
		});
	}

	/**
	 * The count goes to the SDK's setNumberOfInAppPurchases.
	 */
	static public void setInAppPurchaseCount(int count) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setNumberOfInAppPurchases(count);
			}
		});
	}

	/**
	 * Four overloads set a custom parameter, keyed by name or by index, with a boolean or a long
	 * value.
	 */
	static public void setCustomParameter(String key, boolean value) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setCustomParameterValue(key, value);
			}
		});
	}

	static public void setCustomParameter(String key, long value) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setCustomParameterValue(key, value);
			}
		});
	}

	/**
	 * Passes amount to the SDK's increment for the named parameter rather than setting it.
	 */
	static public void incrCustomParameter(String key, long amount) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.incrCustomParameterValue(key, amount);
			}
		});
	}

	static public void setCustomParameter(int index, boolean value) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setCustomParameterValue(index, value);
			}
		});
	}

	static public void setCustomParameter(int index, long value) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setCustomParameterValue(index, value);
			}
		});
	}

	/**
	 * A static SDK setting applied at once on the calling thread; it needs no instance.
	 */
	static public void setTimeoutInterval(int timeoutInterval)
		{
			VeldeTix.setTimeoutInterval(timeoutInterval);
		}

	static public void setPrintTestDeviceId(boolean isPrinting) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setPrintTestDeviceId(isPrinting);
			}
		});
	}

	/**
	 * Unlike the posted methods, this reads the id on the calling thread and returns it.
	 */
	static public String getTestDeviceId() {
		return VeldeTix
				.getInstance(UnityPlayer.currentActivity)
				.getTestDeviceId();
	}

	static public void printTestDeviceIdByLog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String testDeviceId = VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.getTestDeviceId();

				Log.i("VeldeTix", "VeldeTix.getTestDeviceId() = " + testDeviceId);
			}
		});
	}

	static public void printReferrerByLog() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String referrer = VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.getReferrer();

				Log.i("VeldeTix", "VeldeTix.getReferrer() = " + referrer);
			}
		});
	}

	static public void setReferrer(String referrer) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.setReferrer(referrer);
			}
		});
	}

	/**
	 * Reads the application's label resource id, then resolves it through the application context.
	 * If either step throws, the second is skipped or discarded, and a throw or a null result both
	 * return the fixed placeholder text.
	 */
	@SuppressLint("NewApi")
	static public String getAppName(Context context) {
		String appName = null;
		boolean failed = false;
		int stringId = 0;

		try {
			stringId = context.getApplicationInfo().labelRes;
		} catch (Exception e) {
			failed = true;
		}

		if (failed == false) {
			try {
				appName = context.getApplicationContext().getString(stringId);
			} catch (Exception e) {
				failed = true;
			}
		}

		if (failed == true || appName == null) {
			appName = "app_name is not set";
		}

		return appName;
	}

	/**
	 * The isSynchronized flag is passed to the SDK unchanged.
	 */
	static public void checkRewardItems(boolean isSynchronized) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.checkRewardItems(isSynchronized);
			}
		});
	}

	/**
	 * Returns the SDK's list directly on the calling thread.
	 */
	static public List<AFRewardItem> getAvailableRewardItems() {
		return VeldeTix
				.getInstance(UnityPlayer.currentActivity)
				.getAvailableRewardItems();
	}

	static public void setRewardItemListener(final String gameObjectName, final String methodName) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The instance is requested first, its result unused, before the static listener
				// is set.
				VeldeTix
						.getInstance(UnityPlayer.currentActivity);

				// Both names are needed; if either is null, the listener is cleared.
				if (gameObjectName != null && methodName != null) {
					VeldeTix
							.setRewardItemListener(
									new AFRewardItemListener() {
										// Each reward is forwarded as rewardItem.toJson() to the
										// named method of the named game object.
										@Override
										public void onReward(AFRewardItem rewardItem) {
											// Send message to specified method in specified game object
											UnityPlayer.UnitySendMessage(gameObjectName, methodName, rewardItem.toJson());
										}
									});
				} else {
					VeldeTix
							.setRewardItemListener(null);
				}
			}
		});
	}

	static public void setPromotionListener(final String gameObjectName, final String methodName) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity);

				// As with the reward listener, a null name clears the listener; the payload here
				// is toPluginJson of the promotion purchase.
				if (gameObjectName != null && methodName != null) {
					VeldeTix
							.setPromotionListener(new AFPromotionListener() {
								@Override
								public void onPromotion(AFPurchase promotionPurchase) {
									// Send message to specified method in specified game object
									UnityPlayer.UnitySendMessage(gameObjectName, methodName, promotionPurchase.toPluginJson());
								}
							});
				} else {
					VeldeTix
							.setPromotionListener(null);
				}
			}
		});
	}

	static public void cancel() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.cancel();
			}
		});
	}

	static public void cancelPromotionPurchase() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				VeldeTix
						.getInstance(UnityPlayer.currentActivity)
						.cancelPromotionPurchase();
			}
		});
	}

	/**
	 * Gson reads dates with the pattern MM/dd/yyyy HH:mm:ss. A null result from fromJson, as for
	 * null input, raises an exception. That exception, like any failure in parsing or building, is
	 * caught below and only printed as a stack trace.
	 */
	static public void logPurchase(final String purchaseJson) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Gson gson = new GsonBuilder()
							.setDateFormat("MM/dd/yyyy HH:mm:ss")
							.create();

					AFPurchaseJson afPurchaseJson = gson.fromJson(purchaseJson, AFPurchaseJson.class);
					if (afPurchaseJson == null) {
						throw new Exception("Invalid purchaseJson");
					}

					// PurchaseType is turned into an AFPurchase.Type by fromInteger; if the key is
					// absent, the int field stays 0.
					AFPurchase purchase = new AFPurchase
									.Builder(AFPurchase
									.Type
									.fromInteger(afPurchaseJson.PurchaseType))
							.setItemId(afPurchaseJson.ItemId)
							.setItemName(afPurchaseJson.ItemName)
							.setCurrencyCode(afPurchaseJson.CurrencyCode)
							.setPrice(afPurchaseJson.Price)
							.setPurchaseDate(afPurchaseJson.PurchaseDate)
							.setReceipt(
									afPurchaseJson.OrderId,
									afPurchaseJson.ReceiptData,
									afPurchaseJson.Signature)
							.build();

					// Failures the SDK reports for this purchase arrive through the listener and
					// are logged as errors; nothing is returned to Unity.
					VeldeTix
							.getInstance(UnityPlayer.currentActivity)
							.logPurchase(
									purchase,
									new AFPurchaseExceptionListener() {
										@Override
										public void onException(AFPurchase purchase, AFException exception) {
											Log.e("VeldeTix", "AFPurchaseExceptionListener.onException = " + exception.getMessage());
										}
									});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Gson fills these fields by exact name, so JSON keys must match them, case included; absent
	 * numbers stay 0 and absent strings and dates stay null.
	 */
	class AFPurchaseJson {
		public String ItemId;
		public String ItemName;
		public double Price;
		public String CurrencyCode;
		/**
		 * Filled with the date pattern set on the GsonBuilder in logPurchase.
		 */
		public Date PurchaseDate;
		public int PurchaseType;
		public String OrderId;
		public String ReceiptData;
		public String Signature;

		private AFPurchaseJson() {}
	}
}
