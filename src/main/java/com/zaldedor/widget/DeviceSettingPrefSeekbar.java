/*
 * Edits an integer setting with a DiscreteSeekBar. bindSetting copies the setting's min and max
 * into the bar and installs numericTransformer, so the bar's label shows the setting's formatted
 * value. It then sets the progress with suppressCallback raised. progressListener saves the
 * progress through setValue only when the user releases the bar, so dragging alone stores nothing.
 * setMin and setMax change the bounds directly, without a setting.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingInt;
import com.serenegiant.widget.b_2;

import org.adw.library.widgets.discreteseekbar.DiscreteSeekBar;

public class DeviceSettingPrefSeekbar extends DeviceSettingPrefBase {
	private DiscreteSeekBar seekBar;
	/**
	 * These initializers run only after the base constructor has called createView, so createView
	 * reads 0 for both. bindSetting later applies the bound setting's range.
	 */
	private int minValue = 0, maxValue = 100;
	private boolean suppressCallback;

	public DeviceSettingPrefSeekbar(final Context context) {
		this(context, null);
	}

	public DeviceSettingPrefSeekbar(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		// listener for the standard Android SeekBar, created but never attached
		new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(final SeekBar seekBar,
				final int progress, final boolean fromUser) {

				showValue(progress + minValue);
			}

			@Override
			public void onStartTrackingTouch(final SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(final SeekBar seekBar) {
				if (!suppressCallback) {
					final int progress = seekBar.getProgress() + minValue;
					setValue(progress);
					showValue(progress);
				}
			}
		};
		// The row takes focus only when no child, such as the seek bar, takes it.
		setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
		// Runs after createView set a horizontal orientation, so the row ends up vertical.
		setOrientation(b_2.VERTICAL);
	}

	private void showValue(final int value) {
		// Writes to the summary only when there is no seek bar; once createView has found the bar,
		// this call does nothing.
		if ((seekBar == null) && (summaryView != null)) {
			final DeviceSetting setting = getSetting();
			if (setting == null) {
				summaryView.setText(Integer.toString(value));
			} else {
				summaryView.setText(setting.formatValue(getContext(), value));
			}
		}
	}

	@Override
	protected View createView(final LayoutInflater inflator, final ViewGroup parent) {
		setOrientation(b_2.HORIZONTAL);

		final View rootView = inflator.inflate(R.layout.device_setting_seekbar, parent, true);
		seekBar = (DiscreteSeekBar)rootView.findViewById(R.id.value);
		if (seekBar == null) {
			throw new NullPointerException("should place SeekBar with `value` as id");
		}
		seekBar.setMin(minValue);
		seekBar.setMax(maxValue);
		// numericTransformer is still null during construction; bindSetting installs it again.
		seekBar.setNumericTransformer(numericTransformer);
		
		return rootView;
	}

	@Override
	protected void bindSetting(final DeviceSetting<?> setting, final boolean changed) {
		if (setting instanceof DeviceSettingInt) {
			suppressCallback = true;
			try {
				final DeviceSettingInt _setting
					= (DeviceSettingInt)setting;
				minValue = _setting.getMin();
				// Stores the absolute upper bound; for example, min 10 and max 50 give
				// maxValue 50.
				maxValue = _setting.getMax();
				seekBar.setMin(minValue);
				seekBar.setMax(maxValue);
				seekBar.setNumericTransformer(numericTransformer);
				// Progress is absolute and uses the same units as min and max. A value of 30 in a
				// range of 10 to 50 is passed as 30, not as an offset from 10.
				seekBar.setProgress(_setting.getValue());
			} finally {
				suppressCallback = false;
			}
		}
		// Attached outside the instanceof check, so the listener is installed for any bound
		// setting.
		seekBar.setOnProgressChangeListener(progressListener);
	}

	public void setMax(final int max) {
		// Raised while a bound changes so that no save happens during the change. An unchanged
		// value skips the bar entirely.
		suppressCallback = true;
		try {
			if (maxValue != max) {
				maxValue = max;
				if (seekBar != null) {
					seekBar.setMax(max);
				}
			}
		} finally {
			suppressCallback = false;
		}
	}

	public void setMin(final int min) {
		suppressCallback = true;
		try {
			if (minValue != min) {
				minValue = min;
				if (seekBar != null) {
					seekBar.setMin(min);
				}
			}
		} finally {
			suppressCallback = false;
		}
	}

	private final DiscreteSeekBar.OnProgressChangeListener progressListener = new DiscreteSeekBar.OnProgressChangeListener() {
		@Override
		public void onProgressChanged(final DiscreteSeekBar seekBar, final int value, final boolean fromUser) {
		}

		@Override
		public void onStopTrackingTouch(final DiscreteSeekBar seekBar) {
			if (!suppressCallback) {
				// Already absolute, so no minValue is added here, unlike in the listener built in
				// the constructor.
				final int progress = seekBar.getProgress();
				setValue(progress);
				showValue(progress);
			}
		}

		@Override
		public void onStartTrackingTouch(final DiscreteSeekBar seekBar) {
		}

	};

	/**
	 * Leaves the number unchanged and has the bar's label show setting.formatValue text. Before a
	 * setting is bound, it falls back to the library's default string.
	 */
	private final DiscreteSeekBar.NumericTransformer numericTransformer = new DiscreteSeekBar.NumericTransformer() {
		@Override
		public int transform(final int value) {
			return value;
		}

		@Override
		public boolean useStringTransform() {
			return true;
		}

		@Override
		public String transformToString(final int value) {
			final DeviceSetting setting = getSetting();
			return setting == null ? super.transformToString(value) : setting.formatValue(getContext(), value);
		}
	};
}
