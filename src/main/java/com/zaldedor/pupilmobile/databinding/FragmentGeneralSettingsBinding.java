/*
 * Declares the views of a settings screen and the two listeners a subclass wires to them. Callers
 * set a View.OnClickListener and a CompoundButton.OnCheckedChangeListener through the abstract
 * setters. The subclass stores these in the protected fields and, on its next rebind, attaches the
 * click listener to the tappable labels and the checked listener to the switch. The text views,
 * EditText and drawer are exposed as final fields for direct use.
 */
package com.zaldedor.pupilmobile.databinding;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import androidx.databinding.ViewDataBinding;

import com.zaldedor.widget.FlickableDrawerLayout;

/**
 * The listener is held in this field so the subclass's executeBindings can read the latest value
 * during a rebind.
 */
public abstract class FragmentGeneralSettingsBinding extends ViewDataBinding { protected View.OnClickListener clickListener;
    protected CompoundButton.OnCheckedChangeListener checkedChangeListener;
    public final TextView appText;
    public final TextView commspecText;
    public final FlickableDrawerLayout drawer;
    public final TextView saveLocationLabel;
    public final TextView clickableLabelA;
    public final TextView clickableLabelB;
    public final EditText nodeNameEdit;
    public final TextView saveLocationSummary;
    public final Switch enabledSwitch;
    public final TextView clickableLabelF;

    /**
     * Each view argument is assigned to the field of the same name; bindingComponent, root and
     * localFieldCount go to ViewDataBinding.
     */
    protected FragmentGeneralSettingsBinding(Object bindingComponent, View root, int localFieldCount, TextView appText, TextView commspecText, FlickableDrawerLayout drawer, TextView saveLocationLabel, TextView clickableLabelA, TextView clickableLabelB, EditText nodeNameEdit, TextView saveLocationSummary, Switch enabledSwitch, TextView clickableLabelF, View toolbar) { super(bindingComponent, root, localFieldCount);
        this.appText = appText;
        this.commspecText = commspecText;
        this.drawer = drawer;
        this.saveLocationLabel = saveLocationLabel;
        this.clickableLabelA = clickableLabelA;
        this.clickableLabelB = clickableLabelB;
        this.nodeNameEdit = nodeNameEdit;
        this.saveLocationSummary = saveLocationSummary;
        this.enabledSwitch = enabledSwitch;
        this.clickableLabelF = clickableLabelF;
    }
    /**
     * The implementation records the listener and schedules a rebind rather than attaching it at
     * once.
     */
    public abstract void setClickListener( View.OnClickListener clickListener);
    public abstract void setCheckedChangeListener( CompoundButton.OnCheckedChangeListener checkedChangeListener);
}
