/*
 * Stand-in for the UVC camera and the camera library's native frame pipeline (libuvcpipeline.so,
 * loaded by NativeLibLoader): the natives of UVCPipeline, FrameCallbackPipeline, PipelineSource,
 * PreviewPipeline, DistributePipeline and PtsCalcPipeline.
 *
 * Stages are native objects (their pointer is the Java mNativePtr) linked by setPipeline /
 * addPipeline; a frame pushed into a running stage passes through it to the next. States: 0
 * released, 20 ready, 40 (0x28) running. The frame callback stage copies each frame into its queue
 * (the oldest is dropped when full) and a thread of its own calls the IFrameCallback, then passes
 * the frame on. The camera plays the input file named by UVC_STANDIN_INPUT (given by UVCPipeline):
 * MJPEG (concatenated JPEG frames, at the size of the first JPEG header) or H.264 Annex-B (split
 * into access units, at the size of its SPS), in a loop at the frame rate set, each frame stamped
 * with the monotonic clock in microseconds. Each UVC control keeps a value with its range, default
 * and support bit. There is no USB I/O, no decoding and no GL: the preview stage draws nothing and
 * passes each frame on.
 */
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define JNI(cls, name) JNIEXPORT jint JNICALL Java_com_serenegiant_usb_uvc_##cls##_##name
#define JNIL(cls, name) JNIEXPORT jlong JNICALL Java_com_serenegiant_usb_uvc_##cls##_##name
#define JNIV(cls, name) JNIEXPORT void JNICALL Java_com_serenegiant_usb_uvc_##cls##_##name

enum { RELEASED = 0, READY = 20, RUNNING = 40 };
enum { CAMERA, CALLBACK, SOURCE, PREVIEW, DISTRIBUTE, PTS };
#define KEY_FRAME 1		/* MediaCodec.BUFFER_FLAG_KEY_FRAME */
#define RAW_FRAME_MJPEG 7
#define RAW_FRAME_H264 20
#define MAX_OUTS 16

typedef struct {
	uint8_t *data;
	int len, width, height, type, meta;
	int64_t pts;
} frame_t;

/* one UVC control: unit 0 camera terminal, 1 processing unit; bits: its support bits */
typedef struct {
	const char *name;
	int unit;
	long bits;
	int min, max, def;
	int packed;	/* two 16-bit halves, each in the range of the halves of min/max */
} ctrl_t;

static const ctrl_t CTRLS[] = {
	{"ScanningMode", 0, 1L << 0, 0, 1, 0, 0},
	{"ExposureMode", 0, 1L << 1, 1, 8, 8, 0},
	{"ExposurePriority", 0, 1L << 2, 0, 1, 0, 0},
	{"Exposure", 0, 1L << 3, 3, 2047, 156, 0},
	{"ExposureRel", 0, 1L << 4, -1, 1, 0, 0},
	{"Focus", 0, 1L << 5, 0, 250, 0, 0},
	{"FocusRel", 0, 1L << 6, -1, 1, 0, 0},
	{"Iris", 0, 1L << 7, 100, 1600, 200, 0},
	{"IrisRel", 0, 1L << 8, -1, 1, 0, 0},
	{"Zoom", 0, 1L << 9, 100, 500, 100, 0},
	{"ZoomRel", 0, 1L << 10, 0, 0xff01, 0, 0},
	/* bits 24 and 25 mark absolute pan and tilt as the app's control table names them */
	{"Pan", 0, (1L << 11) | (1L << 24), -180, 180, 0, 0},
	{"Tilt", 0, (1L << 12) | (1L << 25), -180, 180, 0, 0},
	{"PanRel", 0, 1L << 12, -1, 1, 0, 0},
	{"TiltRel", 0, 1L << 12, -1, 1, 0, 0},
	{"Roll", 0, 1L << 13, -180, 180, 0, 0},
	{"RollRel", 0, 1L << 14, -1, 1, 0, 0},
	{"AutoFocus", 0, 1L << 17, 0, 1, 1, 0},
	{"Privacy", 0, 1L << 18, 0, 1, 0, 0},
	{"Brightness", 1, 1L << 0, -64, 64, 0, 0},
	{"Contrast", 1, 1L << 1, 0, 100, 50, 0},
	{"Hue", 1, 1L << 2, -180, 180, 0, 0},
	{"Saturation", 1, 1L << 3, 0, 100, 64, 0},
	{"Sharpness", 1, 1L << 4, 0, 100, 50, 0},
	{"Gamma", 1, 1L << 5, 100, 500, 300, 0},
	{"WhiteBlance", 1, 1L << 6, 2800, 6500, 4600, 0},
	{"WhiteBlanceCompo", 1, 1L << 7, 0, (255 << 16) | 255, (128 << 16) | 128, 1},	/* blue << 16 | red */
	{"BacklightComp", 1, 1L << 8, 0, 2, 1, 0},
	{"Gain", 1, 1L << 9, 0, 100, 0, 0},
	{"PowerlineFrequency", 1, 1L << 10, 0, 2, 1, 0},
	{"AutoHue", 1, 1L << 11, 0, 1, 0, 0},
	{"AutoWhiteBlance", 1, 1L << 12, 0, 1, 1, 0},
	{"AutoWhiteBlanceCompo", 1, 1L << 13, 0, 1, 0, 0},
	{"DigitalMultiplier", 1, 1L << 14, 100, 400, 100, 0},
	{"DigitalMultiplierLimit", 1, 1L << 15, 100, 400, 400, 0},
	{"AnalogVideoStandard", 1, 1L << 16, 0, 6, 0, 0},
	{"AnalogVideoLockState", 1, 1L << 17, 0, 1, 0, 0},
	{"AutoContrast", 1, 1L << 18, 0, 1, 0, 0},
};
#define NCTRLS ((int)(sizeof(CTRLS) / sizeof(CTRLS[0])))
static const float RATES[] = {30, 25, 20, 15, 10, 5};	/* the camera's frame rates */
#define NRATES ((int)(sizeof(RATES) / sizeof(RATES[0])))

