/*
 * Declares the views of a pager-based preview screen: the FrameLayout frame and the drawer are
 * stored as fields, and a subclass also passes a ViewPager, a settings FrameLayout and a toolbar
 * to the constructor.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;
import androidx.viewpager.widget.ViewPager;

import com.zaldedor.widget.FlickableDrawerLayout;

public abstract class FragmentPreviewAudioPagerBinding extends ViewDataBinding { public final FrameLayout frame;
    public final FlickableDrawerLayout drawer;

    /**
     * bindingComponent, root and localFieldCount pass unchanged to ViewDataBinding.
     */
    protected FragmentPreviewAudioPagerBinding(Object bindingComponent, View root, int localFieldCount, FrameLayout frame, FlickableDrawerLayout drawer, ViewPager viewPager, FrameLayout settingFrame, View toolbar) { super(bindingComponent, root, localFieldCount);
        this.frame = frame;
        this.drawer = drawer;
    }
}
