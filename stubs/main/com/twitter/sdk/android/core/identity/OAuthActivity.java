package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Twitter kit's sign-in screen: the sign-in service is out of reach, so it ends at
 * once with RESULT_CANCELED. A signed-in result carries the token in "tk" and its secret in "ts".
 */
public class OAuthActivity extends Activity {
	static final String EXTRA_TOKEN = "tk";
	static final String EXTRA_SECRET = "ts";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("Twitter", "OAuthActivity: sign-in service unreachable, canceled");
		setResult(RESULT_CANCELED);
		finish();
	}
}
