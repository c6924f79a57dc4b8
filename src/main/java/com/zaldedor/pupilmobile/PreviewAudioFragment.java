/*
 * Previews a device's microphone level. onAttach accepts only a MicSensor for this device and
 * leaves the screen otherwise. startTimeout starts the level animation and, after 100 ms,
 * registers sensorCallback. Start and stop events from the sensor show and hide levelView, and
 * each onPreviewData call scales the reported value into the view's level. cancelTimeout stops the
 * animation before the base class stops the sensor and removes the callback.
 */
package com.zaldedor.pupilmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import lib.common.utils.Bootstrap;

import com.zaldedor.pupilmobile.databinding.FragmentPreviewAudioBinding;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.MicSensor;

/**
 * Preview for a device's microphone. It shows the level reported through onPreviewData in levelView.
 */
public class PreviewAudioFragment extends PreviewBaseFragment {
    private static final String logTag = PreviewAudioFragment.class.getSimpleName();

    private FragmentPreviewAudioBinding binding;

    //. create new instance
    public static PreviewAudioFragment newInstance(final DeviceInfo deviceInfo) {
        final PreviewAudioFragment result = new PreviewAudioFragment();
        result.buildArguments(deviceInfo);
        return result;
    }

    private final MicSensor.MicCallback sensorCallback = new MicSensor.SimpleMicCallback() {
        @Override
        public final void onPreviewData(final int db) {
            // The value is divided by 180, so 90 gives 0.5 and 180 gives 1.0. Values above 180
            // give levels above 1, and negative values give negative levels.
            binding.levelView.setLevel(db / 180.0f);
        }

        @Override
        public void onSensorStarted(@NonNull final ISensor sensor) {
            // The level is reset to zero before the view is shown, so a stale value from an
            // earlier run is not displayed.
            binding.levelView.setLevel(0.0f);
            runOnMain(() -> binding.levelView.setVisibility(View.VISIBLE));
        }

        @Override
        public void onSensorStopped(@NonNull final ISensor sensor) {
            // The view is hidden again on stop, matching its INVISIBLE state from onCreateView.
            runOnMain(() -> binding.levelView.setVisibility(View.INVISIBLE));
        }
    };

//region protected methods

    protected void startSensor() {
        // The field is checked when the delayed task runs. If onSync throws, the callback is
        // removed again, so a failed start leaves nothing registered.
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
                // The callback is removed whether or not the call above throws.
                sensor.removeCallback(sensorCallback);
            }
        });
    }

//endregion

//region lifecycle
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(final LayoutInflater inflater,
                                       final ViewGroup container, final Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(
                super.createThemedInflater(inflater, R.style.AppTheme_Preview),
                R.layout.fragment_preview_audio, container, false);
        // The view stays hidden until onSensorStarted shows it, so no level is drawn before the
        // sensor reports it has started.
        binding.levelView.setVisibility(View.INVISIBLE);
        // When Bootstrap.isMarshmallow() is true, the two-argument getColor with a null theme is
        // used, otherwise the one-argument form. @SuppressLint("NewApi") silences the lint check
        // on the newer call.
        if (Bootstrap.isMarshmallow()) {
            binding.levelView.setColor(getResources().getColor(R.color.pupil_white_a090, null));
        } else {
            binding.levelView.setColor(getResources().getColor(R.color.pupil_white_a090));
        }
        return binding.getRoot();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            final IBaseSensor sensor = ((MainActivity) context).getSensorFor(deviceInfo);
            // Only a MicSensor is accepted. Anything else leaves sensor null, and the fragment
            // pops back.
            if (sensor instanceof MicSensor) {
                this.sensor = (ISensor) sensor;
            }
        }
        if (this.sensor == null) {
            // back to the device list if the sensor is not available now
            popBackStack();
        }
    }

    @Override
    protected void cancelTimeout() {
        // The animation stops before the base class stops the sensor and unregisters the callback.
        binding.levelView.stopAnimation();
        super.cancelTimeout();
    }

    @Override
    protected void startTimeout() {
        // The base class schedules the idle timer first, then the animation starts, and the sensor
        // is connected 100 ms later.
        super.startTimeout();
        binding.levelView.startAnimation();
        startSensor();
    }
}
