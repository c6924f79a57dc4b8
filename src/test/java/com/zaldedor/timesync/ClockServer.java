package com.zaldedor.timesync;

import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A time-sync server for the tests, on the loopback address: answers each "sync" with its clock,
 * TimeSyncManager.currentTime() + offset, as an 8-byte little-endian double of seconds.
 */
final class ClockServer implements Closeable {
	final double offset;
	private final ServerSocket server;

	ClockServer(final double offset) throws IOException {
		this.offset = offset;
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		final Thread thread = new Thread(this::serve, "ClockServer");
		thread.setDaemon(true);
		thread.start();
	}

	int port() {
		return server.getLocalPort();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket s = server.accept()) {
				s.setTcpNoDelay(true);
				final DataInputStream in = new DataInputStream(s.getInputStream());
				final OutputStream out = s.getOutputStream();
				final byte[] request = new byte[4];
				final ByteBuffer reply = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
				for (;;) {
					in.readFully(request);
					reply.clear();
					reply.putDouble(TimeSyncManager.currentTime() + offset);
					out.write(reply.array());
				}
			} catch (final IOException e) {
				// the client went away, or the server is closed
			}
		}
	}

	@Override
	public void close() throws IOException {
		server.close();
	}
}
