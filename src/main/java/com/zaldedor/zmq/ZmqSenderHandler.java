/*
 * Serializes outgoing sends onto one Looper thread. Callers post work through requestInit, send
 * and requestShutdown, and handleMessage then initializes, dispatches a payload to the socket, or
 * closes the socket and quits the looper. Subclasses create the socket in onContextReady and
 * attach it with setSocket; onSocketReady receives it again when it is detached at shutdown. The
 * socket field is guarded by lock. enabled turns false when init finds the controller or context
 * gone, or on release, after which queued create and send messages are skipped.
 */
package com.zaldedor.zmq;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.zaldedor.sensor.FrameData;
import com.zaldedor.sensor.IController;
import com.zaldedor.sensor.NotifyData;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;

public abstract class ZmqSenderHandler extends Handler {
	
	private static final String TAG = ZmqSenderHandler.class.getSimpleName();
	
	public interface ZmqSenderHandlerListener {
		public void onStateChanged(final int state);
		public void onFailure(final int state);
	}

	/**
	 * Message what codes handled by handleMessage; REQUEST_RELEASE is visible to subclasses.
	 */
	private static final int REQUEST_CREATE = 1;
	private static final int REQUEST_SEND = 5;
	protected static final int REQUEST_RELEASE = 9;

	private final WeakReference<IController> controllerRef;
	private final WeakReference<ZmqContext> contextRef;
	/** Held strongly: the runners pass an anonymous listener that nothing else keeps. */
	private final ZmqSenderHandlerListener listener;
	private ZmqSocket socket;

	private final Object lock = new Object();
	
	protected volatile boolean enabled;
	
	public ZmqSenderHandler(
		final IController controller, final ZmqContext context,
		final ZmqSenderHandlerListener listener) {

		Looper.getMainLooper().getThread().getId();
		
		controllerRef = new WeakReference<IController>(controller);
		contextRef = new WeakReference<ZmqContext>(context);
		this.listener = listener;
		enabled = true;
	}

	private void initSocket() {
		final IController controller = getController();
		final ZmqContext context = getContext();
        if ((controller != null) && (context != null)) {
        	// Both weak references must still resolve. Otherwise the handler disables itself, so
        	// send then throws and queued messages are skipped.
        	onContextReady(context);
        } else {
			Log.e(TAG, "unexpectedly parent is already released");
			enabled = false;
		}
    }
	
