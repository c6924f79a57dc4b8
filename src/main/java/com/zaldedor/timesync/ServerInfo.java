/*
 * Holds one time sync server's name, group, reported load rate, host address and port in final
 * fields. ORDER_BY_RATE sorts ascending by rate, which TimeSyncManager uses to pick the
 * least-loaded server.
 */
package com.zaldedor.timesync;

import java.util.Comparator;
import java.util.Locale;

public class ServerInfo implements Comparable<String> {
	static final Comparator<ServerInfo> ORDER_BY_RATE = new Comparator<ServerInfo>() {
		@Override
		public int compare(final ServerInfo o1, final ServerInfo o2) {
			return Float.compare(o1.rate, o2.rate);
		}
	};
	final String name;
	final String group;
	/** 報告してきた時刻同期サーバーの現在負荷 */
	final float rate;
	/** 時刻同期サーバーのホスト名 */
	final String address;
	/** 時刻同期サーバーのポート番号 */
	final int port;

	ServerInfo(final String name, final String group, final float rate, final String address, final int port) {
		this.name = name;
		this.group = group;
		this.rate = rate;
		this.address = address;
		this.port = port;
	}

	@Override
	public int compareTo(final String another) {
		// Compares only hash codes of name and the given string, so equal strings give 0.
		return name.hashCode() - another.hashCode();
	}

	@Override
	public String toString() {
		return String.format(Locale.US, "ServerInfo(%s/%s,r=%f,a=%s,p=%d)", name, group, rate, address, port);
	}

}
