/*
 * Describes one recording's output location and hands out numbered segment files inside it. The
 * directory is kept as a URI string so that Gson can persist it through RecordingHelper. The
 * resolved DocumentFile and the session name are transient and are rebuilt by ensureOutputDir
 * after loading. createOutputRec resolves the directory first, then advances the segment counter,
 * picks the first unused name and pairs the data file with an optional time file in an OutputRec.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import lib.common.utils.DocumentUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

public class RecordingInfo {
	private final long mStartTimeMs;
	private final long mStartTimeSyncedNs;
	private final String mOutputUriString;

	private final String mimeType;
	private final String name;
	private final String extension;

	private transient String recordingName;
	private transient DocumentFile outputDir;

	/**
	 * Next segment number to hand out; it is persisted, so a reloaded info keeps counting from
	 * where it stopped.
	 */
	private int segment;

	/**
	 *
	 * @param outDir output directory, or a file whose parent directory is used
	 */
	public RecordingInfo(@NonNull final Context context, final long start_time_ms, final long start_time_synced_ns,
		@NonNull DocumentFile outDir, @Nullable final String mimeType,
		@NonNull final String name, @NonNull final String ext) throws IOException {

		super();
		// A file argument is replaced by its parent directory, which must exist and be writable.
		if (!outDir.isDirectory()) {
			outDir = outDir.getParentFile();
		}
		if ((outDir == null) || (!outDir.canWrite())) {
			throw new IOException("save directory not found/not writable");
		}
		mStartTimeMs = start_time_ms;
		mStartTimeSyncedNs = start_time_synced_ns;
		mOutputUriString = outDir.getUri().toString();
		outputDir = outDir;
		// Null when the directory is not at least two levels under the app folder; ensureOutputDir
		// then rejects this info.
		recordingName = RecordingHelper.getSessionNameFromPath(context, outputDir);
		this.mimeType = TextUtils.isEmpty(mimeType) ? "*/*" : mimeType;
		this.name = name;
		this.extension = ext;
		segment = 0;
	}

	public static OutputStream openOutputStream(@NonNull final Context context, @NonNull final DocumentFile file) throws IOException {
		OutputStream out = null;
		// Opens the document in read-write mode; the caller must flush or close the buffered
		// wrapper so the last bytes reach the file.
		out = context.getContentResolver().openOutputStream(file.getUri(), "rw");
		if (out == null) {
			throw new IOException("could't create output stream");
		}
		return new BufferedOutputStream(out);
	}

	protected int nextSegment() {
		// Post-increment: returns the current number and leaves the field one higher, so the first
		// call yields 0.
		return segment++;
	}

	/**
	 * create output rec
	 * @return output rec of the data file and the time file
	 * @throws IOException
	 */
	public OutputRec createOutputRec(@NonNull final Context context) throws IOException {
		return createOutputRec(context, true);
	}

	/**
	 * create output rec
	 * @param create_time_file
	 * @return output rec of the data file and, if requested, the time file
	 * @throws IOException
	 */
	public OutputRec createOutputRec(@NonNull final Context context, final boolean create_time_file) throws IOException {
		// セグメント番号を取得
		int segment = nextSegment();
		ensureOutputDir(context);
		// セグメント・ファイルが存在すればセグメント番号を繰り上げて他の空きファイルを探す
		String outName;
		// Segment 0 is named name.ext and later ones name_001.ext, name_002.ext and so on; an
		// existing name moves the loop to the next number, and going past 10000 throws. With
		// segments 0 and 1 already on disk, a fresh info settles on segment 2.
		for (; ; ) {
			if (segment == 0) {
				outName = String.format(Locale.US, "%s.%s", name, extension);
			} else {
				outName = String.format(Locale.US, "%s_%03d.%s", name, segment, extension);
			}
			if (getOutputDir().findFile(outName) == null) {
				// if the file does not exist yet, use this one
				break;
			}
			segment = nextSegment();
			// too many segment files already exist in the save directory
			if (segment > 10000) {
				throw new IOException("number of segments exceed max limit.");
			}
		}

		final DocumentFile media = getOutputDir().createFile(mimeType, outName);
		if (media == null) {
			throw new IOException("failed to create output file");
		}
		DocumentFile time = null;
		if (create_time_file) {
			// The time file reuses the chosen segment number, e.g. name_002.time beside
			// name_002.ext, and an existing one throws after the data file has already been
			// created.
			if (segment == 0) {
				outName = String.format(Locale.US, "%s.time", name);
			} else {
				outName = String.format(Locale.US, "%s_%03d.time", name, segment);
			}
			if (getOutputDir().findFile(outName) != null) {
				throw new IOException("unexpectedly specific segment/time file already exists");
			}
			time = getOutputDir().createFile("raw/*", outName);
			if (time == null) {
				throw new IOException("failed to create time file");
			}
		}
		return new OutputRec(media, time);
	}

	public DocumentFile getOutputDir()  throws IOException {
		if (outputDir != null) {
			return outputDir;
		} else {
			throw new IOException("failed to get output dir");
		}
	}

	/**
	 * Resolves the directory only when it is unset, by matching the stored URI against the current
	 * save directory; it throws while either the directory or the session name is still missing.
	 */
	public void ensureOutputDir(@NonNull final Context context) throws IOException {
		if (outputDir == null) {
			final DocumentFile saveDir = RecordingHelper.findSaveDirectory(context);
			if ((saveDir != null) && !TextUtils.isEmpty(mOutputUriString)) {
				outputDir = DocumentUtils.fromUri(context, saveDir, Uri.parse(mOutputUriString));
				recordingName = RecordingHelper.getSessionNameFromPath(context, outputDir);
			}
		}
		if ((outputDir == null) || TextUtils.isEmpty(recordingName)) {
			throw new IOException("failed to get output dir");
		}
	}

	public String getRecordingName() {
		return recordingName;
	}

	public long getStartTimeMs() {
		return mStartTimeMs;
	}

	public long getStartTimeSyncedNs() {
		return mStartTimeSyncedNs;
	}

	@Override
	public String toString() {
		return "RecordingInfo{" +
			"mMime='" + mimeType + '\'' +
			", mName='" + name + '\'' +
			", mExt='" + extension + '\'' +
			", mSegment=" + segment +
			", mStartTimeMs=" + mStartTimeMs +
			", mStartTimeSyncedNs=" + mStartTimeSyncedNs +
			"\n, mOutputUriString='" + mOutputUriString + '\'' +
			", recordingName='" + getRecordingName() + '\'' +
			'}';
	}

	/**
	 * Result pair of createOutputRec; timeFile is null when no time file was requested.
	 */
	public static class OutputRec {
		@NonNull
		public final DocumentFile dataFile;
		@Nullable
		public final DocumentFile timeFile;

		private OutputRec(@NonNull final DocumentFile dataFile, @Nullable final DocumentFile timeFile) {
			super();
			this.dataFile = dataFile;
			this.timeFile = timeFile;
		}
	}
}
