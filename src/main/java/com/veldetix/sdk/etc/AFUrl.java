package com.veldetix.sdk.etc;

/**
 * VeldeTix Server용 URL base Path를 정의한다.
 */
public enum AFUrl {

	BASE(""),
	REQUEST("/ad_requests"),
	IMPRESSION("/ad_impressions"),
	CACHED("/ad_requests/cached"),
	QUEUED("/ad_requests/queued"),
	CLICKED("/clicked"),
	SESSION("/app_sessions"),
	PUSH_RUN("/push_notifications"),
	PUSH_REGISTRATION("/push_notifications/register"),
	PURCHASE("/purchases"),
	PURCHASE_INDEX("/purchases/index"),
	PROFILE("/device_market_apps");

	private String url;
	private static final String BaseTPUrl = "https://tp.service.example";
	private static final String BaseIAPUrl = "https://iap.service.example";

	private AFUrl(String _url) {
		// Purchase endpoints go to the IAP host and all others to the TP host; a new purchase path
		// must be added to this check or it will resolve to the TP host.
		if( _url.equals("/purchases") || _url.equals("/purchases/index")) {
			this.url = BaseIAPUrl + _url;
		}
		else {
			this.url = BaseTPUrl + _url;
		}
	}

	@Override
	public String toString() {
		// Returns the full URL with its host, not only the path given to the constructor.
		return this.url;
	}
}
