/*
 * Shows a single device setting by inflating a layout that holds one preference view per value
 * type and leaving visible only the view that matches the setting. The setting arrives as a
 * Parcelable fragment argument, which onCreate reads into deviceSetting. onCreateView, which the
 * fragment lifecycle calls after onCreate, then reloads the setting, picks a view by valueType,
 * hides every other child and hands the setting to the chosen view.
 */
package com.zaldedor.pupilmobile;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.widget.DeviceSettingPrefBase;
import com.zaldedor.widget.DeviceSettingPrefDropdown;
import com.zaldedor.widget.DeviceSettingPrefFrameRate;
import com.zaldedor.widget.DeviceSettingPrefResolution;
import com.zaldedor.widget.DeviceSettingPrefSeekbar;
import com.zaldedor.widget.DeviceSettingPrefSwitch;
import com.zaldedor.widget.DeviceSettingPrefText;

public class FragmentDeviceSettingOne extends BaseFragment {
//============================================================================================================================================
// constants
	private static final String TAG = FragmentDeviceSettingOne.class.getSimpleName();
	/**
	 * Key under which newInstance stores the setting and onCreate reads it back.
	 */
	private static final String APP_ARG_KEY_DEVICE_SETTING = "app_arg_key_device_setting";

//============================================================================================================================================
// member variables
	private DeviceSetting<?> deviceSetting;

//============================================================================================================================================
	/**
	 * static factory method
	 */
	public static final FragmentDeviceSettingOne newInstance(final DeviceSetting<?> deviceSetting) {
		FragmentDeviceSettingOne fragment = new FragmentDeviceSettingOne();
		Bundle args = new Bundle();
		// Passed as a Parcelable argument and read back in onCreate(), also after the fragment is recreated.
		args.putParcelable(APP_ARG_KEY_DEVICE_SETTING , deviceSetting);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentDeviceSettingOne() {
		super();
		// Set in the constructor, so it also holds for instances the system recreates through this
		// no-argument constructor.
		setHasOptionsMenu(true);
	}

//============================================================================================================================================
// method overrides
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {
		final LayoutInflater innerInflater
			= createThemedInflater(inflater, R.style.AppTheme_Setting);
		final View rootView = innerInflater.inflate(
			R.layout.fragment_device_setting_one,
			container, false);
		// Stays null when there is no setting or when its valueType is not 1, 2, 3, 4, 6 or 7. In
		// that case the loop below hides every child and no view receives the setting.
		DeviceSettingPrefBase targetPref = null;
		if (deviceSetting != null) {
			// The setting is reloaded with the activity before it is handed to a preference view.
			deviceSetting.reload(getActivity());
			// pick the preference view that matches the setting's type
			switch (deviceSetting.valueType) {
			case 1:
				targetPref = (DeviceSettingPrefText)rootView.findViewById(R.id.value_text);
				break;
			case 4:
				targetPref = (DeviceSettingPrefDropdown) rootView.findViewById(R.id.value_dropdown);
				break;
			case 2:
				targetPref = (DeviceSettingPrefSwitch)rootView.findViewById(R.id.value_switch);
				break;
			case 6:
				targetPref = (DeviceSettingPrefResolution)rootView.findViewById(R.id.value_resolution);
				break;
			case 7:
				targetPref = (DeviceSettingPrefFrameRate)rootView.findViewById(R.id.value_frame_rate);
				break;
			case 3:
				// The seekbar is the only type whose summary is hidden here.
				targetPref = (DeviceSettingPrefSeekbar)rootView.findViewById(R.id.value_seekbar);
				((DeviceSettingPrefSeekbar)targetPref).setSummaryVisibility(false);
				break;
			}
		}
		// The cast assumes the layout root is a ViewGroup whose direct children are the preference
		// views.
		final ViewGroup parent = (ViewGroup)rootView;
		final int n = parent.getChildCount();
		for (int ix = 0; ix < n; ix++) {
			View child = parent.getChildAt(ix);
			// For example, with valueType 2 only value_switch stays VISIBLE, and every other child
			// becomes GONE and takes no space.
			child.setVisibility(child.equals(targetPref) ? View.VISIBLE : View.GONE);
		}
		if (targetPref != null) {
			// A failure while passing the setting to the view is only logged, and the view stays
			// visible.
			try {
				targetPref.setDeviceSetting(deviceSetting);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}

		return rootView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument is read whenever deviceSetting is not yet set, including after the fragment
		// is recreated from saved state.
		if (deviceSetting == null) {
			deviceSetting = getArguments().getParcelable(APP_ARG_KEY_DEVICE_SETTING);
		}
	}

}
