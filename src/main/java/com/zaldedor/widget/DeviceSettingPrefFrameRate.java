/*
 * Edits a frame-rate setting through a Spinner. When the setting changes, bindSetting boxes the
 * setting's float rates into a FrameRateAdapter, then selects the entry at the stored
 * frameIntervalIndex. A user selection saves the chosen index through setValue. suppressCallback
 * covers the programmatic selection during a bind, and comparing against the stored index covers
 * the reports that arrive later.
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
import com.zaldedor.settings.DeviceSettingFrameRate;
import com.serenegiant.widget.b_2;

public class DeviceSettingPrefFrameRate extends DeviceSettingPrefBase {
	private Spinner spinner;
	private FrameRateAdapter adapter;
	private boolean suppressCallback;
	
	public DeviceSettingPrefFrameRate(final Context context) {
		this(context, null);
	}

	public DeviceSettingPrefFrameRate(final Context context, final AttributeSet attrs) {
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
		// Still null at this point; bindSetting attaches the listener once field initializers have
		// run.
		spinner.setOnItemSelectedListener(itemSelectedListener);

		return rootView;
	}

	@Override
	protected void bindSetting(final DeviceSetting<?> setting, final boolean changed) {
		if (setting instanceof DeviceSettingFrameRate) {
			suppressCallback = true;
			try {
				final DeviceSettingFrameRate _setting
					= ((DeviceSettingFrameRate)setting);
				if (changed || (adapter == null)) {
					// The adapter takes boxed values, so the primitive array is copied in order.
					// Rates {30f, 15f} become {30.0, 15.0}, so a spinner position equals the index
					// into the setting's rate list.
					final float[] rates = _setting.getFrameRates();
					final int n = rates.length;
					final Float[] t = new Float[n];
					for (int i = 0; i < n; i++) {
						t[i] = rates[i];
					}
					adapter = new FrameRateAdapter(getContext(), R.layout.list_item_resolution,
						R.layout.list_item_resolution_dropdown, t);
					spinner.setAdapter(adapter);
				}
				// The stored value holds the index of the rate, not the rate itself. It must lie
				// within the adapter built from the same setting.
				spinner.setSelection(_setting.getValue().frameIntervalIndex);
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
				// already cleared; only a changed rate is saved.
				if (!suppressCallback && (selection != ((DeviceSettingFrameRate) getSetting()).getValue().frameIntervalIndex)) {
					// Saves the position itself as the new index.
					setValue(selection);
				}
			}

			@Override
			public void onNothingSelected(final AdapterView<?> parent) {
			}

	};
}
