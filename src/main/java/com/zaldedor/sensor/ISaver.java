/*
 * Exposes a saver's RecordingInfo and its last exception through resetLastException.
 */
package com.zaldedor.sensor;

public interface ISaver {
	public RecordingInfo getInfo();

	public Exception resetLastException();
}
