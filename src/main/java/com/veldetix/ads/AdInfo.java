package com.veldetix.ads;

import android.graphics.Bitmap;
import android.webkit.WebView;

import com.veldetix.sdk.etc.AFGlobal;
import com.veldetix.sdk.iap.AFPurchase;
import com.veldetix.sdk.reward.AFRewardItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One ad matched by the server. AFImpressionPacket fills the field groups from the reply,
 * AFImpressionRequest loads the content. Every group exists right after construction.
 */
public class AdInfo {

	/**
	 * Load state of the ad's content.
	 */
	public enum CONTENT_STATUS {
		/**
		 * Starts as NONE; VeldeTix puts the ad on screen only when it reaches DONE.
		 */
		NONE, DONE, ERROR, CANCELED
	}

	/**
	 * How a reward is checked. The server sends the ordinal; LOGIC_ACTION_CHECK is the newest
	 * value this SDK accepts.
	 */
	public enum REWARD_LOGIC_TYPE {
		/**
		 * The ordinals are the wire values, so constants may only be added at the end.
		 */
		LOGIC_NONE, LOGIC_NO_CHECK, LOGIC_ACTION_CHECK
	}

	/**
	 * Kind of reward campaign. The server sends the ordinal and AFRewardManager stores it;
	 * 0 (NONE) is "no reward", which stored records read back as INCENTIVIZED. REWARD is the
	 * newest value this SDK accepts.
	 */
	public enum REWARD_TYPE {
		/**
		 * Ordinals are both sent and stored, so the order of the constants must not change.
		 */
		NONE, INCENTIVIZED, REWARD
	}

	/**
	 * Progress of a reward check; AFRewardManager stores the ordinal.
	 */
	public enum REWARD_CHECK_PHASE {
		/**
		 * Stored as ordinals: reordering would misread saved progress.
		 */
		INCOMPLETED, INSTALL_CHECK_COMPLETED, COMPLETED, ARCHIVED
	}

	public static class Impression {
		public String accessToken;
		public String adImpressionId;
		public String adType;
		public String clickUrl;
		public String adImagePath;
		public String htmlCode;
		public String installIdentifier;
		public boolean isLogicUsed;
		public boolean disableCache;
		public Bitmap adImage;
	}

	public static class Frame {
		public static class Bar {
			public static class Title {
				public boolean visible;
			}

			public int height;
			public Title title = new Title();
		}

		public Bar bar = new Bar();
		public String frameColor;
		/** Null when the ad never expires. */
		public Date expireDate;
	}

	public static class ViewData {
		/**
		 * NATIVE unless the reply sets another view type.
		 */
		public AFGlobal.DEFAULT_VIEW_TYPE viewType = AFGlobal.DEFAULT_VIEW_TYPE.NATIVE;
		public int autoCloseTimeoutInterval;
		public boolean isOverridingCloseMode;
		public int contentSizeTypeIndex;
		/** "action" and "close" areas, each {x, y, w, h}. */
		public Map<String, HashMap<String, Integer>> clickableArea = new HashMap<String, HashMap<String, Integer>>();
		public boolean displayCloseButton;
		public boolean canCloseWhenClickedBg;
	}

	public static class Content {
		public CONTENT_STATUS status = CONTENT_STATUS.NONE;
		public WebView webView;
		public int viewIndex;
	}

	public static class Action {
		public String type;
		public String token;
		public AFPurchase targetPurchase;
	}

	public static class Test {
		public int testGroupType;
		public String testToken;
		public Date expireDate;
	}

	public static class Reward {
		/**
		 * These defaults mean no reward until the reply fills the group.
		 */
		public REWARD_LOGIC_TYPE logicType = REWARD_LOGIC_TYPE.LOGIC_NONE;
		public REWARD_TYPE type = REWARD_TYPE.NONE;
		public String token;
		public long expireSeconds;
		public String rewardIdentifier;
		public List<AFRewardItem> items = new ArrayList<AFRewardItem>();
		public REWARD_CHECK_PHASE status = REWARD_CHECK_PHASE.INCOMPLETED;
		/** Set by AFRewardRequest from the server's answer. */
		public boolean valid;
	}

	public Impression impression = new Impression();
	public Frame frame = new Frame();
	public ViewData viewData = new ViewData();
	public Content content = new Content();
	public Action action = new Action();
	public Test test = new Test();
	public Reward reward = new Reward();

	private boolean testModeEnabled = false;

	/**
	 * INCENTIVIZED campaigns do not count; only REWARD does.
	 */
	public boolean isRewardCampaign() {
		return reward.type == REWARD_TYPE.REWARD;
	}

	/**
	 * False once the impression id was dropped (e.g. a reward already received).
	 */
	public boolean isValid() {
		// Says nothing of expiry; see isExpired.
		return impression.adImpressionId != null;
	}

	public boolean isExpired() {
		// before() is strict, so an expiry of exactly now does not yet count as expired.
		return frame.expireDate != null && frame.expireDate.before(new Date());
	}

	public boolean isTestModeEnabled() {
		return testModeEnabled;
	}

	public void setTestModeEnabled(boolean enabled) {
		this.testModeEnabled = enabled;
	}
}
