/*
 * Stand-in for the handle of an external audio stream (package data.audio.stream of the maker's
 * library): callers only release it (MicSensor, MicSensorTask).
 */
package data.audio.stream;

public interface StreamHandle {
	void release();
}
