package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.f;

public class ListItemDeviceBindingImpl extends ListItemDeviceBinding  {

    private static final ViewDataBinding.j sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * All bits are set at construction, so g() reports pending work until d() first clears them.
     */
    private long mDirtyFlags = -1L;

    public ListItemDeviceBindingImpl(f bindingComponent, View root) {
        // The count 1 covers the single slot read below: bindings[0], the DeviceInfoView.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListItemDeviceBindingImpl(f bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.zaldedor.widget.DeviceInfoView) bindings[0]
        );
        this.deviceInfo.setTag(null);
        a(root);
        h();
    }


    /**
     * No variables are bound here, so applying changes only clears the flags.
     */
    @Override
    protected void d() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean g() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets bit 0x1, then calls i() after leaving the lock.
     */
    @Override
    public void h() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        i();
    }
}
