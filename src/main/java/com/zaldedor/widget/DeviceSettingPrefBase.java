/*
 * Shows and edits one DeviceSetting as a list row. The constructor has the subclass inflate its
 * layout through createView, then looks up the title and summary views in that layout. Later,
 * setDeviceSetting fills those views, subscribes to the setting's SharedPreferences and hands the
 * setting to the subclass's bindSetting. Subclasses write user edits back through setValue, which
 * saves into the currently bound setting. Preference changes are filtered to the bound key and
 * forwarded to the PrefListener set through setPrefListener.
 */
package com.zaldedor.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zaldedor.common.R;
import com.zaldedor.settings.DeviceSetting;
import com.serenegiant.widget.b_2;

/**
 * Implements Dividable so DividerItemDecoration can ask each row, through getDivided, whether to
 * draw a divider after it.
 */
public abstract class DeviceSettingPrefBase extends b_2 implements Dividable {
	private static final String logTag = DeviceSettingPrefBase.class.getSimpleName();

	/**
	 * Held while setDeviceSetting swaps the setting, key and preferences subscription, and while
	 * setValue saves, so these two methods do not interleave.
	 */
	private final Object lock = new Object();

	@Nullable
	private SharedPreferences sharedPreferences;
	@Nullable
	private DeviceSetting<?> deviceSetting;
	@Nullable
	private String settingKey;
	private boolean divided;
	@Nullable
	private PrefListener prefListener;

	/**
	 * When true, the summary is shown even if the setting's isVisible returns false. It is read
	 * only inside setDeviceSetting, so set it before binding.
	 */
	protected boolean summaryVisible = false;
	protected TextView titleView;
	protected TextView summaryView;

	public DeviceSettingPrefBase(@NonNull final Context context) {
		this(context, null, 0);
	}

