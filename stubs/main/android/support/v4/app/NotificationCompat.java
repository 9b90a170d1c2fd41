/*
 * Unlike the support library, whose Builder(Context) sets no channel, this stub creates a
 * "default" channel on API 26 and later, and it logs title and text on each build.
 */
package android.support.v4.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

/**
 * Stand-in for the Android support library's NotificationCompat: its Builder wraps
 * android.app.Notification.Builder. On API 26 and later notifications go to one channel, "default",
 * made by the Builder.
 */
public class NotificationCompat {
	public static class Builder {
		private static final String CHANNEL_ID = "default";

		private final Notification.Builder builder;
		private CharSequence title;
		private CharSequence text;

		public Builder(Context context) {
			if (Build.VERSION.SDK_INT >= 26) {
				NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				manager.createNotificationChannel(
						new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
				builder = new Notification.Builder(context, CHANNEL_ID);
			} else {
				builder = new Notification.Builder(context);
			}
		}

		public Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public Builder setContentTitle(CharSequence title) {
			this.title = title;
			builder.setContentTitle(title);
			return this;
		}

		public Builder setContentText(CharSequence text) {
			this.text = text;
			builder.setContentText(text);
			return this;
		}

		public Builder setAutoCancel(boolean autoCancel) {
			builder.setAutoCancel(autoCancel);
			return this;
		}

		public Builder setVibrate(long[] pattern) {
			builder.setVibrate(pattern);
			return this;
		}

		public Builder setSound(Uri sound) {
			builder.setSound(sound);
			return this;
		}

		public Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public Notification build() {
			Log.i("NotificationCompat", "build title=" + title + " text=" + text);
			return builder.build();
		}
	}
}
