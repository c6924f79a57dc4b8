/*
 * Stand-in for the maker's Storage Access Framework helper (com.common.utils.SafUtils): asks the
 * user for a document tree, keeps the granted tree per request code (its persisted permission and
 * its Uri in shared preferences), and gives it back or releases it.
 */
package com.common.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.net.Uri;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;
import androidx.fragment.app.Fragment;

import java.io.IOException;

public final class SafUtils {
	private static final String TAG = SafUtils.class.getSimpleName();
	private static final int FLAGS = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;

	private SafUtils() {
	}

	public interface ResultHandler {
		/** @return true when the result was taken */
		boolean onResult(int requestCode, Uri uri, Intent data);
		void onFailed(int requestCode, Intent data);
	}

	private static SharedPreferences getPrefs(final Context context) {
		return context.getSharedPreferences(TAG, Context.MODE_PRIVATE);
	}

	private static String key(final int requestCode) {
		return "tree_" + requestCode;
	}

	/** The tree kept for requestCode while its persisted write permission is held, else null. */
	@Nullable
	private static Uri getTreeUri(final Context context, final int requestCode) {
		final String saved = getPrefs(context).getString(key(requestCode), null);
		if (saved != null) {
			final Uri uri = Uri.parse(saved);
			for (final UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
				if (permission.getUri().equals(uri) && permission.isWritePermission()) {
					return uri;
				}
			}
		}
		return null;
	}

	public static boolean hasPermission(final Context context, final int requestCode) {
		return getTreeUri(context, requestCode) != null;
	}

	/**
	 * Returns the tree already kept for requestCode; otherwise opens the tree picker, whose result
	 * comes to the fragment's onActivityResult with requestCode, and returns null.
	 */
	@Nullable
	public static Uri requestPermission(final Fragment fragment, final int requestCode) {
		final Uri uri = getTreeUri(fragment.requireContext(), requestCode);
		if (uri == null) {
			fragment.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
		}
		return uri;
	}

	/**
	 * Passes a picker result to the handler.
	 * @return the handler's onResult, or false when the picker gave nothing (onFailed)
	 */
	public static boolean handleOnResult(final Context context, final int requestCode,
		final int resultCode, final Intent data, final ResultHandler handler) {

		if ((resultCode == Activity.RESULT_OK) && (data != null)) {
			return handler.onResult(requestCode, data.getData(), data);
		}
		handler.onFailed(requestCode, data);
		return false;
	}

	/**
	 * Persists the read/write permission of the tree and keeps it for requestCode.
	 * @return the tree, or null when the permission can't be persisted
	 */
	@Nullable
	public static DocumentFile takePermission(final Context context, final int requestCode, final Uri uri) {
		try {
			context.getContentResolver().takePersistableUriPermission(uri, FLAGS);
		} catch (final SecurityException e) {
			Log.w(TAG, e);
			return null;
		}
		getPrefs(context).edit().putString(key(requestCode), uri.toString()).apply();
		return DocumentFile.fromTreeUri(context, uri);
	}

	/** Releases the persisted permission of the tree kept for requestCode and forgets the tree. */
	public static void releasePermission(final Context context, final int requestCode) {
		final String saved = getPrefs(context).getString(key(requestCode), null);
		if (saved != null) {
			try {
				context.getContentResolver().releasePersistableUriPermission(Uri.parse(saved), FLAGS);
			} catch (final SecurityException e) {
				Log.w(TAG, e);
			}
			getPrefs(context).edit().remove(key(requestCode)).apply();
		}
	}

	/**
	 * The tree kept for requestCode while its permission is held, else null.
	 * @throws IOException declared for the callers, which handle a failed access
	 */
	@Nullable
	public static DocumentFile getSavedDocument(final Context context, final int requestCode) throws IOException {
		final Uri uri = getTreeUri(context, requestCode);
		return uri != null ? DocumentFile.fromTreeUri(context, uri) : null;
	}
}
