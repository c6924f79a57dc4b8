/*
 * Edits a resolution setting through a Spinner whose entries are the setting's sizes. The
 * setting's int value is used directly as a spinner position, both when binding and when saving.
 * bindSetting rebuilds the ResolutionAdapter only for a new setting object and selects the stored
 * position with callbacks suppressed. The listener then saves a newly chosen position through
 * setValue.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingResolution;
import com.serenegiant.widget.b_2;

public class DeviceSettingPrefResolution extends DeviceSettingPrefBase {
	private Spinner spinner;
	private ResolutionAdapter adapter;
	private boolean suppressCallback;
	
	public DeviceSettingPrefResolution(final Context context) {
		this(context, null);
	}

	public DeviceSettingPrefResolution(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createView(final LayoutInflater inflator, final ViewGroup parent) {
		setOrientation(b_2.HORIZONTAL);

		final View rootView = inflator.inflate(R.layout.device_setting_dropdownlist, parent, true);
		spinner = (Spinner)rootView.findViewById(R.id.value);
		if (spinner == null) {
			throw new NullPointerException("should place Spinner with `value` as id");
		}
		// Still null at construction time; bindSetting attaches the listener again.
		spinner.setOnItemSelectedListener(itemSelectedListener);

		return rootView;
	}

	@Override
	protected void bindSetting(final DeviceSetting setting, final boolean changed) {
		// Any other kind of setting is skipped, leaving the spinner and its adapter untouched.
		if (setting instanceof DeviceSettingResolution) {
			final DeviceSettingResolution _setting
				= ((DeviceSettingResolution)setting);
			suppressCallback = true;
			try {
				if (changed || (adapter == null)) {
					adapter = new ResolutionAdapter(getContext(), R.layout.list_item_resolution,
						R.layout.list_item_resolution_dropdown, _setting.getSizes());
					spinner.setAdapter(adapter);
				}
				// The stored int is an index into getSizes; for example, 1 selects the second size
				// in the list.
				spinner.setSelection(_setting.getValue());
				spinner.setOnItemSelectedListener(itemSelectedListener);
			} finally {
				suppressCallback = false;
			}
		}
	}

	private final AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent, final View view,
				final int selection, final long id) {

				// The spinner reports its selection again after layout, when suppressCallback is
				// already cleared; only a changed size is saved (saving one resets the frame rate).
				if (!suppressCallback && (selection != ((DeviceSettingResolution) getSetting()).getValue())) {
					// Saves the position, not the size itself.
					setValue(selection);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

	};
}
