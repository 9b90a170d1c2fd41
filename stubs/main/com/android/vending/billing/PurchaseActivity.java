/** Stand-in for the Google Play billing service's purchase screen: every purchase ends unbought. */
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Started through the stand-in store's BUY_INTENT; finishes at once with RESULT_CANCELED and
 * RESPONSE_CODE 1 (user canceled).
 */
public class PurchaseActivity extends Activity {
	static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_USER_CANCELED);
		// No INAPP_PURCHASE_DATA comes back, unlike a completed purchase.
		setResult(RESULT_CANCELED, result);
		finish();
	}
}
