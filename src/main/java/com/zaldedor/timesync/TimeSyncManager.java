/*
 * Tracks time sync servers announced over Zyre and keeps one Follower pointed at the least-loaded
 * one. onServerMessage() with command "default-time_sync-v1" parses a rate and a port and adds or
 * replaces a ServerInfo keyed by the sender ID. onPeerExit() and onPeerLeave() remove that entry.
 * Each change re-sorts the list by rate, points the Follower at the first entry and starts it, or
 * stops it when the list is empty. Offset changes from the Follower go out as a local Intent, and
 * stop() ends all of this for good.
 */
package com.zaldedor.timesync;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import lib.common.utils.Clock;

import com.zaldedor.zmq.CzMsg;
import com.zaldedor.zmq.Zyre;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 時刻同期を行うためのクラス
 * 
 * 同期対象発見⇒同期対象登録⇒同期対象選択⇒同期処理⇒同期対象リストから削除⇒同期対象発見(戻る)
 */
public class TimeSyncManager {
	private static final String TAG = "TimeSyncManager";

	/**
	 * Kept sorted ascending by rate by selectCurrentServer(), and touched only by code that holds
	 * this manager's monitor.
	 */
	private final List<ServerInfo> servers = new ArrayList<>();


//--------------------------------------------------------------------------------
// メッセージ送受信周りの処理
	/** 同期開始問い合わせサーバー */
	private ServerInfo current;
	/** 時刻同期クライアント　時刻同期時はこれを使う */
	private final Follower follower = new Follower(10000
                    /* 10秒 */, new Follower.FollowerLister() {
		// Runs on the Follower's sync thread each time its offset changes.
		@Override
		public void broadcastOffset(final double offset, final double jitter) {
			TimeSyncManager.this.broadcastOffset(offset, jitter);
		}
	});

//================================================================================
	private final Intent updateIntent = new Intent("app_action_update_time_sync");
	/**
	 * Set to null by stop(), after which broadcastOffset() sends nothing.
	 */
	private LocalBroadcastManager broadcaster;
	private volatile boolean shutdown;

	public TimeSyncManager(final Context context) {
		broadcaster = LocalBroadcastManager.getInstance(context);
	}

	/**
	 * Keeps only the host part of a peer endpoint URI; Uri.getHost() returns null when the string
	 * has none.
	 */
	private static String parseHost(final String url) {
		return Uri.parse(url).getHost();
	}

	/**
	 * One Intent is reused, and its offset and jitter extras in seconds are overwritten before
	 * each send. Holding the manager's monitor keeps stop() from clearing broadcaster in the
	 * middle of a send.
	 */
	private void broadcastOffset(final double offset, final double jitter) {
        synchronized (this) {
			if (!shutdown && (broadcaster != null)) {
				updateIntent.putExtra("app_extra_update_time_sync_offset_secs", offset);
				updateIntent.putExtra("app_extra_update_time_sync_jitter_secs", jitter);
				broadcaster.sendBroadcast(updateIntent);
			}
        }
    }

//--------------------------------------------------------------------------------
// 時刻同期クライアント関係

	private synchronized void updateServer(final Zyre n, final String name, final String group, final float rate, final int port) {
		// An entry whose rate or port changed is removed and rebuilt, so selectCurrentServer()
		// sees a new object. A repeat of an unchanged announcement changes nothing.
		ServerInfo server = findServer(name);
		if (server != null) {
			if ((server.rate != rate) || (server.port != port)) {
				removeServer(name);
				server = null;
			}
		}
		if (server == null) {
			// Asks Zyre for the peer endpoint of this sender and keeps only its host as the
			// address.
			final String ip = n.endpoint(name);
			addServer(name, new ServerInfo(name, group, rate, parseHost(ip), port));
		}
	}

	private synchronized void addServer(final String key, final ServerInfo server) {
		servers.add(server);
		selectCurrentServer();
	}

	/**
	 * 名前が一致するサーバーの位置を返す。見つからなければ-1
	 */
	private int indexOf(final String key) {
		// Linear search by name, called only while the manager's monitor is held.
		for (int i = 0; i < servers.size(); i++) {
			if (servers.get(i).name.equals(key)) {
				return i;
			}
		}
		return -1;
	}

	private synchronized ServerInfo findServer(final String key) {
		ServerInfo result = null;
		final int ix = indexOf(key);
		if (ix >= 0) {
			result = servers.get(ix);
		}
		return result;
	}

