/*
 * Native-backed CZMQ frame type that adds nothing to Czmq.
 */
package com.zaldedor.zmq;

public class CzFrame extends Czmq {}
