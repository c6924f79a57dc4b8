/*
 * List wrapper whose release destroys the native list once, then clears the handle.
 */
package com.zaldedor.zmq;

class CzList<T> extends Czmq {

    @Override
    public void release() {
        if (mNativePtr != 0) {
            nativeCzListDestroy(mNativePtr);
            mNativePtr = 0;
        }
        super.release();
    }
}
