package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.twitter.sdk.android.Twitter;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Stand-in for the Twitter kit's sign-in client: authorize starts the sign-in screen (OAuthActivity)
 * for a result with request code 140; onActivityResult answers the callback. Calls are logged under
 * the tag "Twitter".
 */
public class TwitterAuthClient {
	private static final String TAG = "Twitter";
	private static final int REQUEST_CODE = 140;

	private Callback<TwitterSession> callback;

	public TwitterAuthClient() {
	}

	public void authorize(Activity activity, Callback<TwitterSession> callback) {
		// A second call replaces the pending callback, which is never answered; the Twitter kit
		// fails the second call as already in progress.
		this.callback = callback;
		Log.i(TAG, "authorize");
		activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
	}

	/**
	 * Answers the pending callback from the sign-in screen's result: RESULT_OK with a token ("tk")
	 * and secret ("ts") makes the active session; anything else is a failure. Other request codes
	 * are ignored.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_CODE || callback == null)
			return;
		Callback<TwitterSession> pending = callback;
		callback = null;
		String token = data == null ? null : data.getStringExtra(OAuthActivity.EXTRA_TOKEN);
		String secret = data == null ? null : data.getStringExtra(OAuthActivity.EXTRA_SECRET);
		if (resultCode == Activity.RESULT_OK && token != null && secret != null) {
			TwitterSession session = new TwitterSession(new TwitterAuthToken(token, secret));
			Twitter.getSessionManager().setActiveSession(session);
			Log.i(TAG, "authorize succeeded token=" + token);
			pending.success(new Result<TwitterSession>(session));
		} else {
			Log.i(TAG, "authorize failed resultCode=" + resultCode);
			pending.failure(new TwitterException("Authorization failed, request was canceled."));
		}
	}
}
