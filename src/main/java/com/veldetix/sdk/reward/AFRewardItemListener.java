package com.veldetix.sdk.reward;

/**
 * Receives each reward item once the server has confirmed it; called on the UI thread.
 */
public interface AFRewardItemListener {
	/**
	 * Called once per confirmed item, so several items mean several calls.
	 */
	void onReward(AFRewardItem rewardItem);
}