	/**
	 * Clock.nanoTime() scaled by 1e-9; the Follower adds its offset to this value for every
	 * timestamp it takes.
	 */
	public static final double currentTime() {
		return Clock.nanoTime() / 1000000000.0;
	}

	/**
	 * Re-selects the current server after every call, even when key matched no entry.
	 */
	private synchronized ServerInfo removeServer(final String key) {
		ServerInfo result = null;
		final int ix = indexOf(key);
		if (ix >= 0) {
			result = servers.get(ix);
			servers.remove(ix);
		}
		selectCurrentServer();
		return result;
	}

	/**
	 * 現在負荷の低い時刻問い合わせ先を選択
	 */
	private void selectCurrentServer() {
		// After stop() the list may still change, but the Follower is never restarted.
		if (shutdown) {
			return;
		}
		if (servers.isEmpty()) {
			// stop(true) waits up to 1 s for the sync thread to finish.
			follower.stop(true);
			current = null;
		} else {
			// 現在負荷が低い順にソート
			Collections.sort(servers, ServerInfo.ORDER_BY_RATE);
			// Compared by identity, so a rebuilt entry for the same server also calls setServer(),
			// which ignores an unchanged host and port.
			if (current != servers.get(0)) {
				current = servers.get(0);
				if (current != null) {
					follower.setServer(current.address, current.port);
				}
				if (!follower.isRunning()) {
					follower.start();
				}
			}
		}
	}

//--------------------------------------------------------------------------------

	private boolean registerServer(final Zyre n,
		final String sender, final String name, final String group, final CzMsg msg) {

		// Pops the rate string and then the port string from msg. A parse error is logged and the
		// announcement ignored; the method always returns false.
		try {
			final float rate = Float.parseFloat(msg.popString());	// 同期サーバーの現在負荷
			final int port = Integer.parseInt(msg.popString());		// 同期サーバーのポート番号
			updateServer(n, name, group, rate, port);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
		return false;
	}


	public double getOffset() {
		// Returns 0.0 after stop(), whatever offset the Follower last reached.
		return shutdown ? 0.0 : follower.getOffset();
	}

	/**
	 * ノードがグループから出て行こうとする時に呼ばれる
	 * @param sender ZyreのID
	 * @return 常にfalse
	 */
	public boolean onPeerLeave(final Zyre zyre, final String sender, final String name, final CzMsg msg) {
		// Removes the sender whatever its role, since the list is keyed by sender ID.
		removeServer(sender);
		return false;
	}

	/**
	 * その他のメッセージを受信
	 * @return 常にfalse
	 */
	public boolean onOtherMessage(final Zyre zyre, final String cmd, final String sender, final String name, final CzMsg msg) {
		return false;
	}

	/**
	 * One-way: sets shutdown, drops the broadcaster and stops the Follower without waiting for its
	 * thread.
	 */
	public synchronized void stop() {
		if (!shutdown) {
			shutdown = true;
			broadcaster = null;
			follower.stopIfRunning();
		}
	}

	/**
	 * 時刻同期サーバーが抜けた時に時刻問い合わせ先リストから削除する
	 * @param cmd default-time_sync-v1
	 * @param sender ZyreのID
	 * @return 常にfalse
	 */
	public boolean onPeerExit(final Zyre zyre, final String cmd,
		final String sender, final String name, final CzMsg msg) {
		if ("default-time_sync-v1".equals(cmd)) {
			removeServer(sender);
		}
		return false;
	}

	/**
	 * 時刻同期サーバーからのメッセージを受信して時刻問い合わせ先に登録する
	 * @param cmd default-time_sync-v1
	 * @param sender ZyreのID
	 * @return 常にfalse
	 */
	public boolean onServerMessage(final Zyre zyre, final String cmd,
		final String sender, final String name, final CzMsg msg) {

		if ("default-time_sync-v1".equals(cmd)) {
			// registerServer takes (n, sender, name, group, msg), so here cmd fills sender, sender
			// fills name and name fills group. Servers are therefore keyed by the Zyre sender ID,
			// which matches the removeServer(sender) calls.
			return registerServer(zyre, cmd, sender, name, msg);
		}
		return false;
	}

	/**
	 * Shuts the manager and its Follower down if it is collected before stop() was called.
	 */
	@Override
	protected void finalize() throws Throwable {
		try {
			stop();
		} finally {
			super.finalize();
		}
	}
}
