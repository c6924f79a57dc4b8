/*
 * Empty marker interface for frame subscribers; it declares no methods.
 */
package com.zaldedor.publishing;

public interface IFrameSubscriber {
}
