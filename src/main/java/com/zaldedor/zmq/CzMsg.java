/*
 * Wraps one native CZMQ message, either created here or adopted from an existing handle; popString
 * reads from it and release destroys it exactly once.
 */
package com.zaldedor.zmq;

public class CzMsg extends Czmq {

    public CzMsg() {
        this.mNativePtr = nativeCzMsgCreate();
        if (this.mNativePtr == 0) {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Adopts a handle already created elsewhere; a zero handle is rejected just as in the public
     * constructor.
     */
    CzMsg(long mNativePtr) {
        this.mNativePtr = mNativePtr;
        if (this.mNativePtr == 0) {
            throw new IllegalArgumentException();
        }
    }

    public String popString() {
        return nativeCzMsgPopString(mNativePtr);
    }

    @Override
    public void release() {
        // Zeroing after destroy makes a later release, such as the one finalize triggers, skip the
        // native call.
        if (mNativePtr != 0) {
            nativeCzMsgDestroy(mNativePtr);
            mNativePtr = 0;
        }
        super.release();
    }
}
