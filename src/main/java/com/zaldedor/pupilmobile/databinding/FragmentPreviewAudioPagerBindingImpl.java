/*
 * Binds the audio pager fragment's layout: it finds the layout's views, fills a seven-slot array,
 * and passes the drawer, frame, pager, setting frame and toolbar to the base binding. It also
 * nests the bottom recording panel as a contained binding. It has no data expressions of its own,
 * so its dirty flag only records that a rebind was requested. Each rebind clears the flag and
 * forwards execution to the nested panel, and the pending check looks at both.
 */
package com.zaldedor.pupilmobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.common.databinding.PanelBottomRecordingBinding;
import com.zaldedor.pupilmobile.R;

public class FragmentPreviewAudioPagerBindingImpl extends FragmentPreviewAudioPagerBinding  {

    /**
     * Slot 2 (the frame) hosts one include of panel_bottom_recording, and that include's binding
     * is stored in slot 4 of the bindings array.
     */
    private static final IncludedLayouts sIncludes;
    /**
     * Views located by id go into fixed slots: toolbar in 3, pager in 5, setting frame in 6; slots
     * 0 and 1 are filled from view tags instead.
     */
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = new IncludedLayouts(7);
        sIncludes.setIncludes(2, new String[] {"panel_bottom_recording"}, new int[] {4}, new int[] {R.layout.panel_bottom_recording});
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 3);
        sViewsWithIds.put(R.id.pager, 5);
        sViewsWithIds.put(R.id.setting_frame, 6);
    }
    // views
    private final RelativeLayout root;
    private final PanelBottomRecordingBinding panelBottomRecording;
    /**
     * All bits are set at first; the constructor's invalidateAll narrows this to 0x1, so the
     * binding reports pending work until the first executeBindings.
     */
    private long mDirtyFlags = -1L;

    public FragmentPreviewAudioPagerBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 7, sIncludes, sViewsWithIds));
    }
    private FragmentPreviewAudioPagerBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[2]
            , (com.zaldedor.widget.FlickableDrawerLayout) bindings[0]
            , (androidx.viewpager.widget.ViewPager) bindings[5]
            , (android.widget.FrameLayout) bindings[6]
            , (android.view.View) bindings[3]
            );
        // The frame and drawer came from tags, so their tags are reset to null once mapped.
        this.frame.setTag(null);
        this.drawer.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[1];
        this.root.setTag(null);
        this.panelBottomRecording = (PanelBottomRecordingBinding) bindings[4];
        setContainedBinding(this.panelBottomRecording);
        // This root is the constructor's View parameter, which shadows the RelativeLayout field of
        // the same name.
        setRootTag(root);
        // This must come after panelBottomRecording is assigned, because invalidateAll
        // dereferences it and would fail on null.
        invalidateAll();
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
        // Clears its own flags first, then runs the included panel's pending bindings so both
        // update in one pass.
        ViewDataBinding.executeBindingsOn(this.panelBottomRecording);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // The nested panel can be dirty on its own, so a clean outer flag is not enough to answer
        // false.
        if (panelBottomRecording.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            mDirtyFlags = 0x1L;
        }
        panelBottomRecording.invalidateAll();
        requestRebind();
    }
}
