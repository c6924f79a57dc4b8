/*
 * Holds one sensor's identity (type, device key, uuid) and its changing state (name, description,
 * status bit flags, rate, enabled flag, start and stop times), passes it between components as a
 * Parcelable, and tells registered listeners when the state changes. Every setter and updateFrom
 * changes fields inside synchronized(lock) and calls notifyListeners only after leaving the block,
 * and only when a value really changed. The status word is read by the is... predicates and
 * rendered by describeStatus; while bit 0x800 is set, setStatus and updateStatus accept only 4099.
 */
package com.zaldedor.sensor;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * センサーの状態
 */
public class SensorStatus implements Parcelable {
	private static final String TAG = SensorStatus.class.getSimpleName();


	/**
	 * Rebuilds instances through the Parcel constructor; listeners are not parceled, so a rebuilt
	 * object starts with none.
	 */
	public static final Parcelable.Creator<SensorStatus> CREATOR = new Parcelable.Creator<SensorStatus>() {
		@Override
		public SensorStatus createFromParcel(final Parcel source) {
			return new SensorStatus(source);
		}

		@Override
		public SensorStatus[] newArray(final int size) {
			return new SensorStatus[size];
		}
	};

	/**
	 * Gives the label, an underscore and the device key as eight lowercase hex digits, e.g. VIDEO
	 * with key 255 gives "video_000000ff" and key -1 gives "video_ffffffff".
	 */
	public static String makeKey(final SensorType sensorType, final int deviceKey) {
		return String.format(Locale.US, "%s_%08x", sensorType.getLabel(), deviceKey);
	}

	public static interface OnStatusChangedListener {
		public void onStatusChanged(final SensorStatus sensorStatus);
	}

	/**
	 * True when both are null or a equals b.
	 */
	private static boolean objectsEqual(final String a, final Object b) {
		return (a == b) || ((a != null) && a.equals(b));
	}
	

//--------------------------------------------------------------------------------

	private final Object lock = new Object();
	protected final SensorType type;
	protected final String uuid;
	private final int deviceKey;
	private String name;
	private String description;
	/**
	 * Bit flags; the code tests bits 1 and 2, 0x40, 0x80, 0x100, 0x200, the groups 0x3f0 and
	 * 0x1c00, the bit 0x800 and the top bit 0x80000000.
	 */
	private int status;
	private float rate;
	private boolean enabled;
	private long startTime;
	private long stopTime;
	/**
	 * Iteration works on a snapshot, so a listener may add or remove listeners during its callback
	 * without a ConcurrentModificationException.
	 */
	private final Set<OnStatusChangedListener> listeners = new CopyOnWriteArraySet<OnStatusChangedListener>();

	private String describeTiming(final int _status) {
		final String timing;
		// Timing text is added only while capture bit 0x80 is set; otherwise the result is empty.
		if ((_status & 0x80) != 0) {
			timing = String.format(Locale.US, "(start=%d/%d,%s)", startTime, stopTime, getElapsedText());
		} else {
			timing = "";
		}
		return timing;
	}


	private static String describeStatus(final int _status) {
		final StringBuilder sb = new StringBuilder();
		// With none of 0x3f0 set the text is "idle" or "offline" by bit 2, plus "*" for the top
		// bit, e.g. 0x02 gives "idle" and 0x80000000 gives "offline*"; otherwise the set flags are
		// joined, e.g. 0xC0 gives "capturing-publishing", and 0x10 alone gives "active".
		if ((_status & 0x3f0) == 0) {
			sb.append(((_status & 2) == 2) ? "idle" : "offline");
			if ((_status & 0x80000000) == 0x80000000) {
				sb.append("*");
			}
		} else {
			boolean active = true;
			if ((_status & 0x80) != 0) {
				sb.append("capturing");
				active = false;
			}
			if ((_status & 0x40) != 0) {
				if (!active) { sb.append('-'); }
				sb.append("publishing");
				active = false;
			}
			if ((_status & 0x100) != 0) {
				if (!active) { sb.append('-'); }
				sb.append("previewing");
				active = false;
			}
			if (active) {
				sb.append("active");
			}
		}
		return sb.toString();
	}

