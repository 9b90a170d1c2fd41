package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

/**
 * Stand-in for the Unity engine's proxy activity: it starts the package's launcher activity with
 * the extras of its own intent, then finishes.
 */
public class UnityPlayerProxyActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
		if (launch != null) {
			Bundle extras = getIntent().getExtras();
			if (extras != null)
				launch.putExtras(extras);
			Log.i("Unity", "UnityPlayerProxyActivity starts " + launch.getComponent());
			startActivity(launch);
		} else {
			Log.w("Unity", "UnityPlayerProxyActivity: no launcher activity in " + getPackageName());
		}
		finish();
	}
}
