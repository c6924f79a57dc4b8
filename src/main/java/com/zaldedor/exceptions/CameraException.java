/*
 * Unchecked camera error that can carry a message or a cause; callers need no throws clause.
 */
package com.zaldedor.exceptions;

public class CameraException extends IllegalArgumentException {
    public CameraException() {
        super();
    }

    public CameraException(final String msg) {
        super(msg);
    }

    public CameraException(final Throwable cause) {
        super(cause);
    }
}
