/*
 * Enumerates the known camera roles, each with a numeric id and the device name string that
 * identifies it. fromLabel maps a device name such as the ones produced by CameraConst back to a
 * constant. The id thresholds group the constants: UNKNOWN is below 1000, the world camera of Cam1
 * sits at 1000, and the eye cameras and the Cam2 world camera are at 2000 and above.
 */
package com.zaldedor.sensor;

import android.text.TextUtils;

import lib.common.utils.JsonUtils;

public enum CameraType implements JsonUtils.IdLabel {
    UNKNOWN(0, "Unknown"),
    CAM1_WORLD(1000, "Pupil Cam1 ID2"),
    CAM1_EYE0(2000, "Pupil Cam1 ID0"),
    CAM1_EYE1(2001, "Pupil Cam1 ID1"),
    CAM2_EYE0(2100, "Pupil Cam2 ID0"),
    CAM2_EYE1(2101, "Pupil Cam2 ID1"),
    CAM2_WORLD(2102, "Pupil Cam2 ID2");

    private static final boolean DEBUG = false;
    private static final String TAG = CameraType.class.getSimpleName();

    private final int id;
    private final String label;

    private CameraType(
        final int id,
        final String label) {

        this.id = id;
        this.label = label;
    }

    @Override
    public String getLabel() {
        return label;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * Inclusive test, so CAM1_WORLD (1000) is true and UNKNOWN (0) is false.
     */
    public boolean hasIdAbove1000() {
        return id >= 1000;
    }

    /**
     * Inclusive: CAM1_EYE0 (2000) and CAM2_WORLD (2102) are true, CAM1_WORLD (1000) is false.
     */
    public boolean hasIdAbove2000() {
        return id >= 2000;
    }

    /**
     * Null, empty and unmatched names give UNKNOWN; the match is exact and case-sensitive. The
     * string "Unknown" also lands in the default branch and yields UNKNOWN.
     */
    public static CameraType fromLabel(String name) {
        CameraType result = UNKNOWN;
        if (!TextUtils.isEmpty(name)) {
            switch (name) {
                case "Pupil Cam1 ID0":
                    result = CAM1_EYE0;
                    break;
                case "Pupil Cam1 ID1":
                    result = CAM1_EYE1;
                    break;
                case "Pupil Cam1 ID2":
                    result = CAM1_WORLD;
                    break;
                case "Pupil Cam2 ID0":
                    result = CAM2_EYE0;
                    break;
                case "Pupil Cam2 ID1":
                    result = CAM2_EYE1;
                    break;
                case "Pupil Cam2 ID2":
                    result = CAM2_WORLD;
                    break;
                default:
                    break;
            }
        }
        return result;
    }
}
