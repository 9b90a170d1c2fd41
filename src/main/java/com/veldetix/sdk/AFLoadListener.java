package com.veldetix.sdk;

/**
 * Told when an ad load starts (AFGlobal.onStartLoad).
 */
public interface AFLoadListener {
	/**
	 * Carries no ad or result; it marks only the start of a load.
	 */
	void onStart();
}
