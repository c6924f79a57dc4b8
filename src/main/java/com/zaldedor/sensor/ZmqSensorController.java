/*
 * Runs a ZeroMQ command channel for a set of named sensors. A receiver thread binds a PULL socket
 * to a random port and routes each incoming identity/JSON pair to the sensor registered under that
 * identity. A notifier thread runs a Looper whose handler owns a PUB socket, also on a random
 * port. Each side reports its value back through setCommandPort or setNotifyPort, and once both
 * ports are positive they are pushed to every registered sensor. initialize must run before
 * setConfig can send anything, and release stops both threads and resets the ports; the inherited
 * lock guards this shared state and is the wait/notify monitor for start-up and shutdown.
 */
package com.zaldedor.sensor;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.zaldedor.zmq.Zmq;
import com.zaldedor.zmq.ZmqContext;
import com.zaldedor.zmq.ZmqController;
import com.zaldedor.zmq.ZmqRunner;
import com.zaldedor.zmq.ZmqSenderHandler;
import com.zaldedor.zmq.ZmqSenderRunner;
import com.zaldedor.zmq.ZmqSocket;

import java.util.UUID;

import org.json.JSONObject;

/**
 * Sensors join through addSensor, which also makes this controller their notification controller,
 * so ports and errors flow back to them.
 */
public class ZmqSensorController extends ZmqController implements ICommandNotificationController {
	private static final String TAG = ZmqSensorController.class.getSimpleName();

	/**
	 * dispatchMessage looks sensors up by the received identity, which the receiver accepts only
	 * in UUID form, so a sensor gets commands only when it is registered under that string.
	 */
	private final SensorManager sensors = new SensorManager();

	/**
	 * Both ports start at 0, take the reported values once each thread is ready, and are set to -1
	 * by release; any non-positive value means not ready.
	 */
	private int commandPort;
	private int notifyPort;
	/**
	 * Assigned by initialize from the notifier; null before that and after release, in which case
	 * setConfig throws.
	 */
	private ZmqSenderHandler senderHandler;
	/**
	 * The receiver runnable and its thread are kept so release can first stop the runnable and
	 * then interrupt the thread.
	 */
	private ZmqRunner<? extends IController> receiverRunner;
	private Thread receiverThread;

	/**
	 * コンストラクタ
	 * @param context
	 * @param group_id
	 * @param frequency_interval
	 */
	public ZmqSensorController(final ZmqContext context, final String group_id, final int frequency_interval) {
		super(context, group_id, frequency_interval);
	}

	/**
	 * アクティブかどうかを取得(初期化が終了しているかどうか)
	 * @return
	 */
	@Override
	public boolean isActive() {
		// Requires both ports to be positive, so this turns false as soon as release sets them to
		// -1, before the running flag is cleared.
		return super.isRunning() && (commandPort > 0) && (notifyPort > 0);
	}

//================================================================================
	/**
	 * 送受信スレッドを停止して破棄する
	 */
	@Override
	public void release() {
		// The ports are reset before the lock is taken, so isActive reports false at once even
		// while another thread holds the lock.
		notifyPort = commandPort = -1;
		synchronized (lock) {
			if (running) {
				running = false;
				// wait records whether either thread may still be running: the sender if it
				// reported ready, the receiver if it has not finished.
				boolean wait = false;
				if (senderHandler != null) {
					wait = senderHandler.isReady();
					senderHandler.requestShutdown();
				}
				senderHandler = null;
				if (receiverRunner != null) {
					wait |= !receiverRunner.isFinished();
					receiverRunner.stop();
				}
				receiverRunner = null;
				// lock.wait releases the lock for at most 500 ms so the stopping threads can take
				// it; any notifyAll on the lock ends the wait early, and an interruption just ends
				// it.
				if (wait) {
					try {
						// #stopメソッドで各スレッドの終了を通知済みなのでこのステートメントで終了待ちする
						lock.wait(500);
					} catch (final InterruptedException e) {
					}
				}
				// Interrupted only after the wait, in case the receiver thread is still blocked.
				if (receiverThread != null) {
					receiverThread.interrupt();
					receiverThread = null;
				}
			}
		}
		// The base release runs outside the lock, after both threads of this class have been told
		// to stop.
		super.release();
	}

