/*
 * Stand-in for the maker's storage size record (lib.common.utils.StorageInfo): the total and the
 * free bytes of a volume.
 */
package lib.common.utils;

public class StorageInfo {
	public final long totalBytes;
	public final long freeBytes;

	public StorageInfo(final long totalBytes, final long freeBytes) {
		this.totalBytes = totalBytes;
		this.freeBytes = freeBytes;
	}
}
