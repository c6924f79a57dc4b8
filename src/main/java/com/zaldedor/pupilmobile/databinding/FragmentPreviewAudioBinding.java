/*
 * Declares the views of a level preview screen: an AlphaScaleCircleLevelView exposed as levelView,
 * a FrameLayout frame and the drawer, plus a settings FrameLayout and a toolbar that a subclass
 * passes to the constructor.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.AlphaScaleCircleLevelView;
import com.zaldedor.widget.FlickableDrawerLayout;

public abstract class FragmentPreviewAudioBinding extends ViewDataBinding { public final AlphaScaleCircleLevelView levelView;
    public final FrameLayout frame;
    public final FlickableDrawerLayout drawer;

    /**
     * The subclass passes in the views already located; bindingComponent, root and localFieldCount
     * go to ViewDataBinding.
     */
    protected FragmentPreviewAudioBinding(Object bindingComponent, View root, int localFieldCount, AlphaScaleCircleLevelView levelView, FrameLayout frame, FlickableDrawerLayout drawer, FrameLayout settingFrame, View toolbar) { super(bindingComponent, root, localFieldCount);
        this.levelView = levelView;
        this.frame = frame;
        this.drawer = drawer;
    }
}
