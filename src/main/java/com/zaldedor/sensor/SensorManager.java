/*
 * Keeps the app's sensors in a map keyed by name, inherited from LockedMap, and offers lookups,
 * state queries and bulk actions over them. Each query and bulk action walks values() between
 * readLock and a readUnlock placed in finally, so the lock is released on early returns and on
 * exceptions; setPtsOffset alone takes the write lock. The bulk actions treat ISensor and
 * AppSensor instances differently by runtime type, while the state queries count ISensor instances
 * only.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.util.Log;

import lib.common.utils.LockedMap;

import com.zaldedor.exceptions.RecordingException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Android端の各固有センサーインスタンスを管理するためのクラス
 */
public class SensorManager extends LockedMap<String, IBaseSensor> {
	private static final String TAG = SensorManager.class.getSimpleName();
//--------------------------------------------------------------------------------
	public SensorManager() {
	}

	@Override
	public void writeLock() {
		super.writeLock();
	}

	@Override
	public void writeUnlock() {
		super.writeUnlock();
	}

	/** registers the sensor under name, replacing one already there */
	public void registerSensor(final String name, final IBaseSensor sensor) {
		put(name, sensor);
	}

	public IBaseSensor unregisterSensor(final String name) {
		return remove(name);
	}

	public IBaseSensor getSensor(final String name) {
		return get(name);
	}

	/** a snapshot of the registered sensors */
	public Collection<IBaseSensor> getSensors() {
		return values();
	}

	public int getSensorCount() {
		return size();
	}

	/**
	 * Looks up by the argument's getName(), so it returns whatever is registered under that name,
	 * which need not be the instance passed in; a null argument throws NullPointerException.
	 */
	public IBaseSensor getSensorByKey(final IBaseSensor sensor) {
		return get(sensor.getName());
	}

	/**
	 * Null values are skipped, the iteration order of values() decides which match is first, and
	 * null comes back when no sensor has the type.
	 */
	public IBaseSensor getFirstSensorByType(final SensorType sensorType) {
		readLock();
		try {
			for (final IBaseSensor sensor: values()) {
				if ((sensor != null) && (sensor.getType() == sensorType)) {
					return sensor;
				}
			}
		} finally {
			readUnlock();
		}
		return null;
	}

	/**
	 * 現在録画をしているかどうかを取得
	 */
	public boolean isAnyCapturing() {
		readLock();
		try {
			// Returns true at the first ISensor whose isStreaming() is true; other sensor types
			// are ignored and an empty map gives false.
			for (final IBaseSensor sensor : values()) {
				if ((sensor instanceof ISensor) && ((ISensor)sensor).isStreaming()) {
					return true;
				}
			}
		} finally {
			readUnlock();
		}
		return false;
	}

	/**
	 * パブリッシュ中かどうかを取得
	 */
	public boolean isAnyStreaming() {
		readLock();
		try {
			for (final IBaseSensor sensor : values()) {
				// An ISensor counts when it is active or ready and isPaused() is false.
				if ((sensor instanceof ISensor) && (((ISensor)sensor).isActive() || ((ISensor)sensor).isReady())
					&& !sensor.isPaused()) {

					return true;
				}
			}
		} finally {
			readUnlock();
		}
		return false;
	}

	/**
	 * いずれかのセンサーが録画待機の状態
	 */
	public boolean isAnyRecording() {
		readLock();
		try {
			for (final IBaseSensor sensor : values()) {
				// Same test as countRecording, but stops at the first ready ISensor.
				if ((sensor instanceof ISensor) && ((ISensor)sensor).isReady()) {
					return true;
				}
			}
		} finally {
			readUnlock();
		}
		return false;
	}

	/**
	 * 録画を開始する
	 */
	public void startRecording(long startTimeMs, long startTimeSyncedNs, DocumentFile recording) throws RecordingException {
		readLock();
		try {
			for (IBaseSensor sensor : values()) {
				// Only an ISensor that is streaming and not yet ready gets startCapture; any
				// sensor failing that test is then checked for AppSensor, which is told a
				// recording started and given the target file. A RecordingException leaves the
				// loop at once, so sensors later in the map are not started, while finally still
				// releases the lock.
				if ((sensor instanceof ISensor) && (((ISensor) sensor).isStreaming())&& !((ISensor) sensor).isReady()) {
					((ISensor) sensor).startCapture(startTimeMs, startTimeSyncedNs, recording);
				} else if (sensor instanceof AppSensor) {
					((AppSensor) sensor).updateRecording(true, recording);
				}
			}
		} finally {
			readUnlock();
		}
	}

