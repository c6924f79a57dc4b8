/*
 * JNI glue of com.zaldedor.zmq.Zyre over the zyre API (zyre.h).
 *
 * nativeZyreCreate returns a jzyre_t that holds the node and a global reference to the Java Zyre.
 * nativeStart starts an event thread that reads each zyre event and calls the matching static
 * Zyre.callFromNative* method; a zmsg passed to Java (ENTER headers, SHOUT/WHISPER content) is
 * owned and released by Java. ENTER's headers come as frames name, value, name, value...
 * nativeZyreDestroy ends the thread before it destroys the node.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include "zyre.h"

typedef struct {
	zyre_t *node;
	jobject obj;	/* global reference to the Java Zyre */
	pthread_t thread;
	bool has_thread;
	volatile bool running;
} jzyre_t;

static JavaVM *jvm;
static jclass zyre_class, exception_class;
static jmethodID mid_enter, mid_exit, mid_evasive, mid_whisper, mid_join, mid_leave, mid_shout, mid_error;

#define NODE(self) ((self) ? ((jzyre_t *) (intptr_t) (self))->node : NULL)

/* a malloc'ed copy of a Java string, NULL for null */
static char *jstr(JNIEnv *env, jstring s) {
	if (!s) return NULL;
	const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
	char *result = chars ? strdup(chars) : NULL;
	if (chars) (*env)->ReleaseStringUTFChars(env, s, chars);
	return result;
}

/* a Java string that takes over a malloc'ed C string */
static jstring take_jstr(JNIEnv *env, char *s) {
	jstring result = s ? (*env)->NewStringUTF(env, s) : NULL;
	free(s);
	return result;
}

static jstring new_jstr(JNIEnv *env, const char *s) {
	return s ? (*env)->NewStringUTF(env, s) : NULL;
}

/* an exception thrown by a callback goes to callFromNativeOnError; nothing is left pending */
static void check_callback(JNIEnv *env, jzyre_t *z) {
	jthrowable t = (*env)->ExceptionOccurred(env);
	if (!t) return;
	(*env)->ExceptionClear(env);
	if ((*env)->IsInstanceOf(env, t, exception_class)) {
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_error, z->obj, t);
	}
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void dispatch(JNIEnv *env, jzyre_t *z, zyre_event_t *event) {
	const char *type = zyre_event_type(event);
	if (!type) return;
	jstring uuid = new_jstr(env, zyre_event_peer_uuid(event));
	jstring name = new_jstr(env, zyre_event_peer_name(event));
	jstring group = new_jstr(env, zyre_event_group(event));
	if (streq(type, "ENTER")) {
		zmsg_t *headers = zmsg_new();
		zhash_t *hash = zyre_event_headers(event);
		for (char *value = hash ? zhash_first(hash) : NULL; value; value = zhash_next(hash)) {
			zmsg_addstr(headers, zhash_cursor(hash));
			zmsg_addstr(headers, value);
		}
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_enter, z->obj, uuid, name, (jlong) (intptr_t) headers);
	} else if (streq(type, "EXIT")) {
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_exit, z->obj, uuid, name, (jlong) 0);
	} else if (streq(type, "EVASIVE")) {
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_evasive, z->obj, uuid, name, (jlong) 0);
	} else if (streq(type, "JOIN")) {
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_join, z->obj, group, uuid, name, (jlong) 0);
	} else if (streq(type, "LEAVE")) {
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_leave, z->obj, group, uuid, name, (jlong) 0);
	} else if (streq(type, "SHOUT")) {
		zmsg_t *msg = zyre_event_get_msg(event);
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_shout, z->obj, group, uuid, name, (jlong) (intptr_t) msg);
	} else if (streq(type, "WHISPER")) {
		zmsg_t *msg = zyre_event_get_msg(event);
		(*env)->CallStaticBooleanMethod(env, zyre_class, mid_whisper, z->obj, uuid, name, (jlong) (intptr_t) msg);
	}
	check_callback(env, z);
}

