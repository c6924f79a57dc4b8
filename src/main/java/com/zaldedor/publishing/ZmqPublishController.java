/*
 * Publishes over a ZeroMQ XPUB socket owned by a separate sender thread and tracks the number of
 * connected subscribers. It tells the sensor when subscribers appear and when publishing stops.
 * initialize starts a Publisher thread that prepares a Looper, builds a PublisherHandler, requests
 * its initialization and loops. Meanwhile the caller blocks in getHandler until the handler exists
 * or the thread stops. The handler binds to a random port and polls for messages, whose first byte
 * it forwards as the count when it changes. Controller fields are guarded by the inherited lock.
 */
package com.zaldedor.publishing;

import android.os.Looper;
import android.util.Log;

import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.IController;
import com.zaldedor.zmq.Zmq;
import com.zaldedor.zmq.ZmqContext;
import com.zaldedor.zmq.ZmqController;
import com.zaldedor.zmq.ZmqMsg;
import com.zaldedor.zmq.ZmqPoller;
import com.zaldedor.zmq.ZmqSenderHandler;
import com.zaldedor.zmq.ZmqSenderRunner;
import com.zaldedor.zmq.ZmqSocket;

import java.io.IOException;

public class ZmqPublishController extends ZmqController implements IPublishController {
	private static final String TAG = ZmqPublishController.class.getSimpleName();

	/**
	 * Set once. The sensor receives addController(this) when subscribers appear,
	 * addController(null) on release, and attachController for status reports.
	 */
	protected final IBaseSensor sensor;
	private int subscriberCount;		// 購読者数
    /**
     * Set by initialize once the sender thread has built its handler, and cleared by release.
     * setConfig throws while it is null.
     */
    private ZmqSenderHandler senderHandler;

	public ZmqPublishController(final ZmqContext context,
		final IBaseSensor sensor, final int type) {

		super(context, type);
		this.sensor = sensor;
		// The sender thread may have reported its port before the sensor was assigned.
		synchronized (lock) {
			if (subscriberCount > 0) {
				notifySensorReady();
			}
		}
	}

	/**
	 * Logs a failed sensor call; callers in this class ignore the boolean result.
	 */
	protected boolean handleError(final Exception e) {
		Log.w(TAG, e);
		return false;
	}

	@Override
    protected void initialize(final ZmqContext context) {
		// The running check means repeated calls start only one sender thread. If that thread
		// fails before building its handler, getHandler returns null and setConfig later throws.
		if (!isRunning()) {
			running = true;
			final Publisher publisher = new Publisher(this, context);
			new Thread(publisher, "Sender" + hashCode()).start();
			final ZmqSenderHandler senderHandler = publisher.getHandler();
			synchronized (lock) {
				this.senderHandler = senderHandler;
			}
		}
	}

	@Override
	public void setConfig(final Object data) {
		// Hands data to the sender thread's handler under the lock. It throws
		// IllegalStateException while no handler is set.
		synchronized (lock) {
			checkReleased();
			if (senderHandler != null) {
				senderHandler.send(data);
			} else {
				throw new IllegalStateException("does not initialize yet");
			}
		}
	}

	@Override
	public boolean isActive() {
		// Active also requires at least one subscriber, so a running publisher with none reports
		// inactive.
		return super.isActive() && (subscriberCount > 0);
	}

	@Override
	public int getSubscriberCount() {
        synchronized (lock) {
        	checkReleased();
        	return subscriberCount;
        }
	}

	private void notifySensorStatus(final int status) {

        try {
        	// Exceptions from the sensor go to handleError, so they do not propagate into the
        	// sender thread's callback.
        	sensor.attachController(this, status);
        } catch (final Exception e) {
        	handleError(e);
        }
    }

    /**
     * 購読者数を更新する
     * @param subscriberCount
     */
    private void updateSubscriberCount(final int subscriberCount) {
    	synchronized (lock) {
			if (isRunning() && (this.subscriberCount != subscriberCount)) {
				this.subscriberCount = subscriberCount;
				if (subscriberCount > 0) {
					notifySensorReady();	// センサーへのコントローラー状態通知
				}
			}
	    	lock.notifyAll();
    	}
    }

	private void notifySensorReady() {
		try {
			sensor.addController(this);
		} catch (final Exception e) {
			handleError(e);
		}
	}

	private void notifySensorStopped() {
		try {
			sensor.addController(null);
		} catch (final Exception e) {
			handleError(e);
		}
	}

	/**
	 * The socket type is fixed to XPUB, so onContextReady always registers the poller that reads
	 * subscription messages.
	 */
	private static final Zmq.SocketType socketType = Zmq.SocketType.ZMQ_XPUB;
	private static class PublisherHandler extends ZmqSenderHandler {
		private static final String TAG = PublisherHandler.class.getSimpleName();

		/**
		 * A negative value leaves the socket's high-water mark unset.
		 */
		private final int hwm;
		private int boundPort;
		/**
		 * Starts at 0, so an initial report of zero subscribers is not forwarded.
		 */
		private int lastSubscriberCount;
		private ZmqPoller poller;

		public PublisherHandler(final IController parent,
			final ZmqContext context, final int hwm,
			final ZmqSenderHandlerListener listener) {

			super(parent, context, listener);
			this.hwm = hwm;
			if ((parent == null) || (context == null)) {
				throw new IllegalArgumentException("unexpectedly parent is already released");
			}
		}

