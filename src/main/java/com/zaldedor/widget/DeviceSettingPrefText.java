/*
 * Edits a string setting in an EditText. bindSetting hides the base title and summary, shows the
 * title as the hint, and loads the stored text with suppressCallback raised. textWatcher saves
 * each non-empty edit through setValue. focusChangeListener saves the text again when the field
 * loses focus. Empty text is not saved by either, so clearing the field leaves the stored value as
 * it was.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.settings.DeviceSettingString;

public class DeviceSettingPrefText extends DeviceSettingPrefBase {
	protected EditText editText;
	private boolean suppressCallback;

	public DeviceSettingPrefText(final Context context) {
		this(context, null, 0);
	}
	
	public DeviceSettingPrefText(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public DeviceSettingPrefText(final Context context, final AttributeSet attrs, final int defStyle) {
		// defStyle is not passed on; the base receives 0.
		super(context, attrs);
	}

	@Override
	protected View createView(final LayoutInflater inflator, final ViewGroup parent) {
		final View rootView = inflator.inflate(R.layout.device_setting_text, parent, true);
		editText = (EditText)rootView.findViewById(R.id.value);
		if (editText == null) {
			throw new NullPointerException("should place EditText with `value` as id");
		}
		return rootView;
	}

	@Override
	protected void bindSetting(final DeviceSetting setting, final boolean changed) {
		// Runs after setDeviceSetting has filled the title and summary, so hiding them here takes
		// effect; the title moves into the hint instead.
		if (titleView != null) {
			titleView.setVisibility(View.GONE);	
			titleView.setText(null);
		}
		if (summaryView != null) {
			summaryView.setVisibility(View.GONE);	
			summaryView.setText(null);
		}
		editText.setHint(setting.getTitle());
		suppressCallback = true;
		try {
			// Cast without a check, so the bound setting must be a DeviceSettingString.
			editText.setText(((DeviceSettingString)setting).getValue());
		} finally {
			suppressCallback = false;
		}
		// Removing before adding keeps a single watcher when the row is bound more than once.
		// TextView would otherwise call it once per registration.
		editText.removeTextChangedListener(textWatcher);
		editText.addTextChangedListener(textWatcher);
		editText.setOnFocusChangeListener(focusChangeListener);
	}

	private final TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(final Editable s) {
			final String text = s != null ? s.toString() : null;
			// Example: typing "ab" saves "a" and then "ab". Deleting both characters saves
			// nothing.
			if (!suppressCallback && !TextUtils.isEmpty(text)) {
				setValue(text);
			}
		}

		@Override
		public void beforeTextChanged(final CharSequence s,
			final int start, final int count, final int after) {

		}

		@Override
		public void onTextChanged(final CharSequence s,
			final int start, final int before, final int count) {

		}
	};

	private final OnFocusChangeListener focusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(final View v, final boolean hasFocus) {
			if (!hasFocus &&
				editText.equals(v)) {

				// フォーカスが外れた=編集終了と同等
				final CharSequence s = editText.getText();
				final String text = s != null ? s.toString(): null;
				// May save the same text that textWatcher has already saved.
				if (!suppressCallback && !TextUtils.isEmpty(text)) {
					setValue(text);
				}
			}
		}
	};
}
