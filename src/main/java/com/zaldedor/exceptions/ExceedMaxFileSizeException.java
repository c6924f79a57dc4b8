/*
 * Checked recording error for reaching the maximum file size, with an optional message.
 */
package com.zaldedor.exceptions;

/**
 * ファイルサイズが最大サイズに達した際に送出する例外
 */
public class ExceedMaxFileSizeException extends RecordingException {
	public ExceedMaxFileSizeException() {
		super();
	}

	public ExceedMaxFileSizeException(final String msg) {
		super(msg);
	}
}
