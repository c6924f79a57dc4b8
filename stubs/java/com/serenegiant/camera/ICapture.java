/*
 * Stand-in for the camera library's still-capture contract (ICapture), implemented by
 * PreviewPipeline; no caller uses it as a type, so it declares nothing.
 */
package com.serenegiant.camera;

public interface ICapture {
}
