/*
 * Static helpers shared across the app: a thread pool, media file suffixes, SharedPreferences
 * accessors, device name, app version and duration text. Each preferences accessor opens its file
 * through the application context and then passes it to migratePrefs. migratePrefs wipes any file
 * whose stored version marker is below 20 and then writes 20, so callers get a file at the current
 * version. migratePrefs is synchronized, so two concurrent first reads cannot both clear the same
 * file.
 */
package com.zaldedor.pupilmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.serenegiant.media.VideoConfig;

import java.util.Locale;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** いくつかのアプリ全体に渡って使う定数・メソッドをまとめたユーティリティクラス */
public class AppConst {

    // VideoConfigの設定値
    public static final float videoRatio = VideoConfig.m;

    // アプリ全体で使うスレッドプール
    public static final ThreadPoolExecutor threadPool = new ThreadPoolExecutor(2, 32, 10,
            TimeUnit.SECONDS, new LinkedBlockingQueue<>());
    static {
        // There are 2 core threads and the queue is unbounded, so extra tasks wait in the queue
        // instead of starting more threads. After 10 idle seconds even the core threads end.
        threadPool.allowCoreThreadTimeOut(true);	// コアスレッドもタイムアウトで終了させる
    }

    public static int timeoutMillis = 3000;


    // メディアファイルの拡張子
    public static final String[] mediaExtensions = {
            ".mjpeg",
            ".h264",
            ".vp8",
            ".mp4",
            ".m4a"
    };

    public static SharedPreferences getPrefsById(final Context context, final int id) {
        if (context != null) {
            // The file name is the id as eight lowercase hex digits, so id 255 gives
            // PREF_000000ff. A null context throws IllegalStateException instead.
            final String prefName = String.format(Locale.US, "PREF_%08x", id);
            final SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(prefName, Context.MODE_PRIVATE);
            migratePrefs(prefs);
            return prefs;
        } else
            throw new IllegalStateException();
    }

    public static SharedPreferences getPrefsByName(final Context context, final String name) {
        if (context != null) {
            final SharedPreferences prefs = context.getApplicationContext()
                    .getSharedPreferences(name, Context.MODE_PRIVATE);
            migratePrefs(prefs);
            return prefs;
        } else
            throw new IllegalStateException();
    }

    public static SharedPreferences getDefaultPrefs(final Context context) {
        return getPrefsByName(context, "com.zaldedor.pupilmobile");
    }

    private static final String TAG = AppConst.class.getSimpleName();

    /** 端末の名称を返す */
    public static String getDeviceName() {
        return Build.MODEL + "_" + Build.ID;
    }

    public static String getAppVersion(final Context context) {
        String version;
        try {
            version = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA).versionName;
        } catch (final PackageManager.NameNotFoundException e) {
            Log.w(TAG, e);
            // Falls back to the literal "unknown" when the package manager cannot find this
            // package, and logs the exception.
            version = "unknown";
        }
        return version;
    }

    public static String formatDuration(Context context, int id, long length) {
        int[] times = new int[3];
        // Splits milliseconds into seconds, whole hours, and the minutes left after the hours. For
        // example, 3725000 ms gives 1 h, 2 min, 5 s.
        times[0] = (int) ((length / 1000) % 60);
        times[1] = (int) ((length / 1000) / 3600);
        times[2] = (int) ((length / 1000) / 60 - 60 * times[1]);
        try
        {
            // The resource format receives hours, minutes and seconds in that order. Any
            // exception, including a bad id, falls back to zero-padded text such as 01:02:05.
            return context.getString(id, times[1], times[2], times[0]);
        }
        catch (Exception e)
        {
            return String.format(Locale.US, "%02d:%02d:%02d", times[1], times[2], times[0]);
        }

    }

    @SuppressLint("ApplySharedPref")
    private static synchronized void migratePrefs(final SharedPreferences prefs) {
        final int version = prefs.getInt("app_key_pref_version", 0);
        if (version < 20) {
            Log.i(TAG, "pref version is lower than latest, clear pref:current=" + version + ",latest=20");
            // The clear commits first and the marker second, so the next call reads 20 and keeps
            // the data.
            prefs.edit().clear().commit();
            prefs.edit().putInt("app_key_pref_version", 20).commit();
        }
    }
}
