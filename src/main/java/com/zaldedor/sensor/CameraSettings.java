/*
 * Holds fixed capture defaults for each CameraType, with a shared DEFAULT. getPreferredSize
 * combines them with a device's saved preferences. The size saved as JSON under
 * app_key_uvc_current_size is used when it parses and UVCConst accepts it. Otherwise the type's
 * width and height are used. The same call also seeds the per-device bandwidth factor preference
 * the first time it runs.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.GsonConst;
import com.serenegiant.camera.Size;

import java.util.HashMap;
import java.util.Map;

public class CameraSettings {
    private static final String TAG = "CameraSettings";

    /**
     * Filled once in the static block and never changed afterwards; each CameraType constant has
     * an entry.
     */
    private static final Map<CameraType, CameraSettings> settingsByType;
    private static final CameraSettings DEFAULT;

    static {
        settingsByType = new HashMap<CameraType, CameraSettings>();

        // Argument order is width, height, frameRate, bandwidthFactor, minExposure,
        // exposureOffset, maxExposure, pupilLevel.
        DEFAULT = new CameraSettings(
            // default settings to use on unknown device
            1280,
            720,
            61,
            0.0f,
            -1,
            -1,
            -1,
            -1
        );

        // UNKNOWN shares the DEFAULT instance, so an unknown camera and a lookup miss return the
        // same object.
        settingsByType.put(
            CameraType.UNKNOWN,
            DEFAULT
        );

        settingsByType.put(
            CameraType.CAM1_WORLD,
            new CameraSettings(
                1280,
                720,
                30,
                1.8f,
                -1,
                -1,
                -1,
                -1
            )
        );

        settingsByType.put(
            CameraType.CAM1_EYE0,
            new CameraSettings(
                320,
                240,
                120,
                1.3f,
                61,
                0,
                100,
                2
            )
        );

        settingsByType.put(
            CameraType.CAM1_EYE1,
            new CameraSettings(
                320,
                240,
                120,
                1.3f,
                61,
                0,
                100,
                2
            )
        );

        settingsByType.put(
            CameraType.CAM2_EYE0,
            new CameraSettings(
                192,
                192,
                120,
                1.5f,
                28,
                0,
                -1,
                -1
            )
        );

        settingsByType.put(
            CameraType.CAM2_EYE1,
            new CameraSettings(
                192,
                192,
                120,
                1.5f,
                28,
                0,
                -1,
                -1
            )
        );

        settingsByType.put(
            CameraType.CAM2_WORLD,
            new CameraSettings(
                1280,
                720,
                30,
                1.8f,
                -1,
                -1,
                -1,
                -1
            )
        );
    }

    public final int width;
    public final int height;
    public final int frameRate;
    public final float bandwidthFactor;
    public final int minExposure;
    public final int exposureOffset;
    public final int maxExposure;
    public final int pupilLevel;

    private CameraSettings(
        int width,
        int height,
        int frameRate,
        float bandwidthFactor,
        int minExposure,
        int exposureOffset,
        int maxExposure,
        int pupilLevel) {

        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bandwidthFactor = bandwidthFactor;
        this.minExposure = minExposure;
        this.exposureOffset = exposureOffset;
        this.maxExposure = maxExposure;
        this.pupilLevel = pupilLevel;
    }

    /**
     * Only a key with no entry, such as null, reaches the DEFAULT branch, since each enum constant
     * is put in the map.
     */
    public static CameraSettings getSettings(CameraType type) {
        if (settingsByType.containsKey(type)) {
            return settingsByType.get(type);
        } else {
            return DEFAULT;
        }
    }

    /**
     * Call order matters: the bandwidth factor preference is seeded first, then the size is read
     * from the same per-device preferences.
     */
    public static Size getPreferredSize(Context context, DeviceInfoUVC deviceInfo) {
        Size result;
        SharedPreferences settings = AppConst.getPrefsById(context, deviceInfo.getDeviceKey());
        CameraSettings deviceSettings = getSettings(deviceInfo.getCameraType());

        // set default bandwidth factor for device if value not already managed by user
        if (!settings.contains("app_key_bandwidth_factor")) {
            // The factor is stored as an int percentage, e.g. 1.5f for CAM2 eyes becomes 150; an
            // existing value, including one set by the user, is never overwritten. apply() writes
            // asynchronously.
            settings
                .edit()
                .putInt(
                    "app_key_bandwidth_factor",
                    (int)(deviceSettings.bandwidthFactor * 100)
                )
                .apply();
        }

        Gson mGson = new Gson();

        if (settings.contains("app_key_uvc_current_size")) {
            // load current size from saved settings
            try {
                // A malformed JSON string makes fromJson throw, which is logged and treated as no
                // saved size.
                result = (Size) mGson.fromJson(
                    settings.getString("app_key_uvc_current_size", ""),
                    GsonConst.TYPE_OF_SIZE
                );
            } catch (Exception e) {
                result = null;
                Log.w(TAG, e);
            }
        } else {
            // use null if saved setting not found
            result = null;
        }

        // clear saved size if size is not supported
        if (!UVCConst.isSupportedSize(result)) {
            // Runs on the parsed value and on null alike, so its result decides whether the saved
            // size is kept.
            result = null;
        }

        // assign the default size if no size found in settings
        if (result == null) {
            // Falls back to the type's dimensions, e.g. 192 by 192 for CAM2_EYE0.
            result = new Size(
                7,
                0,
                deviceSettings.width,
                deviceSettings.height
            );
        }

        return result;
    }
}
