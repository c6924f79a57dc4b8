/*
 * Shows six live IMU values as six coloured strip-chart series in imuView. onCreateView builds the
 * series, and onAttach picks this device's IMUSensor, leaving the screen if there is none.
 * startTimeout starts rendering and then, after 100 ms, registers sensorCallback. Each onImuData
 * call then appends one point to every series, slides every origin forward and asks for a redraw.
 * cancelTimeout stops rendering first, and the base class then stops the sensor and removes the
 * callback.
 */
package com.zaldedor.pupilmobile;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.databinding.DataBindingUtil;

import lib.common.utils.Clock;

import com.zaldedor.pupilmobile.databinding.FragmentPreview6dofBinding;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.IMUSensor;
import com.zaldedor.sensor.ISensor;

public class Preview6DOFFragment extends PreviewBaseFragment {

    private static final String logTag = Preview6DOFFragment.class.getSimpleName();

    /**
     * Set in onCreateView and read by the callback and the timeout overrides without a null check,
     * so these run only while the view exists.
     */
    private FragmentPreview6dofBinding binding;

    //. create new instance
    public static Preview6DOFFragment newInstance(final DeviceInfo deviceInfo) {
        final Preview6DOFFragment result = new Preview6DOFFragment();
        result.buildArguments(deviceInfo);
        return result;
    }

    /**
     * Series indices 0 to 5 follow the order of the addSeries calls in onCreateView. Adding,
     * removing or reordering series there shifts which value lands in which colour.
     */
    private final IMUSensor.IMUCallback sensorCallback = new IMUSensor.SimpleIMUCallback() {
        @Override
        public final void onImuData(final float x1, final float y1,
                                    final float z1, final float x2, final float y2, final float z2) {
            // The nanosecond clock is scaled by a fixed factor, and the chart's x axis works in
            // these scaled units, so the x values passed to setAxisRanges are in the same units.
            final float t = Clock.nanoTime() * 1.1574074e-14F;
            // The origin trails t by 7.716049e-06, the same span that appears in setAxisRanges. With t
            // ≈ 0.011574 the origin is ≈ 0.011566, so the visible window moves along with the
            // newest sample.
            final float ts = t - 7.716049e-06F;
            // All six series get the same t, so each sample's six values line up at one x
            // position.
            binding.imuView.getSeries(0).addPoint(t, x1).setOrigin(ts, 0.0f);
            binding.imuView.getSeries(1).addPoint(t, y1).setOrigin(ts, 0.0f);
            binding.imuView.getSeries(2).addPoint(t, z1).setOrigin(ts, 0.0f);
            binding.imuView.getSeries(3).addPoint(t, x2).setOrigin(ts, 0.0f);
            binding.imuView.getSeries(4).addPoint(t, y2).setOrigin(ts, 0.0f);
            binding.imuView.getSeries(5).addPoint(t, z2).setOrigin(ts, 0.0f);
            // postInvalidate only queues a redraw and may be called off the main thread, so this
            // callback does not have to run on the UI thread.
            binding.imuView.postInvalidate();
        }
    };

//region protected methods

    protected void startSensor() {
        // The 100 ms delay lets the view finish setting up first. The sensor field is read when
        // the task runs, not when it is posted, so a sensor cleared in the meantime is skipped.
        postToMainDelayed(() -> {
            if (sensor != null) {
                // The callback is registered before onSync. If onSync throws, removing the
                // callback undoes the registration, so no listener is left attached without a
                // synced sensor.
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
                // This runs even when the call above throws, so the callback never stays attached
                // after a stop.
                sensor.removeCallback(sensorCallback);
            }
        });
    }
//endregion

    //region lifecycle
    @Override
    public View onCreateView(final LayoutInflater inflater,
                                       final ViewGroup container, final Bundle savedInstanceState) {
        // The preview theme is applied to the inflater, so the whole layout inflates in
        // AppTheme_Preview.
        binding = DataBindingUtil.inflate(
                super.createThemedInflater(inflater, R.style.AppTheme_Preview),
                R.layout.fragment_preview_6dof, container, false);
        // Each series keeps the range given in setAxisRanges; it does not rescale to the data.
        binding.imuView
                .addSeries(50)
                .setAxisRanges(0.0f, -3.8580247e-06F, 7.716049e-06F,
                        0.0f, -15.0f, 15.0f)
                .setColor(0xffff0000);
        // This and the four series below repeat the first series' arguments and differ only in
        // colour, so all six traces share one scale.
        binding.imuView
                .addSeries(50)
                .setAxisRanges(0.0f, -3.8580247e-06F, 7.716049e-06F,
                        0.0f, -15.0f, 15.0f)
                .setColor(0xff00ff00);
        binding.imuView
                .addSeries(50)
                .setAxisRanges(0.0f, -3.8580247e-06F, 7.716049e-06F,
                        0.0f, -15.0f, 15.0f)
                .setColor(0xffffff00);
        binding.imuView
                .addSeries(50)
                .setAxisRanges(0.0f, -3.8580247e-06F, 7.716049e-06F,
                        0.0f, -15.0f, 15.0f)
                .setColor(0xffff00ff);
        binding.imuView
                .addSeries(50)
                .setAxisRanges(0.0f, -3.8580247e-06F, 7.716049e-06F,
                        0.0f, -15.0f, 15.0f)
                .setColor(0xff00ffff);
        binding.imuView
                .addSeries(50)
                .setAxisRanges(0.0f, -3.8580247e-06F, 7.716049e-06F,
                        0.0f, -15.0f, 15.0f)
                .setColor(0xff0000ff);
        return binding.getRoot();
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);
        // Only an IMUSensor is accepted. Any other sensor type, or a host that is not
        // MainActivity, leaves sensor null and leads to the pop below.
        if (context instanceof MainActivity) {
            final IBaseSensor sensor = ((MainActivity) context).getSensorFor(deviceInfo);
            if (sensor instanceof IMUSensor) {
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
        // Rendering stops before super.cancelTimeout, which stops the sensor. The chart therefore
        // does not keep redrawing while the last samples arrive.
        binding.imuView.stopRendering();
        super.cancelTimeout();
    }

    @Override
    protected void startTimeout() {
        // super first schedules the idle timer and the back-stack listener. Rendering then starts
        // before the sensor, so the first points are drawn.
        super.startTimeout();
        binding.imuView.startRendering();
        startSensor();
    }
}
