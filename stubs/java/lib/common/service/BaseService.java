/*
 * Stand-in for the maker's service base class (lib.common.service.BaseService) as ZmqService uses
 * it: a lock, post() onto a worker thread, and a LocalBroadcastManager receiver registered for
 * createFilter() during the service's life that hands each broadcast to onReceive().
 */
package lib.common.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import lib.common.utils.HandlerFactory;

public abstract class BaseService extends Service {
	protected final Object lock = new Object();
	private Handler handler;
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			BaseService.this.onReceive(context, intent);
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		handler = HandlerFactory.createHandler(getClass().getSimpleName());
		final IntentFilter filter = createFilter();
		if (filter != null) {
			LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
		handler.getLooper().quitSafely();
		super.onDestroy();
	}

	/** Runs the task on the service's worker thread; false once the service is destroyed. */
	protected boolean post(final Runnable task) {
		return handler.post(task);
	}

	protected abstract IntentFilter createFilter();

	protected abstract void onReceive(final Context context, final Intent intent);
}
