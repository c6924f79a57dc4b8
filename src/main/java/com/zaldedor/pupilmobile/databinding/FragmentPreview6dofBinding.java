/*
 * Declares the views of a preview screen: a drawer, a FrameLayout and a SimpleChartSurfaceView
 * exposed as imuView, with a settings FrameLayout and a toolbar that a subclass also passes to the
 * constructor.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.SimpleChartSurfaceView;

public abstract class FragmentPreview6dofBinding extends ViewDataBinding { public final FrameLayout frame;
    public final FlickableDrawerLayout drawer;
    public final SimpleChartSurfaceView imuView;

    /**
     * frame is the FrameLayout that contains the included bottom panel, which the subclass binds
     * as a separate child.
     */
    protected FragmentPreview6dofBinding(Object bindingComponent, View root, int localFieldCount, FrameLayout frame, FlickableDrawerLayout drawer, SimpleChartSurfaceView imuView, FrameLayout settingFrame, View toolbar) { super(bindingComponent, root, localFieldCount);
        this.frame = frame;
        this.drawer = drawer;
        this.imuView = imuView;
    }
}
