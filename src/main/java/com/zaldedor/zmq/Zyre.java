package com.zaldedor.zmq;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Zyre main class
 */
@SuppressWarnings({"UnusedDeclaration", "JniMissingFunction", "unused"})
public class Zyre extends NativeZmqObject {

	// Only read by the next line: with DEBUG true, isInitNative starts true and the static block
	// below loads nothing.
	private static final boolean DEBUG = false;	// FIXME 実働時時はfalseにすること
	private static final String TAG = Zyre.class.getSimpleName();

	private static final AtomicInteger sInstanceCount = new AtomicInteger(0);
	private static boolean isInitNative = DEBUG;
	static {
		// load native library and set up native functions
		if (!isInitNative) {
			// Libraries load in dependency order, each after those it links against (sodium and
			// zmq before czmq, czmq before zyre, all before zyre-jni). Reordering can leave
			// symbols unresolved when a later library loads.
			System.loadLibrary("c++_shared");
			System.loadLibrary("common");
			System.loadLibrary("sodium");
			System.loadLibrary("zmq");
			System.loadLibrary("czmq");
			System.loadLibrary("zyre");
			System.loadLibrary("zyre-jni");
			// Runs only after zyre-jni is loaded, since it is one of that library's native
			// functions.
			nativeStaticZyreInit();	// static constructorを呼び出し
			isInitNative = true;
		}
	}

	/**
	 * 既知の全てのピアID
	 */
	private final Set<String> mPeers = new CopyOnWriteArraySet<>();
	/**
	 * グループと各グループのピアID
	 */
	private final ZyreGroupManager mGroups = new ZyreGroupManager();

	private final ZyreDelegater mDelegater;

	/**
	 * Zyre event handler interface
	 */
	public interface ZyreDelegater {
		public boolean onEnter(@NonNull final Zyre node, @NonNull String peerId, @NonNull String peerName, @Nullable CzMsg headers);

		public boolean onExit(@NonNull final Zyre node, @NonNull String peer, @NonNull String name, @Nullable CzMsg headers);

		public boolean onJoin(@NonNull final Zyre node, @NonNull String group, @NonNull String peerId, @NonNull String peerName, @Nullable CzMsg headers);

		public boolean onLeave(@NonNull final Zyre node, @NonNull String group, @NonNull String peerId, @NonNull String peerName, @Nullable CzMsg headers);

		public boolean onEvasive(@NonNull final Zyre node, @NonNull String peerId, @NonNull String peerName, @Nullable CzMsg headers);

		public boolean onShout(@NonNull final Zyre node, @NonNull String groupId, @NonNull String peerId, @NonNull String peerName, @Nullable CzMsg msg);

		public boolean onWhisper(@NonNull final Zyre node, @NonNull String peerId, @NonNull String name, @Nullable CzMsg msg);

		/**
		 * エラー発生時
		 */
		public boolean onError(@NonNull final Zyre node, @NonNull Exception e);
	}

	//--------------------------------------------------------------------------------------------
	/**
	 * ユーザー指定のデリゲータを指定してZyreオブジェクトを生成
	 * @param delegater
	 */
	public Zyre(@NonNull ZyreDelegater delegater) {
		this(null, delegater);
	}

	/**
	 * zyreオブジェクトを生成する
	 * @param name
	 * @param delegater
	 */
	public Zyre(@Nullable String name, @NonNull ZyreDelegater delegater) {
		// Both null and "" reach the native constructor as null.
		mNativePtr = nativeZyreCreate(TextUtils.isEmpty(name) ? null : name);
		mDelegater = delegater;
	}

	@Override
	public void release() {
		// The handle is zeroed after destroy, so a second release() does not destroy it again.
		if (mNativePtr != 0) {
			nativeZyreDestroy(mNativePtr);
			mNativePtr = 0;
		}
		mGroups.clear();
		super.release();
	}

//********************************************************************************
//********************************************************************************

