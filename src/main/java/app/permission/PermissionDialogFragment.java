/*
 * Shows an OK/Cancel alert whose title and message ids come from the fragment arguments, then
 * reports the choice to a PermissionCallback along with the stored request code and permissions
 * array. newInstance packs those arguments. newInstanceFor also makes a parent fragment the target
 * and shows the dialog at once. onAttach finds the callback before the dialog is built, and
 * attachment fails if none is found. OK reports true, while the Cancel button and cancelling the
 * dialog report false.
 */
package app.permission;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import lib.common.utils.Bootstrap;

@SuppressWarnings({ "unused", "WeakerAccess" })
public class PermissionDialogFragment extends SdkAwareFragment {
    // Used both as the log tag and as the fragment tag passed to show.
    private static final String TAG = PermissionDialogFragment.class.getSimpleName();

    // Non-null once onAttach returns, because onAttach throws when no callback is found.
    private PermissionCallback callback;

    private final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick( DialogInterface dialog, int which) {
            // Only OK gives true. The Cancel button passes BUTTON_NEGATIVE and so gives false.
            boolean granted = (which == DialogInterface.BUTTON_POSITIVE);
            notifyResult( granted);
        }
    };

    // The keys stored here must match the ones read in notifyResult and onCreateDialog.
    // permissions may be null, and it then reaches the callback as null.
    public static PermissionDialogFragment newInstance( int requestCode, int title, int message, String[] permissions ) {
        PermissionDialogFragment fragment = new PermissionDialogFragment();
        Bundle args = new Bundle();
        args.putInt( "requestCode", requestCode);
        args.putInt( "title", title);
        args.putInt( "message", message);
        args.putStringArray( "permissions", permissions);
        fragment.setArguments( args);
        return fragment;
    }

    // Sets the parent as target with the same request code, then shows the dialog through the
    // parent's fragment manager, which throws if the parent is not attached. The returned fragment
    // is already shown.
    public static PermissionDialogFragment newInstanceFor( Fragment parentFragment, int requestCode, int title, int message, String[] permissions ) {
        PermissionDialogFragment fragment = newInstance( requestCode, title, message, permissions);
        fragment.setTargetFragment( parentFragment, requestCode);
        fragment.show( parentFragment.requireFragmentManager(), TAG);
        return fragment;
    }

    //--------------------------------------------------------------------------------------------
    private void notifyResult( boolean granted ) {
        // The request code and permissions are read back from the arguments rather than from
        // fields, so they survive recreation.
        Bundle args = requireArguments();
        int requestCode = args.getInt( "requestCode");
        String[] permissions = args.getStringArray( "permissions");
        // A failing callback is logged as a warning and swallowed, so the click or cancel handling
        // still finishes.
        try {
            callback.onPermissionResult( this, requestCode, permissions, granted);
        } catch( Exception ex ) {
            Log.w( TAG, ex);
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public void onAttach( Context context) {
        super.onAttach( context);

        // The callback is found in a fixed order: the context, then the fragment from
        // getTargetFragment(), then the fragment from getParentFragment() if
        // Bootstrap.isNestedFragmentSupported(). The first one that implements PermissionCallback wins.
        if( context instanceof PermissionCallback ) {
            callback = (PermissionCallback) context;
        }

        if( callback == null ) {
            Fragment targetFragment = getTargetFragment();
            if( targetFragment instanceof PermissionCallback ) {
                callback = (PermissionCallback) targetFragment;
            }
        }

        if( callback == null && Bootstrap.isNestedFragmentSupported() ) {
            Fragment parentFragment = getParentFragment();
            if( parentFragment instanceof PermissionCallback ) {
                callback = (PermissionCallback) parentFragment;
            }
        }

        // Attachment fails, with the context's string as the message, when neither the context nor
        // either fragment implements the interface.
        if( callback == null ) {
            throw new ClassCastException( context.toString());
        }
    }

    //--------------------------------------------------------------------------------------------
    @Override
    public Dialog onCreateDialog( Bundle savedInstanceState) {
        // Saved state takes priority. It holds "title" and "message" because
        // SdkAwareFragment.onSaveInstanceState copies the arguments into it.
        Bundle data = savedInstanceState != null ? savedInstanceState : requireArguments();
        // getInt yields 0 when a key is absent.
        int title = data.getInt( "title");
        int message = data.getInt( "message");

        FragmentActivity activity = requireActivity();
        // The dialog is returned unshown, and the DialogFragment machinery shows it.
        AlertDialog dialog = new AlertDialog.Builder( activity, getTheme())
                .setIcon( android.R.drawable.ic_dialog_alert)
                .setTitle( title)
                .setMessage( message)
                .setPositiveButton( android.R.string.ok, clickListener)
                .setNegativeButton( android.R.string.cancel, clickListener)
                .create();

        return dialog;
    }


    @Override
    public void onCancel( DialogInterface dialog) {
        super.onCancel( dialog);
        // Cancelling, such as by back press, reports false in the same way as the Cancel button.
        notifyResult( false);
    }

    //--------------------------------------------------------------------------------------------
    public interface PermissionCallback {
        /**
         * Receives this fragment, the request code given at creation, the permissions array (which
         * may be null) and whether OK was pressed.
         */
        void onPermissionResult( PermissionDialogFragment dialogFragment, int requestCode, String[] permissions, boolean granted );
    }
}