typedef struct stage stage_t;
struct stage {
	int kind, state;
	stage_t *next, *outs[MAX_OUTS];
	int nouts;
	stage_t *link;				/* the list of live stages */
	pthread_cond_t cond;
	pthread_t thread;
	int has_thread;
	/* frame callback */
	jobject callback;
	jmethodID on_frame;
	frame_t *queue;
	int qcap, qhead, qlen;
	/* pts */
	int enable;
	/* camera */
	uint8_t *map;
	size_t size;
	int type, width, height, nframes, stop;
	frame_t *index;				/* data points into map */
	float fps;
	int cur[NCTRLS];
};

static JavaVM *jvm;
static pthread_mutex_t g = PTHREAD_MUTEX_INITIALIZER;	/* guards every stage and link */
static stage_t *stages;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	jvm = vm;
	return JNI_VERSION_1_6;
}

static int64_t now_us(void) {
	struct timespec t;
	clock_gettime(CLOCK_MONOTONIC, &t);
	return (int64_t)t.tv_sec * 1000000 + t.tv_nsec / 1000;
}

static stage_t *stage_new(int kind, int qcap) {
	stage_t *s = calloc(1, sizeof(stage_t));
	pthread_condattr_t attr;
	pthread_condattr_init(&attr);
	pthread_condattr_setclock(&attr, CLOCK_MONOTONIC);
	pthread_cond_init(&s->cond, &attr);
	s->kind = kind;
	s->state = READY;
	if (qcap > 0) s->queue = calloc(s->qcap = qcap, sizeof(frame_t));
	for (int i = 0; i < NCTRLS; i++) s->cur[i] = CTRLS[i].def;
	pthread_mutex_lock(&g);
	s->link = stages;
	stages = s;
	pthread_mutex_unlock(&g);
	return s;
}

/* the live stage of a pointer, else NULL; under g */
static stage_t *find(jlong p) {
	for (stage_t *s = stages; s; s = s->link) if ((jlong)(intptr_t)s == p) return s;
	return NULL;
}

/* the live stage of a Java IPipeline (its mNativePtr), NULL for null; under g */
static stage_t *stage_of(JNIEnv *env, jobject pipeline) {
	if (!pipeline) return NULL;
	jclass c = (*env)->GetObjectClass(env, pipeline);
	jfieldID f = (*env)->GetFieldID(env, c, "mNativePtr", "J");
	return f ? find((*env)->GetLongField(env, pipeline, f)) : NULL;
}

static int state_of(jlong p) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	int result = s ? s->state : RELEASED;
	pthread_mutex_unlock(&g);
	return result;
}

static void push(stage_t *s, const frame_t *f, int depth);

static void push_next(stage_t *s, const frame_t *f, int depth) {
	if (s->next) push(s->next, f, depth + 1);
}

/* passes a frame into s; under g */
static void push(stage_t *s, const frame_t *f, int depth) {
	if (!s || (s->state != RUNNING) || (depth > 32)) return;
	switch (s->kind) {
	case PTS: {
		frame_t copy = *f;
		if (s->enable) copy.pts = now_us();
		push_next(s, &copy, depth);
		break;
	}
	case DISTRIBUTE:
		for (int i = 0; i < s->nouts; i++) push(s->outs[i], f, depth + 1);
		break;
	case CALLBACK: {
		if (s->qlen == s->qcap) {	/* full: drop the oldest */
			free(s->queue[s->qhead].data);
			s->qhead = (s->qhead + 1) % s->qcap;
			s->qlen--;
		}
		frame_t *q = &s->queue[(s->qhead + s->qlen++) % s->qcap];
		*q = *f;
		q->data = malloc(f->len > 0 ? f->len : 1);
		memcpy(q->data, f->data, f->len);
		pthread_cond_signal(&s->cond);
		break;
	}
	default:
		push_next(s, f, depth);
		break;
	}
}

/* stops a running camera thread; takes and gives back g */
static void camera_stop(stage_t *s) {
	if (s->has_thread) {
		s->stop = 1;
		pthread_cond_broadcast(&s->cond);
		pthread_t t = s->thread;
		s->has_thread = 0;
		pthread_mutex_unlock(&g);
		pthread_join(t, NULL);
		pthread_mutex_lock(&g);
	}
}

static void stage_free(stage_t *s) {
	for (int i = 0; i < s->qlen; i++) free(s->queue[(s->qhead + i) % s->qcap].data);
	free(s->queue);
	free(s->index);
	if (s->map) munmap(s->map, s->size);
	pthread_cond_destroy(&s->cond);
	free(s);
}

