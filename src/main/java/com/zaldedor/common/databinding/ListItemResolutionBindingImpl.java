/*
 * Concrete binding for the resolution row, whose root is a LinearLayout. mapBindings fills three
 * slots: slot 0 holds the root, and sViewsWithIds puts index at slot 1 and title at slot 2. That
 * is the order in which the base constructor takes them. No expressions are bound, so
 * executeBindings only resets the flags.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.zaldedor.common.R;

public class ListItemResolutionBindingImpl extends ListItemResolutionBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        // These two views are found by id instead of by binding tag, so the constructor does not
        // clear their tags. Their slot numbers must stay below 3.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.index, 1);
        sViewsWithIds.put(R.id.title, 2);
    }

    private final LinearLayout root;

    /**
     * All bits are set initially, so hasPendingBindings() stays true until executeBindings() clears
     * them.
     */
    private long dirtyFlags = -1L;

    public ListItemResolutionBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListItemResolutionBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
        );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        setRootTag(root);
        // Sets the dirty bit and requests a rebind, so a first binding pass is scheduled as soon
        // as the row is built.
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
