/*
 * Subtype of IFramePublisher that adds no methods of its own.
 */
package com.zaldedor.sensor;

import com.zaldedor.publishing.IFramePublisher;

public interface IVideoPublisher extends IFramePublisher {
}