/* unlinks and frees a stage; a frame callback thread frees its own stage when it ends */
static void stage_destroy(jlong p) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (!s) {
		pthread_mutex_unlock(&g);
		return;
	}
	if (s->kind == CAMERA) {
		camera_stop(s);
		if (find(p) != s) {	/* destroyed meanwhile */
			pthread_mutex_unlock(&g);
			return;
		}
	}
	for (stage_t **pp = &stages; *pp; ) {
		stage_t *o = *pp;
		if (o->next == s) o->next = NULL;
		for (int i = 0; i < o->nouts; i++) {
			if (o->outs[i] == s) {
				o->outs[i--] = o->outs[--o->nouts];
			}
		}
		if (o == s) *pp = s->link; else pp = &o->link;
	}
	s->state = RELEASED;
	const int own_thread = (s->kind == CALLBACK);
	pthread_cond_signal(&s->cond);
	pthread_mutex_unlock(&g);
	if (!own_thread) stage_free(s);
}

static int set_next(JNIEnv *env, jlong p, jobject next) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s) s->next = stage_of(env, next);
	pthread_mutex_unlock(&g);
	return s ? 0 : -19;
}

static int set_state(jlong p, int state) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s) s->state = state;
	pthread_mutex_unlock(&g);
	return s ? 0 : -19;
}

static JNIEnv *attach(void) {
	JNIEnv *env;
	(*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **)&env, NULL);
	return env;
}

/* ---------------------------------------------------------------- frame callback stage */

static void *callback_run(void *arg) {
	stage_t *s = arg;
	JNIEnv *env = attach();
	pthread_mutex_lock(&g);
	for (;;) {
		while ((s->state != RELEASED) && (s->qlen == 0)) pthread_cond_wait(&s->cond, &g);
		if (s->state == RELEASED) break;
		frame_t f = s->queue[s->qhead];
		s->qhead = (s->qhead + 1) % s->qcap;
		s->qlen--;
		jobject cb = (s->callback && (s->state == RUNNING)) ? (*env)->NewLocalRef(env, s->callback) : NULL;
		jmethodID m = s->on_frame;
		pthread_mutex_unlock(&g);
		if (cb) {
			jobject buf = (*env)->NewDirectByteBuffer(env, f.data, f.len);
			(*env)->CallVoidMethod(env, cb, m, buf, f.width, f.height, (jlong)f.pts, f.type, f.meta);
			if ((*env)->ExceptionCheck(env)) {
				(*env)->ExceptionDescribe(env);
				(*env)->ExceptionClear(env);
			}
			(*env)->DeleteLocalRef(env, buf);
			(*env)->DeleteLocalRef(env, cb);
		}
		pthread_mutex_lock(&g);
		if (s->state != RELEASED) push_next(s, &f, 0);
		free(f.data);
	}
	jobject cb = s->callback;
	pthread_mutex_unlock(&g);
	if (cb) (*env)->DeleteGlobalRef(env, cb);
	stage_free(s);
	(*jvm)->DetachCurrentThread(jvm);
	return NULL;
}

/* the queue holds the frames the caller asks for, at least MIN_QUEUE: a JVM thread that stalls
 * for a moment (class loading, GC) loses no frame */
#define MIN_QUEUE 16

static jlong callback_new(int qcap) {
	stage_t *s = stage_new(CALLBACK, qcap > MIN_QUEUE ? qcap : MIN_QUEUE);
	pthread_mutex_lock(&g);
	pthread_create(&s->thread, NULL, callback_run, s);
	pthread_detach(s->thread);
	pthread_mutex_unlock(&g);
	return (jlong)(intptr_t)s;
}

JNIL(FrameCallbackPipeline, nativeCreateDefault)(JNIEnv *env, jobject thiz) {
	return callback_new(4);
}

JNIL(FrameCallbackPipeline, nativeCreateSanitary)(JNIEnv *env, jobject thiz, jint max_num) {
	return callback_new(max_num);
}

JNIL(FrameCallbackPipeline, nativeCreate)(JNIEnv *env, jobject thiz, jint max_previous, jint max_output) {
	return callback_new(max_previous);
}

JNIV(FrameCallbackPipeline, nativeDestroy)(JNIEnv *env, jobject thiz, jlong p) {
	stage_destroy(p);
}

JNI(FrameCallbackPipeline, nativeGetState)(JNIEnv *env, jobject thiz, jlong p) {
	return state_of(p);
}

JNI(FrameCallbackPipeline, nativeSetPipeline)(JNIEnv *env, jobject thiz, jlong p, jobject next) {
	return set_next(env, p, next);
}

/* frames are passed as they are: pixel_format converts nothing here */
JNI(FrameCallbackPipeline, nativeSetFrameCallback)(JNIEnv *env, jobject clazz, jlong p, jobject callback, jint pixel_format) {
	jobject ref = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
	jmethodID m = callback ? (*env)->GetMethodID(env, (*env)->GetObjectClass(env, callback),
		"onFrame", "(Ljava/nio/ByteBuffer;IIJII)V") : NULL;
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	jobject old = NULL;
	if (s) {
		old = s->callback;
		s->callback = ref;
		s->on_frame = m;
	}
	pthread_mutex_unlock(&g);
	if (!s) old = ref;
	if (old) (*env)->DeleteGlobalRef(env, old);
	return s ? 0 : -19;
}

JNI(FrameCallbackPipeline, nativeStart)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, RUNNING);
}

JNI(FrameCallbackPipeline, nativeStop)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, READY);
}

/* ---------------------------------------------------------------- source, distribute, pts */

JNIL(PipelineSource, nativeCreate)(JNIEnv *env, jobject thiz) {
	stage_t *s = stage_new(SOURCE, 0);
	s->state = RUNNING;
	return (jlong)(intptr_t)s;
}

JNIV(PipelineSource, nativeDestroy)(JNIEnv *env, jobject thiz, jlong p) {
	stage_destroy(p);
}

