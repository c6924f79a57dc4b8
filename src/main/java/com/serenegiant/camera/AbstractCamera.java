/*
 * Base for camera implementations that keeps a set of CameraCallback listeners and sends them
 * connection, error, recording, sound-level, time-lapse and still-image events. Subclasses call
 * the protected callOn methods, which wrap the loop over listeners in a Runnable and hand it to
 * queueCallback; that runs it inline when already on the handler's looper thread and posts it
 * otherwise. The read/write lock from LockableBase guards the handler: posting holds the read
 * lock, while release takes the write lock to quit and null it, after which new events are not
 * delivered.
 */
package com.serenegiant.camera;

import android.os.Handler;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import androidx.documentfile.provider.DocumentFile;
import lib.common.utils.HandlerFactory;

/**
 * Cameraの基本実装スーパークラス
 */
public abstract class AbstractCamera extends LockableBase implements ICamera {
	private static final boolean DEBUG = false;
	private static final String TAG = "a";

    /**
     * Copy-on-write, so the dispatch loops iterate over a snapshot and can remove a throwing
     * listener mid-loop without a ConcurrentModificationException; adding the same listener twice
     * keeps one entry.
     */
    private final Set<CameraCallback> mCallbacks = new CopyOnWriteArraySet<CameraCallback>();
    /** コールバック呼び出しスレッド */
    private Handler mCallbackHandler;
    /** コールバック処理が実行されるスレッドID */
    private long mCallbackHandlerId = -1;

	public AbstractCamera() {
		super();
		mCallbackHandler = HandlerFactory.createHandler("CallbackHandler");
		// queueCallback compares this id with the current thread's id to choose between running a
		// Runnable inline and posting it.
		mCallbackHandlerId = mCallbackHandler.getLooper().getThread().getId();
	}

	/**
	 * Returns true when no listeners remain afterwards; a null argument removes nothing but still
	 * reports whether the set is empty.
	 */
	public boolean unregisterCallback(CameraCallback callback) {
		if (callback != null) {
			try {
				mCallbacks.remove(callback);
			} catch (Exception e) {
			}
		}
		return (mCallbacks.size() == 0);
	}

	@Override
	public void release() {
		writeLock();
		try {
			// Reset to -1 first so no thread id can match it, which stops queueCallback from
			// running work inline.
			mCallbackHandlerId = -1;
			if (mCallbackHandler != null) {
				try {
					// Quitting the looper ends it without running messages still in its queue, so
					// pending notifications are dropped.
					mCallbackHandler.getLooper().quit();
				} catch (Exception e) {
				}
				mCallbackHandler = null;
			}
		} finally {
			writeUnlock();
		}
		super.release();
	}

	/**
	 * コールバック用のハンドラーでRunnableを実行する
	 * 同じRunnableが未実行で残っていれば取り除いてから登録する
	 * @param runnable
	 * @param delay_ms 0以下なら遅延なし
	 */
	protected final void queueCallback(final Runnable runnable, final long delay_ms) {
		// The read lock keeps release from nulling the handler between the null check and the
		// post, while several posters can still hold it at once.
		readLock();
		try {
			if ((runnable != null) && (mCallbackHandler != null)) {
				try {
					// Drops an earlier pending post of this same Runnable instance; each callOn
					// method builds a new instance, so their events are never merged by this.
					mCallbackHandler.removeCallbacks(runnable);
					if (delay_ms > 0) {
						mCallbackHandler.postDelayed(runnable, delay_ms);
					} else if (mCallbackHandlerId == Thread.currentThread().getId()) {
						runnable.run();
					} else {
						mCallbackHandler.post(runnable);
					}
				} catch (final Exception e) {
				}
			}
		} finally {
			readUnlock();
		}
	}

	protected final void removeCallback(final Runnable runnable) {
		readLock();
		try {
			if ((runnable != null) && (mCallbackHandler != null)) {
				try {
					mCallbackHandler.removeCallbacks(runnable);
				} catch (final Exception e) {
				}
			}
		} finally {
			readUnlock();
		}
	}

	protected final void removeCallbackAll() {
		readLock();
		try {
			if (mCallbackHandler != null) {
				try {
					mCallbackHandler.removeCallbacksAndMessages(null);
				} catch (final Exception e) {
				}
			}
		} finally {
			readUnlock();
		}
	}

	protected Set<CameraCallback> getCallbacks() {
		return mCallbacks;
	}

	public void registerCallback(CameraCallback callback) {
		if (callback != null) {
			mCallbacks.add(callback);
		}
	}

	protected void callOnConnected() {
		// Nothing is sent until isInitialized reports true, and a listener that throws during
		// dispatch is removed from the set.
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onConnected(AbstractCamera.this);
					} catch (final Exception e) {
						mCallbacks.remove(callback);
					}
				}
			}
		}, 0);
	}

	protected void callOnDisconnected() {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onDisconnected(AbstractCamera.this);
					} catch (final Exception e) {
						mCallbacks.remove(callback);
					}
				}
			}
		}, 0);
	}

	protected void callOnError(final Exception e) {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onError(AbstractCamera.this, e);
					} catch (final Exception ex) {
						mCallbacks.remove(callback);
					}
				}
			}
		}, 0);
	}

	protected void callOnStartRecording(final long interval) {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onStartRecording(AbstractCamera.this, interval);
					} catch (final Exception e) {
						mCallbacks.remove(callback);
					}
				}
			}
		}, 0);
	}

	protected void callOnStopRecording() {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onStopRecording(AbstractCamera.this);
					} catch (final Exception e) {
						mCallbacks.remove(callback);
					}
				}
			}
		}, 0);
	}

	protected void callOnStartSoundLevel() {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onStartSoundLevel(AbstractCamera.this);
					} catch (final Exception e) {
						mCallbacks.remove(callback);
					}
				}
			}
		}, 0);
	}

	protected void callOnCheckSoundLevel(final int db) {
		// Unlike the other callOn methods, this runs each listener synchronously on the caller's
		// thread and does not check isInitialized.
		for (final CameraCallback callback: mCallbacks) {
			try {
				callback.onCheckSoundLevel(AbstractCamera.this, db);
			} catch (final Exception e) {
				mCallbacks.remove(callback);
			}
		}
	}

	protected void callOnStopSoundLevel() {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onStopSoundLevel(AbstractCamera.this);
					} catch (final Exception e) {
						mCallbacks.remove(callback);

					}
				}
			}
		}, 0);
	}

	protected void callOnStartTimelapse(final long interval) {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onStartTimelapse(AbstractCamera.this, interval);
					} catch (final Exception e) {
						mCallbacks.remove(callback);

					}
				}
			}
		}, 0);
	}

	protected void callOnCaptureStillImage(final DocumentFile image) {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onCaptureStillImage(AbstractCamera.this, image);
					} catch (final Exception e) {
						mCallbacks.remove(callback);

					}
				}
			}
		}, 0);
	}

	protected void callOnStopTimelapse() {
		if (!isInitialized()) return;
		queueCallback(new Runnable() {
			@Override
			public void run() {
				for (final CameraCallback callback: mCallbacks) {
					try {
						callback.onStopTimelapse(AbstractCamera.this);
					} catch (final Exception e) {
						mCallbacks.remove(callback);

					}
				}
			}
		}, 0);
	}
}
