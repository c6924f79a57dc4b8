/*
 * Keeps a clock offset against a remote time server, polled over TCP from a background thread.
 * start() runs SyncTask, whose refresh() connects to the host and port from setServer(), sends
 * "sync" up to 60 times and records each 8-byte little-endian double reply as a TimeRec. The
 * fastest 69% of samples by round trip give an offset estimate and a jitter value. run() then
 * jumps the offset, slews it in 0.5 ms steps, or leaves it alone, and reports each change to the
 * FollowerLister. getCorrectedTime() adds the offset to TimeSyncManager.currentTime(), and stop()
 * ends the loop by clearing running and closing the socket.
 */
package com.zaldedor.timesync;

import android.text.TextUtils;
import android.util.Log;

import lib.common.utils.Muxer;

import com.zaldedor.pupilmobile.PupilMobileConst;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * host, port, thread and SyncTask.socket are read and written under lock. offset, synced and
 * running are volatile so other threads see the sync thread's writes.
 */
class Follower {

    private static final String TAG = "Follower";

 // 時刻同期クライアント
    private final int intervalMs;

    /**
     * Called on the sync thread whenever the offset changes; anything it throws is logged and does
     * not stop syncing.
     */
    private final FollowerLister lister;
    /**
     * Guards host, port, thread and the task's socket. It is a different monitor from the Follower
     * and SyncTask instances that getOffset(), run() and the offset updates synchronize on.
     */
    private final Object lock = new Object();
    /**
     * Starts at 0.0 and is changed only by applyCorrection() and shiftOffset() on the sync thread.
     */
    private volatile double offset;	// 実時刻 + offset = サーバー'(master)側時刻
    /**
     * True after a round whose estimate needed no correction or was fully applied. False while
     * slew steps remain or after a failed round; toString() reads it.
     */
    private volatile boolean synced;

    /**
     * Hands out TimeRec objects through obtain(), which can return null, and takes them back
     * through recycle() at the end of each refresh(); createObject() is how new records are made.
     */
    private final Muxer<TimeRec> recPool = new Muxer<TimeRec>(60, 60) {
        @Override
        protected TimeRec createObject(Object ... args) {
            return new TimeRec();
        }
    };
    /**
     * Set by setServer() and copied under lock at the start of each refresh(), so a change takes
     * effect from the next round.
     */
    private String host;
    private int port;
    /**
     * The only thread allowed to run the sync loop. stop() sets it to null, so a loop started
     * earlier exits at its next isCurrentThread() check even if start() has launched a new thread.
     */
    private Thread thread;
    private volatile boolean running;
    /**
     * One task instance is reused by every thread start() creates, so its buffer, samples,
     * lastOffset and notInSync carry over between runs.
     */
    private final SyncTask syncTask = new SyncTask();

    /**
     * Synchronized on the Follower, a different monitor from the SyncTask one that run() and the
     * offset updates hold.
     */
    public synchronized double getOffset() {
        return offset;
    }

// 時刻同期実行
    private final class SyncTask implements Runnable {
        /**
         * Receives one 8-byte reply. byteBuffer wraps this same array, so bytes read into buffer
         * are decoded by getDouble() without copying.
         */
        private final byte[] buffer = new byte[16];
        private final ByteBuffer byteBuffer = ByteBuffer.wrap(buffer).order(ByteOrder.LITTLE_ENDIAN);
        /**
         * Filled during one refresh() and recycled and cleared in its finally block, so it is
         * empty at the start of each round.
         */
        final List<TimeRec> samples = new ArrayList<>(60);
        /**
         * Last offset passed to the listener. It starts at 0.0, so nothing is sent until the
         * offset first moves away from zero.
         */
        private double lastOffset;
        private boolean notInSync;
        /**
         * Mean absolute deviation of the averaged sample offsets in seconds, set by refresh().
         * run() uses it as the dead band below which no correction is made.
         */
        private double jitter;
        /**
         * The open connection while refresh() is talking to the server. It is published under lock
         * so closeSocket() on another thread can shut it.
         */
        private Socket socket;
        /**
         * Mean offset of the fastest samples in seconds; a positive value means corrected local
         * time is ahead of the server by this measure.
         */
        private double offsetEstimate;

