/*
 * Runs a Zyre node for this service and exposes it to bound clients through two Binder interfaces.
 * A Muxer state listener posts start or stop work. Starting creates a TimeSyncManager and the
 * node, then joins the "pupil-mobile-v3" and "default-time_sync-v1" groups. Stopping or destroying
 * the service tears both down. Node events from the delegate are posted as broadcasts to
 * registered IZyreCallback clients, and time-sync group traffic goes to the TimeSyncManager. A
 * broadcast receiver passes time-sync offset and jitter intents on to ITimeSyncCallback clients.
 */
package com.zaldedor.zmq;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import lib.common.monitor.Muxer;
import lib.common.service.BaseService;
import lib.common.utils.LockedHolder;

import com.zaldedor.common.ITimeSync;
import com.zaldedor.common.ITimeSyncCallback;
import com.zaldedor.common.IZyre;
import com.zaldedor.common.IZyreCallback;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.timesync.TimeSyncManager;

public class ZmqService extends BaseService {
	private static final String TAG = ZmqService.class.getSimpleName();

	/**
	 * True from a start until the next stop. startRunnable and stopIfActive test it, so repeated
	 * start or stop posts do nothing. initTimeSync also reads it, which is why startRunnable sets
	 * it before calling startNode.
	 */
	private volatile boolean mActive;
	/**
	 * Last "pupil-mobile-v3" peer count sent to clients. It starts at 0, so a first count of 0 is
	 * never broadcast.
	 */
	private int mPeerCount;
	/**
	 * Counts of register calls minus unregister calls on each binder.
	 */
	private int ireCallbackCount, cycleCallbackCount;

	private Muxer muxer;
	/**
	 * Only new_state is looked at. For example, new_state 3 has the bit set and posts a start,
	 * while new_state 1 posts a stop.
	 */
	private final Muxer.Listener stateListener = new Muxer.Listener() {
		@Override
		public void onStateChanged(final int old_mask, final int old_state, final int new_state) {
			// start the node while state bit 0x02 is set, stop it otherwise
			if ((new_state & 2) != 0) {
				postStart();
			} else {
				postStop();
			}
		}
	};

