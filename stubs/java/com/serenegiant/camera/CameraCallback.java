/*
 * Stand-in for the camera library's camera event callback (CameraCallback), written from its one
 * caller (AbstractCamera, which notifies each registered callback).
 */
package com.serenegiant.camera;

import androidx.documentfile.provider.DocumentFile;

public interface CameraCallback {
	void onConnected(ICamera camera);
	void onDisconnected(ICamera camera);
	void onError(ICamera camera, Exception e);
	void onStartRecording(ICamera camera, long interval);
	void onStopRecording(ICamera camera);
	void onStartSoundLevel(ICamera camera);
	void onCheckSoundLevel(ICamera camera, int db);
	void onStopSoundLevel(ICamera camera);
	void onStartTimelapse(ICamera camera, long interval);
	void onCaptureStillImage(ICamera camera, DocumentFile image);
	void onStopTimelapse(ICamera camera);
}
