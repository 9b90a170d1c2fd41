package com.veldetix.sdk.request;

import android.content.Context;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.etc.AFConfig;
import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.packet.AFHttpPacketHandler;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFProfilePacket;
import com.veldetix.sdk.packet.AFSessionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.view.AFActivityManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Starts the SDK's requests: the session, prefetched (cache-mode) impressions kept per event
 * index, impression queries queued after a failure, profile updates and reward checks.
 */
public class AFRequestManager {

	private static final AFRequestManager instance = new AFRequestManager();

	/** Cache-mode impression requests, by event index. */
	private final Map<Integer, AFImpressionRequest> cachedRequests = new HashMap<Integer, AFImpressionRequest>();

	/** Impression queries waiting to be resent, oldest first. */
	private final List<QueuedQuery> queuedQueries = new ArrayList<QueuedQuery>();

	private AFRequestManager() {
	}

	public static AFRequestManager getInstance() {
		return instance;
	}

	/**
	 * Sends the session packet. On the main thread, when it succeeded, the ids of this install and
	 * the config are kept and, when AFConfig asks for it, the server's custom parameters restored;
	 * AFGlobal.onFinishSession() runs in every case.
	 */
	public void requestSession() {
		// Called before the packet is queued, so it always comes before onFinishSession.
		AFGlobal.onStartSession();

		AFSessionPacket packet = new AFSessionPacket();
		packet.setHttpPacketHandler(new AFHttpPacketHandler<AFSessionPacket>() {
			@Override
			public void onFinish(AFSessionPacket packet) {
				try {
					AFSessionPacket.SessionJson json = packet.getSessionJson();
					// On a failed request or a null reply nothing is kept.
					if (!packet.isError() && json != null) {
						if (json.device != null) {
							AFUserProfile.getInstance().setDeviceId(json.device.device_id);
							AFUserProfile.getInstance().setDeviceMarketAppId(json.device.device_market_app_id);
						}

						if (json.config != null) {
							Context context = AFActivityManager.getInstance().getApplicationContext();
							AFConfig.updateConfig(context, json.config);
						}

						// Inside the success branch, so a failed session leaves the restore
						// pending.
						if (AFConfig.needRestore()) {
							AFConfig.restoreCustomParameters(json.custom_parameters);
							// Cleared so the parameters are restored only once.
							AFConfig.setNeedRestore(false);
						}
					}
				} finally {
					// Runs even when a step above throws.
					AFGlobal.onFinishSession();
				}
			}
		});
		AFHttpPacketProcessor.getInstance().addPacket(packet);
	}

	/**
	 * Starts a cache-mode impression request and keeps it for the event index, in place of any
	 * request kept before.
	 */
	public synchronized void load(int eventIndex) {
		AFImpressionRequest request = new AFImpressionRequest(eventIndex, true);
		// The request kept before is dropped without being canceled.
		cachedRequests.put(eventIndex, request);
		request.start();
	}

	/**
	 * Hands over the kept request of the event index once it finished without error, has
	 * impressions and a valid cache. A finished request that fails that is dropped; one still
	 * loading stays kept. Returns null unless a request is handed over.
	 */
	public synchronized AFImpressionRequest takeCachedRequest(int eventIndex) {
		AFImpressionRequest request = cachedRequests.get(eventIndex);
		// A request still loading stays kept for a later call.
		if (request == null || !request.isFinished()) {
			return null;
		}

		// Removed before the checks, so a kept request is handed over at most once and a failed
		// one is dropped.
		cachedRequests.remove(eventIndex);
		if (!request.isError() && request.getImpressions().size() > 0 && request.isCacheValid()) {
			return request;
		}
		return null;
	}

	/**
	 * Drops the kept requests whose ads depend on logic values (custom parameters, purchase count),
	 * which have just changed.
	 */
	public synchronized void clearCacheByLogics() {
		Iterator<Map.Entry<Integer, AFImpressionRequest>> iterator = cachedRequests.entrySet().iterator();
		while (iterator.hasNext()) {
			if (iterator.next().getValue().isLogicUsed()) {
				iterator.remove();
			}
		}
	}

	/**
	 * Keeps a failed impression query, with the time it was queued, for sendQueuedRequests. A null
	 * query (the request failed before it was built) is ignored.
	 */
	public void queueImpressionRequest(int eventIndex, String query) {
		if (query == null) {
			return;
		}

		// Guarded by the list's own lock, not the manager's, since this method is not
		// synchronized.
		synchronized (queuedQueries) {
			queuedQueries.add(new QueuedQuery(query, System.currentTimeMillis()));
		}
		AFLogger.d("queueImpressionRequest: eventIndex = " + eventIndex);
	}

	/**
	 * On the packet processor's executor, resends every queued query with the whole seconds it
	 * has waited as delay offset; the ones the server did not answer stay queued.
	 */
	public void sendQueuedRequests() {
		AFHttpPacketProcessor.getInstance().getExecutorService().execute(new Runnable() {
			@Override
			public void run() {
				List<QueuedQuery> pending;
				synchronized (queuedQueries) {
					// Copies and clears under the lock, so new queries can be queued while these
					// are sent.
					pending = new ArrayList<QueuedQuery>(queuedQueries);
					queuedQueries.clear();
				}

				List<QueuedQuery> remaining = new ArrayList<QueuedQuery>();
				for (QueuedQuery queued : pending) {
					// Integer division truncates: a query queued 2,999 ms ago gets 2.
					int delayOffset = (int) ((System.currentTimeMillis() - queued.queuedTime) / 1000);
					AFQueuedImpressionRequest request = new AFQueuedImpressionRequest(queued.query, delayOffset);
					// isDone is read right after, so start must finish the exchange before it
					// returns.
					request.start();
					// Only a query the server never answered is kept; an answered one is dropped
					// even on an error reply.
					if (!request.isDone()) {
						remaining.add(queued);
					}
				}

				// Put back ahead of anything queued meanwhile, so the order stays oldest first.
				synchronized (queuedQueries) {
					// For example, remaining [A, B] with C queued meanwhile gives [A, B, C].
					queuedQueries.addAll(0, remaining);
				}
				AFLogger.d("sendQueuedRequests: sent = " + pending.size() + ", remaining = " + remaining.size());
			}
		});
	}

	/**
	 * Sends the profile (custom parameters, purchase count, ...) once the session gave this
	 * install a device market app id; without one nothing is sent.
	 */
	public void requestUpdateProfile() {
		// A null id means the session has not given this install one yet.
		if (AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			AFHttpPacketProcessor.getInstance().addPacket(new AFProfilePacket());
		}
	}

	/**
	 * Runs the reward check synchronously on the calling thread and returns the finished request.
	 */
	public AFRewardRequest requestReward(AFRewardManager.RewardImpression rewardImpression) {
		// Blocks for the whole exchange; Android does not allow network access on the main thread.
		AFRewardRequest request = new AFRewardRequest(rewardImpression);
		request.start();
		return request;
	}

	/**
	 * A saved impression query and the time it was queued.
	 */
	private static class QueuedQuery {
		final String query;
		final long queuedTime;

		QueuedQuery(String query, long queuedTime) {
			this.query = query;
			this.queuedTime = queuedTime;
		}
	}
}
