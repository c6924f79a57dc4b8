/*
 * Stand-in for the maker's lock-guarded map (lib.common.utils.LockedMap): a HashMap behind a
 * ReentrantReadWriteLock. Each access takes the lock itself; a subclass holds writeLock() (which
 * may also take the read lock) or readLock() around several steps and reaches the map itself
 * through getMap() while holding it.
 */
package lib.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LockedMap<K, V> {
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Map<K, V> map = new HashMap<>();

	protected void readLock() {
		rwLock.readLock().lock();
	}

	protected void readUnlock() {
		rwLock.readLock().unlock();
	}

	protected void writeLock() {
		rwLock.writeLock().lock();
	}

	protected void writeUnlock() {
		rwLock.writeLock().unlock();
	}

	/** The backing map, for use while holding the lock. */
	protected Map<K, V> getMap() {
		return map;
	}

	public V get(final K key) {
		readLock();
		try {
			return map.get(key);
		} finally {
			readUnlock();
		}
	}

	public V put(final K key, final V value) {
		writeLock();
		try {
			return map.put(key, value);
		} finally {
			writeUnlock();
		}
	}

	/** Adds value unless key is present; returns the value already there, or null if added. */
	public V addIfAbsent(final K key, final V value) {
		writeLock();
		try {
			return map.putIfAbsent(key, value);
		} finally {
			writeUnlock();
		}
	}

	public V remove(final K key) {
		writeLock();
		try {
			return map.remove(key);
		} finally {
			writeUnlock();
		}
	}

	public void clear() {
		writeLock();
		try {
			map.clear();
		} finally {
			writeUnlock();
		}
	}

	public int size() {
		readLock();
		try {
			return map.size();
		} finally {
			readUnlock();
		}
	}

	/** A snapshot of the values, safe to walk while the map changes. */
	public Collection<V> values() {
		readLock();
		try {
			return new ArrayList<>(map.values());
		} finally {
			readUnlock();
		}
	}
}
