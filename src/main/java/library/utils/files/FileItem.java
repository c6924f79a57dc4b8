package library.utils.files;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

/**
 * One entry of a listed folder. Name, kind and lock are read once when the item is made, which
 * FileInfoRecycleAdapter does off the UI thread. An item is locked when it cannot be written;
 * FilerFragment neither opens nor deletes a locked item.
 */
public class FileItem {
	private final DocumentFile file;
	private final String name;
	private final boolean directory;
	private final boolean locked;

	public FileItem(final DocumentFile file) {
		this.file = file;
		final String _name = file.getName();
		name = _name != null ? _name : "";
		directory = file.isDirectory();
		locked = !file.canWrite();
	}

	public DocumentFile getFile() {
		return file;
	}

	public Uri getUri() {
		return file.getUri();
	}

	public String getName() {
		return name;
	}

	public boolean isDirectory() {
		return directory;
	}

	public boolean isLocked() {
		return locked;
	}
}
