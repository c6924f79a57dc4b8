/*
 * Wraps one native ZeroMQ socket made from a ZmqContext and exposes bind, connect, option, send
 * and receive calls that pass the stored native pointer to native methods. Almost every operation
 * calls checkReleased first. release destroys the native socket and zeroes the pointer, so later
 * calls are refused by that check; disconnect and unbind instead test the pointer and do nothing.
 * Socket events arrive through the static onEvent, update a connection counter under the object
 * lock, and then go to an optional listener. The many send and recv overloads build or reuse a
 * ZmqMsg and end in a few synchronized methods that call native code.
 */
package com.zaldedor.zmq;

import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * mNativePtr, checkReleased, release and the LINGER and TIMEOUT constants are used here
 * unqualified without being declared, so they come from the supertypes; release here extends the
 * inherited one.
 */
public class ZmqSocket extends Zmq implements Closeable {

	private static final boolean DEBUG = false;	// FIXME 実働時にはfalseにすること
	private static final String TAG = ZmqSocket.class.getSimpleName();

	private static AtomicInteger sInstanceCount = new AtomicInteger(0);

	/**
	 * The context is held only weakly, so a socket alone does not keep its context reachable.
	 */
	private final WeakReference<ZmqContext> mWeakContext;

	/**
	 * Written by setListener and read by callOnEvent, both synchronized on this socket, so a
	 * listener swap never races an event dispatch.
	 */
	private ZmqSocketEventListener mListener;
	/**
	 * Nothing in this class adds to this list; release only clears it.
	 */
	private final List<ZmqMsg> mSendMessages = new ArrayList<ZmqMsg>();
	/**
	 * Only ever reset to 0 in release; the live native socket is tracked in mNativePtr instead.
	 */
	private long mSocketPtr;
	/**
	 * Running count kept by callOnEvent from event bits, read through getConnected and reset to 0
	 * by release; it can go negative if disconnect bits outnumber connect bits.
	 */
	private int mConnected;

	/**
	 * コンストラクタ
	 * @param context コンテキスト, WeakReferenceで保持する
	 * @param socket_type ソケットタイプ
	 * @throws IOException ソケットのネイティブオブジェクトの生成に失敗した時
	 */
	public ZmqSocket(final ZmqContext context,
		final SocketType socket_type) throws IOException {

		mWeakContext = new WeakReference<ZmqContext>(context);
		// Creates the native socket inside the context's native object; a result of 0 means
		// creation failed.
		mNativePtr = nativeCtxCreateSocket(context.mNativePtr, socket_type.getValue());
		// This check must come before the option calls below, because each setter hands mNativePtr
		// straight to native code.
		if (mNativePtr == 0) { throw new IOException(); }
		// Applies the default linger, receive timeout and send timeout to every new socket. A
		// caller can override them later with the matching setters.
		setLinger(LINGER);
		setReceiveTimeout(TIMEOUT_RECEIVE);
		setSendTimeout(TIMEOUT_SEND);
	}

	protected final native long nativeCtxCreateSocket(long ctx, int socket_type);
	protected final static native int nativeSocketBind(long socket, String addr);
	protected final static native int nativeSocketConnect(long socket, String addr);
	protected final static native byte[] nativeSocketGetOptBytes(long socket, int option);

	protected final static native int nativeSocketGetOptInt(long socket, int option);
	protected final static native long nativeSocketGetOptLong(long socket, int option);
	protected final static native String nativeSocketGetOptString(long socket, int option);
	@DraftAPI
	protected final static native int nativeSocketJoin(long socket, String group);
	@DraftAPI
	protected final static native int nativeSocketLeave(long socket, String group);
	protected final static native int nativeSocketRecv(long msg, long socket, int flag);
	protected final static native int nativeSocketSend(long msg, long socket, int flag);

	protected final static native int nativeSocketSetOptBytes(long socket, int option, byte[] value);
	protected final static native int nativeSocketSetOptInt(long socket, int option, int value);
	protected final static native int nativeSocketSetOptLong(long socket, int option, long value);
	protected final static native int nativeSocketSetOptString(long socket, int option, String value);

