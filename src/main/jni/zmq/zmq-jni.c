/*
 * JNI glue of com.zaldedor.zmq.Zmq and ZmqSocket over libzmq (libzmq-jni.so).
 *
 * A socket handle is a small wrapper holding the libzmq socket and a mutex: every call that
 * touches the socket takes the mutex, so the poller thread and the thread that sends on the same
 * socket never use it at once. A message handle is a heap zmq_msg_t.
 *
 * Errors: bind, connect, unbind, disconnect, send and the socket options throw a RuntimeException
 * with libzmq's error text (ZmqSocket.bindToRandomPort retries on it); receive returns -1 without
 * throwing (a time-out included).
 *
 * The poller runs zmq_poll on a thread of its own and calls the static
 * ZmqPoller.onEvent(ZmqPoller, long socket, int revents) for every socket that has events.
 */
#include <jni.h>
#include <zmq.h>
#include <errno.h>
#include <poll.h>
#include <pthread.h>
#include <signal.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
	void *sock;
	pthread_mutex_t mu;
} jsock_t;

typedef struct {
	JavaVM *vm;
	jobject self;		/* the ZmqPoller, for the callback */
	jclass cls;
	jmethodID on_event;
	pthread_mutex_t mu;	/* guards n, socks, events */
	int max, n;
	jsock_t **socks;
	short *events;
	pthread_t thread;
	volatile int running;
	int started;
	long timeout;
} poller_t;

static jclass c_runtime_exception, c_byte_buffer;
static jmethodID m_has_array, m_array, m_array_offset, m_capacity;
static volatile sig_atomic_t last_signal;

#define P(x) ((void *)(intptr_t)(x))
#define J(x) ((jlong)(intptr_t)(x))
#define FN(cls, name) JNICALL Java_com_zaldedor_zmq_##cls##_##name

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
	c_runtime_exception = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/RuntimeException"));
	c_byte_buffer = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/nio/ByteBuffer"));
	m_has_array = (*env)->GetMethodID(env, c_byte_buffer, "hasArray", "()Z");
	m_array = (*env)->GetMethodID(env, c_byte_buffer, "array", "()[B");
	m_array_offset = (*env)->GetMethodID(env, c_byte_buffer, "arrayOffset", "()I");
	m_capacity = (*env)->GetMethodID(env, c_byte_buffer, "capacity", "()I");
	return JNI_VERSION_1_6;
}

/* throws RuntimeException("what(arg): libzmq error text") and returns -1 */
static int fail(JNIEnv *env, const char *what, const char *arg) {
	const int err = zmq_errno();
	char buf[512];
	snprintf(buf, sizeof buf, "%s(%s): %s", what, arg ? arg : "", zmq_strerror(err));
	(*env)->ThrowNew(env, c_runtime_exception, buf);
	return -1;
}

/* the string argument is taken and released around one call on the locked socket */
#define WITH_ADDR(call, name) \
	jsock_t *s = P(sock); \
	const char *a = (*env)->GetStringUTFChars(env, addr, NULL); \
	if (!a) return -1; \
	pthread_mutex_lock(&s->mu); \
	int rc = call(s->sock, a); \
	pthread_mutex_unlock(&s->mu); \
	if (rc) fail(env, name, a); \
	(*env)->ReleaseStringUTFChars(env, addr, a); \
	return rc;

/* copies len bytes at offset of a direct or array-backed ByteBuffer to (to_buf=0) or from dst */
static int buffer_copy(JNIEnv *env, jobject buf, jint offset, void *mem, jint len, int to_buf) {
	if (len <= 0) return 0;
	char *addr = (*env)->GetDirectBufferAddress(env, buf);
	if (addr) {
		const jlong cap = (*env)->GetDirectBufferCapacity(env, buf);
		if (offset < 0 || offset + (jlong)len > cap) return -1;
		if (to_buf) memcpy(addr + offset, mem, len); else memcpy(mem, addr + offset, len);
		return len;
	}
	if (!(*env)->CallBooleanMethod(env, buf, m_has_array)) return -1;
	if (offset < 0 || offset + len > (*env)->CallIntMethod(env, buf, m_capacity)) return -1;
	jbyteArray arr = (*env)->CallObjectMethod(env, buf, m_array);
	const jint base = (*env)->CallIntMethod(env, buf, m_array_offset);
	if (to_buf) (*env)->SetByteArrayRegion(env, arr, base + offset, len, mem);
	else (*env)->GetByteArrayRegion(env, arr, base + offset, len, mem);
	(*env)->DeleteLocalRef(env, arr);
	return (*env)->ExceptionCheck(env) ? -1 : len;
}

