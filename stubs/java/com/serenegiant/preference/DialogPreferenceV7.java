// Stand-in for the maker's dialog preference base on androidx.preference
// (com.serenegiant.preference.DialogPreferenceV7): a DialogPreference that shows its own
// AlertDialog on click, with the view from onCreateDialogView, and reports the closing button to
// onDialogClosed, so it needs no dialog fragment from the hosting PreferenceFragmentCompat.
package com.serenegiant.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.view.View;

import androidx.preference.DialogPreference;

public abstract class DialogPreferenceV7 extends DialogPreference {

	private int whichButton;

	public DialogPreferenceV7(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	/**
	 * The content view of the dialog, created on each click.
	 */
	protected abstract View onCreateDialogView();

	protected void onBindDialogView(final View view) {
	}

	/**
	 * @param positiveResult true when the positive button closed the dialog
	 */
	protected void onDialogClosed(final boolean positiveResult) {
	}

	@Override
	protected void onClick() {
		final View view = onCreateDialogView();
		onBindDialogView(view);
		whichButton = DialogInterface.BUTTON_NEGATIVE;
		final DialogInterface.OnClickListener listener = (dialog, which) -> whichButton = which;
		new AlertDialog.Builder(getContext())
			.setTitle(getDialogTitle())
			.setView(view)
			.setPositiveButton(getPositiveButtonText(), listener)
			.setNegativeButton(getNegativeButtonText(), listener)
			.setOnDismissListener(dialog -> onDialogClosed(whichButton == DialogInterface.BUTTON_POSITIVE))
			.show();
	}
}