	protected final static native int nativeSocketUnBind(long socket, String addr);
	protected final native int nativeSocketDestroy(long socket);
	protected final static native int nativeSocketDisconnect(long socket, String addr);

//--------------------------------------------------------------------------------
	protected static final void onEvent(final ZmqSocket socket, final int event) {
		if (socket != null) {
			socket.callOnEvent(event);
		}
	}

	/**
	 * ソケットに対応するアドレスを指定してbindする
	 * @param addr
	 */
	public synchronized void bind(final String addr) {
		checkReleased();
		// The native return code is not checked, so bind counts as successful unless it throws;
		// bindToRandomPort relies on exactly this to decide whether a port was taken.
		nativeSocketBind(mNativePtr, addr);
	}

	/**
	 * ランダムなポートでbindし, そのポート番号を返す
	 * @param protocol
	 * @return
	 * @throws IOException bindに失敗した時
	 */
	public int bindToRandomPort(final String protocol) throws IOException {
		// 0xc000..0xffff is 49152..65535 inclusive, the dynamic port range.
		return bindToRandomPort(protocol, 0xc000, 0xffff);
	}
	/**
	 * 指定範囲内のランダムなポートでbindし, そのポート番号を返す
	 * @param protocol
	 * @param min_port
	 * @param max_port
	 * @return
	 * @throws IOException bindに失敗した時
	 */
	public synchronized int bindToRandomPort(final String protocol,
		final int min_port, final int max_port) throws IOException {

		checkReleased();
		String addr = null;
		int result = 0;
		final Random rand = new Random();
		boolean bound = false;
		int local_port;
		// Tries at most 100 random ports; with the default range, (65535 - 49152) + 1 = 16384, so
		// nextInt yields 0..16383 and the port is 49152..65535, e.g. 0 gives 49152.
		for (int i = 0; i < 100; i++) {
			local_port = min_port + rand.nextInt((max_port - min_port) + 1);
			try {
				addr = String.format(Locale.US, "%s:%s", protocol, local_port);
				bind(addr);
				result = local_port;
				bound = true;
				break;
			} catch (final IllegalStateException e) {
				break;
			} catch (final Exception e) {
				// Any other failure discards this port and draws another one; the same port may be
				// drawn again.
				continue;
			}
		}
		// Reached after a break on IllegalStateException or after 100 failed tries.
		if (!bound) {
			throw new IOException("Could not bind socket to random port.");
		}
		return result;
	}

