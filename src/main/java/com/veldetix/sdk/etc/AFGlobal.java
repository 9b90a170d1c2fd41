package com.veldetix.sdk.etc;

import com.veldetix.ads.AFUserProfile;
import com.veldetix.sdk.AFException;
import com.veldetix.sdk.AFExceptionListener;
import com.veldetix.sdk.AFLoadListener;
import com.veldetix.sdk.iap.AFPromotionListener;
import com.veldetix.sdk.iap.AFPurchaseManager;
import com.veldetix.sdk.push.AFPushManager;
import com.veldetix.sdk.request.AFRequestManager;
import com.veldetix.sdk.reward.AFRewardItemListener;
import com.veldetix.sdk.util.AFLogger;

/**
 * AFGlobal
 * VeldeTix SDK 전반에 영향을 주는 정보를 표현하는 Global class이다.
 */
public class AFGlobal {

	/** SDK 버전 출력 */
	public static final String SDK_VERSION = "2.4.9";

	/** User-Agent 출력 */
	public static final String USER_AGENT = "VeldeTix Android "+ SDK_VERSION;

	/** The name of `styleable` in R.java. */
	public static final String STYLEABLE_NAME = "veldetix";

	/** 
	 * The size index to be used for interstitial ads.
	 */
	public static final int INTERSTITIAL_IMAGE_SIZE_INDEX = 0;

	/** This value is mean that image size index is invalid. */
	public static final int INVALID_IMAGE_SIZE_INDEX = -1;

	/** Index of invalid event. */
	public static final int INVALID_EVENT_INDEX = -1;

	public static final class asset {
		public static final String bar_background_image = "fresca_top.png";
		public static final String close_button_image = "fresca_btn_close.png";
		public static final String logo_image = "fresca_logo.png";
		public static final String push_btn_default = "fresca_push_btn_d.png";
		public static final String push_btn_focused = "fresca_push_btn_f.png";
		public static final String push_btn_pressed = "fresca_push_btn_s.png";
	}

	/**
	 * Enumeration type that represents operating system.
	 */
	public enum OS_TYPE {
		INVALID, IOS, ANDROID    
	}

	/**
	 * Enumeration type that represents screen orientation.
	 */
	public enum SCREEN_ORIENTATION {
		INVALID, PORTRAIT, LANDSCAPE
	}

	/**
	 * Enumeration type that represents network status.
	 */
	public enum NETWORK_STATUS {
		NONE, WI_FI, MOBILE   
	}
	
	/**
	 * Enumeration type that represents default view type of ad.
	 */
	public enum DEFAULT_VIEW_TYPE {
		NATIVE, WEB, INVALID
	}
	
	// --------------------------------------------------------------------------------------------
	
	/** AFExceptionListener */
	private static AFExceptionListener exceptionListener = null;

	/** AFLoadListener */
	private static AFLoadListener loadListener = null;

	/** Listener when a reward item is generated. */
	private static AFRewardItemListener rewardItemListener = null;
	
	/** Listener for promotion events. */
	private static AFPromotionListener promotionListener = null;
	
	/** Listener before sending a specific ad request. */
	private static AFContentRequestListener contentRequestListener = null;
	
	/** Indicates whether the push registration information of the device has been updated. */
	private static boolean shouldUpdatePushRegistration = false;
	
	// --------------------------------------------------------------------------------------------

	/**
	 * AFExceptionListener를 등록한다.
	 * @param listener 등록할 AFExceptionListener
	 */
	public static void setExceptionListener(AFExceptionListener listener) {
		exceptionListener = listener;
	}

	/**
	 * AFException 발생했을 때 사용 해당 이벤트를 등록된 exceptionListener에게 알린다.
	 * @param exception 발생한 예외
	 */
	public static void onExceptionCaught(AFException exception) {
		// 따로 listener가 등록이 안되어 있다면 test mode일 경우에만 로그를 출력
		if (exceptionListener == null) {
			// With no listener the exception is only logged, and only in test mode; otherwise it
			// is dropped silently.
			if (AFConfig.isTestMode()) {
				AFLogger.e_ex("onException() = " + exception.getMessage());
			}
		}
		// listener가 있다면 바로 전달
		else {
			// The listener is called on the caller's thread with no guard, so an exception it
			// throws propagates to the caller.
			exceptionListener.onException(exception);
		}
	}

