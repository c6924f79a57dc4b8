/*
 * JNI glue of com.zaldedor.zmq.Czmq (CzMsg) over czmq.
 *
 * Czmq loads no JNI library of its own; its CzMsg objects only come from Zyre's callbacks, after
 * Zyre has loaded libzyre-jni, so this file is linked into libzyre-jni.so. A CzMsg handle is a
 * zmsg_t*.
 */
#include <jni.h>
#include <czmq.h>

#define P(x) ((void *)(intptr_t)(x))
#define FN(name) JNICALL Java_com_zaldedor_zmq_Czmq_##name

JNIEXPORT void FN(nativeStaticCzmqInit)(JNIEnv *env, jclass cls) {
	zsys_handler_set(NULL);	/* leave SIGINT/SIGTERM to the VM */
	zsys_init();
}

JNIEXPORT jlong FN(nativeCzMsgCreate)(JNIEnv *env, jobject thiz) {
	return (jlong)(intptr_t)zmsg_new();
}

JNIEXPORT void FN(nativeCzMsgDestroy)(JNIEnv *env, jobject thiz, jlong ptr) {
	zmsg_t *msg = P(ptr);
	zmsg_destroy(&msg);
}

/* the first frame as text, removed from the message; null when the message is empty */
JNIEXPORT jstring FN(nativeCzMsgPopString)(JNIEnv *env, jclass cls, jlong ptr) {
	char *str = zmsg_popstr(P(ptr));
	if (!str) return NULL;
	jstring result = (*env)->NewStringUTF(env, str);
	zstr_free(&str);
	return result;
}

/* appends length bytes at index of a direct or array-backed buffer as a new frame; 0 on success */
JNIEXPORT jint FN(nativeCzMsgAddBuffer)(JNIEnv *env, jclass cls, jlong ptr, jobject buffer, jint index, jint length) {
	if (index < 0 || length < 0) return -1;
	char *addr = (*env)->GetDirectBufferAddress(env, buffer);
	if (addr) {
		if (index + (jlong)length > (*env)->GetDirectBufferCapacity(env, buffer)) return -1;
		return zmsg_addmem(P(ptr), addr + index, length);
	}
	jclass bb = (*env)->GetObjectClass(env, buffer);
	jbyteArray arr = (*env)->CallObjectMethod(env, buffer, (*env)->GetMethodID(env, bb, "array", "()[B"));
	if ((*env)->ExceptionCheck(env) || !arr) return -1;
	const jint base = (*env)->CallIntMethod(env, buffer, (*env)->GetMethodID(env, bb, "arrayOffset", "()I"));
	if (base + index + (jlong)length > (*env)->GetArrayLength(env, arr)) return -1;
	jbyte *bytes = (*env)->GetPrimitiveArrayCritical(env, arr, NULL);
	if (!bytes) return -1;
	const int rc = zmsg_addmem(P(ptr), bytes + base + index, length);
	(*env)->ReleasePrimitiveArrayCritical(env, arr, bytes, JNI_ABORT);
	return rc;
}
