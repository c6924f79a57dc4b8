/*
 * Abstract data-binding base for a device list row whose only view is a DeviceInfoView. That view
 * is exposed through the public final deviceInfo field, which the constructor sets once.
 */
package com.zaldedor.common.databinding;

import android.view.View;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.DeviceInfoView;

public abstract class ListItemDeviceBinding extends ViewDataBinding {

    public final DeviceInfoView deviceInfo;

    protected ListItemDeviceBinding(Object _bindingComponent, View _root, int _localFieldCount, DeviceInfoView deviceInfo) {
        super(_bindingComponent, _root, _localFieldCount);
        this.deviceInfo = deviceInfo;
    }

}
