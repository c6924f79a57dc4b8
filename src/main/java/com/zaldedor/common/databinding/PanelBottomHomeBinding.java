/*
 * Abstract binding base for a bottom panel with a home button, a checkable toggle button and their
 * RelativeLayout container, each kept in a public final field. The constructor receives the views
 * in home, toggle, container, text view order and stores the first three.
 */
package com.zaldedor.common.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class PanelBottomHomeBinding extends ViewDataBinding {

    /**
     * The Impl's executeBindings() reads this listener and assigns it to both homeButton and
     * toggleButton.
     */
    protected View.OnClickListener mClickListener;

    public final ImageButton homeButton;

    public final com.serenegiant.widget.CheckableImageButton toggleButton;

    public final RelativeLayout container;

    protected PanelBottomHomeBinding(Object _bindingComponent, View _root, int _localFieldCount, ImageButton home, com.serenegiant.widget.CheckableImageButton toggle, RelativeLayout container, TextView recordingtimetextview) {
        super(_bindingComponent, _root, _localFieldCount);
        this.homeButton = home;
        this.toggleButton = toggle;
        this.container = container;
    }

}
