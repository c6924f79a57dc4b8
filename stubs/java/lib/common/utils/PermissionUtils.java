/*
 * Stand-in for the maker's permission checks (lib.common.utils.PermissionUtils): whether this app
 * holds a runtime permission. A null Context holds none.
 */
package lib.common.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

public final class PermissionUtils {
	private PermissionUtils() {
	}

	public static boolean hasPermission(final Context context, final String permission) {
		return (context != null) && (context.checkPermission(permission, Process.myPid(), Process.myUid())
			== PackageManager.PERMISSION_GRANTED);
	}

	public static boolean hasAudioPermission(final Context context) {
		return hasPermission(context, Manifest.permission.RECORD_AUDIO);
	}

	/** Fine location, which the GPS provider needs. */
	public static boolean hasLocationPermission(final Context context) {
		return hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
	}

	public static boolean hasStoragePermission(final Context context) {
		return hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}
}
