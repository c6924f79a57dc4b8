/*
 * Stand-in for the maker's object pool (lib.common.utils.Muxer, used by the time-sync Follower):
 * creates up to max objects through createObject, hands them out by obtain() and takes them back
 * by recycle().
 */
package lib.common.utils;

import java.util.ArrayDeque;
import java.util.Collection;

public abstract class Muxer<T> {
	private final ArrayDeque<T> free = new ArrayDeque<>();
	private final int max;
	private int created;

	/** Creates init objects at once; at most max exist. */
	public Muxer(final int init, final int max) {
		this.max = max;
		for (int i = 0; i < init; i++) {
			free.add(createObject());
			created++;
		}
	}

	protected abstract T createObject(Object... args);

	/** A free object, a new one while fewer than max exist, else null. */
	public T obtain() {
		T result = free.poll();
		if ((result == null) && (created < max)) {
			result = createObject();
			created++;
		}
		return result;
	}

	public void recycle(final Collection<T> objects) {
		free.addAll(objects);
	}
}
