/*
 * Holds a native CZMQ socket handle handed in by package code; release only zeroes the handle,
 * with no native destroy call made here.
 */
package com.zaldedor.zmq;

public class CzSocket extends Czmq {

    CzSocket(long mNativePtr) {
        this.mNativePtr = mNativePtr;
        if (this.mNativePtr == 0) {
            throw new IllegalArgumentException();
        }
    }

    @Override
    public void release() {
        if (mNativePtr != 0) {
            mNativePtr = 0;
        }
        super.release();
    }
}
