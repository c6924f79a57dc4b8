/*
 * Declares the views of a list screen: a FlickableDrawerLayout, a RecycleViewWithEmptyView list
 * and a ProgressBar, with the empty view and toolbar also passed in by a subclass.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.ProgressBar;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.RecycleViewWithEmptyView;

public abstract class FragmentFilerBinding extends ViewDataBinding { public final FlickableDrawerLayout drawer;
    public final RecycleViewWithEmptyView list;
    public final ProgressBar progressBar;

    /**
     * The subclass passes in each view after locating it; bindingComponent, root and
     * localFieldCount go to ViewDataBinding.
     */
    protected FragmentFilerBinding(Object bindingComponent, View root, int localFieldCount, View empty, FlickableDrawerLayout drawer, RecycleViewWithEmptyView list, ProgressBar progressBar, View toolbar) { super(bindingComponent, root, localFieldCount);
        this.drawer = drawer;
        this.list = list;
        this.progressBar = progressBar;
    }
}