JNI(PipelineSource, nativeSetPipeline)(JNIEnv *env, jobject thiz, jlong p, jobject next) {
	return set_next(env, p, next);
}

/* the frame is the first length bytes of buf (direct or backed by an array) */
JNI(PipelineSource, nativeQueueFrame)(JNIEnv *env, jobject clazz, jlong p, jobject buf,
	jint width, jint height, jint type, jlong pts, jint meta, jint length) {

	if (!buf || (length < 0)) return -22;
	uint8_t *data = (*env)->GetDirectBufferAddress(env, buf), *copy = NULL;
	if (!data) {
		jclass c = (*env)->GetObjectClass(env, buf);
		jbyteArray array = (*env)->CallObjectMethod(env, buf, (*env)->GetMethodID(env, c, "array", "()[B"));
		if ((*env)->ExceptionCheck(env)) return -22;
		jint offset = (*env)->CallIntMethod(env, buf, (*env)->GetMethodID(env, c, "arrayOffset", "()I"));
		data = copy = malloc(length > 0 ? length : 1);
		(*env)->GetByteArrayRegion(env, array, offset, length, (jbyte *)copy);
		if ((*env)->ExceptionCheck(env)) {
			free(copy);
			return -22;
		}
	} else if ((*env)->GetDirectBufferCapacity(env, buf) < length) {
		return -22;
	}
	frame_t f = {data, length, width, height, type, meta, pts};
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s) push_next(s, &f, 0);
	pthread_mutex_unlock(&g);
	free(copy);
	return s ? 0 : -19;
}

JNIL(DistributePipeline, nativeCreate)(JNIEnv *env, jobject thiz) {
	return (jlong)(intptr_t)stage_new(DISTRIBUTE, 0);
}

JNIV(DistributePipeline, nativeDestroy)(JNIEnv *env, jobject clazz, jlong p) {
	stage_destroy(p);
}

JNI(DistributePipeline, nativeGetState)(JNIEnv *env, jobject clazz, jlong p) {
	return state_of(p);
}

JNI(DistributePipeline, nativeAdd)(JNIEnv *env, jobject clazz, jlong p, jobject pipeline) {
	int result = 0;
	pthread_mutex_lock(&g);
	stage_t *s = find(p), *o = stage_of(env, pipeline);
	if (!s || !o) {
		result = -19;
	} else {
		int i = 0;
		while ((i < s->nouts) && (s->outs[i] != o)) i++;
		if (i == s->nouts) {
			if (s->nouts < MAX_OUTS) s->outs[s->nouts++] = o; else result = -12;
		}
	}
	pthread_mutex_unlock(&g);
	return result;
}

/* removing a stage that is not an output is no error */
JNI(DistributePipeline, nativeRemove)(JNIEnv *env, jobject clazz, jlong p, jobject pipeline) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p), *o = stage_of(env, pipeline);
	for (int i = 0; s && (i < s->nouts); i++) {
		if (s->outs[i] == o) {
			memmove(&s->outs[i], &s->outs[i + 1], (s->nouts - i - 1) * sizeof(stage_t *));
			s->nouts--;
			break;
		}
	}
	pthread_mutex_unlock(&g);
	return s ? 0 : -19;
}

JNI(DistributePipeline, nativeGetCounts)(JNIEnv *env, jobject clazz, jlong p) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	int result = s ? s->nouts : 0;
	pthread_mutex_unlock(&g);
	return result;
}

JNI(DistributePipeline, nativeStart)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, RUNNING);
}

JNI(DistributePipeline, nativeStop)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, READY);
}

JNIL(PtsCalcPipeline, nativeCreate)(JNIEnv *env, jobject thiz) {
	return (jlong)(intptr_t)stage_new(PTS, 0);
}

JNIV(PtsCalcPipeline, nativeDestroy)(JNIEnv *env, jobject clazz, jlong p) {
	stage_destroy(p);
}

JNI(PtsCalcPipeline, nativeGetState)(JNIEnv *env, jobject clazz, jlong p) {
	return state_of(p);
}

JNI(PtsCalcPipeline, nativeSetEnable)(JNIEnv *env, jobject clazz, jlong p, jboolean enable) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s) s->enable = enable;
	pthread_mutex_unlock(&g);
	return s ? 0 : -19;
}

JNI(PtsCalcPipeline, nativeSetPipeline)(JNIEnv *env, jobject clazz, jlong p, jobject next) {
	return set_next(env, p, next);
}

JNI(PtsCalcPipeline, nativeStart)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, RUNNING);
}

JNI(PtsCalcPipeline, nativeStop)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, READY);
}

/* ---------------------------------------------------------------- preview */

JNIL(PreviewPipeline, nativeCreate)(JNIEnv *env, jobject thiz, jobject assets) {
	return (jlong)(intptr_t)stage_new(PREVIEW, 0);
}

JNIV(PreviewPipeline, nativeDestroy)(JNIEnv *env, jobject thiz, jlong p) {
	stage_destroy(p);
}

JNI(PreviewPipeline, nativeGetState)(JNIEnv *env, jobject thiz, jlong p) {
	return state_of(p);
}

JNI(PreviewPipeline, nativeSetPipeline)(JNIEnv *env, jobject thiz, jlong p, jobject next) {
	return set_next(env, p, next);
}

/* nothing is drawn: the surface and the frame rate limit are not kept */
JNI(PreviewPipeline, nativeSetPreviewSurface)(JNIEnv *env, jobject clazz, jlong p, jobject surface, jint type) {
	return state_of(p) != RELEASED ? 0 : -19;
}

