package com.serenegiant.preference;

import androidx.core.content.res.TypedArrayUtils;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import lib.common.res.R;

/**
 * 時刻選択用のPreference
 */
public class TimePickerPreferenceV7 extends DialogPreferenceV7 {

	private TimePicker timePicker = null;
	private final Calendar calendar;

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 */
	public TimePickerPreferenceV7(final Context context, final AttributeSet attrs) {
		this(context, attrs, TypedArrayUtils.getAttr(context, androidx.preference.R.attr.dialogPreferenceStyle, android.R.attr.dialogPreferenceStyle));
	}

	/**
	 * コンストラクタ
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public TimePickerPreferenceV7(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.TimePicker, defStyle, 0);
		final float defaultValue = a.getFloat(
				R.styleable.TimePicker_TimePickerDefaultValue, -1);
		a.recycle();
		setPositiveButtonText(android.R.string.ok);
		setNegativeButtonText(android.R.string.cancel);
		// calendar is assigned last and is final, so getSummary() can only see it as null while the
		// superclass constructor is still running.
		calendar = new GregorianCalendar();
	}


	@Override
	protected Object onGetDefaultValue(final TypedArray a, final int index) {
		// The default value from XML is kept as a String.
		return a.getString(index);
	}

	@Override
	protected void onBindDialogView(final View view) {
		super.onBindDialogView(view);
		// timePicker is assigned only in onCreateDialogView(), so that must already have run by the time this line
		// executes.
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
	}

	/**
	 * Called when the dialog is dismissed and should be used to save data to
	 * the {@link SharedPreferences}.
	 *
	 * @param positiveResult Whether the positive button was clicked (true), or
	 *        the negative button was clicked or the dialog was canceled (false).
	 */
	@Override
	protected void onDialogClosed(final boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			// Only hour and minute come from the picker. The date, seconds and milliseconds stay
			// as they were when calendar was created, so the stored millis carry that date.
			calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
			calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
			setSummary(getSummary());
			if (callChangeListener(Long.valueOf(calendar.getTimeInMillis()))) {
				// SharedPreferencesの値を更新する
				persistLong(calendar.getTimeInMillis());
				notifyChanged();
			}
		}
	}

    @Override
	public CharSequence getSummary() {
        if (calendar == null) {
            return super.getSummary();
        } else {	// 時刻のみ表示
            // The summary shows only the time, in the device's locale format, e.g. "14:05" or
            // "2:05 PM".
            final java.text.DateFormat format = DateFormat.getTimeFormat(getContext());
            return format.format(new Date(calendar.getTimeInMillis()));
        }
    }

	@Override
	protected View onCreateDialogView() {
		timePicker = new TimePicker(getContext());
		// The picker is always in 24-hour mode, regardless of the locale format used for the
		// summary.
		timePicker.setIs24HourView(true);
		return timePicker;
	}

}
