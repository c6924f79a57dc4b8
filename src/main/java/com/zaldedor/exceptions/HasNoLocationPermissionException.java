/*
 * Unchecked error for missing location access, catchable as HasNoSensorPermissionException or
 * IllegalStateException.
 */
package com.zaldedor.exceptions;

/**
 * 位置情報を取得する許可が無い場合に送出する例外
 *
 */
public class HasNoLocationPermissionException extends HasNoSensorPermissionException {
	public HasNoLocationPermissionException() {
		super();
	}

	public HasNoLocationPermissionException(final Throwable cause) {
		super(cause);
	}
}
