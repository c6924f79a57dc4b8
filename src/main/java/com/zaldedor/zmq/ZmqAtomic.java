/*
 * Wraps a native atomic counter handle; the constructor throws IOException when creation returns
 * 0, and release frees the handle once.
 */
package com.zaldedor.zmq;

import android.util.Log;

import java.io.IOException;

public class ZmqAtomic extends Zmq {
    private static final String logTag = ZmqAtomic.class.getSimpleName();

    public ZmqAtomic() throws IOException {
        mNativePtr = nativeAtomicCreate();
        if (mNativePtr == 0) {
            throw new IOException();
        }
    }

    @Override
    public void release() {
        if (mNativePtr != 0) {
            // A failing destroy is only logged, and the handle is still zeroed so a later release
            // does not free it twice.
            try {
                nativeAtomicDestroy(mNativePtr);
            } catch (Exception e) {
                Log.w(logTag, e);
            }
            mNativePtr = 0;
        }
        super.release();
    }

}
