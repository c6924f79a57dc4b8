/*
 * Stand-in for androidx.databinding.adapters.CompoundButtonBindingAdapter (databinding adapters,
 * not served by any registry): sets a check listener that also reports the change to a two-way
 * binding listener when one is given.
 */
package androidx.databinding.adapters;

import android.widget.CompoundButton;

import androidx.databinding.InverseBindingListener;

public class CompoundButtonBindingAdapter {

	public static void setListeners(final CompoundButton view,
		final CompoundButton.OnCheckedChangeListener listener, final InverseBindingListener attrChange) {

		if (attrChange == null) {
			view.setOnCheckedChangeListener(listener);
		} else {
			view.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
					if (listener != null) {
						listener.onCheckedChanged(buttonView, isChecked);
					}
					attrChange.onChange();
				}
			});
		}
	}
}
