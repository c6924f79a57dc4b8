/*
 * Runs a subscriber: doWork creates a SUB socket, connects it to the endpoint, subscribes to the
 * topic and reports the endpoint's port through onConnected. It then loops receiving text and
 * hands each message that parses as a UUID to onMessage. Errors go to the subclass's shouldStop,
 * which decides whether the loop ends. notifyController is called on every exit path and once
 * after a successful connect. The lock guards the socket field, which the public subscribe and
 * unsubscribe share with the worker.
 */
package com.zaldedor.zmq;

import android.text.TextUtils;
import android.util.Log;

import java.util.UUID;

/**
 * SUBソケットでメッセージを受信するZmqRunner
 */
public abstract class ZmqSubscriberRunner extends ZmqRunner<ZmqController> {
	private static final String TAG = ZmqSubscriberRunner.class.getSimpleName();

	private String endpoint;
	private String topic;
	private final Object lock = new Object();
	private ZmqSocket socket;

	/**
	 * コンストラクタ
	 * @param endpoint the publisher to connect to, ending in ":<port>"
	 * @param topic subscribed once connected; empty or null subscribes to nothing
	 */
	protected ZmqSubscriberRunner(final ZmqController controller, final ZmqContext context,
		final String endpoint, final String topic) {
		super(controller, context);
		this.endpoint = endpoint;
		this.topic = topic;
	}

	@Override
	protected void doWork() {

		// If the controller or context is already gone, the worker gives up before creating any
		// native socket, but still notifies the controller so it does not wait.
		if ((getController() == null) || (getContext() == null)) {
			Log.e(TAG, "unexpectedly parent is already released");
			notifyController();
			return;
		}

		ZmqSocket socket = null;
		try {
			socket = new ZmqSocket(getContext(), Zmq.SocketType.ZMQ_SUB);
		} catch (final Exception e) {
			Log.e(TAG, "unexpectedly failed to create and initialize ZMQ.SUB socket");
			// 生成でエラーとなった場合は, 処理全体でエラーとする
			shouldStop(e);
			if (socket != null) {
				try {
					socket.release();
				} catch (final Exception e2) {
					shouldStop(e);
				}
			}
			stopped = true;
			notifyController();
			return;
		}

		int port;
		try {
			socket.setSendTimeout(NativeZmqObject.TIMEOUT_SEND);
			socket.setReceiveTimeout(NativeZmqObject.TIMEOUT_RECEIVE);
			port = Integer.parseInt(endpoint.substring(endpoint.lastIndexOf(':') + 1));
			socket.connect(endpoint);
		} catch (final Exception e) {
			// 接続に失敗した場合などもエラー終了とする
			Log.e(TAG, "unexpectedly failed to create and initialize ZMQ.SUB socket");
			shouldStop(e);
			try {
				socket.release();
			} catch (final Exception e2) {
				shouldStop(e2);
			}
			stopped = true;
			notifyController();
			return;
		}

		if (getController() == null) {
			Log.e(TAG, "ZmqSubscriberRunner#run:unexpectedly parent ZController is already released");
			disconnectAndRelease(socket);
			notifyController();
			return;
		}

		// The socket is published under the lock only after it connects, so subscribe and
		// unsubscribe throw "not ready" until then.
		synchronized (lock) {
			this.socket = socket;
			// 指定したトピックでサブスクライブする
			if (!TextUtils.isEmpty(topic)) {
				subscribe(topic);
			}
		}

		// サービス開始したことを通知
		onConnected(port);
		// 親へ通知する
		notifyController();
		String uuid;
		String text;
		try {
			while (shouldContinue()) {
				text = socket.recvString();
				// Empty or null text is skipped without consulting shouldStop.
				if (TextUtils.isEmpty(text)) {
					continue;
				}
				try {
					uuid = text.trim();
					// Only text that parses as a UUID after trimming is passed on; anything else
					// goes to shouldStop, which chooses between ending the loop and reading on.
					UUID.fromString(uuid);
				} catch (final Exception e) {
					if (shouldStop(e)) {
						break;
					} else {
						continue;
					}
				}
				// Checked again so that no message is handed to onMessage after a stop was
				// requested during the receive.
				if (shouldContinue()) {
					try {
						onMessage(uuid, socket);
					} catch (final Exception e) {
						if (shouldStop(e)) {
							break;
						}
					}
				}
			}
		} catch (final Exception e) {
			shouldStop(e);
		}

		// サービス停止したことを通知
		stopped = true;
		// The field is cleared under the lock before the native socket is released, so a
		// concurrent subscribe gets IllegalStateException instead of using a released socket.
		synchronized (lock) {
			// サブスクライブをはずす
			if (!TextUtils.isEmpty(topic)) {
				unsubscribe(topic);
			}
			this.socket = null;
		}
		try {
			disconnectAndRelease(socket);
		} catch (final Exception e) {
			Log.d(TAG, e.getMessage());
		}
		stop();
		notifyController();
	}

	private void disconnectAndRelease(final ZmqSocket socket) {
		try {
			// Each step is tried separately, so a failed disconnect still lets release run.
			socket.disconnect(endpoint);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		try {
			socket.release();
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * 指定したトピックをサブスクライブする
	 * @param topic
	 */
	public void subscribe(final String topic) {
		synchronized (lock) {
			if (socket == null) {
				throw new IllegalStateException("not ready");
			}
			socket.subscribe(topic.getBytes(NativeZmqObject.UTF8));
		}
	}

	/**
	 * 指定したトピックをサブスクライブ解除する
	 * @param topic
	 */
	public void unsubscribe(final String topic) {
		// Unlike subscribe, a null or empty topic is ignored here instead of being sent.
		if (!TextUtils.isEmpty(topic)) {
			synchronized (lock) {
				if (socket == null) {
					throw new IllegalStateException("not ready");
				}
				socket.unsubscribe(topic.getBytes(NativeZmqObject.UTF8));
			}
		}
	}

	/**
	 * 接続できた時の処理
	 * @param port
	 */
	protected abstract void onConnected(final int port);

	/**
	 * メッセージを受信した時の処理を実装する
	 * @param uuid
	 * @param socket
	 */
	protected abstract void onMessage(String uuid, ZmqSocket socket);

	/**
	 * エラーが発生した時の処理
	 * @param e (発生したエラー)
	 * @return trueなら受信ループを終了する
	 */
	protected abstract boolean shouldStop(final Exception e);
}
