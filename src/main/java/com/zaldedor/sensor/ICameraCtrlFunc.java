package com.zaldedor.sensor;

import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.ICameraControl;

/**
 * Reads and writes camera controls keyed by ICameraControl. The limits come back as FuncMaxMinDef, which
 * FuncInfo.setLimits copies.
 */
public interface ICameraCtrlFunc {
	/**
	 * 指定したコントロールの範囲を取得
	 */
	FuncMaxMinDef getControlLimits(ICameraControl ctrl);
	
	int getControlValue(ICameraControl ctrl);
	
	int setControlValue(ICameraControl ctrl, int _value);
}
