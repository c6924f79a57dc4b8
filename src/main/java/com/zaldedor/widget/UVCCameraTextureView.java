/*
 * A TextureView that shows camera frames drawn into it elsewhere and listens to its own
 * SurfaceTexture events. It wraps the texture in a lazily created Surface for the producer and
 * calls an optional Callback on surface events. It also updates a StatsCounter on each texture
 * update for the fps getters. Once an aspect ratio is set, it measures itself to that ratio inside
 * the space it is given.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.common.utils.StatsCounter;

//--------------------------------------------------------------------------------
public class UVCCameraTextureView extends TextureView
	implements TextureView.SurfaceTextureListener, CameraViewInterface {
//--------------------------------------------------------------------------------

	private boolean surfaceAvailable;
	private Surface surface;
	/**
	 * A value of -1 means no ratio is set, and onMeasure then keeps the parent's specs.
	 */
	private double aspectRatio = -1.0;

	private final StatsCounter fpsCounter = new StatsCounter(); 
	private Callback callback;
	
	public UVCCameraTextureView(final Context context) {
		this(context, null, 0);
	}
	
	public UVCCameraTextureView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public UVCCameraTextureView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setSurfaceTextureListener(this);
		setClickable(true);
	}

	/**
	 * The frames are drawn into this view's Surface by its producer, so pausing and resuming
	 * rendering have nothing to do here.
	 */
	public void pauseRendering() {
		// no-op
	}

	public void resumeRendering() {
		// no-op
	}

	public boolean hasSurface() {
		return surfaceAvailable;
	}

	public float getFps() {
		return fpsCounter.getCurrent();
	}

	public float getTotalFps() {
		return fpsCounter.getAverage();
	}

	public Surface getSurface() {
		// The Surface is created on first request, then reused until released. It stays null while
		// getSurfaceTexture returns null.
		if (surface == null) {
			final SurfaceTexture st = getSurfaceTexture();
			if (st != null) {
				surface = new Surface(st);
			}
		}
		return surface;
	}

	public void releaseSurface() {
		if (surface != null) {
			// The field is cleared after release, so the next getSurface builds a new Surface from
			// the current texture.
			surface.release();
			surface = null;
		}
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		if (aspectRatio > 0.0) {
			final int widthSize = MeasureSpec.getSize(widthMeasureSpec);
			final int heightSize = MeasureSpec.getSize(heightMeasureSpec);
			final int paddingWidth = getPaddingLeft() + getPaddingRight();
			final int paddingHeight = getPaddingTop() + getPaddingBottom();

			final int width = widthSize - paddingWidth;
			final int height = heightSize - paddingHeight;

			// For example, a 1000x500 content area with ratio 1.5 gives currentRatio 2.0 and a
			// delta of -0.25. The width then shrinks to 500 * 1.5 = 750 and the height stays 500.
			final double currentRatio = width / (double)height;
			final double ratioDelta = (aspectRatio / currentRatio) - 1.0;
			// Differences within 1% keep the parent's specs unchanged.
			final boolean relayoutRequired = Math.abs(ratioDelta) > 0.01;
			if (relayoutRequired) {
				final int newWidth, newHeight;

				if (ratioDelta > 0.0) {
					// shrink height
					newWidth = width;
					newHeight = (int)(newWidth / aspectRatio);
				} else {
					// shrink width
					newHeight = height;
					newWidth = (int)(newHeight * aspectRatio);
				}

				// Padding is added back, and both sizes are forced with EXACTLY so the parent's
				// limits cannot change them.
				super.onMeasure(
					MeasureSpec.makeMeasureSpec(newWidth + paddingWidth, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(newHeight + paddingHeight, MeasureSpec.EXACTLY));
				return;
			}
		}

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
		surfaceAvailable = true;
		if (callback != null) {
			callback.onSurfaceDestroyed(this, getSurface());
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(final SurfaceTexture surface) {
		surfaceAvailable = false;
		if (callback != null) {
			callback.onSurfaceCreated(this, getSurface());
		}
		// The wrapper Surface is released here. Returning true lets the TextureView release the
		// SurfaceTexture itself.
		if (this.surface != null) {
			this.surface.release();
			this.surface = null;
		}
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(final SurfaceTexture surface, final int width, final int height) {
		if (callback != null) {
			callback.onSurfaceChanged(this, getSurface(), width, height);
		}
	}

	@Override
	public void onSurfaceTextureUpdated(final SurfaceTexture surface) {
		// This runs once per new frame, so the counter's rates are frame rates.
		fpsCounter.update();
	}

	public void setAspectRatio(final double aspectRatio) {
		// Negative ratios are rejected. A ratio of 0 is accepted and, because it fails the > 0
		// test in onMeasure, turns the ratio off. A layout is requested only when the value
		// actually changes.
		if (aspectRatio < 0.0) {
			throw new IllegalArgumentException();
		}

		if (this.aspectRatio != aspectRatio) {
			this.aspectRatio = aspectRatio;
			requestLayout();
		}
	}

	public void setCallback(final Callback callback) {
		this.callback = callback;
	}
}
