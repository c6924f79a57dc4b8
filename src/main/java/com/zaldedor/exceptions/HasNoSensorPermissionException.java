/*
 * Unchecked error for missing sensor access. The no-argument form leaves the message and cause
 * null.
 */
package com.zaldedor.exceptions;

/**
 * センサーへのアクセス許可が無い場合に送出する例外
 *
 */
public class HasNoSensorPermissionException extends IllegalStateException {
	public HasNoSensorPermissionException() {
	}

	public HasNoSensorPermissionException(final String msg) {
		super(msg);
	}

	public HasNoSensorPermissionException(final Throwable cause) {
		super(cause);
	}
}