static void *event_loop(void *arg) {
	jzyre_t *z = (jzyre_t *) arg;
	JNIEnv *env;
	JavaVMAttachArgs attach = { JNI_VERSION_1_6, "ZyreEvents", NULL };
	if ((*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, &attach) != JNI_OK) return NULL;
	zpoller_t *poller = zpoller_new(zyre_socket(z->node), NULL);
	while (z->running) {
		void *which = zpoller_wait(poller, 100);
		if (!z->running) break;
		if (!which) continue;
		zyre_event_t *event = zyre_event_new(z->node);
		if (!event) continue;
		if ((*env)->PushLocalFrame(env, 16) == 0) {
			dispatch(env, z, event);
			(*env)->PopLocalFrame(env, NULL);
		}
		zyre_event_destroy(&event);
	}
	zpoller_destroy(&poller);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

JNIEXPORT void JNICALL Java_com_zaldedor_zmq_Zyre_nativeStaticZyreInit(JNIEnv *env, jclass clazz) {
	zsys_handler_set(NULL);	/* the JVM keeps its own signal handling */
	(*env)->GetJavaVM(env, &jvm);
	zyre_class = (jclass) (*env)->NewGlobalRef(env, clazz);
	exception_class = (jclass) (*env)->NewGlobalRef(env, (*env)->FindClass(env, "java/lang/Exception"));
	const char *peer = "(Lcom/zaldedor/zmq/Zyre;Ljava/lang/String;Ljava/lang/String;J)Z";
	const char *group = "(Lcom/zaldedor/zmq/Zyre;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;J)Z";
	mid_enter = (*env)->GetStaticMethodID(env, clazz, "callFromNativeOnEnter", peer);
	mid_exit = (*env)->GetStaticMethodID(env, clazz, "callFromOnExit", peer);
	mid_evasive = (*env)->GetStaticMethodID(env, clazz, "callFromOnEvasive", peer);
	mid_whisper = (*env)->GetStaticMethodID(env, clazz, "callFromNativeOnWhisper", peer);
	mid_join = (*env)->GetStaticMethodID(env, clazz, "callFromNativeOnJoin", group);
	mid_leave = (*env)->GetStaticMethodID(env, clazz, "callFromNativeOnLeave", group);
	mid_shout = (*env)->GetStaticMethodID(env, clazz, "callFromNativeOnShout", group);
	mid_error = (*env)->GetStaticMethodID(env, clazz, "callFromNativeOnError",
		"(Lcom/zaldedor/zmq/Zyre;Ljava/lang/Exception;)Z");
}

JNIEXPORT jlong JNICALL Java_com_zaldedor_zmq_Zyre_nativeZyreCreate(JNIEnv *env, jobject thiz, jstring name) {
	char *cname = jstr(env, name);
	jzyre_t *z = (jzyre_t *) calloc(1, sizeof(jzyre_t));
	z->node = zyre_new(cname);
	z->obj = (*env)->NewGlobalRef(env, thiz);
	free(cname);
	return (jlong) (intptr_t) z;
}

JNIEXPORT void JNICALL Java_com_zaldedor_zmq_Zyre_nativeZyreDestroy(JNIEnv *env, jobject thiz, jlong self) {
	jzyre_t *z = (jzyre_t *) (intptr_t) self;
	if (!z) return;
	z->running = false;
	bool own_thread = z->has_thread && pthread_equal(z->thread, pthread_self());
	if (z->has_thread && !own_thread) pthread_join(z->thread, NULL);
	zyre_destroy(&z->node);
	(*env)->DeleteGlobalRef(env, z->obj);
	if (own_thread) {
		pthread_detach(z->thread);	/* called from a callback: the thread still reads z */
	} else {
		free(z);
	}
}

JNIEXPORT jstring JNICALL Java_com_zaldedor_zmq_Zyre_nativeGetUUID(JNIEnv *env, jclass clazz, jlong self) {
	return NODE(self) ? new_jstr(env, zyre_uuid(NODE(self))) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zaldedor_zmq_Zyre_nativeGetName(JNIEnv *env, jclass clazz, jlong self) {
	return NODE(self) ? new_jstr(env, zyre_name(NODE(self))) : NULL;
}

JNIEXPORT jstring JNICALL Java_com_zaldedor_zmq_Zyre_nativeGetEndpoint(JNIEnv *env, jclass clazz, jlong self, jstring uid) {
	if (!NODE(self)) return NULL;
	char *peer = jstr(env, uid);
	jstring result = peer ? take_jstr(env, zyre_peer_address(NODE(self), peer)) : NULL;
	free(peer);
	return result;
}

/* starts the node and the event thread; throws IllegalStateException if the node cannot start */
JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeStart(JNIEnv *env, jclass clazz, jlong self) {
	jzyre_t *z = (jzyre_t *) (intptr_t) self;
	int rc = z ? zyre_start(z->node) : -1;
	if (rc == 0 && !z->has_thread) {
		z->running = true;
		z->has_thread = pthread_create(&z->thread, NULL, event_loop, z) == 0;
	}
	if (rc != 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "zyre_start failed");
	}
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeStop(JNIEnv *env, jclass clazz, jlong self) {
	if (!NODE(self)) return -1;
	zyre_stop(NODE(self));
	return 0;
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeJoin(JNIEnv *env, jclass clazz, jlong self, jstring group) {
	char *s = jstr(env, group);
	jint rc = NODE(self) && s ? zyre_join(NODE(self), s) : -1;
	free(s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeLeave(JNIEnv *env, jclass clazz, jlong self, jstring group) {
	char *s = jstr(env, group);
	jint rc = NODE(self) && s ? zyre_leave(NODE(self), s) : -1;
	free(s);
	return rc;
}

/* a whisper or shout of a message, which is taken over in every case */
static jint send_msg(JNIEnv *env, jlong self, jstring to, jlong msg_ptr, int (*send)(zyre_t *, const char *, zmsg_t **)) {
	zmsg_t *msg = (zmsg_t *) (intptr_t) msg_ptr;
	char *s = jstr(env, to);
	jint rc = NODE(self) && s ? send(NODE(self), s, &msg) : -1;
	zmsg_destroy(&msg);
	free(s);
	return rc;
}

/* a whisper or shout of a string */
static jint send_str(JNIEnv *env, jlong self, jstring to, jstring string, int (*send)(zyre_t *, const char *, const char *, ...)) {
	char *t = jstr(env, to), *s = jstr(env, string);
	jint rc = NODE(self) && t && s ? send(NODE(self), t, "%s", s) : -1;
	free(t);
	free(s);
	return rc;
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeWhisper(JNIEnv *env, jclass clazz, jlong self, jstring peer, jlong msg_ptr) {
	return send_msg(env, self, peer, msg_ptr, zyre_whisper);
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeShout(JNIEnv *env, jclass clazz, jlong self, jstring group, jlong msg_ptr) {
	return send_msg(env, self, group, msg_ptr, zyre_shout);
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeWhispers(JNIEnv *env, jclass clazz, jlong self, jstring peer, jstring string) {
	return send_str(env, self, peer, string, zyre_whispers);
}

JNIEXPORT jint JNICALL Java_com_zaldedor_zmq_Zyre_nativeShouts(JNIEnv *env, jclass clazz, jlong self, jstring group, jstring string) {
	return send_str(env, self, group, string, zyre_shouts);
}

JNIEXPORT void JNICALL Java_com_zaldedor_zmq_Zyre_nativeSetHeader(JNIEnv *env, jclass clazz, jlong self, jstring key, jstring value) {
	char *k = jstr(env, key), *v = jstr(env, value);
	if (NODE(self) && k && v) zyre_set_header(NODE(self), k, "%s", v);
	free(k);
	free(v);
}

JNIEXPORT jstring JNICALL Java_com_zaldedor_zmq_Zyre_nativeGetHeader(JNIEnv *env, jclass clazz, jlong self, jstring peer, jstring key) {
	char *p = jstr(env, peer), *k = jstr(env, key);
	jstring result = NODE(self) && p && k ? take_jstr(env, zyre_peer_header_value(NODE(self), p, k)) : NULL;
	free(p);
	free(k);
	return result;
}
