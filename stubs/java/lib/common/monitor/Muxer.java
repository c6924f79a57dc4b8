/*
 * Stand-in for the maker's app-state monitor (lib.common.monitor.Muxer) as ZmqService uses it:
 * attach() watches the default network through ConnectivityManager and reports each change of the
 * state to the listener; bit 0x02 is set while a network is available. detach() stops watching.
 */
package lib.common.monitor;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

public class Muxer {
	public static final int STATE_NETWORK = 0x02;

	public interface Listener {
		/** old_mask: the bits that changed */
		void onStateChanged(int old_mask, int old_state, int new_state);
	}

	private final ConnectivityManager manager;
	private final Listener listener;
	private int state;
	private final ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
		@Override
		public void onAvailable(final Network network) {
			update(state | STATE_NETWORK);
		}

		@Override
		public void onLost(final Network network) {
			update(state & ~STATE_NETWORK);
		}
	};

	private Muxer(final Context context, final Listener listener) {
		this.manager = context.getSystemService(ConnectivityManager.class);
		this.listener = listener;
	}

	/** Starts watching; the listener hears the current state at once if a network is available. */
	public static Muxer attach(final Context context, final Listener listener) {
		final Muxer muxer = new Muxer(context, listener);
		muxer.manager.registerDefaultNetworkCallback(muxer.callback);
		if (muxer.manager.getActiveNetwork() != null) {
			muxer.update(STATE_NETWORK);
		}
		return muxer;
	}

	public void detach(final Context context) {
		manager.unregisterNetworkCallback(callback);
	}

	private void update(final int newState) {
		final int oldState;
		synchronized (this) {
			oldState = state;
			state = newState;
		}
		if (oldState != newState) {
			listener.onStateChanged(oldState ^ newState, oldState, newState);
		}
	}
}
