/*
 * Packet buffer that is also Poolable and is built from a RecyclePool; SensorRecorder fills these
 * from the pool and queues them for writing.
 */
package com.serenegiant.media;

import java.lang.ref.WeakReference;

public class FrameBuffer extends PacketBuffer implements Poolable {

 //================================================================================
    public FrameBuffer(final RecyclePool pool) {
       new WeakReference<>(pool);
    }

}
