/*
 * Declares the view fields of a device-setting layout: a LinearLayout container plus dropdown,
 * frame-rate, resolution, seekbar, switch and text preference widgets, which a subclass locates
 * and passes to the constructor.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.DeviceSettingPrefDropdown;
import com.zaldedor.widget.DeviceSettingPrefFrameRate;
import com.zaldedor.widget.DeviceSettingPrefResolution;
import com.zaldedor.widget.DeviceSettingPrefSeekbar;
import com.zaldedor.widget.DeviceSettingPrefSwitch;
import com.zaldedor.widget.DeviceSettingPrefText;

public abstract class FragmentDeviceSettingOneBinding extends ViewDataBinding { public final LinearLayout settingsContainer;

    /**
     * bindingComponent, root and localFieldCount go straight to ViewDataBinding; localFieldCount
     * is the number of observable fields the subclass watches.
     */
    protected FragmentDeviceSettingOneBinding(Object bindingComponent, View root, int localFieldCount, LinearLayout settingsContainer, DeviceSettingPrefDropdown valueDropdown, DeviceSettingPrefFrameRate valueFrameRate, DeviceSettingPrefResolution valueResolution, DeviceSettingPrefSeekbar valueSeekbar, DeviceSettingPrefSwitch valueSwitch, DeviceSettingPrefText valueText) { super(bindingComponent, root, localFieldCount);
        this.settingsContainer = settingsContainer;
    }
}
