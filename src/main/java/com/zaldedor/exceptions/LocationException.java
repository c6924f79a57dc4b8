/*
 * Unchecked location failure carrying an optional message or cause, so callers need no throws
 * clause.
 */
package com.zaldedor.exceptions;

/**
 * 位置情報でエラーが発生した場合に送出する例外
 *
 */
public class LocationException extends RuntimeException {
	public LocationException() {
		super();
	}

	public LocationException(final String msg) {
		super(msg);
	}

	public LocationException(final Throwable cause) {
		super(cause);
	}
}
