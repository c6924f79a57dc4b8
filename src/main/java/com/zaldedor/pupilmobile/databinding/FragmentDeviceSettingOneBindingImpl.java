/*
 * Finds the device-setting layout's views and hands them to FragmentDeviceSettingOneBinding
 * without binding any data. The public constructor runs mapBindings once over the root to fill a
 * seven-slot array. The private one casts each slot to its widget type, clears the container's tag
 * and registers itself on the root. invalidateAll then sets dirtyFlags and requests a rebind.
 * executeBindings only clears dirtyFlags, so hasPendingBindings turns false after that first pass.
 */
package com.zaldedor.pupilmobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.pupilmobile.R;
import com.zaldedor.widget.DeviceSettingPrefDropdown;
import com.zaldedor.widget.DeviceSettingPrefFrameRate;
import com.zaldedor.widget.DeviceSettingPrefResolution;
import com.zaldedor.widget.DeviceSettingPrefSeekbar;
import com.zaldedor.widget.DeviceSettingPrefSwitch;
import com.zaldedor.widget.DeviceSettingPrefText;

public class FragmentDeviceSettingOneBindingImpl extends FragmentDeviceSettingOneBinding { @Override

    protected void executeBindings() { synchronized (this) { dirtyFlags = 0; }
    }

    public FragmentDeviceSettingOneBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Slots 1 to 6 come from the ids in viewsWithIds; slot 0, the root LinearLayout, is found
        // through the binding tag the layout gives it.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }
    private FragmentDeviceSettingOneBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (LinearLayout) bindings[0], (DeviceSettingPrefDropdown) bindings[4], (DeviceSettingPrefFrameRate) bindings[6], (DeviceSettingPrefResolution) bindings[3], (DeviceSettingPrefSeekbar) bindings[2], (DeviceSettingPrefSwitch) bindings[5], (DeviceSettingPrefText) bindings[1]
            );
        // Clears the binding tag that mapBindings used to locate the container, leaving the view's
        // tag free.
        settingsContainer.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.value_text, 1);
        viewsWithIds.put(R.id.value_seekbar, 2);
        viewsWithIds.put(R.id.value_resolution, 3);
        viewsWithIds.put(R.id.value_dropdown, 4);
        viewsWithIds.put(R.id.value_switch, 5);
        viewsWithIds.put(R.id.value_frame_rate, 6);
    }

    /**
     * Any nonzero value means a rebind is pending; the constructor's invalidateAll replaces this
     * initial -1 with 1, and executeBindings resets it to 0.
     */
    private long dirtyFlags = -1L;

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) { return true; }
        }
        return false;
    }
    @Override
    public void invalidateAll() {
        // The flags are written under the instance lock so that readers on other threads see a
        // consistent value; requestRebind then schedules executeBindings.
        synchronized (this) { dirtyFlags = 1;
                }
        requestRebind();
    }
}