	public DeviceSettingPrefBase(@NonNull final Context context, @Nullable final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public DeviceSettingPrefBase(@NonNull final Context context, @Nullable final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		setOrientation(b_2.VERTICAL);
		setGravity(Gravity.CENTER_VERTICAL);
		// Subclass field initializers have not run yet when createView is called here, so listener
		// fields read inside createView are still null. This is why the subclasses attach their
		// listeners again in bindSetting.
		final View rootView = createView(LayoutInflater.from(context), this);
		// The layout must use these ids. If one is missing the field stays null, and
		// setDeviceSetting skips that view.
		titleView = (TextView) rootView.findViewById(R.id.title);
		summaryView = (TextView) rootView.findViewById(R.id.summary);
	}

//********************************************************************************
	protected abstract View createView(LayoutInflater inflater, ViewGroup parent);
	/**
	 * Called at the end of setDeviceSetting, under the lock, with a non-null setting. changed is
	 * true when the setting is a different object from the one bound before.
	 */
	protected abstract void bindSetting(final DeviceSetting<?> setting, final boolean changed);
//********************************************************************************
	@Nullable
	protected DeviceSetting<?> getSetting() {
		return deviceSetting;
	}

	/**
	 * changed is an identity test. Binding setting A and then A again passes false, so subclasses
	 * keep their adapters and only reselect the stored value.
	 */
	public void setDeviceSetting(@Nullable final DeviceSetting<?> setting) {
		synchronized (lock) {
			final boolean changed = deviceSetting != setting;
			deviceSetting = setting;
			settingKey = setting != null ? setting.getKey() : null;
			// A null setting, or one with an empty key, returns here. At that point the fields are
			// already replaced, but the old preferences listener, the views and divided are left
			// as they were.
			if (TextUtils.isEmpty(settingKey)) return;

			// Unregisters from the previous setting's store, so the row does not keep hearing that
			// store's changes.
			if (sharedPreferences != null) {
				sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
				sharedPreferences = null;
			}
			if (!TextUtils.isEmpty(settingKey)) {
				// The store comes from the setting, so different settings may use different
				// preference files. The listener is kept in a field because SharedPreferences
				// holds its listeners only weakly.
				sharedPreferences = setting.getPreferences(getContext());
				sharedPreferences.registerOnSharedPreferenceChangeListener(sharedPrefsListener);
			}
			if (titleView != null) {
				try {
					final String title = setting != null ? setting.getTitle() : null;
					// An empty or null title hides the title view instead of showing a blank line.
					if (!TextUtils.isEmpty(title)) {
						titleView.setVisibility(View.VISIBLE);
						titleView.setText(title);
					} else {
						summaryView.setText(null);
						titleView.setVisibility(View.GONE);
					}
				} catch (final Exception e) {
					titleView.setVisibility(View.GONE);
				}
			}
			if (summaryView != null) {
				try {
					final String summary = setting != null ? setting.getSummary(getContext()) : null;
					// With summaryVisible false and isVisible false, the summary stays hidden even
					// when its text is non-empty. If either flag is true, non-empty text is shown.
					final boolean showsSummary = setting != null && (summaryVisible || setting.isVisible());
					if (!TextUtils.isEmpty(summary) && showsSummary) {
						summaryView.setVisibility(View.VISIBLE);
						summaryView.setText(summary);
					} else {
						summaryView.setText(null);
						summaryView.setVisibility(View.GONE);
					}
				} catch (final Exception e) {
					summaryView.setVisibility(View.GONE);
				}
			}
			// Recomputed on every bind, replacing any value set earlier through setDivided.
			divided = setting != null && setting.getDivided();
			if (setting != null) {
				bindSetting(setting, changed);
			}
		}
	}

	@Override
	public void setEnabled(final boolean enabled) {
		// Returns early when the state is unchanged. Otherwise the state is pushed to every direct
		// child, so the editing widget follows the row.
		if (enabled == isEnabled()) return;
		super.setEnabled(enabled);
		for (int i = 0, n = getChildCount(); i < n; i++) {
			getChildAt(i).setEnabled(enabled);
		}
	}

	@Override
	public void setDivided(final boolean divided) {
		this.divided = divided;
	}

	@Override
	public boolean getDivided() {
		return divided;
	}

	public void setPrefListener(@Nullable final PrefListener listener) {
		prefListener = listener;
	}

	@Override
	protected void finalize() throws Throwable {
		try {
			stopListening();
		} finally {
			super.finalize();
		}
	}

	public void setSummaryVisibility(final boolean visibility) {
		summaryVisible = visibility;
	}

//********************************************************************************
	protected void stopListening() {
		if (sharedPreferences != null) {
			sharedPreferences.unregisterOnSharedPreferenceChangeListener(sharedPrefsListener);
			sharedPreferences = null;
		}
	}

	/**
	 * Saves through whichever setting is bound at the time of the call. With no setting bound, the
	 * value is dropped.
	 */
	protected void setValue(final Object value) {
		synchronized (lock) {
			if (deviceSetting != null) {
				deviceSetting.saveValue(getContext(), value, true);
			}
		}
	}

	/**
	 * Exceptions from the listener are logged and swallowed, so a throwing listener does not
	 * propagate into the preferences callback.
	 */
	protected void notifyPrefChanged(@NonNull final SharedPreferences sharedPreferences, @NonNull final String key) {
		if (prefListener != null) {
			try {
				prefListener.onPrefChanged(this, sharedPreferences, key);
			} catch (final Exception e) {
				Log.w(logTag, e);
			}
		}
	}

	/**
	 * Receives only changes to the bound key, together with the row, the store and the key.
	 */
	public interface PrefListener {
		public void onPrefChanged(DeviceSettingPrefBase pref, @NonNull SharedPreferences prefs,
			@NonNull final String key);
	}

	private final SharedPreferences.OnSharedPreferenceChangeListener sharedPrefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(
			final SharedPreferences sharedPreferences, final String key) {

			// Changes to other keys in the same store are ignored.
			if (key.equals(settingKey)) {
				notifyPrefChanged(sharedPreferences, key);
			}
		}
	};
}
