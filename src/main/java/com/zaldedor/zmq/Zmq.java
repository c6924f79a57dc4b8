/*
 * Declares the JNI surface shared by the ZeroMQ wrappers: it loads the native libraries when the
 * class initializes, binds native calls that pass raw handles as longs, and names the library's
 * numeric constants. Subclasses such as ZmqContext and ZmqAtomic store the handle a create call
 * returns in mNativePtr, treat 0 as failure, and hand it back to the matching destroy call from
 * release. The nested enums pair each option, flag or type code with a printable name through
 * JsonUtils.NamedValue; several codes appear under more than one name, so turning a number back
 * into a constant is ambiguous.
 */
package com.zaldedor.zmq;

import lib.common.utils.JsonUtils;

import java.nio.ByteBuffer;

/**
 * Interface with native ZMQ library
 */
public abstract class Zmq extends NativeZmqObject {
    private static final String TAG = Zmq.class.getSimpleName();
    private static final boolean DEBUG = false;

    private static boolean isInitNative = false;

    static {
        // Libraries are loaded in dependency order, ending with zmq-jni. A native method can only
        // be called once the library holding it is loaded, otherwise it throws
        // UnsatisfiedLinkError, so nativeStaticZmqInit must come after every load.
        if (!isInitNative) {
            System.loadLibrary("c++_shared");
            System.loadLibrary("common");
            System.loadLibrary("sodium");
            System.loadLibrary("zmq");
            System.loadLibrary("zmq-jni");
            nativeStaticZmqInit();
            isInitNative = true;
        }
    }

    /**
     * The range is inclusive at both ends, giving 65535 - 49152 + 1 = 16384 ports.
     */
    protected static final int DYNFROM = 0xc000;           // 49152 : Start of dynamic ports
    protected static final int DYNTO = 0xffff;             // 65535: End of dynamic ports

    public static final String CONTROL_ADDR_BASE = "tcp://*";
    public static final String CONTROL_ADDR_ALL = CONTROL_ADDR_BASE + ":*";

    /**
     * Default number of IO threads: {@value}
     */
    public static final int ZMQ_IO_THREADS_DFLT = 1;

    /**
     * Default max sockets: {@value}
     */
    public static final int ZMQ_MAX_SOCKETS_DFLT = 1023;

    /**
     * Default scheduling priority for zmq internal threads: {@value}
     */
    public static final int ZMQ_THREAD_PRIORITY_DFLT = -1;

    /**
     * Default scheduling policy for zmq internal threads: {@value}
     */
    public static final int ZMQ_THREAD_SCHED_POLICY_DFLT = -1;

    /**
     * Each event is a distinct single bit from 1 to 1024, so events combine with bitwise OR:
     * CONNECTED | DISCONNECTED = 1 | 512 = 513, and a mask is tested with (mask & flag) != 0.
     */
    public static final int ZMQ_EVENT_CONNECTED = 0x0001;         // 1
    public static final int ZMQ_EVENT_CONNECT_DELAYED = 0x0002;   // 2
    public static final int ZMQ_EVENT_CONNECT_RETRIED = 0x0004;   // 4
    public static final int ZMQ_EVENT_LISTENING = 0x0008;         // 8
    public static final int ZMQ_EVENT_BIND_FAILED = 0x0010;       // 16
    public static final int ZMQ_EVENT_ACCEPTED = 0x0020;          // 32
    public static final int ZMQ_EVENT_ACCEPT_FAILED = 0x0040;     // 64
    public static final int ZMQ_EVENT_CLOSED = 0x0080;            // 128
    public static final int ZMQ_EVENT_CLOSE_FAILED = 0x0100;      // 256
    public static final int ZMQ_EVENT_DISCONNECTED = 0x0200;      // 512
    public static final int ZMQ_EVENT_MONITOR_STOPPED = 0x0400;   // 1024
    /**
     * All sixteen low bits are set, which covers every single-bit event above, since none exceeds
     * 1024.
     */
    public static final int ZMQ_EVENT_ALL = 0xFFFF;               // 65535

