/*
 * Locates the views of the list-with-drawer layout and hands them to FragmentFilerBinding. The
 * LinearLayout and RelativeLayout that sit between the drawer and the list are kept as private
 * fields. The layout binds no expressions, so executeBindings just clears dirtyFlags. The
 * constructor clears the tags used for lookup, registers the binding on the root and calls
 * invalidateAll to schedule that pass.
 */
package com.zaldedor.pupilmobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.pupilmobile.R;
import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.RecycleViewWithEmptyView;

public class FragmentFilerBindingImpl extends FragmentFilerBinding { @Override

    protected void executeBindings() { synchronized (this) { dirtyFlags = 0; }
    }

    public FragmentFilerBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Seven slots: 0 to 2 are the drawer and two nested layouts, found by their binding tags;
        // 3 to 6 come from the ids in viewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }
    private FragmentFilerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (View) bindings[4], (FlickableDrawerLayout) bindings[0], (RecycleViewWithEmptyView) bindings[5], (ProgressBar) bindings[6], (View) bindings[3]
            );
        // Slots 0, 1 and 2 carried tags for lookup; each is reset to null here.
        drawer.setTag(null);
        this.contentLayout = (LinearLayout) bindings[1];
        this.contentLayout.setTag(null);
        this.listLayout = (RelativeLayout) bindings[2];
        this.listLayout.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 3);
        // The empty view is matched by the platform id android.R.id.empty rather than an app id.
        viewsWithIds.put(android.R.id.empty, 4);
        viewsWithIds.put(R.id.list, 5);
        viewsWithIds.put(R.id.progressBar, 6);
    }

    private final LinearLayout contentLayout;
    private final RelativeLayout listLayout;
    /**
     * Nonzero means a rebind is pending; invalidateAll overwrites this initial -1 with 1 during
     * construction.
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
        synchronized (this) { dirtyFlags = 1;
                }
        requestRebind();
    }
}
