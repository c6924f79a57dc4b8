/*
 * Contract for reporting a view's Surface lifecycle: each callback passes the reporting view
 * together with its Surface.
 */
package com.zaldedor.widget;

import android.view.Surface;

public interface CameraViewInterface extends AspectRatioViewInterface {
    public static interface Callback {
        public void onSurfaceCreated(CameraViewInterface view, Surface surface);
        /**
         * width and height are the surface's new size.
         */
        public void onSurfaceChanged(CameraViewInterface view, Surface surface, final int width, final int height);
        public void onSurfaceDestroyed(CameraViewInterface view, Surface surface);
    }
}
