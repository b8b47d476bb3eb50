/*
 * Wraps a Context to build and post notifications on two channels, which are created on each
 * construction on Android O and later: one with default importance and one with high importance.
 * Each builder method falls back to the app name for an empty title, sets the same small icon,
 * sound and big-text style, and returns the builder so the caller can build it and pass the result
 * to notify. The secondary builder downloads its large icon on the calling thread through
 * getBitmapFromURL.
 */
package com.priribex.mytelanganastore.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.priribex.mytelanganastore.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class NotificationHelper extends ContextWrapper {

	/**
	 * Channel ids are used both to create the channels and to pick one in each builder; on O and
	 * later a notification shows only if its id matches a created channel.
	 */
	public static final String PRIMARY_CHANNEL_ID = "default";

	public static final String SECONDARY_CHANNEL_ID = "second";

	private NotificationManager manager;

	public NotificationHelper(Context base) {
		super(base);

		// Create the notification channels
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Creating a channel whose id already exists does not make a duplicate; the system
			// keeps the existing channel and updates its name and description.
			NotificationChannel defaultChannel = new NotificationChannel(
					PRIMARY_CHANNEL_ID, getString(R.string.default_notification_channel_id),
					NotificationManager.IMPORTANCE_DEFAULT);

			defaultChannel.setDescription(getString(R.string.default_notification_description));
			defaultChannel.setLightColor(Color.GREEN);
			defaultChannel.enableLights(true);
			defaultChannel.enableVibration(true);
			// Private shows only a redacted form on a secure lock screen; the second channel below
			// is public.
			defaultChannel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			getManager().createNotificationChannel(defaultChannel);

			NotificationChannel secondChannel = new NotificationChannel(
					SECONDARY_CHANNEL_ID, getString(R.string.secondary_notification_channel_id),
					NotificationManager.IMPORTANCE_HIGH);

			secondChannel.setDescription(getString(R.string.secondary_notification_description));
			secondChannel.setLightColor(Color.BLUE);
			secondChannel.enableLights(true);
			secondChannel.enableVibration(true);
			secondChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
			getManager().createNotificationChannel(secondChannel);
		}
	}

	public NotificationCompat.Builder getNotificationDefault(String title, String
			message) {

		// A null or empty title becomes the app name; for example, (null, "Hi") gives a
		// notification titled with the app name.
		if (title == null || title.isEmpty()) {
			title = getString(R.string.app_name);
		}

		return new NotificationCompat.Builder(getApplicationContext(),
				PRIMARY_CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(getSmallIcon())
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	}

	public NotificationCompat.Builder getNotificationSecondary(String title, String

			message, String image) {

		if (title == null || title.isEmpty()) {
			title = getString(R.string.app_name);
		}

		// setLargeIcon receives null when the download fails, leaving the notification without a
		// large icon.
		return new NotificationCompat.Builder(getApplicationContext(),
				SECONDARY_CHANNEL_ID)
				.setContentTitle(title)
				.setContentText(message)
				.setSmallIcon(getSmallIcon())
				.setAutoCancel(true)
				.setWhen(System.currentTimeMillis())
				.setLargeIcon(getBitmapFromURL(image))
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
	}

	public void notify(int id, Notification notification) {
		getManager().notify(id, notification);
	}

	/**
	 * Fetched lazily and cached, so the constructor and notify share one manager.
	 */
	private NotificationManager getManager() {
		if (manager == null) {
			manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		}
		return manager;
	}

	/**
	 * Blocks until the image is read. Any IOException, including a malformed link or an HTTP error
	 * status, is logged and returns null; decodeStream also returns null for data it cannot
	 * decode.
	 */
	public Bitmap getBitmapFromURL(String link) {
		try {
			URL url = new URL(link);
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			connection.setDoInput(true);
			connection.connect();

			// The stream closes first and then finally disconnects, both on return and on an
			// exception.
			try (InputStream input = connection.getInputStream()) {
				return BitmapFactory.decodeStream(input);
			} finally {
				connection.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private int getSmallIcon() {
		return R.drawable.ic_stat_notification;
	}
}
