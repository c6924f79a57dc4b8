/*
 * Storage-full recording error for a save location with no free space, with an optional cause.
 */
package com.zaldedor.exceptions;

/**
 * 保存先の空き容量が無い場合に送出する例外
 */
public class HasNoFreespaceException extends StorageFullException {
	public HasNoFreespaceException() {
		super();
	}

	public HasNoFreespaceException(final Throwable cause) {
		super(cause);
	}
}