	protected synchronized void callOnEvent(final int event) {
		// 接続またはaccept
		if (((event & 0x01) == 0x01)
			|| ((event & 0x20) == 0x20)) {
			// Example: event 0x01 raises the count from 0 to 1; 0x21 still raises it by only one,
			// because the two bits share a single test.
			mConnected++;
		}
		// 切断
		if ((event & 0x200) == 0x200) {
			// Example: event 0x201 increments and then decrements, leaving the count unchanged.
			mConnected--;
		}
		// クローズ
		if ((event & 0x80) == 0x80) {
			// Checked last, so any event with this bit ends with a count of 0 whatever the earlier
			// bits did.
			mConnected = 0;	// FIXME 接続(accept/connect)回数の悪くないデクリメント方法はないものか
		}
		if (mListener != null) {
			// Listener exceptions are logged and swallowed, so a faulty listener cannot break
			// whoever delivered the event.
			try {
				mListener.onSocketEvent(this, event);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	@Override
	public void close() {
		// Lets try-with-resources end the socket by delegating to release.
		release();
	}

	/**
	 * ソケットに対応するアドレスを指定して接続する
	 * アドレスが":*"で終わる場合は指定範囲のポートへ順に接続を試みる
	 * @param protocol
	 * @param min
	 * @param max
	 * @return 接続したポート番号
	 * @throws IOException
	 */
	public synchronized int connect(final String protocol, final int min, final int max) throws IOException {
		checkReleased();
		int port = -1;
		// Only a trailing ":*" turns on the port scan; any other address is connected to as given.
		if (protocol.endsWith(":*")) {
			String addr;
			int i = min;
			final String pp = protocol.substring(0, protocol.lastIndexOf(':') + 1);
			// Ports are tried in ascending order from min, and the first connect that does not
			// throw wins; an IllegalStateException stops the scan early.
			for ( ; i <= max; i++) {
				addr = pp + i;
				try {
					connect(addr);
					port = i;
					break;
				} catch (IllegalStateException e) {
					break;
				} catch (Exception e) {
					continue;
				}
			}
		} else {
			try {
				connect(protocol);
				port = Integer.parseInt(protocol.substring(protocol.lastIndexOf(':') + 1));
			} catch (Exception e) {
				Log.w(TAG, e);
			}
		}
		// -1 means nothing succeeded: the scan was exhausted or stopped, or min was greater than
		// max so no port was tried.
		if (port == -1) {
			throw new IOException("failed to connect");
		}
		return port;
	}

	/**
	 * ソケットに対応するアドレスを指定して接続する
	 * @param addr
	 */
	public synchronized void connect(final String addr) {
		checkReleased();
		// As with bind, the native result is ignored, so only a thrown exception counts as failure
		// for the scanning connect above.
		nativeSocketConnect(mNativePtr, addr);
	}

	/**
	 * ランダムなポートへ接続し, そのポート番号を返す
	 * @param protocol
	 * @return
	 */
	public int connectRandomPort(final String protocol) throws IOException {
		// Uses the 49152..65535 range but tries it in ascending order, and scans only if the
		// address ends in ":*".
		return connect(protocol, 0xc000, 0xffff);
	}

	/**
	 * 接続されているアドレスに対して接続を切る
	 * @param addr
	 */
	public synchronized void disconnect(final String addr) {
		// Skips checkReleased, so this can run after release without throwing; native errors are
		// ignored too.
		if (mNativePtr != 0 ) {
			try {
				nativeSocketDisconnect(mNativePtr, addr);
			} catch (Exception e) {
				// ignore
			}
		}
	}

	/**
	 * 接続数を取得
	 * @return 接続数
	 */
	public synchronized int getConnected() {
		// Reflects only events received through onEvent since creation or the last release.
		return mConnected;
	}

	/** 内部のネイティブのZMQソケットオブジェクトへのポインタを取得 */
	public long getNativeSocket() {
		// Returns 0 after release.
		return mNativePtr;
	}

	/** bool値を取得 */
	public int getOptBoolean(final SocketOpt option) {
		checkReleased();
		// Each getter and setter accepts only the options listed in its switch and throws
		// IllegalArgumentException for any other. The switch picks which native value type carries
		// the option.
		switch (option) {
		case ZMQ_IPV6:
		case ZMQ_IPV4ONLY:
		case ZMQ_IMMEDIATE:
		case ZMQ_REQ_CORRELATE:
		case ZMQ_REQ_RELAXED:
		case ZMQ_ROUTER_HANDOVER:
		case ZMQ_ROUTER_MANDATORY:	// ROUTERで未接続の相手にメッセージを送信すると例外発生するかどうか
		case ZMQ_PROBE_ROUTER:
		case ZMQ_ROUTER_RAW:
		case ZMQ_XPUB_VERBOSE:
		case ZMQ_XPUB_VERBOSER:
		case ZMQ_XPUB_MANUAL:
		case ZMQ_XPUB_NODROP:
		case ZMQ_INVERT_MATCHING:
		case ZMQ_STREAM_NOTIFY:
		case ZMQ_PLAIN_SERVER:
		case ZMQ_GSSAPI_SERVER:
		case ZMQ_GSSAPI_PLAINTEXT:
		case ZMQ_CURVE_SERVER:
			// The value comes back as the raw native int, not converted to a Java boolean.
			int result = nativeSocketGetOptInt(mNativePtr, option.getValue());
			return result;
		default:
			throw new IllegalArgumentException();
		}
	}

	/** byte[]を取得 */
	public byte[] getOptBytes(final SocketOpt option) {
		checkReleased();
		switch (option) {
		case ZMQ_IDENTITY:
		case ZMQ_CONNECT_RID:
		case ZMQ_SUBSCRIBE:
		case ZMQ_UNSUBSCRIBE:
		case ZMQ_XPUB_WELCOME_MSG:
		case ZMQ_CURVE_PUBLICKEY:
		case ZMQ_CURVE_SERVERKEY:
		case ZMQ_CURVE_SECRETKEY:
			return nativeSocketGetOptBytes(mNativePtr, option.getValue());
		default:
			throw new IllegalArgumentException();
		}
	}

	/** int値を取得 */
	public int getOptInt(final SocketOpt option) {
		checkReleased();
		switch (option) {
		// Several options here, such as ZMQ_IPV6 and ZMQ_IMMEDIATE, are also accepted by the
		// boolean getter, so they can be read either way.
		case ZMQ_RCVMORE:

		case ZMQ_SNDHWM:
		case ZMQ_RCVHWM:
		case ZMQ_AFFINITY:
		case ZMQ_RATE:
		case ZMQ_RECOVERY_IVL:
		case ZMQ_SNDBUF:
		case ZMQ_RCVBUF:
		case ZMQ_LINGER:
		case ZMQ_RECONNECT_IVL:
		case ZMQ_RECONNECT_IVL_MAX:
		case ZMQ_BACKLOG:
		case ZMQ_SNDTIMEO:
		case ZMQ_RCVTIMEO:

		case ZMQ_IPV6:

		case ZMQ_IPV4ONLY:
		case ZMQ_IMMEDIATE:
		case ZMQ_REQ_CORRELATE:
		case ZMQ_REQ_RELAXED:
		case ZMQ_MULTICAST_HOPS:

		case ZMQ_HANDSHAKE_IVL:
		case ZMQ_SOCKS_PROXY:
		case ZMQ_CONNECT_TIMEOUT:
		case ZMQ_TCP_MAXRT:
		case ZMQ_THREAD_SAFE:
		case ZMQ_MULTICAST_MAXTPDU:
			return nativeSocketGetOptInt(mNativePtr, option.getValue());
		default:
			throw new IllegalArgumentException();
		}
	}

	/** long値を取得 */
	public long getOptLong(final SocketOpt option) {
		checkReleased();
		switch (option) {
		// ZMQ_AFFINITY is also listed in getOptInt, so the caller's choice of method decides
		// whether it is read through the int or the long native call.
		case ZMQ_AFFINITY:
		case ZMQ_MAXMSGSIZE:
		case ZMQ_VMCI_BUFFER_SIZE:
		case ZMQ_VMCI_BUFFER_MIN_SIZE:
		case ZMQ_VMCI_BUFFER_MAX_SIZE:
			return nativeSocketGetOptLong(mNativePtr, option.getValue());
		default:
			throw new IllegalArgumentException();
		}
	}

	/** string値を取得 */
	public String getOptString(final SocketOpt option) {
		checkReleased();
		switch (option) {
		case ZMQ_PLAIN_USERNAME:
		case ZMQ_PLAIN_PASSWORD:
		case ZMQ_ZAP_DOMAIN:
		case ZMQ_GSSAPI_PRINCIPAL:
		case ZMQ_GSSAPI_SERVICE_PRINCIPAL:
			return nativeSocketGetOptString(mNativePtr, option.getValue());
		default:
			throw new IllegalArgumentException();
		}
	}

	/** 指定したグループに参加する */
	@DraftAPI
	public void join(final String group) {
		checkReleased();
		nativeSocketJoin(mNativePtr, group);
	}

	/** 指定したグループから離脱する */
	@DraftAPI
	public void leave(final String group) {
		checkReleased();
		nativeSocketLeave(mNativePtr, group);
	}

	/** メッセージを受信してZmqMsgで返す(既定のフラグ0) */
	public ZmqMsg recv() {
		return recv(new ZmqMsg(), 0);
	}

	/** メッセージを受信してZmqMsgで返す */
	public ZmqMsg recv(final int flags) {
		return recv(new ZmqMsg(), flags);
	}

	/** メッセージを受信してZmqMsgで返す */
	public ZmqMsg recv(final TransmitOpt flags) {
		return recv(new ZmqMsg(), flags.getValue());
	}

	/** 既存ZmqMsgへメッセージを受信する */
	public synchronized ZmqMsg recv(final ZmqMsg msg, final int flags) {
		checkReleased();
		// Fills the passed message in place and returns that same object. The no-message overloads
		// therefore each get a fresh ZmqMsg.
		nativeSocketRecv(msg.mNativePtr, mNativePtr, flags);
		return msg;
	}

	/** テキストメッセージとして受信する(既定のフラグ0) */
	public String recvString() {
		return recvString(0);
	}

	/** テキストメッセージとして受信する */
	public String recvString(final int flags) {
		// The text conversion is done by ZmqMsg.toText on the received message.
		return recv(new ZmqMsg(), flags).toText();
	}

	/** テキストメッセージとして受信する */
	public String recvString(final TransmitOpt flags) {
		return recvString(flags.getValue());
	}

	@Override
	public synchronized void release() {
		// Resets Java-side state before touching native code, so the counter and list are cleared
		// even if destroying the socket fails.
		mSendMessages.clear();
		mConnected = 0;
		mSocketPtr = 0;
		if (mNativePtr != 0) {
			try {
				// A failure here is logged only; the pointer is still zeroed below, so a repeated
				// release or close skips destroy.
				nativeSocketDestroy(mNativePtr);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
			mNativePtr = 0;
		}
		// Runs last, after this socket's own native object is gone.
		super.release();
	}

	/** メッセージを送信 */
	public synchronized void send(final ZmqMsg msg, final int flags) {
		checkReleased();
		// Every non-group overload that builds a ZmqMsg ends here, with flags 0 unless a
		// TransmitOpt is given.
		nativeSocketSend(msg.mNativePtr, mNativePtr, flags);
	}

	/** グループを設定してメッセージを送信 */
	@DraftAPI
	public synchronized void send(final ZmqMsg msg, final String group, final int flags) {
		checkReleased();
		// Sets the group on the caller's message itself, so the message keeps that group after the
		// call.
		msg.setGroup(group);
		nativeSocketSend(msg.mNativePtr, mNativePtr, flags);
	}

	/** ZmqMsgを既定のフラグ0で送信 */
	public void send(final String msg) {
		send(new ZmqMsg(msg), 0);
	}

	/** ZmqMsgを指定フラグで送信 */
	public void send(final String msg, final TransmitOpt flags) {
		send(new ZmqMsg(msg), flags.getValue());
	}

	/** (グループ指定)ZmqMsgを既定のフラグ0で送信 */
	@DraftAPI
	public void send(final String msg, final String group) {
		send(new ZmqMsg(msg, group), 0);
	}

	/** (グループ指定)ZmqMsgを指定フラグで送信 */
	@DraftAPI
	public void send(final String msg, final String group, final TransmitOpt flags) {
		send(new ZmqMsg(msg, group), flags.getValue());
	}

	/** byte[]で渡されたメッセージをZmqMsgへ変換して既定のフラグ0で送信 */
	public void send(final byte[] msg) {
		send(new ZmqMsg(msg), 0);
	}

	/** byte[]で渡されたメッセージをZmqMsgへ変換して既定のフラグ0で送信 */
	public void send(final byte[] msg, final int offset, final int size) {
		send(new ZmqMsg(msg, offset, size), 0);
	}

	/** byte[]で渡されたメッセージをZmqMsgへ変換し送信 */
	public void send(final byte[] msg,
		final TransmitOpt flags) {
		send(new ZmqMsg(msg), flags.getValue());
	}

	/** (グループ指定)byte[]で渡されたメッセージをZmqMsgへ変換して既定のフラグ0で送信 */
	@DraftAPI
	public void send(final byte[] msg,
		final String group) {
		send(new ZmqMsg(msg, group), 0);
	}

	/** (グループ指定)byte[]で渡されたメッセージをZmqMsgへ変換し送信 */
	@DraftAPI
	public void send(final byte[] msg,
		final String group, final TransmitOpt flags) {
		send(new ZmqMsg(msg, group), flags.getValue());
	}

	/** byte[]で渡されたメッセージの指定範囲を送信 */
	public void send(final byte[] msg, final int offset, final int size,
		final TransmitOpt flags) {
		send(new ZmqMsg(msg, offset, size), flags.getValue());
	}

	/** (グループ指定)byte[]で渡されたメッセージの指定範囲を既定のフラグ0で送信 */
	@DraftAPI
	public void send(final byte[] msg, final int offset, final int size,
		final String group) {
		send(new ZmqMsg(msg, offset, size, group), 0);
	}

	/** (グループ指定)byte[]で渡されたメッセージの指定範囲を送信 */
	@DraftAPI
	public void send(final byte[] msg, final int offset, final int size,
		final String group, final TransmitOpt flags) {
		send(new ZmqMsg(msg, offset, size, group), flags.getValue());
	}

	/**
	 * ByteBufferを送信, 既定のフラグは0
	 * @param byte_buffer
	 */
	public void send(final ByteBuffer byte_buffer) {
		send(new ZmqMsg(byte_buffer), 0);
	}

	/**
	 * ByteBufferの指定範囲を送信, 既定のフラグは0
	 * @param byte_buffer
	 * @param start
	 * @param length
	 */
	public void send(final ByteBuffer byte_buffer, final int start, final int length) {
		send(new ZmqMsg(byte_buffer, start, length), 0);
	}

	/**
	 * ByteBufferの指定範囲を送信
	 * @param byte_buffer
	 * @param start
	 * @param length
	 * @param flags
	 */
	public void send(final ByteBuffer byte_buffer, final int start, final int length,
		final TransmitOpt flags) {
		send(new ZmqMsg(byte_buffer, start, length), flags.getValue());
	}

	/**
	 * ByteBufferを送信
	 * @param byte_buffer
	 * @param flags
	 */
	public void send(final ByteBuffer byte_buffer,
		final TransmitOpt flags) {
		send(new ZmqMsg(byte_buffer), flags.getValue());
	}

	/**
	 * (グループ指定)ByteBufferの指定範囲を送信, 既定のフラグは0
	 * @param byte_buffer
	 * @param start
	 * @param length
	 */
	@DraftAPI
	public void send(final ByteBuffer byte_buffer, final int start, final int length,
		final String group) {
		send(new ZmqMsg(byte_buffer, start, length, group), 0);
	}

	/**
	 * (グループ指定)ByteBufferの指定範囲を送信
	 * @param byte_buffer
	 * @param flags
	 */
	@DraftAPI
	public void send(final ByteBuffer byte_buffer, final int start, final int length,
		final String group, final TransmitOpt flags) {
		send(new ZmqMsg(byte_buffer, start, length, group), flags.getValue());
	}

	/**
	 * (グループ指定)ByteBufferを送信, 既定のフラグは0
	 * @param byte_buffer
	 */
	@DraftAPI
	public void send(final ByteBuffer byte_buffer,
		final String group) {
		send(new ZmqMsg(byte_buffer, group), 0);
	}

	/**
	 * (グループ指定)ByteBufferを送信
	 * @param byte_buffer
	 * @param flags
	 */
	@DraftAPI
	public void send(final ByteBuffer byte_buffer,
		final String group, final TransmitOpt flags) {
		send(new ZmqMsg(byte_buffer, group), flags.getValue());
	}

	/**
	 * int値を設定
	 * @param option
	 * @param value
	 */
	public void set(final SocketOpt option, final int value) {
		// Because Java matches an int argument to this overload, set(ZMQ_AFFINITY, 1) goes through
		// the int native call, while a long argument such as 1L uses the long overload.
		checkReleased();
		switch (option) {
		case ZMQ_RCVMORE:

		case ZMQ_SNDHWM:
		case ZMQ_RCVHWM:
		case ZMQ_AFFINITY:
		case ZMQ_RATE:
		case ZMQ_RECOVERY_IVL:
		case ZMQ_SNDBUF:
		case ZMQ_RCVBUF:
		case ZMQ_LINGER:
		case ZMQ_RECONNECT_IVL:
		case ZMQ_RECONNECT_IVL_MAX:
		case ZMQ_BACKLOG:
		case ZMQ_SNDTIMEO:
		case ZMQ_RCVTIMEO:

		case ZMQ_IPV6:

		case ZMQ_IPV4ONLY:
		case ZMQ_IMMEDIATE:
		case ZMQ_REQ_CORRELATE:
		case ZMQ_REQ_RELAXED:
		case ZMQ_MULTICAST_HOPS:

		case ZMQ_HANDSHAKE_IVL:
		case ZMQ_SOCKS_PROXY:
		case ZMQ_CONNECT_TIMEOUT:
		case ZMQ_TCP_MAXRT:
		case ZMQ_THREAD_SAFE:
		case ZMQ_MULTICAST_MAXTPDU:
			nativeSocketSetOptInt(mNativePtr, option.getValue(), value);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * long値を設定
	 * @param option
	 * @param value
	 */
	public void set(final SocketOpt option, final long value) {
		checkReleased();
		switch (option) {
		case ZMQ_AFFINITY:
		case ZMQ_MAXMSGSIZE:
		case ZMQ_VMCI_BUFFER_SIZE:
		case ZMQ_VMCI_BUFFER_MIN_SIZE:
		case ZMQ_VMCI_BUFFER_MAX_SIZE:
			nativeSocketSetOptLong(mNativePtr, option.getValue(), value);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * String値を設定
	 * @param option
	 * @param value
	 */
	public void set(final SocketOpt option, final String value) {
		checkReleased();
		switch (option) {
		case ZMQ_PLAIN_USERNAME:
		case ZMQ_PLAIN_PASSWORD:
		case ZMQ_ZAP_DOMAIN:

		case ZMQ_GSSAPI_PRINCIPAL:
		case ZMQ_GSSAPI_SERVICE_PRINCIPAL:
			nativeSocketSetOptString(mNativePtr, option.getValue(), value);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * bool値を設定
	 * @param option
	 * @param value
	 */
	public void set(final SocketOpt option, final boolean value) {
		checkReleased();
		switch (option) {
		case ZMQ_IPV6:
		case ZMQ_IPV4ONLY:
		case ZMQ_IMMEDIATE:
		case ZMQ_REQ_CORRELATE:
		case ZMQ_REQ_RELAXED:
		case ZMQ_ROUTER_HANDOVER:
		case ZMQ_ROUTER_MANDATORY:
		case ZMQ_PROBE_ROUTER:
		case ZMQ_ROUTER_RAW:
		case ZMQ_XPUB_VERBOSE:
		case ZMQ_XPUB_VERBOSER:
		case ZMQ_XPUB_MANUAL:
		case ZMQ_XPUB_NODROP:
		case ZMQ_INVERT_MATCHING:
		case ZMQ_STREAM_NOTIFY:
		case ZMQ_PLAIN_SERVER:
		case ZMQ_GSSAPI_SERVER:
		case ZMQ_GSSAPI_PLAINTEXT:
		case ZMQ_CURVE_SERVER:
			// Booleans travel as the int 1 or 0 through the same native call that set(SocketOpt,
			// int) uses.
			nativeSocketSetOptInt(mNativePtr, option.getValue(), value ? 1 : 0);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * byte[]を設定
	 * @param option
	 * @param value
	 */
	public void set(final SocketOpt option, final byte[] value) {
		checkReleased();
		switch (option) {
		case ZMQ_IDENTITY:
		case ZMQ_CONNECT_RID:
		case ZMQ_SUBSCRIBE:
		case ZMQ_UNSUBSCRIBE:
		case ZMQ_XPUB_WELCOME_MSG:
		case ZMQ_CURVE_PUBLICKEY:
		case ZMQ_CURVE_SERVERKEY:
		case ZMQ_CURVE_SECRETKEY:
			// Subscribe and unsubscribe topics pass through here as raw bytes.
			nativeSocketSetOptBytes(mNativePtr, option.getValue(), value);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	/**
	 * high watermarkを設定
	 * @param limit
	 */
	public void setHWM(final int limit) {
		set(SocketOpt.ZMQ_RCVHWM, limit);
		set(SocketOpt.ZMQ_SNDHWM, limit);
	}

	/**
	 * リンガー時間を設定
	 * @param linger
	 */
	public void setLinger(final int linger) {
		set(SocketOpt.ZMQ_LINGER, linger);
	}

	/**
	 * A null listener turns off event delivery; the counter is still updated.
	 */
	public synchronized void setListener(final ZmqSocketEventListener listener) {
		mListener = listener;
	}

	/**
	 * 受信キューに入れることができるメッセージ数を設定
	 * @param limit
	 */
	public void setReceiveHWM(final int limit) {
		set(SocketOpt.ZMQ_RCVHWM, limit);
	}

	/**
	 * 受信処理をブロックする時間を設定
	 * @param timeout
	 */
	public void setReceiveTimeout(final int timeout) {
		set(SocketOpt.ZMQ_RCVTIMEO, timeout);
	}

	/**
	 * 送信キューに入れることができるメッセージ数を設定
	 * @param limit
	 */
	public void setSendHWM(final int limit) {
		set(SocketOpt.ZMQ_SNDHWM, limit);
	}

	/**
	 * 送信処理をブロックする時間を設定
	 * @param timeout
	 */
	public void setSendTimeout(final int timeout) {
		set(SocketOpt.ZMQ_SNDTIMEO, timeout);
	}

	/**
	 * SUBソケットで特定のトピックのみ受信するように設定する
	 * @param topic
	 */
	public void subscribe(final String topic) {
		// Topics are encoded as UTF-8 before use, and unsubscribe below does the same, so both
		// send the same bytes for the same String.
		subscribe(topic.getBytes(NativeZmqObject.UTF8));
	}

	/**
	 * SUBソケットで特定のトピックのみ受信するように設定する
	 * @param topic
	 */
	public void subscribe(final byte[] topic) {
		set(SocketOpt.ZMQ_SUBSCRIBE, topic);
	}

	/**
	 * ソケットに対応するアドレスを指定してbindを解除する
	 * @param addr
	 */
	public synchronized void unbind(final String addr) {
		// Like disconnect, this is a no-op after release, but native errors are logged instead of
		// ignored.
		if (mNativePtr != 0) {
			try {
				nativeSocketUnBind(mNativePtr, addr);
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	/**
	 * SUBソケットでトピックのサブスクライブを解除する
	 */
	public void unsubscribe(final String topic) {
		unsubscribe(topic.getBytes(NativeZmqObject.UTF8));
	}

	/**
	 * SUBソケットでトピックのサブスクライブを解除する
	 */
	public void unsubscribe(final byte[] topic) {
		set(SocketOpt.ZMQ_UNSUBSCRIBE, topic);
	}

//--------------------------------------------------------------------------------
	/** ソケットでのイベントを受信するためのコールバック */
	public interface ZmqSocketEventListener {
		/**
		 * Called after the connection count has been updated for the event, with the event bits
		 * unchanged.
		 */
		public void onSocketEvent(final ZmqSocket socket, final int event);
	}
}
