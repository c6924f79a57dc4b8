/*
 * Shows pressed keys as text labels that appear at random spots near the center, then fade and
 * shrink. handleKeyInput builds a label from the key: a fixed name for space, tab and enter, the
 * typed character, or the key code's name. On ACTION_DOWN it stores the label in the next of 16
 * slots. On other actions it marks matching slots as released, so they fade faster. A
 * Choreographer frame callback on the handler's thread ages every slot, and onDraw paints the
 * labels that are alive, all under lock.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;

import lib.common.utils.HandlerFactory;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;

public class AlphaScaleKeyView extends View
	implements IKeyPreviewView {
	private static final String TAG = AlphaScaleKeyView.class.getSimpleName();

	private final Handler handler;
	private final Object lock = new Object();
	private final Random random = new Random();
	private final Paint paint = new Paint();
	/**
	 * Sixteen KeyData objects are created once in the constructor and reused as a ring.
	 */
	private final KeyData[] keys = new KeyData[16];

	private int color = Color.WHITE;
	/**
	 * nextIndex is the slot the next key-down overwrites, which is the oldest label.
	 */
	private int nextIndex = 0;

	private float centerX, centerY;
	private float radius;
	/**
	 * These are the text sizes, in pixels, lost per frame by released and held labels.
	 */
	private float speed, slowSpeed;

	// 文字表示用
	private final byte[] textBytes = new byte[4];
	private final ByteBuffer textBuffer;

	private Choreographer choreographer;
	public AlphaScaleKeyView(final Context context) {
		this(context, null, 0);
	}

	public AlphaScaleKeyView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AlphaScaleKeyView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// Big-endian, so putInt lays out the code point's bytes in the order that the UTF-32BE
		// decoding below reads them.
		textBuffer = ByteBuffer.wrap(textBytes).order(ByteOrder.BIG_ENDIAN);
		setClickable(true);
		handler = HandlerFactory.createHandler(TAG);
		for (int i = 0; i < 16; i++) {
			keys[i] = new KeyData();
		}
		paint.setColor(color);
		paint.setStyle(Paint.Style.FILL);
		handler.post(() -> choreographer = Choreographer.getInstance());
	}

	/**
	 * キーイベント
	 * @param action ACTION_DOWNの時は表示を追加、それ以外は押しっぱなし状態を解除
	 * @param keyCode AndroidのkeyCode値
	 * @param codePoint ユニコード値, 0以外の時は表示文字列として使う
	 */
	@Override
	public void handleKeyInput(final int action, final int keyCode, final int metaState, final int codePoint, final char uchar) {
		String key;
		((Buffer)textBuffer).clear();
		// The clear on the line before puts the write position at 0, so putInt always fills all
		// four bytes of textBytes.
		textBuffer.putInt(codePoint);
		((Buffer)textBuffer).flip();
		// Space, tab and enter get fixed names, because their characters would draw as blank or
		// invisible text.
		switch (keyCode) {
		case KeyEvent.KEYCODE_SPACE:
			key = "SPACE";
			break;
		case KeyEvent.KEYCODE_TAB:
			key = "TAB";
			break;
		case KeyEvent.KEYCODE_ENTER:
			key = "ENTER";
			break;
		default:
			if (codePoint != 0) {
				try {
					// The four bytes are read as one UTF-32BE character. For example, codePoint
					// 0x41 is stored as 00 00 00 41 and becomes "A".
					key = new String(textBytes, "UTF-32BE");
				} catch (final UnsupportedEncodingException e) {
					key = "";
				}
			} else {
				key = KeyEvent.keyCodeToString(keyCode);
			}
			break;
		}
		// KEYCODEプレフィックスは無いほうが良いのでついていたら削除する
		if (key.startsWith("KEYCODE_")) {
			// 8 is the length of "KEYCODE_". For example, KEYCODE_SHIFT_LEFT becomes SHIFT_LEFT.
			key = key.substring(8);
		}
		// An empty label, from the decoding failure path, is dropped and nothing is redrawn.
		if (!TextUtils.isEmpty(key)) {
			synchronized (lock) {
				final KeyData keyData = keys[nextIndex];
				// ACTION_DOWNのみ
				if (action == KeyEvent.ACTION_DOWN) {
					keyData.text = key;
					keyData.held = true;
					// Example: with a radius of 100, "A" is drawn at 80 px and "ENTER" at 40 px.
					final float sizeRatio = (key.length() > 2 ? 0.4f : 0.8f);
					keyData.textSize = radius * sizeRatio;
					keyData.lifetime = 800/*ミリ秒*/ * 1000000;
					keyData.alpha = 255;
					// Each coordinate is offset by up to half the radius on either side of the
					// center.
					keyData.x = centerX + radius * (random.nextFloat() - 0.5f);
					keyData.y = centerY + radius * (random.nextFloat() - 0.5f);
					nextIndex = (nextIndex + 1) % 16;
				} else {
					// A release clears held on every slot with the same text, including older
					// presses of that key.
					for (int i = 0; i < 16; i++) {
						if (key.equals(keys[i].text)) {
							keys[i].held = false;
						}
					}
				}
			}
			postInvalidate();
		}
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
		private boolean wasAlive;

		@Override
		public void doFrame(final long frameTimeNanos) {
			long sub;
			// The first frame assumes 10 ms have passed.
			if (lastFrameTime > 0) {
				sub = frameTimeNanos - lastFrameTime;
			} else {
				sub = (1000000000L / 100);
			}
			synchronized (lock) {
				boolean updated = false;
				lastFrameTime = frameTimeNanos;
				for (int i = 0; i < 16; i++) {
					final KeyData keyData = keys[i];
					keyData.lifetime -= sub;
					if (keyData.held) {	// テキストを押しっぱなしにしている時はゆっくり消える
						keyData.alpha -= 2.5f;
						keyData.textSize -= slowSpeed;
					} else {
						// A released label loses 8 alpha per frame, so it vanishes after 32
						// frames. A held label loses 2.5 per frame and lasts up to 102 frames,
						// within the 800 ms lifetime.
						keyData.alpha -= 8.0f;
						keyData.textSize -= speed;
					}
					updated |= keyData.isAlive();
				}
				// (updated == true) : 1つ以上のテキストが生きている
				// (wasAlive == true) : 前回のフレーム更新では1つ以上のテキストが生きていた
				if (updated || wasAlive) {
					Log.i(TAG, "postInvalidate");
					postInvalidate();
				}
				wasAlive = updated;
			}
			// The callback reschedules itself until stopAnimation removes it.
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

	/**
	 * These bounds are reused by onDraw so that measuring text allocates nothing per frame.
	 */
	private final Rect textBounds = new Rect();

	@Override
	protected void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		int index, alpha;
		synchronized (lock) {
			for (int i = 16 - 1; i >= 0; i--) {
				// i = 15 maps to the newest slot, so labels are drawn from newest to oldest.
				index = (nextIndex + i) % 16;
				final KeyData keyData = keys[index];
				alpha = (int)keyData.alpha;
				// Slots that have never had a key-down keep a lifetime of 0, so a slot with null
				// text is never drawn.
				if ((keyData.lifetime > 0) && (alpha > 0) && (keyData.textSize > 0)) {
					paint.setAlpha(alpha);
					paint.setTextSize(keyData.textSize);
					paint.getTextBounds(keyData.text, 0, keyData.text.length(), textBounds);
					// The text is centered on (x, y) using its measured bounds.
					canvas.drawText(keyData.text, keyData.x - textBounds.width() / 2.0f, keyData.y + textBounds.height() / 2.0f, paint);
				}
			}
		}
	}

	@Override
	protected void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (changed) {
			final int w = right - left;
			final int h = bottom - top;
			centerX = w / 2.0f;
			centerY = h / 2.0f;
			radius = Math.min(centerX - getPaddingRight() - getPaddingLeft(),
				centerY - getPaddingBottom() - getPaddingTop());
			if (radius < 0) {
				radius = 1;
			}
			// Example: a radius of 100 gives speed 0.5 and slowSpeed 0.25 px per frame.
			speed = radius / 200;
			slowSpeed = speed * 0.5f;
		}
	}

	/**
	 * テキストの色を設定
	 */
	public void setColor(final int color) {
		if (this.color != color) {
			this.color = color;
			synchronized (lock) {
				paint.setColor(this.color);
			}
		}
	}

	private static final class KeyData {
		private String text;
		private boolean held;
		private float textSize;
		private float alpha;
		private long lifetime;
		private float x, y;

		/**
		 * isAlive ignores textSize, so a label that has shrunk away still keeps frames redrawing
		 * until its lifetime or alpha runs out.
		 */
		boolean isAlive() {
			return (lifetime > 0) && (alpha > 0);
		}
	}
}
