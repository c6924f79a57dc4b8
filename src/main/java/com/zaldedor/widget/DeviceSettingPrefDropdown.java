/*
 * Edits an integer selector setting through a Spinner. When the setting changes, bindSetting
 * builds a SelectorAdapter from the setting's values. It then selects the entry whose key matches
 * the stored int and records that position in boundPosition. The item-selected listener saves the
 * value at a newly chosen position through setValue. Together, suppressCallback and boundPosition
 * keep programmatic selections from being written back.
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
import com.zaldedor.settings.DeviceSettingIntSelector;
import com.serenegiant.widget.b_2;

public class DeviceSettingPrefDropdown extends DeviceSettingPrefBase {
	private Spinner spinner;
	private SelectorAdapter adapter;
	/**
	 * True only while bindSetting is updating the spinner.
	 */
	private boolean suppressCallback;
	/**
	 * Spinner position last applied from the setting or chosen by the user. The spinner may
	 * report a selection after layout, so a callback for this position is not saved back.
	 */
	private int boundPosition = AdapterView.INVALID_POSITION;
	
	public DeviceSettingPrefDropdown(final Context context) {
		this(context, null);
	}
	
	public DeviceSettingPrefDropdown(final Context context, final AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View createView(final LayoutInflater inflator, final ViewGroup parent) {
		// Replaces the vertical orientation set by the base constructor with a horizontal one.
		setOrientation(b_2.HORIZONTAL);

		final View rootView = inflator.inflate(R.layout.device_setting_dropdownlist, parent, true);
		spinner = (Spinner)rootView.findViewById(R.id.value);
		if (spinner == null) {
			throw new NullPointerException("should place Spinner with `value` as id");
		}
		// itemSelectedListener is still null at construction time, so bindSetting attaches it
		// again.
		spinner.setOnItemSelectedListener(itemSelectedListener);

		return rootView;
	}

	@SuppressWarnings("null")
	@Override
	protected void bindSetting(final DeviceSetting<?> setting, final boolean changed) {
		if (setting instanceof DeviceSettingIntSelector) {
			final DeviceSettingIntSelector _setting = (DeviceSettingIntSelector)setting;
			suppressCallback = true;
			try {
				// Rebuilt only for a different setting object or on the first bind. Rebinding the
				// same setting keeps the adapter and only reselects.
				if (changed || (adapter == null)) {
					adapter = new SelectorAdapter(getContext(),
						R.layout.list_item_selector,	// resource_item
						R.layout.list_item_selector_dropdown, // resource_dropdown_item
						android.R.id.text1,	// field_id
						_setting.getValues());
					spinner.setAdapter(adapter);
				}
				// positionOfKey maps the stored int key to a list position. The cast requires the
				// setting's value to be an Integer.
				spinner.setSelection(adapter.positionOfKey((int)_setting.getValue()));
				boundPosition = spinner.getSelectedItemPosition();
				spinner.setOnItemSelectedListener(itemSelectedListener);
			} finally {
				suppressCallback = false;
			}
		}
	}

	private final AdapterView.OnItemSelectedListener itemSelectedListener
		= new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> parent,
				final View view, final int selection, final long id) {

				// Example: a bind that selects position 2 sets boundPosition to 2, so a later
				// layout report of 2 is ignored. A user pick of 4 stores 4 and saves the value at
				// position 4.
				if (!suppressCallback && (selection != boundPosition)) {
					boundPosition = selection;
					setValue(adapter.getValueAt(selection));
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

	};
}
