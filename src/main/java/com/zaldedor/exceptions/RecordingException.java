/*
 * Root of the recording errors. Extending IOException makes them checked, so catching IOException
 * also catches the storage-full, file-size and permission subclasses.
 */
package com.zaldedor.exceptions;

import java.io.IOException;

/**
 * 録音関連での例外
 *
 */
public class RecordingException extends IOException {

	public RecordingException() {
		super();
	}

	public RecordingException(final String msg) {
		super(msg);
	}

	public RecordingException(final String msg, final Throwable cause) {
		super(msg, cause);
	}

	public RecordingException(final Throwable cause) {
		super(cause);
	}
}
