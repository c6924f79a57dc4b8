/*
 * A side-menu settings row that takes its content from the list_items_sidemenu layout and binds no
 * value of its own, because bindSetting is empty.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;

//--------------------------------------------------------------------------------
public class SideMenuItemView extends DeviceSettingPrefBase {
//--------------------------------------------------------------------------------
	public SideMenuItemView(Context context) {
		this(context, null);
	}

	public SideMenuItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createView(LayoutInflater inflater, ViewGroup parent) {
		// Because attachToRoot is true, the layout's views are added to parent and the call
		// returns parent itself, not the layout's root view.
		return inflater.inflate(R.layout.list_items_sidemenu, parent, true);
	}

	@Override
	protected void bindSetting(final DeviceSetting<?> prefs, final boolean isIncludeValue) {
	}
}
