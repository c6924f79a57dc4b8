/*
 * Stand-in for the maker's API-level checks (lib.common.utils.Bootstrap). Each check compares the
 * running release with the level the guarded Android API needs.
 */
package lib.common.utils;

import android.os.Build;

public final class Bootstrap {
	private static final int SDK = Build.VERSION.SDK_INT;

	private Bootstrap() {
	}

	/**
	 * Called from static initialisers: loads this class, which reads the running API level once,
	 * before they read API constants. It has nothing else to set up.
	 */
	public static void initialize() {
	}

	/** Fragment.getParentFragment exists from API 17. */
	public static boolean isNestedFragmentSupported() {
		return SDK >= 17;
	}

	/** API 19: batched sensor events and MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER. */
	public static boolean isKitKat() {
		return SDK >= 19;
	}

	/** API 21: UsbDevice.getProductName/getSerialNumber. */
	public static boolean isLollipop() {
		return SDK >= 21;
	}

	/** API 23: runtime permissions, Resources.getColor(int, Theme). */
	public static boolean isMarshmallow() {
		return SDK >= 23;
	}

	/**
	 * From API 24 (multi-window) an activity can stay visible while paused, so onStart/onStop
	 * rather than onResume/onPause mark it active.
	 */
	public static boolean useStartStopLifecycle() {
		return SDK >= 24;
	}

	/** API 26: notification channels and startForegroundService. */
	public static boolean supportsChannels() {
		return SDK >= 26;
	}
}
