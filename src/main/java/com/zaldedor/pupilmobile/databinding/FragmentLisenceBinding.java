/*
 * Declares the views of a screen made of a FlickableDrawerLayout and a WebView; a subclass locates
 * both, along with a toolbar, and passes them to the constructor, which stores the drawer and the
 * web view as fields.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.webkit.WebView;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.FlickableDrawerLayout;

public abstract class FragmentLisenceBinding extends ViewDataBinding { public final FlickableDrawerLayout drawer;
    public final WebView webView;

    protected FragmentLisenceBinding(Object bindingComponent, View root, int localFieldCount, FlickableDrawerLayout drawer, View toolbar, WebView webView) { super(bindingComponent, root, localFieldCount);
        this.drawer = drawer;
        this.webView = webView;
    }
}
