/*
 * Lets a caller attach a downstream pipeline, stop it and release it.
 */
package com.serenegiant.usb.uvc;

public interface PipelineController {
	void setPipeline(IPipeline pipeline);
	void stop();
    void release();
}
