package com.ixterio.eternalhero;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

/**
 * Receives a push-opened URI and hands it to the Unity game, then closes itself without showing
 * any UI.
 */
public class VeldeTixPushProxyActivity extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        Intent intent = getIntent();
        Uri data = intent.getData();
        // A live Unity activity means the game is running, so the URI goes straight to the
        // "VeldeTixHandler" object; otherwise the game is launched with the URI as the
        // "fresca_uri" extra. An intent without a URI hands nothing on.
        if (UnityPlayer.currentActivity != null) {
            Log.d("VeldeTixUnity", "PushProxyActivity.onCreate() with currentActivity : uri = " + data);
            if (data != null) UnityPlayer.UnitySendMessage("VeldeTixHandler", "OnCustomURL", data.toString());
        } else {
            Log.d("VeldeTixUnity", "PushProxyActivity.onCreate() without currentActivity : uri = " + data);
            try {
                Intent newIntent = new Intent(this, com.ixterio.eternalhero.UnityPlayerNativeActivity.class);
                if (data != null) newIntent.putExtra("fresca_uri", data.toString());
                // CLEAR_TOP with SINGLE_TOP reuses an existing game activity instead of stacking a
                // second one.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(newIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Runs on both paths, so this proxy never stays on the back stack.
        finish();
    }
}
