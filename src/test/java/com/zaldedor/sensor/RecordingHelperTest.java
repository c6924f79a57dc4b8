/*
 * Checks how RecordingHelper names recording folders from a session name and start time, reads the
 * session name back from such a folder, and decides whether a volume's free space is too low.
 */
package com.zaldedor.sensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;

import androidx.documentfile.provider.DocumentFile;

import lib.common.utils.StorageInfo;
import lib.common.utils.StorageUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RecordingHelperTest {

	@Test
	public void recordingFoldersAreNamedBySessionAndStartTime() throws Exception {
		final Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
		StorageUtils.appDirName = "recorder";
		final long start = 1700000000123L;
		// The stamp is formatted in the default time zone, the same way as the expected path, so
		// the comparison does not depend on the zone.
		final String stamp = new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date(start));
		final File base = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "recorder");
		// " a/b/ " is cleaned to a_b, and the session name read back from the path matches it; a
		// null session falls back to local_recording.
		final DocumentFile named = RecordingHelper.createRecordingDocument(app, " a/b/ ", start);
		assertEquals(new File(base, "a_b/" + stamp).getPath(), named.getUri().getPath());
		assertEquals("a_b", RecordingHelper.getSessionNameFromPath(app, named));
		assertEquals(new File(base, "local_recording/" + stamp).getPath(),
			RecordingHelper.createRecordingDocument(app, null, start).getUri().getPath());
	}

	@Test
	public void storageIsLowBelowTheRatioOnSmallVolumesOrBelow16MiB() {
		// The ratio is a shared static: 0.005 × 1024 MiB ≈ 5.1 MiB, so 4 MiB is low, whereas on 64
		// GiB it would ask for about 328 MiB, yet only the 16 MiB floor applies there.
		StorageUtils.minFreeRatio = 0.005f;
		final long mib = 1024L * 1024;
		assertTrue(RecordingHelper.isStorageLow(new StorageInfo(1024 * mib, 4 * mib)));	// 0.4 % of 1 GiB
		assertFalse(RecordingHelper.isStorageLow(new StorageInfo(64 * 1024 * mib, 100 * mib)));	// ratio ignored from 4 GiB
		assertTrue(RecordingHelper.isStorageLow(new StorageInfo(64 * 1024 * mib, 15 * mib)));	// under 16 MiB
		assertTrue(RecordingHelper.isStorageLow(null));
	}
}
