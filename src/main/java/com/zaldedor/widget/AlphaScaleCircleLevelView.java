/*
 * Draws a white center dot with fading, shrinking filled circles around it to show a level value.
 * setLevel writes a new circle into the next of 10 slots, with its radius scaled from the level, a
 * life of 800 ms and full opacity. A Choreographer frame callback on the handler's thread ages
 * every slot each frame, and onDraw paints the slots that are still alive. The shared slot arrays
 * and the paint are guarded by lock. onLayout must run before setLevel gives circles any size, and
 * startAnimation must run for them to fade.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Choreographer;
import android.view.View;

import lib.common.utils.HandlerFactory;

public class AlphaScaleCircleLevelView extends View implements ILevelPreviewView {
	private static final String TAG = AlphaScaleCircleLevelView.class.getSimpleName();

	private final Handler handler;
	private final Object lock = new Object();
	private final Paint paint = new Paint();

	/**
	 * radii, alphas and lifetimes are parallel arrays that form a 10-slot ring, one circle per
	 * index.
	 */
	private final float[] radii = new float[10];
	private final float[] alphas = new float[10];
	private final long[] lifetimes = new long[10];

	private int color;
	private float currentLevel;

	private float centerX, centerY;
	private float maxRadius;
	private float shrinkSpeed;
	/**
	 * writeIndex is the next slot setLevel overwrites, which is also the oldest circle.
	 */
	private int writeIndex;
	/**
	 * The choreographer stays null until the task posted in the constructor runs on the handler's
	 * thread.
	 */
	private Choreographer choreographer;

	public AlphaScaleCircleLevelView(final Context context) {
		this(context, null, 0);
	}

	public AlphaScaleCircleLevelView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlphaScaleCircleLevelView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		new Matrix();
		color = Color.WHITE;
		currentLevel = 0.001f;
		writeIndex = 0;
		setClickable(true);
		handler = HandlerFactory.createHandler(TAG);
		for (int i = 0; i < 10; i++) {
			radii[i] = 0.0f;
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		// Choreographer.getInstance belongs to the calling thread's looper, so frame callbacks run
		// on the handler's thread rather than the UI thread.
		handler.post(() -> choreographer = Choreographer.getInstance());
	}

	/**
	 * アニメーション停止
	 */
	public void stopAnimation() {
		if (choreographer != null) {
			choreographer.removeFrameCallback(frameCallback);
		}
	}

	/**
	 * アニメーション開始
	 */
	public void startAnimation() {
		// The runnable re-posts itself until the constructor's task has set choreographer, then
		// registers the frame callback once.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (choreographer != null) {
					choreographer.postFrameCallback(frameCallback);
				} else {
					handler.post(this);
				}
			}
		});
	}

	private final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
		private long lastFrameTime = -1;
		private boolean lastUpdated;

		@Override
		public void doFrame(long frameTimeNanos) {
			long sub;
			// The first frame has no previous time, so it assumes 10 ms (1e9 / 100 ns) have
			// passed.
			if (lastFrameTime > 0) {
				sub = frameTimeNanos - lastFrameTime;
			} else {
				sub = (1000000000L / 100);
			}
			synchronized (lock) {
				boolean updated = false;
				lastFrameTime = frameTimeNanos;
				for (int i = 0; i < 10; i++) {
					// Values keep falling below zero after a circle dies. onDraw skips such slots.
					// Alpha drops 2.5 per frame, so 255 reaches 0 after 102 frames.
					lifetimes[i] -= sub;
					alphas[i] -= 2.5f;
					radii[i] -= shrinkSpeed;
					updated |= (lifetimes[i] > 0) && (alphas[i] > 0);
				}
				// Redrawing one frame after the last circle dies erases it from the screen.
				if (updated || lastUpdated) {
					postInvalidate();
				}
				lastUpdated = updated;
			}
			// The callback reschedules itself every frame until stopAnimation removes it.
			choreographer.postFrameCallbackDelayed(frameCallback, 0);
		}
	};

	@Override
	protected void finalize() throws Throwable {
		try {
			handler.getLooper().quit();
		} catch (final Exception e) {
			// ignore
		} finally {
			super.finalize();
		}
	}

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		int index, alpha;
		synchronized (lock) {
			for (int i = 10 - 1; i >= 0; i--) {
				index = (writeIndex + i) % 10;
				alpha = (int)alphas[index];
				// A slot is drawn only while its lifetime, alpha and radius are all positive.
				if ((lifetimes[index] > 0) && (alpha > 0) && (radii[index] > 0)) {
					paint.setAlpha(alpha);
					canvas.drawCircle(centerX, centerY, radii[index], paint);
				}
			}
		}
		paint.setAlpha(255);
		// The 10 px center dot is drawn at full opacity whether or not any circles are alive.
		canvas.drawCircle(centerX, centerY, 10, paint);
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			final int w = right - left;
			final int h = bottom - top;
			centerX = w / 2.0f;
			centerY = h / 2.0f;
			// Example: 200x100 with no padding gives min(100, 50) = 50, and a shrinkSpeed of
			// 50/600 ≈ 0.083 px per frame.
			maxRadius = Math.min(centerX - getPaddingRight() - getPaddingLeft(),
				centerY - getPaddingBottom() - getPaddingTop());
			// Padding larger than half the view makes the value negative, so it is floored at 1.
			if (maxRadius < 0) {
				maxRadius = 1;
			}
			shrinkSpeed = maxRadius / 600;
		}
	}

	/**
	 * 円の色を設定
	 */
	public void setColor(final int color) {
		if (this.color != color) {
			this.color = color;
			synchronized (lock) {
				paint.setColor(this.color);
			}
		}
	}

	/**
	 * レベル値を設定し、新しい円を追加する
	 * @param area レベル値（0.0-1.0）
	 */
	@Override
	public void setLevel(final float area) {
		// Example: area 0.5 gives f 0.3 and level 0.375. Below 0.201 the level floors at 0.00125.
		// At 1.0 it reaches 1.0.
		float f = area - 0.2f;
		if (f < 0.001f) {
			f = 0.001f;
		} else if (f > 0.8f) {
			f = 0.8f;
		}
		currentLevel = f * 1.25f;	// 表示範囲に応じた実サイズへ補正

		synchronized (lock) {
			// Before layout maxRadius is 0, so the radius is 0 and the slot is cleared instead of
			// shown.
			radii[writeIndex] = maxRadius * currentLevel;
			if (radii[writeIndex] <= 0) {
				radii[writeIndex] = 0.0f;
				lifetimes[writeIndex] = 0;
				alphas[writeIndex] = 0.0f;
			} else {
				lifetimes[writeIndex] = 800/*ミリ秒*/ * 1000000;
				alphas[writeIndex] = 255;
			}
			// The index wraps from 9 back to 0, overwriting the oldest circle.
			writeIndex = (writeIndex + 1) % 10;
		}
	}
}
