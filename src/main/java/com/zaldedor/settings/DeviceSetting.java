/*
 * Base for one app setting kept in the SharedPreferences chosen by storeType, shown with a title
 * and summary, and passed between components as a Parcelable. A subclass's initValue is called
 * from the constructor to load or seed the stored value, while applyValue and getValue hold the
 * typed value. saveValue writes getValue back to preferences according to its runtime type and
 * then, when asked, notifies listeners and sends a local broadcast carrying this setting. The
 * parcel holds the base fields in a fixed order, followed by whatever a subclass appends.
 */
package com.zaldedor.settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.widget.Dividable;
import com.serenegiant.camera.Size;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * デバイスの設定情報を保持するためのクラス
 * @param <T>
 */
public abstract class DeviceSetting<T> implements Parcelable, Dividable {
	private static final String TAG = DeviceSetting.class.getSimpleName();

    /**
     * Preferences用のストアタイプ
     */
    public final int storeType;

    /**
     * サポートしている値の型番号
     */
    public final int valueType;

    /**
     * SharedPreferencesに保存するときのキー
     */
    private final String key;

    /**
     * タイトル
     */
    protected final String title;

    /**
     * サマリー
     */
    protected final String summary;

    /**
     * 表示用フォーマット
     */
    protected String format;

    /**
     * Dividable用のフラグ
     */
    private boolean dirty;

    /**
     * この設定が有効かどうか
     */
    private boolean enabled;

    /**
     * 表示するかどうか
     */
    private boolean visible = true;

    /**
     * この設定変更のイベント受信リスナー
     */
    private final List<DeviceSettingListener> listeners
    	= new ArrayList<DeviceSettingListener>();

    /**
     * デバイスへの設定変更イベントのリスナー
     */
    public interface DeviceSettingListener {
        void onSettingChanged(Context context, DeviceSetting<?> setting);
    }

    /**
     * コンストラクタ
     * @param context
     * @param storeType
     * @param valueType
     * @param key
     * @param title
     * @param summary
     * @param format
     * @param defaultValue
     */
    public DeviceSetting(final Context context, final int storeType,
    	final int valueType,
    	final String key, final String title, final String summary,
    	final String format, final T defaultValue) {

		this.storeType = storeType;
		this.valueType = valueType;
		this.key = key;
		this.title = title;
		this.summary = summary;
		this.format = format;
		dirty = false;
		enabled = true;
		// initValue runs here, before the subclass constructor body and field initializers, so a
		// subclass field with an initializer would overwrite what it loads.
		initValue(context, defaultValue);
	}

    /**
     * コンストラクタ
     * @param source
     */
    public DeviceSetting(final Parcel source) {
    	// Reads in exactly the order writeToParcel writes; initValue is not called, so every value
    	// comes from the parcel.
    	storeType = source.readInt();
    	valueType = source.readInt();
    	key = source.readString();
    	title = source.readString();
    	summary = source.readString();
    	format = source.readString();
    	dirty = source.readInt() != 0;
    	visible = source.readInt() != 0;
    	enabled = source.readInt() != 0;
    }

    /**
     * SharedPreferencesを取得する
     * @param context
     */
    public SharedPreferences getPreferences(final Context context) {
    	// storeType selects the preferences store that subclasses read and saveValue writes.
    	return AppConst.getPrefsById(context, storeType);
    }

    /**
     * 値をフォーマットして文字列で取得する
     * @param context
     * @param value
     * @return
     */
    public abstract String formatValue(Context context, Object value);

    /**
     * 値を初期化する
     * (コンストラクタから呼ばれる)
     * @param context
     * @param value
     */
    public abstract void initValue(Context context, Object value);

    /**
     * 値を保持
     * @param context
     * @param value
     */
    protected abstract void applyValue(Context context, Object value);

