/*
 * Stand-in for the maker's event rate counter (com.common.utils.StatsCounter): counts events and
 * gives the rate over the last second, the average rate and the count.
 */
package com.common.utils;

public class StatsCounter {
	private static final long SECOND_NS = 1000000000L;

	private final long startNs = System.nanoTime();
	private long windowStartNs = startNs;
	private int windowCount, current, total;

	/** Counts one event. */
	public synchronized void update() {
		roll(System.nanoTime());
		windowCount++;
		total++;
	}

	/** Ends the window once it is a second old: its events per second become the current rate. */
	private void roll(final long now) {
		final long elapsed = now - windowStartNs;
		if (elapsed >= SECOND_NS) {
			current = (int) (windowCount * SECOND_NS / elapsed);
			windowCount = 0;
			windowStartNs = now;
		}
	}

	/** Events per second in the last window. */
	public synchronized int getCurrent() {
		roll(System.nanoTime());
		return current;
	}

	/** Events per second since this counter was made. */
	public synchronized int getAverage() {
		final long elapsed = System.nanoTime() - startNs;
		return elapsed > 0 ? (int) (total * SECOND_NS / elapsed) : 0;
	}

	public synchronized int getTotal() {
		return total;
	}
}
