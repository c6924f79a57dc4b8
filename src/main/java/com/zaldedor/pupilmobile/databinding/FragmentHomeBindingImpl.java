/*
 * Binds the home screen: after finding its views it attaches the stored click listener to the
 * toolbar button and the record button. setClickListener saves the listener, sets bit 0x1 in
 * dirtyFlags, notifies observers and requests a rebind. invalidateAll instead sets 0x2 to force
 * everything. executeBindings takes and clears the flags under the instance lock and reattaches
 * the listener when either bit is set.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.pupilmobile.R;

public class FragmentHomeBindingImpl extends FragmentHomeBinding { @Override
    protected void executeBindings() {
        long dirtyFlags;
        // Taking the flags and zeroing them in one locked step means a setClickListener racing
        // with this pass leaves its bit for the next pass.
        synchronized (this) { dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        android.view.View.OnClickListener clickListener = this.clickListener;

        // Mask 0x3 covers both bits, so either a listener change (0x1) or a full invalidation
        // (0x2, as after construction) leads here. Before any setter call clickListener is null,
        // and that null is what the first pass sets on both buttons.
        if ((dirtyFlags & 0x3L) != 0) {
            this.toolbarButton.setOnClickListener(clickListener);
            this.recordButton.setOnClickListener(clickListener);
        }
    }

    public FragmentHomeBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Nine slots: 0 to 3 are the drawer, list container, record button and toolbar button,
        // found by binding tags; 4 to 8 come from viewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 9, includes, viewsWithIds));
    }
    private FragmentHomeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (android.view.View) bindings[5], (com.zaldedor.widget.FlickableDrawerLayout) bindings[0], (android.widget.RelativeLayout) bindings[1], (com.zaldedor.widget.RecycleViewWithEmptyView) bindings[6], (android.widget.ImageButton) bindings[3], (com.serenegiant.widget.CheckableImageButton) bindings[2], (android.widget.RelativeLayout) bindings[7], (android.widget.TextView) bindings[8], (android.view.View) bindings[4]
            );
        // Clears the lookup tags on the four tagged views.
        drawer.setTag(null);
        this.listContainer.setTag(null);
        this.toolbarButton.setTag(null);
        recordButton.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final android.util.SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new android.util.SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 4);
        viewsWithIds.put(R.id.empty, 5);
        viewsWithIds.put(R.id.list, 6);
        viewsWithIds.put(R.id.recording_panel, 7);
        viewsWithIds.put(R.id.recordingtime_textview, 8);
    }

    // 0x1: clickListener changed, 0x2: rebind everything
    private long dirtyFlags = -1L;

    @Override
    public void setClickListener( android.view.View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // Observers hear of the change by its binding id before the rebind is scheduled.
        notifyPropertyChanged(1);
        super.requestRebind();
    }
    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) { return true; }
        }
        return false;
    }
    @Override
    public void invalidateAll() {
        // Sets 0x2 outright, dropping any pending 0x1, because 0x2 alone already makes
        // executeBindings reattach the listener.
        synchronized (this) { dirtyFlags = 0x2L;
                }
        requestRebind();
    }
}
