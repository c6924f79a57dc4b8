/*
 * Abstract binding base for the dropdown selector row. It holds its one TextView in the public
 * final label field, which the constructor sets.
 */
package com.zaldedor.common.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemSelectorDropdownBinding extends ViewDataBinding {

    public final TextView label;

    protected ListItemSelectorDropdownBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView label) {
        super(_bindingComponent, _root, _localFieldCount);
        this.label = label;
    }

}
