package com.ixterio.eternalhero;

/**
 * Outcome of an in-app billing operation: a billing response code (0 = success, negative codes
 * are IabHelper's own errors) and a message for the user or the log.
 */
public class IabResult {
	/**
	 * 0 is success; other codes are the service's (positive) or IabHelper's own (negative).
	 */
	int mResponse;
	String mMessage;

	public IabResult(int response, String message) {
		mResponse = response;
		mMessage = message;
	}

	public boolean isSuccess() {
		return mResponse == IabHelper.BILLING_RESPONSE_RESULT_OK;
	}

	public boolean isFailure() {
		return !isSuccess();
	}
}
