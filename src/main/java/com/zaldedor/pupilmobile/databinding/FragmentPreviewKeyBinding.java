/*
 * Base binding for the key preview fragment. It exposes the frame, the drawer layout and the key
 * view as public final fields, each assigned once in the constructor. The setting frame and
 * toolbar arguments are accepted in the constructor but are not stored in any field.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.AlphaScaleKeyView;
import com.zaldedor.widget.FlickableDrawerLayout;

public abstract class FragmentPreviewKeyBinding extends ViewDataBinding {
    public final FrameLayout frame;
    public final FlickableDrawerLayout drawerLayout;
    public final AlphaScaleKeyView keyView;

    protected FragmentPreviewKeyBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout frame
        , FlickableDrawerLayout drawerLayout
        , AlphaScaleKeyView keyView
        , FrameLayout settingFrame
        , View toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frame = frame;
        this.drawerLayout = drawerLayout;
        this.keyView = keyView;
    }
}
