/*
 * Recording error for storage running out of space. It is catchable as RecordingException or
 * IOException and takes an optional message or cause.
 */
package com.zaldedor.exceptions;

/**
 * ストレージの空き容量が無くなった場合に送出する例外
 */
public class StorageFullException extends RecordingException {
	public StorageFullException() {
		super();
	}

	public StorageFullException(final String msg) {
		super(msg);
	}

	public StorageFullException(final Throwable cause) {
		super(cause);
	}
}
