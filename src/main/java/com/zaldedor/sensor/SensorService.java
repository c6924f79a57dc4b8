/*
 * Runs the app's sensors as an Android service and shares their events. onCreate adds the built-in
 * sensors. USB cameras arrive through uvcMonitor's listener and are added by delayed AddSensorTask
 * runs. A StatusMonitor listener posts startTask or stopTask. startTask creates the ZmqContext and
 * binds the zyre and time-sync services. stopTask tears that down again. Each sensor event comes
 * in through SensorCallback and is reposted with postTask to a handler. That handler fans the
 * event out to registered ISensorCallback listeners, broadcasts a device-status intent and
 * re-checks the free-space monitor. Recording start and stop, the per-recording info.csv and the
 * notifications build on the sensors, controllers and publishers maps, guarded by lock, bindLock
 * and the zmqContextHolder read/write lock.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import base.common.monitor.StatusMonitor;
import base.common.service.NotificationService;
import lib.common.utils.Bootstrap;
import lib.common.utils.Clock;
import lib.common.utils.UriUtils;
import lib.common.utils.LockedHolder;
import lib.common.utils.StorageInfo;
import androidx.documentfile.provider.DocumentFile;

import com.zaldedor.common.ITimeSync;
import com.zaldedor.common.ITimeSyncCallback;
import com.zaldedor.common.IZyre;
import com.zaldedor.common.IZyreCallback;
import com.zaldedor.common.R;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.exceptions.ZmqException;
import com.zaldedor.publishing.IPublishController;
import com.zaldedor.publishing.ZmqPublishController;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.ErrorConst;
import com.zaldedor.pupilmobile.PupilMobileConst;
import com.zaldedor.zmq.Zmq;
import com.zaldedor.zmq.ZmqContext;
import com.zaldedor.zmq.ZmqError;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.c_2;
import com.serenegiant.usb.e;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Abstract base that owns every sensor, controller and bound-service reference for one service
 * instance. Its methods hand most work to postTask or postTaskDelayed rather than doing it on the
 * calling thread.
 */
public abstract class SensorService extends NotificationService {
	private static final String TAG = SensorService.class.getSimpleName();

	/** notification id for this service */
	private static final int serviceChannelNameRes = R.string.service_channel_service;
	/**
	 * The error resource id is also the notification id of the first-time error notification. Each
	 * later error gets a random id in showErrorNotification.
	 */
	private static final int errorChannelNameRes = R.string.service_channel_error;
	/**
	 * Besides naming the channel, this id is the notification id that showCaptureNotification
	 * posts under. cancelNotification and clearCaptureNotificationTask remove it by the same id.
	 */
	private static final int captureChannelNameRes = R.string.service_channel_capture;

	/**
	 * The three channel names are resolved from the resource ids in onCreate. They stay null until
	 * then and are reused both as channel names and as notification titles.
	 */
	private String serviceChannelName;
	private String captureChannelName;
	private String errorChannelName;
	/**
	 * Uses the usual Android vibration pattern layout of alternating off/on durations in
	 * milliseconds: wait 0, vibrate 250, pause 100, vibrate 250. It is chosen when a capture
	 * starts (everyTime true).
	 */
	private static final long[] captureVibrationPattern = { 0, 250, 100, 250 };
	/**
	 * Wait 0 ms, then vibrate 500 ms. It is used for the capture-stopped notification (everyTime
	 * false).
	 */
	private static final long[] shortVibrationPattern = { 0, 500 };
	/**
	 * Guarded by lock. It turns true in onSensorStarted when the first sensor starts recording. It
	 * turns false in onSensorStopped once no sensor records.
	 */
	private boolean capturing;
	/**
	 * When true, the next error notification uses the fixed id and setOnlyAlertOnce. The builder
	 * clears it, and the delete receiver and onCreate set it again.
	 */
	private boolean errorFirstTime = true;

	/**
	 * Template only. broadcastDeviceStatus copies it for every broadcast, so this instance itself
	 * never carries extras.
	 */
	private final Intent deviceChangedIntent = new Intent("app_action_device_changed");

	/**
	 * One entry per sensor id in recordingTimes. cnt counts that sensor's recording starts minus
	 * stops. When the count reaches zero, or no sensor records any more, the entry is dropped and
	 * info.csv is written with the first start times kept here.
	 */
	private static final class RecordingTime {
		/** id for the recording */
		private final long recordingId;
		/** start time of the first sensor data in milli seconds */
		private final long firstStartTimeMs;
		/** synced time of the first sensor data in nano seconds */
		private final long firstStartTimeSyncedNs;
		/** the number of the sensors for which data should be written */
		private int cnt;

		private RecordingTime(final long recordingId, final long firstStartTimeMs,
			final long firstStartTimeSyncedNs) {

			this.recordingId = recordingId;
			this.firstStartTimeMs = firstStartTimeMs;
			this.firstStartTimeSyncedNs = firstStartTimeSyncedNs;
			// Constructed only on the first start for a sensor id, so that start already counts as
			// one.
			this.cnt = 1;
		}

		@NonNull
		@Override
		public String toString() {
			return "RecordingTime{" +
				"id=" + recordingId +
				", mFirstStartTimeMs=" + firstStartTimeMs +
				", mFirstStartTimeSyncedNs=" + firstStartTimeSyncedNs +
				", cnt=" + cnt +
				'}';
		}
	}

	/**
	 * Returned by onBind so that bound clients can reach this instance through
	 * LocalBinder.getService().
	 */
	private final IBinder binder = new LocalBinder();

	private final SensorManager sensors = new SensorManager();
	/**
	 * Maps sensor name to its publish controller. Every entry is also stored under the same name
	 * in controllers, and releasePublisher removes it from both.
	 */
	private final PublisherManager publishers = new PublisherManager();

	/**
	 * CopyOnWriteArraySet lets each fan-out loop remove a throwing callback while it is still
	 * iterating, without a ConcurrentModificationException. Later events then skip that callback.
	 */
	private final Set<ISensorCallback> callbacks = new CopyOnWriteArraySet<>();
	/**
	 * Keyed by the value e.a(device, true) returns for a USB device, and guarded by synchronizing
	 * on the array itself. It holds at most one AddSensorTask per key; a repeated event for the
	 * same key reuses the pending task.
	 */
	@NonNull
	private final SparseArray<AddSensorTask> pendingTasks = new SparseArray<>();
	/**
	 * Holds the command controller and every publish controller by name. releaseControllers
	 * empties it on stop and on destroy.
	 */
	private final ControllerManager controllers = new ControllerManager();

	/**
	 * Empty while sensing is stopped. initZmqContext fills it under the write lock and shutdownZmq
	 * removes it. Controller lookups take the read lock, so they see either no context or a
	 * complete one.
	 */
	private final LockedHolder<ZmqContext> zmqContextHolder = new LockedHolder<>();