    /**
     * The public static entry point to nativeLastSignal; no instance or handle is needed.
     */
    public static int lastSignal() {
        return nativeLastSignal();
    }

    protected static final native void nativeStaticZmqInit();

    protected static final native int nativeLastSignal();

    /**
     * These take the handle that nativeAtomicCreate returns, as stored by ZmqAtomic.
     */
    protected static final native int nativeAtomicGet(long ref);

    protected static final native int nativeAtomicInc(long ref);

    protected static final native int nativeAtomicDec(long ref);

    protected static final native void nativeAtomicSet(long ref, int val);

    /**
     * Creating a poller needs an instance, while register and unregister are static and take the
     * poller handle and the socket handle explicitly.
     */
    protected final native long nativePollerCreate(int size);

    protected static final native int nativePollerRegister(long poller, long socket, int pollin);

    protected static final native int nativePollerUnRegister(long poller, long socket);

    protected final native int nativePollerStart(long poller, long millis);

    protected final native int nativePollerStop(long poller);

    /**
     * The context handle created here is non-zero on success; ZmqContext throws IOException on 0
     * and frees the handle with nativeCtxDestroy in release.
     */
    protected final native long nativeCtxCreate();

    protected final native void nativeCtxDestroy(long ref);

    protected final native long nativeAtomicCreate();

    protected final native void nativeAtomicDestroy(long ref);

    protected final native void nativePollerDestroy(long ref);

    /**
     * Being static, the option getters and setters take the context handle and an integer option
     * code directly; the codes match those in ContextOpt.
     */
    protected static final native int nativeCtxGetOpt(long ref, int option);

    protected static final native int nativeCtxSetOpt(long ref, int option, int value);

    /**
     * The message create calls return a handle, and every other message call in this group takes
     * that handle as its first argument.
     */
    protected final native long nativeMsgCreate();

    protected final native long nativeMsgCreateSize(int size);

    protected final native long nativeMsgCreateData(ByteBuffer data, int size, int pairRef);

    protected static final native long nativeMsgGetSize(long ref);

    protected final native void nativeMsgClose(long refMsg);

    protected static final native boolean nativeMsgHasMore(long refMsg);

    protected static final native int nativeMsgGet(long refMsg, ByteBuffer data, int size);

    protected static final native int nativeMsgGetProperty(long msgRef, int property);

    protected static final native String nativeMsgGetProperties(long msgPtr, String property);

    protected static final native int nativeMsgSetProperty(long msgRef, int property, int option);

    /**
     * Both calls take two message handles, so both messages must still be open when the call is
     * made.
     */
    protected static final native int nativeMsgAssign(long msgRef, long refTo);

    protected static final native int nativeMsgMove(long refFrom, long refTo);

    @DraftAPI
    protected static final native int nativeMsgSetRoutingId(long msgRef, int routingId);

    @DraftAPI
    protected static final native int nativeMsgGetRoutingId(long msgRef);

    @DraftAPI
    protected static final native int nativeMsgSetGroup(long msgRef, String group);

    @DraftAPI
    protected static final native String nativeMsgGetGroup(long msgRef);

