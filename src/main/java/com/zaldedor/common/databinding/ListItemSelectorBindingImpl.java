package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.f;

public class ListItemSelectorBindingImpl extends ListItemSelectorBinding  {

    private static final ViewDataBinding.j sIncludes = null;
    private static final SparseIntArray sViewsWithIds = null;

    /**
     * Starts with all bits set, so g() is true until d() first clears them.
     */
    private long mDirtyFlags = -1L;

    public ListItemSelectorBindingImpl(f bindingComponent, View root) {
        // The count 1 covers the single slot read below: bindings[0], the label.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 1, sIncludes, sViewsWithIds));
    }
    private ListItemSelectorBindingImpl(f bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[0]
        );
        this.label.setTag(null);
        a(root);
        h();
    }


    /**
     * Nothing is bound to the label, so applying changes only clears the flags.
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
     * Sets bit 0x1 under the lock, then calls i() outside it.
     */
    @Override
    public void h() {
        synchronized (this) {
            mDirtyFlags = 0x1L;
        }
        i();
    }
}