        /**
         * Loops until len bytes are in buf or the stream ends. It returns the count read, which is
         * below len only at end of stream; a read timeout set by setSoTimeout throws instead.
         */
        private int readFully(final InputStream in, final byte[] buf, final int len) throws IOException {
            int total = 0;
            while (total < len) {
                final int n = in.read(buf, total, len - total);
                if (n < 0) {
                    break;
                }
                total += n;
            }
            return total;
        }

        /**
         * Compares under lock with the thread recorded by start(), so a stop() or restart on
         * another thread is seen at once.
         */
        private boolean isCurrentThread() {
            synchronized (lock) {
                return thread == Thread.currentThread();
            }
        }

        /**
         * Sleeps only while running. stop() interrupts the thread, which ends the sleep early; the
         * interrupt is swallowed, and run() then sees running false at its next check.
         */
        private void pause(final long ms) {
            if (running) {
                try {
                    Thread.sleep(ms);
                } catch (final InterruptedException e) {
                    // ignore
                }
            }
        }

        /**
         * オフセットを一度に補正する
         */
        private synchronized boolean applyCorrection(final double offset) {
            // Jumps by the whole estimate: an estimate of 0.05 s moves the offset 0.05 back, so
            // corrected time drops by 50 ms.
            Follower.this.offset -= offset;	// = Follower.this.offset + (-offset)
            return true;
        }