	/**
	 * Runs from the post queue, so the node is built outside the Muxer callback.
	 */
	private final Runnable startRunnable = new Runnable() {
		@Override
		public void run() {
			if (!mActive) {
				mActive = true;
				startNode();
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		// The null check under lock keeps a repeated onCreate from attaching a second listener.
		synchronized (lock) {
			if (muxer == null) {
				muxer = Muxer.attach(this, stateListener);
			}
		}
	}

	/**
	 * このサービスが最後に破棄されるときの処理
	 */
	@Override
	public void onDestroy() {
		// mActive is cleared before releaseNode(), so a stopRunnable still queued finds nothing to
		// release and does not release twice. releaseNode() is posted behind any start still queued
		// on the worker, so a node started there is released too.
		mActive = false;
		// Detaching first stops further state changes from posting a start after teardown has
		// begun.
		synchronized (lock) {
			if (muxer != null) {
				muxer.detach(this);
				muxer = null;
			}
		}
		post(this::releaseNode);
		super.onDestroy();
	}

	@Override
	protected IntentFilter createFilter() {
		// The filter holds only the action that onReceive checks for.
		return new IntentFilter("app_action_update_time_sync");
	}

	@Override
	protected void onReceive(final Context context, final Intent intent) {
		final String action = intent != null ? intent.getAction() : null;
		if ("app_action_update_time_sync".equals(action)) {
			// Missing extras count as an offset and jitter of 0.0.
			broadcastTimeSyncUpdate(intent.getDoubleExtra("app_extra_update_time_sync_offset_secs", 0.0),
				intent.getDoubleExtra("app_extra_update_time_sync_jitter_secs", 0.0));
		}
	}
	/**
	 * PendingIntent生成
	 */
	protected PendingIntent createPendingIntent() {
		// This base version always throws, so any caller needs a subclass that overrides it.
		throw new AbstractMethodError();
	}

	@Override
	public IBinder onBind(final Intent intent) {
		final String action = intent != null ? intent.getAction() : null;
		// The action of the binding intent picks the interface by its fully qualified name. A null
		// intent or any other action gets no binder.
		if (IZyre.class.getName().equals(action)) {
			return zyreBinder;
		}
		if (ITimeSync.class.getName().equals(action)) {
			return timeSyncBinder;
		}
		return null;
	}

	@Override
	public void onRebind(final Intent intent) {
	}

	/**
	 * Returning true makes Android call onRebind when clients bind again, and onRebind does
	 * nothing.
	 */
	@Override
	public boolean onUnbind(final Intent intent) {
		// XXX return trueとfalseどっちがいいのか
		return true;
	}

	//********************************************************************************
	private synchronized void postStart() {
		post(startRunnable);
	}

	private final Runnable stopRunnable = new Runnable() {
		@Override
		public void run() {
			stopIfActive();
		}
	};

	private synchronized void postStop() {
		post(stopRunnable);
	}

	/**
	 * Clearing mActive before the release lets a later startRunnable build a fresh node.
	 */
	private void stopIfActive() {
		if (mActive) {
			mActive = false;
			releaseNode();
		}
	}

	//********************************************************************************
	/**
	 * ZMQ通信を担当するノード
	 */
	private final LockedHolder<Zyre> zyreHolder = new LockedHolder<>();

	/**
	 * ZMQ通信のノードを開始する
	 */
	private void startNode() {
		// Runs before the Zyre write lock is taken, and its returned offset is discarded. It only
		// creates the manager because startRunnable has already set mActive.
		initTimeSync();
		zyreHolder.writeLock();
		try {
			if (zyreHolder.isEmpty()) {
				// Uses the device name when the preference is unset or stored as an empty string.
				String name = AppConst.getDefaultPrefs(this).getString("app_key_node_name", AppConst.getDeviceName());
				if (TextUtils.isEmpty(name)) {
					name = AppConst.getDeviceName();
				}
				try {
					final Zyre zyre = new Zyre(name, zyreDelegate);
					// The node is stored before start() so that if start or a join throws, the
					// catch can remove and release it. That leaves the holder empty for the next
					// startNode.
					zyreHolder.set(zyre);
					zyre.start();
					// Join "pupil-mobile-v3" cycle
					zyre.join("pupil-mobile-v3");
					zyre.join("default-time_sync-v1");
				} catch (final Exception e) {
					final Zyre failed = zyreHolder.remove();
					if (failed != null) {
						failed.release();
					}
					Log.w(TAG, e);
				}
			}
		} finally {
			zyreHolder.writeUnlock();
		}
	}

	/**
	 * ZMQ通信のノードを終了・破棄する
	 */
	private void releaseNode() {
		// The time sync manager is stopped before the node. The null checks let this run
		// harmlessly when nothing was started.
		final TimeSyncManager timeSync = timeSyncHolder.remove();
		if (timeSync != null) {
			timeSync.stop();
		}
		final Zyre zyre = zyreHolder.remove();
		if (zyre != null) {
			// A failed leave is only logged, so release() still runs.
			try {
				zyre.leave("pupil-mobile-v3");
				zyre.leave("default-time_sync-v1");
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			zyre.release();
		}
	}

	/**
	 * Zyre event consumer
	 */
	private final Zyre.ZyreDelegater zyreDelegate = new Zyre.ZyreDelegater() {
		// Clients receive this through broadcastEnter, which calls their onPeerEvent.
		@Override
		public boolean onEvasive(final Zyre zyre, final String from, final String name, final CzMsg headers) {
			broadcastEnter(from, name);
			return false;
		}

		// Clients get onPeerLeave via broadcastShout. The time sync manager hears of the peer as
		// well, and then the group count is refreshed.
		@Override
		public boolean onExit(final Zyre zyre, final String from, final String name, final CzMsg headers) {
			broadcastShout(from, name);
			// forward to the time sync manager
			final TimeSyncManager timeSync = timeSyncHolder.get();
			if (timeSync != null) {
				timeSync.onPeerLeave(zyre, from, name, headers);
			}
			updatePeerCount(zyre);
			return false;
		}

		// Clients receive this through broadcastExit, which calls their onPeerExit.
		@Override
		public boolean onEnter(final Zyre zyre, final String from, final String name, final CzMsg headers) {
			broadcastExit(from, name);
			return false;
		}

		@Override
		public boolean onError(final Zyre zyre, final Exception e) {
			// The count is refreshed from the node's current state before the error is logged.
			updatePeerCount(zyre);
			Log.w(TAG, e);
			return false;
		}

		@Override
		public boolean onJoin(final Zyre zyre, final String from, final String name, final String group, final CzMsg headers) {
			// "from" holds the group (see ZyreDelegater). Events of other groups are ignored.
			if (!TextUtils.isEmpty(from)) {
				switch (from) {
				case "pupil-mobile-v3":
					// The arguments land as (group=from, from=name, name=group) and reach each
					// client's onWhisper in that order. So a "pupil-mobile-v3" join by peer P with
					// group value G arrives as onWhisper("pupil-mobile-v3", P, G).
					broadcastJoin(from, name, group);
					updatePeerCount(zyre);
					break;
				case "default-time_sync-v1":
					// a time sync server is registered by its shout, not by its join
					break;
				}
			}
			return false;
		}

		@Override
		public boolean onLeave(final Zyre zyre, final String from, final String name, final String group, final CzMsg headers) {
			// A null or empty "from", or any group other than the two joined, is ignored.
			if (!TextUtils.isEmpty(from)) {
				switch (from) {
				case "pupil-mobile-v3":
					// Clients receive this as onPeerEnter via broadcastLeave.
					broadcastLeave(from, name, group);
					updatePeerCount(zyre);
					break;
				case "default-time_sync-v1":
					// forward "default-time_sync-v1" cycle
					final TimeSyncManager timeSync = timeSyncHolder.get();
					if (timeSync != null) {
						timeSync.onPeerExit(zyre, from, name, group, headers);
					}
					break;
				}
			}
			return false;
		}

		@Override
		public boolean onShout(final Zyre zyre, final String from, final String name, final String group, final CzMsg headers) {
			if (!TextUtils.isEmpty(from)) {
				switch (from) {
				case "pupil-mobile-v3":
					// Clients receive this as onShout via broadcastWhisper.
					broadcastWhisper(from, name, group);
					break;
				case "default-time_sync-v1":
					// forward "default-time_sync-v1" cycle
					final TimeSyncManager timeSync = timeSyncHolder.get();
					if (timeSync != null) {
						// This is the shout that registers a time sync server, as noted in onJoin.
						timeSync.onServerMessage(zyre, from, name, group, headers);
					}
					break;
				}
			}
			return false;
		}

		@Override
		public boolean onWhisper(final Zyre zyre, final String from, final String name, final CzMsg headers) {
			// Clients receive this as onPeerJoin via broadcastEvent.
			broadcastEvent(from, name);
			return false;
		}
	};

	//********************************************************************************
	private final RemoteCallbackList<IZyreCallback> zyreCallbacks = new RemoteCallbackList<IZyreCallback>();
	/**
	 * RemoteCallbackList drops callbacks whose client process has died. Each beginBroadcast must
	 * be matched by a finishBroadcast.
	 */
	private final RemoteCallbackList<ITimeSyncCallback> timeSyncCallbacks = new RemoteCallbackList<ITimeSyncCallback>();

	private void updatePeerCount(final Zyre zyre) {
		// With no node, n equals mPeerCount, so nothing is sent. For example, a move from 2 to 3
		// peers stores 3 and sends onStatus(3), and a second event that still sees 3 sends
		// nothing.
		final int n = zyre != null ? zyre.getPeerCount("pupil-mobile-v3") : mPeerCount;
		if (n != mPeerCount) {
			mPeerCount = n;
			broadcastPeerCount(n);
		}
	}

	private void broadcastPeerCount(final int n) {
		// The broadcast is posted, so clients are not called from inside the node's delegate.
		// Every exception is caught per client, so one failing client does not stop the rest, and
		// finishBroadcast is always reached.
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onStatus(n);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onWhisperを呼び出す
	 * @param group
	 * @param from
	 * @param name
	 */
	private void broadcastJoin(final String group, final String from, final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					// Arguments are passed straight through in the order broadcastJoin received
					// them.
					zyreCallbacks.getBroadcastItem(i).onWhisper(group, from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onPeerExitを呼び出す
	 * @param from
	 * @param name
	 */
	private void broadcastExit(final String from, final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onPeerExit(from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onPeerEnterを呼び出す
	 * @param group
	 * @param from
	 * @param name
	 */
	private void broadcastLeave(final String group, final String from, final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onPeerEnter(group, from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onPeerEventを呼び出す
	 * @param from
	 * @param name
	 */
	private void broadcastEnter(final String from, final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onPeerEvent(from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onShoutを呼び出す
	 * @param group
	 * @param from
	 * @param name
	 */
	private void broadcastWhisper(final String group, final String from, final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onShout(group, from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onPeerLeaveを呼び出す
	 * @param from
	 * @param name
	 */
	private void broadcastShout(final String from, final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onPeerLeave(from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * 登録されている全コールバックの#onPeerJoinを呼び出す
	 * @param from
	 * @param name
	 */
	private void broadcastEvent(final String from , final String name) {
		post(() -> {
			int N = zyreCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				try {
					zyreCallbacks.getBroadcastItem(i).onPeerJoin(from, name);
				} catch (final RemoteException e) {
					Log.w(TAG, e);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
			zyreCallbacks.finishBroadcast();
		});
	}

	/**
	 * IZyre Service interface stub
	 */
	private IZyre.Stub zyreBinder = new IZyre.Stub() {
		// Only registered callbacks receive the posted broadcasts above.
		@Override
		public void addCallback(final IZyreCallback callback) throws RemoteException {
			zyreCallbacks.register(callback);
			ireCallbackCount++;
		}

		@Override
		public void removeCallback(final IZyreCallback callback) throws RemoteException {
			ireCallbackCount--;
			zyreCallbacks.unregister(callback);
		}

		@Override
		public void whisper(String group, String event) throws RemoteException {
			// startNode holds the write lock from storing the node until its joins finish, so this
			// read lock keeps whisper from using a half-started node. With no node, the call does
			// nothing.
			zyreHolder.readLock();
			try {
				final Zyre zyre = zyreHolder.get();
				if (zyre != null) {
					try {
						zyre.whisper(group, event);
					} catch (final Exception e) {
						// Only the message of the node's exception crosses the Binder.
						throw new RemoteException(e.getMessage());
					}
				}
			} finally {
				zyreHolder.readUnlock();
			}
		}

		@Override
		public void shout(String group, String event) throws RemoteException {
			// Uses the same locking and error handling as whisper, but sends with shout.
			zyreHolder.readLock();
			try {
				final Zyre zyre = zyreHolder.get();
				if (zyre != null) {
					try {
						zyre.shout(group, event);
					} catch (final Exception e) {
						throw new RemoteException(e.getMessage());
					}
				}
			} finally {
				zyreHolder.readUnlock();
			}
		}
	};	// End of IZyre + RemoteCallbackList implement

	/**
	 * Clients can only register here for onTimeSync updates, which come from the broadcast
	 * receiver.
	 */
	private ITimeSync.Stub timeSyncBinder = new ITimeSync.Stub() {
		@Override
		public void registerCallback(final ITimeSyncCallback callback) throws RemoteException {
			timeSyncCallbacks.register(callback);
			cycleCallbackCount++;
		}

		@Override
		public void unregisterCallback(final ITimeSyncCallback callback) throws RemoteException {
			cycleCallbackCount--;
			timeSyncCallbacks.unregister(callback);
		}
	};

	//********************************************************************************
	private final LockedHolder<TimeSyncManager> timeSyncHolder = new LockedHolder<>();

	/**
	 * 時刻合わせのマネージャーを初期化する
	 */
	private double initTimeSync() {
		// Returns the manager's current offset, or 0.0 when inactive. Because creation and read
		// share one write lock, concurrent callers create at most one manager.
		double result = 0.0;
		if (mActive) {
			timeSyncHolder.writeLock();
			try {
				if (timeSyncHolder.isEmpty()) {
					timeSyncHolder.set(new TimeSyncManager(this.getApplicationContext()));
				}
				final TimeSyncManager timeSync = timeSyncHolder.get();
				if (timeSync != null) {
					result = timeSync.getOffset();
				}
			} finally {
				timeSyncHolder.writeUnlock();
			}
		}
		return result;
	}

	private void broadcastTimeSyncUpdate(final double offset_secs, final double jitter_secs) {
		// Unlike the Zyre broadcasts, this runs directly on the thread that called onReceive, not
		// through post.
		int N = timeSyncCallbacks.beginBroadcast();
		for (int i = 0; i < N; i++) {
			try {
				timeSyncCallbacks.getBroadcastItem(i).onTimeSync(offset_secs, jitter_secs);
			} catch (final RemoteException e) {
				Log.w(TAG, e);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
		timeSyncCallbacks.finishBroadcast();
	}
}
