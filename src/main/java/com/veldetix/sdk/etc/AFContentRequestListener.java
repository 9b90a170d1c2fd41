package com.veldetix.sdk.etc;

import com.veldetix.ads.AdInfo;
import com.veldetix.sdk.request.AFRequest;

/**
 * Called by AFImpressionRequest when the content (image or WebView) of one ad has loaded or
 * failed; adInfo.content.status tells which. May be called on a worker thread.
 */
public interface AFContentRequestListener {
	/**
	 * Failures come through this same method; there is no separate error callback.
	 */
	void onLoadContent(AFRequest request, AdInfo adInfo);
}
