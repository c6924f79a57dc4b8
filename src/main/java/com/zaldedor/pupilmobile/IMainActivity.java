/*
 * Contract through which fragments query and drive the host activity: stepping to the previous or
 * next DeviceInfo, starting and stopping recording and reading its state, looking up sensors by
 * type, and loading, selection and finishing flags. Fragments reach it by checking getActivity()
 * instanceof IMainActivity.
 */
package com.zaldedor.pupilmobile;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.SensorType;

import java.util.Collection;

/**
 * メインActivityインタフェース
 */
public interface IMainActivity {

	/**
	 * デバイスを接続する
	 * @param info
	 */
	DeviceInfo getPreviousDevice(final DeviceInfo info);

	/**
	 * デバイスを切断する
	 * @param info
	 */
	DeviceInfo getNextDevice(final DeviceInfo info);

	/**
	 * 録画開始する
	 */
	void startRecording() throws RecordingException;
	/**
	 * 録画終了する
	 */
	void stopRecording();
	/**
	 * 録画可能かどうか
	 */
	boolean isReadyToRecord();
	/**
	 * 録画中かどうか
	 */
	boolean isRecording();

	/**
	 * HomeFragment uses this value as a start time and takes the smaller of it and the stored
	 * local start.
	 */
	long getRecordingDuration();

	boolean isRecordingPaused();

	/**
	 * 指定した種類のセンサーを取得
	 * @param type
	 */
	Collection<IBaseSensor> getSensors(final SensorType type);

	boolean isLoading();

	DeviceInfo findDeviceInfo(final DeviceInfo info);

	boolean isSelectionMode();

	boolean isFinishing();


	/**
	 * センサーのリストを更新
	 */
	void refreshSensors();

}
