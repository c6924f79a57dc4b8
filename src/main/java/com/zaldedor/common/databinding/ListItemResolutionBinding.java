/*
 * Abstract binding base for a resolution list row with index and title text views. Only the
 * component, the root and the field count reach ViewDataBinding.
 */
package com.zaldedor.common.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemResolutionBinding extends ViewDataBinding {

    protected ListItemResolutionBinding(Object _bindingComponent, View _root, int _localFieldCount, TextView index, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
    }

}
