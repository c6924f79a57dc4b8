/*
 * Stand-in for the maker's lock-guarded holder of one value (lib.common.utils.LockedHolder). get()
 * needs no lock; a caller holds writeLock() or readLock() around a check-then-set or a use of the
 * value.
 */
package lib.common.utils;

import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockedHolder<T> {
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private volatile T value;

	public void readLock() {
		rwLock.readLock().lock();
	}

	public void readUnlock() {
		rwLock.readLock().unlock();
	}

	public void writeLock() {
		rwLock.writeLock().lock();
	}

	public void writeUnlock() {
		rwLock.writeLock().unlock();
	}

	public boolean isEmpty() {
		return value == null;
	}

	public T get() {
		return value;
	}

	public void set(final T value) {
		writeLock();
		try {
			this.value = value;
		} finally {
			writeUnlock();
		}
	}

	/** Takes the value out and leaves the holder empty; null if it was empty. */
	public T remove() {
		writeLock();
		try {
			final T result = value;
			value = null;
			return result;
		} finally {
			writeUnlock();
		}
	}
}
