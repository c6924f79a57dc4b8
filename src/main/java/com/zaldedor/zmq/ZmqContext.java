/*
 * Owns one native ZeroMQ context handle, created in the constructor and destroyed in release.
 */
package com.zaldedor.zmq;

import android.util.Log;

import java.io.IOException;

public class ZmqContext extends Zmq {
    private static final String logTag = ZmqContext.class.getSimpleName();

    private volatile boolean ownsNative = true;

    public ZmqContext() throws IOException {
        mNativePtr = nativeCtxCreate();
        if (mNativePtr == 0) {
            throw new IOException();
        }
    }

    @Override
    public void release() {
        // Destroys only while ownsNative is set and a handle exists; the handle is zeroed in every
        // case, so repeated calls do nothing more.
        if (ownsNative && (mNativePtr != 0)) {
            try {
                nativeCtxDestroy(mNativePtr);
            } catch (Exception e) {
                Log.w(logTag, e);
            }
        }
        mNativePtr = 0;
        super.release();
    }

}
