/*
 * Shows an informational alert with a single OK button and a "don't show again" checkbox, and
 * reports both to a listener. The title and message string ids come from the arguments, or from
 * saved state that holds a title. The request code and optional caller bundle come from the
 * arguments under "requestCode" and "tag". onAttach looks for the listener in the same order as
 * the confirm dialog: the context, then the target fragment, then the parent fragment when nested
 * fragments are supported. If none matches, it throws ClassCastException. OK reports true and
 * cancellation reports false, each with the current checkbox state.
 */
package com.zaldedor.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import lib.common.utils.Bootstrap;

import com.zaldedor.zmq.R;

/**
 * 通知ダイアログ
 */
public class NotifyDialogFragmentV4 extends DialogFragment {
	private static final String TAG = NotifyDialogFragmentV4.class.getSimpleName();

	public static interface NotifyDialogListener {
		public void onNotifyResult(final NotifyDialogFragmentV4 dialog,
				final int request, final boolean result, final boolean dontShowAgain,
				final Bundle arg);
	}

	private NotifyDialogListener listener;
	/**
	 * Reset to false when the dialog is built, then tracks the checkbox so the callback reports
	 * its latest state.
	 */
	private boolean dontShowAgain;
	private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
			notifyListener(which == Dialog.BUTTON_POSITIVE);
		}
	};

	@SuppressLint("NewApi")
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		if (context instanceof NotifyDialogListener) {
			listener = (NotifyDialogListener) context;
		}
		if (listener == null) {
			final Fragment parent = getTargetFragment();
			if (parent instanceof NotifyDialogListener) {
				listener = (NotifyDialogListener) parent;
			}
		}
		if ((listener == null) && Bootstrap.isNestedFragmentSupported()) {
			final Fragment parent = getParentFragment();
			if (parent instanceof NotifyDialogListener) {
				listener = (NotifyDialogListener) parent;
			}
		}
		if (listener == null) {
			throw new ClassCastException(context.toString());
		}
	}

    @Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = savedInstanceState;
		// Saved state counts only if it contains "title"; otherwise requireArguments() supplies the values.
		if ((args == null) || !args.containsKey("title")) {
			args = requireArguments();
		}
		final int title = args.getInt("title");
		final int message = args.getInt("message");
		// The freshly inflated checkbox starts unchecked, so the flag is cleared to match it.
		dontShowAgain = false;

        FragmentActivity activity = requireActivity();
		// Inflated without a parent because setView below places it inside the dialog.
		final View checkbox = LayoutInflater.from(activity).inflate(
		 R.layout.checkbox_dont_ahow_again, null);
		final CheckBox chk = checkbox.findViewById(R.id.checkBox_dont_show_again);
		chk.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
				dontShowAgain = isChecked;
			}
		});
		// There is no negative button, so false only reaches the listener through onCancel.
		return new AlertDialog.Builder(activity)
			.setIcon(android.R.drawable.ic_dialog_info)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setView(checkbox)
			.create();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
        notifyListener(false);
	}

	private void notifyListener(final boolean result) {
		try {
			Bundle args = requireArguments();
			final int requestCode = args.getInt("requestCode");
			args = args.getBundle("tag");
			listener.onNotifyResult(this, requestCode, result, dontShowAgain, args);
		} catch (final Exception e) {
			// Failures while reading the arguments or inside the callback are logged and
			// swallowed.
			Log.w(TAG, e);
		}
	}
}
