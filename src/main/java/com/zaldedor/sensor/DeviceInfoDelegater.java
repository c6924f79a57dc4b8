package com.zaldedor.sensor;

import android.content.Context;
import android.util.Log;

import com.zaldedor.common.R;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingString;

import java.lang.ref.WeakReference;
import java.util.concurrent.FutureTask;

/**
 * Runs onExecute on AppConst.threadPool and, when it returns false, queues applyInfo afterwards.
 * Context and info are held weakly, so either may be gone by the time the task runs.
 */
abstract class DeviceInfoDelegater {
	private static final String TAG = "DeviceInfoDelegater";

	private Loader loader;
	private final WeakReference<Context> contextRef;
	private final WeakReference<DeviceInfo> infoRef;

	protected DeviceInfoDelegater(final Context context, final DeviceInfo info) {
		contextRef = new WeakReference<Context>(context);
		infoRef = new WeakReference<DeviceInfo>(info);
	}

	/**
	 * start background task
	 */
	public synchronized void start() {
		// Only one loader at a time: a running one is cancelled before it is replaced.
		cancelLoad();
		// Assigned before execute, so isLoading() called from inside onExecute already sees this
		// loader.
		loader = new Loader(this);
		loader.execute();
	}

	/**
	 * cancel background task
	 */
	public synchronized void cancelLoad() {
		if (isLoading()) {
			if (loader != null) {
				loader.cancel();
			}
		}
		loader = null;
	}

	/**
	 * add device name settings
	 */
	protected void addNameSetting(final Context context, final DeviceInfo info) {
		final int key = info.getDeviceKey();
		// Every existing setting is removed here, so subclasses must add their own settings after
		// this call.
		info.clearSettings();
		info.addSetting(new DeviceSettingString(context, key, "app_key_device_name",
			context.getString(R.string.setting_title_name),
			context.getString(R.string.setting_summary_name),
			info.getDeviceName()));
		enableLastSetting(info);
	}

	/**
	 * mark the last DeviceSetting as divided
	 */
	protected void enableLastSetting(final DeviceInfo info) {
		// Marks whichever setting is last at call time, so call it right after adding that
		// setting.
		final DeviceSetting _setting = info.getSetting(info.getSettingCount() - 1);
		if (_setting != null) {
			_setting.setDivided(true);
		}
	}

	public Context getContext() {
		return contextRef.get();
	}

	/** 非同期処理(ロードタスク)中か */
	public synchronized boolean isLoading() {
		return (loader != null) && loader.isRunning();
	}

	public synchronized void stop() {
		cancelLoad();
	}

	/**
	 * override to implement actual data retrieval
	 * @return should return true to finish background task immediately, false to finalize/notify state change
	 */
	protected abstract boolean onExecute(final DeviceInfo info);

	/**
	 * apply settings to info.
	 */
	protected void applyInfo(final DeviceInfo info) {
		if (info != null) {
			info.refreshSettings();
			info.notifyChangedSoon();
		}
	}

	/** data loading task runner */
	private static final class Loader implements Runnable {
		private final DeviceInfoDelegater delegater;
		private final FutureTask<Void> task;

		public Loader(final DeviceInfoDelegater delegater) {
			this.delegater = delegater;
			task = new FutureTask<Void>(this, null);
		}

		/** cancel this loader */
		public void cancel() {
			// cancel(false) does not interrupt; onExecute stops only by polling isLoading(), which
			// turns false once the task is cancelled.
			task.cancel(false);
		}

		/** is this loader running ? */
		public boolean isRunning() {
			return !task.isCancelled() && !task.isDone();
		}

		/** start this loader */
		public synchronized void execute() {
			AppConst.threadPool.execute(task);
		}

		/** invoked by task */
		@Override
		public void run() {
			try {
				// A true result ends here without applyTask; this return skips clearing loader,
				// but isLoading() is still false once the FutureTask is done.
				if (task.isCancelled() || delegater.onExecute(delegater.infoRef.get())) {
					// if onExecute finished with finalized state, it returns true
					return;
				}
				if (task.isCancelled())
				{
					return; // already stopped/cancelled
				}
				// Settings are applied in a separate pool task, only after onExecute has filled
				// them.
				AppConst.threadPool.execute(delegater.applyTask);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
			synchronized (delegater) {
				if (delegater.loader == this) {
					delegater.loader = null;
				}
			}
		}

	}

	/**
	 * Task for finalize refresh
	 */
	private final Runnable applyTask = new Runnable() {
		@Override
		public void run() {
			try {
				applyInfo(infoRef.get());
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	};

}
