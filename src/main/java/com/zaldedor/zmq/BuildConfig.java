package com.zaldedor.zmq;

public final class BuildConfig {}