	// ########################################################################################
	private final BroadcastReceiver notificationDeleteReceiver = new BroadcastReceiver() {
		// Receives the delete intent of error notifications. Only a notification built while
		// errorFirstTime was true carries a true extra, so dismissing it re-arms first-time
		// handling for the next error.
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent != null ? intent.getAction() : null;
			// A null intent gives a null action, and TextUtils.isEmpty treats null as empty, so
			// such broadcasts are ignored.
			if (!TextUtils.isEmpty(action)) {
				switch (action) {
				case "ACTION_DELETE_NOTIFICATION":
					if (intent.getBooleanExtra("EXTRA_NOTIFICATION_ERROR_FIRST_TIME", false)) {
						errorFirstTime = true;
					}
					break;
				}
			}
		}
	};

	// ########################################################################################
	private StatusMonitor deviceMonitor;

	/**
	 * Neither branch does work on the monitor's thread; each only posts startTask or stopTask.
	 */
	private final StatusMonitor.StatusListener statusListener = new StatusMonitor.StatusListener() {
		@Override
		public void onStatusChanged(final int oldStatus, final int newStatus,
									final int whatChanged) {
			// A new status with bit value 2 (network available) schedules a start. Any other
			// change schedules a stop.
			if ((newStatus & 2) != 0) {
				scheduleStart();
			} else {
				scheduleStop();
			}
		}
	};

	private final Runnable startTask = new Runnable() {
		@Override
		public void run() {
			// serviceRunning makes repeated start posts harmless. Once running, the pending
			// startCheckTask is cancelled because no recheck is needed.
			if (!serviceRunning) {
				serviceRunning = true;
				cancelTask(startCheckTask);
				// Creates the ZmqContext if absent and binds zyre and time sync. Sensors are
				// announced later, when both service connections have arrived.
				initZmqContext();
				showServiceNotification(R.string.notify_service_running);
			}
		}
	};

	/** shut down zmq & stop all bundled sensors */
	private final Runnable stopTask = new Runnable() {
		// shutDownSensing checks serviceRunning first, so a stop posted while already stopped does
		// nothing.
		@Override
		public void run() {
			shutDownSensing();
		}
	};

	/**
	 * Volatile because startTask and shutDownSensing write it, while freeSpaceMonitor and
	 * onDestroy read or write it, possibly from other threads.
	 */
	private volatile boolean serviceRunning;

	// ########################################################################################
	private final ISensorCallback sensorCallback = new SensorCallback();

	/**
	 * Each sensor event is reposted with postTask to a SensorService handler whose name may differ
	 * from the event's. Case by case, that handler then calls the same-named method on every
	 * registered callback, so listeners receive the event under its original name.
	 */
	private class SensorCallback implements ISensorCallback {
		@Override
		public void onFrameDropped(final int sensor_id, @NonNull final ISensor sensor,
								   final long startTimeMs) {

			// Handled by onSensorStarted(int, ...), which counts the recording, opens or
			// increments the RecordingTime and may start the capture notification.
			postTask(() -> SensorService.this.onSensorStarted(sensor_id, sensor, startTimeMs));
		}

		@Override
		public void onDataWritten(final int sensorId, @NonNull final ISensor sensor,
								  final DocumentFile recording,
								  final long firstStartTimeMs, final long firstStartTimeSyncedNs,
								  final long stopTimeSyncedNs) {

			// Carries the recording folder and timing values. The handler writes info.csv when the
			// sensor's start count drops to zero.
			postTask(() -> SensorService.this.onSensorStopped(sensorId, sensor, recording,
				firstStartTimeMs, firstStartTimeSyncedNs, stopTimeSyncedNs));
		}

		@Override
		public void onSensorAttached(final IBaseSensor sensor) {
			// onSensorFinished also shouts the sensor's state JSON to zyre through
			// broadcastDetachMessage.
			postTask(() -> SensorService.this.onSensorFinished(sensor));
		}

		@Override
		public void onSensorStatus(final IBaseSensor sensor,
								   final int status, final int arg2, final int arg3) {
			// The handler also shouts the sensor's info JSON to zyre through
			// broadcastAttachMessage.
			postTask(() -> SensorService.this.onSensorStatus(sensor, status, arg2, arg3));
		}

		@Override
		public void onSensorStarted(@NonNull final ISensor sensor) {
			postTask(() -> SensorService.this.onSensorStarted(sensor));
		}

		@Override
		public boolean onSensorError(final IBaseSensor sensor, final Throwable error) {
			postTask(() -> SensorService.this.onSensorError(sensor, error));
			// Returns false at once; the error itself is handled later on the posted task.
			return false;
		}

		@Override
		public void onSensorStopped(@NonNull final ISensor sensor) {
			// Reaches listeners as onSensorStopped through onSensorActivated, which broadcasts
			// action 1110.
			postTask(() -> SensorService.this.onSensorActivated(sensor));
		}

		@Override
		public void onSensorPaused(@NonNull final ISensor sensor) {
			// Reaches listeners as onSensorPaused through onSensorMeasured, with action 1410.
			postTask(() -> SensorService.this.onSensorMeasured(sensor));
		}

		@Override
		public void onSensorResumed(@NonNull final ISensor sensor) {
			// Reaches listeners as onSensorResumed through onSensorAttached, with action 1400.
			postTask(() -> SensorService.this.onSensorAttached(sensor));
		}

		@Override
		public void onRecordingStarted(final ISensor sensor) {
			// Handled by onSensorUpdated, which broadcasts action 1300.
			postTask(() -> SensorService.this.onSensorUpdated(sensor));
		}

		@Override
		public void onRecordingStopped(final ISensor sensor) {
			// Handled by onSensorDeactivated, which broadcasts action 1310.
			postTask(() -> SensorService.this.onSensorDeactivated(sensor));
		}

		@Override
		public void onStreamingStarted(final ISensor sensor) {
			// Handled by onSensorReady, which broadcasts action 1000.
			postTask(() -> SensorService.this.onSensorReady(sensor));
		}
		@Override
		public void onStreamingStopped(final ISensor sensor) {
			// Handled by onSensorRemoved, which broadcasts action 1500.
			postTask(() -> SensorService.this.onSensorRemoved(sensor));
		}

		@Override
		public void onSensorReleased(final ISensor sensor) {
			// Handled by onSensorWarning, which broadcasts action 1510.
			postTask(() -> SensorService.this.onSensorWarning(sensor));
		}

		@Override
		public void onSensorFailed(final ISensor sensor) {
			// Handled by onSensorSuspended, which broadcasts action 1010.
			postTask(() -> SensorService.this.onSensorSuspended(sensor));
		}
	}

	// ########################################################################################
	/** recording time information for current recording */
	@SuppressLint("UseSparseArrays")
	private final SparseArray<RecordingTime> recordingTimes = new SparseArray<>();
	/** runnable to clear the CAPTURE notification */
	private final Runnable clearCaptureNotificationTask = new Runnable() {
		@Override
		public void run() {
			// capturing is checked again under lock when the delay ends. If a new capture began
			// within the 3 s since the stop, its fresh capture notification is left in place.
			synchronized (lock) {
				if (!capturing) {
					cancelNotification(captureChannelNameRes); //clear the CAPTURING notification
				}
			}
		}
	};
	// ########################################################################################
	// UVC devices handling
	/** if non-null, this service optionally try to support USB camera connected via USB OTG */
	private c_2 uvcMonitor;
	/**
	 * Listener for uvcMonitor. Its e(...) schedules a delayed add, the other methods drop pending
	 * adds and pause sensors, and b(...) does nothing.
	 */
	private final c_2.h uvcListener = new c_2.h() {
		@Override
		public void e(@NonNull final UsbDevice device) {
			// A device that already has a sensor under its key is not added again.
			final UVCSensor found = getUvcSensor(device);
			/*ignore, if already managed device*/
			if (found != null) {
				return;
			}
			// Becomes 0 when a task for this key is already pending. That task is reused with the
			// newer UsbDevice, so one sensor is created however many events arrive.
			int newDevice = 1;
			final int key = e.a(device, true);
			final AddSensorTask task;
			synchronized (pendingTasks) {
				AddSensorTask t = pendingTasks.get(key);
				if (t == null) {
					t = new AddSensorTask(key);
					pendingTasks.append(key, t);
				} else {
					newDevice = 0;
				}
				task = t;
				task.setDevice(device);
			}
			// Delay is 100 ms for a first event or 1000 ms for a repeat, plus 1000 ms when the
			// previous event came less than 1 s ago. Example: a first event 5 s after the last
			// gives 100 ms. A repeat 300 ms later gives 1000 + 1000 = 2000 ms.
			final long currentTimeMs = System.currentTimeMillis();
			final long dt = currentTimeMs - lastDeviceAttachMs;
			lastDeviceAttachMs = currentTimeMs;
			try {
				// A reused task may be posted again. When it runs, run() removes its key and calls
				// cancelTask on itself for any copy still queued.
				postTaskDelayed(task, (newDevice != 0 ? 100 : 1000) + (dt < 1000 ? 1000 : 0));
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}

		@Override
		public void c(@NonNull final UsbDevice device) {
			// Drops any pending add for the device, then removes its sensor. removeSensor ignores
			// the null returned when none exists.
			removeUsbTask(device);
			removeUvcSensor(device);
		}

		@Override
		public void d(final UsbDevice device) {
			// Only a non-null device is used to look up and drop a pending add.
			if (device != null) {
				removeUsbTask(device);
			}
		}

		@Override
		public void a(final UsbDevice device) {
			// Cancels a pending add, then pauses an existing sensor on a posted task. Devices
			// without a sensor are left alone.
			removeUsbTask(device);
			postTask(() -> {
				final UVCSensor sensor = getUvcSensor(device);
				if (sensor != null) {
					sensor.pause();
				}
			});
		}

		@Override
		public void a(final UsbDevice device, final c_2.i status) {
			// Pauses the device's sensor but leaves any pending add task queued.
			postTask(() -> {
				final UVCSensor sensor = getUvcSensor(device);
				if (sensor != null) {
					sensor.pause();
				}
			});
		}

		@Override
		public void b(final UsbDevice device) {
			// nop
		}
	};

	/** last time when new device attach event came */
	private long lastDeviceAttachMs;

	// ########################################################################################
	// Virtual sensor for android specific sensors handling
	// ########################################################################################
	private final AppSensor.AppSensorListener appSensorListener = new AppSensor.AppSensorListener() {
		// Bridges the app-level virtual sensor to this service. Recording start and stop go
		// straight to startRecording and stopRecording on the caller's thread.
		@Override
		public String beginRecording(final String configurations) throws RecordingException {
			return SensorService.this.startRecording(configurations);
		}

		@Override
		public boolean isReady() {
			// Reports true while any sensor records.
			return sensors.isAnyRecording();
		}

		@Override
		public void endRecording() {
			SensorService.this.stopRecording();
		}

		@Override
		public boolean isActive() {
			// True only while lowStorage holds and some sensor is capturing.
			return SensorService.this.lowStorage && sensors.isAnyCapturing();
		}
	};
	// ########################################################################################

	// ########################################################################################
	// for freespace handling
	// ########################################################################################
	private volatile boolean lowStorage = false;
	/**
	 * -1 marks the monitor as idle or not yet measured. Every real ratio lies in 0..1 and differs
	 * from -1 by more than the threshold, so the first run always reports a change, and
	 * updateFreeSpaceMonitor posts the monitor only while the value is negative.
	 */
	private volatile float freeSpaceRate = -1;

	/**
	 * Self-rescheduling check of storage and of the zmq signal state. Started by addCallback,
	 * startRecording, resetSensors and updateFreeSpaceMonitor, and cancelled in onDestroy or when
	 * nothing needs it.
	 */
	private final Runnable freeSpaceMonitor = new Runnable() {
		@Override
		public void run() {
			StorageInfo info = null;
			try {
				info = RecordingHelper.getCurrentStorageInfo(SensorService.this);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			// Missing storage info or zero total bytes gives 0. Example: 2 GB free of 8 GB gives
			// 0.25.
			final float currentFreeSpaceRate = info != null && (info.totalBytes > 0)
				? (float) info.freeBytes / info.totalBytes : 0;
			// Changes smaller than 0.0001 are ignored. A move from 0.2500 to 0.25005 is not
			// reported; one to 0.2502 is.
			if (Math.abs(freeSpaceRate - currentFreeSpaceRate) > 1e-4f) {
				freeSpaceRate = currentFreeSpaceRate;
				onFreeSpaceChanged(freeSpaceRate, info);
			}

			// zmq signal
			if (serviceRunning) {
				// A non-zero value stops sensing, schedules a start recheck in 3 s and reports a
				// ZmqException. This happens only while serviceRunning; afterwards the flag is
				// false, so the same signal is not acted on again until a restart.
				final int signal = Zmq.lastSignal();
				if (signal != 0) {
					scheduleStop();
					if (!isDestroyed()) {
						try {
							// check again later whether the service should be started
							postTaskDelayed(startCheckTask, 3000);
						} catch (final Exception e) {
							// ignore
						}
					}
					onSensorError(null,
						new ZmqException("zmq throws unexpected signal " + signal));
				}
			}
			// repeat
			if (!isDestroyed()) {
				try {
					// The task reposts itself as the only pending copy: every 2 s while anything is
					// recording, otherwise every 30 s. It stops repeating once the service is destroyed.
					cancelTask(this);
					postTaskDelayed(this, hasActiveSensors() ? 2000 : 30000);
				} catch (final Exception e) {
					// ignore
				}
			}
		}
	};

	/**
	 * Posted 3 s after a zmq signal or a dead binding. It restarts sensing only when StatusMonitor
	 * still reports running; otherwise it waits for the next status change.
	 */
	private final Runnable startCheckTask = new Runnable() {
		@Override
		public void run() {
			if (StatusMonitor.isRunning()) {
				scheduleStart();
			}
		}
	};
	// ########################################################################################
	// zyre handling
	// ########################################################################################
	/** special lock for zmq related connectivity */
	private final Object bindLock = new Object();

	/**
	 * Guarded by bindLock like zyreService. Set in onServiceConnected and cleared only by
	 * unbindTimeSyncService.
	 */
	private ITimeSync timeSyncService;

	private IZyre zyreService;
	/**
	 * Whichever of the two connections completes second sees both proxies set and posts
	 * announceSensors. The first to connect announces nothing.
	 */
	private final ServiceConnection zyreConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			synchronized (bindLock) {
				zyreService = IZyre.Stub.asInterface(service);
				try {
					zyreService.addCallback(zyreCallback);
					if ((zyreService != null) && (timeSyncService != null)) {
						postTask(() -> {
							announceSensors();
						});
					}
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				}
			}
		}
		// Left empty, so the fields keep the old proxies after a disconnect. Only unbinding clears
		// them.
		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
		// A dead binding stops sensing on a posted task and schedules a start recheck, which binds
		// again through initZmqContext.
		@Override
		public void onBindingDied(final ComponentName name) {
			postTask(() -> {
				SensorService.this.scheduleStop();
			});
			postTaskDelayed(startCheckTask, 3000);
		}
	};
	// ########################################################################################
	private final ServiceConnection timeSyncConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName className, final IBinder service) {
			synchronized (bindLock) {
				timeSyncService = ITimeSync.Stub.asInterface(service);
				try {
					// The callback is registered before the announce check, so time-sync updates
					// can arrive before sensors are announced.
					timeSyncService.registerCallback(timeSyncCallback);
					if ((zyreService != null) && (timeSyncService != null)) {
						postTask(() -> {
							announceSensors();
						});
					}
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				}
			}
		}
		@Override
		public void onServiceDisconnected(final ComponentName className) {
		}
		// Same recovery as the zyre connection: stop now, recheck start after 3 s.
		@Override
		public void onBindingDied(final ComponentName name) {
			postTask(() -> {
				SensorService.this.scheduleStop();
			});
			postTaskDelayed(startCheckTask, 3000);
		}
	};

	// ########################################################################################
	private final IZyreCallback.Stub zyreCallback = new IZyreCallback.Stub() {
		@Override
		public void onPeerEnter(final String uuid, final String name, final String headers) {
		}
		@Override
		public void onPeerJoin(final String groupName, final String name) {
		}
		@Override
		public void onPeerLeave(final String groupName, final String name) {
		}
		@Override
		public void onPeerEvent(final String name, final String address) {
		}
		@Override
		public void onPeerExit(final String name, final String address) {
		}
		@Override
		public void onStatus(final int status) {
			// Status 0 stops publishing and stops all sensors directly on the calling binder
			// thread, not on a posted task.
			if (status == 0) {
				stopSensors();
				sensors.stopAll();
			}
		}
		@Override
		public void onError(final ZmqError error) {
			// Runs on the binder thread, with no sensor, so onSensorError skips the device-status
			// broadcast.
			SensorService.this.onSensorError(null, error.getThrowable());
		}
		@Override
		public void onShout(final String group, final String message, final String payload) {
		}
		@Override
		public void onWhisper(final String peer, final String message, final String payload) {
			// Only whispers from the peer named "pupil-mobile-v3" are answered. The received
			// message becomes the first argument of each reply whisper in sendSensorInfo.
			postTask(() -> {
				if ("pupil-mobile-v3".equals(peer)) {
					SensorService.this.sendSensorInfo(message);
				}
			});
		}
	};

	// ########################################################################################

	private final ITimeSyncCallback.Stub timeSyncCallback = new ITimeSyncCallback.Stub() {
		@Override
		public void onTimeSync(final double offset_secs, final double jitter_secs) {
			// Called on a binder thread. setTimeSync stores and persists the values and posts the
			// update to the sensors.
			setTimeSync(offset_secs, jitter_secs);
		}
	};

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		super.onStartCommand(intent, flags, startId);
		// START_STICKY asks the system to recreate the service after it is killed, which runs
		// onCreate again with its built-in sensors.
		return START_STICKY;
	}

	@SuppressLint("NewApi")
	@Override
	public void onCreate() {
		// Order matters: channel names are needed by the first notification, and old channels are
		// deleted before any are shown. Monitoring starts before the built-in sensors exist, so
		// early device events may arrive first.
		super.onCreate();
		serviceChannelName = getString(serviceChannelNameRes);
		captureChannelName = getString(captureChannelNameRes);
		errorChannelName = getString(errorChannelNameRes);
		// Removes a capture notification that may remain from an earlier instance.
		cancelNotification(captureChannelNameRes);
		deleteOldNotificationChannels();
		synchronized (lock) {
			if (deviceMonitor == null) {
				deviceMonitor = StatusMonitor.create(this, statusListener);
			}
			startUvcMonitoring();
		}
		errorFirstTime = true;
		// The text depends on whether the status monitor had already started.
		showServiceNotification(StatusMonitor.isStarted()
			? R.string.notify_service_started
			: R.string.notify_service_running_wait);

		final SharedPreferences pref = AppConst.getDefaultPrefs(this);
		try {
			// Restores the offset persisted by setTimeSync. Missing or unparsable values fall back
			// to 0.0, so sensors added below get a usable offset before any time sync arrives.
			timeSyncOffsetSecs = Double.parseDouble(pref.getString("app_key_time_sync_offset_secs", "0.0"));
		} catch (final Exception e) {
			timeSyncOffsetSecs = 0.0;
		}
		try {
			timeSyncJitterSecs = Double.parseDouble(pref.getString("app_key_time_sync_jitter_secs", "0.0"));
		} catch (final Exception e) {
			timeSyncJitterSecs = 0.0;
		}

		// add sensors for android specific devices
		addSensor(new AppSensor(this, appSensorListener));
		{
			// Each built-in sensor gets its delegater attached to its DeviceInfo before the sensor
			// object is built from that info.
			final DeviceInfo info =
				new DeviceInfo(SensorType.IMU, 131072, null, null);
			attachDelegate(this, info);
			addSensor(new IMUSensor(this, info));
		}
		{
			final DeviceInfo info =
				new DeviceInfo(SensorType.AUDIO, 65536, null, null);
			attachDelegate(this, info);
			addSensor(new MicSensor(this, info));
		}
		{
			final DeviceInfo info =
				new DeviceInfo(SensorType.LOCATION, 524288, null, null);
			attachDelegate(this, info);
			addSensor(new LocSensor(this, info));
		}
		{
			// Listens only for the error notifications' delete action.
			final IntentFilter filter = new IntentFilter();
			filter.addAction("ACTION_DELETE_NOTIFICATION");
			// On API 33 and later the receiver is registered with RECEIVER_NOT_EXPORTED. The
			// delete intent targets this package, so it still arrives.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(notificationDeleteReceiver, filter, RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(notificationDeleteReceiver, filter);
			}
		}
	}

	@Override
	public void onDestroy() {
		try {
			// Unregistering can throw if the receiver was never registered; that is ignored so
			// teardown continues.
			unregisterReceiver(notificationDeleteReceiver);
		} catch (final Exception e) {
			// ignore
		}
		// Tasks are cancelled first, so no start, stop, free-space or recheck run happens during
		// teardown.
		cancelTask(startTask);
		cancelTask(stopTask);
		cancelTask(freeSpaceMonitor);
		cancelTask(startCheckTask);
		cancelNotification(serviceChannelNameRes);
		cancelNotification(captureChannelNameRes);
		// Resetting to -1 matches the idle state that updateFreeSpaceMonitor expects.
		freeSpaceRate = -1;
		serviceRunning = false;
		// Clearing the map lets running AddSensorTasks find nothing; tasks already queued are not
		// cancelled here.
		synchronized (pendingTasks) {
			pendingTasks.clear();
		}

		// Controllers are released before shutdownZmq removes the ZmqContext they were created
		// with.
		releaseControllers();
		synchronized (lock) {
			if (deviceMonitor != null) {
				deviceMonitor.release(this);
				deviceMonitor = null;
			}
			stopUvcMonitoring();
			if (uvcMonitor != null) {
				uvcMonitor.a();
				uvcMonitor = null;
			}
		}
		shutdownZmq();
		// Sensors are released only after zmq and the monitors are gone, then the maps are
		// emptied.
		for (final IBaseSensor sensor : sensors.values()) {
			sensor.release();
		}
		sensors.clear();
		publishers.clear();

		super.onDestroy();
	}

	@Nullable
	@Override
	public IBinder onBind(final Intent intent) {
		super.onBind(intent);
		// Every client gets the same LocalBinder.
		return binder;
	}

	@Override
	public boolean onUnbind(final Intent intent) {
		// Idle shutdown runs on a posted task. If posting throws, the service stops at once.
		try {
			postTask(() -> {
				SensorService.this.stopServiceIfIdle();
			});
		} catch (final Exception e) {
			stopSelf();
		}
		super.onUnbind(intent);
		// Returning false means the system will not call onRebind for later binds.
		return false;
	}

	@Override
	protected IntentFilter getIntentFilter() {
		return null;
	}

	@Override
	protected void onBroadcast(final Context context, final Intent intent) {
		// do nothing here
	}

	//========================================================================
	// handling of bound zyre/time sync services

	private boolean bindTimeSyncService() {
		// Returns true only when already bound. A new bind returns false even if bindService
		// succeeded, because the proxy arrives later in onServiceConnected.
		synchronized (bindLock) {
			if (timeSyncService == null) {
				final Intent intent = new Intent(ITimeSync.class.getName());
				intent.setPackage(getPackageName());
				final boolean result = bindService(intent, timeSyncConnection, BIND_AUTO_CREATE);
				if (!result) {
					Log.w(TAG, "doBindTimeSync: failed to bind service");
				}
				return false;
			}
			return true;
		}
	}

	private boolean bindZyreService() {
		// Same contract as bindTimeSyncService: true only when the proxy is already present.
		synchronized (bindLock) {
			if (zyreService == null) {
				final Intent intent = new Intent(IZyre.class.getName());
				intent.setPackage(getPackageName());
				final boolean result = bindService(intent, zyreConnection, BIND_AUTO_CREATE);
				if (!result) {
					Log.w(TAG, "doBindZyre: failed to bind service");
				}
				return false;
			}
			return true;
		}
	}

	/**
	 * The callback is unregistered before unbinding, and the field is nulled so a later
	 * bindTimeSyncService binds again.
	 */
	private void unbindTimeSyncService() {
		synchronized (bindLock) {
			if (timeSyncService != null) {
				try {
					timeSyncService.unregisterCallback(timeSyncCallback);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				}
				unbindService(timeSyncConnection);
				timeSyncService = null;
			}
		}
	}

	/**
	 * Mirrors unbindTimeSyncService for the zyre service and its callback.
	 */
	private void unbindZyreService() {
		synchronized (bindLock) {
			if (zyreService != null) {
				try {
					zyreService.removeCallback(zyreCallback);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				}
				unbindService(zyreConnection);
				zyreService = null;
			}
		}
	}

	// ZmqContext start/stop
	private void initZmqContext() {
		// The write lock keeps controller lookups from seeing a context that is still being
		// created. An IOException leaves the holder empty and shows a failure notification. The
		// services are still bound, so getCommandController then returns null.
		zmqContextHolder.writeLock();
		try {
			if (zmqContextHolder.isEmpty()) {
				try {
					zmqContextHolder.set(new ZmqContext());
				} catch (final IOException e) {
					showServiceNotification(R.string.notify_service_failed_create_zmqcontext);
				}
			}
		} finally {
			zmqContextHolder.writeUnlock();
		}
		bindZyreService();
		bindTimeSyncService();
	}

	/**
	 * Unbinds time sync and then zyre, then removes the context from the holder before releasing
	 * it. After this, getCommandController and getPublishController return null.
	 */
	private void shutdownZmq() {
		synchronized (bindLock) {
			if ((zyreService != null) || (timeSyncService != null)) {
				postTask(this::noOp);
			}
		}
		unbindTimeSyncService();
		unbindZyreService();
		final ZmqContext context = zmqContextHolder.remove();
		if (context != null) {
			context.release();
		}
	}
	// no operation
	private void noOp() {}

	//========================================================================
	// handling of sensor(USB device)
	/** wrapper task for UVC devices handling for reducing time lag */
	private class AddSensorTask implements Runnable {
		private final int key;
		private UsbDevice device;

		AddSensorTask(final int key) {
			this.key = key;
		}
		/**
		 * Synchronized on the task so that run() reads the device under the same monitor.
		 */
		synchronized void setDevice(final UsbDevice device) {
			this.device = device;
		}

		@Override
		public void run() {
			// Removing the key under the pendingTasks lock means a later event creates a fresh
			// task instead of updating this one.
			synchronized (pendingTasks) {
				pendingTasks.remove(key);
				cancelTask(this);
			}
			synchronized (this) {
				if (device != null) {
					getOrAddUvcSensor(device);
				} else {
					// Reached when the task runs with no device set.
					Log.w(TAG, "unknown device type");
				}
			}
		}
	}

	/** stop pending task to add sensor */
	private void removeUsbTask(final UsbDevice device) {
		// Removes the pending entry under the lock, then cancels the task outside it. A task that
		// has already started running is not stopped.
		AddSensorTask task;
		final int key = e.a(device, true);
		synchronized (pendingTasks) {
			task = pendingTasks.get(key);
			pendingTasks.remove(key);
		}
		if (task != null) {
			cancelTask(task);
		}
	}

	/**
	 * Assigns a delegater by sensor type only when none is set yet. For other types the DeviceInfo
	 * keeps what it has. updateDelegater(false) runs in every case.
	 */
	private DeviceInfo attachDelegate(final Context context, final DeviceInfo info) {

		DeviceInfoDelegater delegater;
		switch (info.getSensorType()) {
		case VIDEO:
			if (info.getDelegater() == null) {
				delegater = new DeviceInfoDelegaterUVC(context, info, this);
				info.setDelegater(delegater);
			}
			break;
		case AUDIO:
			if (info.getDelegater() == null) {
				delegater = new DeviceInfoDelegaterMic(context, info);
				info.setDelegater(delegater);
			}
			break;
		case IMU:
			if (info.getDelegater() == null) {
				delegater = new DeviceInfoDelegaterIMU(context, info);
				info.setDelegater(delegater);
			}
			break;
		case KEY:
			if (info.getDelegater() == null) {
				delegater = new DeviceInfoDelegaterKey(context, info);
				info.setDelegater(delegater);
			}
			break;
		case LOCATION:
			if (info.getDelegater() == null) {
				delegater = new DeviceInfoDelegaterLoc(context, info);
				info.setDelegater(delegater);
			}
			break;
		}
		info.updateDelegater(false);
		return info;
	}

	/**
	 * lowStorage is set to the negation of RecordingHelper.isStorageLow. While it is false and
	 * something records, recording stops and a StorageFullException is reported. Every change then
	 * pauses all sensors through resetSensors and broadcasts the new ratio.
	 */
	private void onFreeSpaceChanged(final float freeSpaceRate, final StorageInfo info) {
		lowStorage = !RecordingHelper.isStorageLow(info);
		if (!lowStorage && hasActiveSensors()) {
			stopRecording();
			onSensorError(null, new StorageFullException("free space is too low"));
		}
		resetSensors();

		// delivery of free space change event
		final Intent intent = new Intent("app_action_freespace_changed");
		intent.putExtra("app_extra_freespace_rate", freeSpaceRate);
		broadcast(intent);
	}

	//=============================================================================
	// notifications
	//=============================================================================
	@SuppressLint("NewApi")
	private void showServiceNotification(final int contentTextId) {
		// Ongoing notification on the "SERVICE" channel. It is posted under serviceChannelNameRes,
		// so each call replaces the previous text instead of adding a notification.
		final String contentText = getString(contentTextId);
		final NotificationBuilder builder = new NotificationBuilder("SERVICE", serviceChannelName,
			NotificationManager.IMPORTANCE_NONE, null, null,
			R.drawable.ic_notification, 0) {
			@Override
			public PendingIntent getContentIntent() {
				return createContentIntent();
			}
			@NonNull
			@Override
			public NotificationCompat.Builder buildNotification(@NonNull final Context context,
					  final CharSequence notificationTitle, final CharSequence notificationContent) {

				final NotificationCompat.Builder builder =
					super.buildNotification(context, notificationTitle, notificationContent);

				builder.setTicker(SensorService.this.getString(contentTextId));
				builder.setWhen(System.currentTimeMillis());
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				builder.setCategory(NotificationCompat.CATEGORY_SERVICE);

				return builder;
			}
			@Override
			public boolean isOngoing() {
				return true;
			}
		};
		final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// An existing channel is renamed to the current localized name and submitted again, so a
		// language change shows up in the system settings.
		if ((manager != null) && Bootstrap.supportsChannels()) {
			@SuppressLint("InlinedApi")
			final NotificationChannel channel =
				manager.getNotificationChannel("SERVICE");
			if (channel != null) {
				channel.setName(serviceChannelName);
				manager.createNotificationChannel(channel);
			}
		}
		showNotification(serviceChannelNameRes, serviceChannelName, contentText, builder);
	}

	@SuppressLint("NewApi")
	private void showCaptureNotification(final int contentTextId, final boolean everyTime) {
		final String contentText = getString(contentTextId);
		final NotificationBuilder builder = new NotificationBuilder("CAPTURE", captureChannelName,
			NotificationManager.IMPORTANCE_DEFAULT, null, null,
			R.drawable.ic_notification, 0) {
			@NonNull
			@Override
			protected NotificationChannel configureChannel(@NonNull final NotificationChannel channel) {
				super.configureChannel(channel);
				channel.enableVibration(true);
				channel.setVibrationPattern(everyTime
					? captureVibrationPattern : shortVibrationPattern);
				channel.setSound(null, null);
				return channel;
			}

			@Override
			public PendingIntent getContentIntent() {
				return createContentIntent();
			}
			@NonNull
			@Override
			public NotificationCompat.Builder buildNotification(@NonNull final Context context,
					  final CharSequence notificationTitle, final CharSequence notificationContent) {

				final NotificationCompat.Builder builder =
					super.buildNotification(context, notificationTitle, notificationContent);

				builder.setTicker(SensorService.this.getString(contentTextId));
				builder.setWhen(System.currentTimeMillis());
				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				builder.setVibrate(everyTime
					? captureVibrationPattern : shortVibrationPattern);
				builder.setCategory(NotificationCompat.CATEGORY_STATUS);

				return builder;
			}
			@Override
			public boolean isOngoing() {
				return false;
			}
		};
		final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if ((manager != null) && Bootstrap.supportsChannels()) {
			@SuppressLint("InlinedApi")
			final NotificationChannel channel =
				manager.getNotificationChannel("CAPTURE");
			if (channel != null) {
				// The pattern of an existing channel is set again on each call, using the value
				// for this call.
				channel.setVibrationPattern(everyTime ? captureVibrationPattern : shortVibrationPattern);
				channel.setName(captureChannelName);
				manager.createNotificationChannel(channel);
			}
		}
		showNotification(captureChannelNameRes, captureChannelName, contentText, builder);
	}

	@SuppressLint("NewApi")
	private void showErrorNotification(final String errorMsg) {
		// The first error uses the fixed error id, so repeats of that case replace one
		// notification. Later errors take a random id, so each shows separately with its own
		// delete intent request code.
		final int reqCode = errorFirstTime ? errorChannelNameRes : UUID.randomUUID().hashCode();
		final NotificationBuilder builder = new NotificationBuilder("ERROR", errorChannelName,
			NotificationManager.IMPORTANCE_HIGH, null, null,
			R.drawable.ic_notification, 0) {
			// Captures errorFirstTime while the notification is built. getDeleteIntent sends this
			// value, so only that notification's dismissal re-arms first-time handling.
			private boolean firstTime;
			@NonNull
			@Override
			protected NotificationChannel configureChannel(@NonNull final NotificationChannel channel) {
				super.configureChannel(channel);
				channel.setSound(null, null);
				return channel;
			}

			@Override
			public PendingIntent getContentIntent() {
				return createContentIntent();
			}
			@Override
			public PendingIntent getDeleteIntent() {
				// Targeted to this package and immutable. FLAG_UPDATE_CURRENT replaces the extras
				// of an earlier pending intent with the same request code.
				final Intent result = new Intent("ACTION_DELETE_NOTIFICATION")
					.putExtra("EXTRA_NOTIFICATION_ERROR_FIRST_TIME", firstTime)
					.putExtra("EXTRA_NOTIFICATION_CONTENT", errorMsg)
					.setPackage(getPackageName());
				return PendingIntent.getBroadcast(SensorService.this, reqCode, result,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			}
			@NonNull
			@Override
			public NotificationCompat.Builder buildNotification(@NonNull final Context context,
					  final CharSequence notificationTitle, final CharSequence notificationContent) {

				final NotificationCompat.Builder builder =
					super.buildNotification(context, notificationTitle, notificationContent);

				// The first error is built with setOnlyAlertOnce(true) and clears errorFirstTime.
				// Later ones use setAutoCancel(true). The flag is set again only by deleting the
				// first-time notification or by onCreate.
				firstTime = errorFirstTime;
				// generate notification for first time error
				if (errorFirstTime) {
					errorFirstTime = false;
					builder.setOnlyAlertOnce(true);
				} else {
					builder.setAutoCancel(true);
				}

				builder.setPriority(NotificationCompat.PRIORITY_HIGH);
				builder.setCategory(NotificationCompat.CATEGORY_ERROR);

				return builder;
			}
			@Override
			public boolean isOngoing() {
				return false;
			}
		};
		final NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		if ((manager != null) && Bootstrap.supportsChannels()) {
			@SuppressLint("InlinedApi")
			final NotificationChannel channel =
				manager.getNotificationChannel("ERROR");
			if (channel != null) {
				channel.setName(errorChannelName);
				manager.createNotificationChannel(channel);
			}
		}
		showNotification(reqCode, errorChannelName, errorMsg, builder);
	}

	@SuppressLint("NewApi")
	private void deleteOldNotificationChannels() {
		// One-time migration. When the stored version is below 1, every channel of the app is
		// deleted and version 1 is stored, so later calls skip it.
		final SharedPreferences pref = AppConst.getDefaultPrefs(this);
		final int pref_key_notification_version = pref.getInt(
			"PREF_KEY_NOTIFICATION_VERSION", 0);
		if (pref_key_notification_version < 1) {
			if (Bootstrap.supportsChannels()) {
				final NotificationManager manager =
					(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				if (manager != null) {
					final List<NotificationChannel> channels = manager.getNotificationChannels();
					for (final NotificationChannel channel : channels) {
						manager.deleteNotificationChannel(channel.getId());
					}
				}
			}
			pref.edit().putInt("PREF_KEY_NOTIFICATION_VERSION", 1).apply();
		}
	}
	//=============================================================================
	/** stop and remove this I/O service if active sensor not exist */
	private void stopServiceIfIdle() {
		// Idle means no sensor is streaming and either no uvcMonitor exists or its b() returns 0.
		// Only then are all sensors removed and stopSelf posted.
		boolean release = false;
		synchronized (lock) {
			release = !sensors.isAnyStreaming()
				&& ((uvcMonitor == null) || (uvcMonitor.b() == 0));
		}
		if (release) {
			removeAllSensors();
			try {
				postTask(() -> {
					stopSelf();
				});
			} catch (final Exception e) {
				stopSelf();
			}
		}
	}
	//=============================================================================

	private void startUvcMonitoring() {
		// The monitor is created once, with device filters from the UVC filter XML. e() is called
		// on every call, including the first.
		if (uvcMonitor == null) {
			uvcMonitor = new c_2(this, uvcListener);
			final List<DeviceFilter> filter = DeviceFilter.getDeviceFilters(this, R.xml.device_filter_uvc);
			uvcMonitor.a(filter);
		}
		uvcMonitor.e();
	}

	private void stopUvcMonitoring() {
		if (uvcMonitor != null) {
			uvcMonitor.f();
		}
	}

	private boolean hasActiveSensors() {
		return sensors.isAnyRecording();
	}

	/**
	 * Only posts startTask; startTask's serviceRunning guard makes duplicate posts harmless.
	 */
	private synchronized void scheduleStart() {
		postTask(startTask);
	}

	private synchronized void scheduleStop() {
		postTask(stopTask);
	}

	//=============================================================================
	private void onSensorStarted(final int sensorId, @NonNull final ISensor sensor, final long startTimeMs) {
		// Order: count the recording, record timing, notify listeners, then switch the capture
		// notification using the updated recording state.
		sensors.countRecording();
		synchronized (recordingTimes) {
			RecordingTime recordingTime = recordingTimes.get(sensorId);
			if (recordingTime == null) {
				// The first start for a sensor id stores the wall-clock start and
				// sensor.getTimestamp() as the synced start. Later starts only add to cnt.
				// Example: two starts give cnt 2; one stop leaves 1 and keeps the entry while
				// others still record.
				recordingTime = new RecordingTime(sensorId, startTimeMs, sensor.getTimestamp());
				recordingTimes.put(sensorId, recordingTime);
			} else {
				recordingTime.cnt++;
			}
		}
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onFrameDropped(sensorId, sensor, startTimeMs);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		final boolean hasActiveSensors = hasActiveSensors();
		synchronized (lock) {
			// The capture notification is shown only on the change from not capturing to
			// capturing. Any earlier capture notification is cancelled first so the vibration
			// fires again.
			if (!capturing && hasActiveSensors) {	// capture start
				capturing = true;
				cancelNotification(captureChannelNameRes);	// clear previous CAPTURE notification
				showCaptureNotification(R.string.notify_service_start_capture, true);
			}
		}
		broadcastDeviceStatus(1200, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorStopped(final int sensorId, @NonNull final ISensor sensor,
								 final DocumentFile recording,
								 final long firstStartTimeMs, final long firstStartTimeSyncedNs,
								 final long stopTimeSyncedNs) {

		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onDataWritten(sensorId, sensor, recording, firstStartTimeMs,
					firstStartTimeSyncedNs, stopTimeSyncedNs);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}

		final boolean hasActiveSensors = hasActiveSensors();
		synchronized (lock) {
			// On the change to no recording, the stop notification is shown and
			// clearCaptureNotificationTask removes it 3 s later on the main thread.
			if (capturing && !hasActiveSensors) {
				capturing = false;
				showCaptureNotification(R.string.notify_service_stop_capture, false);
				// and hide the notification after a few seconds
				postMainTask(clearCaptureNotificationTask, 3000);
			}
		}
		synchronized (recordingTimes) {
			// record info.csv
			RecordingTime recordingTime = recordingTimes.get(sensorId);
			if (recordingTime != null) {
				// The entry is removed when this sensor's count reaches 0 or when nothing records
				// any more. info.csv is then written into this event's recording folder, using the
				// first start times stored in the entry.
				recordingTime.cnt--;
				if (!hasActiveSensors || (recordingTime.cnt <= 0)) {
					recordingTimes.remove(sensorId);
					try {
						// Duration is now minus the first start. Example: a first start of
						// 1,000,000 ms and now of 1,330,500 ms give 330,500 ms.
						writeInfoCsv(recording, recordingTime.firstStartTimeMs,
							recordingTime.firstStartTimeSyncedNs,
							System.currentTimeMillis() - recordingTime.firstStartTimeMs);
					} catch (final RecordingException e) {
						// The failure is reported on a posted task, outside the recordingTimes
						// lock.
						postTask(() -> onSensorError(sensor, e));
					}
				}
			}
		}
		broadcastDeviceStatus(1210, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorFinished(final @NonNull IBaseSensor sensor) {
		for (final ISensorCallback callback : callbacks) {
			try {
				callback.onSensorAttached(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		// After listeners and the status broadcast, the sensor's state JSON is shouted to zyre.
		broadcastDeviceStatus(4, sensor.getStatus());
		onSensorChanged(sensor);
		broadcastDetachMessage(sensor);
	}

	private void onSensorStatus(final @NonNull IBaseSensor sensor, final int status, final int arg2, final int arg3) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorStatus(sensor, status, arg2, arg3);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		// Status events also shout the sensor's info JSON, which reports an error when the sensor
		// is not connected.
		broadcastDeviceStatus(3, sensor.getStatus());
		broadcastAttachMessage(sensor, status, arg2, arg3);
		onSensorChanged(sensor);
	}

	/**
	 * sensor may be null for zmq-level errors; then no device status is broadcast.
	 */
	private void onSensorError(final IBaseSensor sensor, final Throwable error) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorError(sensor, error);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		if (sensor != null) {
			broadcastDeviceStatus(9999, sensor.getStatus());
		}
		onSensorChanged(sensor);
		// For a RecordingException while something records, 10 ms later an ISensor gets
		// setRecording(true) and any other source ends recording through stopRecording.
		if ((error instanceof RecordingException) && hasActiveSensors()) {
			postTaskDelayed(() -> {
				if (sensor instanceof ISensor) {
					((ISensor)sensor).setRecording(true);
				} else {
					stopRecording();
				}
			}, 10);
		}
		// A notification is shown only when ErrorConst maps the error to a non-empty message.
		final String errorMsg = ErrorConst.getErrorMessage(SensorService.this, error);
		if (!TextUtils.isEmpty(errorMsg)) {
			showErrorNotification(errorMsg);
		}
	}

	/**
	 * The remaining handlers share one pattern: call the matching method on each listener, drop
	 * any listener that throws, broadcast the handler's action code with the sensor status, then
	 * re-check the free-space monitor.
	 */
	private void onSensorStarted(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorStarted(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		// Action 1100 marks this event in the device-changed broadcast.
		broadcastDeviceStatus(1100, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorActivated(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorStopped(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1110, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorDeactivated(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onRecordingStopped(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1310, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorMeasured(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorPaused(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1410, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorAttached(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorResumed(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1400, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorUpdated(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onRecordingStarted(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1300, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorReady(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onStreamingStarted(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1000, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorWarning(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorReleased(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1510, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorRemoved(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onStreamingStopped(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1500, sensor.getStatus());
		onSensorChanged(sensor);
	}

	private void onSensorSuspended(final ISensor sensor) {
		for (final ISensorCallback callback: callbacks) {
			try {
				callback.onSensorFailed(sensor);
			} catch (final Exception e) {
				callbacks.remove(callback);
				Log.w(TAG, e);
			}
		}
		broadcastDeviceStatus(1010, sensor.getStatus());
		onSensorChanged(sensor);
	}

	/**
	 * Each call broadcasts its own copy of deviceChangedIntent with its action and status: callers
	 * on different threads do not write one Intent at once, and a later call does not overwrite
	 * what an earlier broadcast still waiting for delivery carries.
	 */
	private void broadcastDeviceStatus(final int action, @NonNull final SensorStatus status) {
		final Intent intent = new Intent(deviceChangedIntent);
		intent.putExtra("app_extra_device_action_type", action);
		intent.putExtra("app_extra_device_status", status);
		broadcast(intent);
	}

	/**
	 * The sensor argument is not used; any sensor change only re-evaluates whether the free-space
	 * monitor should run.
	 */
	private void onSensorChanged(final IBaseSensor sensor) {
		updateFreeSpaceMonitor();
	}
//=============================================================================

//=============================================================================
// recording / file save related

	private volatile double timeSyncOffsetSecs;
	/**
	 * Volatile because the time-sync binder thread writes both values, while addSensor and
	 * startRecording read them on other threads.
	 */
	private volatile double timeSyncJitterSecs;

	private double getTimeSyncOffset() {
		return timeSyncOffsetSecs;
	}

	/**
	 * The values are stored first, so sensors added meanwhile get the new offset. The update
	 * reaches existing sensors on a posted task and is persisted as strings that onCreate parses
	 * back.
	 */
	private void setTimeSync(final double offset_secs, final double jitter_secs) {
		timeSyncOffsetSecs = offset_secs;
		timeSyncJitterSecs = jitter_secs;
		postTask(() -> sensors.setPtsOffset(offset_secs, jitter_secs));
		AppConst.getDefaultPrefs(this).edit()
			.putString("app_key_time_sync_offset_secs", Double.toString(offset_secs))
			.putString("app_key_time_sync_jitter_secs", Double.toString(jitter_secs))
			.apply();
	}

	/**
	 * Fails with RecordingException before any sensor starts when the recording document cannot be
	 * created or its path cannot be resolved. On success the start time is persisted, state 1 is
	 * broadcast, and the free-space monitor is scheduled for 1 s later.
	 */
	public String startRecording(final String keys) throws RecordingException {

		final long startTimeMs = System.currentTimeMillis();
		// The synced start adds the time-sync offset in seconds converted to nanoseconds. Example:
		// an offset of 0.25 s adds 250,000,000 ns.
		final long startTimeSyncedNs = Clock.nanoTime()
			+ (long)(getTimeSyncOffset() * (1000 * 1000 * 1000));

		final DocumentFile recording;
		try {
			recording = RecordingHelper.createRecordingDocument(this, keys, startTimeMs);
		} catch (final IOException e) {
			throw new RecordingException(e);
		}
		if (UriUtils.getPath(this, recording.getUri()) == null) {
			throw new RecordingException("couldn't get recording dir");
		}
		sensors.startRecording(startTimeMs, startTimeSyncedNs, recording);
		// start saving sensor data
		AppConst.getDefaultPrefs(this).edit()
			.putLong("app_key_local_record_start", startTimeMs)
			.apply();
		final Intent intent = new Intent("app_action_update_recording_state");
		intent.putExtra("app_extra_recording_state", 1);
		intent.putExtra("app_extra_recording_start_time_ms", startTimeMs);
		broadcast(intent);
		postTaskDelayed(freeSpaceMonitor, 1000);
		return UriUtils.getPath(this, recording.getUri());
	}

	public void stopRecording() {
		// Clears the stored recording info and start time, then broadcasts recording state 0
		// before calling into the sensors.
		RecordingHelper.clearRecordingInfo(this);
		AppConst.getDefaultPrefs(this).edit()
			.remove("app_key_local_record_start")
			.apply();
		final Intent intent = new Intent("app_action_update_recording_state");
		intent.putExtra("app_extra_recording_state", 0);
		broadcast(intent);
		sensors.startAll();
	}

	private void writeInfoCsv(final DocumentFile recording,
							  final long startTimeMs, final long startTimeSyncedNs,
							  final long durationMs) throws RecordingException {
		// Synchronized on the service so that two sensors stopping together cannot both create the
		// file. Whichever writes first wins, and later calls for the same folder return early.
		synchronized (this) {

			try {
				final DocumentFile file = recording.findFile("info.csv");
				if (file != null) {
					Log.d(TAG, "generateInfo:info.csv already exists in " + recording.getUri());
					return;
				}
				// If createFile returns null, df.getUri() throws a NullPointerException, which the
				// catch below turns into a RecordingException.
				final DocumentFile df = recording.createFile("text/plane", "info.csv");
				final BufferedWriter writer =
					new BufferedWriter(
						new OutputStreamWriter(
							Objects.requireNonNull(getContentResolver().openOutputStream(df.getUri(), "rw")),
							PupilMobileConst.UTF8_CHARSET));
				try {
					final GregorianCalendar now = new GregorianCalendar();
					now.setTimeInMillis(startTimeMs);
					final int year = now.get(Calendar.YEAR);
					final int month = now.get(Calendar.MONTH) + 1;
					final int day = now.get(Calendar.DATE);
					final int hour = now.get(Calendar.HOUR_OF_DAY);
					final int minute = now.get(Calendar.MINUTE);
					final int sec = now.get(Calendar.SECOND);
					String date;
					try {
						// The localized format resource is tried first. If it throws, a fixed
						// US-locale pattern is used.
						date = getString(R.string.INFO_FMT_DATE, year, month, day);
					} catch (final Exception e) {
						date = String.format(Locale.US, "%3$02d:%2$02d:%1$04d", year, month, day);
					}
					String time;
					try {
						time = getString(R.string.INFO_FMT_TIME, hour, minute, sec);
					} catch (final Exception e) {
						// Fallback example: hour 9, minute 5, second 7 give "09:05:07".
						time = String.format(Locale.US, "%1$02d:%2$02d:%3$02d", hour, minute, sec);
					}
					writer.write(getString(R.string.INFO_HEADER));
					writer.newLine();
					writer.write(getString(R.string.INFO_RECORDING_NAME, UriUtils.getPath(this, recording.getUri())));
					writer.newLine();
					writer.write(getString(R.string.INFO_START_DATE, date));
					writer.newLine();
					writer.write(getString(R.string.INFO_START_TIME, time));
					writer.newLine();
					writer.write(getString(R.string.INFO_START_TIME_SYS,
						String.format(Locale.US, "%.03f", startTimeMs / 1000.0)));
					writer.newLine();
					writer.write(getString(R.string.INFO_START_TIME_SYNCED,
						String.format(Locale.US, "%.09f", startTimeSyncedNs / (1000.0 * 1000 * 1000))));
					writer.newLine();
					writer.write(getString(R.string.INFO_SYSTEM, AppConst.getDeviceName()));
					writer.newLine();
					writer.write(getString(R.string.INFO_DURATION, AppConst.formatDuration(this, R.string.INFO_FMT_TIME, durationMs)));
					writer.newLine();
					writer.write(getString(R.string.INFO_APP));
					writer.newLine();
					writer.write(getString(R.string.INFO_APP_VERSION, AppConst.getAppVersion(this)));
					writer.newLine();
				} finally {
					// Nested finally blocks make close run even when flush throws.
					try {
						writer.flush();
					} finally {
						writer.close();
					}
				}
			} catch (final NullPointerException | IOException e) {
				// Storage is checked before the failure is wrapped, so a full disk is also handled
				// through RecordingHelper.
				RecordingHelper.checkStorageSpace(this);
				throw new RecordingException("failed to write info.csv", e);
			}
		}
	}
	//=============================================================================
	// broadcast
	//=============================================================================
	private void broadcastAttachMessage(final IBaseSensor sensor, final int status, final int arg2, final int arg3) {
		// Only connected sensors are shouted. A JSONException, an empty message or a disconnected
		// sensor each goes to onSensorError instead of a shout.
		if (sensor.isConnected()) {
			String message = null;
			try {
				final JSONObject info = sensor.getInfoJson();
				message = info != null ? info.toString() : null;
			} catch (final JSONException e) {
				onSensorError(sensor, e);
				return;
			}
			if (!TextUtils.isEmpty(message)) {
				final String fMessage = message;
				// The shout runs on a posted task under bindLock. If zyre is not bound, the
				// message is logged and dropped, not queued.
				postTask(() -> {
					synchronized (bindLock) {
						if (zyreService != null) {
							try {
								zyreService.shout("pupil-mobile-v3", fMessage);
							} catch (final RemoteException e) {
								Log.w(TAG, e);
							}
						} else {
							Log.w(TAG, "ZmqService is not ready");
						}
					}
				});
			} else {
				onSensorError(sensor, new RuntimeException("shoutAttached: unexpectedly attach message is null/empty"));
			}
		} else {
			onSensorError(sensor, new RuntimeException("shoutAttached:sensor is not available:" + sensor));
		}
	}

	/**
	 * No connection check here. Any exception from getStateJson or toString, including a null JSON
	 * object, goes to onSensorError and nothing is shouted.
	 */
	private void broadcastDetachMessage(final IBaseSensor sensor) {
		final String message;
		try {
			final JSONObject info = sensor.getStateJson();
			message = info.toString();
		} catch (final Exception e) {
			onSensorError(sensor, e);
			return;
		}
		if (!TextUtils.isEmpty(message)) {
			// Like the attach message, the shout runs under bindLock on a posted task and is
			// dropped with a log line when zyre is not bound.
			postTask(() -> {
				synchronized (bindLock) {
					if (zyreService != null) {
						try {
							zyreService.shout("pupil-mobile-v3", message);
						} catch (final RemoteException e) {
							Log.w(TAG, e);
						}
					} else {
						Log.w(TAG, "ZmqService is not ready");
					}
				}
			});
		} else {
			onSensorError(sensor, new RuntimeException("shoutDetached: unexpectedly detach message is null/empty"));
		}
	}

	/**
	 * Info is collected from every connected sensor on this thread. Sensors whose info fails are
	 * reported and skipped. Each payload is then whispered separately, with the received message as
	 * the first argument.
	 */
	private void sendSensorInfo(final String message) {
		// collect info messages of all connected sensors
		final List<String> payloads = new ArrayList<>();
		for (final IBaseSensor sensor: sensors.values()) {
			if (sensor.isConnected()) {
				String info = null;
				try {
					final JSONObject infoJson = sensor.getInfoJson();
					info = infoJson != null ? infoJson.toString() : null;
				} catch (final Exception e) {
					onSensorError(sensor, e);
					continue;
				}
				if (!TextUtils.isEmpty(info)) {
					payloads.add(info);
				}
			}
		}
		// Nothing is posted when no connected sensor produced info. One failing whisper is logged
		// and the remaining payloads are still sent.
		if (!payloads.isEmpty()) {
			postTask(() -> {
				synchronized (bindLock) {
					if (zyreService != null) {
						for (final String _payload : payloads) {
							try {
								zyreService
									.whisper(message, _payload);
							} catch (final Exception e) {
								Log.w(TAG, e);
							}
						}
					} else {
						Log.w(TAG, "ZmqService is not ready");
					}
				}
			});
		}
	}

	// ################################################################

	/** register all the bundled sensors with the command controller and create their publishers */
	private void announceSensors() {
		// Run once both services are connected. getCommandController(true) returns null while
		// there is no ZmqContext, so sensors are skipped then. Only ISensor instances get a
		// publisher.
		for (final IBaseSensor sensor : sensors.values()) {
			ICommandNotificationController commands =
				getCommandController(true);
			if (commands != null) {
				commands.addSensor(sensor);
			}
			if (sensor instanceof ISensor) {
				getPublishController(sensor);
			}
		}
	}

	// ########################################################################################
	private void shutDownSensing() {
		// Guarded by serviceRunning, which is cleared first so a second stop does nothing.
		// Publishing stops before controllers and the context are released, and the notification
		// returns to its waiting text.
		if (serviceRunning) {
			serviceRunning = false;
			stopSensors();
			publishers.clear();
			releaseControllers();
			shutdownZmq();
			showServiceNotification(R.string.notify_service_running_wait);
		}
	}

	private void stopSensors() {
		sensors.stopPublishing();
	}

	private void releaseControllers() {
		controllers.releaseAll();
	}

	// ########################################################################################
	/*Binders*/
	public class LocalBinder extends Binder {
		/**
		 * Gives bound clients in this process direct access to the service.
		 */
		public SensorService getService() {
			return SensorService.this;
		}
	}

	/**
	 * The callback and time offset are applied before the sensor is stored. A sensor whose name is
	 * already present is not stored and null is returned. On success it is registered with the
	 * command controller if a context exists, and an ISensor also gets a publisher and is told to
	 * stop recording. Then action 1 is broadcast.
	 */
	public IBaseSensor addSensor(final IBaseSensor sensor) {
		final String key = sensor.getName();

		sensor.addCallback(sensorCallback);

		final boolean isIsenseDevice = sensor instanceof ISensor;
		if (isIsenseDevice) {
			((ISensor)sensor).setPtsOffset(timeSyncOffsetSecs, timeSyncJitterSecs);
		}
		final boolean result = sensors.addIfAbsent(key, sensor) == null;		// セットする
		if (result) {
			ICommandNotificationController commands =
				getCommandController(true);
			if (commands != null) {
				commands.addSensor(sensor);
			}
			if (isIsenseDevice) {
				getPublishController(sensor);
				((ISensor)sensor).stopRecording();
			}
			broadcastDeviceStatus(1, sensor.getStatus());
			return sensor;
		}
		return null;
	}

	/**
	 * remove the sensor on the worker thread
	 * @param sensor
	 * @return
	 */
	public IBaseSensor removeSensor(final IBaseSensor sensor) {
		// A null sensor is returned unchanged with no work posted. Removal runs later: map entry,
		// status broadcast with action 2, command controller, publisher, then sensor.release().
		if (sensor != null) {
			postTask(() -> {
				sensors.remove(sensor.getName());
				broadcastDeviceStatus(2, sensor.getStatus());
				final ICommandNotificationController controller = getCommandController(false);
				if (controller != null) {
					controller.removeSensor(sensor);
					// The command controller is dropped once it has no sensor left.
					if (controller.getSensorCount() == 0) {
						removeController(controller);
					}
				}
				releasePublisher(sensor);

				sensor.release();
			});
		}
		return sensor;
	}

	/**
	 * remove all the bundled sensors on the worker thread
	 */
	public void removeAllSensors() {
		// The sensor collection is read now. Each removeSensor call then posts its own removal
		// task from inside this task.
		final Collection<IBaseSensor> sensors_clone = sensors.values();
		postTask(() -> {
			for (final IBaseSensor sensor : sensors_clone) {
				removeSensor(sensor);
			}
		});
	}

	public void resetSensors() {
		// Every sensor is paused and broadcast with action 0. The free-space monitor is posted
		// once per sensor, and each run cancels any copy still queued before rescheduling.
		for (final IBaseSensor sensor : sensors.values()) {
			sensor.pause();
			broadcastDeviceStatus(0, sensor.getStatus());
			postTaskDelayed(freeSpaceMonitor, 1000);
		}
	}

	public Collection<IBaseSensor> getAllSensors() {
		return sensors.values();
	}

	public IBaseSensor getSensorById(final int key) {
		return sensors.getSensorById(key);
	}

	public Collection<IBaseSensor> getSensorsByType(final SensorType type) {
		return sensors.getSensorsByType(type);
	}

	public void removeController(@NonNull final ICommandNotificationController peer) {
		// Removes the controller by name, then releases it.
		controllers.remove(peer.getName());
		peer.release();
	}

	/**
	 * Returns null while no ZmqContext exists. Otherwise create tells the controller map whether
	 * it may build a controller when none exists.
	 */
	public ICommandNotificationController getCommandController(boolean create) {
		zmqContextHolder.readLock();
		try {
			ZmqContext context = zmqContextHolder.get();
			if (context != null) {
				return controllers.getController(context, create);
			} else {
				return null;
			}
		} finally {
			zmqContextHolder.readUnlock();
		}
	}

	/**
	 * Looks up the controller stored under the sensor's name. When none exists, a
	 * ZmqPublishController is created on the current context and stored under that name in both
	 * maps. Returns null while no context exists.
	 */
	public IPublishController getPublishController(final IBaseSensor sensor) {
		final String key = sensor.getName();
		IPublishController controller = null;
		zmqContextHolder.readLock();
		try {
			ZmqContext context = zmqContextHolder.get();
			if (context != null) {
				controller = (IPublishController)controllers.get(key);
				if (controller == null) {
					controller = new ZmqPublishController(context, sensor, 2);
					controllers.put(key, controller);
					publishers.put(key, controller);
				}
			}
		} finally {
			zmqContextHolder.readUnlock();
		}
		return controller;
	}

	/**
	 * Removes the name from controllers only when publishers held a publisher for it, then
	 * releases that publisher.
	 */
	private IPublishController releasePublisher(@NonNull final IBaseSensor sensor) {
		final String key = sensor.getName();
		// 指定したセンサーのコントローラーとパブリッシャを取り出す
		final IPublishController publisher = publishers.remove(key);
		if (publisher != null) {
			controllers.remove(key);
			publisher.release();
		}
		return publisher;
	}

	public void addCallback(final ISensorCallback callback) {
		// Null callbacks are ignored. Each registration schedules the free-space monitor 2 s
		// later.
		if (callback != null) {
			callbacks.add(callback);
			postTaskDelayed(freeSpaceMonitor, 2000 /* msec */);	// free spaceの更新を開始
		}
	}

	public void removeCallback(final ISensorCallback callback) {
		callbacks.remove(callback);
		try {
			// Runs on a posted task, so a listener added in the meantime keeps the service alive.
			// If posting throws, the service stops immediately.
			postTask(() -> {
				// 最後のリスナーが除去された時はサービスの停止を試みる
				if (callbacks.size() == 0) {
					SensorService.this.stopServiceIfIdle();
				}
				updateFreeSpaceMonitor();
			});
		} catch (final Exception e) {
			stopSelf();
		}
	}

	/**
	 * With no listeners and a count of 0 from countAvailable, the monitor is cancelled and marked
	 * idle with -1. Otherwise it is posted only while idle, since its first run sets a
	 * non-negative rate. Example: listeners present and rate -1 post it once; a later call with
	 * rate 0.3 posts nothing.
	 */
	private void updateFreeSpaceMonitor() {
		final int cnt = sensors.countAvailable();
		if ((callbacks.size() == 0) && (cnt == 0)) {
			cancelTask(freeSpaceMonitor);
			freeSpaceRate = -1;
		} else if (freeSpaceRate < 0 && !isDestroyed()) {
			try {
				postTaskDelayed(freeSpaceMonitor, 1000);
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	public void addKeySensor() {
		// The write lock keeps the look-up and the add together, so concurrent calls create at
		// most one key sensor.
		sensors.writeLock();
		try {
			IBaseSensor keySensor = sensors.getFirstSensorByType(SensorType.KEY);
			if (keySensor == null) {
				final DeviceInfo info = new DeviceInfo(SensorType.KEY, 262144, null, null);
				attachDelegate(this, info);
				keySensor = new KeySensor(this, info);
				addSensor(keySensor);
			}
		} finally {
			sensors.writeUnlock();
		}
	}

	public void removeKeySensor() {
		// When no key sensor exists, the null passes to removeSensor, which does nothing.
		final IBaseSensor keySensor = getSensor(SensorType.KEY);
		removeSensor(keySensor);
	}

	public IBaseSensor getSensor(SensorType keySensor) {
		return sensors.getFirstSensorByType(keySensor);
	}

	public UVCSensor getUvcSensor(final UsbDevice device) {
		// The sensor found under the device key is cast to UVCSensor.
		final int id = e.a(device, true);
		return (UVCSensor)getSensorById(id);
	}

	/**
	 * Returns the sensor only when it was newly added. Null is returned when uvcMonitor is gone,
	 * when addSensor rejects a duplicate name, or when the sensor already existed. In that last
	 * case its value is rechecked with 2 or 0, depending on uvcMonitor.b(device), and -3.
	 */
	public UVCSensor getOrAddUvcSensor(final UsbDevice device) {
		UVCSensor sensor = getUvcSensor(device);
		if (sensor == null) {
			c_2 monitor = uvcMonitor;	// keep reference
			if (monitor != null) {
				final DeviceInfoUVC info = new DeviceInfoUVC(device);
				attachDelegate(this, info);
				sensor = new UVCSensor(this, monitor, info);
				return (UVCSensor)addSensor(sensor);
			}
		} else {
			sensor.setValueAndCheck((uvcMonitor != null)
					&& (uvcMonitor.b(device))
					? 2 : 0,
				-3);
		}
		return null;
	}

	public UVCSensor removeUvcSensor(final UsbDevice device) {
		// Returns null when the device has no sensor. Otherwise the sensor is returned at once
		// while its removal runs on a posted task.
		final UVCSensor uvcSensor = getUvcSensor(device);
		return (UVCSensor)removeSensor(uvcSensor);
	}
}
