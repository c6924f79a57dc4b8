package app.permission;

import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import lib.common.utils.Bootstrap;

/**
 * Base class for cross-version Fragments.
 *
 */
public abstract class SdkAwareFragment extends DialogFragment {
    /**
     * Cross-version hook
     */
    @Override
    public final void onPause() {
        // Exactly one of onPause and onStop calls runStartHook, chosen by
        // Bootstrap.useStartStopLifecycle(). The hook always runs before the superclass call.
        if( ! Bootstrap.useStartStopLifecycle() ) {
            runStartHook();
        }
        super.onPause();
    }

    /**
     * Cross-version hook
     */
    @Override
    public final void onResume() {
        // Exactly one of onResume and onStart calls runResumeHook, chosen by the same flag. The hook
        // always runs after the superclass call.
        super.onResume();
        if( ! Bootstrap.useStartStopLifecycle() ) {
            runResumeHook();
        }
    }

    /**
     * Cross-version hook
     */
    @Override
    public final void onStart() {
        super.onStart();
        if( Bootstrap.useStartStopLifecycle() ) {
            runResumeHook();
        }
    }

    /**
     * Cross-version hook
     */
    @Override
    public final void onStop() {
        // These methods are final, so subclasses change behaviour only through the two hooks
        // below.
        if( Bootstrap.useStartStopLifecycle() ) {
            runStartHook();
        }
        super.onStop();
    }

    @Override
    public void onSaveInstanceState( Bundle outState) {
        super.onSaveInstanceState( outState);

        // Copying the arguments into the saved state lets subclasses read them back from
        // savedInstanceState. This runs after super.onSaveInstanceState, so an argument key
        // overwrites any entry of the same name. Null arguments add nothing.
        Bundle args = getArguments();
        if( args != null ) {
            outState.putAll( args);
        }
    }

    //--------------------------------------------------------------------------------------------
    protected void runStartHook() {
    }

    /**
     * Default hooks do nothing; subclasses override the ones they need.
     */
    protected void runResumeHook() {
    }
}