	private void closeSocket() {
		ZmqSocket s = null;
		// Swaps the field to null under lock so dispatch no longer sees the socket. The old socket
		// is then handed to onSocketReady outside the lock.
		synchronized (lock) {
			s = socket;
			socket = null;
		}
		if (s != null) {
			try {
				onSocketReady(s);
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	}
	
	/**
	 * returns the controller, or null if it was already released
	 */
	protected IController getController() {
		return controllerRef.get();
	}

	/**
	 * returns the context, or null if it was already released
	 */
	protected ZmqContext getContext() {
		return contextRef.get();
	}

	protected void notifyFailure(final int state) {
		if (listener != null) {
			listener.onFailure(state);
		}
	}
	
	protected abstract void onContextReady(final ZmqContext context);
	protected abstract void onSocketReady(final ZmqSocket socket);
	
	/**
	 * attach socket to instance
	 * @param _socket
	 * @param state notified to the listener when non-zero and the socket is not null
	 */
	protected void setSocket(final ZmqSocket _socket, final int state) {
		
		synchronized (lock) {
			// Only the assignment is held under lock; the listener is called after the lock is
			// released.
			socket = _socket;
		}
		if ((_socket != null) && (state != 0)) {
			if (listener != null) {
				listener.onStateChanged(state);
			}
		}
	}

	private void dispatch(final Object data) {
		try {
			synchronized (lock) {
				// Holding lock for the whole send keeps closeSocket from detaching the socket in
				// the middle of a multipart message.
				if ((socket != null) && isReady()) {
					try {
						if (data instanceof FrameData) {
							final FrameData _data = (FrameData)data;
							try {
								// A FrameData goes out as three frames: name, directBuffer, then
								// buffer. SNDMORE on the first two keeps them in one multipart
								// message.
								socket.send(_data.name, Zmq.TransmitOpt.ZMQ_SNDMORE);
								socket.send(_data.directBuffer, Zmq.TransmitOpt.ZMQ_SNDMORE);
								socket.send(_data.buffer);
								// sent records the outcome, and run is called in finally, so the
								// item's callback fires whether the send succeeded or failed.
								_data.sent = true;
							} catch (final Exception e) {
								_data.sent = false;
								throw e;
							} finally {
								try {
									_data.run();
								} catch (final Exception e) {
									Log.w(TAG, e);
								}
							}
						} else if (data instanceof NotifyData) {
							final NotifyData _data = (NotifyData)data;
							try {
								socket.send(_data.name, Zmq.TransmitOpt.ZMQ_SNDMORE);
								// NotifyData is sent as two frames: name, then label.
								socket.send(_data.label);
								_data.sent = true;
							} catch (final Exception e) {
								_data.sent = false;
								throw e;
							} finally {
								try {
									_data.run();
								} catch (final Exception e) {
									Log.w(TAG, e);
								}
							}
						} else if (data instanceof ByteBuffer) {
							socket.send((ByteBuffer)data);
						} else if (data instanceof String) {
							socket.send((String)data);
						} else if (data instanceof byte[]) {
							socket.send((byte[])data);
						}
					} catch (final Exception e) {
						Log.w(TAG, "failed to send");
						// Rethrown to the outer catch, which only logs, so send failures never
						// escape handleMessage.
						throw e;
					}
				} else {
					// Reached when the socket is detached or isReady is false. The data is
					// dropped, and the run callbacks of FrameData and NotifyData are not called.
					Log.w(TAG, "may already released");
				}
			}
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * request initialization on this handler's thread
	 */
	public void requestInit() {
		sendEmptyMessage(REQUEST_CREATE);
	}

	public boolean isReady() {
		final IController controller = controllerRef.get();
		final ZmqContext context = getContext();
		return enabled
			&& (controller != null) && controller.isRunning()
			&& (context != null);
	}
	
	public void requestShutdown() {
		sendEmptyMessage(REQUEST_RELEASE);
	}

	/**
	 * pass message to other thread, send msg to this handler
	 * msg.obj can be one of following type
	 * 1. string
	 * 2. ByteBuffer
	 * 3. byte[]
	 * 4. FrameData
	 * 5. NotifyData
	 */
	public void send(final Object obj) {
		// Checks the type on the caller's thread, so an unsupported payload throws at once;
		// dispatch would otherwise ignore it.
		if ((obj instanceof FrameData)
			|| (obj instanceof NotifyData)
			|| (obj instanceof ByteBuffer)
			|| (obj instanceof String)
			|| (obj instanceof byte[])) {

			// isReady can change before handleMessage runs, which is why dispatch checks it again.
			if (isReady())
				sendMessage(obtainMessage(REQUEST_SEND, obj));
			else
				throw new IllegalStateException("already released");
		} else
			throw new IllegalArgumentException("unexpected message type: " + obj);
	}
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
        case REQUEST_CREATE:
        	if (enabled)
        		initSocket();
            break;
        case REQUEST_SEND:
        	if (enabled)
        		dispatch(msg.obj);
        	break;
        case REQUEST_RELEASE:
        	// Clears enabled first, so create and send messages still in the queue are skipped.
        	enabled = false;
            closeSocket();
			try {
				// Quitting ends this handler's looper, so messages posted afterwards are not
				// delivered.
				getLooper().quit();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			break;
        default:
        	Log.w(TAG, "unknown message:" + msg);
            super.handleMessage(msg);
            break;
        }
	}
	
}