static void on_signal(int sig) {
	last_signal = sig;
}

/* ---- Zmq: library ---- */

JNIEXPORT void FN(Zmq, nativeStaticZmqInit)(JNIEnv *env, jclass cls) {
	/* records SIGPIPE unless someone (the VM) already handles it */
	struct sigaction old;
	if (sigaction(SIGPIPE, NULL, &old) == 0 && old.sa_handler == SIG_DFL && !(old.sa_flags & SA_SIGINFO)) {
		struct sigaction sa;
		memset(&sa, 0, sizeof sa);
		sa.sa_handler = on_signal;
		sa.sa_flags = SA_RESTART;
		sigaction(SIGPIPE, &sa, NULL);
	}
}

/* the last signal caught, 0 if none; reading clears it */
JNIEXPORT jint FN(Zmq, nativeLastSignal)(JNIEnv *env, jclass cls) {
	const int sig = last_signal;
	last_signal = 0;
	return sig;
}

/* ---- Zmq: context ---- */

JNIEXPORT jlong FN(Zmq, nativeCtxCreate)(JNIEnv *env, jobject thiz) {
	return J(zmq_ctx_new());
}

JNIEXPORT void FN(Zmq, nativeCtxDestroy)(JNIEnv *env, jobject thiz, jlong ref) {
	while (zmq_ctx_term(P(ref)) && zmq_errno() == EINTR) {
	}
}

/* ---- Zmq: messages ---- */

static zmq_msg_t *msg_new(int size) {
	zmq_msg_t *msg = malloc(sizeof *msg);
	if (msg && (size < 0 ? zmq_msg_init(msg) : zmq_msg_init_size(msg, size))) {
		free(msg);
		msg = NULL;
	}
	return msg;
}

JNIEXPORT jlong FN(Zmq, nativeMsgCreate)(JNIEnv *env, jobject thiz) {
	return J(msg_new(-1));
}

/* a message holding a copy of length bytes from offset of the buffer */
JNIEXPORT jlong FN(Zmq, nativeMsgCreateData)(JNIEnv *env, jobject thiz, jobject data, jint offset, jint length) {
	if (length < 0) return 0;
	zmq_msg_t *msg = msg_new(length);
	if (msg && buffer_copy(env, data, offset, zmq_msg_data(msg), length, 0) < 0) {
		zmq_msg_close(msg);
		free(msg);
		msg = NULL;
	}
	return J(msg);
}

JNIEXPORT void FN(Zmq, nativeMsgClose)(JNIEnv *env, jobject thiz, jlong ref) {
	zmq_msg_close(P(ref));
	free(P(ref));
}

JNIEXPORT jlong FN(Zmq, nativeMsgGetSize)(JNIEnv *env, jclass cls, jlong ref) {
	return zmq_msg_size(P(ref));
}

/* copies up to size bytes of the message to the start of the buffer; returns the count */
JNIEXPORT jint FN(Zmq, nativeMsgGet)(JNIEnv *env, jclass cls, jlong ref, jobject data, jint size) {
	const size_t n = zmq_msg_size(P(ref));
	return buffer_copy(env, data, 0, zmq_msg_data(P(ref)), (jint)(n < (size_t)size ? n : (size_t)size), 1);
}

/* ---- Zmq: poller ---- */

JNIEXPORT jlong FN(Zmq, nativePollerCreate)(JNIEnv *env, jobject thiz, jint size) {
	if (size <= 0) return 0;
	poller_t *p = calloc(1, sizeof *p);
	if (!p) return 0;
	p->socks = calloc(size, sizeof *p->socks);
	p->events = calloc(size, sizeof *p->events);
	jclass cls = (*env)->GetObjectClass(env, thiz);
	p->on_event = (*env)->GetStaticMethodID(env, cls, "onEvent", "(Lcom/zaldedor/zmq/ZmqPoller;JI)V");
	if (!p->socks || !p->events || !p->on_event) {
		free(p->socks);
		free(p->events);
		free(p);
		return 0;
	}
	(*env)->GetJavaVM(env, &p->vm);
	p->self = (*env)->NewGlobalRef(env, thiz);
	p->cls = (*env)->NewGlobalRef(env, cls);
	p->max = size;
	pthread_mutex_init(&p->mu, NULL);
	return J(p);
}

