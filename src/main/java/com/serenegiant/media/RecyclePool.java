/*
 * Pool of Poolable objects: obtain, or poll with a timeout, to take one; offer or recycle to
 * return one; clear to empty it.
 */
package com.serenegiant.media;

import java.util.concurrent.TimeUnit;

public interface RecyclePool {
    int size();
    Poolable obtain(Object...args);

    Poolable poll(long timeout, TimeUnit timeUnit) throws InterruptedException;
    boolean offer(Poolable poolable);
    boolean recycle(Poolable poolable);
    void clear();
}
