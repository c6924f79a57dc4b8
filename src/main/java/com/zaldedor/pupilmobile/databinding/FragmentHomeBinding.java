/*
 * Declares the views of a home screen: a drawer, a list with an empty view, a toolbar button, and
 * a recording panel holding a CheckableImageButton and recordingTimeText. Callers supply one
 * View.OnClickListener through setClickListener. The subclass stores it in clickListener and
 * attaches it to the toolbar and record buttons on its next rebind.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.FlickableDrawerLayout;
import com.zaldedor.widget.RecycleViewWithEmptyView;
import com.serenegiant.widget.CheckableImageButton;

public abstract class FragmentHomeBinding extends ViewDataBinding { protected View.OnClickListener clickListener;
    public final View emptyView;
    public final FlickableDrawerLayout drawer;
    public final RelativeLayout listContainer;
    public final RecycleViewWithEmptyView list;
    public final ImageButton toolbarButton;
    public final CheckableImageButton recordButton;
    public final TextView recordingTimeText;

    /**
     * The constructor's empty argument is stored as the emptyView field; the other stored views
     * keep their argument names.
     */
    protected FragmentHomeBinding(Object bindingComponent, View root, int localFieldCount, View empty, FlickableDrawerLayout drawer, RelativeLayout listContainer, RecycleViewWithEmptyView list, ImageButton toolbarButton, CheckableImageButton recordButton, RelativeLayout recordingPanel, TextView recordingTimeText, View toolbar) { super(bindingComponent, root, localFieldCount);
        this.emptyView = empty;
        this.drawer = drawer;
        this.listContainer = listContainer;
        this.list = list;
        this.toolbarButton = toolbarButton;
        this.recordButton = recordButton;
        this.recordingTimeText = recordingTimeText;
    }
    /**
     * The implementation defers attaching the listener to the next rebind.
     */
    public abstract void setClickListener( View.OnClickListener clickListener);
}
