package app.permission;

import android.os.Bundle;

import androidx.fragment.app.b_2;

import app.util.Bootstrap;

/**
 * Base class for cross-version Fragments.
 *
 */
public abstract class SdkAwareFragment extends b_2 {
    /**
     * Cross-version hook
     */
    @Override
    public final void R() {
        // Exactly one of R and U calls runStartHook, chosen by Bootstrap.useStartStopLifecycle().
        // The hook always runs before the superclass call.
        if( ! Bootstrap.useStartStopLifecycle() ) {
            runStartHook();
        }
        super.R();
    }

    /**
     * Cross-version hook
     */
    @Override
    public final void S() {
        // Exactly one of S and T calls runResumeHook, chosen by the same flag. The hook always
        // runs after the superclass call.
        super.S();
        if( ! Bootstrap.useStartStopLifecycle() ) {
            runResumeHook();
        }
    }

    /**
     * Cross-version hook
     */
    @Override
    public final void T() {
        super.T();
        if( Bootstrap.useStartStopLifecycle() ) {
            runResumeHook();
        }
    }

    /**
     * Cross-version hook
     */
    @Override
    public final void U() {
        // These methods are final, so subclasses change behaviour only through the two hooks
        // below.
        if( Bootstrap.useStartStopLifecycle() ) {
            runStartHook();
        }
        super.U();
    }

    @Override
    public void e( Bundle outState) {
        super.e( outState);

        // Copying the arguments into the saved state lets subclasses read them back from
        // savedInstanceState. This runs after super.e, so an argument key overwrites any entry of
        // the same name. Null arguments add nothing.
        Bundle args = j();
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