JNI(PreviewPipeline, nativeSetMaxFps)(JNIEnv *env, jobject thiz, jlong p, jint max_fps) {
	return state_of(p) != RELEASED ? 0 : -19;
}

/* the preview shows frames as they come: the size is the frames' own */
JNI(PreviewPipeline, nativeSetVideoSize)(JNIEnv *env, jobject clazz, jlong p, jint mode, jint width, jint height) {
	return state_of(p) != RELEASED ? 0 : -19;
}

JNI(PreviewPipeline, nativeStart)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, RUNNING);
}

JNI(PreviewPipeline, nativeStop)(JNIEnv *env, jobject clazz, jlong p) {
	return set_state(p, READY);
}

/* ---------------------------------------------------------------- camera input */

static void add_frame(stage_t *s, size_t off, size_t len, int width, int height, int meta) {
	if ((s->nframes & 63) == 0) s->index = realloc(s->index, (s->nframes + 64) * sizeof(frame_t));
	frame_t f = {s->map + off, (int)len, width, height, s->type, meta, 0};
	s->index[s->nframes++] = f;
}

/* concatenated JPEG frames: SOI, marker segments (size in SOFn), entropy-coded data, EOI */
static int parse_mjpeg(stage_t *s) {
	const uint8_t *m = s->map;
	const size_t n = s->size;
	size_t i = 0;
	while ((i + 1 < n) && (m[i] == 0xff) && (m[i + 1] == 0xd8)) {
		const size_t start = i;
		int width = 0, height = 0, marker = 0;
		i += 2;
		while (marker != 0xd9) {
			while ((i + 1 < n) && (m[i] == 0xff) && (m[i + 1] == 0xff)) i++;
			if ((i + 1 >= n) || (m[i] != 0xff)) return -22;
			marker = m[i + 1];
			if ((marker == 0xd9) || (marker == 0x01) || ((marker >= 0xd0) && (marker <= 0xd7))) {
				i += 2;
				continue;
			}
			if (i + 4 > n) return -22;
			const size_t len = (m[i + 2] << 8) | m[i + 3];
			if ((marker >= 0xc0) && (marker <= 0xcf) && (marker != 0xc4) && (marker != 0xc8) && (marker != 0xcc) && (i + 9 <= n)) {
				height = (m[i + 5] << 8) | m[i + 6];
				width = (m[i + 7] << 8) | m[i + 8];
			}
			i += 2 + len;
			if (marker == 0xda) {	/* scan data ends at a marker other than a restart */
				while ((i + 1 < n) && !((m[i] == 0xff) && (m[i + 1] != 0) && ((m[i + 1] < 0xd0) || (m[i + 1] > 0xd7)))) i++;
			}
		}
		if ((width <= 0) || (height <= 0)) return -22;
		add_frame(s, start, i - start, width, height, KEY_FRAME);
	}
	return s->nframes > 0 ? 0 : -22;
}

typedef struct {
	const uint8_t *p;
	size_t n, bit;
} bits_t;

static unsigned u(bits_t *b, int count) {
	unsigned v = 0;
	while (count--) {
		const size_t byte = b->bit >> 3;
		v = (v << 1) | ((byte < b->n) ? (b->p[byte] >> (7 - (b->bit & 7))) & 1 : 0);
		b->bit++;
	}
	return v;
}

static unsigned ue(bits_t *b) {
	int zeros = 0;
	while ((u(b, 1) == 0) && (zeros < 32)) zeros++;
	return ((1u << zeros) - 1) + u(b, zeros);
}

static int se(bits_t *b) {
	const unsigned v = ue(b);
	return (v & 1) ? (int)((v + 1) / 2) : -(int)(v / 2);
}

/* the picture size in an SPS (NAL payload after the header) */
static void parse_sps(const uint8_t *nal, size_t len, int *width, int *height) {
	uint8_t *rbsp = malloc(len + 1);
	size_t n = 0;
	for (size_t i = 0; i < len; i++) {	/* drop emulation prevention bytes */
		if ((i >= 2) && (nal[i] == 3) && (nal[i - 1] == 0) && (nal[i - 2] == 0)) continue;
		rbsp[n++] = nal[i];
	}
	bits_t b = {rbsp, n, 0};
	const unsigned profile = u(&b, 8);
	u(&b, 16);
	ue(&b);
	unsigned chroma = 1;
	if ((profile == 100) || (profile == 110) || (profile == 122) || (profile == 244) || (profile == 44) || (profile == 83)
		|| (profile == 86) || (profile == 118) || (profile == 128) || (profile == 138) || (profile == 139) || (profile == 134) || (profile == 135)) {
		chroma = ue(&b);
		if (chroma == 3) u(&b, 1);
		ue(&b);
		ue(&b);
		u(&b, 1);
		if (u(&b, 1)) {
			for (int i = 0; i < ((chroma != 3) ? 8 : 12); i++) {
				if (u(&b, 1)) {
					int last = 8, next = 8;
					for (int j = 0; j < ((i < 6) ? 16 : 64); j++) {
						if (next != 0) next = (last + se(&b) + 256) % 256;
						if (next != 0) last = next;
					}
				}
			}
		}
	}
	ue(&b);
	const unsigned poc_type = ue(&b);
	if (poc_type == 0) {
		ue(&b);
	} else if (poc_type == 1) {
		u(&b, 1);
		se(&b);
		se(&b);
		for (unsigned i = ue(&b); i > 0; i--) se(&b);
	}
	ue(&b);
	u(&b, 1);
	const unsigned mbs_w = ue(&b) + 1, map_h = ue(&b) + 1, frame_mbs_only = u(&b, 1);
	if (!frame_mbs_only) u(&b, 1);
	u(&b, 1);
	unsigned left = 0, right = 0, top = 0, bottom = 0;
	if (u(&b, 1)) {
		left = ue(&b);
		right = ue(&b);
		top = ue(&b);
		bottom = ue(&b);
	}
	const unsigned crop_x = ((chroma == 1) || (chroma == 2)) ? 2 : 1;
	const unsigned crop_y = ((chroma == 1) ? 2 : 1) * (2 - frame_mbs_only);
	*width = (int)(mbs_w * 16 - (left + right) * crop_x);
	*height = (int)((2 - frame_mbs_only) * map_h * 16 - (top + bottom) * crop_y);
	free(rbsp);
}

