/*
 * Edits a boolean setting with a Switch. bindSetting sets the checked state from the setting with
 * suppressCallback raised, then attaches checkedChangeListener. That listener saves each later
 * toggle through setValue.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Switch;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingBoolean;
import com.serenegiant.widget.b_2;

public class DeviceSettingPrefSwitch extends DeviceSettingPrefBase {

	private Switch switchView;
	private boolean suppressCallback;

	public DeviceSettingPrefSwitch(final Context context) {
		this(context, null);
	}

	public DeviceSettingPrefSwitch(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// The row takes focus only when the switch does not.
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
	}

	@Override
	protected View createView(final LayoutInflater inflator, final ViewGroup parent) {
		setOrientation(b_2.HORIZONTAL);

		final View rootView = inflator.inflate(R.layout.device_setting_switch, parent, true);
		switchView = (Switch)rootView.findViewById(R.id.value);
		if (switchView == null) {
			throw new NullPointerException("should place Switch with `value` as id");
		}
		
		return rootView;
	}

	@Override
	protected void bindSetting(final DeviceSetting setting, final boolean changed) {
		suppressCallback = true;
		try {
			// There is no instanceof check here: the setting must be a DeviceSettingBoolean, or
			// the cast throws. setDeviceSetting never passes null, so the false branch is reached
			// only by other callers.
			final boolean value = setting != null ? (Boolean)(((DeviceSettingBoolean)setting).getValue()) : false;
			switchView.setChecked(value);
		} finally {
			suppressCallback = false;
		}
		// Attached after setChecked, so the bound state is not saved back. At createView time this
		// field was still null.
		switchView.setOnCheckedChangeListener(checkedChangeListener);
	}

	private final CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
			if (!suppressCallback) {
				setValue(isChecked);
			}
		}
	};

}