    /**
     * Socket monitor event flags
     */
    public enum EventFlag implements JsonUtils.NamedValue {
        /**
         * Each value equals the ZMQ_EVENT_ int of the same name above; the two sets must be
         * changed together or they disagree.
         */
        ZMQ_EVENT_CONNECTED(1, "ZMQ_EVENT_CONNECTED"),
        ZMQ_EVENT_CONNECT_DELAYED(2, "ZMQ_EVENT_CONNECT_DELAYED"),
        ZMQ_EVENT_CONNECT_RETRIED(4, "ZMQ_EVENT_CONNECT_RETRIED"),
        ZMQ_EVENT_LISTENING(8, "ZMQ_EVENT_LISTENING"),
        ZMQ_EVENT_BIND_FAILED(16, "ZMQ_EVENT_BIND_FAILED"),
        ZMQ_EVENT_ACCEPTED(32, "ZMQ_EVENT_ACCEPTED"),
        ZMQ_EVENT_ACCEPT_FAILED(64, "ZMQ_EVENT_ACCEPT_FAILED"),
        ZMQ_EVENT_CLOSED(128, "ZMQ_EVENT_CLOSED"),
        ZMQ_EVENT_CLOSE_FAILED(256, "ZMQ_EVENT_CLOSE_FAILED"),
        ZMQ_EVENT_DISCONNECTED(512, "ZMQ_EVENT_DISCONNECTED"),
        ZMQ_EVENT_MONITOR_STOPPED(1024, "ZMQ_EVENT_MONITOR_STOPPED"),
        ZMQ_EVENT_ALL(65535, "ZMQ_EVENT_ALL");

        private final int value;
        private final String name;

        EventFlag(int value, String name) {
            this.value = value;
            this.name = name;
        }

        /**
         * Returns the string passed to the constructor, which for every constant here spells out
         * the constant's own identifier.
         */
        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * Socket security interface
     */
    public enum Security implements JsonUtils.NamedValue {
        /**
         * Values run 0 to 3 in declaration order, so here ordinal() and getValue() coincide.
         */
        ZMQ_NULL(0, "ZMQ_NULL"),
        ZMQ_PLAIN(1, "ZMQ_PLAIN"),
        ZMQ_CURVE(2, "ZMQ_CURVE"),
        ZMQ_GSSAPI(3, "ZMQ_GSSAPI");

        private final int value;
        private final String name;

