/*
 * Binds the chart preview screen together with an included bottom recording panel that has its own
 * PanelBottomRecordingBinding. The parent binds nothing itself and forwards each step to the
 * child. executeBindings runs the panel's pending bindings, and hasPendingBindings also asks the
 * panel. invalidateAll invalidates the panel before scheduling its own rebind. The static includes
 * table tells mapBindings which view holds the include and which slot receives its binding.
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
import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.SimpleChartSurfaceView;

public class FragmentPreview6dofBindingImpl extends FragmentPreview6dofBinding { @Override

    protected void executeBindings() { synchronized (this) { dirtyFlags = 0; }
        // Runs the child's pending bindings within this same pass, so the panel updates together
        // with the parent.
        ViewDataBinding.executeBindingsOn(this.bottomPanel);
    }

    public FragmentPreview6dofBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Seven slots: 0 to 2 are tagged views, 3, 5 and 6 come from viewsWithIds, and 4 is filled
        // with the included panel's binding through includes.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 7, includes, viewsWithIds));
    }
    private FragmentPreview6dofBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (FrameLayout) bindings[2], (FlickableDrawerLayout) bindings[0], (SimpleChartSurfaceView) bindings[5], (FrameLayout) bindings[6], (View) bindings[3]
            );
        frame.setTag(null);
        drawer.setTag(null);
        this.contentContainer = (RelativeLayout) bindings[1];
        this.contentContainer.setTag(null);
        // Slot 4 holds a binding object rather than a view because of the include registered in
        // the static block.
        this.bottomPanel = (PanelBottomRecordingBinding) bindings[4];
        // Makes the panel route its rebind requests through this binding, so they are carried out
        // in the parent's executeBindings.
        setContainedBinding(this.bottomPanel);
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = new ViewDataBinding.IncludedLayouts(7);
    private static final SparseIntArray viewsWithIds;
    static {
        // The included panel_bottom_recording layout sits inside the view at slot 2 (frame), and
        // its binding goes to slot 4.
        includes.setIncludes(2, new String[]{"panel_bottom_recording"}, new int[]{4}, new int[]{R.layout.panel_bottom_recording});
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 3);
        viewsWithIds.put(R.id.imu_view, 5);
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
        // Pending work in the panel counts as pending here too, even when this binding's own flags
        // are clear.
        if (bottomPanel.hasPendingBindings()) { return true; }
        return false;
    }
    @Override
    public void invalidateAll() {
        synchronized (this) { dirtyFlags = 1;
                }
        // The panel is invalidated first so the single rebind requested next covers both bindings.
        bottomPanel.invalidateAll();
        requestRebind();
    }
}