	/**
	 * センサの通知先を解除して登録を削除する
	 * @param sensor
	 */
	@Override
	public void removeSensor(final IBaseSensor sensor) {
		// The notification controller is cleared before the sensor is unregistered, so it no
		// longer reports to this controller.
		sensor.setNotificationController((ICommandNotificationController)null);
		sensors.unregisterSensor(sensor.getName());
	}

	/**
	 * センサを名前で登録して通知先を設定する
	 * @param sensor
	 */
	@Override
	public void addSensor(final IBaseSensor sensor) {
		final String name = sensor.getName();
		// Once registered, the sensor is included by applyPorts and notifySensorsOfError and can
		// receive commands routed by its name.
		sensors.registerSensor(name, sensor);
		sensor.setNotificationController(this);
    }

//================================================================================
	@Override
	public int getCommandPort() {
		// Guarded by the same lock as setCommandPort; returns 0 until the receiver has bound its
		// socket.
		synchronized (lock) {
			checkReleased();
			return commandPort;
		}
	}

	@Override
	public int getSensorCount() {
		return sensors.getSensorCount();
	}

	/**
	 * Notifierからのコールバック(何もしない)
	 * @param reason
	 */
	private void onSenderClosed(final int reason) {
	}

	@Override
	public int getNotifyPort() {
		// Returns 0 until the notifier's handler has reported its state through setNotifyPort.
		synchronized (lock) {
			checkReleased();
			return notifyPort;
		}
	}

//================================================================================
	@Override
	protected void initialize(final ZmqContext context) {
		// A second call while running does nothing, so start-up happens once per run.
		if (!isRunning()) {
			running = true;
			// The receiver comes from the overridable createReceiver; if that returns null only
			// the notifier starts and the command port stays 0, so isActive remains false.
			final ZmqRunner<? extends IController> receiver = createReceiver(context);
			if (receiver != null) {
				synchronized (lock) {
					// Receiverスレッドを実行
					receiverThread = new Thread(receiver, "Receiver" + hashCode());
					receiverThread.start();

					// Receiverの初期化完了を待機
					while (!receiver.isFinished() && !receiver.shouldContinue()) {
                        try {
                            // ZMQの初期化が終わるまで待機する
                            lock.wait(1000);
                        } catch (final InterruptedException e) {
                            break;
                        }
                    }
					// If the receiver finished before signalling, start-up is rolled back: the
					// thread is interrupted, running is cleared and IllegalStateException is
					// thrown, so the notifier is never started.
					if (receiver.isFinished()) {
						// シグナルを受信する前に終了しているのでエラー
						receiverThread.interrupt();
						receiverThread = null;
                        running = false;
						throw new IllegalStateException("failed to run zmq receiver thread");
					}
					// After an interrupted wait the receiver may still be starting; it is kept
					// anyway so release can stop it.
					receiverRunner = receiver;
				} //  end of synchronized (lock)
			} // end of if (Receiver != null)

			// Sender(Notifier)の初期化
			final ZmqSenderRunner notifier = createNotifier(context);
			// The notifier thread itself is not stored; release reaches it only through its
			// handler's requestShutdown.
			new Thread(notifier, "Sender" + hashCode()).start();
			// getHandler blocks until the notifier thread has created its handler or stopped, so
			// senderHandler may be null after a failed creation, leaving setConfig to throw.
			final ZmqSenderHandler handler = notifier.getHandler();
			synchronized (lock) {
				senderHandler = handler;
			}
		}
	}

	/**
	 * 受信用のZmqRunnerを生成する
	 * @param context
	 * @return
	 */
	@SuppressWarnings("WeakerAccess")
	protected ZmqRunner<? extends IController> createReceiver(final ZmqContext context) {
		// Subclasses may return a different receiver; a null result makes initialize skip the
		// receiver.
		return new Receiver(this, context);
	}

