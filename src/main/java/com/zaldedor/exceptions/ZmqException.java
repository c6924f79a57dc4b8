/*
 * Checked IOException subclass for ZeroMQ errors, with or without a message.
 */
package com.zaldedor.exceptions;

import java.io.IOException;

/**
 * ZeroMQでエラーが発生した場合の例外
 *
 */
public class ZmqException extends IOException {
	public ZmqException() {
		super();
	}

	public ZmqException(final String msg) {
		super(msg);
	}
}
