/*
 * Builds and locates recording output on shared storage and keeps the last recording state for
 * each device. findSaveDirectory picks the writable root: the app folder inside a user-granted
 * document tree, or else the public Movies directory. createRecordingDocument and
 * getCurrentStorageInfo both start from that root. isStorageLow and the two storage-info getters
 * overwrite the shared freeSpaceRatio as a side effect. RecordingInfo objects are stored as JSON
 * in one preferences file keyed by device id, and the static synchronized methods take the class
 * lock while reading or writing it and while looking up the save directory.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.common.utils.SafUtils;
import com.google.gson.Gson;
import lib.common.utils.DocumentUtils;
import lib.common.utils.PermissionUtils;
import lib.common.utils.StorageInfo;
import lib.common.utils.StorageUtils;
import lib.common.utils.UriUtils;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.pupilmobile.AppConst;
import com.zaldedor.pupilmobile.GsonConst;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class RecordingHelper {
	private static final String LOG_TAG = "RecordingHelper";

	public interface IPathValidator {
	}

	/**
	 * Free/total ratio from the most recent storage query, or 0 when the total was unknown;
	 * volatile so readers on other threads see the last write.
	 */
	private static volatile float freeSpaceRatio;
	public static float getFreeSpaceRatio() {
		return freeSpaceRatio;
	}

	public static synchronized DocumentFile createRecordingDocument(@NonNull final Context context,
																		 @Nullable final String sessionName,
																		 final long start_time) throws RecordingException {

		String _sessionName = sessionName;
		// check specified name
		String pathName;
		// The session name becomes a subfolder: it is trimmed, slashes become underscores and
		// trailing underscores are dropped, so " lab/run/ " yields "lab_run/"; a name that ends up
		// empty, such as "/", falls back to local_recording/.
		if (!TextUtils.isEmpty(_sessionName)) {
			try {
				pathName = _sessionName.trim().replace("/", "_");
				while (pathName.endsWith("_")) {
					pathName = pathName.substring(0, pathName.length() - 1);
				}
			} catch (final Exception e) {
				pathName = null;
			}
			if (!TextUtils.isEmpty(pathName)) {
				pathName += "/";
			} else {
				pathName = "local_recording/";
			}
		} else {
			pathName = "local_recording/";
		}

		DocumentFile saveDir;
		DocumentFile doc = null;
		// Runs exactly once; a null save directory leaves doc null, so the check below throws.
		do {
			// check saved output path
			saveDir = findSaveDirectory(context);
			if (saveDir != null) {
				// The pattern gives a 17-digit stamp in the default time zone, so the document
				// name is the folder prefix plus the stamp of start_time.
				final SimpleDateFormat timestamp = new SimpleDateFormat("yyyyMMddHHmmssSSS");
				final String recordingName = pathName + timestamp.format(new Date(start_time));
				try {
					doc = DocumentUtils.createDocument(context, saveDir, recordingName);
				} catch (final IOException e) {
					throw new RecordingException(e);
				}
			}
		} while (false);
		if ((doc == null) || TextUtils.isEmpty(doc.getName())) {
			// has no permission or can't write to storage(storage will be full?) or something files already exist
			throw new RecordingException("has no permission or can't write to storage(storage will be full?) or something files already exist");
		}

		return doc;
	}

	@SuppressLint("ApplySharedPref")
	public static synchronized RecordingInfo loadRecordingInfo(@NonNull final Context context, final int deviceId) {
		final SharedPreferences pref = AppConst.getPrefsByName(context, "app_pref_name_last_recording_info");
		final String json = pref.getString(Integer.toString(deviceId), null);
		if (!TextUtils.isEmpty(json)) {
			final Gson gson = new Gson();
			try {
				// Gson leaves the transient output fields unset, so ensureOutputDir rebuilds them
				// here; a failure in parsing or in resolving drops into the catch.
				final RecordingInfo info = gson.fromJson(json, GsonConst.TYPE_OF_RECORDING_INFO);
				info.ensureOutputDir(context);
				return info;
			} catch (final Exception e) {
				Log.w(LOG_TAG, e);
				pref.edit().remove(Integer.toString(deviceId)).commit();	// 実行時例外が起こったらpreferenceを削除しておく
				return null;
			}
		} else {
			return null;
		}
	}

	/**
	 * convert msec to [h:]mm:ss
	 */
	@SuppressLint("DefaultLocale")
	public static String formatDuration(final long _msec) {
		// Whole seconds are split into h, m and s with truncation: 3,725,000 ms gives h=1, m=2,
		// s=5 and "1:02:05", while 65,000 ms gives "01:05" with no hour field; hours are neither
		// padded nor capped.
		final StringBuilder sb = new StringBuilder(10);
		long _dur = _msec;
		_dur /= 1000;			long s = _dur % 60;
		_dur /= 60;				long m = _dur % 60;
		_dur /= 60;				long h = _dur;
		if (h > 0) {
			sb.append(h);
			sb.append(":");
		}
		sb.append(String.format(Locale.US, "%02d", m));
		sb.append(":");
		sb.append(String.format(Locale.US, "%02d", s));
		return sb.toString();
	}

	/**
	 * Get recording name from the path of the target, i.e. the directory name just below the app folder (StorageUtils.appDirName).
	 */
	public static String getSessionNameFromPath(@NonNull final Context context, @NonNull final DocumentFile target) {
		String result = null;
		String path = UriUtils.getPath(context, target.getUri());
		if (!TextUtils.isEmpty(path)) {
			int ix = 0;
			// Takes the segment right after the first one equal to StorageUtils.appDirName, but
			// only when at least one more segment follows it: appDirName/session/rec yields
			// session, while appDirName/session yields null.
			final String[] seg = path.split("/");
			for (final String s: seg) {
				if (StorageUtils.appDirName.equals(s)) {
					if (ix < seg.length - 2) {
						result = seg[ix + 1];
					}
					break;
				}
				ix++;
			}
		}
		return result;
	}

	public static void checkStorageSpace(@NonNull final Context context) throws StorageFullException {
		StorageInfo info;
		try {
			info = getCurrentStorageInfo(context);
		} catch (final Exception e) {
			Log.w(LOG_TAG, e);
			// A failure while reading storage becomes zero free space, which isStorageLow reports
			// as low, so this method then throws.
			info = new StorageInfo(-1L, 0L);
		}
		if (isStorageLow(info)) {
			throw new StorageFullException("free space is too low");
		}
	}

	@SuppressLint("ApplySharedPref")
	public static synchronized void saveRecordingInfo(@NonNull final Context context, final int deviceId, @Nullable final RecordingInfo info) {
		final SharedPreferences pref = AppConst.getPrefsByName(context, "app_pref_name_last_recording_info");
		final Gson gson = new Gson();
		// Passing null writes a null string, which SharedPreferences treats as removing the device
		// entry; commit blocks until the write is stored.
		final String json = info != null ? gson.toJson(info) : null;
		pref.edit().putString(Integer.toString(deviceId), json).commit();
	}

	public static boolean isLargeFile(@NonNull final DocumentFile f) {
		// True only for an existing regular file longer than 4,000,000,000 bytes.
		return (f != null) && f.isFile() && (f.length() > 4000000000L);
	}

	/**
	 * Either of two rules makes storage low: under 4 GiB total, the free ratio falls below
	 * StorageUtils.minFreeRatio; on any storage, less than 16 MiB is free. For example, 8 GiB
	 * total with 10 MiB free is low by the second rule alone. Missing info or a non-positive total
	 * sets total and free to 0, which is always low.
	 */
	public static boolean isStorageLow(@Nullable final StorageInfo info) {
		long total = 1, free;
		if ((info != null) && (info.totalBytes > 0)) {
			total = info.totalBytes;
			free = info.freeBytes;
			freeSpaceRatio = free / (float) total;
		} else {
			total = 0;
			free = 0;
			freeSpaceRatio = 0;
		}
		// low when the free ratio is below the minimum on storage smaller than 4GiB
		return ((freeSpaceRatio < StorageUtils.minFreeRatio) && (total < 4L * 1024L * 1024L * 1024L))
			// 空きが16MB以上ない場合も残量低下
			|| (free < 16L * 1024 * 1024);
	}

	/**
	 * Measures the given file's storage, falling back to the Movies directory and finally to an
	 * unknown result with total -1, whose ratio is recorded as 0; it never returns null.
	 */
	@NonNull
	public static StorageInfo getStorageInfo(@NonNull final Context context, @Nullable final DocumentFile targetFile) {
		StorageInfo info = null;
		if (targetFile != null) {
			info = DocumentUtils.getStorageSpace(context, targetFile);
		}
		if (info == null) {
			info = StorageUtils.getStorageInfo(context, Environment.DIRECTORY_MOVIES, 0);
			if (info == null) {
				info = new StorageInfo(-1L, 0L);	// can't calculate current storage space
			}
		}
		freeSpaceRatio = info.totalBytes > 0 ? info.freeBytes / (float) info.totalBytes : 0;
		return info;
	}
	
	@SuppressLint("ApplySharedPref")
	public static synchronized void clearRecordingInfo(@NonNull final Context context) {
		final SharedPreferences pref = AppConst.getPrefsByName(context, "app_pref_name_last_recording_info");
		pref.edit().clear().commit();
	}

	@SuppressLint({"ApplySharedPref", "WrongThread"})
	public static synchronized DocumentFile findSaveDirectory(@NonNull final Context context) {
		DocumentFile result = null;
		final SharedPreferences pref = AppConst.getDefaultPrefs(context);
		// The granted tree is used only while its permission is still held for the fixed request
		// code and the user picked that location in the default preferences.
		final boolean localSave = SafUtils.hasPermission(context, 12345)
			&& pref.getBoolean("app_key_save_location", false);
		if (localSave) {
			try {
				final DocumentFile saved = SafUtils.getSavedDocument(context, 12345);
				// A tree that is gone or read-only is not used, which leads to the release below.
				if ((saved != null) && saved.exists() && saved.canWrite()) {
					// check the app folder
					result = saved.findFile(StorageUtils.appDirName);	// if we already have the app folder in the document file, use it
					if (result == null) {
						// if we don't have the app folder in the document file and try to create it and if succeeded, use it.
						result = saved.createDirectory(StorageUtils.appDirName);
					}
				} else {
					Log.d(LOG_TAG, "path will be wrong, will already be removed," + (saved != null ? saved.getUri() : null));
				}
			} catch (final IOException | IllegalStateException e) {
				Log.d(LOG_TAG, "path is wrong, will already be removed.", e);
			} 
		}
		// Runs whenever no tree folder was obtained, including when local saving is off, so any
		// stored grant for this request code is released.
		if (result == null) {
			SafUtils.releasePermission(context, 12345);
		}
		// Fallback: the public Movies directory, wrapped as a file-backed DocumentFile, but only
		// with storage permission and write access; otherwise null is returned.
		if ((result == null) && PermissionUtils.hasStoragePermission(context)) {
			File dir = StorageUtils.getDirectory(context, Environment.DIRECTORY_MOVIES, 0);
			if ((dir != null) && dir.canWrite()) {
				result = DocumentFile.fromFile(dir);
			}
		}
		return result;
	}

	/**
	 * Same fallback chain as getStorageInfo, but the target is whatever findSaveDirectory resolves
	 * now, so calling this may release the tree permission just as that method does.
	 */
	@NonNull
	public static StorageInfo getCurrentStorageInfo(@NonNull final Context context) {
		StorageInfo info = null;
		final DocumentFile targetFile = findSaveDirectory(context);
		if (targetFile != null) {
			info = DocumentUtils.getStorageSpace(context, targetFile);
		}
		if (info == null) {
			info = StorageUtils.getStorageInfo(context, Environment.DIRECTORY_MOVIES, 0);
			if (info == null) {
				info = new StorageInfo(-1L, 0L);	// can't calculate current storage space
			}
		}
		freeSpaceRatio = info.totalBytes > 0 ? info.freeBytes / (float) info.totalBytes : 0;
		return info;
	}

}