JNIEXPORT jint FN(Zmq, nativePollerRegister)(JNIEnv *env, jclass cls, jlong poller, jlong socket, jint events) {
	poller_t *p = P(poller);
	int rc = -1;
	pthread_mutex_lock(&p->mu);
	for (int i = 0; i < p->n; i++) {
		if (p->socks[i] == P(socket)) {
			p->events[i] = (short)events;
			rc = 0;
		}
	}
	if (rc && p->n < p->max) {
		p->socks[p->n] = P(socket);
		p->events[p->n++] = (short)events;
		rc = 0;
	}
	pthread_mutex_unlock(&p->mu);
	return rc;
}

JNIEXPORT jint FN(Zmq, nativePollerUnRegister)(JNIEnv *env, jclass cls, jlong poller, jlong socket) {
	poller_t *p = P(poller);
	int rc = -1;
	pthread_mutex_lock(&p->mu);
	for (int i = 0; i < p->n; i++) {
		if (p->socks[i] == P(socket)) {
			p->n--;
			p->socks[i] = p->socks[p->n];
			p->events[i] = p->events[p->n];
			rc = 0;
			break;
		}
	}
	pthread_mutex_unlock(&p->mu);
	return rc;
}

/*
 * Each round checks every socket without waiting (under the socket's mutex), reports the ones
 * with events, and when none had any waits on the sockets' notification descriptors for at most
 * 100 ms (or the poll time-out, if shorter) before the next round.
 */
static void *poller_run(void *arg) {
	poller_t *p = arg;
	JNIEnv *env;
	JavaVMAttachArgs args = {JNI_VERSION_1_6, "ZmqPoller", NULL};
	if ((*p->vm)->AttachCurrentThreadAsDaemon(p->vm, (void **)&env, &args) != JNI_OK) return NULL;
	jsock_t **socks = calloc(p->max, sizeof *socks);
	short *events = calloc(p->max, sizeof *events);
	struct pollfd *fds = calloc(p->max, sizeof *fds);
	const int wait_ms = p->timeout > 0 && p->timeout < 100 ? (int)p->timeout : 100;
	while (socks && events && fds && p->running) {
		pthread_mutex_lock(&p->mu);
		const int n = p->n;
		memcpy(socks, p->socks, n * sizeof *socks);
		memcpy(events, p->events, n * sizeof *events);
		pthread_mutex_unlock(&p->mu);
		int found = 0;
		for (int i = 0; i < n && p->running; i++) {
			zmq_pollitem_t item = {NULL, 0, events[i], 0};
			size_t len = sizeof fds[i].fd;
			pthread_mutex_lock(&socks[i]->mu);
			item.socket = socks[i]->sock;
			const int rc = zmq_poll(&item, 1, 0);
			zmq_getsockopt(socks[i]->sock, ZMQ_FD, &fds[i].fd, &len);
			pthread_mutex_unlock(&socks[i]->mu);
			fds[i].events = POLLIN;
			if (rc > 0 && item.revents) {
				found++;
				(*env)->CallStaticVoidMethod(env, p->cls, p->on_event, p->self, J(socks[i]), (jint)item.revents);
				if ((*env)->ExceptionCheck(env)) {
					(*env)->ExceptionDescribe(env);
					(*env)->ExceptionClear(env);
				}
			}
		}
		if (!found && p->running) {
			poll(fds, n, wait_ms);
		}
	}
	free(socks);
	free(events);
	free(fds);
	(*p->vm)->DetachCurrentThread(p->vm);
	return NULL;
}

/* starts the polling thread and returns at once; 0 on success */
JNIEXPORT jint FN(Zmq, nativePollerStart)(JNIEnv *env, jobject thiz, jlong poller, jlong millis) {
	poller_t *p = P(poller);
	if (!p) return -1;
	if (p->started) return 0;
	p->timeout = millis;
	p->running = 1;
	if (pthread_create(&p->thread, NULL, poller_run, p)) {
		p->running = 0;
		return -1;
	}
	p->started = 1;
	return 0;
}

/* stops the polling thread and waits for it to end (unless called on it) */
JNIEXPORT jint FN(Zmq, nativePollerStop)(JNIEnv *env, jobject thiz, jlong poller) {
	poller_t *p = P(poller);
	if (!p || !p->started) return 0;
	p->running = 0;
	if (!pthread_equal(p->thread, pthread_self())) {
		pthread_join(p->thread, NULL);
		p->started = 0;
	}
	return 0;
}

JNIEXPORT void FN(Zmq, nativePollerDestroy)(JNIEnv *env, jobject thiz, jlong poller) {
	poller_t *p = P(poller);
	Java_com_zaldedor_zmq_Zmq_nativePollerStop(env, thiz, poller);
	(*env)->DeleteGlobalRef(env, p->self);
	(*env)->DeleteGlobalRef(env, p->cls);
	pthread_mutex_destroy(&p->mu);
	free(p->socks);
	free(p->events);
	free(p);
}

