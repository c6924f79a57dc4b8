/*
 * Turns requests to start and stop streaming, publishing, calibration, data readiness and
 * recording into calls to abstract device hooks, and records each mode as a status bit on the
 * shared DeviceInfo. Every start path follows the same order: it calls prepareSensor, which
 * initialises the device only when it is not yet running, then the mode's hook, then sets the
 * mode's bit and notifies callbacks; on failure it undoes the hook, drops the bit and rethrows.
 * Stop paths clear the bit, notify and stop the hook, then call prepare, which arms a 2-second
 * deferred stop; any later prepareSensor disarms it. Recording also stores resume information
 * through RecordingHelper, keyed by priority, so a one-shot recovery task can restart it. Two
 * repeating tasks poll the device and sample publisher statistics, and most state changes happen
 * under the inherited lock.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import lib.common.utils.StorageUtils;
import lib.common.utils.PermissionUtils;
import lib.common.utils.Clock;
import lib.common.utils.UriUtils;

import com.zaldedor.common.R;
import com.zaldedor.exceptions.HasNoSensorPermissionException;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.exceptions.UVCInternalSystemException;
import com.zaldedor.publishing.IFramePublisher;
import com.zaldedor.publishing.IPublishController;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.timesync.ITimeSyncObject;
import com.serenegiant.camera.FuncMaxMinDef;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

@WorkerThread
abstract class AbstractSensor extends BaseSensor implements ISensor {

	private static final String TAG = "AbstractSensor";

	// device info
	private final DeviceInfo mDeviceInfo;

	/**
	 * Data callbacks are kept in a copy-on-write set, so dispatchData can remove a failing
	 * callback while iterating, and adding the same callback twice keeps one entry.
	 */
	private final Set<OnDataCallback> mDataCallbacks = new CopyOnWriteArraySet<>();
	private IPublishController mPublishController;
	/**
	 * Whether the recording name and flag have been sent since the last reset; pause clears it and
	 * refreshState sets it.
	 */
	private volatile boolean mPublishingSent;
	/**
	 * Connection state seen by the previous refreshState, so that a disconnect sends the
	 * publishing removal once rather than on every refresh.
	 */
	private volatile boolean mLastStreamingState;
	protected IFramePublisher framePublisher;
	/**
	 * These are written by setPtsOffset without the lock. syncOffset is read when a recording is
	 * started from the current time.
	 */
	protected volatile double syncOffset, syncDrift;
	/**
	 * Guard for mDeferredStartTask: prepare sets it false to arm the deferred stop, and
	 * prepareSensor or stopSensorInternal set it true, so a run that is already queued then does
	 * nothing.
	 */
	private boolean mStartScheduled;
	// 一定時間後にセンサーを停止するためのRunnable
	private final Runnable mDeferredStartTask = new Runnable() {
		@Override
		@WorkerThread
		public void run() {
			synchronized (lock) {
				// Stops only when still armed and still paused when it runs; setting the flag
				// first turns any duplicate queued run into a no-op.
				if (!mStartScheduled && isPaused()) {
					mStartScheduled = true;
					stopSensorInternal();
				}
			}
		}
	};

	/**
	 * Reused target for the publisher statistics snapshot, filled under the lock and read outside
	 * it.
	 */
	private PublisherStat mPublisherStat = new PublisherStat();

	// データ転送・保存状態を定期的に取得するためのRunnable
	private final Runnable mStatsTask = new Runnable() {
		@Override
		@WorkerThread
		public void run() {
			synchronized (lock) {
				if (framePublisher != null) {
					framePublisher.stat().copyTo(mPublisherStat);
				}
			}
			// The rate is the bucket average divided by 1024, e.g. an average of 3072 gives 3.0.
			setPlaybackRate(mPublisherStat.getBucketAverage() / 1024.0f);
			try {
				// Reschedules itself every 800 ms until onReset cancels it; if posting throws
				// IllegalStateException the loop ends quietly.
				postTaskDelayed(this, 800L);
			} catch (final IllegalStateException e) {
				// ignore
			}
		}
	};

	// デバイスが生きているか定期的に確認する
	private final Runnable mPollTask = new Runnable() {
		@Override
		@WorkerThread
		public void run() {
			try {
				// Poll failures are only logged, so one bad poll does not end the loop.
				pollDevice();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			// Repeats every second only while recording (isReady), so the loop ends on its own;
			// finishRecording also cancels it.
			if (isReady()) {
				postTaskDelayed(this, 1000L);
			}
		}
	};

	private final DeviceInfo.DeviceInfoCallback mDeviceInfoCallback = new DeviceInfo.DeviceInfoCallback() {
		@Override
		public void onChanged(final DeviceInfo deviceInfo) {
			// Only events whose DeviceInfo isSameSensor as this sensor's reach the hooks.
			if (mDeviceInfo.isSameSensor(deviceInfo)) {
				onDeviceConfigured();
			}
		}

		@Override
		public void onSettingChanged(final DeviceInfo deviceInfo, final DeviceSetting<?> setting) {
			if (mDeviceInfo.isSameSensor(deviceInfo) && (setting != null)) {
				AbstractSensor.this.onSettingChanged(setting);
			}
		}
	};

	private String mRecordingName;
	private DocumentFile mLastRecordingInfo;

	private final Runnable mRecordingRecoveryTask  = new Runnable() {
		@Override
		public void run() {
			// Posted one second after stopRecording, and cancelled when a recording starts or
			// finishes or when notifications are cleared.
			final RecordingInfo recordingInfo = RecordingHelper.loadRecordingInfo(requireContext(), getPriority());
			// 保存された録画情報があり録画中でなければ録画を再開する
			if ((recordingInfo != null) && hasSensorPermission() && !isReady()) {
				// Saved info is cleared before restarting, so a failed restart is not replayed
				// from the same info; the failure is reported with -2000.
				RecordingHelper.saveRecordingInfo(requireContext(), getPriority(), null);
				try {
					startRecordingFromInfo(recordingInfo);
				} catch (final RecordingException e) {
					reportError(0, -2000, e);
				}
			}
		}
	};

////////////////////////////////////////////////////////////////////////////////////
// functions
	protected AbstractSensor(@NonNull final Context context,
					@NonNull final DeviceInfo deviceInfo) {

		super(context);
		mDeviceInfo = deviceInfo;
		// onReleased removes this callback again.
		mDeviceInfo.addCallback(mDeviceInfoCallback);
		mRecordingName = getRecordingName();
	}

	/**
	 * デバイスが接続されていれば接続状態を返す
	 * @return true デバイスが接続されている, false デバイスが接続されていないかサポートしていない
	 */
	@Override
	public boolean isConnected() {
		return !isReleased() && mDeviceInfo.isReady();
	}

	/**
	 * ステータスをセットする
	 */
	@Override
	public int setStatus(final int status) {
		mDeviceInfo.setStatus(status);
		return mDeviceInfo.getStatus();
	}

	/**
	 * Passes bits and mask to DeviceInfo.updateStatus and returns the resulting status. Callers
	 * pass a mode bit with its complement as the mask, e.g. 64 with -65 (which is ~64), and 0 with
	 * the same mask when that mode stops.
	 */
	@Override
	public int setValueAndCheck(final int bits, final int mask) {
		mDeviceInfo.updateStatus(bits, mask);
		return mDeviceInfo.getStatus();
	}

	/**
	 * デバイスのステータスを取得する
	 * @return
	 */
	@Override
	@NonNull
	public SensorStatus getStatus() {
		return mDeviceInfo;
	}

	@Override
	public DeviceInfo getDeviceInfo() {
		return mDeviceInfo;
	}

	/**
	 * 各デバイスモジュールのアダプタを設定する
	 */
	@Override
	public void addController(@Nullable final IController controller) {
		// The controller must be null or an IPublishController, otherwise the cast throws
		// ClassCastException; null gives a data port of 0.
		dataPort = controller != null ? ((IPublishController) controller).getSubscriberCount() : 0;
		synchronized (lock) {
			mPublishController = (IPublishController) controller;
		}
		// Ports are pushed at once, but reach callbacks only when the conditions in pushControls
		// hold.
		pushControls();
	}

	@Override
	public void attachController(final IController controller, final int index) {
		// Only index 0 counts: if publishing is active, it is reset 100 ms later.
		if ((index == 0) && isActive()) {
			postTaskDelayed(() -> onReset(), 100L);
		}
	}

	/**
	 * コントローラーへポート情報を通知する
	 */
	@Override
	protected void pushControls() {
		final IController controller = getController();
		final boolean isPublishMode;
		synchronized (lock) {
			// Read under the lock because addController replaces the publish controller.
			isPublishMode = mPublishController != null && mPublishController.isActive();
		}
		// Ports are sent only when both controllers are active and the sensor has permission.
		if ((controller != null) && controller.isActive()
			&& isPublishMode && hasSensorPermission()) {

			notifyCallbacks(commandPort, notifyPort, dataPort);
		}
	}

	/**
	 * コールバックを追加
	 * @param callback
	 */
	@Override
	public void addCallback(@Nullable final IBaseSensorCallback callback) {
		super.addCallback(callback);
		// A callback that also implements OnDataCallback receives raw packets from dispatchData as
		// well.
		if (callback instanceof OnDataCallback) {
			mDataCallbacks.add((OnDataCallback)callback);
		}
	}

	protected void addDataCallback(@Nullable final OnDataCallback callback) {
		if (callback != null) {
			mDataCallbacks.add(callback);
		}
	}

	/**
	 * コールバックを削除
	 * @param callback
	 */
	@Override
	public void removeCallback(@Nullable final IBaseSensorCallback callback) {
		super.removeCallback(callback);
		if (callback instanceof OnDataCallback) {
			mDataCallbacks.remove(callback);
		}
	}

	protected void removeDataCallback(@Nullable final OnDataCallback callback) {
		mDataCallbacks.remove(callback);
	}

	/**
	 * 名前を取得
	 * @return
	 */
	@Override
	public String getName() {
		return mDeviceInfo.getUuid();
	}

	/**
	 * センサー名を取得
	 * @return
	 */
	@NonNull
	@Override
	public String getSensorName() {
		return mDeviceInfo.getDeviceName();
	}

	/**
	 * デバイスの種類を取得
	 * @return
	 */
	@Override
	public SensorType getType() {
		return mDeviceInfo.getSensorType();
	}

	/**
	 * プライオリティを取得
	 * @return
	 */
	@Override
	public int getPriority() {
		// The device key serves as priority and is also the key under which RecordingHelper saves
		// resume info.
		return mDeviceInfo.getDeviceKey();
	}

	/**
	 * データ転送量をセットして現在値を返す
	 * @param rate
	 * @return
	 */
	public float setPlaybackRate(final float rate) {
		mDeviceInfo.setRate(rate);
		return mDeviceInfo.getRate();
	}

	/**
	 * 設定項目をJSONに変換
	 * @param func
	 * @return
	 * @throws JSONException
	 */
	protected JSONObject buildFunctionJson(@NonNull final Context context,
		int func, @NonNull FuncMaxMinDef funcDef) throws JSONException {
		final JSONObject result;
		// Returns null when SensorConst has no FuncInfo for func; otherwise a new FuncInfo built
		// from the looked-up one receives funcDef's limits and current value, rather than the
		// looked-up entry itself.
		final FuncInfo info = SensorConst.getFuncInfo(func);
		if (info != null) {
			final FuncInfo item = new FuncInfo(info);
			item.setLimits(funcDef);
			item.setValue(funcDef.curValue);
			result = item.asJsonValue(context);
		} else {
			result = null;
		}
		return result;
	}

	/**
	 * 設定値を変える
	 * @param target 設定項目
	 * @param value JSONOBject
	 */
	@Override
	protected boolean dispatchControl(final int target, @NonNull final JSONObject value) {
		boolean result = false;
		// Only three targets are handled here and any other returns false; -16777212 is the same
		// id used by publishPublishingSetting and sendRemove.
		switch (target) {
		case -16777215:
			result = changeRecordingName(value);
			break;
		case -16777214:
			result = changeRecording(value);
			break;
		case -16777212:
			result = changePublishing(value);
			break;
		}
		return result;
	}

	/**
	 * 配信設定を変更
	 * @param value
	 * @return
	 */
	protected boolean changePublishing(@NonNull final JSONObject value) {
		boolean result = true;
		try {
			// A missing or non-boolean "value" and any failure of startPublishing or onReset are
			// reported with -16777212 and give false.
			final boolean isStarted = value.getBoolean("value");
			if (isStarted) {
				startPublishing();
			} else {
				onReset();
			}
		} catch (final Exception e) {
			reportError(-16777212, -9999, e);
			result = false;
		}
		return result;
	}

	/**
	 * Called after each publishing or recording change with isActive() || isReady(); callers catch
	 * and report whatever it throws.
	 */
	protected void onPublishingChanged(final boolean isPublishStarted) throws JSONException {
		// do nothing
	}

	@Override
	public void setPtsOffset(final double syncOffset, final double syncDrift) {
		this.syncOffset = syncOffset;
		this.syncDrift = syncDrift;
		// A local copy keeps the null check and the call on the same publisher even if the field
		// changes; errors from it are ignored.
		final ITimeSyncObject framePublisher = this.framePublisher;
		if (framePublisher != null) {
			try {
				framePublisher.setPtsOffset(syncOffset, syncDrift);
			} catch (final Exception e) {
				// ignore
			}
		}
	}

	public double getSyncOffsetValue() {
		synchronized (lock) {
			checkNotReleased();
			// Returns 0 when there is no publisher; the value comes from the publisher, not from
			// the syncOffset field.
			return framePublisher != null ? framePublisher.getPtsOffset() : 0d;
		}
	}

	/**
	 * 録画開始時の状態を更新してコールバックへ通知する
	 * @param device_key
	 * @param recordingName
	 */
	protected void onRecordingStarted(final int device_key,
		@Nullable final String recordingName,
		final long recordStartTime, final long recordStartTimeSynced) {

		// A running recording makes pending recovery pointless, and clearing the saved info keeps
		// it from being replayed later.
		cancelTask(mRecordingRecoveryTask);
		mDeviceInfo.setTimes(recordStartTime, recordStartTimeSynced);

		try {
			RecordingHelper.saveRecordingInfo(requireContext(), getPriority(), null);
			postTask(() -> {
				// 録画開始を通知
				for (final IBaseSensorCallback callback: callbacks) {
					if (callback instanceof ISensorCallback) {
						try {
							((ISensorCallback)callback).onFrameDropped(device_key, AbstractSensor.this, recordStartTime);
						} catch (final Exception e) {
							// A callback that throws is dropped from callbacks and reported with
							// -9999, so one bad listener does not stop the others; every notifier
							// below does the same.
							callbacks.remove(callback);
							reportError(0, -9999, e);
						}
					}
				}
				try {
					// A null or empty name is sent as "local_recording", followed by the record
					// flag and the publishing state.
					sendRecordingName(TextUtils.isEmpty(recordingName) ? "local_recording" : recordingName, true);
					sendRecordingFlag(isReady(), !isStreaming());
					onPublishingChanged(isActive() || isReady());
				} catch (final Exception e) {
					reportError(0, -9999, e);
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	private void notifyCallbacksStarted() {
		// Listeners run later on the task thread; a failure to post is only logged.
		try {
			postTask(() -> {
				for (final IBaseSensorCallback callback: callbacks) {
					if (callback instanceof ISensorCallback) {
						try {
							((ISensorCallback) callback).onStreamingStarted(AbstractSensor.this);
						} catch (final Exception e) {
							callbacks.remove(callback);
							reportError(0, -9999, e);
						}
					}
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	private void notifyCallbacksStopped() {
		// Unlike its siblings, this one does not catch a failure to post, so it reaches the
		// caller, stopSensorInternal.
		postTask(() -> {
			for (final IBaseSensorCallback callback: callbacks) {
				if (callback instanceof ISensorCallback) {
					try {
						((ISensorCallback)callback).onSensorFailed(AbstractSensor.this);
					} catch (final Exception e) {
						callbacks.remove(callback);
						reportError(0, -9999, e);
					}
				}
			}
		});

	}

	protected void notifyCallbacksPublishing() {
		try {
			postTask(new Runnable() {
				@Override
				public void run() {
					for (final IBaseSensorCallback callback : callbacks) {
						if (callback instanceof ISensorCallback) {
							try {
								((ISensorCallback) callback).onRecordingStarted(AbstractSensor.this);
							} catch (final Exception e) {
								callbacks.remove(callback);
								reportError(0, -9999, e);
							}
						}
					}
					try {
						// After the listeners, the publishing setting is resent from the task
						// thread.
						publishPublishingSetting(isActive());
						onPublishingChanged(isActive() || isReady());
					} catch (final Exception e) {
						reportError(0, -9999, e);
					}
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	protected void notifyCallbacksCalibrating() {
		try {
			postTask(() -> {
				for (final IBaseSensorCallback callback: callbacks) {
					if (callback instanceof ISensorCallback) {
						try {
							((ISensorCallback) callback).onStreamingStopped(AbstractSensor.this);
						} catch (final Exception e) {
							callbacks.remove(callback);
							reportError(0, -9999, e);
						}
					}
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * Runs listeners on the caller's thread; stopRecordingSafely calls it while holding the lock.
	 */
	protected void notifyCallbacksSensorPaused() {
		for (final IBaseSensorCallback callback : callbacks) {
			if (callback instanceof ISensorCallback) {
				try {
					((ISensorCallback) callback).onSensorPaused(AbstractSensor.this);
				} catch (final Exception e) {
					callbacks.remove(callback);
					reportError(0, -9999, e);
				}
			}
		}
	}

	protected void notifyCallbacksStreamingStopped() {
		try {
			postTask(() -> {
				for (final IBaseSensorCallback callback: callbacks) {
					if (callback instanceof ISensorCallback) {
						try {
							((ISensorCallback) callback).onSensorStopped(AbstractSensor.this);
						} catch (final Exception e) {
							callbacks.remove(callback);
							reportError(0, -9999, e);
						}
					}
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}


	/**
	 * Calls listeners directly on the caller's thread and then resends the publishing setting;
	 * onReset uses it under the lock.
	 */
	protected void notifyCallbacksPublishingStopped() {
		try {
			for (final IBaseSensorCallback callback : callbacks) {
				if (callback instanceof ISensorCallback) {
					try {
						((ISensorCallback) callback).onRecordingStopped(AbstractSensor.this);
					} catch (final Exception e) {
						callbacks.remove(callback);
						reportError(0, -9999, e);
					}
				}
			}
			try {
				publishPublishingSetting(isActive());
				onPublishingChanged(isActive() || isReady());
			} catch (final Exception e) {
				reportError(0, -9999, e);
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * 録画終了の実行を通知
	 */
	@SuppressLint("ApplySharedPref")
	private void notifyRecordingFinished(final int deviceId, final DocumentFile recordingInfo,
		final long deviceStartTime, final long recordingStartTime, final long recordingStartTimeSynced) {

		cancelTask(mRecordingRecoveryTask);
		// Recording times are reset; listeners still get the output dir and the three times
		// captured by finishRecording.
		mDeviceInfo.setTimes(0L, 0L);
		// 録画停止を通知
		for (final IBaseSensorCallback callback: callbacks) {
			if (callback instanceof ISensorCallback) {
				try {
					((ISensorCallback)callback).onDataWritten(deviceId, AbstractSensor.this, recordingInfo,
						deviceStartTime, recordingStartTime, recordingStartTimeSynced);
				} catch (final Exception e) {
					callbacks.remove(callback);
					reportError(0, -9999, e);
				}
			}
		}
		// The session name is computed now on the caller's thread and captured by the posted task.
		final String sessionName = RecordingHelper.getSessionNameFromPath(requireContext(), recordingInfo);
		try {
			postTask(new Runnable() {
				@Override
				public void run() {
					try {
						sendRecordingName(sessionName, !isStreaming());
						sendRecordingFlag(isReady(), !isStreaming());
						onPublishingChanged(isActive() || isReady());
					} catch (final Exception e) {
						reportError(0, -9999, e);
					}
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	public int getRecordingNameHash() {
		int result = 0;
		if (!isReleased()) {
			final DocumentFile recordingInfo = getRecordingInfo();
			final String path;
			// The result is 0 when released, when there is no recording info, or when getPath returns
			// null.
			if (recordingInfo != null) {
				path = UriUtils.getPath(requireContext(), recordingInfo.getUri());
			} else {
				path = null;
			}
			if (path != null) {
				// The hash of the resolved path string, so the same output path gives the same
				// key.
				result = path.hashCode();
			}
		}
		return result;
	}


	protected DocumentFile getRecordingInfo() {
		return mLastRecordingInfo;
	}

////////////////////////////////////////////////////////////////////////////////////
	/**
	 * リリース處理
	 */
	@CallSuper
	@Override
	protected void onReleased() {
		final Context context = getContext();
		if (context != null) {
			// Saves createRecordingInfo first so the recovery task can resume later; skipped when
			// the context is null.
			RecordingHelper.saveRecordingInfo(context, getPriority(), createRecordingInfo());
		}

		// Each shutdown step is wrapped so that one failure does not skip the later ones.
		try {
			onReset();	// 配信停止
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		// The publish controller is released only after publishing has been reset.
		if (mPublishController != null) {
			mPublishController.release();
			mPublishController = null;
		}
		try {
			setRecording(false);	// 録画停止
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		try {
			// startRecording stops streaming (bit 256) if it is on.
			startRecording();
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		stopSensorInternal();		// 各デバイスの終了処理を呼び出す
		notifyController();
		// Listeners are cleared last, so no further events reach them.
		mDeviceInfo.removeCallback(mDeviceInfoCallback);
		callbacks.clear();
		mDataCallbacks.clear();
	}

	/**
	 * センサーを準備する(例外は通知のみ)
	 */
	@CallSuper
	public void prepareQuietly() {
		try {
			// IOExceptions from preparation are reported with code 0 instead of thrown.
			prepareSensor();
		} catch (final IOException e) {
			reportError(0, 0, e);
		}
	}

	/**
	 * センサーを準備する(既に準備済みなら何もしない)
	 * @throws UVCInternalSystemException
	 */
	private void prepareSensor() throws UVCInternalSystemException {
		synchronized (lock) {
	      // Without permission nothing is changed and HasNoSensorPermissionException is thrown.
	      if (!hasSensorPermission()) {
	          throw new HasNoSensorPermissionException("has no permission");
	      }
			// Disarms and cancels any pending deferred stop, since the sensor is about to be used.
			mStartScheduled = true;
			cancelTask(mDeferredStartTask);
			// The device is initialised only when it is not yet running, so every start path can
			// call this again.
			if (!isRecording()) {
				// Bit 8 is set before initDevice and bit 16 after it; mask -25 equals ~24 and so
				// spans both bits.
				setValueAndCheck(8, -9);
				try {
					initDevice();
					setValueAndCheck(16, -25);
					notifyCallbacksStarted();
				} catch (final IOException e) {
					// Reported and rethrown so that callers run their undo path.
					reportError(0, 0, e);
					throw e;
				}
			}
		}
	}

	protected abstract void initDevice() throws UVCInternalSystemException;

	/**
	 * センサーを準備した上で開始する
	 */
	@CallSuper
	public void startSensorSafely() {
		synchronized (lock) {
			checkNotReleased();
			try {
				// Order: prepare, start the hook, set bit 512, notify. On any failure the hook is
				// stopped, bit 512 dropped, prepare arms the deferred stop and the error is
				// rethrown as IllegalStateException.
				prepareSensor();
				startDevice();
				setValueAndCheck(512, -513);
				notifyCallbacksDataReady();
			} catch (final Exception e) {
				stopDevice();
				setValueAndCheck(0, -513);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected abstract void startDevice();

	protected void notifyCallbacksDataReady() {
		try {
	        postTask(() -> {
	        	for (final IBaseSensorCallback callback: callbacks) {
					if (callback instanceof ISensorCallback) {
						try {
							((ISensorCallback) callback).onSensorResumed(AbstractSensor.this);
						} catch (final Exception e) {
							callbacks.remove(callback);
							reportError(0, -9999, e);
						}
					}
				}
	        });
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	@CallSuper
	public void startPublishing() {
		synchronized (lock) {
			// Returns early while already publishing, so a repeated request does not restart the
			// device.
			checkNotReleased();
			//
			if (isActive()) return;
			//
			try {
				prepareSensor();
				startPublishingDevice();
				setValueAndCheck(64, -65);
				notifyCallbacksPublishing();
				// Statistics sampling starts a second later; onReset cancels it.
				postTaskDelayed(mStatsTask, 1000L);
			} catch (final Exception e) {
				stopPublishingDevice();
				setValueAndCheck(0, -65);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected abstract void startPublishingDevice();

	@CallSuper
	public void startCalibration() {
		synchronized (lock) {
			checkNotReleased();
			//
			try {
				// Same start pattern as startSensorSafely, with bit 32 and the calibration hooks.
				prepareSensor();
				startCalibrationDevice();
				setValueAndCheck(32, -33);
				notifyCallbacksCalibrating();
			} catch (final Exception e) {
				stopCalibrationDevice();
				setValueAndCheck(0, -33);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected abstract void startCalibrationDevice() throws IOException;

	@CallSuper
	public void stopSensorQuietly() {
		// Only arms the deferred stop; the device stops 2 s later if it is still paused then.
		prepare();
	}

	@CallSuper
	@Override
	public void stopRecording() {
		// Stops nothing itself; it schedules the recovery task, which restarts a saved recording
		// if none is running.
		postTaskDelayed(mRecordingRecoveryTask, 1000L);
	}

	@CallSuper
	public void stopRecordingSafely() {
		synchronized (lock) {
			// 終了処理中は何もしない
			if (isReleased()) return;
			try {
				// Bit 512 is cleared and listeners told before the device stops; prepare runs in
				// both cases.
				if (isRecordingEnabled()) {
					setValueAndCheck(0, -513);
					notifyCallbacksSensorPaused();
					stopDevice();
				}
				prepare();
			} catch (final Exception e) {
				setValueAndCheck(0, -513);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}
	protected abstract void stopDevice();

	@CallSuper
	public void stopCalibrationSafely() {
		synchronized (lock) {
			// 終了処理中は何もしない
			if (isReleased()) {
				return;
			}
			try {
				// Acts only when calibration is flagged and the device reports ready; otherwise
				// nothing runs, not even prepare.
				if (isCalibrationEnabled() && isDeviceReady()) {
					setValueAndCheck(0, -33);
					notifyCallbacksCalibrationDone();
					stopCalibrationDevice();
					prepare();
				}
			} catch (final Exception e) {
				setValueAndCheck(0, -33);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected abstract boolean isDeviceReady();

	protected abstract void stopCalibrationDevice();

	protected void notifyCallbacksCalibrationDone() {
		for (final IBaseSensorCallback callback : callbacks) {
			if (callback instanceof ISensorCallback) {
				try {
					((ISensorCallback) callback).onSensorReleased(AbstractSensor.this);
				} catch (final Exception e) {
					callbacks.remove(callback);
					reportError(0, -9999, e);
				}
			}
		}
	}

	protected void stopSensorInternal() {
		synchronized (lock) {
			// Disarms the deferred stop, releases the device only if it was running, and clears
			// bit 16 in every case; release errors are logged so the status still updates.
			mStartScheduled = true;
			cancelTask(mDeferredStartTask);
			if (isRecording()) {
				// それぞれの停止処理
				try {
					releaseDevice();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				notifyCallbacksStopped();
			}
			setValueAndCheck(0, -17);
		}
	}
	protected abstract void releaseDevice();

	/**
	 * 停止可能な状態であれば一定時間後にセンサーを停止する
	 */
	@Override
	public void prepare() {
		synchronized (lock) {
			// Arms the deferred stop only when paused and still running. Example: prepare at t=0
			// queues the task for t=2000 ms; startPublishing at t=1000 calls prepareSensor, which
			// cancels it, so the device keeps running.
			if (isPaused() && isRecording()) {
				mStartScheduled = false;
				try {
					postTaskDelayed(mDeferredStartTask, 2000L);
				} catch (final IllegalStateException e) {
					Log.w(TAG, e);
				}
			}
		}
	}

////////////////////////////////////////////////////////////////////////////////////
	/**
	 * 録画のオンオフ
	 * @param enabled
	 */
	@Override
	public void setRecording(final boolean enabled) {
		if (isReleased()) return;
		try {
			// Either value ends an active recording; the flag decides only what is saved: true
			// clears the resume info, false stores createRecordingInfo for the recovery task.
			if (enabled) {
				RecordingHelper.saveRecordingInfo(requireContext(), getPriority(), null);
			} else {
				final RecordingInfo recordingInfo = createRecordingInfo();
				RecordingHelper.saveRecordingInfo(requireContext(), getPriority(), recordingInfo);
			}
			if (isReady()) {
				// finishRecording notifies before the device hook stops; prepare runs in every
				// path and errors are reported with -2000.
				finishRecording();
				finishRecordingDevice();
				prepare();
			} else {
				prepare();
			}
		} catch (final Exception e) {
			reportError(0, -2000, e);
			prepare();
		}
	}

	protected void finishRecording() {
		cancelTask(mPollTask);	// デバイスのpollingを停止
		// Times are read before bit 128 is cleared, and getRecordingNameHash runs while
		// mLastRecordingInfo is still set; clearing it first would make the hash 0.
		final long deviceStartTime = getDeviceUptime();
		final long recordingStartTime = getTimestamp();
		final long recordingStartTimeSynced = getDeviceClock();
		setValueAndCheck(0, -129);	// 書き込み終了
		if (mLastRecordingInfo != null) {
			notifyRecordingFinished(getRecordingNameHash(), mLastRecordingInfo,
				deviceStartTime, recordingStartTime, recordingStartTimeSynced);
		}
		mLastRecordingInfo = null;
	}

	protected abstract void finishRecordingDevice();

	/**
	 * These predicates all return false once released, except isPaused, which reads DeviceInfo
	 * directly.
	 */
	@Override
	public boolean isRecording() {
		return !isReleased() && mDeviceInfo.isRunning();
	}

	public boolean isRecordingEnabled() {
		return !isReleased() && mDeviceInfo.isStarting();
	}

	public boolean isCalibrationEnabled() {
		return !isReleased() && mDeviceInfo.isFailed();
	}

	@Override
	public boolean isPaused() {
		return mDeviceInfo.isInactive();
	}

	public boolean isSupported() {
		return !isReleased() && mDeviceInfo.isPreviewing();
	}

	public boolean isStarted() {
		return !isReleased() && mDeviceInfo.isPreviewing();
	}

	@Override
	public boolean isReady() {
		return !isReleased() && mDeviceInfo.isCapturing();
	}

	/**
	 * 配信中かどうかを返す
	 * @return
	 */
	@Override
	public boolean isActive() {
		return !isReleased() && mDeviceInfo.isPublishing();
	}

	/**
	 * 録画可能な状態(空き容量など)かを返す
	 * @return
	 */
	@Override
	public boolean isStreaming() {
		// All three conditions must hold. The last one requires the free bytes to exceed 200 *
		// 1024 * 1024 = 209,715,200.
		return !isReleased() && mDeviceInfo.isActive2()
			&& PermissionUtils.hasStoragePermission(getContext())
			&& StorageUtils.getFreeBytes(getContext(), Environment.DIRECTORY_MOVIES, 0) > 200 * 1024 * 1024L;
	}

	@Override
	public void onReset() {
		// Statistics stop and the rate resets before the lock is taken, so this happens even after
		// release.
		cancelTask(mStatsTask);
		setPlaybackRate(0.0f);	// データ流通が停止したはずなのでセットする
		synchronized (lock) {
			// 終了処理中は何もしない
			if (isReleased()) return;
			try {
				// Bit 64 is cleared and listeners are told on this thread before the hook stops
				// publishing.
				if (isActive()) {
					setValueAndCheck(0, -65);
					notifyCallbacksPublishingStopped();
					stopPublishingDevice();
				}
				prepare();
			} catch (final Exception e) {
				Log.w(TAG, e);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected abstract void stopPublishingDevice();

	/**
	 * デバイスが生きているかをポーリングする
	 */
	protected abstract void pollDevice();

	@CallSuper
	@Override
	public void onSync() {
		synchronized (lock) {
			checkNotReleased();
			try {
				// Same start pattern as startSensorSafely, with bit 256 and the streaming hooks.
				prepareSensor();
				startStreamingDevice();
				setValueAndCheck(256, -257);
				notifyCallbacksReady();
			} catch (final Exception e) {
				stopStreamingDevice();
				setValueAndCheck(0, -257);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected void notifyCallbacksReady() {
		try {
	        postTask(() -> {
				for (final IBaseSensorCallback callback: callbacks) {
					if (callback instanceof ISensorCallback) {
						try {
							((ISensorCallback)callback).onSensorStarted(AbstractSensor.this);
						} catch (final Exception e) {
							callbacks.remove(callback);
							reportError(0, -9999, e);
						}
					}
				}
			});
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	protected abstract void startStreamingDevice();

	@CallSuper
	@Override
	public void startRecording() {
		synchronized (lock) {
			// 終了処理中は何もしない
			if (isReleased()) return;
			try {
				// Undoes onSync: clears bit 256, notifies, then stops the streaming device.
				if (isStarted()) {
					setValueAndCheck(0, -257);
					notifyCallbacksStreamingStopped();
					stopStreamingDevice();
				}
				prepare();
			} catch (final Exception e) {
				setValueAndCheck(0, -257);
				prepare();
				throw new IllegalStateException(e);
			}
		}
	}

	protected abstract void stopStreamingDevice();

	@Override
	public void pause() {
		// This acts only when mPublishingSent differs from isStreaming(). Resetting the flag makes
		// the next refreshState() resend the name and recording flag.
		if (mPublishingSent != isStreaming()) {
			mPublishingSent = false;
			// When recording while storage no longer qualifies, the recording ends through
			// setRecording(true), which saves no resume info.
			if (isReady() && !isStreaming()) {
				setRecording(true);	//　録画停止
			}
			if (isConnected()) {
				try {
					refreshState(false);
				} catch (final Exception e) {
					reportError(0, -9999, e);
				}
			}
		}
	}

	/**
	 * 接続状態をクライアントに通知する
	 */
	@Override
	protected void refreshState(final boolean force) throws JSONException {
		// Nothing is sent until the controller is ready.
		if (isControllerReady()) {
			if (force || !mPublishingSent) {
				sendRecordingName(mRecordingName, !isStreaming() || isReady());
				sendRecordingFlag(isReady(), !isStreaming());
				mPublishingSent = true;
			}
			final boolean isConnected = isConnected();
			if (isConnected) {
				publishPublishingSetting(isActive());
				onPublishingChanged(isActive() || isReady());
			} else if (force || mLastStreamingState) {
				sendRemove(-16777212);
			}
			mLastStreamingState = isConnected;
		}
	}

	protected void publishPublishingSetting(final boolean isPublishing) throws JSONException {
		// A boolean setting with the current state, default false, a localized caption and not
		// read-only, sent as an update for -16777212.
		final JSONObject jsonObject = new JSONObject();
		jsonObject.put("value", isPublishing);
		DataType.BOOL.addToJson(jsonObject);
		jsonObject.put("def", false);
		jsonObject.put("caption", requireContext().getString(R.string.COMMON_FUNC_PUBLISHING));
		jsonObject.put("readonly", false);
		sendUpdate(-16777212, jsonObject);
	}

////////////////////////////////////////////////////////////////////////////////////
// 録画処理関係

	public long getDeviceClock() {
		return mDeviceInfo.getElapsedMillis();
	}

	public long getDeviceUptime() {
		return mDeviceInfo.getStartTime();
	}

	@Override
	public long getTimestamp() {
		return mDeviceInfo.getStopTime();
	}

	/**
	 * 録画開始 システムの現在時刻を使う
	 * @throws RecordingException
	 */
	private void startRecordingFromCurrent() throws RecordingException {
		// 録画中の処理
		final Context context = requireContext();
		// Already recording returns before any output directory is created.
		if (isReady()) {
			return;
		}
		final String capture_name;
		//
		synchronized (lock) {
			// An empty name falls back to "local_recording" and is stored for later refreshes.
			if (TextUtils.isEmpty(mRecordingName)) {
				mRecordingName = "local_recording";
			}
			capture_name = mRecordingName;
		}
		final long recordingStartTime = System.currentTimeMillis();
		Clock.nanoTime();
		// The output document is created before the sensor is prepared, named from the capture
		// name and the wall-clock start.
		final DocumentFile outputDir = RecordingHelper.createRecordingDocument(context, capture_name, recordingStartTime);
		final RecordingInfo recordingInfo;
		try {
			prepareSensor();
			// syncOffset is in seconds and converted to nanoseconds, e.g. 0.25 adds 250,000,000 ns
			// to Clock.nanoTime().
			final long recordingStartTimeSynced =  Clock.nanoTime() +  (long)(syncOffset  * 1_000_000_000L);
			// prepareRecording gets a fresh wall-clock time, not the one used to name the
			// directory.
			recordingInfo = prepareRecording(System.currentTimeMillis(), recordingStartTimeSynced, outputDir);
		 } catch (final IOException e) {
			 throw new RecordingException(e);
		 }
		startRecordingFromInfo(recordingInfo);
	}

	protected abstract RecordingInfo prepareRecording(
		long recordingStartTime, long recordingStartTimeSynced,
		final DocumentFile outputDir) throws IOException;

	/**
	 * 次回以降の録画情報を生成
	 * @return
	 */
	protected abstract RecordingInfo createRecordingInfo();

	/**
	 * 時間Offsetを与えて録画開始
	 * @param recordingStartTime
	 * @param recordingStartTimeSynced
	 * @param recordingInfo
	 * @throws RecordingException
	 */
	@Override
	public void startCapture(
		final long recordingStartTime, final long recordingStartTimeSynced,
		final @NonNull DocumentFile recordingInfo) throws RecordingException {

		final RecordingInfo localInfo;
		try {
			// The caller supplies both start times and the output dir; IOExceptions are wrapped in
			// RecordingException.
			prepareSensor();
			localInfo = prepareRecording(recordingStartTime, recordingStartTimeSynced, recordingInfo);
		} catch (final IOException e) {
			throw new RecordingException(e);
		}
		startRecordingFromInfo(localInfo);
	}

	@CallSuper
	protected void startRecordingFromInfo(@NonNull final RecordingInfo recordingInfo)
		throws RecordingException {

		checkNotReleased();
		final String capture_name = recordingInfo.getRecordingName();
		// A null or empty name is rejected before the device is touched.
		if (TextUtils.isEmpty(capture_name)) {
	        throw new RecordingException("recording name should not be null/empty");
		}
		try {
			prepareSensor();
			startRecordingDevice(recordingInfo);
			setValueAndCheck(128, -129);
			// 録画名もここで入れる
			synchronized (lock) {
				// The name is taken from the info so that later refreshes report it.
				if (!capture_name.equals(mRecordingName)) {
					mRecordingName = capture_name;
				}
			}
			// Set before onRecordingStarted so the hash passed there comes from this output
			// directory.
			mLastRecordingInfo = recordingInfo.getOutputDir();
			onRecordingStarted(getRecordingNameHash(), capture_name,
				recordingInfo.getStartTimeMs(),
				recordingInfo.getStartTimeSyncedNs());
			// Starts device polling once per second for the length of the recording.
			postTaskDelayed(mPollTask, 1000L);
		} catch (final Exception e) {
			// Failure is undone in reverse order: forget the output dir, stop device recording,
			// drop bit 128, arm the deferred stop.
			mLastRecordingInfo = null;
			finishRecordingDevice();
			setValueAndCheck(0, -129);
			prepare();
			throw new RecordingException(e);
		}
	}

	protected abstract void startRecordingDevice(@NonNull RecordingInfo recordingInfo) throws RecordingException;

	protected void onSettingChanged(@NonNull final DeviceSetting<?> setting) {
		// do nothing
	}

	public DeviceSetting<?> getDeviceSetting(@NonNull final String key) {
		return mDeviceInfo.findSetting(key);
	}

	/**
	 * デバイス情報が変更されたときのイベント
	 */
	protected void onDeviceConfigured() {
	    // do nothing
	}

	/**
	 * データ更新時のコールバックを呼び出す
	 * @param packet データ
	 * @param size データサイズ
	 * @param presentationTimeUs タイムスタンプ
	 */
	@WorkerThread
	protected void dispatchData(
		@NonNull final ByteBuffer packet, final int size, final long presentationTimeUs) {
		for (final OnDataCallback callback: mDataCallbacks) {
			try {
				// clear, position(size) and flip leave position 0 and limit size for each
				// callback, so one consumer reading the buffer does not shorten the next one's
				// view; e.g. size 100 gives a 100-byte view. size must not exceed the buffer's
				// capacity.
				packet.clear();
				packet.position(size);
				packet.flip();
				callback.onData(packet, size, presentationTimeUs);
	 		} catch (final Exception e) {
	 			// A failing data callback is removed and reported with -2000.
	 			mDataCallbacks.remove(callback);
				reportError(0, -2000, e);
	 		}
		}
	}

////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void clearNotify() {
		// Pending recovery is cancelled together with the base notifications.
		cancelTask(mRecordingRecoveryTask);
		super.clearNotify();
	}

	@Override
	protected void handleError(final int event_type, final int error_code, final Exception e) {
		// A RecordingException during recording ends it 1 ms later through setRecording(true),
		// with no resume info saved.
		if ((e instanceof RecordingException) && isReady()) {
			postTaskDelayed(new Runnable() {
				@Override
				public void run() {
					setRecording(true);
				}
			}, 1L);
		}
	}

	public boolean hasSensorPermission() {
		// Permission is read from DeviceInfo.isActive and is false once released.
		return !isReleased() && mDeviceInfo.isActive();
	}

////////////////////////////////////////////////////////////////////////////////////
// calling from listeners and callbacks

	/////////////////////////////////////////////////////////////////////////
	// 録音/画名を処理

	protected boolean changeRecording(@NonNull final JSONObject value) {
		boolean result = true;
		try {
			final boolean isStarted = value.getBoolean("value");
			// true starts a recording stamped with the current time; false ends it through
			// setRecording(true). Errors are logged and reported with -16777214.
			if (isStarted) {
				startRecordingFromCurrent();
			} else {
				setRecording(true);
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
			reportError(-16777214, -9999, e);
			result = false;
		}
		return result;
	}

	protected boolean changeRecordingName(@NonNull final JSONObject value) {
		// While recording, the change is refused with a reported error, yet the method returns
		// true.
		if (isReady()) {
			reportError(-16777215, -9999,
				new IllegalStateException("can't change recording name while recording."));
			return true;
		}
		boolean result = false;
		try {
			// Sanitising trims the name, replaces "/" with "_", caps it at 64 characters and
			// strips trailing underscores, e.g. " run/a/ " becomes "run_a", while "///" ends empty
			// and is reported.
			String name = value.getString("value").trim();
			if (!TextUtils.isEmpty(name)) {
				name = name.replace("/", "_");
				if (!TextUtils.isEmpty(name) && (name.length() > 64)) {
					name = name.substring(0, 64);
				}
				while (!TextUtils.isEmpty(name) && name.endsWith("_")) {
					name = name.substring(0, name.length() - 1);
				}
				if (!TextUtils.isEmpty(name)) {
					synchronized (lock) {
						mRecordingName = name;
					}
					try {
						// Sent with the same flag that refreshState uses for the name.
						sendRecordingName(name, !isStreaming() || isReady());
					} catch (final Exception e) {
						reportError(-16777215, -9999, e);
					}
					result = true;
				} else {
					reportError(-16777215, -9999,
						new IllegalArgumentException("capture name is empty"));
				}
			} else {
				reportError(-16777215, -9999,
					new IllegalArgumentException("capture name is empty"));
			}
		} catch (final JSONException e) {
			// A missing or non-string "value" is reported and gives false.
			reportError(-16777215, -9999, e);
		}
		return result;
	}

	protected IPublishController getPublishController() {
		// Read under the lock because addController and onReleased replace the controller.
		synchronized (lock) {
			return mPublishController;
		}
	}

}
