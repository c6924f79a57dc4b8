/*
 * Base binding for a message panel. It keeps only the root RelativeLayout as a public final field;
 * the message TextView argument is accepted but not stored.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class PanelMessageBinding extends ViewDataBinding {
    public final RelativeLayout root;

    protected PanelMessageBinding(Object _bindingComponent, View _root, int _localFieldCount
        , TextView message
        , RelativeLayout root
    ) {
        super(_bindingComponent, _root, _localFieldCount);
        this.root = root;
    }
}
