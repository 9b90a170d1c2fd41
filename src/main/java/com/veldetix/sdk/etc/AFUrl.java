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
		// The system property "veldetix.server" (e.g. "http://127.0.0.1:8080"), when set, replaces
		// both hosts. It is read here because a non-constant static field is still null while the
		// constants are built, so it must be set before AFUrl is first used.
		String server = System.getProperty("veldetix.server");

		// Purchase endpoints go to the IAP host and all others to the TP host; a new purchase path
		// must be added to this check or it will resolve to the TP host.
		if( _url.equals("/purchases") || _url.equals("/purchases/index")) {
			this.url = (server != null ? server : BaseIAPUrl) + _url;
		}
		else {
			this.url = (server != null ? server : BaseTPUrl) + _url;
		}
	}

	@Override
	public String toString() {
		// Returns the full URL with its host, not only the path given to the constructor.
		return this.url;
	}
}
