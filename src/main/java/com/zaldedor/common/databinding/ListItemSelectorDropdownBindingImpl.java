package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.f;

public class ListItemSelectorDropdownBindingImpl extends ListItemSelectorDropdownBinding  {

    private static final ViewDataBinding.j sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * All bits are set at construction, so g() reports pending work until d() clears them.
     */
    private long mDirtyFlags = -1L;

    public ListItemSelectorDropdownBindingImpl(f bindingComponent, View root) {
        // The count 1 matches the one slot read below: bindings[0], the label.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListItemSelectorDropdownBindingImpl(f bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[0]
        );
        this.label.setTag(null);
        a(root);
        h();
    }


    /**
     * No variables feed the label, so applying changes only resets the flags.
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
     * Sets bit 0x1 under the lock, then calls i() after releasing it.
     */
    @Override
    public void h() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        i();
    }
}
