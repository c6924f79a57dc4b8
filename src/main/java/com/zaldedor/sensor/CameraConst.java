/*
 * Maps the three camera control labels to their int codes and back, and classifies a UsbDevice by
 * looking up the key that e.a gives for it in productTypeIds. getDeviceName turns that lookup into
 * one of six fixed camera names, and falls back to the device's product name or a sensor key.
 * isCompatibleCamera and isPreferredCamera only consider the three listed vendor ids. They then
 * try the name, the productTypeIds index and finally a short list of product ids, in that order.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.SparseIntArray;

import lib.common.utils.Bootstrap;

import com.serenegiant.usb.e;

import java.util.HashMap;

class CameraConst {

    private static final HashMap<String, Integer> controlIds = new HashMap<String, Integer>();

    static {
        // The three codes here must match the case values in getControlName, or a label will not
        // round-trip back to its name.
        controlIds.put("CAM_RESOLUTION_CONTROL", 0xff010001);
        controlIds.put("CAM_FRAME_RATE_CONTROL", 0xff010002);
        controlIds.put("CAM_FRAME_FORMAT_CONTROL", 0xff010004);
    }

    static int getControlCode(final String label) {
        // An unknown or null label gives 0 rather than throwing, so callers get 0 for any control
        // that is not listed.
        return controlIds.containsKey(label) ? controlIds.get(label) : 0;
    }

    /**
     * Reverse of getControlCode; any code not in the switch, 0 included, returns null.
     */
    static String getControlName(final int control) {
        String result = null;
        switch (control) {
            case 0xff010001:
                result = "CAM_RESOLUTION_CONTROL";
                break;
            case 0xff010002:
                result = "CAM_FRAME_RATE_CONTROL";
                break;
            case 0xff010004:
                result = "CAM_FRAME_FORMAT_CONTROL";
                break;
        }
        return result;
    }

    // maps a USB device key to the index of a known camera model
    private static final SparseIntArray productTypeIds = new SparseIntArray();

    static {
        productTypeIds.put(-646080801, 0);
        productTypeIds.put(1096729534, 1);
        productTypeIds.put(-1247937507, 1);
        productTypeIds.put(-1455427427, 2);
        productTypeIds.put(-1849794213, 2);
        productTypeIds.put(-12416567, 3);
        productTypeIds.put(1730393768, 4);

        productTypeIds.put(591429753, 0);
        productTypeIds.put(394916248, 1);
        productTypeIds.put(85871128, 3);
        productTypeIds.put(-110642377, 4);
        productTypeIds.put(198402743, 2);
        productTypeIds.put(913324092, 5);
    }

    @SuppressLint("NewApi")
    static String getDeviceName(final UsbDevice device) {
        // The same key drives both this lookup and the makeKey fallback, so a device keeps a
        // stable name even when it is not listed.
        final int deviceKey = e.a(device, true);
        String result;
        // -1 is returned for keys that are not in the table and always lands in the default
        // branch.
        switch (productTypeIds.get(deviceKey, -1)) {
            case 0:
                result = "Pupil Cam1 ID0";
                break;
            case 1:
                result = "Pupil Cam1 ID1";
                break;
            case 2:
                result = "Pupil Cam1 ID2";
                break;
            case 3:
                result = "Pupil Cam2 ID0";
                break;
            case 4:
                result = "Pupil Cam2 ID1";
                break;
            case 5:
                result = "Pupil Cam2 ID2";
                break;
            default:
                String deviceName = null;
                // getProductName is only called on Lollipop and later; on older platforms
                // deviceName stays null and the key-based name is used.
                if (Bootstrap.isLollipop()) {
                    deviceName = device.getProductName();
                    if (!TextUtils.isEmpty(deviceName)) {
                        // The name is trimmed before the emptiness check below, so a name made
                        // only of spaces also falls back to makeKey.
                        deviceName = deviceName.trim();
                    }
                }
                if (TextUtils.isEmpty(deviceName)) {
                    deviceName = SensorStatus.makeKey(SensorType.VIDEO, deviceKey);
                }
                result = deviceName;
                break;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static boolean isCompatibleCamera(final int deviceKey, final UsbDevice device) {
        boolean result;
        final int vendor_id = device != null ? device.getVendorId() : 0;
        switch (vendor_id) {
            case 0x000005a3:
            case 0x00000c45:
            case 0x00000507:
                result = false;
                if (Bootstrap.isLollipop()) {
                    // The name test runs first and also catches devices whose key is not listed
                    // but whose product name already equals one of the six camera names.
                    if (isKnownCameraName(getDeviceName(device))) {
                        result = true;
                        break;
                    }
                }
                switch (productTypeIds.get(deviceKey, -1)) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        result = true;
                        break;
                    default:
                        // The last resort for an unlisted key is the product id; any id outside
                        // these three leaves result false.
                        switch (device != null ? device.getProductId() : 0) {
                            case 0x9230:
                            case 0x9231:
                            case 0x9232:
                                result = true;
                                break;
                        }
                        break;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    @SuppressLint("NewApi")
    public static boolean isPreferredCamera(final int deviceKey, final UsbDevice device) {
        boolean result;
        final int vendor_id = device != null ? device.getVendorId() : 0;
        switch (vendor_id) {
            case 0x000005a3:
            case 0x00000c45:
            case 0x00000507:
                result = false;
                if (Bootstrap.isLollipop()) {
                    final String deviceName = getDeviceName(device);
                    // The legacy check must run before the known check, because every legacy name
                    // is also a known name; swapping them would make every named camera false.
                    if (isLegacyCameraName(deviceName)) {
                        result = true;
                        break;
                    } else if (isKnownCameraName(deviceName)) {
                        result = false;
                        break;
                    }
                }
                switch (productTypeIds.get(deviceKey, -1)) {
                    case 0:
                    case 1:
                        result = true;
                        break;
                    case 2:
                        result = false;
                        break;
                    case 3:
                    case 4:
                        result = true;
                        break;
                    case 5:
                        result = false;
                        break;
                    default:
                        // Product ids 0x9230 and 0x9231 are preferred and 0x9232 is not; any other
                        // id leaves result at false.
                        switch (device != null ? device.getProductId() : 0) {
                            case 0x9230:
                            case 0x9231:
                                result = true;
                                break;
                            case 0x9232:
                                result = false;
                                break;
                        }
                        break;
                }
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    /**
     * Exact, case-sensitive match against the six names getDeviceName can produce; null or empty
     * gives false.
     */
    public static boolean isKnownCameraName(final String deviceName) {
        boolean result = false;
        if (!TextUtils.isEmpty(deviceName)) {
            switch (deviceName) {
                case "Pupil Cam1 ID0":
                case "Pupil Cam1 ID1":
                case "Pupil Cam1 ID2":
                case "Pupil Cam2 ID0":
                case "Pupil Cam2 ID1":
                case "Pupil Cam2 ID2":
                    result = true;
                    break;
            }
        }
        return result;
    }

    /**
     * The four ID0 and ID1 names; the two ID2 names are known but not legacy.
     */
    public static boolean isLegacyCameraName(final String deviceName) {
        boolean result = false;
        if (!TextUtils.isEmpty(deviceName)) {
            switch (deviceName) {
                case "Pupil Cam1 ID0":
                case "Pupil Cam1 ID1":
                case "Pupil Cam2 ID0":
                case "Pupil Cam2 ID1":
                    result = true;
                    break;
            }
        }
        return result;
    }
}