    /**
     * 値を保持してSharedPreferencesへ保存する
     * @param context
     * @param value
     * @param updateUI
     */
    public void saveValue(final Context context, final Object value, final boolean updateUI) {
		// A disabled setting is neither applied, saved nor announced.
		if (!enabled) return;	// 無効な場合は何もしない
		applyValue(context, value);

	    final SharedPreferences prefs = getPreferences(context);
		// 実際の値
		final String key = getKey();
		// The saved value is what getValue returns after applyValue, not the raw argument, so a
		// subclass can convert the input first; with an empty key nothing is persisted but
		// listeners are still notified.
		final Object storedValue = getValue();
		// SharedPreferencesに保存
		if (!TextUtils.isEmpty(key)) {
			if (storedValue instanceof String) {							// 文字列の場合
				prefs.edit().putString(key, (String)storedValue).apply();
			} else if (storedValue instanceof Integer) {					// int
				prefs.edit().putInt(key, ((Integer)storedValue)).apply();
			} else if (storedValue instanceof Boolean) {					// boolean
				// Booleans are stored as 1 or 0 with putInt, so readers must use getInt; a Size is
				// stored as its Gson JSON string, and any other type, including null, is only
				// logged.
				prefs.edit().putInt(key, ((Boolean)storedValue) ? 1 : 0).apply();
			} else if (storedValue instanceof Float) {					// float
				prefs.edit().putFloat(key, ((Float)storedValue)).apply();
			} else if (storedValue instanceof Long) {					// long
				prefs.edit().putLong(key, ((Long)storedValue)).apply();
			} else if (storedValue instanceof Byte) {					// byte
				prefs.edit().putInt(key, ((Byte)storedValue).intValue()).apply();
			} else if (storedValue instanceof Size) {					// Size
				prefs.edit().putString(key,
					new Gson().toJson((Size)storedValue)).apply();
			} else {
				Log.w(TAG, "unsupported value type:" + storedValue);
			}
		}
		if (updateUI) {
			// 変更されたことを通知
			synchronized (listeners) {
                // Listeners are called while the list's lock is held; an exception from one is
                // logged and the rest are still called.
                for (final DeviceSettingListener listener : listeners) {
                    try {
                        if (listener != null)
                            listener.onSettingChanged(context, this);
                    } catch (final Exception e) {
                        Log.w(TAG, e);
                    }
                }
            }
			// ローカルブロードキャストを送信
			final Intent localIntent = new Intent("app_action_setting_changed");
			// Sent after the listeners have run, through the app-local LocalBroadcastManager only.
			localIntent.putExtra("app_extra_setting_device_setting", this);
			final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			lbm.sendBroadcast(localIntent);
		}
    }

    /**
     * 値を取得
     * @return
     */
    public abstract T getValue();

    /**
     * 値の表示スタイルを取得
     * @param context
     * @return
     */
    public String getSummary(final Context context) {
    	return summary;
    }

    /**
     * この設定用のキーを文字列で取得
     * @return
     */
    public String getKey() {
		return key;
	}

    /**
     * タイトルを取得
     * @return
     */
    public String getTitle() {
		return title;
	}

    /**
     * この設定用のキーが設定されているかどうか
     * @return
     */
    public boolean hasKey() {
    	return !TextUtils.isEmpty(key);
    }

    /**
     * この設定が有効かどうかを取得
     * @return
     */
    public boolean isEnabled() {
		return enabled;
	}

    /**
     * この設定表示が有効かどうかを取得
     * @return
     */
    public boolean isVisible() {
		return visible;
	}

    /**
     * この設定を再読込する
     * @param context
     */
    public void reload(final Context context) {
		// Passes the current value as the default: a stored value wins, and if the key is missing
		// the current value is written first.
		initValue(context, getValue());
    }

    /**
     * この設定の変更リスナーを登録する
     * @param listener
     */
    public void addListener(final DeviceSettingListener listener) {
        synchronized (listeners) {
            // Removing first keeps each listener in the list at most once and moves a re-added one
            // to the end of the call order.
            listeners.remove(listener);
            listeners.add(listener);
        }
    }

    /**
     * この設定の変更リスナーを解除する
     * @param listener
     */
    public void removeListener(final DeviceSettingListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * この設定が有効かどうかを設定
     * @param enable
     */
    public void setEnabled(final boolean enable) {
		enabled = enable;
	}

    /**
     * この設定が表示されるかどうかを設定
     * @param visible
     */
    public void setVisible(final boolean visible) {
		this.visible = visible;
	}

	@Override
    public void setDivided(final boolean divided) {
		// The Dividable flag is kept in dirty and travels with the parcel.
		dirty = divided;
	}

	@Override
    public boolean getDivided(){
		return dirty;
	}

//********************************************************************************
//********************************************************************************
	@Override
	public int describeContents() {
		// No file descriptors are written, so the flags are 0.
		return 0;
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
			"%s(key=%s,title=%s,summary=%s,enabled=",
			getClass().getSimpleName(), key, title, summary)
			+ enabled + ")";
	}

	@Override
	public void writeToParcel(final Parcel dest, final int flags) {
		// This field order is the contract with the Parcel constructor; subclasses call this first
		// and then append their value.
		dest.writeInt(storeType);
		dest.writeInt(valueType);
		dest.writeString(key);
		dest.writeString(title);
		dest.writeString(summary);
		dest.writeString(format);
		dest.writeInt(dirty ? 1 : 0);
		dest.writeInt(visible ? 1 : 0);
		dest.writeInt(enabled ? 1 : 0);
	}
}