	private static String formatDuration(final long milliSec) {
		final StringBuilder sb = new StringBuilder(10);
		// E.g. 3725000 ms gives sec 3725, min 62, hour 1 and so "1:02:05", while 65000 ms gives
		// "01:05" without an hour part.
		final long sec = milliSec / 1000;
		final long min = sec / 60;
		final long hour = min / 60;
		if (hour > 0) {
			sb.append(hour);
			sb.append(":");
		}
		sb.append(String.format(Locale.US, "%02d", min % 60)).append(":");
		sb.append(String.format(Locale.US, "%02d", sec % 60));
		return sb.toString();
	}

	/**
	 * Reads fields in exactly the order writeToParcel writes them; changing one side alone
	 * misassigns every later field.
	 */
	public SensorStatus(final Parcel in) {
		type = SensorType.fromId(in.readInt());
		deviceKey = in.readInt();
		name = in.readString();
		description = in.readString();
		status = in.readInt();
		rate = in.readFloat();
		enabled = in.readInt() != 0;
		uuid = in.readString();
		startTime = in.readLong();
		stopTime = in.readLong();
	}
	
	/**
	 * Copies every value field, uuid and stopTime included, without taking other's lock; the
	 * listener set is not copied, so the copy starts with none.
	 */
	public SensorStatus(final SensorStatus other) {
		type = other.type;
		deviceKey = other.deviceKey;
		name = other.name;
		description = other.description;
		status = other.status;
		rate = other.rate;
		enabled = other.enabled;
		uuid = other.uuid;
		startTime = other.startTime;
		stopTime = other.stopTime;
	}

	protected SensorStatus(final SensorType sensorType,
		final String uuidString, final int deviceKey, String name, final String description) {

		// type and deviceKey are set before defaultName() is called because the default name is
		// built from them; an empty or null uuidString gets a random UUID.
		type = sensorType;
		this.deviceKey = deviceKey;
		uuid = TextUtils.isEmpty(uuidString) ? UUID.randomUUID().toString() : uuidString;
		if (!TextUtils.isEmpty(name)) {
			this.name = name;
		} else {
			this.name = defaultName();
		}
		this.status = 0;
		this.description = description;
		rate = 0.0f;
		enabled = false;
		stopTime = 0;
		startTime = 0;
	}

	/**
	 * Comparison and copy run under the lock and listeners are told afterwards; hasSameState
	 * ignores stopTime and uuid and copyFrom leaves them as they are, so a difference only there
	 * returns false.
	 */
	public boolean updateFrom(final SensorStatus other) {
		boolean changed = false;
		synchronized (lock) {
			if ((type != other.type) || (deviceKey != other.deviceKey)) {
				throw new IllegalArgumentException(
					"mSensorType/deviceKey mismatch:this=" + this + ",other=" + other);
			}
			// 状態が同じかどうか
			if (!hasSameState(other)) {
				copyFrom(other);
				changed = true;
			}
		}
		if (changed) {
			notifyListeners();
		}
		return changed;
	}
	
