/*
 * Abstract binding base for a row with a checkable action button and a title. Only the binding
 * component, the root and the field count are passed on to ViewDataBinding.
 */
package com.zaldedor.common.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

public abstract class ListItemFilerBinding extends ViewDataBinding {

    protected ListItemFilerBinding(Object _bindingComponent, View _root, int _localFieldCount, com.serenegiant.widget.CheckableImageButton action, TextView title) {
        super(_bindingComponent, _root, _localFieldCount);
    }

}
