/*
 * Loads the CZMQ native libraries and declares the static and instance JNI calls that message and
 * list wrappers use on their handles. The byte and string add helpers are plain Java that funnel
 * into the single buffer-based native call.
 */
package com.zaldedor.zmq;

import java.nio.ByteBuffer;

public abstract class Czmq extends NativeZmqObject {

    private static boolean isInitNative = false;

    static {
        // Czmq loads the same first four libraries as Zmq; a repeated System.loadLibrary of one
        // name in the same class loader is ignored, so either class may initialize first.
        if (!isInitNative) {
            System.loadLibrary("c++_shared");
            System.loadLibrary("common");
            System.loadLibrary("sodium");
            System.loadLibrary("zmq");
            System.loadLibrary("czmq");
            nativeStaticCzmqInit();
            isInitNative = true;
        }
    }

    protected static final native String nativeCzMsgPopString(long ptr);

    protected static final native byte[] nativeCzMsgPopBytes(long ptr);

    protected static final native int nativeCzMsgAddBuffer(long ptr, ByteBuffer buffer, int index, int length);

    protected static final int nativeCzMsgAddBytes(long ptr, byte[] bytes) {
        return nativeCzMsgAddBuffer(ptr, ByteBuffer.wrap(bytes), 0, bytes.length);
    }

    /**
     * Encodes as UTF-8, so "héllo" becomes 6 bytes; an empty string adds a zero-length buffer and
     * a null string throws before reaching native code.
     */
    protected static final int nativeCzMsgAddString(long ptr, String str) {
        return nativeCzMsgAddBytes(ptr, str.getBytes(UTF8));
    }

    protected static final native int nativeCzMsgGetFrameNum(long ptr);

    protected static final native void nativeStaticCzmqInit();

    protected final native long nativeCzMsgCreate();

    protected final native void nativeCzMsgDestroy(long ptr);

    protected final native void nativeCzListDestroy(long ptr);
}
