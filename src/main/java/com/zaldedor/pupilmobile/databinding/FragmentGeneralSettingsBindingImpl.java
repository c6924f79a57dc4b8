/*
 * Binds the settings screen: it finds the views, then attaches the stored click listener to four
 * labels and the checked-change listener to the switch. Each setter stores its listener, sets its
 * bit in dirtyFlags under the instance lock, notifies property observers and requests a rebind.
 * executeBindings takes and clears the flags in one locked step, then updates only the views whose
 * bits are set. invalidateAll sets the bit that forces both groups to update, and the constructor
 * uses it for the first pass.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;
import androidx.databinding.adapters.CompoundButtonBindingAdapter;

import com.zaldedor.pupilmobile.R;

public class FragmentGeneralSettingsBindingImpl extends FragmentGeneralSettingsBinding { @Override
    protected void executeBindings() {
        // The flags are copied and cleared under the lock, so a setter that runs during the pass
        // sets fresh bits and triggers another rebind instead of being lost.
        long dirtyFlags;
        synchronized (this) { dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        // Listeners are read into locals once so both branches use the same values for this pass.
        android.view.View.OnClickListener clickListener = this.clickListener;
        android.widget.CompoundButton.OnCheckedChangeListener checkedChangeListener = this.checkedChangeListener;

        // Mask 0x5 is the clickListener bit plus the full-rebind bit. After only setClickListener
        // the flags are 0x1; 0x1 & 0x5 is 1, so the labels update, while 0x1 & 0x6 is 0, so the
        // switch is left alone.
        if ((dirtyFlags & 0x5L) != 0) {
            this.saveLocationLabel.setOnClickListener(clickListener);
            this.clickableLabelA.setOnClickListener(clickListener);
            this.clickableLabelB.setOnClickListener(clickListener);
            this.clickableLabelF.setOnClickListener(clickListener);
        }
        if ((dirtyFlags & 0x6L) != 0) {
            // With null as the inverse-binding listener, CompoundButtonBindingAdapter sets the
            // given checked listener on the switch as is.
            CompoundButtonBindingAdapter.setListeners(enabledSwitch, checkedChangeListener, null);
        }
    }
    public FragmentGeneralSettingsBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Twelve slots: 7 to 11 come from the ids in viewsWithIds, and 0 to 6 come from binding
        // tags in the layout.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 12, includes, viewsWithIds));
    }
    private FragmentGeneralSettingsBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (android.widget.TextView) bindings[10], (android.widget.TextView) bindings[11], (com.zaldedor.widget.FlickableDrawerLayout) bindings[0], (android.widget.TextView) bindings[6], (android.widget.TextView) bindings[4], (android.widget.TextView) bindings[5], (android.widget.EditText) bindings[8], (android.widget.TextView) bindings[9], (android.widget.Switch) bindings[2], (android.widget.TextView) bindings[3], (android.view.View) bindings[7]
            );
        // Only the tagged views in slots 0 to 6 have their lookup tags cleared; the views found by
        // id in slots 7 to 11 are not touched.
        drawer.setTag(null);
        this.saveLocationLabel.setTag(null);
        this.clickableLabelA.setTag(null);
        this.clickableLabelB.setTag(null);
        this.rootContainer = (android.widget.LinearLayout) bindings[1];
        this.rootContainer.setTag(null);
        enabledSwitch.setTag(null);
        this.clickableLabelF.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final android.util.SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new android.util.SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 7);
        viewsWithIds.put(R.id.node_name_textedit, 8);
        viewsWithIds.put(R.id.save_location_summary, 9);
        viewsWithIds.put(R.id.app_textview, 10);
        viewsWithIds.put(R.id.commspec_textview, 11);
    }

    private final LinearLayout rootContainer;
    // 0x1: clickListener changed, 0x2: checkedChangeListener changed, 0x4: rebind everything
    private long dirtyFlags = -1L;

    @Override
    public void setClickListener( android.view.View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        // The bit is ORed in so that a pending bit from the other setter or from invalidateAll is
        // kept.
        synchronized(this) {
            dirtyFlags |= 0x1L;
        }
        // Reports the change by its binding id to any registered property-change callbacks, before
        // the rebind is requested.
        notifyPropertyChanged(4);
        super.requestRebind();
    }
    @Override
    public void setCheckedChangeListener( android.widget.CompoundButton.OnCheckedChangeListener checkedChangeListener) {
        this.checkedChangeListener = checkedChangeListener;
        synchronized(this) {
            dirtyFlags |= 0x2L;
        }
        notifyPropertyChanged(3);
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
        // Replaces all pending bits with 0x4, which both masks in executeBindings include, so both
        // listeners are reattached; the constructor's call overwrites the initial -1 this way.
        synchronized (this) { dirtyFlags = 0x4L;
                }
        requestRebind();
    }
}
