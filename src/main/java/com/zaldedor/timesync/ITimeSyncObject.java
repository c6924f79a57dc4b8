/*
 * Contract for objects that take an offset with jitter and report it.
 */
package com.zaldedor.timesync;

public interface ITimeSyncObject {
	/**
	 * 時刻補正値をセット
	 */
	public double setPtsOffset(double offset, double jitter);
	public double getPtsOffset();
}
