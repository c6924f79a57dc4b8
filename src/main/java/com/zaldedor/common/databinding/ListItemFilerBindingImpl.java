/*
 * Concrete binding for the filer row. mapBindings fills three slots. Slot 0 is the tagged root, a
 * CheckableRelativeLayout kept in the private root field. sViewsWithIds puts the title at slot 1
 * and the action button at slot 2, and the constructor passes them to the base in action, title
 * order. The row binds no expressions, so executeBindings only clears the dirty flags.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.zaldedor.common.R;

public class ListItemFilerBindingImpl extends ListItemFilerBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // Keys are view ids and values are slots in the bindings array. Each value must stay below
        // the size of 3 passed to mapBindings.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.title, 1);
        sViewsWithIds.put(R.id.action, 2);
    }

    private final com.serenegiant.widget.CheckableRelativeLayout root;

    /**
     * All bits are set at first, so hasPendingBindings() reports pending work until
     * executeBindings() clears them.
     */
    private long dirtyFlags = -1L;

    public ListItemFilerBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListItemFilerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (com.serenegiant.widget.CheckableImageButton) bindings[2]
                , (android.widget.TextView) bindings[1]
        );
        this.root = (com.serenegiant.widget.CheckableRelativeLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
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
