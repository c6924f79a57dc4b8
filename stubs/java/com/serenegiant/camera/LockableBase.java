/*
 * Stand-in for the camera library's lockable base class (LockableBase), written from its one
 * subclass (AbstractCamera): a read/write lock and a release hook.
 */
package com.serenegiant.camera;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class LockableBase {
	private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();

	protected void readLock() {
		lock.readLock().lock();
	}

	protected void readUnlock() {
		lock.readLock().unlock();
	}

	protected void writeLock() {
		lock.writeLock().lock();
	}

	protected void writeUnlock() {
		lock.writeLock().unlock();
	}

	public void release() {
	}
}
