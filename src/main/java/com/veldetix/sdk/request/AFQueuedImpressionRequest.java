/*
 * Sends a queued impression query again, completing all its work inside start() on the calling
 * thread. start() builds a packet from the query and delayOffset and processes it synchronously.
 * It then registers any reward campaigns among the returned impressions and checks LOGIC_NO_CHECK
 * ones at once. Finally it records the packet's done state for isDone.
 */
package com.veldetix.sdk.request;

import android.content.Context;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFQueuedImpressionPacket;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.view.AFActivityManager;

public class AFQueuedImpressionRequest extends AFRequest {
	
	private AFQueuedImpressionPacket queuedPacket = null;			/**< 当前队列数据分组 */
	/**
	 * Passed unchanged to the packet, which decides how it is used.
	 */
	private int delayOffset;
	private boolean isDone;
	private String query;
	
	/**
	 * 构造函数
	 * @param query 排队的查询字符串
	 */
	public AFQueuedImpressionRequest(String query, int delayOffset) {
		this.query = query;
		this.delayOffset = delayOffset;
	}
	
	/**
	 * 取得请求类型
	 * @return AFRequestType.QUEUE_IMPRESSION Impression排队
	 */
	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.QUEUE_IMPRESSION;
	}
	
	/**
	 * 排队数据包发送
	 */
	@Override
	public void start() {
		super.start();

		// 准备队列数据
		queuedPacket = new AFQueuedImpressionPacket(query, delayOffset);
		queuedPacket.setTimeout(getTimeout());
		
		// 在同一线程中运行
		final AFHttpPacketProcessor httpPacketProcessor = AFHttpPacketProcessor.getInstance();
		// Blocks until the packet finishes, so the impressions read below come from this response.
		httpPacketProcessor.processPacket(queuedPacket);

		for (AdInfo adInfo : queuedPacket.getImpressions()) {
			if (adInfo != null && adInfo.isRewardCampaign()) {
				Context context = AFActivityManager.getInstance().getApplicationContext();
				AFRewardManager.RewardImpression rewardImpression = AFRewardManager.addRewardImpressionAdInfo(context, adInfo);
				if (adInfo.reward.logicType == AdInfo.REWARD_LOGIC_TYPE.LOGIC_NO_CHECK) {
					// 执行奖励检查
					AFRewardManager.checkRewardImpression(context, rewardImpression);
				}
			}
		}

		// isDone stays false until start() has completed.
		isDone = queuedPacket.isDone();
	}
	
	public boolean isDone() {
		return isDone;
	}
}
