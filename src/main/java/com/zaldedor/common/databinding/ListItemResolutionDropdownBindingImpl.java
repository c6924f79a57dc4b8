/*
 * Concrete binding for the dropdown resolution row, laid out like the plain resolution row.
 * mapBindings places the LinearLayout root in slot 0, index in slot 1 and title in slot 2, using
 * the id map for the last two. executeBindings only resets the dirty flags, because no expressions
 * are bound.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.zaldedor.common.R;

public class ListItemResolutionDropdownBindingImpl extends ListItemResolutionDropdownBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.index, 1);
        sViewsWithIds.put(R.id.title, 2);
    }

    private final LinearLayout root;

    /**
     * Every bit is set at construction, so hasPendingBindings() reports pending work until
     * executeBindings() resets the flags.
     */
    private long dirtyFlags = -1L;

    public ListItemResolutionDropdownBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListItemResolutionDropdownBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
        );
        this.root = (LinearLayout) bindings[0];
        // Clearing the root's tag and then calling setRootTag replaces the layout marker with a
        // link to this binding.
        this.root.setTag(null);
        setRootTag(root);
        // Sets bit 0x1 and requests a rebind, so hasPendingBindings stays true until the scheduled
        // executeBindings runs.
        invalidateAll();
    }


    @Override
    protected void executeBindings() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        requestRebind();
    }
}
