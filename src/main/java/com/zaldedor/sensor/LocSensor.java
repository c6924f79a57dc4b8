/*
 * Feeds location fixes from the platform LocationManager into the sensor pipeline as 48-byte
 * little-endian records, and to registered LocationCallback listeners. initDevice requests updates
 * from both the GPS and network providers and posts a last-known fix if one exists. Every fix then
 * goes through onLocation. It stamps the fix with a strictly increasing microsecond time, keeps a
 * copy as lastLocation and posts the serialization to dispatchData, where a SensorRecorder or
 * LocPublisher may be registered. Starting recording, streaming or publishing re-posts
 * lastLocation, so the new consumer gets a sample without waiting for the next fix.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import lib.common.utils.PermissionUtils;
import lib.common.utils.Clock;

import com.zaldedor.exceptions.HasNoLocationPermissionException;
import com.zaldedor.exceptions.HasNoSensorPermissionException;
import com.zaldedor.exceptions.LocationException;
import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.publishing.IPublishController;
import com.serenegiant.media.SensorRecorder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class LocSensor extends AbstractSensor {
    private static final String tag = LocSensor.class.getSimpleName();

    /**
     * Controls whether onLocation calls LocationCallback listeners; it is recomputed from the
     * list, forced on by startStreamingDevice and forced off by stopStreamingDevice and
     * releaseDevice.
     */
    private volatile boolean hasCallbacks;

    /**
     * Present only while recording; pollDevice checks it for errors, and the recording methods set
     * and clear it under lock.
     */
    private ISensorSaver recorder;

    /**
     * Non-null while updates are requested; initDevice starts them only when it is null, and
     * stopLocationUpdates clears it.
     */
    private LocationManager locationManager = null;
    private long lastTimestamp;
    /**
     * -1 makes the first nextTimestamp always take the clock value.
     */
    private long lastTimeSeconds = -1L;

    LocSensor(final Context context, final DeviceInfo deviceInfo) {
        super(context, deviceInfo);
        // Value 2 is added to the flags only when location permission is held; pause recomputes
        // the same expression and compares permission before and after.
        setValueAndCheck(1 | (PermissionUtils.hasLocationPermission(context) ? 2 : 0), -3);
    }

    @Override
    protected boolean isDeviceReady() {
        return true;
    }

    @Override
    protected void pollDevice() {
        // check recording state and send to error listener
        try {
            // Takes the recorder's stored exception through resetLastException; a
            // RecordingException is reported as an error, other kinds are dropped, and failures of
            // the check itself are only logged.
            if (recorder != null) {
                final Exception e = recorder.resetLastException();
                if (e instanceof RecordingException) {
                    reportError(0, -2000, e);
                }
            }
        } catch (final Exception e) {
            Log.w(tag, e);
        }
    }

    @Override
    public void setOption(final int key, final boolean value) {
        // do nothing for loc sensor
    }

    @Override
    public void addCallback(final IBaseSensorCallback callback) {
        super.addCallback(callback);
        updateCallbackFlag();
    }

    @Override
    protected void startRecordingDevice(final RecordingInfo info) throws RecordingException {
        synchronized (lock) {
            // Built, registered and started under lock, so createRecordingInfo and
            // finishRecordingDevice, which lock too, never see it half set up.
            recorder = new SensorRecorder(requireContext(), info, 52428800L, true);
            addDataCallback(recorder);

            recorder.setPtsOffset(syncOffset, syncDrift);
            // スレッドを開始
            recorder.start();
        }
        // Re-posts the last fix so the recording starts with a sample instead of waiting for the
        // next update.
        notifyLastLocationAgain();
    }

    @Override
    protected RecordingInfo prepareRecording(final long durationLimitMs, final long timestamp, final DocumentFile recording) throws IOException {
        return new RecordingInfo(requireContext(), durationLimitMs, timestamp, recording,
                "raw/*", getSensorName(), "loc");
    }

    @Override
    public void removeCallback(final IBaseSensorCallback callback) {
        super.removeCallback(callback);
        updateCallbackFlag();
    }

    @Override
    @Nullable
    @WorkerThread
    protected RecordingInfo createRecordingInfo() {
        synchronized (lock) {
            return recorder != null ? recorder.getInfo() : null;
        }
    }

    @WorkerThread
    @Override
    protected void startDevice() {
        // do nothing for Location sensor
    }

    @SuppressWarnings("ConstantConditions")
    @WorkerThread
    @Override
    protected void startStreamingDevice() {
        synchronized (lock) {
            // Streaming forces callback delivery on even with no LocationCallback registered; a
            // later add or remove recomputes it.
            if (!hasCallbacks) {
                hasCallbacks = true;
            }
        }
        // force to notify current location
        notifyLastLocationAgain();
    }

    @WorkerThread
    @SuppressWarnings("deprecation")
    @Override
    protected void startPublishingDevice() {
        // start publishing thread
        if (framePublisher == null) {
            // Throws IllegalStateException when no controller is available; otherwise the
            // publisher is created once, attached to dispatchData and started, and the last fix is
            // then re-posted.
            final IPublishController publishController = getPublishController();
            if (publishController == null) {
                throw new IllegalStateException();
            }
            framePublisher = new LocPublisher(publishController, getName());
            framePublisher.setPtsOffset(syncOffset, syncDrift);
            addDataCallback((OnDataCallback)framePublisher);
            framePublisher.start();
        }
        // force to notify location
        notifyLastLocationAgain();
    }

    @WorkerThread
    @Override
    protected void initDevice() {
        // Fails early if the sensor was released, before any provider is touched.
        checkNotReleased();
        synchronized (lock) {
            if (locationManager == null) {
                // On failure any partly requested updates are removed; the two location exception
                // types pass through unchanged, and anything else is wrapped in LocationException.
                try {
                    locationManager = startLocationUpdates(requireContext());
                } catch (final HasNoSensorPermissionException | LocationException e) {
                    stopLocationUpdates();
                    throw e;
                } catch (final Exception e) {
                    stopLocationUpdates();
                    throw new LocationException(e);
                }
            }
        }
        updateCallbackFlag();
    }

    @WorkerThread
    @Override
    protected void startCalibrationDevice() {
        // do nothing for location sensor
    }

    @WorkerThread
    @Override
    protected void stopDevice() {
        // do nothing for location sensor
    }

    @SuppressWarnings("ConstantConditions")
    @WorkerThread
    @Override
    protected void stopStreamingDevice() {
        synchronized (lock) {
            hasCallbacks = false;
        }
    }

    @WorkerThread
    @Override
    protected void stopPublishingDevice() {
        // Reverse of startPublishingDevice: stop, detach from dispatchData, release and clear.
        if (framePublisher != null) {
            framePublisher.stop();
            removeDataCallback((OnDataCallback)framePublisher);
            framePublisher.release();
            framePublisher = null;
        }
    }

    @SuppressWarnings("ConstantConditions")
    @WorkerThread
    @Override
    protected void finishRecordingDevice() {
        synchronized (lock) {
            // Stop, detach, release and clear under lock, pairing with startRecordingDevice.
            if (recorder != null) {
                recorder.stop();
                removeDataCallback(recorder);
                recorder.release();
                recorder = null;
            }
        }
    }

    @WorkerThread
    @Override
    protected void releaseDevice() {
        synchronized (lock) {
            // Stops listener delivery and location updates; the recorder and publisher are ended
            // by their own stop methods.
            hasCallbacks = false;
            stopLocationUpdates();
        }
    }

    @WorkerThread
    @Override
    protected void stopCalibrationDevice() {
        // do nothing for location sensor
    }

    @Override
    public void pause() {
        // Refreshes the permission flag and compares hasSensorPermission before and after. Gaining
        // permission calls pushControls before pausing; losing it pauses and then posts
        // clearNotify; an unchanged state just pauses.
        final boolean hadPermission = hasSensorPermission();
        setValueAndCheck(1
                | (PermissionUtils.hasLocationPermission(getContext()) ? 2 : 0), -3);
        final boolean hasPermission = hasSensorPermission();
        if (hasPermission && !hadPermission) {
            pushControls();
        } else if (!hasPermission && hadPermission) {
            super.pause();
            postTask(() -> clearNotify());
            return;
        }
        super.pause();
    }

    @Override
    public void release() {
        // Updates are removed before the base release runs; stopLocationUpdates does nothing when
        // already stopped.
        stopLocationUpdates();
        super.release();
    }

    /**
     * Every fix goes to onLocation on the looper given when updates were requested; provider state
     * changes only recompute the callback flag.
     */
    private final LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(final Location location) {
            onLocation(location);
        }

        @Override
        public void onProviderDisabled(final String provider) {
            updateCallbackFlag();
        }

        @Override
        public void onProviderEnabled(final String provider) {
            updateCallbackFlag();
        }

        @Override
        public void onStatusChanged(final String provider, final int status, final Bundle extras) {
            updateCallbackFlag();
        }
    };

    private void updateCallbackFlag() {
        boolean enable = false;
        int n = 0;
        // Counts LocationCallback entries; the flag is true when at least one is present, and
        // other callback types are ignored.
        for (final IBaseSensorCallback callback : callbacks) {
            if (callback instanceof LocationCallback) {
                ++n;
            }
        }
        enable = n > 0;

        hasCallbacks = enable;
    }

    /**
     * Guarded by lock; onLocation keeps one instance and overwrites it with set, so readers take a
     * copy.
     */
    private Location lastLocation; // 最後に取得できた位置情報

    /** stop location updates */
    private void stopLocationUpdates() {
        synchronized (lock) {
            if (locationManager != null) {
                try {
                    // Errors from removeUpdates are ignored, so the manager is always cleared and
                    // initDevice can request updates again.
                    locationManager.removeUpdates(locationListener);
                } catch (final Exception e) {
                }
                locationManager = null;
            }
        }
    }

    /** notify the last location again */
    private void notifyLastLocationAgain() {
        final Location location;
        synchronized (lock) {
            // Copies under lock, so a later set in onLocation cannot change the sample already
            // posted; nothing is posted before the first fix.
            location = lastLocation != null ? new Location(lastLocation) : null;
        }
        if (location != null) {
            postTask(() -> onLocation(location));
        }
    }

    @SuppressLint("MissingPermission")
    private LocationManager startLocationUpdates(final Context context) {
        // Updates are requested from both GPS and network every 3000 ms or 5 m on getAsyncLooper.
        // The enabled provider, GPS before network, only decides which last-known fix is tried
        // first, with GPS and then network as fallbacks.
        final LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            throw new LocationException("failed to get LocationManager");
        }
        final long time = 3 * 1000;
        final float accuracy = 5; // [m]
        try {
            String provider = null;
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
            } else if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
            }
            Location location = null;
            try {
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        time, accuracy, locationListener, getAsyncLooper());
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        time, accuracy, locationListener, getAsyncLooper());

                if (provider != null) {
                    location = locationManager.getLastKnownLocation(provider);
                }
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                if (location == null) {
                    location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                }
            } catch (final SecurityException e) {
                // A missing permission surfaces as HasNoLocationPermissionException.
                throw new HasNoLocationPermissionException(e);
            }
            if (location != null) {
                final Location location_at = location;
                // The last-known fix, if any provider has one, is posted as the first sample; with
                // none, a warning is logged and data waits for the first update.
                postTask(() -> onLocation(location_at));
            } else {
                Log.w(tag, "failed to get location");
            }
        } catch (final Exception e) {
            // Any failure removes the listener from whatever requests already succeeded before the
            // exception is rethrown.
            locationManager.removeUpdates(locationListener);
            throw e;
        }
        return locationManager;
    }

    /**
     * Reused 48-byte direct buffer, created lazily and touched only inside tasks posted by
     * onLocation.
     */
    private ByteBuffer locationBuffer;

    private void onLocation(final Location location) {
        // The timestamp is taken when the fix arrives, before the serialization is posted, so
        // queued work does not shift it.
        lastTimestamp = nextTimestamp();
        final long timestamp = lastTimestamp;
        synchronized (lock) {
            if (lastLocation == null) {
                lastLocation = new Location(location);
            } else {
                lastLocation.set(location);
            }
        }
        postTask(() -> {
            if (locationBuffer == null) {
                // Six doubles of 8 bytes each, 48 bytes, little-endian.
                locationBuffer = ByteBuffer.allocateDirect(
                        Double.SIZE / 8 * 6)
                        .order(ByteOrder.LITTLE_ENDIAN);
            }
            locationBuffer.clear();
            // Record order is longitude, latitude, altitude, accuracy, bearing, speed; the float
            // getters are widened to double.
            locationBuffer.putDouble(location.getLongitude());
            locationBuffer.putDouble(location.getLatitude());
            locationBuffer.putDouble(location.getAltitude());
            locationBuffer.putDouble(location.getAccuracy());
            locationBuffer.putDouble(location.getBearing());
            locationBuffer.putDouble(location.getSpeed());
            locationBuffer.flip();
            dispatchData(locationBuffer, locationBuffer.limit(), timestamp);
        });
        // Listeners run synchronously on the calling thread with the received Location itself, not
        // a copy; an exception from one is logged and the others still run.
        if (hasCallbacks) {
            for (final IBaseSensorCallback callback : callbacks) {
                if (callback instanceof LocationCallback) {
                    try {
                        ((LocationCallback)callback).onLocationChanged(location);
                    } catch (final Exception e) {
                        Log.w(tag, e);
                    }
                }
            }
        }
    }

    /** return a strictly increasing timestamp */
    @SuppressWarnings("ConstantConditions")
    protected long nextTimestamp() {
        // Microseconds from Clock.nanoTime(). When the clock has not moved past the previous
        // result, the previous value plus 9643 is used instead. Example: previous 1,000,000 and
        // clock 1,000,000 gives 1,009,643; a clock of 1,200,000 afterwards is used as is.
        final long newTime = Clock.nanoTime() / 1000;
        final long time = lastTimeSeconds;

        lastTimeSeconds = (newTime > time) ? newTime : (time + 9643L);

        return lastTimeSeconds;
    }

    /**
     * Called from onLocation for every fix while the callback flag is set.
     */
    public interface LocationCallback extends ISensorCallback {
        void onLocationChanged(final Location location);
    }

    public static abstract class SimpleLocationCallback extends ISensorCallback.SimpleSensorCallback implements LocationCallback {
    }

}
