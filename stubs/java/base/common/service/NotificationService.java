/*
 * Stand-in for the maker's notifying service base (base.common.service.NotificationService) as
 * SensorService uses it: a Service with a worker thread (postTask, postTaskDelayed, cancelTask),
 * main-thread posting, a LocalBroadcastManager receiver for getIntentFilter() during the
 * service's life, local broadcasts, and notifications on channels built by a NotificationBuilder.
 * An ongoing notification makes the service a foreground service.
 */
package base.common.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.utils.Bootstrap;
import lib.common.utils.HandlerFactory;

public abstract class NotificationService extends Service {
	protected final Object lock = new Object();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private Handler workerHandler;
	private volatile boolean destroyed;
	/** id of the ongoing notification the service is in the foreground with, 0 if none */
	private int foregroundId;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			onBroadcast(context, intent);
		}
	};

	/** Builds a notification on its channel; subclasses override the parts they change. */
	public static class NotificationBuilder {
		private final String channelId;
		private final String channelName;
		private final int importance;
		private final String groupId;
		private final String groupName;
		private final int smallIconRes;
		/** accent colour, 0 for the default */
		private final int color;

		public NotificationBuilder(final String channelId, final String channelName, final int importance,
			final String groupId, final String groupName, final int smallIconRes, final int color) {
			this.channelId = channelId;
			this.channelName = channelName;
			this.importance = importance;
			this.groupId = groupId;
			this.groupName = groupName;
			this.smallIconRes = smallIconRes;
			this.color = color;
		}

		public PendingIntent getContentIntent() {
			return null;
		}

		public PendingIntent getDeleteIntent() {
			return null;
		}

		public boolean isOngoing() {
			return false;
		}

		@NonNull
		protected NotificationChannel configureChannel(@NonNull final NotificationChannel channel) {
			if (groupId != null) {
				channel.setGroup(groupId);
			}
			return channel;
		}

		@NonNull
		public NotificationCompat.Builder buildNotification(@NonNull final Context context,
			final CharSequence title, final CharSequence content) {
			final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
				.setSmallIcon(smallIconRes)
				.setContentTitle(title)
				.setContentText(content)
				.setOngoing(isOngoing());
			if (color != 0) {
				builder.setColor(color);
			}
			return builder;
		}

		/** Creates the channel (and its group) if missing, then builds; the intents are asked for last. */
		Notification build(@NonNull final Context context, final CharSequence title, final CharSequence content) {
			final NotificationManager manager = context.getSystemService(NotificationManager.class);
			if (Bootstrap.supportsChannels() && (manager.getNotificationChannel(channelId) == null)) {
				if (groupId != null) {
					manager.createNotificationChannelGroup(
						new android.app.NotificationChannelGroup(groupId, groupName));
				}
				manager.createNotificationChannel(
					configureChannel(new NotificationChannel(channelId, channelName, importance)));
			}
			final NotificationCompat.Builder builder = buildNotification(context, title, content);
			builder.setContentIntent(getContentIntent());
			builder.setDeleteIntent(getDeleteIntent());
			return builder.build();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		workerHandler = HandlerFactory.createHandler(getClass().getSimpleName());
		final IntentFilter filter = getIntentFilter();
		if (filter != null) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		destroyed = true;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		workerHandler.getLooper().quitSafely();
		mainHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		return null;
	}

	protected abstract IntentFilter getIntentFilter();

	protected abstract void onBroadcast(final Context context, final Intent intent);

	/** The intent a tap on the notifications opens; null for none. */
	protected PendingIntent createContentIntent() {
		return null;
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** Runs the task on the worker thread; false once the service is destroyed. */
	protected boolean postTask(final Runnable task) {
		return postTaskDelayed(task, 0);
	}

	protected boolean postTaskDelayed(final Runnable task, final long delayMs) {
		return !destroyed && workerHandler.postDelayed(task, delayMs);
	}

	protected void cancelTask(final Runnable task) {
		workerHandler.removeCallbacks(task);
	}

	/** Runs the task on the main thread, at once if called there. */
	protected void runOnMain(final Runnable task) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			task.run();
		} else {
			mainHandler.post(task);
		}
	}

	protected void postMainTask(final Runnable task, final long delayMs) {
		mainHandler.postDelayed(task, delayMs);
	}

	/** Sends the intent to this app's local receivers. */
	protected void broadcast(final Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Shows the notification on the main thread, through runOnMain like the work the service hands
	 * there, so both keep the order it asked for them in; an ongoing one puts the service in the
	 * foreground.
	 */
	protected void showNotification(final int id, final String title, final String content,
		@NonNull final NotificationBuilder builder) {
		final Notification notification = builder.build(this, title, content);
		runOnMain(() -> {
			synchronized (lock) {
				if (builder.isOngoing()) {
					foregroundId = id;
					startForeground(id, notification);
					return;
				}
			}
			getSystemService(NotificationManager.class).notify(id, notification);
		});
	}

	/** Cancels on the main thread, in order with the notifications shown. */
	protected void cancelNotification(final int id) {
		runOnMain(() -> {
			synchronized (lock) {
				if ((id == foregroundId) && (id != 0)) {
					foregroundId = 0;
					stopForeground(STOP_FOREGROUND_REMOVE);
				}
			}
			getSystemService(NotificationManager.class).cancel(id);
		});
	}
}
