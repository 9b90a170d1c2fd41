package com.veldetix.sdk.push;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

/**
 * A notification for an SDK push, made by VeldeTix.generateAFPushNotification and posted by
 * VeldeTix.showNotification.
 */
public class AFPushNotification {
	/** Extra that marks an SDK push; its value is the push id. */
	public static final String KEY_PUSH_ID = "fresca_id";
	/** Extra with the notification title; the app name is used when absent. */
	public static final String KEY_TITLE = "title";
	/** Extra with the notification text. */
	public static final String KEY_MESSAGE = "message";
	/** Extra with a custom URI to hand to the game when the notification is tapped. */
	public static final String KEY_URI = "uri";
	/** Extra of the tap intent that carries KEY_URI to the game's activity. */
	public static final String EXTRA_FRESCA_URI = "fresca_uri";
	/** Notification channel of SDK pushes (API 26+). */
	public static final String CHANNEL_ID = "veldetix_push";

	private Context context;
	private int id;
	private String title;
	private String text;
	private int iconResId;
	private long when;
	private PendingIntent contentIntent;
	/**
	 * 0 means no default sound, vibration or lights unless setDefaults is called.
	 */
	private int defaults = 0;

	public AFPushNotification(Context context, int id, String title, String text, int iconResId, long when, PendingIntent contentIntent) {
		this.context = context;
		this.id = id;
		this.title = title;
		this.text = text;
		this.iconResId = iconResId;
		this.when = when;
		this.contentIntent = contentIntent;
	}

	/**
	 * Notification.DEFAULT_* flags (sound, vibration, lights).
	 */
	public void setDefaults(int defaults) {
		this.defaults = defaults;
	}

	public Context getContext() {
		return context;
	}

	/**
	 * The notification id, taken from the push id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * The Context-only builder and setDefaults are deprecated on newer APIs.
	 */
	@SuppressWarnings("deprecation")
	public Notification build() {
		// From API 26 a notification needs a channel id; older builders take none.
		Notification.Builder builder = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				? new Notification.Builder(context, CHANNEL_ID)
				: new Notification.Builder(context);

		// Auto-cancel removes the notification once it is tapped.
		return builder
				.setSmallIcon(iconResId)
				.setContentTitle(title)
				.setContentText(text)
				.setWhen(when)
				.setAutoCancel(true)
				.setDefaults(defaults)
				.setContentIntent(contentIntent)
				.build();
	}
}
