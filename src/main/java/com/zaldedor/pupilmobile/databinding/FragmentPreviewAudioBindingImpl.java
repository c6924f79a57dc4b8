/*
 * Binds a level preview screen whose FrameLayout includes a bottom recording panel with its own
 * PanelBottomRecordingBinding. This binding has no expressions of its own, and its dirtyFlags only
 * mark that a pass is pending. The real work is delegated: executeBindings runs the panel's
 * bindings, and hasPendingBindings also reports the panel's pending state. invalidateAll
 * invalidates the panel before requesting a rebind. The slots match
 * FragmentPreview6dofBindingImpl, with the level view at slot 5.
 */
package com.zaldedor.pupilmobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.common.databinding.PanelBottomRecordingBinding;
import com.zaldedor.pupilmobile.R;
import com.zaldedor.widget.AlphaScaleCircleLevelView;
import com.zaldedor.widget.FlickableDrawerLayout;

public class FragmentPreviewAudioBindingImpl extends FragmentPreviewAudioBinding { @Override

    protected void executeBindings() { synchronized (this) { dirtyFlags = 0; }
        // Executes the panel's pending bindings within this pass, since setContainedBinding routes
        // the panel's rebind requests here.
        ViewDataBinding.executeBindingsOn(this.bottomPanel);
    }

    public FragmentPreviewAudioBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Slots 0 to 2 are the drawer, the content RelativeLayout and frame, found by binding
        // tags; slot 4 is the panel binding; slots 3, 5 and 6 map from ids.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }
    private FragmentPreviewAudioBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (AlphaScaleCircleLevelView) bindings[5], (FrameLayout) bindings[2], (FlickableDrawerLayout) bindings[0], (FrameLayout) bindings[6], (View) bindings[3]
            );
        // The tagged views at slots 0 to 2 get their lookup tags cleared.
        frame.setTag(null);
        drawer.setTag(null);
        this.contentContainer = (RelativeLayout) bindings[1];
        this.contentContainer.setTag(null);
        this.bottomPanel = (PanelBottomRecordingBinding) bindings[4];
        setContainedBinding(this.bottomPanel);
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = new ViewDataBinding.IncludedLayouts(7);
    private static final SparseIntArray viewsWithIds;
    static {
        // Registers that the view at slot 2 contains an include of panel_bottom_recording whose
        // binding lands in slot 4; includes is sized for all seven slots.
        includes.setIncludes(2, new String[]{"panel_bottom_recording"}, new int[]{4}, new int[]{R.layout.panel_bottom_recording});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 3);
        viewsWithIds.put(R.id.audio_level_view, 5);
        viewsWithIds.put(R.id.setting_frame, 6);
    }

    private final RelativeLayout contentContainer;
    private final PanelBottomRecordingBinding bottomPanel;
    private long dirtyFlags = -1L;

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) { return true; }
        }
        // A parent with clear flags still reports pending work when the panel has any.
        if (bottomPanel.hasPendingBindings()) { return true; }
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) { dirtyFlags = 1;
                }
        // Invalidating the child before requestRebind lets the one scheduled pass refresh both
        // bindings.
        bottomPanel.invalidateAll();
        requestRebind();
    }
}