/* ---- ZmqSocket ---- */

JNIEXPORT jlong FN(ZmqSocket, nativeCtxCreateSocket)(JNIEnv *env, jobject thiz, jlong ctx, jint type) {
	void *sock = zmq_socket(P(ctx), type);
	if (!sock) return 0;
	jsock_t *s = malloc(sizeof *s);
	if (!s) {
		zmq_close(sock);
		return 0;
	}
	s->sock = sock;
	pthread_mutex_init(&s->mu, NULL);
	return J(s);
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketDestroy)(JNIEnv *env, jobject thiz, jlong sock) {
	jsock_t *s = P(sock);
	pthread_mutex_lock(&s->mu);
	const int rc = zmq_close(s->sock);
	pthread_mutex_unlock(&s->mu);
	pthread_mutex_destroy(&s->mu);
	free(s);
	return rc;
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketBind)(JNIEnv *env, jclass cls, jlong sock, jstring addr) {
	WITH_ADDR(zmq_bind, "zmq_bind")
}

// libzmq keeps a wildcard bind as 0.0.0.0, so a "*" host is unbound under that name
static int unbind(void *sock, const char *addr) {
	const char *star = strstr(addr, "://*:");
	int rc = zmq_unbind(sock, addr);
	if (rc && zmq_errno() == ENOENT && star) {
		char buf[256];
		snprintf(buf, sizeof buf, "%.*s://0.0.0.0:%s", (int)(star - addr), addr, star + 5);
		rc = zmq_unbind(sock, buf);
	}
	return rc;
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketUnBind)(JNIEnv *env, jclass cls, jlong sock, jstring addr) {
	WITH_ADDR(unbind, "zmq_unbind")
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketConnect)(JNIEnv *env, jclass cls, jlong sock, jstring addr) {
	WITH_ADDR(zmq_connect, "zmq_connect")
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketDisconnect)(JNIEnv *env, jclass cls, jlong sock, jstring addr) {
	WITH_ADDR(zmq_disconnect, "zmq_disconnect")
}

/* receives into msg; -1 on a time-out or another error, without throwing */
JNIEXPORT jint FN(ZmqSocket, nativeSocketRecv)(JNIEnv *env, jclass cls, jlong msg, jlong sock, jint flags) {
	jsock_t *s = P(sock);
	pthread_mutex_lock(&s->mu);
	const int rc = zmq_msg_recv(P(msg), s->sock, flags);
	pthread_mutex_unlock(&s->mu);
	return rc;
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketSend)(JNIEnv *env, jclass cls, jlong msg, jlong sock, jint flags) {
	jsock_t *s = P(sock);
	pthread_mutex_lock(&s->mu);
	const int rc = zmq_msg_send(P(msg), s->sock, flags);
	pthread_mutex_unlock(&s->mu);
	return rc < 0 ? fail(env, "zmq_msg_send", NULL) : rc;
}

static int setopt(JNIEnv *env, jlong sock, int option, const void *value, size_t len) {
	jsock_t *s = P(sock);
	pthread_mutex_lock(&s->mu);
	const int rc = zmq_setsockopt(s->sock, option, value, len);
	pthread_mutex_unlock(&s->mu);
	return rc ? fail(env, "zmq_setsockopt", NULL) : 0;
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketSetOptInt)(JNIEnv *env, jclass cls, jlong sock, jint option, jint value) {
	const int v = value;
	return setopt(env, sock, option, &v, sizeof v);
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketSetOptLong)(JNIEnv *env, jclass cls, jlong sock, jint option, jlong value) {
	const int64_t v = value;
	return setopt(env, sock, option, &v, sizeof v);
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketSetOptBytes)(JNIEnv *env, jclass cls, jlong sock, jint option, jbyteArray value) {
	const jsize len = value ? (*env)->GetArrayLength(env, value) : 0;
	jbyte *v = value ? (*env)->GetByteArrayElements(env, value, NULL) : NULL;
	const int rc = setopt(env, sock, option, v, len);
	if (v) (*env)->ReleaseByteArrayElements(env, value, v, JNI_ABORT);
	return rc;
}

JNIEXPORT jint FN(ZmqSocket, nativeSocketSetOptString)(JNIEnv *env, jclass cls, jlong sock, jint option, jstring value) {
	const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
	const int rc = setopt(env, sock, option, v, v ? strlen(v) : 0);
	if (v) (*env)->ReleaseStringUTFChars(env, value, v);
	return rc;
}
