package com.veldetix.sdk.request;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.etc.AFExceptionCode;
import com.veldetix.sdk.etc.AFUrl;
import com.veldetix.sdk.packet.AFHttpMethodType;
import com.veldetix.sdk.packet.AFHttpPacketProcessor;
import com.veldetix.sdk.packet.AFHttpUrlConnectionPacket;
import com.veldetix.sdk.packet.QueryString;
import com.veldetix.sdk.reward.AFRewardManager;
import com.veldetix.sdk.util.AFLogger;
import com.veldetix.sdk.util.converter.DefaultToUtf8;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Asks the server whether a stored reward impression earns its reward. start runs synchronously;
 * afterwards getAdInfo().reward.valid holds the answer, or isError() is true.
 */
public class AFRewardRequest extends AFRequest {

	private final AFRewardManager.RewardImpression rewardImpression;
	private final AdInfo adInfo = new AdInfo();

	public AFRewardRequest(AFRewardManager.RewardImpression rewardImpression) {
		this.rewardImpression = rewardImpression;
	}

	@Override
	public AFRequestType getRequestType() {
		return AFRequestType.REWARD;
	}

	/**
	 * Holds only the server's verdict, in reward.valid.
	 */
	public AdInfo getAdInfo() {
		return adInfo;
	}

	/**
	 * Sends the reward check on the calling thread; an error reply or a connection failure marks
	 * the request failed.
	 */
	@Override
	public void start() {
		super.start();

		AFHttpUrlConnectionPacket packet = new RewardPacket();
		// The packet uses the interval chosen by AFRequest.getTimeout.
		packet.setTimeout(getTimeout());
		// Runs the packet on the calling thread and returns once it is done.
		AFHttpPacketProcessor.getInstance().processPacket(packet);

		// An exception thrown from onResponse, or a connection failure, leaves the packet in
		// error.
		if (packet.isError()) {
			error();
		}
		// Called in every case, so isFinished is true even after an error.
		finish();
	}

	/**
	 * POST to the rewarded endpoint; the reply is {"reward_data":{"valid":..}} or an error object.
	 */
	private class RewardPacket extends AFHttpUrlConnectionPacket {

		RewardPacket() {
			// The rewarded endpoint is the impression URL followed by "/rewarded".
			super(AFHttpMethodType.POST, AFUrl.IMPRESSION.toString() + "/rewarded");
		}

		@Override
		public void onSetBody(OutputStream output) throws IOException {
			QueryString eQuery = deviceQuery();
			eQuery.put("ad_impression_id", DefaultToUtf8.encode(rewardImpression.adImpressionId));
			eQuery.put("reward_identifier", DefaultToUtf8.encode(rewardImpression.rewardIdentifier));
			eQuery.put("reward_token", DefaultToUtf8.encode(rewardImpression.rewardToken));
			eQuery.put("test_token", DefaultToUtf8.encode(rewardImpression.testToken));

			writeQuery(output, eQuery);
		}

		@Override
		public void onResponse(InputStream inputStream) throws Exception {
			byte[] responseBuffer = readBytes(inputStream);
			String responseString = new String(responseBuffer, "UTF-8");

			AFLogger.d(this, "[Response]\n" + responseString);

			// Gson returns null for an empty reply.
			RewardJson jsonData = new Gson().fromJson(responseString, RewardJson.class);
			if (jsonData == null) {
				throw new AFException(AFExceptionCode.INVALID_ADREQUEST_REWARDED);
			} else if (jsonData.error != null) {
				throw new AFException(jsonData.error.type, jsonData.error.message);
			}

			// A reply without reward_data counts as not valid.
			adInfo.reward.valid = (jsonData.reward_data != null && jsonData.reward_data.valid);
		}
	}

	/**
	 * Gson mapping of the reply.
	 */
	private static class RewardJson {
		private RewardData reward_data;

		private static class RewardData {
			/**
			 * False when the key is absent.
			 */
			private boolean valid;
		}

		private Error error;

		private static class Error {
			private int type;
			private String message;
		}
	}
}
