/*
 * Shows a modal alert with OK and Cancel buttons, built from title and message string resource ids
 * kept in the fragment arguments, and reports the choice to a listener. The factory stores the
 * request code, both ids and an optional caller bundle in the arguments. The Fragment overload
 * also makes that fragment the target and shows the dialog at once. onAttach must find a listener
 * before any button press or cancel. OK reports true, while Cancel and cancellation report false,
 * each with the stored request code and bundle.
 */
package com.zaldedor.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import lib.common.utils.Bootstrap;

/**
 * 確認ダイアログ
 */
public class ConfirmDialogFragmentV4 extends DialogFragment {
	/**
	 * Used both as the log tag and as the fragment-manager tag when the dialog is shown.
	 */
	private static final String TAG = ConfirmDialogFragmentV4.class.getSimpleName();

	public static interface ConfirmDialogListener {
		public void onConfirmResult(final ConfirmDialogFragmentV4 dialog,
				final int request, final boolean result, final Bundle arg);
	}

	/**
	 * Rejects a zero title or message id before building, so newInstance(1, title, 0, null)
	 * throws. arg may be null and comes back unchanged in the callback.
	 */
	public static ConfirmDialogFragmentV4 newInstance(final int request_code,
			final int title, final int message, final Bundle arg) {

		if ((title == 0) || (message == 0)) {
			throw new IllegalArgumentException("both title and message should set!!");
		}
		final ConfirmDialogFragmentV4 dialog = new ConfirmDialogFragmentV4();
		final Bundle args = new Bundle();
		args.putInt("requestCode", request_code);
		args.putInt("title", title);
		args.putInt("message", message);
		args.putBundle("tag", arg);
		dialog.setArguments(args);
		return dialog;
	}

	/**
	 * 引数のフラグメントをターゲットにして確認ダイアログを生成して表示する
	 */
	public static ConfirmDialogFragmentV4 newInstance(Fragment fragment,
			int requestCode, int title, int message, Bundle arg) {
		ConfirmDialogFragmentV4 dialog = newInstance(requestCode, title, message, arg);
		// Making the fragment the target lets onAttach pick it as the listener when the activity
		// is not one; the same request code is stored in the arguments and passed here.
		dialog.setTargetFragment(fragment, requestCode);
		dialog.show(fragment.requireFragmentManager(), TAG);
		return dialog;
	}

	private ConfirmDialogListener listener;
	/**
	 * One listener serves both buttons, and any button other than the positive one counts as a
	 * refusal.
	 */
	private final DialogInterface.OnClickListener clickListener
		= new DialogInterface.OnClickListener() {
		@Override
		public void onClick(final DialogInterface dialog, final int which) {
            notifyListener(which == Dialog.BUTTON_POSITIVE);
		}
	};

	/**
	 * Listener lookup order is the context, then getTargetFragment(), then getParentFragment() only
	 * when nested fragments are supported; the first match wins. If none matches,
	 * ClassCastException naming the context is thrown.
	 */
	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		if (context instanceof ConfirmDialogListener) {
			listener = (ConfirmDialogListener)context;
		}
		if (listener == null) {
			final Fragment parent = getTargetFragment();
			if (parent instanceof ConfirmDialogListener) {
				listener = (ConfirmDialogListener) parent;
			}
		}
		if ((listener == null) && Bootstrap.isNestedFragmentSupported()) {
			final Fragment parent = getParentFragment();
			if (parent instanceof ConfirmDialogListener) {
				listener = (ConfirmDialogListener) parent;
			}
		}
		if (listener == null) {
			throw new ClassCastException(context.toString());
		}
	}

    @Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {
		Bundle args = savedInstanceState;
		// Saved state is used only if it holds "title"; otherwise the values come from requireArguments().
		if ((args == null) || !args.containsKey("title")) {
			args = requireArguments();
		}
		final int title = args.getInt("title");
		final int message = args.getInt("message");
		return new AlertDialog.Builder(getActivity())
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, clickListener)
			.setNegativeButton(android.R.string.cancel, clickListener)
			.create();
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		// Cancelling with the back key or a touch outside reports false, the same answer as
		// Cancel.
		super.onCancel(dialog);
        notifyListener(false);
	}

	/**
	 * Reads the request code and caller bundle from the arguments on each call, so they match what
	 * the factory stored.
	 */
	private void notifyListener(final boolean result) {
		try {
			Bundle args = requireArguments();
			final int requestCode = args.getInt("requestCode");
			args = args.getBundle("tag");
			listener.onConfirmResult(this, requestCode, result, args);
		} catch (final Exception e) {
			// An exception from reading the arguments or from the callback is logged, not
			// rethrown.
			Log.w(TAG, e);
		}
	}
}
