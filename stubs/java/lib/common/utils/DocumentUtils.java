/*
 * Stand-in for the maker's document helper (lib.common.utils.DocumentUtils): finds and creates
 * directories below a save directory (a DocumentFile of a file or of a document tree) and reads the
 * size and free space of a document's volume.
 */
package lib.common.utils;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;

public final class DocumentUtils {
	private DocumentUtils() {
	}

	/**
	 * The directory with the given Uri: saveDir itself or a directory below it; null when not found.
	 */
	@Nullable
	public static DocumentFile fromUri(final Context context, final DocumentFile saveDir, final Uri uri) {
		final String target = uri.toString();
		DocumentFile dir = saveDir;
		while ((dir != null) && !target.equals(dir.getUri().toString())) {
			DocumentFile next = null;
			for (final DocumentFile child : dir.listFiles()) {
				// a path below a file Uri continues with "/", one below a tree document with "%2F"
				final String c = child.getUri().toString();
				if (child.isDirectory()
					&& (target.equals(c) || target.startsWith(c + "/") || target.startsWith(c + "%2F"))) {
					next = child;
					break;
				}
			}
			dir = next;
		}
		return dir;
	}

	/**
	 * Finds or creates the directories of a relative path ("a/b") below saveDir.
	 * @return the last directory
	 */
	public static DocumentFile createDocument(final Context context, final DocumentFile saveDir, final String path)
		throws IOException {

		DocumentFile dir = saveDir;
		for (final String name : path.split("/")) {
			if (!TextUtils.isEmpty(name)) {
				DocumentFile next = dir.findFile(name);
				if (next == null) {
					next = dir.createDirectory(name);
				}
				if ((next == null) || !next.isDirectory()) {
					throw new IOException("can't create directory " + name + " in " + dir.getUri());
				}
				dir = next;
			}
		}
		return dir;
	}

	/** Size and free space of the volume holding the document; null when its path is unknown. */
	@Nullable
	public static StorageInfo getStorageSpace(final Context context, final DocumentFile document) {
		final String path = UriUtils.getPath(context, document.getUri());
		final File file = path != null ? new File(path) : null;
		return (file != null) && file.exists() ? new StorageInfo(file.getTotalSpace(), file.getUsableSpace()) : null;
	}
}
