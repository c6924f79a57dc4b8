/*
 * Binds to a SensorService in this app and forwards sensor queries, callbacks and recording
 * commands to it. connectionState tracks the binding under lock: 0 unbound, 1 binding, 2
 * connected, 3 unbound after a connection. The getters read the current service and return null
 * before it arrives. registerCallback, reset, the recording calls and refresh block in
 * awaitService until the binder is delivered. The constructor starts binding, and after release
 * every public method except release and unregisterCallback throws IllegalStateException.
 */
package com.zaldedor.sensor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbDevice;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zaldedor.exceptions.RecordingException;

import java.lang.ref.WeakReference;
import java.util.Collection;

/**
 * センサーのクライアント側利用クラス
 */
public class SensorClient {
	private static final String LOG_TAG = "SensorClient";

	public interface Callback {
		public void onConnected();
		public void onDisconnected();
	}

	protected final Object lock = new Object();
	protected final WeakReference<Context> contextRef;
	protected SensorService service;
	private int connectionState = 0;

	private volatile boolean released = false;		// release()の呼び出し後にtrue
	private final Callback callback;

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder binder) {
			synchronized (lock) {
				// Only a pending bind moves to connected; the service is stored either way and
				// waiters in awaitService are woken, while onConnected runs outside the lock.
				if (connectionState == 1) {
					connectionState = 2;
				}
				service = ((SensorService.LocalBinder)binder).getService();
				lock.notifyAll();
			}
			callback.onConnected();
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			callback.onDisconnected();
			synchronized (lock) {
				// Resetting to 0 lets bindService bind again, unlike the state 3 left by
				// unbindService.
				connectionState = 0;
				service = null;
				lock.notifyAll();
			}
		}
	};

	/**
	 * コンストラクタ
	 * @param context 呼び出し元Contextへの弱参照が保持される
	 */
	public SensorClient(@NonNull final Context context, final Class<? extends SensorService> serviceClass, @NonNull final Callback callback) {
		contextRef = new WeakReference<Context>(context);
		this.callback = callback;
		bindService(serviceClass);
	}

	private void checkNotReleased() {
		if (released)
			throw new IllegalStateException("already released");
	}

	/**
	 * バインド処理が完了するまで現在のスレッドをブロックする
	 * バインド中でない場合や割り込まれた場合はnullを返すことがある
	 */
	private SensorService awaitService() {
		SensorService result = null;
		synchronized (lock) {
			if ((connectionState == 1) || (connectionState == 2)) {
				// Waits in one-second slices so that a release or a state change is noticed; it
				// returns null at once when no bind is pending or active, and also on interrupt.
				for (; ((connectionState == 1) || (connectionState == 2)) && (service == null) && !released;) {
					try {
						lock.wait(1000); // wait until the service is bound
					} catch (final InterruptedException e) {
						break;
					}
				}
				result = service;
			}
		}
		return result;
	}

	private SensorService getCurrentService() {
		synchronized (lock) {
			return service;
		}
	}

	/**
	 * IBaseSensorを取得する
	 */
	public IBaseSensor getSensor(final int id) {
		checkNotReleased();
		final SensorService service = getCurrentService();
		return service != null ? service.getSensorById(id) : null;
	}

	public UVCSensor getSensor(final UsbDevice device) {
		checkNotReleased();
		final SensorService service = getCurrentService();
		return (service != null) && (device != null) ? service.getUvcSensor(device) : null;
	}

	/**
	 * 指定したセンサータイプに一致するセンサーを取得する
	 */
	public Collection<IBaseSensor> getSensors(final SensorType type) {
		checkNotReleased();
		final SensorService service = getCurrentService();
		return service != null ? service.getSensorsByType(type) : null;
	}

	/**
	 * Context.unbindService is called once a service has been delivered or a bind is pending.
	 */
	protected void unbindService() {
		boolean _connected;
		synchronized (lock) {
			// Unbinding is only needed when a binder was delivered or a bind is pending; a pending
			// bind returns to 0, and a completed one moves to 3 so bindService will not bind
			// again.
			_connected = (service != null) || (connectionState == 1);
			service = null;
			if (connectionState == 1) {
				connectionState = 0;
			}
			if (connectionState == 2) {
				// mark as unbound after having been connected
				connectionState = 3;
			}
		}
		if (_connected) {
			final Context context = contextRef.get();
			if (context != null) {
				context.unbindService(serviceConnection);
			}
		}
	}

	public void registerCallback(@NonNull final ISensorCallback callback) {
		checkNotReleased();
		final SensorService service = awaitService();
		if (service != null) {
			service.addCallback(callback);
		} else {
			throw new IllegalStateException("SensorService not ready");
		}
	}

	protected void bindService(final Class<? extends SensorService> serviceClass) {
		final Context context = contextRef.get();
		if (context != null) {
			synchronized (lock) {
				// Binds only from state 0 with no service; the intent uses the service class name
				// as its action and is limited to this app's package.
				if ((connectionState == 0) && (service == null)) {
					connectionState = 1;		// set to connecting state
					final Intent intent = new Intent(serviceClass.getName());
					intent.setPackage(context.getPackageName());
					final boolean connected = context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					if (!connected) {
						connectionState = 0;	// failed to bind, reset connection state flag
						Log.w(LOG_TAG, "failed to bindService");
					}
				}
			}
		}
	}

	public Collection<IBaseSensor> getAllSensors() {
		checkNotReleased();
		final SensorService service = getCurrentService();
		return (service != null) ? service.getAllSensors() : null;
	}

	public void unregisterCallback(@NonNull final ISensorCallback callback) {
		// Not guarded by the released flag, so it can run after release, where awaitService finds
		// no service and nothing happens.
		final SensorService service = awaitService();
		if (service != null) {
			service.removeCallback(callback);
		}
	}

	public void pause() {
		checkNotReleased();
		final SensorService service = getCurrentService();
		if (service != null) {
			service.removeKeySensor();
		}
	}
	
	public void resume() {
		checkNotReleased();
		final SensorService service = getCurrentService();
		if (service != null) {
			service.addKeySensor();
		}
	}

	public void reset() {
		checkNotReleased();
		final SensorService service = awaitService();
		if (service != null) {
			service.resetSensors();
		} else {
			throw new IllegalStateException("SensorService not ready");
		}
	}

	// 一度curentServiceをnullにしたら継続使用できない
	public void release() {
		// Checked before being set, so a later call, such as the one from finalize, does nothing.
		if (!released) {
			released = true;
			callback.onDisconnected();
			unbindService();
		}
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			release();
		} finally {
			super.finalize();
		}
	}

	public void startRecording() throws RecordingException {
		checkNotReleased();
		final SensorService service = awaitService();
		if (service != null) {
			service.startRecording(null);
		} else {
			throw new RecordingException("SensorService not ready");
		}
	}

	public void stopRecording() {
		checkNotReleased();
		// Unlike startRecording, a missing service is only logged here.
		final SensorService service = awaitService();
		if (service != null) {
			service.stopRecording();
		} else {
			Log.w(LOG_TAG, "Sensor is not ready");
		}
	}

	public void refresh() {
		checkNotReleased();
		final SensorService service = awaitService();
		if (service != null) {
			// Makes the same service call as reset, but logs instead of throwing when no service
			// is ready.
			service.resetSensors();
		} else {
			Log.w(LOG_TAG, "Sensor is not ready");
		}
	}
}