        Security(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    /**
     * Socket send / receive option
     */
    public enum TransmitOpt implements JsonUtils.NamedValue {
        /**
         * These are bit flags that can be combined: DONTWAIT | SNDMORE = 1 | 2 = 3.
         */
        ZMQ_END(0, "ZMQ_END"),
        ZMQ_DONTWAIT(1, "ZMQ_DONTWAIT"),
        /**
         * Shares value 1 with ZMQ_DONTWAIT, so a lookup by value that stops at the first match
         * returns ZMQ_DONTWAIT.
         */
        @Deprecated
        ZMQ_NOBLOCK(1, "ZMQ_NOBLOCK"),
        ZMQ_SNDMORE(2, "ZMQ_SNDMORE");

        private final int value;
        private final String name;

        TransmitOpt(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    public enum MsgOpt implements JsonUtils.NamedValue {
        /**
         * These are property codes, not flags: ZMQ_SHARED is 3, which equals ZMQ_MORE | ZMQ_SRCFD,
         * so values must not be OR-ed together.
         */
        ZMQ_END(0, "ZMQ_END"),
        ZMQ_MORE(1, "ZMQ_MORE"),
        @Deprecated
        ZMQ_SRCFD(2, "ZMQ_SRCFD"),
        ZMQ_SHARED(3, "ZMQ_SHARED");

        private final int value;
        private final String name;

        MsgOpt(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }


    public enum SocketOpt implements JsonUtils.NamedValue {
        /**
         * Codes are not contiguous; numbers such as 10, 20, 26, 29, 30, 67, 70, 82 and 83 have no
         * constant here, so a lookup by value must handle a miss.
         */
        ZMQ_AFFINITY(4, "ZMQ_AFFINITY"),
        ZMQ_IDENTITY(5, "ZMQ_IDENTITY"),
        ZMQ_SUBSCRIBE(6, "ZMQ_SUBSCRIBE"),
        ZMQ_UNSUBSCRIBE(7, "ZMQ_UNSUBSCRIBE"),
        ZMQ_RATE(8, "ZMQ_RATE"),
        ZMQ_RECOVERY_IVL(9, "ZMQ_RECOVERY_IVL"),
        ZMQ_SNDBUF(11, "ZMQ_SNDBUF"),
        ZMQ_RCVBUF(12, "ZMQ_RCVBUF"),
        ZMQ_RCVMORE(13, "ZMQ_RCVMORE"),
        ZMQ_FD(14, "ZMQ_FD"),
        ZMQ_EVENTS(15, "ZMQ_EVENTS"),
        ZMQ_TYPE(16, "ZMQ_TYPE"),
        ZMQ_LINGER(17, "ZMQ_LINGER"),
        ZMQ_RECONNECT_IVL(18, "ZMQ_RECONNECT_IVL"),
        ZMQ_BACKLOG(19, "ZMQ_BACKLOG"),
        ZMQ_RECONNECT_IVL_MAX(21, "ZMQ_RECONNECT_IVL_MAX"),
        ZMQ_MAXMSGSIZE(22, "ZMQ_MAXMSGSIZE"),
        ZMQ_SNDHWM(23, "ZMQ_SNDHWM"),
        ZMQ_RCVHWM(24, "ZMQ_RCVHWM"),
        ZMQ_MULTICAST_HOPS(25, "ZMQ_MULTICAST_HOPS"),
        ZMQ_RCVTIMEO(27, "ZMQ_RCVTIMEO"),
        ZMQ_SNDTIMEO(28, "ZMQ_SNDTIMEO"),
        @Deprecated
        ZMQ_IPV4ONLY(31, "ZMQ_IPV4ONLY"),
        ZMQ_LAST_ENDPOINT(32, "ZMQ_LAST_ENDPOINT"),
        ZMQ_ROUTER_MANDATORY(33, "ZMQ_ROUTER_MANDATORY"),
        /**
         * ZMQ_ROUTER_MANDATORY, ZMQ_FAIL_UNROUTABLE and ZMQ_ROUTER_BEHAVIOR all carry 33, so
         * reverse mapping by value yields whichever is matched first.
         */
        @Deprecated
        ZMQ_FAIL_UNROUTABLE(33, "ZMQ_FAIL_UNROUTABLE"),
        @Deprecated
        ZMQ_ROUTER_BEHAVIOR(33, "ZMQ_ROUTER_BEHAVIOR"),
        ZMQ_TCP_KEEPALIVE(34, "ZMQ_TCP_KEEPALIVE"),
        ZMQ_TCP_KEEPALIVE_CNT(35, "ZMQ_TCP_KEEPALIVE_CNT"),
        ZMQ_TCP_KEEPALIVE_IDLE(36, "ZMQ_TCP_KEEPALIVE_IDLE"),
        ZMQ_TCP_KEEPALIVE_INTVL(37, "ZMQ_TCP_KEEPALIVE_INTVL"),
        @Deprecated
        ZMQ_TCP_ACCEPT_FILTER(38, "ZMQ_TCP_ACCEPT_FILTER"),
        ZMQ_IMMEDIATE(39, "ZMQ_IMMEDIATE"),
        /**
         * Shares 39 with ZMQ_IMMEDIATE.
         */
        @Deprecated
        ZMQ_DELAY_ATTACH_ON_CONNECT(39, "ZMQ_DELAY_ATTACH_ON_CONNECT"),
        ZMQ_XPUB_VERBOSE(40, "ZMQ_XPUB_VERBOSE"),
        ZMQ_ROUTER_RAW(41, "ZMQ_ROUTER_RAW"),
        ZMQ_IPV6(42, "ZMQ_IPV6"),
        ZMQ_MECHANISM(43, "ZMQ_MECHANISM"),
        ZMQ_PLAIN_SERVER(44, "ZMQ_PLAIN_SERVER"),
        ZMQ_PLAIN_USERNAME(45, "ZMQ_PLAIN_USERNAME"),
        ZMQ_PLAIN_PASSWORD(46, "ZMQ_PLAIN_PASSWORD"),
        ZMQ_CURVE_SERVER(47, "ZMQ_CURVE_SERVER"),
        ZMQ_CURVE_PUBLICKEY(48, "ZMQ_CURVE_PUBLICKEY"),
        ZMQ_CURVE_SECRETKEY(49, "ZMQ_CURVE_SECRETKEY"),
        ZMQ_CURVE_SERVERKEY(50, "ZMQ_CURVE_SERVERKEY"),
        ZMQ_PROBE_ROUTER(51, "ZMQ_PROBE_ROUTER"),
        ZMQ_REQ_CORRELATE(52, "ZMQ_REQ_CORRELATE"),
        ZMQ_REQ_RELAXED(53, "ZMQ_REQ_RELAXED"),
        ZMQ_CONFLATE(54, "ZMQ_CONFLATE"),
        ZMQ_ZAP_DOMAIN(55, "ZMQ_ZAP_DOMAIN"),
        ZMQ_ROUTER_HANDOVER(56, "ZMQ_ROUTER_HANDOVER"),
        ZMQ_TOS(57, "ZMQ_TOS"),
        @Deprecated
        ZMQ_IPC_FILTER_PID(58, "ZMQ_IPC_FILTER_PID"),
        @Deprecated
        ZMQ_IPC_FILTER_UID(59, "ZMQ_IPC_FILTER_UID"),
        @Deprecated
        ZMQ_IPC_FILTER_GID(60, "ZMQ_IPC_FILTER_GID"),
        ZMQ_CONNECT_RID(61, "ZMQ_CONNECT_RID"),
        ZMQ_GSSAPI_SERVER(62, "ZMQ_GSSAPI_SERVER"),
        ZMQ_GSSAPI_PRINCIPAL(63, "ZMQ_GSSAPI_PRINCIPAL"),
        ZMQ_GSSAPI_SERVICE_PRINCIPAL(64, "ZMQ_GSSAPI_SERVICE_PRINCIPAL"),
        ZMQ_GSSAPI_PLAINTEXT(65, "ZMQ_GSSAPI_PLAINTEXT"),
        ZMQ_HANDSHAKE_IVL(66, "ZMQ_HANDSHAKE_IVL"),
        ZMQ_SOCKS_PROXY(68, "ZMQ_SOCKS_PROXY"),
        ZMQ_XPUB_NODROP(69, "ZMQ_XPUB_NODROP"),
        ZMQ_XPUB_MANUAL(71, "ZMQ_XPUB_MANUAL"),
        ZMQ_XPUB_WELCOME_MSG(72, "ZMQ_XPUB_WELCOME_MSG"),
        ZMQ_STREAM_NOTIFY(73, "ZMQ_STREAM_NOTIFY"),
        ZMQ_INVERT_MATCHING(74, "ZMQ_INVERT_MATCHING"),
        ZMQ_HEARTBEAT_IVL(75, "ZMQ_HEARTBEAT_IVL"),
        ZMQ_HEARTBEAT_TTL(76, "ZMQ_HEARTBEAT_TTL"),
        ZMQ_HEARTBEAT_TIMEOUT(77, "ZMQ_HEARTBEAT_TIMEOUT"),
        ZMQ_XPUB_VERBOSER(78, "ZMQ_XPUB_VERBOSER"),
        ZMQ_CONNECT_TIMEOUT(79, "ZMQ_CONNECT_TIMEOUT"),
        ZMQ_TCP_MAXRT(80, "ZMQ_TCP_MAXRT"),
        ZMQ_THREAD_SAFE(81, "ZMQ_THREAD_SAFE"),
        ZMQ_MULTICAST_MAXTPDU(84, "ZMQ_MULTICAST_MAXTPDU"),
        ZMQ_VMCI_BUFFER_SIZE(85, "ZMQ_VMCI_BUFFER_SIZE"),
        ZMQ_VMCI_BUFFER_MIN_SIZE(86, "ZMQ_VMCI_BUFFER_MIN_SIZE"),
        ZMQ_VMCI_BUFFER_MAX_SIZE(87, "ZMQ_VMCI_BUFFER_MAX_SIZE"),
        ZMQ_VMCI_CONNECT_TIMEOUT(88, "ZMQ_VMCI_CONNECT_TIMEOUT"),
        ZMQ_USE_FD(89, "ZMQ_USE_FD");

        private final int value;
        private final String name;

        SocketOpt(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

    public enum ContextOpt implements JsonUtils.NamedValue {
        ZMQ_IO_THREADS(1, "ZMQ_IO_THREADS"),
        ZMQ_MAX_SOCKETS(2, "ZMQ_MAX_SOCKETS"),
        /**
         * ZMQ_SOCKET_LIMIT and ZMQ_THREAD_PRIORITY both carry 3, so the value alone cannot tell
         * them apart.
         */
        ZMQ_SOCKET_LIMIT(3, "ZMQ_SOCKET_LIMIT"),
        ZMQ_THREAD_PRIORITY(3, "ZMQ_THREAD_PRIORITY"),
        ZMQ_THREAD_SCHED_POLICY(4, "ZMQ_THREAD_SCHED_POLICY"),
        ZMQ_MAX_MSGSZ(5, "ZMQ_MAX_MSGSZ"),
        /**
         * Same code, 42, as SocketOpt.ZMQ_IPV6; the two enums share code space only by coincidence
         * of value, not by type.
         */
        ZMQ_IPV6(42, "ZMQ_IPV6"),
        ZMQ_BLOCKY(70, "ZMQ_BLOCKY"),

        /**
         * Declared last with value 6, so its ordinal is 8 while its value falls between
         * ZMQ_MAX_MSGSZ and ZMQ_IPV6.
         */
        @DraftAPI
        ZMQ_MSG_T_SIZE(6, "ZMQ_MSG_T_SIZE");

        private final int value;
        private final String name;

        ContextOpt(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }


    public enum SocketType implements JsonUtils.NamedValue {
        /**
         * Ordinal equals value from PAIR to STREAM (0 to 11) but not afterwards: ZMQ_XREQ has
         * ordinal 12 and value 5, and ZMQ_SERVER has ordinal 14 and value 12, so lookups must go
         * through getValue rather than values()[v].
         */
        ZMQ_PAIR(0, "ZMQ_PAIR"),
        ZMQ_PUB(1, "ZMQ_PUB"),
        ZMQ_SUB(2, "ZMQ_SUB"),
        ZMQ_REQ(3, "ZMQ_REQ"),
        ZMQ_REP(4, "ZMQ_REP"),
        ZMQ_DEALER(5, "ZMQ_DEALER"),
        ZMQ_ROUTER(6, "ZMQ_ROUTER"),
        ZMQ_PULL(7, "ZMQ_PULL"),
        ZMQ_PUSH(8, "ZMQ_PUSH"),
        ZMQ_XPUB(9, "ZMQ_XPUB"),
        ZMQ_XSUB(10, "ZMQ_XSUB"),
        ZMQ_STREAM(11, "ZMQ_STREAM"),
        /**
         * ZMQ_XREQ repeats DEALER's 5 and ZMQ_XREP repeats ROUTER's 6.
         */
        @Deprecated
        ZMQ_XREQ(5, "ZMQ_XREQ"),
        @Deprecated
        ZMQ_XREP(6, "ZMQ_XREP"),
        @DraftAPI
        ZMQ_SERVER(12, "ZMQ_SERVER"),
        @DraftAPI
        ZMQ_CLIENT(13, "ZMQ_CLIENT"),
        @DraftAPI
        ZMQ_RADIO(14, "ZMQ_RADIO"),
        @DraftAPI
        ZMQ_DISH(15, "ZMQ_DISH"),
        @DraftAPI
        ZMQ_GATHER(16, "ZMQ_GATHER"),
        @DraftAPI
        ZMQ_SCATTER(17, "ZMQ_SCATTER"),
        @DraftAPI
        ZMQ_DGRAM(18, "ZMQ_DGRAM");

        private final int value;
        private final String name;

        SocketType(int value, String name) {
            this.value = value;
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public int getValue() {
            return value;
        }
    }

}