	/**
	 * 送信用のZmqSenderRunnerを生成する
	 * @param context
	 * @return
	 */
	@SuppressWarnings("WeakerAccess")
	protected ZmqSenderRunner createNotifier(final ZmqContext context) {
		// initialize starts the result on its own thread and immediately calls getHandler on it.
		return new Notifier(this, context);
	}

	protected void notifyPortsChanged() {
		synchronized (lock) {
			// Ports are pushed only when both are positive, so the first to arrive waits for the
			// other; e.g. command port 40001 with notify port still 0 pushes nothing until the
			// notify port is set.
			if ((commandPort > 0) && (notifyPort > 0)) {
				try {
					applyPorts(commandPort, notifyPort);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
	}

	/**
	 * A setPorts failure is first reported to that sensor; if the sensor handles it the exception
	 * is rethrown, which ends the loop so later sensors are not updated, and the outer catch only
	 * logs it.
	 */
	protected void applyPorts(final int commandPort, final int notifyPort) {
		try {
			for (final IBaseSensor sensor: sensors.getSensors()) {
				try {
					sensor.setPorts(commandPort, notifyPort);
				} catch (final Exception e) {
					if (notifySensorsOfError(sensor.getName(), e))
						throw e;
				}
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	public void setCommandPort(final int commandPort) {
		synchronized (lock) {
			// A value is stored only while running and only when it differs, so a repeated report
			// of the same port does not re-notify the sensors.
			if (isRunning() && (this.commandPort != (commandPort))) {
				this.commandPort = commandPort;
				// 変更されたことをすべてのセンサーに通知する
				notifyPortsChanged();
			}
			// notifyAll runs even when nothing changed, waking the start-up wait in initialize and
			// the shutdown wait in release.
			lock.notifyAll();
			return;
		}
	}

	public void setNotifyPort(final int notifyPort) {
		synchronized (lock) {
			if (isRunning() && (this.notifyPort != (notifyPort))) {
				this.notifyPort = notifyPort;
				// 変更されたことをすべてのセンサーに通知する
				notifyPortsChanged();
			}
			lock.notifyAll();
			return;
		}
	}

	@Override
	public void setConfig(final Object request) {
		synchronized (lock) {
			checkReleased();
			// senderHandler is null before initialize has obtained it and after release.
			if (senderHandler == null)
				throw new IllegalStateException("does not initialize yet");
			senderHandler.send(request);
		}
	}

	/**
	 * 受信したコマンドを適切なセンサーにルーティング
	 * @param sensorIdentity
	 * @param payload
	 */
	protected void dispatchMessage(final String sensorIdentity, final JSONObject payload) {
		// On a match the payload is applied to that sensor; a sensor error the sensor reports as
		// handled is rethrown to the receiver loop, where handleError reports it to all sensors
		// and ends receiving if any of them handles it.
		final IBaseSensor sensor = sensors.getSensor(sensorIdentity);
		if (sensor != null) {
			try {
				sensor.applyConfig(payload);
			} catch (final Exception e) {
				if (notifySensorsOfError(sensorIdentity, e))
					throw e;
			}
		} else {
			// An unknown identity is reported to every sensor rather than thrown, and the result
			// of that report is ignored here.
			handleError(new IllegalArgumentException("unknown sensorIdentity:" + sensorIdentity));
		}
	}

	/**
	 * 全センサーにエラーを通知する
	 * @param e
	 */
	protected boolean handleError(final Exception e) {
		// A null identity makes notifySensorsOfError target every sensor.
		return notifySensorsOfError(null, e);
	}

	/**
	 * センサーにエラーを通知する(sensorIdentityがnullなら全センサー)
	 * @param sensorIdentity
	 * @param e
	 * @return
	 */
	protected boolean notifySensorsOfError(final String sensorIdentity, final Exception e) {
		// Returns true if any targeted sensor's reportError returns true or throws; a throwing
		// sensor is logged and counted as handled. With no registered or matching sensor the
		// result is false, so callers keep going.
		boolean handled = false;
        for (final IBaseSensor sensor: sensors.getSensors()) {
        	if ((sensorIdentity == null) || sensorIdentity.equals(sensor.getName())) {
				try {
					handled |= sensor.reportError(0, -9999, e);
				} catch (final Exception e2) {
					Log.w(TAG, e2);
					handled = true;
				}
        	}
        }
        return handled;
	}

//================================================================================
	/**
	 * 送信用のZmqSenderRunnerを実装したスレッド
	 */
	private class Notifier extends ZmqSenderRunner<ZmqController> {
		/**
		 * A monitor separate from the controller's lock, which it shadows inside this class;
		 * doWork and getHandler use it to pass the handler between threads.
		 */
		protected final Object lock = new Object();
		private NotifierHandler handler;

		public Notifier(final ZmqController parent, final ZmqContext context) {
			super(parent, context);
		}

		@Override
		protected void doWork() {
			// A null controller means the parent was released; stopped is set so the polling wait
			// in getHandler ends within a second.
			if (getController() != null) {
				// Looper.prepare attaches a Looper to this thread so that Looper.loop can run it
				// below.
				Looper.prepare();
				synchronized (lock) {
					try {
						handler = new NotifierHandler(getController(), getContext(),
							// NotifierのListener実装
							new ZmqSenderHandler.ZmqSenderHandlerListener() {
								@Override
								public void onStateChanged(final int state) {
									setNotifyPort(state);
								}

								@Override
								public void onFailure(final int reason) {
									onSenderClosed(reason);
								}
							});
						// If handler construction or requestInit throws, stopped is set and the
						// Looper is never entered.
						handler.requestInit();
					} catch (final Exception e) {
						Log.w(TAG, e);
						stopped = true;
					}
					// notify wakes a getHandler caller whether creation succeeded or failed.
					lock.notify();
				}
				if (!stopped) {
					Looper.loop();	// ここでLooperループを継続
				}
				// Reached when the Looper quits or start-up failed.
				super.stop();
			} else {
				Log.w(TAG, "unexpectedly parent is already released.");
				stopped = true;
			}
		}

		@Override
		public NotifierHandler getHandler() {
        	synchronized (lock) {
				// Waits in one-second slices until the handler exists or the runner has stopped;
				// an interruption returns whatever is set, possibly null.
				while (!stopped && (handler == null)) {
					try {
						lock.wait(1000);
					} catch (final InterruptedException e) {
						break;
					}
				}
        	}
			return handler;
		}
	}

	/**
	 * 送信用のZmqSenderHandlerの実装
	 */
	private static class NotifierHandler extends ZmqSenderHandler {
		private static final String TAG = NotifierHandler.class.getSimpleName();

		/**
		 * Port the PUB socket was bound to, kept so onSocketReady can unbind that same endpoint; 0
		 * when nothing is bound.
		 */
		private int boundPort;

		/**
		 * コンストラクタ
		 * @param parent
		 * @param context
		 * @param listener
		 * @throws IllegalArgumentException
		 */
		public NotifierHandler(final IController parent,
			final ZmqContext context,
			final ZmqSenderHandlerListener listener) {

			super(parent, context, listener);
			// Checked after super, which the language requires to come first; the
			// IllegalArgumentException is caught in doWork, which logs it and marks the runner
			// stopped.
			if ((parent == null) || (context == null))
				throw new IllegalArgumentException("unexpectedly parent is already released");
		}

		@Override
		protected void onContextReady(final ZmqContext context) {
			ZmqSocket socket = null;
			int port = 0;
			try {
				socket = new ZmqSocket(context, Zmq.SocketType.ZMQ_PUB);
		        socket.setLinger(ZmqSocket.LINGER);
	            socket.setSendTimeout(ZmqSocket.TIMEOUT_SEND);
	            socket.setReceiveTimeout(ZmqSocket.TIMEOUT_RECEIVE);
		        // The randomly chosen port is both stored for the later unbind and passed to
		        // setSocket.
		        port = boundPort = socket.bindToRandomPort(Zmq.CONTROL_ADDR_BASE);
			} catch (final Exception e) {
				Log.w(TAG, e);
				// On failure any half-initialised socket is released, and setSocket receives a
				// null socket and port 0.
				port = 0;
				if (socket != null) {
					socket.release();
					socket = null;
				}
			}
			setSocket(socket, port);
		}

		@Override
		protected void onSocketReady(final ZmqSocket socket) {
            // Unbinds only when a port was recorded, then releases the socket in every case.
            if (boundPort != 0) {
				socket.unbind("tcp://*:" + boundPort);
				boundPort = 0;
			}
			socket.release();
		}
	}

	/**
	 * コマンド受信用のスレッドクラス
	 */
	private class Receiver extends ZmqRunner<ZmqController> {
		public Receiver(final ZmqController parent, final ZmqContext context) {
			super(parent, context);
		}

		@Override
		protected void doWork() {
			// Both controller and context are needed to build the socket; otherwise only waiters
			// are woken.
			if ((getController() != null) && (getContext() != null)) {
				ZmqSocket socket = null;
				int port;
				try {
					socket = new ZmqSocket(getContext(), Zmq.SocketType.ZMQ_PULL);
			        socket.setLinger(ZmqSocket.LINGER);
		            socket.setSendTimeout(ZmqSocket.TIMEOUT_SEND);
		            socket.setReceiveTimeout(ZmqSocket.TIMEOUT_RECEIVE);
			        // On any failure here the error goes to all sensors, the socket is released,
			        // the runner is marked stopped and the waiter in initialize is woken.
			        port = socket.bindToRandomPort(Zmq.CONTROL_ADDR_BASE);
				} catch (final Exception e) {
					Log.e(TAG, "unexpectedly failed to create/initialize ZMQ.PULL socket");
					handleError(e);
					if (socket != null) {
						try {
							socket.release();
						} catch (final Exception ee) {
							Log.w(TAG, e);
						}
					}
					stopped = true;
					wakeWaiters();
					return;
				}
		        // ZMQの初期化できたのでポートを設定
		        setCommandPort(port);
				wakeWaiters();
				// Each command is two string frames, a sensor identity and then a JSON payload;
				// shouldContinue is rechecked between the frames so a stop request ends the loop
				// there.
				try {
					// ネットワークからコマンドを受信して適切なセンサーへ送る
					for ( ; shouldContinue() ; ) {
						String sensorIdentity = socket.recvString(0);
						// An empty or null identity frame is skipped without reading a payload.
						if (!TextUtils.isEmpty(sensorIdentity)) {
							try {
								// The trimmed identity must parse as a UUID; otherwise the error
								// goes to all sensors and the loop ends only if one of them
								// handles it.
								sensorIdentity = sensorIdentity.trim();
								// 有効なUUIDかどうか検証
								UUID.fromString(sensorIdentity);
							} catch (final Exception e) {
								Log.w(TAG, e);
								if (handleError(e))
									break;
								continue;
							}
							if (!shouldContinue())
								break;
							String payload = socket.recvString(0);
							// An empty payload is dropped; text that is not a JSON object fails in
							// the JSONObject constructor and is reported through handleError like
							// a dispatch error.
							if (!TextUtils.isEmpty(payload) && shouldContinue()) {
								try {
									dispatchMessage(sensorIdentity, new JSONObject(payload.trim()));
								} catch (final Exception e) {
									if (handleError(e))
										break;
								}
							}
						}
					} // end of for
				} catch (final Exception e) {
					// An exception escaping the loop is reported only if the runner was not
					// already stopping.
					if (shouldContinue() && !isFinished()) {
						handleError(e);
					}
				}
                // Teardown runs whether the loop ended by stop, break or exception.
                stopped = true;
                try {
                    socket.disconnect("tcp://*:" + port);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
                try {
                    socket.release();
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
                // super.stop runs last, after the socket is released.
                super.stop();
			} else {
				Log.e(TAG, "unexpectedly parent is already released");
				wakeWaiters();
			}
		}
	}
}