	/**
	 * Zyre libraryのバージョンを取得
	 * @return "libzyre major.minor.patch"形式の文字列
	 */
	public static String version() {
		// If nativeVersion() throws, ver stays 0 and the result is "libzyre 0.0.0".
		long ver = 0;
		try {
			ver = nativeVersion();
		} catch (final Exception e) {
		}
		// The version is packed as MMmmpp in decimal, so 20103 gives major 2, minor 1, patch 3,
		// i.e. "libzyre 2.1.3".
		final int ver_major = (int)(ver / 10000 % 100);
		final int ver_minor = (int)(ver / 100 % 100);
		final int ver_patch	= (int)(ver % 100);
		return String.format(Locale.US, "libzyre %d.%d.%d", ver_major, ver_minor, ver_patch);
	}

	/**
	 * このノードのUUID文字列を取得
	 * @return 未生成もしくは開放済みの時はnull
	 */
	public String uuid() {
		try {
			// Returns null both when there is no native handle and when the native call throws;
			// the exception is only logged.
			return mNativePtr != 0 ? nativeGetUUID(mNativePtr) : null;
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * このノードの名前を取得
	 * @return 未生成もしくは開放済みの時はnull
	 */
	public String name() {
		try {
			return mNativePtr != 0 ? nativeGetName(mNativePtr) : null;
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * 指定したピアのエンドポイント文字列を取得
	 * @param uuid
	 * @return 未生成もしくは開放済みの時はnull
	 */
	public String endpoint(String uuid) {
		try {
			// Same null rule as uuid(): no handle or a native exception both give null.
			return mNativePtr != 0 ? nativeGetEndpoint(mNativePtr, uuid) : null;
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		return null;
	}

	/**
	 * このノードのインターバルを設定
	 * @param interval
	 */
	public void setInterval(final long interval) {
		nativeSetInterval(mNativePtr, interval);
	}

	/**
	 * ノードのポート番号を設定
	 * @param port
	 */
	public void setPort(final int port) {
		nativeSetPort(mNativePtr, port);
	}

	/**
	 * このノードのエンドポイントを設定
	 * @param pattern
	 */
	public void setEndpoint(final String pattern) {
		nativeSetEndpoint(mNativePtr, pattern);
	}

	/**
	 * ピアが応答しないときに仮死状態に移行するまでのタイムアウト時間を設定[ミリ秒]
	 * @param timeout
	 */
	public void setEvasiveTimeout(final int timeout) {
		nativeSetEvasiveTimeout(mNativePtr, timeout);
	}

	/**
	 * ピアが応答しないときに期限切れとするまでのタイムアウト時間を設定[ミリ秒]
	 * @param timeout
	 */
	public void setExpiredTimeout(final int timeout) {
		nativeSetExpiredTimeout(mNativePtr, timeout);
	}

	/**
	 * 書式で指定したgossipエンドポイントへ接続
	 */
	public void gossipConnect(final String format, Object... args) {
		final String endpoint = String.format(Locale.US, format, args);
		nativeGossipConnect(mNativePtr, endpoint);
	}

	/**
	 * 書式で指定したgossipエンドポイントへbind
	 * @param format
	 * @param args
	 */
	public void gossipBind(final String format, Object... args) {
		final String endpoint = String.format(Locale.US, format, args);
		nativeGossipBind(mNativePtr, endpoint);
	}

	/**
	 * 使用するネットワークインターフェースを設定
	 * @param group_node
	 */
	public void setInterface(final String group_node) {
		nativeSetInterface(mNativePtr, group_node);
	}

	/**
	 * このノードが使うデータ送受用のCZMQソケットインスタンスを取得
	 * @return
	 */
	public CzSocket getSocket() {
		// Wraps the native pointer in a new CzSocket on every call.
		return new CzSocket(nativeGetSocket(mNativePtr));
	}

	/**
	 * 指定したピアから受信したヘッダーの値を取得
	 * @param peerUUID
	 * @param key
	 * @return
	 */
	public String header(final String peerUUID, final String key) {
		return nativeGetHeader(mNativePtr, peerUUID, key);
	}

	/**
	 * このノードから送信するヘッダー情報を設定
	 * @param key
	 * @param format
	 * @param args
	 */
	public void setHeader(final String key, final String format, Object... args) {
		// Formatted with Locale.US for the same reason as gossipConnect: numbers in header values
		// stay ASCII.
		final String value = String.format(Locale.US, format, args);
		nativeSetHeader(mNativePtr, key, value);
	}

	/**
	 * this node should print to stdout all activity
	 */
	public void setVerbose() {
		nativeSetVerbose(mNativePtr);
	}

	/**!
	 * This node (as a client) waits for a new message from the network
	 * @return a new CzMsg instance if success, otherwise null
	 * ret value should be released after use
	 */
	public CzMsg recv() {
		// Returns null when native returns 0. A non-null CzMsg belongs to the caller, who must
		// release it.
		final long ptr = nativeRecv(mNativePtr);
		return  ptr != 0 ? new CzMsg(ptr) : null;
	}

	/**!
	 * not implemented yet, always throws IOException
	 * @return
	 * @throws IOException
	 */
	public List<String> getOwnGroups() throws IOException {
		throw new IOException("not implement now");
	}

	/**!
	 * not implemented yet, always throws IOException
	 * @return
	 * @throws IOException
	 */
	public List<String> getGroups() throws IOException {
		throw new IOException("not implement now");
	}

	/**
	 * This node (as a client) returns the number of peer nodes
	 * @return number of known peer nodes
	 */
	public int getPeerCount() {
		// Counted from the enter, exit, join, leave, shout and whisper callbacks handled below,
		// not by asking the native node.
		return mPeers.size();
	}

	/**
	 * 既知のピアIDのコピーを取得
	 * @return
	 */
	public Collection<String> getPeers() {
		// A snapshot: later callbacks do not change the returned list.
		return new ArrayList<>(mPeers);
	}

	/**
	 * 指定したグループに含まれるピアの数を参照する
	 * @param group
	 * @return
	 */
	public int getPeerCount(final String group) {
		final Set<String> peers = mGroups.get(group);
		// 0 when no peer set is found for the group.
		return peers != null ? peers.size() : 0;
	}

	/**
	 * 指定したグループに含まれるピアIDのコピーを取得する
	 * @param group
	 * @return
	 */
	public Collection<String> getPeers(final String group) {
		final List<String> result = new ArrayList<>();
		final Set<String> peers = mGroups.get(group);
		if (peers != null) {
			result.addAll(peers);
		}
		return result;
	}

	/**
	 * 既知のグループの数を取得
	 * @return
	 */
	public int getGroupCount() {
		return mGroups.size();
	}

	/**
	 * start this node, after this you can join/leave and send/recv messages to peers
	 */
	public void start() {
		nativeStart(mNativePtr);
	}	// zyre_start

	/**
	 * stop this node
	 */
	public void stop() {
		try {
			// A failing native stop is logged and does not skip the group cleanup that follows.
			nativeStop(mNativePtr);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		mGroups.clear();
	}	// zyre_stop

	/**
	 * join a named group
	 * @param group
	 */
	public void join(final String group) {
		nativeJoin(mNativePtr, group);
	}	// zyre_join

	/**
	 * leave a named group
	 * @param group
	 */
	public void leave(final String group) {
		nativeLeave(mNativePtr, group);
	}	// zyre_leave

	/**!
	 * send a string to a peer using its unique name
	 * @param peerUUID
	 * @param text
	 */
	public void whisper(final String peerUUID, final String text) {
		nativeWhispers(mNativePtr, peerUUID, text);
	}	// zyre_whispers


	/**
	 * send a string to peers in the specified group
	 * @param group
	 * @param text
	 */
	public void shout(final String group, final String text) {
		nativeShouts(mNativePtr, group, text);
	}

	/**!
	 * send a message to a peer using its unique name.
	 * 送信後、引数のインスタンスは二度と利用できない
	 * @param peerUUID
	 * @param msg
	 */
	public void whisper(final String peerUUID, final CzMsg msg) {
		// msg must not be null. After sending, the wrapper's pointer is set to 0, so later use or
		// release of msg does not touch the sent message.
		nativeWhisper(mNativePtr, peerUUID, msg.mNativePtr);
		msg.mNativePtr = 0;
	}	// zyre_whisper

	/**!
	 * send a message to peers in the specified group.
	 * 送信後、引数のインスタンスは二度と利用できない
	 * @param group
	 * @param msg
	 */
	public void shout(final String group, final CzMsg msg) {
		// Same handover as whisper(String, CzMsg): msg's pointer is 0 afterwards.
		nativeShout(mNativePtr, group, msg.mNativePtr);
		msg.mNativePtr = 0;
	}

//********************************************************************************
//********************************************************************************
	/**
	 * add peer id
	 * @param peerId
	 */
	private void addPeer(final String peerId) {
		// Null ids and this node's own uuid are never added to mPeers.
		if ((peerId != null) && !peerId.equals(uuid())) {
			mPeers.add(peerId);
		}
	}

	/**
	 * remove peerId
	 * @param peerId
	 */
	private void removePeer(final String peerId) {
		// An exiting peer is also dropped from every group it was recorded in.
		mPeers.remove(peerId);
		mGroups.removeFromAllGroups(peerId);
	}

	/**
	 * add peerId to the specified group
	 * @param group
	 * @param peerId
	 */
	private void addToGroup(final String group, final String peerId) {
		// Unlike addPeer, this adds the id without checking for null or this node's own uuid.
		mPeers.add(peerId);
		mGroups.addToGroup(group, peerId);
	}

	/**
	 * remove peerId from the specified group
	 * @param group
	 * @param peerId
	 */
	private void removeFromGroup(final String group, final String peerId) {
		mGroups.removeFromGroup(group, peerId);
	}

	//********************************************************************************
	// called from native code, wraps the message pointer (0 means no message)

	protected static final boolean callFromNativeOnEnter(
		final Zyre zyre, final String peerId, final String peerName, final long msgPtr) {

		// Every CzMsg created here is released by the matching callOnXxx after the delegater
		// returns.
		return zyre.callOnEnter(peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	protected static final boolean callFromNativeOnError(final Zyre zyre, final Exception e) {
		return zyre.callOnError(e);
	}

	protected static final boolean callFromNativeOnJoin(
		final Zyre zyre, final String group, final String peerId, final String peerName, final long msgPtr) {

		return zyre.callOnJoin(group, peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	protected static final boolean callFromNativeOnLeave(
		final Zyre zyre, final String group, final String peerId, final String peerName, final long msgPtr) {

		return zyre.callOnLeave(group, peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	protected static final boolean callFromNativeOnShout(
		final Zyre zyre, final String group, final String peerId, final String peerName, final long msgPtr) {

		return zyre.callOnShout(group, peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	protected static final boolean callFromNativeOnWhisper(
		final Zyre zyre, final String peerId, final String peerName, final long msgPtr) {

		return zyre.callOnWhisper(peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	protected static final boolean callFromOnEvasive(
		final Zyre zyre, final String peerId, final String peerName, final long msgPtr) {

		return zyre.callOnEvasive(peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	protected static final boolean callFromOnExit(
		final Zyre zyre, final String peerId, final String peerName, final long msgPtr) {

		return zyre.callOnExit(peerId, peerName, msgPtr != 0 ? new CzMsg(msgPtr) : null);
	}

	//********************************************************************************
	/**
	 * @param peerId
	 * @param peerName
	 * @param msg released after the delegater returns
	 * @return
	 */
	protected boolean callOnEnter(
		@NonNull final String peerId,
		@NonNull final String peerName,
		@Nullable final CzMsg msg) {

		// Bookkeeping happens before the delegater runs, so the delegater already sees the peer in
		// getPeers() and getPeerCount().
		addPeer(peerId);
		final boolean result = mDelegater.onEnter(this, peerId, peerName, msg);
		// The message is released as soon as the delegater returns. A delegater must not keep msg
		// or use it later.
		if (msg != null) msg.release();
		return result;
	}

	/**
	 *
	 * @param peer receiver peer id
	 * @param name
	 * @param msg released after the delegater returns
	 * @return
	 */
	protected boolean callOnExit(
		@NonNull final String peer,
		@NonNull final String name,
		@Nullable final CzMsg msg) {

		// The peer is removed before onExit, so the delegater already sees it gone from getPeers()
		// and from every group.
		removePeer(peer);
		final boolean result = mDelegater.onExit(this, peer, name, msg);
		if (msg != null) msg.release();
		return result;
	}

	/**
	 * @param group
	 * @param peerId
	 * @param peerName
	 * @param msg released after the delegater returns
	 * @return
	 */
	protected boolean callOnJoin(
		@NonNull final String group,
		@NonNull final String peerId,
		@NonNull final String peerName,
		@Nullable final CzMsg msg) {

		// A join also records the peer in the known-peer set, not only in the group.
		addToGroup(group, peerId);
		final boolean result = mDelegater.onJoin(this, group, peerId, peerName, msg);
		if (msg != null) msg.release();
		return result;
	}

	/**
	 * @param group
	 * @param peerId
	 * @param peerName
	 * @param msg released after the delegater returns
	 * @return
	 */
	protected boolean callOnLeave(
		@NonNull final String group,
		@NonNull final String peerId,
		@NonNull final String peerName,
		@Nullable final CzMsg msg) {

		removeFromGroup(group, peerId);
		final boolean result = mDelegater.onLeave(this, group, peerId, peerName, msg);
		if (msg != null) msg.release();
		return result;
	}

	/**
	 *
	 * @param peerId
	 * @param peerName
	 * @param msg released after the delegater returns
	 * @return
	 */
	protected boolean callOnEvasive(
		@NonNull final String peerId,
		@NonNull final String peerName,
		@Nullable final CzMsg msg) {

		// An evasive peer changes no bookkeeping and stays in mPeers and its groups.
		final boolean result = mDelegater.onEvasive(this, peerId, peerName, msg);
		if (msg != null) msg.release();
		return result;
	}

	/**
	 *
	 * @param group
	 * @param peerId
	 * @param peerName
	 * @param msg released after the delegater returns
	 * @return
	 */
	protected boolean callOnShout(
		@NonNull final String group,
		@NonNull final String peerId,
		@NonNull final String peerName,
		@Nullable final CzMsg msg) {

		// A shout records its sender as a member of that group, the same as a join.
		addToGroup(group, peerId);
		final boolean result = mDelegater.onShout(this, group, peerId, peerName, msg);
		if (msg != null) msg.release();
		return result;
	}

	/**
	 *
	 * @param peerId
	 * @param name
	 * @param msg
	 * @return
	 */
	protected boolean callOnWhisper(
		@NonNull final String peerId,
		@NonNull final String name,
		@Nullable final CzMsg msg) {

		addPeer(peerId);
		final boolean result = mDelegater.onWhisper(this, peerId, name, msg);
		// The message is released after the delegater returns, as in the other callbacks.
		if (msg != null) msg.release();
		return result;
	}

	// No bookkeeping is done and there is no message to release; the delegater's result is
	// returned as is.
	protected boolean callOnError(@NonNull final Exception e) {
		return mDelegater.onError(this, e);
	}

//********************************************************************************
//********************************************************************************
	/**
	 * zyre_new
	 * @param name
	 * @return
	 */
	protected final native long nativeZyreCreate(final String name);
	/**
	 * zyre_destroy
	 * @param self_ptr
	 */
	protected final native void nativeZyreDestroy(final long self_ptr);
	/**
	 * Get the Zyre version for run-time API detection; returns version in MMmmpp
	 * @return
	 */
	protected static final native long nativeVersion();
	/**
	 * zyre_uuid
	 * @param self_ptr
	 * @return
	 */
	protected static final native String nativeGetUUID(final long self_ptr);
	/**
	 * zyre_name
	 * @param self
	 * @return
	 */
	protected static final native String nativeGetName(final long self);
	/**
	 * zyre_endpoint
	 * @param self
	 * @param uid uuid文字列
	 * @return
	 */
	protected static final native String nativeGetEndpoint(final long self, final String uid);
	/**
	 * zyre_set_interval
	 * @param self
	 * @param interval
	 */
	protected static final native void nativeSetInterval(final long self, final long interval);
	/**
	 * zyre_set_port
	 * @param self
	 * @param port
	 */
	protected static final native void nativeSetPort(final long self, final int port);
	//zyre_set_interface
	/**
	 * @param self
	 * @param group
	 */
	protected static final native void nativeSetInterface(final long self, final String group);
	/**
	 * zyre_set_evasive_timeout
	 * @param self
	 * @param timeout
	 */
	protected static final native void nativeSetEvasiveTimeout(final long self, final int timeout);
	/**
	 * zyre_set_expired_timeout
	 * @param self
	 * @param timeout
	 */
	protected static final native void nativeSetExpiredTimeout(final long self, final int timeout);
	/**
	 * attach the node to a zyre gossip
	 * @param self
	 * @param endpoint
	 */
	protected static final native void nativeGossipConnect(final long self, final String endpoint);
	/**
	 * start listening for zyre gossips on the given endpoint
	 * @param self
	 * @param endpoint
	 */
	protected static final native void nativeGossipBind(final long self, final String endpoint);
	/**
	 * zyre_print
	 * @param self
	 */
	protected static final native void nativePrint(final long self);
	//zyre_set_endpoint
	/**
	 * @param self
	 * @param pattern like: tcp://*:5670
	 */
	protected static final native int nativeSetEndpoint(final long self, final String pattern);
	/**
	 * zyre_start
	 * @param self
	 * @return
	 */
	protected static final native int nativeStart(final long self);
	/**
	 * zyre_stop
	 * @param self
	 * @return
	 */
	protected static final native int nativeStop(final long self);
	/**
	 * zyre_join
	 * @param self
	 * @param group
	 * @return
	 */
	protected static final native int nativeJoin(final long self, final String group);
	/**
	 * zyre_leave
	 * @param self
	 * @param group
	 * @return
	 */
	protected static final native int nativeLeave(final long self, final String group);
	//zyre_whisper
	/**
	 * @param self
	 * @param peerId UUID STRING
	 * @param msg_ptr
	 * @return
	 */
	protected static final native int nativeWhisper(final long self, final String peerId, final long msg_ptr);
	//zyre_shout
	/**
	 * @param self
	 * @param group
	 * @param msg_ptr
	 * @return
	 */
	protected static final native int nativeShout(final long self, final String group, final long msg_ptr);
	//zyre_whispers
	/**
	 * @param self
	 * @param peerId
	 * @param string
	 * @return
	 */
	protected static final native int nativeWhispers(final long self, final String peerId, final String string);
	//zyre_shouts
	/**
	 * @param self
	 * @param group
	 * @param string
	 * @return
	 */
	protected static final native int nativeShouts(final long self, final String group, final String string);
	//zyre_recv
	/**
	 * @param self
	 * @return
	 */
	protected static final native long nativeRecv(final long self);
	/**
	 * znode_get_socket
	 * @param self
	 * @return
	 */
	protected static final native long nativeGetSocket(final long self);
	//zyre_get_peers
	/**
	 * @param self
	 * @return
	 */
	protected static final native long nativeGetPeers(final long self);
	//zyre_peers_by_group
	/**
	 * @param self
	 * @param group
	 * @return
	 */
	protected static final native long nativeGetPeersByGroup(final long self, final String group);
	//zyre_get_groups
	/**
	 * @param self
	 * @return
	 */
	protected static final native long nativeGetGroups(final long self);
	//zyre_own_groups
	/**
	 * @param self
	 * @return
	 */
	protected static final native long nativeGetOwnGroups(final long self);

	/**
	 * zyre_set_header
	 * @param self_ptr
	 * @param key
	 * @param value
	 */
	protected static final native void nativeSetHeader(final long self_ptr, final String key, final String value);
	/**
	 * zyre_set_verbose
	 * @param self_ptr
	 */
	protected static final native void nativeSetVerbose(final long self_ptr);
	/**
	 * get the incoming header value from peer
	 * uuid STRINGを渡す
	 * @param self_ptr
	 * @param peerUUID
	 * @param key
	 * @return
	 */
	protected static final native String nativeGetHeader(final long self_ptr, final String peerUUID, final String key);

//********************************************************************************
//********************************************************************************
	/**
	 * native側の初期化処理
	 */
	protected static final native void nativeStaticZyreInit();
}
