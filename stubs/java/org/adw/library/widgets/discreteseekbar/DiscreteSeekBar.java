// Stand-in for the third-party discrete seek bar widget
// (org.adw.library.widgets.discreteseekbar.DiscreteSeekBar): an android.widget.SeekBar with a
// min/max/progress range, a NumericTransformer that turns the value into the text drawn at the top of
// the bar while the thumb is dragged, and an OnProgressChangeListener.
package org.adw.library.widgets.discreteseekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class DiscreteSeekBar extends SeekBar {

	public interface OnProgressChangeListener {
		public void onProgressChanged(DiscreteSeekBar seekBar, int value, boolean fromUser);
		public void onStartTrackingTouch(DiscreteSeekBar seekBar);
		public void onStopTrackingTouch(DiscreteSeekBar seekBar);
	}

	/**
	 * Turns a value into the number or, with useStringTransform, the text that is shown.
	 */
	public static abstract class NumericTransformer {
		public abstract int transform(int value);

		public String transformToString(final int value) {
			return String.valueOf(value);
		}

		public boolean useStringTransform() {
			return false;
		}
	}

	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Rect textBounds = new Rect();
	private NumericTransformer numericTransformer = new NumericTransformer() {
		@Override
		public int transform(final int value) {
			return value;
		}
	};
	private OnProgressChangeListener listener;
	private boolean tracking;

	public DiscreteSeekBar(final Context context, final AttributeSet attrs) {
		this(context, attrs, android.R.attr.seekBarStyle);
	}

	public DiscreteSeekBar(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		textPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
		textPaint.setTextAlign(Paint.Align.CENTER);
		final TypedArray a = context.obtainStyledAttributes(new int[] { android.R.attr.textColorPrimary });
		textPaint.setColor(a.getColor(0, Color.BLACK));
		a.recycle();
		super.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
				if (listener != null) {
					listener.onProgressChanged(DiscreteSeekBar.this, progress, fromUser);
				}
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
				tracking = true;
				if (listener != null) {
					listener.onStartTrackingTouch(DiscreteSeekBar.this);
				}
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				tracking = false;
				invalidate();
				if (listener != null) {
					listener.onStopTrackingTouch(DiscreteSeekBar.this);
				}
			}
		});
	}

	public void setNumericTransformer(final NumericTransformer transformer) {
		numericTransformer = transformer;
		invalidate();
	}

	public void setOnProgressChangeListener(final OnProgressChangeListener listener) {
		this.listener = listener;
	}

	private String valueText(final int value) {
		final NumericTransformer t = numericTransformer;
		return t.useStringTransform() ? t.transformToString(value) : Integer.toString(t.transform(value));
	}

	/**
	 * While the thumb is dragged, the value's text is drawn at the top of the bar over the thumb.
	 */
	@Override
	protected synchronized void onDraw(final Canvas canvas) {
		super.onDraw(canvas);
		if (tracking && (getThumb() != null)) {
			final String text = valueText(getProgress());
			textPaint.getTextBounds(text, 0, text.length(), textBounds);
			final float x = getPaddingLeft() - getThumbOffset() + getThumb().getBounds().exactCenterX();
			canvas.drawText(text, x, textBounds.height(), textPaint);
		}
	}
}
