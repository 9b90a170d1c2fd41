package com.veldetix.sdk.iap;

import com.veldetix.sdk.AFException;

/**
 * Told when the server rejects a logged purchase.
 */
public interface AFPurchaseExceptionListener {
	/**
	 * Also called, on the logging thread, when logPurchase rejects a purchase missing its type or
	 * item id.
	 */
	void onException(AFPurchase purchase, AFException exception);
}
