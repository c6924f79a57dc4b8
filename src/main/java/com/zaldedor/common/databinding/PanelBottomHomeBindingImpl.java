/*
 * Concrete binding for the home bottom panel that attaches one click listener to both buttons.
 * mapBindings fills four slots: the container root at 0, the toggle at 1 and the home button at 2
 * from binding tags, and the recording-time text view at 3 from the id map. invalidateAll marks
 * the panel dirty. executeBindings copies and clears the flags under the lock, then applies
 * mClickListener outside it.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.zaldedor.common.R;

public class PanelBottomHomeBindingImpl extends PanelBottomHomeBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recordingtime_textview, 3);
    }

    /**
     * Starts as all ones, and the constructor's invalidateAll then sets it to 0x2, which still
     * counts as pending.
     */
    private long dirtyFlags = -1L;

    public PanelBottomHomeBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private PanelBottomHomeBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.ImageButton) bindings[2]
                , (com.serenegiant.widget.CheckableImageButton) bindings[1]
                , (android.widget.RelativeLayout) bindings[0]
                , (android.widget.TextView) bindings[3]
        );
        // Only the three tagged views have their tags cleared; the text view in slot 3 was found
        // through the id map.
        this.homeButton.setTag(null);
        this.toggleButton.setTag(null);
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }


    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // Copying and clearing the flags under the lock means an invalidation that arrives
            // while the listeners are being set raises new bits and schedules another pass, so it
            // is not lost.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        View.OnClickListener clickListener = this.mClickListener;
        // Mask 0x3 covers bit 0x1 and the 0x2 set by invalidateAll(). A full rebind therefore
        // always reassigns the listener, even when it is null.
        if ((dirtyFlags & 0x3L) != 0) {
            this.homeButton.setOnClickListener(clickListener);
            this.toggleButton.setOnClickListener(clickListener);
        }
    }


    @Override
    public boolean hasPendingBindings() {
        // Reads under the same lock that executeBindings and invalidateAll write under, so a flag
        // set on another thread is seen here.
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
            // 0x2 lies inside the 0x3 mask tested in executeBindings(), so the next pass reapplies
            // the listener.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
