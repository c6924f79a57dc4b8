/*
 * Stand-in for the maker's storage helper (lib.common.utils.StorageUtils): the app's folder in a
 * public directory of the external storage, and the size and free space of its volume.
 */
package lib.common.utils;

import android.content.Context;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;

public final class StorageUtils {
	private StorageUtils() {
	}

	/** Name of the app's folder below the public directory; the app sets it at start. */
	public static String appDirName = "";
	/**
	 * Free/total ratio below which a volume under 4 GiB counts as low (RecordingHelper.isStorageLow);
	 * the app sets it at start.
	 */
	public static float minFreeRatio;

	/**
	 * The app's folder in the public directory of the given type (e.g. Environment.DIRECTORY_MOVIES),
	 * created when missing; null when it cannot be created.
	 * @param storageIndex the callers pass 0, the primary external storage, the only one used here
	 */
	@Nullable
	public static File getDirectory(final Context context, final String type, final int storageIndex) {
		final File dir = new File(Environment.getExternalStoragePublicDirectory(type), appDirName);
		return (dir.isDirectory() || dir.mkdirs()) ? dir : null;
	}

	/** Size and free space of the volume holding getDirectory; null without that folder. */
	@Nullable
	public static StorageInfo getStorageInfo(final Context context, final String type, final int storageIndex) {
		final File dir = getDirectory(context, type, storageIndex);
		return dir != null ? new StorageInfo(dir.getTotalSpace(), dir.getUsableSpace()) : null;
	}

	/** Free bytes of the volume holding getDirectory; 0 without that folder. */
	public static long getFreeBytes(final Context context, final String type, final int storageIndex) {
		final StorageInfo info = getStorageInfo(context, type, storageIndex);
		return info != null ? info.freeBytes : 0;
	}
}
