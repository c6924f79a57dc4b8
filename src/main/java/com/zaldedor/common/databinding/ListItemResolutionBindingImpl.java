package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.f;

import com.zaldedor.common.R;

public class ListItemResolutionBindingImpl extends ListItemResolutionBinding  {

    private static final ViewDataBinding.j sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        // index maps to slot 1 and title to slot 2, matching the order of the TextView casts in
        // the constructor.
        sViewsWithIds.put(R.id.index, 1);
        sViewsWithIds.put(R.id.title, 2);
    }

    private final LinearLayout root;

    /**
     * All bits are set initially, so g() stays true until d() clears them.
     */
    private long dirtyFlags = -1L;

    public ListItemResolutionBindingImpl(f bindingComponent, View root) {
        // The count 3 covers slots 0 to 2. Slot 0 is the LinearLayout root.
        this(bindingComponent, root, ViewDataBinding.a(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }
    private ListItemResolutionBindingImpl(f bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.TextView) bindings[1]
                , (android.widget.TextView) bindings[2]
        );
        this.root = (LinearLayout) bindings[0];
        this.root.setTag(null);
        // Here root is the constructor parameter; the field of the same name shadows it.
        a(root);
        h();
    }


    @Override
    protected void d() {
        synchronized (this) {
            this.dirtyFlags = 0;
        }
    }

    @Override
    public boolean g() {
        synchronized (this) {
            if (dirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void h() {
        synchronized (this) {
            dirtyFlags = 0x1L;
        }
        i();
    }
}
