/*
 * Marker interface that adds no members to Encoder, so implementers are plain Encoders.
 */
package com.serenegiant.media;

public interface ControllableEncoder extends Encoder {

}
