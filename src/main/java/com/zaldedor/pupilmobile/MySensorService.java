/*
 * Sets storage and video globals once in a static block, and builds the notification content
 * intent that opens MainActivity.
 */
package com.zaldedor.pupilmobile;

import android.app.PendingIntent;
import android.content.Intent;

import lib.common.utils.StorageUtils;

import com.zaldedor.sensor.SensorService;
import com.serenegiant.media.VideoConfig;
import com.serenegiant.media.a0;

/** アプリ専用のSensorService */
public class MySensorService extends SensorService {
	/** 静的初期化 */
	static {
		StorageUtils.appDirName = "Gaze Recorder";
		VideoConfig.n.c(-1L);
		VideoConfig.n.a(true);
		VideoConfig.m = AppConst.videoRatio;
		// The static block runs at class load, so every instance sees these values.
		StorageUtils.minFreeRatio = 0.005f;
		a0.u_2 = " ps";
	}

	@Override
	protected PendingIntent createContentIntent() {
		// Request code 0, immutable.
		return PendingIntent.getActivity(this, 0,
			new Intent(this, MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
	}
}
