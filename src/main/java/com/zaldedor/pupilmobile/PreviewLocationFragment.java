/*
 * Previews a device's location by passing each reported Location to locationView. The LocSensor is
 * looked up in startTimeout and set back to null in cancelTimeout, so every start reads it afresh
 * from MainActivity. When none is found the fragment pops back. Otherwise the view starts and the
 * callback is registered 100 ms later.
 */
package com.zaldedor.pupilmobile;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.zaldedor.pupilmobile.databinding.FragmentPreviewLocationBinding;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.LocSensor;

public class PreviewLocationFragment extends PreviewBaseFragment {

    private static final String logTag = PreviewLocationFragment.class.getSimpleName();

    private FragmentPreviewLocationBinding binding;

    //. create new instance
    public static PreviewLocationFragment newInstance(final DeviceInfo deviceInfo) {
        final PreviewLocationFragment result = new PreviewLocationFragment();
        result.buildArguments(deviceInfo);
        return result;
    }

    private final LocSensor.LocationCallback sensorCallback = new LocSensor.SimpleLocationCallback() {

        @Override
        public void onLocationChanged(@NonNull final Location location) {
            // Each new fix replaces what locationView shows.
            binding.locationView.setLocation(location);
        }
    };

//region protected methods
    protected void startSensor() {
        // The field is checked when the task runs, and a failed onSync removes the callback again.
        postToMainDelayed(() -> {
            if (sensor != null) {
                sensor.addCallback(sensorCallback);
                try {
                    sensor.onSync();
                } catch (final Exception e) {
                    sensor.removeCallback(sensorCallback);
                    Log.w(logTag, e);
                }
            }
        }, 100L);
    }

    @Override
    protected void stopSensor() {
        runOnMain(() -> {
            if (sensor != null) {
                try {
                    sensor.startRecording();
                } catch (final Exception e) {
                    Log.w(logTag, e);
                }
                // The callback is removed even when the call above throws.
                sensor.removeCallback(sensorCallback);
            }
        });
    }

//endregion

//region lifecycle
    @Override
    public View onCreateView(final LayoutInflater inflater,
                  final ViewGroup container, final Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                super.createThemedInflater(inflater, R.style.AppTheme_Preview),
                R.layout.fragment_preview_location, container, false);
        return binding.getRoot();
    }

    @Override
    protected void cancelTimeout() {
        // The view stops before the parent stops the sensor and unregisters the callback.
        binding.locationView.stop();
        super.cancelTimeout();
        // Cleared so the next start has to find a LocSensor again.
        sensor = null;
    }

    @Override
    protected void startTimeout() {
        super.startTimeout();
        final FragmentActivity activity = this.getActivity();
        // Only a LocSensor obtained through MainActivity is kept. Anything else leaves sensor
        // null.
        if (activity instanceof MainActivity) {
            final IBaseSensor sensor = ((MainActivity) activity).getSensorFor(deviceInfo);
            if (sensor instanceof LocSensor) {
                this.sensor = (ISensor) sensor;
            }
        }
        // The view and the sensor start only when a LocSensor was found.
        if (this.sensor == null) {
            // back to the device list if the sensor is not available now
            popBackStack();
        } else {
            binding.locationView.start();
            startSensor();
        }
    }

    //endregion
}
