/*
 * Finds the drawer, toolbar and WebView of its layout, plus the LinearLayout between them, and
 * hands them to FragmentLisenceBinding. No data is bound, so executeBindings only clears
 * dirtyFlags. hasPendingBindings stays true from construction until that first pass.
 */
package com.zaldedor.pupilmobile.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.zaldedor.pupilmobile.R;
import com.zaldedor.widget.FlickableDrawerLayout;

public class FragmentLisenceBindingImpl extends FragmentLisenceBinding { @Override

    protected void executeBindings() { synchronized (this) { dirtyFlags = 0; }
    }

    public FragmentLisenceBindingImpl(DataBindingComponent bindingComponent, View root) {
        // Four slots: the drawer (0) and the content LinearLayout (1) come from binding tags, and
        // the toolbar (2) and web view (3) come from viewsWithIds.
        this(bindingComponent, root, ViewDataBinding.mapBindings(bindingComponent, root, 4, includes, viewsWithIds));
    }
    private FragmentLisenceBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) { super(bindingComponent, root, 0
            , (FlickableDrawerLayout) bindings[0], (View) bindings[2], (WebView) bindings[3]
            );
        // Both tagged views lose their lookup tags; setRootTag then lets the binding be recovered
        // from the root.
        drawer.setTag(null);
        this.contentContainer = (LinearLayout) bindings[1];
        this.contentContainer.setTag(null);
        setRootTag(root);
        invalidateAll();
    }
    private static final ViewDataBinding.IncludedLayouts includes = null;
    private static final SparseIntArray viewsWithIds;
    static {
        viewsWithIds = new SparseIntArray();
        viewsWithIds.put(R.id.toolbar, 2);
        viewsWithIds.put(R.id.webview, 3);
    }

    private final LinearLayout contentContainer;
    private long dirtyFlags = -1L;

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            if (dirtyFlags != 0) { return true; }
        }
        return false;
    }
    @Override
    public void invalidateAll() {
        // Setting 1 is enough because any nonzero value counts as pending.
        synchronized (this) { dirtyFlags = 1;
                }
        requestRebind();
    }
}
