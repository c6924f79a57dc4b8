/*
 * Base for every native wrapper: mNativePtr holds the native handle, with 0 meaning none or
 * already released. Subclasses free their handle in release and then call super, and finalize
 * calls release so an unreleased object is freed at garbage collection.
 */
package com.zaldedor.zmq;

import java.nio.charset.Charset;

abstract class NativeZmqObject {
    public static final int LINGER = 100;
    public static final int TIMEOUT_SEND = 250;
    public static final int TIMEOUT_RECEIVE = 250;

    public static final Charset UTF8 = Charset.forName("UTF-8");

    protected long mNativePtr;

    protected synchronized void checkReleased() {
        if (mNativePtr == 0) {
            throw new IllegalStateException("already released");
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            release();
        } finally {
            super.finalize();
        }
    }

    /**
     * Release this native resource
     */
    public void release() {
        mNativePtr = 0;
    }
}
