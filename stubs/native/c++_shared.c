/*
 * Stand-in for libc++_shared.so, the NDK's shared C++ runtime that the app's Java classes load
 * before the ZeroMQ libraries. On this machine the system's C and C++ runtimes serve those
 * libraries, so this library is empty: it only lets System.loadLibrary("c++_shared") succeed.
 */
