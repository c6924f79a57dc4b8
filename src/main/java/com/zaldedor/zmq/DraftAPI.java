package com.zaldedor.zmq;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a call into libzmq's DRAFT API (socket groups, routing ids, the draft socket types), which
 * a libzmq built without that API does not serve.
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.CONSTRUCTOR, ElementType.FIELD})
public @interface DraftAPI {
}