/* position of the next 00 00 01 at or after i, else n */
static size_t next_start(const uint8_t *m, size_t n, size_t i) {
	for (; i + 3 <= n; i++) if ((m[i] == 0) && (m[i + 1] == 0) && (m[i + 2] == 1)) return i;
	return n;
}

/* H.264 Annex-B split into access units: a new one begins at an AUD, SEI, SPS, PPS (or 14-18)
 * or at the first slice of a picture (first_mb_in_slice 0) after a slice */
static int parse_h264(stage_t *s) {
	const uint8_t *m = s->map;
	const size_t n = s->size;
	int width = 0, height = 0, seen_slice = 0, key = 0;
	size_t au = n;
	for (size_t i = next_start(m, n, 0); i < n; ) {
		const size_t begin = ((i > 0) && (m[i - 1] == 0)) ? i - 1 : i, header = i + 3;
		const size_t end = next_start(m, n, header);
		if (header >= n) break;
		const int type = m[header] & 0x1f;
		const int slice = (type == 1) || (type == 5);
		const int first = slice && (header + 1 < n) && (m[header + 1] & 0x80);
		if (au == n) {
			au = begin;
		} else if (seen_slice && (first || (type == 6) || (type == 7) || (type == 8) || (type == 9) || ((type >= 14) && (type <= 18)))) {
			add_frame(s, au, begin - au, width, height, key ? KEY_FRAME : 0);
			au = begin;
			seen_slice = key = 0;
		}
		if ((type == 7) && (width == 0)) parse_sps(m + header + 1, end - header - 1, &width, &height);
		seen_slice |= slice;
		key |= type == 5;
		i = end;
	}
	if (seen_slice) add_frame(s, au, n - au, width, height, key ? KEY_FRAME : 0);
	if ((s->nframes == 0) || (width <= 0) || (height <= 0)) return -22;
	for (int i = 0; i < s->nframes; i++) {	/* units before the first SPS take its size */
		s->index[i].width = width;
		s->index[i].height = height;
	}
	return 0;
}

/* ---------------------------------------------------------------- camera */

static void *camera_run(void *arg) {
	stage_t *s = arg;
	struct timespec next;
	clock_gettime(CLOCK_MONOTONIC, &next);
	pthread_mutex_lock(&g);
	for (int i = 0; !s->stop; ) {
		const int rc = pthread_cond_timedwait(&s->cond, &g, &next);
		if (s->stop) break;
		if (rc != ETIMEDOUT) continue;
		frame_t f = s->index[i];
		f.pts = now_us();
		push_next(s, &f, 0);
		i = (i + 1) % s->nframes;
		const int64_t period = (int64_t)(1e9 / s->fps);
		int64_t t = (int64_t)next.tv_sec * 1000000000 + next.tv_nsec + period;
		if (t < f.pts * 1000) t = f.pts * 1000;	/* late: no burst to catch up */
		next.tv_sec = t / 1000000000;
		next.tv_nsec = t % 1000000000;
	}
	pthread_mutex_unlock(&g);
	return NULL;
}

JNIL(UVCPipeline, nativeCreate)(JNIEnv *env, jobject thiz) {
	stage_t *s = stage_new(CAMERA, 0);
	s->fps = RATES[0];
	return (jlong)(intptr_t)s;
}

JNIV(UVCPipeline, nativeDestroy)(JNIEnv *env, jobject clazz, jlong p) {
	stage_destroy(p);
}

JNI(UVCPipeline, nativeGetState)(JNIEnv *env, jobject clazz, jlong p) {
	return state_of(p);
}

/* connects the camera to its input file; the USB file descriptor is not used (no USB I/O) */
JNI(UVCPipeline, nativeConnect)(JNIEnv *env, jobject clazz, jlong p, jint fd, jstring input) {
	if (!input) return -2;
	const char *path = (*env)->GetStringUTFChars(env, input, NULL);
	const int file = open(path, O_RDONLY);
	(*env)->ReleaseStringUTFChars(env, input, path);
	if (file < 0) return -errno;
	struct stat st;
	void *map = ((fstat(file, &st) == 0) && (st.st_size >= 4))
		? mmap(NULL, st.st_size, PROT_READ, MAP_PRIVATE, file, 0) : MAP_FAILED;
	close(file);
	if (map == MAP_FAILED) return -22;
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	int result = -19;
	if (s && !s->map) {
		const uint8_t *m = map;
		s->map = map;
		s->size = st.st_size;
		s->type = ((m[0] == 0xff) && (m[1] == 0xd8)) ? RAW_FRAME_MJPEG : RAW_FRAME_H264;
		result = (s->type == RAW_FRAME_MJPEG) ? parse_mjpeg(s) : parse_h264(s);
		if (result == 0) {
			s->width = s->index[0].width;
			s->height = s->index[0].height;
		} else {
			munmap(map, st.st_size);
			s->map = NULL;
			s->nframes = 0;
		}
	} else {
		munmap(map, st.st_size);
	}
	pthread_mutex_unlock(&g);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_serenegiant_usb_uvc_UVCPipeline_nativeGetSupportedSize(JNIEnv *env, jobject clazz, jlong p) {
	char json[512], *o = json;
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s && s->map) {
		o += sprintf(o, "{\"formats\":[{\"frame_type\":%d,\"default\":0,\"size\":[\"%dx%d\"],\"frameRate\":[[",
			s->type, s->width, s->height);
		for (int i = 0; i < NRATES; i++) o += sprintf(o, "%s\"%.1f\"", i ? "," : "", RATES[i]);
		sprintf(o, "]]}]}");
	}
	pthread_mutex_unlock(&g);
	return (s && s->map) ? (*env)->NewStringUTF(env, json) : NULL;
}

