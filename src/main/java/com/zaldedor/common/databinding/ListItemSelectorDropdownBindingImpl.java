/*
 * Concrete binding for the dropdown selector row, built like the plain selector: the root view is
 * the label TextView, at slot 0 of a one-slot bindings array. No expressions are bound, so
 * executeBindings only resets the flags, and hasPendingBindings reads them under the same lock.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

public class ListItemSelectorDropdownBindingImpl extends ListItemSelectorDropdownBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * All bits are set at construction, so hasPendingBindings() reports pending work until
     * executeBindings() clears them.
     */
    private long mDirtyFlags = -1L;

    public ListItemSelectorDropdownBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Asks for one slot, matching the single view this layout binds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListItemSelectorDropdownBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[0]
        );
        // The label is also the root, so after its layout tag is cleared, setRootTag attaches this
        // binding to the same view.
        this.label.setTag(null);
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
     * Sets bit 0x1 under the lock, then calls requestRebind() after releasing it.
     */
    @Override
    public void invalidateAll() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
