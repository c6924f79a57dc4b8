/*
 * Concrete binding for the recording bottom panel that attaches one click listener to both
 * buttons. mapBindings fills four slots: the container root at 0, the toggle at 1 and the record
 * button at 2 from binding tags, and the recording-time text view at 3 from the id map.
 * invalidateAll marks the panel dirty. executeBindings then copies and clears the flags under the
 * lock and applies mClickListener outside it.
 */
package com.zaldedor.common.databinding;

import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.ViewDataBinding;
import androidx.databinding.DataBindingComponent;

import com.zaldedor.common.R;

public class PanelBottomRecordingBindingImpl extends PanelBottomRecordingBinding  {

    private static final ViewDataBinding.IncludedLayouts sIncludes = null;
    private static final SparseIntArray sViewsWithIds;

    static {
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.recordingtime_textview, 3);
    }

    /**
     * Set to all ones here, then to 0x2 by invalidateAll in the constructor, so a binding pass is
     * pending from the start.
     */
    private long dirtyFlags = -1L;

    public PanelBottomRecordingBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private PanelBottomRecordingBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
                , (android.widget.ImageButton) bindings[2]
                , (com.serenegiant.widget.CheckableImageButton) bindings[1]
                , (android.widget.RelativeLayout) bindings[0]
                , (android.widget.TextView) bindings[3]
        );
        // Only the three tagged views have their tags cleared; the text view in slot 3 was located
        // through the id map.
        this.recordButton.setTag(null);
        this.toggleButton.setTag(null);
        this.container.setTag(null);
        setRootTag(root);
        invalidateAll();
    }


    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized (this) {
            // The copy and the clear happen together under the lock, so a concurrent invalidateAll
            // either lands before the copy or leaves new bits for the next pass.
            dirtyFlags = this.dirtyFlags;
            this.dirtyFlags = 0;
        }
        View.OnClickListener clickListener = this.mClickListener;
        // Mask 0x3 includes the 0x2 set by invalidateAll(), so a full rebind always reassigns the
        // listener, even a null one, to both buttons.
        if ((dirtyFlags & 0x3L) != 0) {
            this.recordButton.setOnClickListener(clickListener);
            this.toggleButton.setOnClickListener(clickListener);
        }
    }


    @Override
    public boolean hasPendingBindings() {
        // Uses the same lock as the writers, so flags set by invalidateAll on another thread are
        // visible here.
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
            // 0x2 falls within the 0x3 mask checked in executeBindings(), so the next pass
            // reapplies the click listener.
            dirtyFlags = 0x2L;
        }
        requestRebind();
    }
}
