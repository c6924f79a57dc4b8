/*
 * Declares the camera contract on top of ICameraControl: connection state and device identity,
 * choosing and listing video sizes, starting and stopping the data stream, and initialization and
 * release.
 */
package com.serenegiant.camera;

import java.util.List;

public interface ICamera extends ICameraControl {
	/**
	 * カメラのパラメータを更新する
	 */
	public void updateCameraParams();

	public boolean isConnected();
	public int getDeviceKey();
	public String getDeviceKeyName();

	public double getAspectRatio();

	/**
	 * The four overloads take either a width, height and frame-rate range or a Size, each with or
	 * without a bandwidth factor.
	 */
	public void setVideoSize(final int width, final int height, final float min_fps, final float max_fps);
	public void setVideoSize(final int width, final int height, final float min_fps, final float max_fps, final float bandwidth_factor);
	public void setVideoSize(final Size size);
	public void setVideoSize(final Size size, final float bandwidth_factor);

	public Size getCurrentVideoSize();
	public String getSupportedSizeString();
	public String getSupportedSizeStringAll();
	public List<Size> getSupportedSizeList();
	public List<Size> getSupportedSizeListAll();

	/**
	 * カメラからのデータ受信中かどうか
	 * (プレビューが実際に開始されている状態かどうか)
	 * @return データ受信中ならtrue
	 */
	public boolean isStreaming();

	/**
	 * カメラからのデータ受信を開始
	 * (プレビューを開始)
	 */
	public boolean startStream();

	/**
	 * カメラからのデータ受信を停止
	 * (プレビューを停止)
	 */
	public boolean stopStream();

	/** 初期化済みならtrue */
	public boolean isInitialized();

	/**
	 * カメラのリソースを開放
	 */
	public void release();

}