	public void addListener(final OnStatusChangedListener listener) {
		if (listener != null) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(final OnStatusChangedListener listener) {
		listeners.remove(listener);
	}
	
	/**
	 * Each listener receives this object on the caller's thread with the lock not held; an
	 * exception from one is logged and the rest still run.
	 */
	protected void notifyListeners() {
		for (final OnStatusChangedListener listener : listeners) {
			if (listener != null) {
				try {
					listener.onStatusChanged(this);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
	}
	
	protected void copyFrom(final SensorStatus other) {
		name = other.name;
		description = other.description;
		status = other.status;
		rate = other.rate;
		enabled = other.enabled;
		startTime = other.startTime;
	}
	
	
	protected boolean hasSameState(final SensorStatus other) {
		return (status == other.status)
			&& (rate == other.rate) && (enabled == other.enabled)
			&& (startTime == other.startTime)
			&& objectsEqual(name, other.name)
			&& objectsEqual(description, other.description);
	}

	/**
	 * Returns false here, so setName notifies only when the stored name differs from the argument,
	 * unless a subclass overrides it.
	 */
	protected boolean isNameChanged(final String newName) {
		return false;
	}

	public void setRate(final float rate) {
		boolean changed = false;
		synchronized (lock) {
			// The float test uses !=, so setting NaN always counts as a change.
			if (this.rate != rate) {
				this.rate = rate;
				changed = true;
			}
		}
		if (changed) {
			notifyListeners();
		}
	}
	
	public float getRate() {
		synchronized (lock) {
			return rate;
		}
	}
	
	public String getRateText() {
		synchronized (lock) {
			// E.g. 12.5 gives "rate:  12.5": width five, one decimal.
			return String.format(Locale.US, "rate: %5.1f", rate);
		}
	}
	
	public int getStatus() {
		synchronized (lock) {
			return status;
		}
	}

	public String getStatusText() {
		final int _status;
		synchronized (lock) {
			// Status is copied under the lock and formatted after release.
			_status = status;
		}
		return SensorStatus.describeStatus(_status);
	}

	public SensorStatus setStatus(final int status) {
		boolean changed = false;
		synchronized (lock) {
			// 0x800のビットが立っている間は4099への変更のみ受け付ける
			if ((((this.status & 0x800) == 0) || (status == 4099)) && (this.status != status)) {
				changed = true;
				this.status = status;
			}
		}
		if (changed) {
			notifyListeners();
		}
		return this;
	}

	public SensorStatus updateStatus(final int statusBits, final int statusMask) {
		boolean changed = false;
		synchronized (lock) {
			// Bits set in statusMask are kept from the current status and statusBits is ORed in;
			// e.g. status 0x83, bits 0x40 and mask 0x03 give 0x43, dropping 0x80.
			final int newStatus = statusBits | (statusMask & status);
	        if (((status & 0x800) == 0) || (newStatus == 4099)) {
				if (status != newStatus) {
	                status = newStatus;
	                changed = true;
	            }
	        }
		}
		if (changed) {
			notifyListeners();
		}
		return this;
	}

	public boolean isActive() {
		synchronized (lock) {
			// Needs bit 2 and none of 0x1c00; 4099 contains 0x1000 and so reads as not active.
			// isReady applies the same test.
			return ((status & 2) == 2)
				&& ((status & 0x1c00) == 0);
		}
	}
	
	public boolean isRunning() {
		synchronized (lock) {
			// Adds to isActive's test bit 1 and at least one bit of 0x3f0.
			return ((status & 2) == 2)
				&& ((status & 1) == 1)
				&& ((status & 0x3f0) != 0)
				&& ((status & 0x1c00) == 0);
		}
	}
	
	public boolean isStarting() {
		synchronized (lock) {
			return ((status & 0x200) == 0x200);
		}
	}

	public boolean isCapturing() {
		synchronized (lock) {
			return ((status & 0x80) == 0x80);
		}
	}
	
	public boolean isReady() {
		synchronized (lock) {
			return ((status & 2) == 2)
				&& ((status & 0x1c00) == 0);
		}
	}

	public boolean isFailed() {
		synchronized (lock) {
			return (status & 0x20) == 0x20;
		}
	}
	public boolean isStale() {
		synchronized (lock) {
			return (status & 0x80000000) == 0x80000000;
		}
	}

	public boolean isPublishing() {
		synchronized (lock) {
			return (status & 0x40) == 0x40;
		}
	}

	public boolean isPreviewing() {
		synchronized (lock) {
			return (status & 0x100) == 0x100;
		}
	}

	/**
	 * 動作していない状態
	 */
	public boolean isInactive() {
		synchronized (lock) {
			return (status & 0x3e0) == 0;
		}
	}
	

	public SensorType getSensorType() {
		return type;
	}

	public boolean isSameSensor(final Object other) {
		// DeviceInfo and SensorStatus match on type and deviceKey alone, ignoring name, uuid and
		// state; any other object falls back to Object.equals, which is identity.
		if (other instanceof DeviceInfo) {
			final DeviceInfo device = (DeviceInfo) other;
			return (type == device.getSensorType()) && (deviceKey == device.getDeviceKey());
		} else if (other instanceof SensorStatus) {
			final SensorStatus status = (SensorStatus) other;
			return (type == status.type) && (deviceKey == status.deviceKey);
		}
		return super.equals(other);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		dest.writeInt(type.getId());
		dest.writeInt(deviceKey);
		dest.writeString(name);
		dest.writeString(description);
		dest.writeInt(status);
		dest.writeFloat(rate);
		dest.writeInt(enabled ? 1 : 0);
		dest.writeString(uuid);
		dest.writeLong(startTime);
		dest.writeLong(stopTime);
	}
	
	public int getDeviceKey() {
		return deviceKey;
	}

	public String defaultName() {
		return SensorStatus.makeKey(type, deviceKey);
	}

	public String getDisplayName() {
		synchronized (lock) {
			// An empty stored name falls back to the key from makeKey.
			return TextUtils.isEmpty(name) ? defaultName() : name;
		}
	}
	
	/**
	 * 録画開始からの経過時間[ミリ秒]
	 */
	public long getElapsedMillis() {
		synchronized (lock) {
			// Subtracts startTime from System.currentTimeMillis(), so the result is elapsed time
			// only if startTime is wall-clock milliseconds; 0 means not started and yields 0.
			return startTime != 0 ? (System.currentTimeMillis() - startTime) : 0;
		}
	}

	public String getElapsedText() {
		return formatDuration(getElapsedMillis());
	}

	public void setName(final String name) {
		boolean changed = false;
		synchronized (lock) {
			// The raw argument is compared, so passing null or "" when the stored name already
			// equals the default still counts as a change and notifies, while defaultName() is
			// stored.
			final boolean nameChanged = !objectsEqual(this.name, name);
			this.name = !TextUtils.isEmpty(name) ? name : defaultName();
			changed = isNameChanged(name) || nameChanged;
		}
		if (changed) {
			notifyListeners();
		}
	}

	/**
	 * 録画を開始した時刻
	 */
	public long getStartTime() {
		synchronized (lock) {
			// Returns 0 whenever bit 0x80 is clear, even if startTime holds a value; isCapturing
			// takes the same lock again, which Java monitors allow.
			return isCapturing() ? startTime : 0;
		}
	}

	/**
	 * 録画の開始・停止時刻を設定する, キャプチャ中でなければ両方とも0にする
	 */
	public void setTimes(final long startTimeNs, final long stopTimeNs) {
		boolean changed = false;
		synchronized (lock) {
			if (isCapturing()) {
				if (startTime != startTimeNs) {
					startTime = startTimeNs;
					changed = true;
				}
				if (stopTime != stopTimeNs) {
					stopTime = stopTimeNs;
					changed = true;
				}
			} else if (startTime != 0) {
				// Outside capture, clearing happens only when startTime is nonzero, so a nonzero
				// stopTime with startTime 0 stays; several changes still give one notification.
				startTime = stopTime = 0;
				changed = true;
			}
		}
		if (changed) {
			notifyListeners();
		}
	}

	public long getStopTime() {
		synchronized (lock) {
			return isCapturing() ? stopTime : 0;
		}
	}

	@Override
	public String toString() {
		// Status is read once so text and hex agree, e.g. default name and status 2 print
		// "SensorStatus(video_000000ff,idle/status=00000002)".
		final int _status = getStatus();
		return String.format(Locale.US, "SensorStatus(%s,%s/status=%08x)",
			getDisplayName(), getStatusText() + describeTiming(_status), _status);
	}

	public String getUuid() {
		return uuid;
	}
}
