/*
 * Base binding for the location preview fragment. It keeps the frame, the drawer layout and the
 * location view in public final fields assigned once in the constructor. The setting frame and
 * toolbar arguments reach the constructor but are not held in any field.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.FrameLayout;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.LocationView;

public abstract class FragmentPreviewLocationBinding extends ViewDataBinding {
    public final FrameLayout frame;
    public final FlickableDrawerLayout drawerLayout;
    public final LocationView locationView;

    protected FragmentPreviewLocationBinding(Object _bindingComponent, View _root, int _localFieldCount
        , FrameLayout frame
        , FlickableDrawerLayout drawerLayout
        , LocationView locationView
        , FrameLayout settingFrame
        , View toolbar
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.frame = frame;
        this.drawerLayout = drawerLayout;
        this.locationView = locationView;
    }
}