JNI(UVCPipeline, nativeSetVideoSize)(JNIEnv *env, jobject clazz, jlong p, jint type, jint width, jint height, jfloat fps) {
	int result = -19;
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s && s->map) {
		result = -22;
		for (int i = 0; i < NRATES; i++) {
			if ((type == s->type) && (width == s->width) && (height == s->height) && (fps == RATES[i])) {
				s->fps = fps;
				result = 0;
			}
		}
	}
	pthread_mutex_unlock(&g);
	return result;
}

JNI(UVCPipeline, nativeSetPipeline)(JNIEnv *env, jobject clazz, jlong p, jobject next) {
	return set_next(env, p, next);
}

JNI(UVCPipeline, nativeStart)(JNIEnv *env, jobject clazz, jlong p) {
	int result = -19;
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s && s->map) {
		result = 0;
		if (!s->has_thread) {
			s->stop = 0;
			s->state = RUNNING;
			s->has_thread = pthread_create(&s->thread, NULL, camera_run, s) == 0;
		}
	}
	pthread_mutex_unlock(&g);
	return result;
}

JNI(UVCPipeline, nativeStop)(JNIEnv *env, jobject clazz, jlong p) {
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	if (s) {
		camera_stop(s);
		if (find(p) == s) s->state = READY;
	}
	pthread_mutex_unlock(&g);
	return s ? 0 : -19;
}

static jlong supports(jlong p, int unit) {
	jlong result = 0;
	pthread_mutex_lock(&g);
	if (find(p)) {
		for (int i = 0; i < NCTRLS; i++) if (CTRLS[i].unit == unit) result |= CTRLS[i].bits;
	}
	pthread_mutex_unlock(&g);
	return result;
}

JNIL(UVCPipeline, nativeGetCtrlSupports)(JNIEnv *env, jobject clazz, jlong p) {
	return supports(p, 0);
}

JNIL(UVCPipeline, nativeGetProcSupports)(JNIEnv *env, jobject clazz, jlong p) {
	return supports(p, 1);
}

/* ---------------------------------------------------------------- camera controls */

static int ctrl_index(const char *name) {
	for (int i = 0; i < NCTRLS; i++) if (!strcmp(CTRLS[i].name, name)) return i;
	return -1;
}

static int in_range(const ctrl_t *c, int v) {
	if (!c->packed) return (v >= c->min) && (v <= c->max);
	return ((v >> 16) >= (c->min >> 16)) && ((v >> 16) <= (c->max >> 16))
		&& ((v & 0xffff) >= (c->min & 0xffff)) && ((v & 0xffff) <= (c->max & 0xffff));
}

static int ctrl_get(jlong p, const char *name) {
	const int i = ctrl_index(name);
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	const int result = (s && (i >= 0)) ? s->cur[i] : 0;
	pthread_mutex_unlock(&g);
	return result;
}

/* 0, -19 for no camera, -22 for an unknown control or a value out of its range */
static int ctrl_set(jlong p, const char *name, int value) {
	const int i = ctrl_index(name);
	pthread_mutex_lock(&g);
	stage_t *s = find(p);
	const int result = !s ? -19 : ((i < 0) || !in_range(&CTRLS[i], value)) ? -22 : 0;
	if (result == 0) s->cur[i] = value;
	pthread_mutex_unlock(&g);
	return result;
}

static void set_field(JNIEnv *env, jobject thiz, const char *prefix, const char *suffix, int value) {
	char name[64];
	snprintf(name, sizeof(name), "m%s%s", prefix, suffix);
	jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, thiz), name, "I");
	if (f) (*env)->SetIntField(env, thiz, f, value);
	else (*env)->ExceptionClear(env);	/* a field the class does not declare is skipped */
}

/* fills those of the Java fields m<prefix>Min/Max/Def of the control that the class declares */
static int ctrl_update(JNIEnv *env, jobject thiz, jlong p, const char *name, const char *prefix) {
	const int i = ctrl_index(name);
	pthread_mutex_lock(&g);
	const int ok = find(p) && (i >= 0);
	pthread_mutex_unlock(&g);
	if (!ok) return -19;
	const ctrl_t *c = &CTRLS[i];
	if (c->packed) {
		char half[64];
		snprintf(half, sizeof(half), "%sBlue", prefix);
		set_field(env, thiz, half, "Min", c->min >> 16);
		set_field(env, thiz, half, "Max", c->max >> 16);
		set_field(env, thiz, half, "Def", c->def >> 16);
		snprintf(half, sizeof(half), "%sRed", prefix);
		set_field(env, thiz, half, "Min", c->min & 0xffff);
		set_field(env, thiz, half, "Max", c->max & 0xffff);
		set_field(env, thiz, half, "Def", c->def & 0xffff);
	} else {
		set_field(env, thiz, prefix, "Min", c->min);
		set_field(env, thiz, prefix, "Max", c->max);
		set_field(env, thiz, prefix, "Def", c->def);
	}
	return (*env)->ExceptionCheck(env) ? -22 : 0;
}

