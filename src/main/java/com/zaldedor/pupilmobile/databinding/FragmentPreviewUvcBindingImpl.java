/*
 * Binds the UVC preview layout through an eight-slot view array and nests the bottom recording
 * panel. It is the only preview binding here with a bound variable: setCallback stores a camera
 * callback and marks bit 0x1 dirty. invalidateAll marks bit 0x2. executeBindings takes a snapshot
 * of the flags under the lock and pushes the stored callback into the camera view when either bit
 * is set. It then runs the panel's bindings. The pending check reports true when this binding or
 * the panel is dirty.
 */
package com.zaldedor.pupilmobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.common.databinding.PanelBottomRecordingBinding;
import com.zaldedor.pupilmobile.R;
import com.zaldedor.widget.CameraViewInterface;

public class FragmentPreviewUvcBindingImpl extends FragmentPreviewUvcBinding  {

    private static final IncludedLayouts sIncludes;
    private static final SparseIntArray sViewsWithIds;
    static {
        // Eight slots; the frame at slot 3 holds the panel_bottom_recording include, whose binding
        // lands in slot 5.
        sIncludes = new IncludedLayouts(8);
        sIncludes.setIncludes(3, new String[] {"panel_bottom_recording"}, new int[] {5}, new int[] {R.layout.panel_bottom_recording});
        // Id-based slots: toolbar 4, progress bar 6, setting frame 7; slots 0 to 2 (drawer, root
        // layout, camera view) come from tags.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.toolbar, 4);
        sViewsWithIds.put(R.id.progressBar, 6);
        sViewsWithIds.put(R.id.setting_frame, 7);
    }
    // views
    private final RelativeLayout root;
    private final PanelBottomRecordingBinding panelBottomRecording;
    /**
     * Bit 0x1 means the callback changed and bit 0x2 means everything was invalidated; it starts
     * with all bits set.
     */
    private long mDirtyFlags = -1L;

    public FragmentPreviewUvcBindingImpl(DataBindingComponent bindingComponent, View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private FragmentPreviewUvcBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.FrameLayout) bindings[3]
            , (com.zaldedor.widget.UVCCameraTextureView) bindings[2]
            , (com.zaldedor.widget.FlickableDrawerLayout) bindings[0]
            , (android.widget.ProgressBar) bindings[6]
            , (android.widget.FrameLayout) bindings[7]
            , (android.view.View) bindings[4]
            );
        this.frame.setTag(null);
        // The camera view is bound by tag, so its tag is reset to null like the other tagged
        // views.
        this.cameraView.setTag(null);
        this.drawerLayout.setTag(null);
        this.root = (android.widget.RelativeLayout) bindings[1];
        this.root.setTag(null);
        this.panelBottomRecording = (PanelBottomRecordingBinding) bindings[5];
        setContainedBinding(this.panelBottomRecording);
        setRootTag(root);
        // Sets the flags to 0x2, so the first executeBindings applies mCallback, which is still
        // null at that point, to the camera view.
        invalidateAll();
    }

    @Override
    public void setCallback(CameraViewInterface.Callback Callback) {
        // The field is written outside the lock; only the flag update is synchronized.
        this.mCallback = Callback;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies listeners registered for property id 2, then schedules a rebind that will apply
        // the new value.
        notifyPropertyChanged(2);
        super.requestRebind();
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Copies and clears the flags together under the lock, so a setCallback that arrives
            // during the pass sets a fresh bit for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        CameraViewInterface.Callback callback = mCallback;
        // The mask 0x3 covers both bits. For example, after invalidateAll the flags are 0x2, 0x2 &
        // 0x3 = 2, so the callback is applied; after setCallback the flags are 0x1 and it is
        // applied too.
        if ((dirtyFlags & 0x3L) != 0) {
            this.cameraView.setCallback(callback);
        }
        ViewDataBinding.executeBindingsOn(this.panelBottomRecording);
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        if (panelBottomRecording.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
            // This assignment replaces any pending 0x1 bit, but 0x2 also passes the 0x3 mask, so a
            // pending callback is still applied.
            mDirtyFlags = 0x2L;
        }
        panelBottomRecording.invalidateAll();
        requestRebind();
    }
}
