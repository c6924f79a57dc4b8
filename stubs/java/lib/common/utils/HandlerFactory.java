/*
 * Stand-in for the maker's worker-handler factory (lib.common.utils.HandlerFactory): a Handler on
 * its own HandlerThread. Callers end the thread with handler.getLooper().quit().
 */
package lib.common.utils;

import android.os.Handler;
import android.os.HandlerThread;

public final class HandlerFactory {
	private HandlerFactory() {
	}

	public static Handler createHandler(final String name) {
		final HandlerThread thread = new HandlerThread(name);
		thread.start();
		return new Handler(thread.getLooper());
	}
}
