/*
 * Keeps ad reward impressions on the device and moves each one through check phases until its
 * reward items are handed out. The whole set is stored as one JSON map in SharedPreferences, keyed
 * by reward identifier, and every write re-reads, changes and commits that whole map under the
 * class lock. addRewardImpressionAdInfo records a new INCOMPLETED entry. checkRewardItems and
 * checkRewardImpression then run the checks: they expire old entries, confirm an install, ask the
 * server and deliver valid items to the listener on the UI thread. Entries left COMPLETED are
 * drained later by getAvailableRewardItems.
 */
package com.veldetix.sdk.reward;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.veldetix.ads.AdInfo;
import com.veldetix.ads.AdInfo.REWARD_CHECK_PHASE;
import com.veldetix.ads.AdInfo.REWARD_TYPE;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFImpressionPacket.RewardItemJson;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.request.AFRewardRequest;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AFRewardManager {	
	
	/**
	 * Preference key under which the entire impression map is saved as a single JSON object
	 * string.
	 */
	private static final String HASH_KEY = "unchecked_impressions";
	
	public static final String REWARD_CLICK_URL_BUNDLE_KEY = "ad_fresca_click_url";

	/**
	 * A cached pool starts threads as needed, but each check takes the class lock, so the checks
	 * themselves still run one at a time.
	 */
	private static final ExecutorService exec = Executors.newCachedThreadPool();
	
	/**
	 * True when any stored REWARD-type entry has the ad's reward identifier, whatever its phase,
	 * ARCHIVED included. INCENTIVIZED entries never match.
	 */
	public static boolean hasImpression(Context context, AdInfo adInfo) {
		List<RewardImpression> rewardImpressions = fetchRewardImpressions(context);
		for (RewardImpression rewardImpression : rewardImpressions) {
			if ((rewardImpression.rewardType == REWARD_TYPE.REWARD.ordinal())
					&& rewardImpression.rewardIdentifier.equals(adInfo.reward.rewardIdentifier)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Gathers ad_campaign_id from the token of each REWARD entry still INCOMPLETED and returns
	 * them as a JSON array. For example, two pending tokens with campaigns 7 and 9 give "[7,9]". A
	 * token that fails to parse, or is null (the field access then throws), is skipped. With no
	 * matches the result is "[]".
	 */
	public static String getBlockedCampaignIds(Context context) {
		List<Integer> blockedCampaignIds = new ArrayList<Integer>();
		List<RewardImpression> rewardImpressions = fetchRewardImpressions(context);
		Gson gson = new Gson();
		for (RewardImpression rewardImpression : rewardImpressions) {
			if (rewardImpression.rewardType == REWARD_TYPE.REWARD.ordinal()
					&& rewardImpression.rewardStatus == REWARD_CHECK_PHASE.INCOMPLETED.ordinal()) {
				try {
					// A token without ad_campaign_id yields 0 for that entry, since the int field
					// keeps its default.
					RewardTokenJson rewardTokenJson = gson.fromJson(rewardImpression.rewardToken, RewardTokenJson.class);
					blockedCampaignIds.add(rewardTokenJson.ad_campaign_id);
				} catch (Exception e) {
				}
			}
		}
		String blockedCampaignIdsJson = "[]";
		try {
			blockedCampaignIdsJson = gson.toJson(blockedCampaignIds);
		} catch (Exception e) {
		}
		return blockedCampaignIdsJson;
	}

	/**
	 * With isSync true the whole pass, network requests included, runs and blocks on the caller's
	 * thread. Otherwise it is queued on the pool and returns at once.
	 */
	public static void checkRewardItems(final Context context, boolean isSync) {
		if (isSync) {
			checkRewardItemsImpl(context);
		} else {
			exec.execute(new Runnable(){
				@Override
				public void run() {
					checkRewardItemsImpl(context);	
				}});
		}
	}
	
	/**
	 * Checks only the given object, not a fresh read from storage. Any status change it makes is
	 * written back through putImpression.
	 */
	public static void checkRewardImpression(final Context context, final RewardImpression rewardImpression) {
		exec.execute(new Runnable(){
			@Override
			public void run() {
				checkRewardItemImpl(context, rewardImpression);
			}});
	}
	
	/**
	 * Collects the items of every COMPLETED entry, then retires each one. For example, a COMPLETED
	 * INCENTIVIZED entry with 2 items plus a COMPLETED REWARD entry with 1 item return 3 items.
	 * The first entry is deleted and the second is stored as ARCHIVED, so a second call does not
	 * return them again.
	 */
	public static List<AFRewardItem> getAvailableRewardItems(Context context) {
		List<RewardItemJson> totalItemList = new ArrayList<RewardItemJson>();
		List<RewardImpression> rewardImpressions = fetchRewardImpressions(context);
		for (RewardImpression rewardImpression : rewardImpressions) {
			if (rewardImpression.rewardStatus == REWARD_CHECK_PHASE.COMPLETED.ordinal()) {
				totalItemList.addAll(rewardImpression.rewardItemList);
				if (rewardImpression.rewardType == REWARD_TYPE.INCENTIVIZED.ordinal()) {
					// INCENTIVIZED entries are dropped once delivered, while REWARD entries are
					// kept as ARCHIVED so hasImpression still reports them.
					removeImpression(context, rewardImpression);
				} else if (rewardImpression.rewardType == REWARD_TYPE.REWARD.ordinal()) {
					rewardImpression.rewardStatus = REWARD_CHECK_PHASE.ARCHIVED.ordinal();
					putImpression(context, rewardImpression);
				}
			}
		}
		// The background pass is queued only after the retirements are committed, so it reads the
		// updated phases.
		checkRewardItems(context, false);
		return convertJsonToRewardItem(totalItemList);
	}
	
	/**
	 * If an exception occurs, the items converted so far are returned. A null list throws on
	 * iteration and gives an empty list.
	 */
	public static List<AFRewardItem> convertJsonToRewardItem(List<RewardItemJson> jsonList) {
		List<AFRewardItem> itemList = new ArrayList<AFRewardItem>();
		try {
			for (RewardItemJson json : jsonList) {
				AFRewardItem item = new AFRewardItem();
				item.setName(json.name);
				item.setQuantity(json.quantity);
				item.setUniqueValue(json.unique_value);
				item.setSecurityToken(json.security_token);
				itemList.add(item);
			}
		} catch (Exception e) {
		}
		return itemList;
	}

	/**
	 * Mirror of convertJsonToRewardItem, with the same partial or empty result on an exception.
	 */
	public static List<RewardItemJson> convertRewardItemToJson(List<AFRewardItem> itemList) {
		List<RewardItemJson> jsonList = new ArrayList<RewardItemJson>();
		try {
			for (AFRewardItem item : itemList) {
				RewardItemJson json = new RewardItemJson();
				json.name = item.getName();
				json.quantity = item.getQuantity();
				json.unique_value = item.getUniqueValue();
				json.security_token = item.getSecurityToken();
				jsonList.add(json);
			}
		} catch (Exception e) {
		}
		return jsonList;
	}
	
	public static RewardImpression addRewardImpressionAdInfo(Context context, AdInfo adInfo) {
		// The 1000L makes the product a long, so large expireSeconds values do not overflow int.
		// For example, 3600 seconds gives a date one hour from now.
		long expireMillis = new Date().getTime() + (adInfo.reward.expireSeconds * 1000L);
		Date rewardExpireDate = new Date(expireMillis);
		
		// Also changes the caller's AdInfo, which now reads as INCOMPLETED.
		adInfo.reward.status = REWARD_CHECK_PHASE.INCOMPLETED;
		
		RewardImpression rewardImpression = new RewardImpression();
		rewardImpression.adImpressionId = adInfo.impression.adImpressionId;
		rewardImpression.installIdentifier = adInfo.impression.installIdentifier;
		rewardImpression.rewardIdentifier = adInfo.reward.rewardIdentifier;
		// Status, type and logic type are stored as enum ordinals, so reordering those enum
		// constants would change the meaning of entries already saved.
		rewardImpression.rewardStatus = adInfo.reward.status.ordinal();
		rewardImpression.rewardType = adInfo.reward.type.ordinal();
		rewardImpression.rewardLogicType = adInfo.reward.logicType.ordinal();
		rewardImpression.rewardToken = adInfo.reward.token;
		rewardImpression.testToken = adInfo.test.testToken;
		rewardImpression.rewardExpireDate = rewardExpireDate;
		rewardImpression.rewardItemList = convertRewardItemToJson(adInfo.reward.items);

		// Stored under rewardIdentifier, so an existing entry with the same identifier is
		// replaced.
		putImpression(context, rewardImpression);
		return rewardImpression;
	}
	
	/**
	 * Linear search over the installed applications for an exact package-name match.
	 */
	public static boolean checkPackage(Context context, String packageName) {
		boolean installed = false;
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo: packages) {
			if (packageInfo.packageName.equals(packageName)) {
				installed = true;
				break;
			}
		}
		return installed;
	}
	
	/**
	 * Holds the lock for the whole pass, network calls included, so puts, removes and single
	 * checks wait until it ends. The second fetch only feeds the log line.
	 */
	private static void checkRewardItemsImpl(Context context) {
		synchronized (AFRewardManager.class) {	
			List<RewardImpression> rewardImpressions = fetchRewardImpressions(context);
			for (RewardImpression rewardImpression : rewardImpressions) {
				checkRewardItemImpl(context, rewardImpression);
			}
			List<RewardImpression> newList = fetchRewardImpressions(context);
			AFLogger.d("checkRewardItemsImpl: Done... size=" + newList.size() + " : " + new Gson().toJson(newList));
		}
	}
	
	/**
	 * COMPLETED and ARCHIVED entries are left alone. Expiry applies only to INCOMPLETED entries,
	 * so an INCENTIVIZED entry already at INSTALL_CHECK_COMPLETED is not removed by age. A request
	 * error leaves the entry unchanged so that a later pass retries it.
	 */
	private static void checkRewardItemImpl(Context context, RewardImpression rewardImpression) {
		synchronized (AFRewardManager.class) {	
			if (rewardImpression.rewardStatus == REWARD_CHECK_PHASE.COMPLETED.ordinal()) return;
			if (rewardImpression.rewardStatus == REWARD_CHECK_PHASE.ARCHIVED.ordinal()) return;

			if ((rewardImpression.rewardStatus == REWARD_CHECK_PHASE.INCOMPLETED.ordinal())
					&& rewardImpression.rewardExpireDate.before(new Date())) {
				AFLogger.d("doCheckRewardItems: rewardImpression is expired..." + new Gson().toJson(rewardImpression));
				removeImpression(context, rewardImpression);
			} else if (rewardImpression.rewardType == REWARD_TYPE.INCENTIVIZED.ordinal()) {
				if (rewardImpression.rewardStatus == REWARD_CHECK_PHASE.INCOMPLETED.ordinal()) {
					// Until the package is found, the entry stays INCOMPLETED and is retried on
					// every pass until it expires.
					boolean installed = checkPackage(context, rewardImpression.installIdentifier);
					if (!installed) return;
					rewardImpression.rewardStatus = REWARD_CHECK_PHASE.INSTALL_CHECK_COMPLETED.ordinal();
					putImpression(context, rewardImpression);
				}

				// Not an else: once the install check passes, the same call goes straight on to
				// the server request.
				if (rewardImpression.rewardStatus == REWARD_CHECK_PHASE.INSTALL_CHECK_COMPLETED.ordinal()) {
					AFRequestManager requestManager = AFRequestManager.getInstance();
					AFRewardRequest rewardRequest = requestManager.requestReward(rewardImpression);
					if (rewardRequest.isError()) {
						AFLogger.d("doCheckRewardItems: rewardImpression is unchecked with error..." + new Gson().toJson(rewardImpression));
						return;
					} else {
						AdInfo adInfo = rewardRequest.getAdInfo();
						// The server's verdict decides the outcome: a valid reward is stored and
						// possibly delivered, while an invalid one deletes the entry, so it is
						// never retried.
						if (adInfo.reward.valid) {
							AFLogger.d("doCheckRewardItems: rewardImpression is checked..." + new Gson().toJson(rewardImpression));
							rewardImpression.rewardStatus = REWARD_CHECK_PHASE.COMPLETED.ordinal();
							// Stored as COMPLETED when there is no listener or activity, so the
							// items are returned later by getAvailableRewardItems. Otherwise it is
							// stored as ARCHIVED before the listener is called, so the same items
							// are not handed out a second time through getAvailableRewardItems
							// and the UI thread never waits for this lock.
							boolean deliver = AFGlobal.getRewardItemListener() != null && AFActivityManager.getInstance().getActivity() != null;
							if (deliver) rewardImpression.rewardStatus = REWARD_CHECK_PHASE.ARCHIVED.ordinal();
							putImpression(context, rewardImpression);
							if (deliver) {
								final List<AFRewardItem> list = convertJsonToRewardItem(rewardImpression.rewardItemList);
								// The activity is looked up again here. The listener is fetched
								// anew for each item when the runnable runs on the UI thread.
								AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										for (AFRewardItem item: list) {
											AFGlobal.getRewardItemListener().onReward(item);
										}
									}
								});
							}
						} else {
							AFLogger.d("doCheckRewardItems: rewardImpression is failed and removed..." + new Gson().toJson(rewardImpression));
							removeImpression(context, rewardImpression);
						}
					}
				}
			} else if (rewardImpression.rewardType == REWARD_TYPE.REWARD.ordinal()) {
				// REWARD entries skip the install check and go straight to the server while
				// INCOMPLETED.
				if (rewardImpression.rewardStatus == REWARD_CHECK_PHASE.INCOMPLETED.ordinal()) {
					AFRequestManager requestManager = AFRequestManager.getInstance();
					AFRewardRequest rewardRequest = requestManager.requestReward(rewardImpression);
					if (rewardRequest.isError()) {
						AFLogger.d("doCheckRewardItems: rewardImpression is unchecked with error..." + new Gson().toJson(rewardImpression));
						return;
					} else {
						AdInfo adInfo = rewardRequest.getAdInfo();
						if (adInfo.reward.valid) {
							AFLogger.d("doCheckRewardItems: rewardImpression is checked..." + new Gson().toJson(rewardImpression));
							rewardImpression.rewardStatus = REWARD_CHECK_PHASE.COMPLETED.ordinal();
							boolean deliver = AFGlobal.getRewardItemListener() != null && AFActivityManager.getInstance().getActivity() != null;
							if (deliver) rewardImpression.rewardStatus = REWARD_CHECK_PHASE.ARCHIVED.ordinal();
							putImpression(context, rewardImpression);
							if (deliver) {
								final List<AFRewardItem> list = convertJsonToRewardItem(rewardImpression.rewardItemList);
								AFActivityManager.getInstance().getActivity().runOnUiThread(new Runnable() {
									@Override
									public void run() {
										for (AFRewardItem item: list) {
											AFGlobal.getRewardItemListener().onReward(item);
										}
									}
								});
							}
						} else {
							AFLogger.d("doCheckRewardItems: rewardImpression is failed and removed..." + new Gson().toJson(rewardImpression));
							removeImpression(context, rewardImpression);
						}
					}
				}
			}
		}
	}

	/**
	 * Not locked itself: the calls inside checkRewardItemsImpl hold the lock, while the public
	 * readers read without it. The "{}" default gives an empty list when nothing is stored yet.
	 */
	private static List<RewardImpression> fetchRewardImpressions(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
		String jsonStr = prefs.getString(HASH_KEY, "{}");
		Type type = new TypeToken<Map<String, RewardImpression>>(){}.getType();
		Map<String, RewardImpression> impressionMap = new Gson().fromJson(jsonStr, type);
		
		Set<String> keys = impressionMap.keySet();
		List<RewardImpression> rewardImpressions = new ArrayList<RewardImpression>();
		for (String key: keys) {
			RewardImpression rewardImpression = impressionMap.get(key);
			// Normalizing on load lets entries with a NONE type or a null identifier be read like
			// freshly stored ones.
			rewardImpression.validate();
			rewardImpressions.add(rewardImpression);
		}
		return rewardImpressions;	
	}
	
	/**
	 * Read-modify-write of the whole map under the class lock. commit() writes synchronously, so
	 * the next fetch sees the change.
	 */
	private static void putImpression(Context context, RewardImpression rewardImpression) {
		synchronized (AFRewardManager.class) {	
			SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
			String jsonStr = prefs.getString(HASH_KEY, "{}");
			Type type = new TypeToken<Map<String, RewardImpression>>(){}.getType();
			Map<String, RewardImpression> impressionMap = new Gson().fromJson(jsonStr, type);
			
			// validate runs first so that the map key is filled from installIdentifier or
			// rewardToken when rewardIdentifier is null.
			rewardImpression.validate();
			impressionMap.put(rewardImpression.rewardIdentifier, rewardImpression);
		
			jsonStr = new Gson().toJson(impressionMap);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(HASH_KEY, jsonStr);
			editor.commit();
		}		
	}
	
	/**
	 * Deletes by rewardIdentifier. If no such key exists, the map is unchanged but is still
	 * rewritten.
	 */
	private static void removeImpression(Context context, RewardImpression rewardImpression) {
		synchronized (AFRewardManager.class) {	
			SharedPreferences prefs = context.getSharedPreferences("fresca_document", Context.MODE_PRIVATE);
			String jsonStr = prefs.getString(HASH_KEY, "{}");
			Type type = new TypeToken<Map<String, RewardImpression>>(){}.getType();
			Map<String, RewardImpression> impressionMap = new Gson().fromJson(jsonStr, type);
			
			rewardImpression.validate();
			impressionMap.remove(rewardImpression.rewardIdentifier);
		
			jsonStr = new Gson().toJson(impressionMap);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(HASH_KEY, jsonStr);
			editor.commit();
		}		
	}
	
	/**
	 * Stored form of one impression, serialized by Gson with its field names as the JSON keys.
	 */
	public static class RewardImpression {
		
		public String adImpressionId;
		public String installIdentifier;
		public String rewardIdentifier;
		public int rewardStatus;
		public int rewardType;
		public int rewardLogicType;
		public String rewardToken;
		public String testToken;
		public Date rewardExpireDate;
		public List<RewardItemJson> rewardItemList;

		public RewardImpression() {
		}
		
		/**
		 * Fills in defaults. For example, type NONE with a null rewardIdentifier and
		 * installIdentifier "x" becomes INCENTIVIZED with identifier "x". A null REWARD identifier
		 * takes rewardToken instead.
		 */
		public void validate() {
			if (rewardType == REWARD_TYPE.NONE.ordinal()) {
				rewardType = REWARD_TYPE.INCENTIVIZED.ordinal();
			}
			if ((rewardIdentifier == null) && (rewardType == REWARD_TYPE.INCENTIVIZED.ordinal())) {
				rewardIdentifier = installIdentifier;
			} else if ((rewardIdentifier == null) && (rewardType == REWARD_TYPE.REWARD.ordinal())) {
				rewardIdentifier = rewardToken;
			}
		}
		
		public boolean isRewardCampaign() {
			return rewardType == REWARD_TYPE.REWARD.ordinal();
		}
	}

	/**
	 * Only ad_campaign_id is read from the reward token JSON; any other fields in it are ignored.
	 */
	private static class RewardTokenJson {
		private int ad_campaign_id;
	}
	
}
