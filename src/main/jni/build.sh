#!/usr/bin/env bash
# Builds the app's JNI glue (src/main/jni) and the native stand-ins (stubs/native) into target/native,
# the folder on the tests' java.library.path; Debian's libzmq, czmq and libsodium are linked in beside them.
set -euo pipefail
cd "$(dirname "$0")/../../.."
O=target/native
J=${JAVA_HOME:?}/include
mkdir -p "$O"
for l in zmq czmq sodium; do ln -sf "$(gcc -print-file-name=lib$l.so)" "$O/lib$l.so"; done
lib() { local n=$1; shift; gcc -shared -fPIC -O2 -Wall -I"$J" -I"$J/linux" -Istubs/native/include -o "$O/lib$n.so" "$@" -L"$O" -Wl,-rpath,'$ORIGIN'; }
# ZeroMQ: empty stand-ins of the NDK C++ runtime and the maker's native helper, then the glue.
lib c++_shared stubs/native/c++_shared.c
lib common stubs/native/common.c
lib zmq-jni src/main/jni/zmq/*.c -lzmq -lpthread
# Zyre: the stand-in libzyre first, then its glue. zyre-jni takes every .c in src/main/jni/zyre/:
# Czmq.java loads no JNI library of its own, so Czmq's natives go into a file there too.
lib zyre stubs/native/zyre/zyre.c -lczmq -lzmq -lpthread
lib zyre-jni src/main/jni/zyre/*.c -lzyre -lczmq -lzmq -lpthread
# UVC camera and frame pipeline stand-in, loaded by com.serenegiant.usb.uvc.NativeLibLoader.
lib uvcpipeline stubs/native/uvc/uvcpipeline.c -lpthread
# Peer stand-in: the desktop program's stand-in, a command run beside the app (README).
gcc -O2 -Wall -Istubs/native/include -o "$O/peer" stubs/peer/peer.c -L"$O" -lzyre -lczmq -lzmq -Wl,-rpath,'$ORIGIN'
