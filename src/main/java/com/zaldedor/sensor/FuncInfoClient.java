/*
 * Variant of FuncInfo whose caption and string value are public fields set by the caller, so
 * resources are never consulted. getStringValue falls back to the numeric current value when
 * stringValue is null or empty.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.text.TextUtils;

public class FuncInfoClient extends FuncInfo {
	
	public String caption, stringValue;
	
	@Override
	public String getCaption() {
		return caption;
	}
	
	@Override
	public String getCaption(final Context context) {
		return caption;
	}
	
	@Override
	public String getStringValue() {
		if (TextUtils.isEmpty(stringValue)) {
			return super.getStringValue();
		} else {
			return stringValue;
		}
	}
	
	protected FuncInfoClient() {
		super(0, null, null, 0);
	}
	
}
