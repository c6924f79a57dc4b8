/*
 * Abstract binding base for a selector row made of one TextView. That view is kept in the public
 * final label field, which the constructor assigns once.
 */
package com.zaldedor.common.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemSelectorBinding extends ViewDataBinding {

    public final TextView label;

    protected ListItemSelectorBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.label = label;
    }

}
