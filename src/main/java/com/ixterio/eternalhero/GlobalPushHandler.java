/*
 * Turns an incoming push bundle into a status-bar notification. onReceive stores the context in a
 * field and wraps a non-empty bundle in an intent for UnityPlayerNativeActivity. Bundles that
 * VeldeTix recognises are built and shown by its SDK. The rest go to sendNotification with their
 * "message" and "title" strings. sendNotification may then start a thread whose only job is to
 * signal handler, which shows the stored text as a toast.
 */
package com.ixterio.eternalhero;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.veldetix.sdk.VeldeTix;
import com.veldetix.sdk.push.AFPushNotification;
import com.veldetix.unity.VeldeTixPlugin;
import com.microsoft.windowsazure.notifications.NotificationsHandler;
import com.unity3d.player.UnityPlayer;

import java.util.List;

/**
 * Handles incoming push messages: VeldeTix pushes go through the VeldeTix SDK, and all others
 * become a plain notification plus an optional toast.
 */
public class GlobalPushHandler extends NotificationsHandler {
	NotificationCompat.Builder builder;

	private NotificationManager mNotificationManager;
	public static final int NOTIFICATION_ID = 1;
	Context ctx;

	String strMessage = "";

	@Override
	public void onReceive(Context context, Bundle bundle) {
		ctx = context;

		// An empty bundle is dropped here, with no notification and no toast.
		if (!bundle.isEmpty()) {
			Intent i = new Intent(ctx, UnityPlayerNativeActivity.class);
			i.putExtras(bundle);
			if (VeldeTix.isFrescaNotification(i)) {
				Log.v("gcm", "VeldeTix.isFrescaNotification");
				
				String appName = VeldeTixPlugin.getAppName(context);
				long when = System.currentTimeMillis();
				
				// Tapping opens the class of whichever Unity activity is live, or the Unity proxy
				// activity when none is.
				Class<?> notifyActivity = UnityPlayer.currentActivity != null ? UnityPlayer.currentActivity.getClass() : com.unity3d.player.UnityPlayerProxyActivity.class;
				AFPushNotification pushNotification = VeldeTix.generateAFPushNotification(context, i, notifyActivity, appName, R.drawable.ic_stat_notify_msg, when);
				pushNotification.setDefaults(Notification.DEFAULT_ALL);
				VeldeTix.showNotification(pushNotification);
			} else {
				String message = bundle.getString("message");
				String title = bundle.getString("title");
	
				// getString gives null for a missing key, and a null is passed on unchanged.
				sendNotification(message, title);
			}
		}
	}
	
	
	private void sendNotification(String msg, String title) {
		mNotificationManager = (NotificationManager) ctx
				.getSystemService(Context.NOTIFICATION_SERVICE);

		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
				new Intent(ctx, UnityPlayerNativeActivity.class), 0);

		Uri soundUri = RingtoneManager
				.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		// Kept in a field because handler reads it later, when it shows the toast.
		strMessage = msg;
		// The vibration pattern {0, 500} means no delay, then 500 ms of vibration.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				ctx).setSmallIcon(R.drawable.ic_stat_notify_msg)
				.setContentTitle(title).setContentText(strMessage).setAutoCancel(true)
				.setVibrate(new long[] { 0, 500 }).setSound(soundUri);

		mBuilder.setContentIntent(contentIntent);

		// The id is fixed, so a new notification replaces one still showing instead of stacking
		// beside it.
		mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());

		ActivityManager mActivityManager = (ActivityManager) ctx
				.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first task is read; the toast shows only when its top activity is outside this
		// app's package, or when the app has no task at all.
		List<ActivityManager.RunningTaskInfo> tasks = mActivityManager.getRunningTasks(10);
		ComponentName topActivity = tasks.isEmpty() ? null : tasks.get(0).topActivity;

		if (topActivity == null || !topActivity.getClassName().contains(
				"com.ixterio.eternalhero")) {
			GCM_Toast();
		}

	}

	/**
	 * A Handler built without a Looper attaches to the Looper of the thread that creates this
	 * object, so handleMessage runs there and not on the worker thread.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Toast.makeText(ctx, strMessage, Toast.LENGTH_LONG).show();
		}
	};

	private void GCM_Toast() {

		// The worker thread only sends an empty message, and the toast itself is shown through
		// handler.
		new Thread(new Runnable() {
			public void run() {
				handler.sendEmptyMessage(0);
			}
		}).start();

	}
}
