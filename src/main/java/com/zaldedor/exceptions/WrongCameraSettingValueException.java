/*
 * Camera error for an invalid setting value, unchecked through CameraException and
 * IllegalArgumentException.
 */
package com.zaldedor.exceptions;

public class WrongCameraSettingValueException extends CameraException {
    public WrongCameraSettingValueException() {
        super();
    }

    public WrongCameraSettingValueException(final String msg) {
        super(msg);
    }
}
