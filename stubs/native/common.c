/*
 * Stand-in for libcommon.so, the native helper library of the app's library maker, which the
 * ZeroMQ and Zyre classes load before libzmq. Nothing the app calls lives in it (the JNI glue is
 * in libzmq-jni.so and libzyre-jni.so), so this library is empty: it only lets
 * System.loadLibrary("common") succeed.
 */
