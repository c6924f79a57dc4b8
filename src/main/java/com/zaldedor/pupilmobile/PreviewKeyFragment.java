/*
 * Previews key input from a device's KeySensor by passing each key event to keyView. Unlike the
 * microphone and IMU previews, the sensor is looked up in startTimeout and cleared in
 * cancelTimeout, so every start fetches it again from MainActivity. When no KeySensor is found the
 * fragment pops back. Otherwise the animation starts and the callback is registered after 100 ms.
 */
package com.zaldedor.pupilmobile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;

import com.zaldedor.pupilmobile.databinding.FragmentPreviewKeyBinding;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.KeySensor;

public class PreviewKeyFragment extends PreviewBaseFragment {

    private static final String logTag = PreviewKeyFragment.class.getSimpleName();

    private FragmentPreviewKeyBinding binding;

    //. create new instance
    public static PreviewKeyFragment newInstance(final DeviceInfo deviceInfo) {
        final PreviewKeyFragment result = new PreviewKeyFragment();
        result.buildArguments(deviceInfo);
        return result;
    }

    private final KeySensor.KeyCallback sensorCallback = new KeySensor.SimpleKeyCallback() {
        @Override
        public void onKeyEvent(final long timestamp,
                               final int keyCode, final int actionCode, final int scanCode,
                               final int metaState, final char displayLabel) {
            // The timestamp is dropped. keyView receives only the key fields.
            binding.keyView.handleKeyInput(keyCode, actionCode, scanCode, metaState, displayLabel);
        }
    };

//region protected methods
    protected void startSensor() {
        // The field is read when the task runs. A cancelTimeout within the 100 ms sets it to null,
        // and then nothing is registered.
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
                // The callback is removed even if the call above throws.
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
                R.layout.fragment_preview_key, container, false);
        return binding.getRoot();
    }

    @Override
    protected void cancelTimeout() {
        // The animation stops before the parent stops the sensor. The parent's stopSensor posts
        // work to the main thread, and that work reads sensor.
        binding.keyView.stopAnimation();
        super.cancelTimeout();
        // Cleared so the next startTimeout has to look the sensor up again.
        sensor = null;
    }

    @Override
    protected void startTimeout() {
        super.startTimeout();
        final FragmentActivity activity = this.getActivity();
        if (activity instanceof MainActivity) {
            // Only a KeySensor from MainActivity is accepted. In every other case sensor stays
            // null, because cancelTimeout cleared it.
            final IBaseSensor sensor = ((MainActivity) activity).getSensorFor(deviceInfo);
            if (sensor instanceof KeySensor) {
                this.sensor = (ISensor) sensor;
            }
        }
        // The animation and sensor start only when a KeySensor was found.
        if (this.sensor == null) {
            // back to the device list if the sensor is not available now
            popBackStack();
        } else {
            binding.keyView.startAnimation();
            startSensor();
        }
    }

    //endregion
}
