/*
 * Combines a data callback, a time-sync target and saver info. Callers start it, then stop it,
 * then release it, the order IMUSensor.finishRecordingDevice follows.
 */
package com.zaldedor.sensor;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.timesync.ITimeSyncObject;

public interface ISensorSaver extends OnDataCallback, ITimeSyncObject, ISaver {

	/**
	 * 録画開始要求
	 */
	public void start() throws RecordingException;

	/**
	 * 録画終了要求
	 */
	public void stop();
	
	/**
	 * 関連するリソースを破棄
	 * 直前にstopを呼ぶこと
	 */
	public void release();
}
