/*
 * Abstract binding base for the dropdown form of the resolution row, with index and title text
 * views. Only the component, the root and the field count are passed on.
 */
package com.zaldedor.common.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemResolutionDropdownBinding extends ViewDataBinding {

    protected ListItemResolutionDropdownBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView index, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
    }

}
