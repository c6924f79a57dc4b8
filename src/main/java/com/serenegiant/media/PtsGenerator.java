/*
 * Produces timestamps count*step/rate for counts 0,1,2…; for example, step 1000000 and rate 30
 * give 0, 33333, 66666.
 */
package com.serenegiant.media;

public class PtsGenerator {
	private long count;
	final long step;
	final long rate;

	public PtsGenerator(final long step, final long rate) {
		this.step = step;
		this.rate = rate;
	}

	public long nextTimestamp() {
		return count++ * step / rate;
	}

}