	/**
	 * AFLoadListener를 등록한다.
	 * @param listener 등록할 AFLoadListener
	 */
	public static void setLoadListener(AFLoadListener listener) {
		loadListener = listener;
	}

	/**
	 * 광고 로드가 시작되었을 때 호출되는 메소드.
	 */
	public static void onStartLoad() {
		if (loadListener != null) {
			loadListener.onStart();
		}
	}
	
	// --------------------------------------------------------------------------------------------

	public static AFRewardItemListener getRewardItemListener() {
		return rewardItemListener;
	}

	public static void setRewardItemListener(AFRewardItemListener rewardItemListener) {
		AFGlobal.rewardItemListener = rewardItemListener;
	}

	public static AFPromotionListener getPromotionListener() {
		return promotionListener;
	}

	public static void setPromotionListener(AFPromotionListener promotionListener) {
		AFGlobal.promotionListener = promotionListener;
	}

	public static AFContentRequestListener getContentRequestListener() {
		return contentRequestListener;
	}

	public static void setContentRequestListener(AFContentRequestListener contentRequestListener) {
		AFGlobal.contentRequestListener = contentRequestListener;
	}
	
	// --------------------------------------------------------------------------------------------
	
	/**
	 * logic 값이 바뀌는 경우 호출되며, 캐시된 광고를 logic 기준으로 정리한다.
	 */
	public static void onLogicValueChanged() {
		AFRequestManager requestManager = AFRequestManager.getInstance();
        
        // 캐시된 광고를 지운다.
        requestManager.clearCacheByLogics();

        AFLogger.d("onLogicValueChanged");
	}

	/**
	 * 디바이스 push 등록 정보가 갱신될 경우 호출된다.
	 */
	public static void onPushRegistrationChanged() {
		// The push request is sent only once a device market app id exists; otherwise the change
		// is remembered and retried when the session finishes.
		if( AFUserProfile.getInstance().getDeviceMarketAppId() != null ){
			AFLogger.d("onPushRegistrationChanged = true");
			AFPushManager.getInstance().requestRegistration();

			// Cleared so onFinishSession does not send the same registration a second time.
			shouldUpdatePushRegistration = false;
		}else{
			AFLogger.d("onPushRegistrationChanged = enqueue");
			shouldUpdatePushRegistration = true;			
		}
	}

	/**
	 * 세션 시작때 마다 호출되는 메소드
	 */
	public static void onStartSession() {
		AFLogger.d("onStartSession = cancelRegistrationRequest");

		// A new session drops any pending registration request and any deferred flag, so a change
		// queued in an earlier session is not carried over.
		AFPushManager.getInstance().cancelRegistrationRequest();
		
		AFConfig.stopCustomParameterTimer();

		shouldUpdatePushRegistration = false;
	}

	/**
	 * 세션 종료때 마다 호출되는 메소드 해당 메소드 안에서는 IAP와 PUSH 관련 등록된 정보가 있다면 해당 리퀘스트를 수행한다.
	 */
	public static void onFinishSession() {

		// push registration 정보를 등록할 속성이 있었고 그에 따른 프로파일 설정이 선행되었을 시 
		if( shouldUpdatePushRegistration &&
			AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			AFLogger.d("onFinishSession = AFPushManager.requestRegistration");

			AFPushManager.getInstance().requestRegistration();
			shouldUpdatePushRegistration = false;
		}
		// iap purchase 정보가 생성되었고 device profile이 생성된 상태일때
		else if( !AFPurchaseManager.getInstance().isEmpty() &&
				AFUserProfile.getInstance().getDeviceMarketAppId() != null) {
			AFLogger.d("onFinishSession = AFPurchaseManager.startRequest");

			// Retry state is reset before each new send so an earlier run of failures does not
			// count against this attempt.
			AFPurchaseManager.getInstance().resetRetry();
			AFPurchaseManager.getInstance().startRequest();
		}
		// 아무것도 해당이 안 될때
		else {
			AFLogger.d("onFinishSession = do nothing");

		}

		// Queued ad requests are flushed on every session finish, whichever branch ran above.
		AFRequestManager.getInstance().sendQueuedRequests();
	}
}