static int with_name(JNIEnv *env, jstring jname, jlong p, int value, int set) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const int result = set ? ctrl_set(p, name, value) : ctrl_get(p, name);
	(*env)->ReleaseStringUTFChars(env, jname, name);
	return result;
}

JNI(UVCPipeline, nativeGetCtrl)(JNIEnv *env, jobject clazz, jlong p, jstring name) {
	return with_name(env, name, p, 0, 0);
}

JNI(UVCPipeline, nativeSetCtrl)(JNIEnv *env, jobject clazz, jlong p, jstring name, jint value) {
	return with_name(env, name, p, value, 1);
}

JNIEXPORT jintArray JNICALL Java_com_serenegiant_usb_uvc_UVCPipeline_nativeGetCtrlInfo(JNIEnv *env, jobject clazz, jlong p, jstring jname) {
	const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
	const int i = ctrl_index(name);
	const jint v[4] = {i >= 0 ? CTRLS[i].min : 0, i >= 0 ? CTRLS[i].max : 0, i >= 0 ? CTRLS[i].def : 0, ctrl_get(p, name)};
	(*env)->ReleaseStringUTFChars(env, jname, name);
	if (i < 0) return NULL;
	jintArray result = (*env)->NewIntArray(env, 4);
	(*env)->SetIntArrayRegion(env, result, 0, 4, v);
	return result;
}

/* the per-control natives of UVCPipelineEx */
#define CTRL(X, PREFIX) \
	JNI(UVCPipeline, nativeSet##X)(JNIEnv *env, jobject clazz, jlong p, jint value) { return ctrl_set(p, #X, value); } \
	JNI(UVCPipeline, nativeGet##X)(JNIEnv *env, jobject clazz, jlong p) { return ctrl_get(p, #X); } \
	JNI(UVCPipeline, nativeUpdate##X##Limit)(JNIEnv *env, jobject thiz, jlong p) { return ctrl_update(env, thiz, p, #X, PREFIX); }
/* relative controls with a speed: the stand-in moves nothing, so only the direction is kept */
#define CTRL_REL(X) \
	JNI(UVCPipeline, nativeSet##X)(JNIEnv *env, jobject clazz, jlong p, jint direction, jint step) { return ctrl_set(p, #X, direction); } \
	JNI(UVCPipeline, nativeGet##X)(JNIEnv *env, jobject clazz, jlong p) { return ctrl_get(p, #X); } \
	JNI(UVCPipeline, nativeUpdate##X##Limit)(JNIEnv *env, jobject thiz, jlong p) { return ctrl_update(env, thiz, p, #X, #X); }

CTRL(AnalogVideoStandard, "AnalogVideoStandard")
CTRL(BacklightComp, "BacklightComp")
CTRL(Brightness, "Brightness")
CTRL(Contrast, "Contrast")
CTRL(DigitalMultiplier, "Multiplier")
CTRL(DigitalMultiplierLimit, "MultiplierLimit")
CTRL(Exposure, "Exposure")
CTRL(ExposureRel, "ExposureRel")
CTRL(ExposurePriority, "ExposurePriority")
CTRL(Focus, "Focus")
CTRL(FocusRel, "FocusRel")
CTRL(Iris, "Iris")
CTRL(IrisRel, "IrisRel")
CTRL(Gain, "Gain")
CTRL(Gamma, "Gamma")
CTRL(Hue, "Hue")
CTRL(Pan, "Pan")
CTRL(PowerlineFrequency, "PowerlineFrequency")
CTRL(Roll, "Roll")
CTRL(Saturation, "Saturation")
CTRL(Sharpness, "Sharpness")
CTRL(Tilt, "Tilt")
CTRL(WhiteBlance, "WhiteBlance")
CTRL(WhiteBlanceCompo, "WhiteBlanceCompo")
CTRL(Zoom, "Zoom")
CTRL(ZoomRel, "ZoomRel")
CTRL_REL(PanRel)
CTRL_REL(TiltRel)
CTRL_REL(RollRel)

/* pan and tilt together: both or neither are set; read back as (pan << 16) + tilt */
JNI(UVCPipeline, nativeSetPanTilt)(JNIEnv *env, jobject clazz, jlong p, jint pan, jint tilt) {
	const ctrl_t *cp = &CTRLS[ctrl_index("Pan")], *ct = &CTRLS[ctrl_index("Tilt")];
	if (!in_range(cp, pan) || !in_range(ct, tilt)) return -22;
	const int result = ctrl_set(p, "Pan", pan);
	return result ? result : ctrl_set(p, "Tilt", tilt);
}

JNIL(UVCPipeline, nativeGetPanTilt)(JNIEnv *env, jobject clazz, jlong p) {
	return ((jlong)ctrl_get(p, "Pan") << 16) + ctrl_get(p, "Tilt");
}

JNI(UVCPipeline, nativeUpdatePanTiltLimit)(JNIEnv *env, jobject thiz, jlong p) {
	const int result = ctrl_update(env, thiz, p, "Pan", "Pan");
	return result ? result : ctrl_update(env, thiz, p, "Tilt", "Tilt");
}