		/**
		 * Forwards only changes: reports of 0, 3, 3, 1 forward 3 and then 1.
		 */
		protected void notifyState(int subscriberCount) {
			if (subscriberCount != lastSubscriberCount) {
				lastSubscriberCount = subscriberCount;
				notifyFailure(subscriberCount);
			}
		}

		// 読み込み側からのイベントリスナーの実装
		private final ZmqSocket.ZmqSocketEventListener socketListener = new ZmqSocket.ZmqSocketEventListener() {
			@Override
			public void onSocketEvent(final ZmqSocket socket, final int _event) {
				// Any socket event rereads the connected count from the socket itself.
				notifyState(socket.getConnected());
			}
		};

		private final ZmqPoller.ZmqPollerEventListener pollerListener = new ZmqPoller.ZmqPollerEventListener() {
			@Override
			public void onSocketEvent(final ZmqSocket socket, final int events) {
				// 受信可能(POLLIN)の時だけ購読者数を読み込む
				if ((events & ZmqPoller.ZMQ_POLLIN) != 0) {
					try {
						// Non-blocking receive. A null or empty message, or one with no bytes,
						// falls through to the warning.
						final ZmqMsg msg = socket.recv(Zmq.TransmitOpt.ZMQ_DONTWAIT);
						if ((msg != null) && (msg.getSize() > 0)) {
							final byte[] bytes = msg.toBytes();
							if (bytes != null && bytes.length > 0) {
								notifyState(bytes[0]);
								return;
							}
						}
						Log.w(TAG, "failed to recv");
					} catch (Exception e) {
						Log.w(TAG, e);
					}
				}
			}
		};

		/** 送信に使用するソケットを作成 */
		@Override protected void onContextReady(final ZmqContext ctx) {
			ZmqSocket socket = null;
			int port = 0;
			try {
				socket = new ZmqSocket(ctx, socketType);
				socket.setListener(socketListener);
	        	socket.setLinger(ZmqSocket.LINGER);
				socket.setSendTimeout(ZmqSocket.TIMEOUT_SEND);
				socket.setReceiveTimeout(ZmqSocket.TIMEOUT_RECEIVE);
				if (hwm >= 0) {
					socket.setHWM(hwm);
				}
				// The chosen port is kept in boundPort so teardown can unbind it.
				port = boundPort = socket.bindToRandomPort(Zmq.CONTROL_ADDR_BASE);
				if (socketType == Zmq.SocketType.ZMQ_XPUB) {
					poller = new ZmqPoller(1, pollerListener);
					poller.register(socket, ZmqPoller.ZMQ_POLLIN);
					poller.start(1000);
				}
			} catch (final Exception e) {
				Log.w(TAG, e);
				port = 0;
				if (socket != null) {
					socket.release();
					socket = null;
				}
			}
			setSocket(socket, port);
		}

		/**
		 * Tears down in order: the poller is stopped before it is unregistered and released, then
		 * the port is unbound, then the socket is released.
		 */
		@Override protected void onSocketReady(final ZmqSocket socket) {
			if (poller != null) {
				poller.stop();
				poller.unregister(socket);
				poller.release();
				poller = null;
			}
	    	if (boundPort != 0) {
		    	socket.unbind("tcp://*:" + boundPort);
		    	// Cleared so a second teardown skips the unbind.
		    	boundPort = 0;
	    	}
	    	socket.release();
		}
    }

    /**
     * Body of the sender thread. Inside this class its own lock shadows the controller's, and it
     * is used to hand the handler to getHandler.
     */
    private class Publisher extends ZmqSenderRunner<ZmqController> {
    	private PublisherHandler handler;
		protected final Object lock = new Object();

    	public Publisher(final ZmqController parent, final ZmqContext ctx) {
    		super(parent, ctx);
    	}

    	@Override
    	protected void doWork() {
    		final ZmqController parent = (ZmqController) getController();
			if (parent != null) {
				// Gives this thread the message queue that Looper.loop below runs.
				Looper.prepare();
	        	synchronized (lock) {
	        		try {
	        			handler = new PublisherHandler(parent, getContext(), type,
	        				new ZmqSenderHandler.ZmqSenderHandlerListener() {
	        					@Override
								public void onStateChanged(final int numSubscriber) {
	        						updateSubscriberCount(numSubscriber);
								}

								@Override
								public void onFailure(final int status) {
									notifySensorStatus(status);
								}
	        				});
	        			handler.requestInit();
	        		} catch (final Exception e) {
		            	Log.w(TAG, e);
		            	stopped = true;
	        		}
	        		// Wakes getHandler whether the handler was built or creation failed and
	        		// stopped was set.
	        		lock.notify();
	        	}
	        	// On failure the loop is skipped and stop runs at once.
	        	if (!stopped) Looper.loop();
	        	super.stop();
			} else {
				Log.w(TAG, "unexpectedly parent is already released.");
				stopped = true;
			}
    	}

    	@Override
    	public PublisherHandler getHandler() {
    		synchronized (lock) {
	        	while ((!stopped && (handler == null))) {
					try {
						lock.wait(1000);
					} catch (final InterruptedException e) {
						break;
					}
	    		}
	    		return handler;
    		}
    	}
    }

	@Override
	public void release() {
        synchronized (lock) {
			if (isRunning()) {
				running = false;
				notifySensorStopped();

				if (senderHandler != null) {
					senderHandler.requestShutdown();
				}
				senderHandler = null;
	        }
        }
		super.release();
	}
}
