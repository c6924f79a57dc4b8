/*
 * Checked IOException subclass for internal UVC errors, created bare or around a cause.
 */
package com.zaldedor.exceptions;

import java.io.IOException;

/**
 * UVC内部でエラーが発生した場合の例外
 *
 */
public class UVCInternalSystemException extends IOException {
	public UVCInternalSystemException() {
		super();
	}

	public UVCInternalSystemException(final Throwable cause) {
		super(cause);
	}
}
