/*
 * Stand-in for the maker's debug helper (b.b.f.v): stack traces as text.
 */
package b.b.f;

import android.util.Log;

public final class v {
	private static final String TAG = "v";

	private v() {
	}

	/** Logs the stack of the calling thread. */
	public static void a() {
		Log.w(TAG, a(new Throwable("called from")));
	}

	/** The throwable's stack trace (with its causes) as text. */
	public static String a(final Throwable t) {
		return Log.getStackTraceString(t);
	}
}