        /**
         * Reads the offset through getOffset() and sends it with the current jitter only if it
         * differs from the last value sent. Listener exceptions are logged so a failing listener
         * cannot end the sync loop.
         */
        private synchronized void notifyListener() {
            final double newOffset = getOffset();
            if (lastOffset != newOffset) {
                lastOffset = newOffset;
                try {
                    lister.broadcastOffset(newOffset, syncTask.jitter);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }

        /**
         * サーバー側時刻とクライアント側時刻のズレが無くなるように(誤差が縮まるように)クライアント値のオフセットを少しずつ補正する
         */
        private synchronized void shiftOffset(final double correction) {
            // Moves the offset by one slew step; run() clamps each step to ±0.5 ms before calling
            // it.
            Follower.this.offset -= correction;	// = Follower.this.offset -correction
        }

        /**
         * Does one measurement round and returns true only when it produced a new offsetEstimate
         * and jitter while still running. It returns false without connecting when stopped or when
         * host is empty or port is zero. Connection and I/O errors are logged and also give false.
         */
        private boolean refresh() {
            String _host;
            int _port;
            synchronized (lock) {
                if (!running || (TextUtils.isEmpty(host) || (port == 0))) {
                    Log.w(TAG, String.format(Locale.US, "refresh:wrong host(%s) or port(%d)", host, port));
                    return false;
                }
                // ローカル変数に退避
                _host = host;
                _port = port;
            }
            try {
                boolean result = false;
                final Socket _socket = new Socket();
                // Each reply must arrive within 1000 ms or the read throws, which abandons the
                // whole round through the IOException handler below. Connecting may take up to
                // 3000 ms.
                _socket.setSoTimeout(1000);
                // Sends each short request at once instead of holding it for coalescing, which
                // would add delay to the measured round trips.
                _socket.setTcpNoDelay(true);
                _socket.setSoLinger(true, 100);
                _socket.connect(new InetSocketAddress(_host, _port), 3000);
                // Requests are the text "sync" encoded with PupilMobileConst.UTF8_CHARSET, flushed
                // one at a time. Replies are read as raw bytes.
                final OutputStreamWriter out = new OutputStreamWriter(new BufferedOutputStream(_socket.getOutputStream()), PupilMobileConst.UTF8_CHARSET);
                final InputStream in = new BufferedInputStream(_socket.getInputStream());
                // Published only after the streams exist, so closeSocket() can reach a connection
                // that is already fully set up.
                synchronized (lock) {
                    socket = _socket;
                }
                try {
                    CONNECT_LOOP:
                    for (int i = 0; running && (i < 60); i++) {
                        //この時刻[秒]
                        final double t0 = getCorrectedTime();
                        out.write("sync");
                        out.flush();
                        // End of stream before 8 bytes drops this sample, and the loop moves on
                        // to the next request.
                        if (readFully(in, buffer, 8) == 8) {	// doubleなら8バイト分
                            // Both stamps come from getCorrectedTime(), so each sample measures
                            // the error left after the current offset, and subtracting the
                            // estimate adds to the corrections already made.
                            final double t1 = getCorrectedTime();
                            try {
                                ((Buffer) byteBuffer).clear();
                                // clear() resets the position to 0 so getDouble() reads the 8
                                // bytes just filled, little-endian, as server time in seconds.
                                final double stime = byteBuffer.getDouble();
                                // When obtain() returns null, this sample is dropped and the loop
                                // goes on.
                                final TimeRec rec = recPool.obtain();
                                if (rec != null) {
                                    final TimeRec t = rec.set(t0, stime, t1);
                                    samples.add(t);
                                }
                            } catch (final Exception e) {
                                Log.w(TAG, e);
                                // A decode or pool failure ends the request loop but keeps the
                                // samples already gathered for the statistics below.
                                break CONNECT_LOOP;

                            }
                        }
                    }
                    if (running) {
                        // 往復遅延時間の短い順にソート
                        Collections.sort(samples, TIME_ORDER);
                        final int n = samples.size();
                        // 往復遅延時間の短い方からn*0.69個までを平均
                        final int number = (int)(n * 0.69);
                        if (number > 30) {
                            double mean = 0.0;
                            // 平均値を見つける
                            for (int i = 0; running && (i < number); i++) {    // 時刻[秒]
                                mean += samples.get(i).getOffset();
                            }
                            mean /= number;
                            double variance = 0.0;
                            // 分散を求める
                            for (int i = 0; running && (i < number); i++) {
                                // Sums absolute deviations, not squares, so jitter is the mean
                                // absolute deviation in seconds.
                                variance += Math.abs(mean - samples.get(i).getOffset());
                            }
                            variance /= number;
                            jitter = variance;
                            offsetEstimate = mean;
                            // result follows running, so a stop during the loops above, which may
                            // leave mean only partly summed, counts as a failed round.
                            result = running;
                        }
                    }
                } finally {
                    // make sure reuse TimeRec instances
                    recPool.recycle(samples);
                    // Must follow the recycle call, because the next round would otherwise recycle
                    // the same records again.
                    samples.clear();
                    synchronized (lock) {
                        // Cleared before closing, so closeSocket() run from stop() afterwards
                        // finds nothing to shut.
                        socket = null;
                    }
                    if (!_socket.isClosed()) {
                        try {
                            _socket.close();
                        } catch (final Exception e) {
                            // ignore
                        }
                    }
                }
                return result;
            } catch (final IOException e) {
                Log.w(TAG, e);
            }
            return false;
        }

        /**
         * Called by stop() from another thread. It is not synchronized on the task, so it still
         * runs while run() holds the task's monitor. Taking the socket under lock and shutting it
         * ends a read blocked in refresh().
         */
        public void closeSocket() {
            final Socket _socket;
            synchronized (lock) {
                _socket = socket;
                socket = null;
            }
            if (_socket != null) {
                try {
                    _socket.shutdownInput();
                } catch (final IOException e) {
                    // ignore
                }
                try {
                    _socket.shutdownOutput();
                } catch (final IOException e) {
                    // ignore
                }
                if (!_socket.isClosed()) {
                    try {
                        _socket.close();
                    } catch (final IOException e) {
                        // ignore
                    }
                }
            }
        }

        /**
         * Loops while running and while this is still the thread start() recorded. Each pass calls
         * refresh(); on success it corrects the offset if needed and waits intervalMs, otherwise
         * it waits 1 s. A random 0 to 999 ms wait follows either way.
         */
        @Override
        public synchronized void run() {
            final Random rand = new Random();
            rand.setSeed(System.currentTimeMillis());
            // run() reads jitter only after a successful refresh() has overwritten this start
            // value.
            jitter = 1e6;
            for (; running && isCurrentThread(); ) {
                boolean result = false;
                if (running) {
                    result = refresh();
                }
                if (result) {
                    final double accept = jitter;
                    double o = offsetEstimate;  // offset

                    // オフセットがジッタ以下なら補正しない
                    if (Math.abs(o) > Math.max(accept, 1e-4)) {    // = 100マイクロ秒
                        // Estimates above 10 ms are applied in one jump; smaller ones are slewed
                        // in the branch below.
                        if (Math.abs(o) > 10e-3) {    // 10ミリ秒以上ずれていればこの時刻を使う
                            if (applyCorrection(o)) {
                                synced = true;
                                notInSync = false;
                                notifyListener();
                            } else {
                                synced = true;
                                notInSync = true;
                                pause(1000);
                                continue;
                            }
                        } else {
                            // オフセットをリニアに補正する
                            loop:
                            for (int i = 0; running && (i < 20); i++) {
                                // For example, o = 0.0012 gives steps 0.0005, 0.0005, then the
                                // remainder. Once |o| is at most 0.0005 the step equals o, so o
                                // becomes exactly 0.0 and the loop ends. Twenty steps of 0.5 ms
                                // span the 10 ms limit of this branch.
                                final double step = Math.max(-5e-4, Math.min(5e-4, o)); // 1回に500マイクロ秒以上動かさない
                                shiftOffset(step);
                                o -= step;
                                // While steps remain, synced is false and notInSync true. Each
                                // step is reported to the listener and followed by a 100 ms pause.
                                synced = o == 0.0;
                                notInSync = !synced;
                                notifyListener();
                                if ((Math.abs(o) > 0.0)) {
                                    pause(100);
                                } else {
                                    break loop;
                                }
                            }
                        }
                    } else {
                        synced = true;
                        notInSync = false;
                    }
                    // TimeSyncManager passes 10000, so a successful round is followed by about 10
                    // s before the next one.
                    pause(intervalMs);
                } else {
                    synced = false;
                    // A failed round, for example no server set yet or a timeout, marks the
                    // follower unsynced and retries after 1 s.
                    pause(1000);
                }
                // ランダムな待ち時間を追加
                pause(rand.nextInt(1000));
            }
        }
    }

//--------------------------------------------------------------------------------
    /** 時刻問い合せレスポンスの記録用 */
    private static final class TimeRec {
        /**
         * Corrected local time in seconds when the request was sent. recvTime is when the reply
         * arrived, and remoteTime is the server time decoded from the reply.
         */
        private double sendTime;
        private double recvTime;
        private double remoteTime;

        double getRoundTrip() {
            return recvTime - sendTime;	// 往復遅延時間[秒]
        }

        TimeRec set(final double sendTime, final double remoteTime, final double recvTime) {
            this.sendTime = sendTime;
            this.remoteTime = remoteTime;
            this.recvTime = recvTime;
            return this;
        }

        /**
         * For example, send 10.000, recv 10.004 and remote 9.950 give delay 0.002 and a result of
         * 10.000 − 9.952 = 0.048. This positive value is what run() subtracts from the offset.
         */
        double getOffset() {
            final double delay = (recvTime - sendTime) / 2.0;	// 片道遅延[秒]
            return sendTime - (remoteTime + delay);
        }

        @Override
        public String toString() {
            return String.format(Locale.US, "TimeRec(%f/%f/%f,d=%f)", sendTime, remoteTime, recvTime, getRoundTrip());
        }
    }

    /** 往復遅延時間でソートするためのComparator */
    private static final Comparator<TimeRec> TIME_ORDER = new Comparator<TimeRec>() {
        // Sorts by round trip from shortest to longest, so refresh() averages the fastest
        // exchanges first.
        @Override
        public int compare(final TimeRec t1, final TimeRec t2) {
            return Double.compare(t1.getRoundTrip(), t2.getRoundTrip());
        }
    };

    /**
     * Implemented by TimeSyncManager to rebroadcast each new offset and jitter, both in seconds.
     */
    interface FollowerLister {
        public void broadcastOffset(double offset, double jitter);
    }

    /**
     * Only intervalMs and lister are stored; the offset field keeps its default of 0.0.
     */
    Follower(final int intervalMs, final double offset, final double offsetEstimate, final double jitter,
    		final FollowerLister lister) {
        this.intervalMs = intervalMs;
        this.lister = lister;
    }

    Follower(final int intervalMs, final FollowerLister lister) {
        this(intervalMs, TimeSyncManager.currentTime(), 0.0, 0.0, lister);
    }

    /**
     * The time base used for every sample, so measurements and corrections share the same offset.
     */
    public synchronized double getCorrectedTime() {
        return TimeSyncManager.currentTime() + offset;
    }

    /**
     * Ignores a null or empty host and replaces host and port only when either differs. A round
     * already running keeps the values it copied, and the next refresh() picks up the change.
     */
    void setServer(final String host, final int port) {
        if (!TextUtils.isEmpty(host)) {
            synchronized (lock) {
                if (!host.equals(this.host) || (port != this.port)) {
                    this.host = host;
                    this.port = port;
                }
            }
        }
    }

//--------------------------------------------------------------------------------
// 時刻同期クライアント

    boolean stop(final boolean locket) {
        // Clears thread and running together under lock so the loop's two checks both fail, then
        // closes the socket to end any blocked read. If locket is true and the loop was running,
        // it waits up to 1 s before interrupting the thread to cut a sleep short. Returns whether
        // it was running.
        final Thread _thread;
        final boolean result;
        synchronized (lock) {
            _thread = thread;
            thread = null;
            result = running;
            running = false;
        }
        syncTask.closeSocket();
        if (_thread != null) {
            if (result && locket) {
                try {
                    _thread.join(1000);
                } catch (final InterruptedException e) {
                    // ignore
                }
            }
            try {
                _thread.interrupt();
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
        return result;
    }

    boolean isRunning() {
        return running;
    }

    /**
     * Stops without waiting for the sync thread to end.
     */
    void stopIfRunning() {
        if (isRunning()) {
            stop(false);
        }
    }

    /**
     * Does nothing if already running. Otherwise it starts a new thread named TAG on the shared
     * syncTask; after stop() this makes a fresh thread.
     */
    void start() {
        synchronized (lock) {
            if (!running) {
                running = true;
                thread = new Thread(syncTask, TAG);
                thread.start();
            }
        }
    }

    /**
     * Stops the sync thread if the object is collected while it is still running.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            stopIfRunning();
        } finally {
            super.finalize();
        }
    }

    /**
     * Shows three states: "Connecting" while synced is false, which also covers a slew in
     * progress; "Not in sync" when notInSync is set; otherwise the jitter in milliseconds.
     */
    @Override
    public String toString() {
        if (synced) {
            if (syncTask.notInSync) {
                return String.format(Locale.US, "Follower(Not in sync with %s)", host);
            } else {
                return String.format(Locale.US, "Follower(Synced with %s, jitter=%2f[ms])",
                        host, (syncTask.jitter / 1e-3));
            }
        } else {
            return String.format(Locale.US, "Follower(Connecting to %s)", host);
        }
    }
}
