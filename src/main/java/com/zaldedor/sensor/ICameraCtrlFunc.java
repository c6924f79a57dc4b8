package com.zaldedor.sensor;

import com.serenegiant.camera.FuncMaxMinDef;
import com.serenegiant.camera.d_2;

/**
 * Reads and writes camera controls keyed by d_2. The limits come back as FuncMaxMinDef, which
 * FuncInfo.setLimits copies.
 */
public interface ICameraCtrlFunc {
	/**
	 * 指定したコントロールの範囲を取得
	 */
	FuncMaxMinDef getControlLimits(d_2 ctrl);
	
	int getControlValue(d_2 ctrl);
	
	int setControlValue(d_2 ctrl, int _value);
}
