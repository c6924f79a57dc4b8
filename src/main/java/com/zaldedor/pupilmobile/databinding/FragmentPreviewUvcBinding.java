/*
 * Base binding for the UVC camera preview fragment. It exposes the frame, the camera texture view
 * and the drawer layout as public final fields. It also holds a camera callback that subclasses
 * store through the abstract setCallback. The progress bar, setting frame and toolbar arguments
 * are accepted by the constructor but are not stored.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.CameraViewInterface;
import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.UVCCameraTextureView;

public abstract class FragmentPreviewUvcBinding extends ViewDataBinding {
    /**
     * Written by the implementing setCallback and read during executeBindings; it stays null until
     * a callback is set.
     */
    protected CameraViewInterface.Callback mCallback;
    public final FrameLayout frame;
    public final UVCCameraTextureView cameraView;
    public final FlickableDrawerLayout drawerLayout;

    protected FragmentPreviewUvcBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout frame
        , UVCCameraTextureView cameraView
        , FlickableDrawerLayout drawerLayout
        , ProgressBar progressBar
        , FrameLayout settingFrame
        , View toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frame = frame;
        this.cameraView = cameraView;
        this.drawerLayout = drawerLayout;
    }
    public abstract void setCallback(CameraViewInterface.Callback Callback);
}
