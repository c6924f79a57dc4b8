/*
 * Concrete binding for the device row, built from a root view that is already inflated.
 * mapBindings is asked for one slot with no includes and no id map, so slot 0 holds the root
 * itself. That root is cast to DeviceInfoView and becomes deviceInfo. The layout binds no
 * expressions, so executeBindings only clears the dirty flags.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

public class ListItemDeviceBindingImpl extends ListItemDeviceBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * All bits are set at construction, so hasPendingBindings() reports pending work until
     * executeBindings() first clears them.
     */
    private long mDirtyFlags = -1L;

    public ListItemDeviceBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListItemDeviceBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.zaldedor.widget.DeviceInfoView) bindings[0]
        );
        // Clearing the tag removes the binding marker that mapBindings used to find the view.
        // setRootTag then stores this binding on the root so it can be found from the view.
        this.deviceInfo.setTag(null);
        setRootTag(root);
        invalidateAll();
    }


    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.mDirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets bit 0x1, then calls requestRebind() after leaving the lock.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
