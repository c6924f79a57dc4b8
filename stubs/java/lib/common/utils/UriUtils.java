/*
 * Stand-in for the maker's Uri-to-path helper (lib.common.utils.UriUtils): the file system path of
 * a file Uri or of a document of the external storage provider.
 */
package lib.common.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.List;

public final class UriUtils {
	private UriUtils() {
	}

	/** The path, or null for a Uri of any other provider. */
	@Nullable
	public static String getPath(final Context context, final Uri uri) {
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
			// the document id ("primary:Movies/x", "1234-5678:x") is the last segment of a tree,
			// document or tree document Uri
			final List<String> segments = uri.getPathSegments();
			final String[] id = segments.get(segments.size() - 1).split(":", 2);
			final File volume = "primary".equalsIgnoreCase(id[0])
				? Environment.getExternalStorageDirectory() : new File("/storage", id[0]);
			return new File(volume, id.length > 1 ? id[1] : "").getPath();
		}
		return null;
	}
}
