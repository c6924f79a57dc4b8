/*
 * Base activity that owns a background worker handler and a LocalBroadcastManager, both created in
 * onCreate and released in onDestroy under one shared lock. onCreate registers an internal
 * receiver with the filter from createReceiverFilter, and the receiver hands each broadcast to
 * onBroadcast unless the activity is finishing. The final lifecycle overrides map either
 * pause/resume or start/stop, as chosen by Bootstrap, onto onActive and onInactive. Worker posts
 * need onCreate to have run first.
 */
package com.zaldedor.pupilmobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.utils.Bootstrap;
import lib.common.utils.HandlerFactory;

/** ブロードキャストを受信するActivityの基底クラス */
public abstract class BaseActivity extends AppCompatActivity {
	private static final String TAG = BaseActivity.class.getSimpleName();

	private final Object lock = new Object();
	private Handler workerHandler;	// バックグラウンド処理用ワーカースレッドのハンドラ
	private LocalBroadcastManager localBroadcastManager;

	protected void removeReceiver(final BroadcastReceiver broadcastReceiver) {
		synchronized (lock) {
			// Does nothing once onDestroy has nulled the manager, and any exception from
			// unregistering is ignored.
			if ((localBroadcastManager != null) && (broadcastReceiver != null)) {
				try {
					localBroadcastManager.unregisterReceiver(broadcastReceiver);
				} catch (final Exception e) {
				}
			}
		}
	}

	protected void addReceiver(final BroadcastReceiver broadcastReceiver, final IntentFilter intentFilter) {
		synchronized (lock) {
			if (localBroadcastManager != null) {
				localBroadcastManager.registerReceiver(broadcastReceiver, intentFilter);
			}
		}
	}

	/** ローカルブロードキャストを受信した時の処理 */
	protected void onBroadcast(final Context context, final Intent intent) {
	}

	/** バックグラウンド処理用ワーカースレッドで処理させる */
	protected void postToWorker(final Runnable runnable) {
		postToWorkerDelayed(runnable, 0);
	}

	/** バックグラウンド処理用ワーカースレッドで処理させる */
	protected void postToWorkerDelayed(final Runnable runnable, final long delayMillis) {
		// Before onCreate the handler is null and this throws. Once destruction has started, the
		// call is silently dropped.
		if (!isFinishing() && !isDestroyed()) {	// onDestroyに入った/入っている場合は何もしない
			synchronized (lock) {
				if (workerHandler == null)
					throw new IllegalStateException("worker thread is not ready");
				// Removing first keeps at most one pending copy of the same runnable, so posting
				// it again restarts its delay. A delay of zero or less posts at once.
				workerHandler.removeCallbacks(runnable);
				if (delayMillis > 0) {
					workerHandler.postDelayed(runnable, delayMillis);
				} else
					workerHandler.post(runnable);
			}
		}
	}

	protected void sendLocalBroadcast(final Intent intent) {
		synchronized (lock) {
			if (localBroadcastManager != null) {
				localBroadcastManager.sendBroadcast(intent);
			}
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		workerHandler = HandlerFactory.createHandler(TAG + ":async");
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		final IntentFilter intentFilter = createReceiverFilter();
		if (intentFilter!=null) {
			addReceiver(activityReceiver, intentFilter);
		}
	}

	@Override
	protected void onDestroy() {
		synchronized (lock) {
			// The receiver must be removed before the manager is nulled, because removeReceiver
			// skips when the manager is null. The lock is reentrant, so that nested synchronized
			// call does not block.
			removeReceiver(activityReceiver);
			localBroadcastManager = null;
			if (workerHandler != null) {
				// Discards pending worker tasks so none run after teardown.
				workerHandler.removeCallbacksAndMessages(null);
				try {
					workerHandler.getLooper().quit();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
				workerHandler = null;
			}
		}
		super.onDestroy();
	}

	@Override
	protected final void onPause() {
		// Bootstrap.useStartStopLifecycle picks which lifecycle pair drives onActive/onInactive. These
		// four overrides are final so subclasses cannot break that pairing.
		if (!Bootstrap.useStartStopLifecycle())
			onInactive();
		super.onPause();
	}

	@Override
	protected final void onResume() {
		// The hooks see the activity fully active: onActive runs after super returns, and
		// onInactive runs before super in onPause and onStop.
		super.onResume();
		if (!Bootstrap.useStartStopLifecycle())
			onActive();
	}

	@Override
	protected final void onStart() {
		super.onStart();
		if (Bootstrap.useStartStopLifecycle())
			onActive();
	}

	@Override
	protected final void onStop() {
		if (Bootstrap.useStartStopLifecycle())
			onInactive();
		super.onStop();
	}

	/** ActivityでReceiverを受けるIntentFilterを生成して返すための処理, nullを返すとreceiverは登録しない */
	protected IntentFilter createReceiverFilter() {
		// Called once, from onCreate. Subclasses override it to supply the actions they listen
		// for.
		return new IntentFilter();
	}

	protected void onInactive() {}
	protected void onActive() {}

	/** 内部でlocalBroadcastManagerに登録しているBroadcastReceiver */
	private final BroadcastReceiver activityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// Broadcasts that arrive while finishing are ignored, and exceptions from onBroadcast
			// are logged instead of being thrown back to the broadcast manager.
			if (!isFinishing()) {
				try {
					onBroadcast(context, intent);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			}
		}
	};
}