	public void stopAll() {
		readLock();
		try {
			for (final IBaseSensor sensor : values()) {
				// Calls prepare() on every value whatever its type; an exception from one sensor
				// ends the loop, unlike startAll and stopPublishing, which log and continue.
				sensor.prepare();
			}
		} finally {
			readUnlock();
		}
	}

	public void setPtsOffset(final double offset, final double jitter) {
		// The write lock keeps the map unchanged and excludes readers while each ISensor gets the
		// offset through setPtsOffset.
		writeLock();
		try {
			for (IBaseSensor sensor: values()) {
				if (sensor instanceof ISensor) {
					((ISensor)sensor).setPtsOffset(offset, jitter);
				}
			}
		} finally {
			writeUnlock();
		}
	}

	public IBaseSensor getSensorById(int id) {
		readLock();
		try {
			for (IBaseSensor sensor: values()) {
				// Matches getPriority() against id and returns the first hit in iteration order,
				// or null.
				if (sensor.getPriority() == id) {
					return sensor;
				}
			}
		} finally {
			readUnlock();
		}
		return null;
	}

	public Collection<IBaseSensor> getSensorsByType(SensorType type) {
		// The list is filled under the read lock and returned after unlocking, so the caller gets
		// its own collection that later map changes do not alter.
		Collection<IBaseSensor> sensors = new ArrayList<IBaseSensor>();
		readLock();
		try {
			for (IBaseSensor sensor : values()) {
				if (sensor.getType() == type) {
					sensors.add(sensor);
				}
			}
		} finally {
			readUnlock();
		}
		return sensors;
	}

	/**
	 * 録画待機状態のセンサーを数える
	 */
	public int countRecording() {
		int result = 0;
		readLock();
		try {
			for (final IBaseSensor sensor : values()) {
				// Counts ISensors whose isReady() is true; e.g. three ISensors of which two are
				// ready, plus one AppSensor, give 2.
				if ((sensor instanceof ISensor) && ((ISensor)sensor).isReady()) {
					result++;
				}
			}
		} finally {
			readUnlock();
		}
		return result;
	}

	/**
	 * 全センサーを開始状態にする
	 */
	public void startAll() {
		readLock();
		try {
			for (final IBaseSensor sensor : values()) {
				// AppSensor instances instead get updateRecording(false, null); a failure from
				// setRecording is logged per sensor so the remaining sensors are still switched.
				if (sensor instanceof ISensor) {
					try {
						((ISensor)sensor).setRecording(true);

					} catch (Exception e) {
						Log.w(TAG, e);
					}
				} else if (sensor instanceof AppSensor) {
					((AppSensor) sensor).updateRecording(false, null);
				}
			}
		} finally {
			readUnlock();
		}
	}


	/**
	 * 稼働中のセンサー数を取得
	 */
	public int countAvailable() {
		readLock();
		int result = 0;
		try {
			for (final IBaseSensor sensor : values()) {
				// Counts ISensors whose isRecording() is true; other types never count.
				if ((sensor instanceof ISensor) && ((ISensor)sensor).isRecording()) {
					result++;
				}
			}
		} finally {
			readUnlock();
		}
		return result;
	}

	/**
	 * アクティブなセンサーをリセットする
	 */
	public void stopPublishing() {
		readLock();
		try {
			for (final IBaseSensor sensor : values()) {
				// The try sits inside the loop, so an exception from one sensor's isActive or
				// onReset is logged and the remaining sensors are still reset.
				try {
					if (sensor instanceof ISensor) {
						if (((ISensor) sensor).isActive()) {
							((ISensor) sensor).onReset();
						}
					}
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		} finally {
			readUnlock();
		}
	}

}
