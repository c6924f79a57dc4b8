/*
 * Drives MainActivity under Robolectric the way a user would: the settings page, the licence page,
 * terminating the app and the file browser. Each test checks the results in preferences, started
 * intents, stopped services and files on disk. Every test calls launch after setUp has granted
 * permissions and placed the public folders in shared storage, and tearDown finishes AppHost after
 * each test. The helpers open settings from Home's more button, press the confirm dialog's
 * positive button, swipe across the flickable view and read or find rows of the file list by
 * title. StorageProvider answers the tree that the picker returns, so a recording can be written
 * into the chosen folder.
 */
package com.zaldedor.pupilmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.common.utils.SafUtils;
import com.zaldedor.dialog.ConfirmDialogFragmentV4;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.SensorType;
import com.zaldedor.zmq.TestPeer;
import com.zaldedor.zmq.Zyre;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.permission.PermissionDialogFragment;
import lib.common.utils.StorageUtils;

/** The general settings, the licence page and the file browser, by tapping as a user would. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private Application app;
	/**
	 * Both are set only by launch, so every helper that reads activity needs launch to have run
	 * first; the controller is kept so a test can walk the activity through pause, stop and
	 * destroy.
	 */
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@After
	public void tearDown() {
		// Runs after every test, including failed ones, as JUnit's After does.
		AppHost.finish();
	}

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Tests start holding every permission in MainActivityTest.ALL; the file browser test
		// later denies WRITE_EXTERNAL_STORAGE to reach the permission prompt.
		shadowOf(app).grantPermissions(MainActivityTest.ALL);
		// the public folders (Movies) lie in the shared storage, as on a device
		ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
	}

	private void launch() {
		controller = AppHost.launch(AppHost.launcherIntent(), 1000);
		activity = controller.get();
	}

	/** Home's more button, then the settings page's view. */
	private View openSettings() {
		activity.findViewById(R.id.more_button).performClick();
		// The half-second run lets the page change settle before PreviewTest.shown reads the front
		// fragment; requireView throws if that fragment has no view yet.
		AppHost.run(500);
		return PreviewTest.shown(activity).requireView();
	}

	private void confirm() {
		// Looks up the shown ConfirmDialogFragmentV4 and presses its positive button; the 300 ms
		// run lets the confirmed action go ahead before the caller checks it.
		MainActivityTest.dialog(activity, ConfirmDialogFragmentV4.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.run(300);
	}

	private static String text(final View root, final int id) {
		// The id must name a TextView or a subclass such as EditText inside root; any other view
		// fails the test with a ClassCastException.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	@Test
	public void moreButtonOpensSettingsWithVersions() {
		launch();
		final View page = openSettings();
		assertTrue(PreviewTest.shown(activity) instanceof GeneralSettingFragment);
		// The expected text is formatted from the same string resources with "1.0" and "v3", so
		// only the filled-in values are checked, not the wording.
		assertEquals(activity.getString(R.string.general_setting_version_app, "1.0"), text(page, R.id.app_textview));
		assertEquals(activity.getString(R.string.general_setting_version_commspec, "v3"), text(page, R.id.commspec_textview));
	}

	/** The name is saved on leaving and names the Zyre node when it starts again (the network comes back). */
	@Test
	public void nodeNameIsSavedOnLeavingAndNamesTheNode() throws Exception {
		// A concurrent list, since the delegate may add to it while await reads it from the test
		// thread.
		final List<String> entered = new CopyOnWriteArrayList<>();
		// The delegate is a dynamic proxy whose handler answers every call with false and, for
		// onEnter, records args[2], the name that is later matched against the saved node name.
		final Zyre peer = new Zyre("desktop", (Zyre.ZyreDelegater) Proxy.newProxyInstance(getClass().getClassLoader(),
			new Class<?>[] {Zyre.ZyreDelegater.class}, (p, method, args) -> {
				if (method.getName().equals("onEnter")) entered.add((String) args[2]);
				return false;
			}));
		// The desktop peer is started before the app, so it is already present when the phone node
		// comes up.
		peer.start();
		launch();
		((EditText) openSettings().findViewById(R.id.node_name_textedit)).setText("phone-19");
		// Leaving the page with back is what saves the name; the preference is read only after the
		// 300 ms run.
		activity.onBackPressed();
		AppHost.run(300);
		assertEquals("phone-19", AppConst.getDefaultPrefs(app).getString("app_key_node_name", null));
		TestPeer.network(false);
		TestPeer.network(true);
		// The list itself is the failure message, so a timeout shows which names did arrive.
		AppHost.await(() -> assertTrue(entered.toString(), entered.contains("phone-19")));
		// an empty name falls back to the device's name
		((EditText) openSettings().findViewById(R.id.node_name_textedit)).setText("");
		activity.onBackPressed();
		AppHost.run(300);
		assertEquals(AppConst.getDeviceName(), AppConst.getDefaultPrefs(app).getString("app_key_node_name", null));
		// Released last, so the peer stays up through both saves.
		peer.release();
	}

	/** Declining the picker leaves the switch off; a granted tree shows in the summary and takes the next recording. */
	@Test
	public void saveLocationPicksATreeThatTakesTheRecording() throws Exception {
		// The SD folder under shared storage is the tree the picker returns as primary:SD;
		// StorageProvider.file maps that id back to this folder.
		final File sd = new File(Environment.getExternalStorageDirectory(), "SD");
		assertTrue(sd.mkdirs());
		// Registers StorageProvider under the external storage documents authority, so
		// DocumentsContract calls on the granted tree reach it.
		Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
		launch();
		final View page = openSettings();
		final TextView summary = page.findViewById(R.id.save_location_summary);
		final ViewGroup box = (ViewGroup) summary.getParent();
		final Switch location = (Switch) box.getChildAt(box.indexOfChild(summary) - 1);	// the switch above its summary
		// Cancel comes first, then OK: a cancelled picker must leave the switch off with no grant,
		// and the OK pass must then turn both on.
		for (final int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
			location.performClick();
			AppHost.run(300);
			// Tapping the switch first shows a confirm dialog; the tree picker starts only after
			// it is confirmed.
			confirm();
			final ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
			assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
			// Only the low 16 bits are compared, so any higher bits set when the request was
			// started are ignored.
			assertEquals(12345, picker.requestCode & 0xffff);
			// The same tree URI comes back in both passes, so with RESULT_CANCELED the app must
			// ignore the data.
			shadowOf(activity).receiveResult(picker.intent, result,
				new Intent().setData(DocumentsContract.buildTreeDocumentUri(StorageProvider.AUTHORITY, "primary:SD")));
			AppHost.run(300);
			assertEquals(result == Activity.RESULT_OK, location.isChecked());
			// The grant is looked up under the same request code that started the picker.
			assertEquals(result == Activity.RESULT_OK, SafUtils.hasPermission(app, 12345));
		}
		final File dir = new File(sd, StorageUtils.appDirName);
		// The summary shows the app folder (StorageUtils.appDirName) inside SD as a file path, not
		// as the tree URI.
		assertEquals(dir.getPath(), summary.getText().toString());
		activity.onBackPressed();
		AppHost.run(300);
		final View record = activity.findViewById(R.id.record_button);
		AppHost.await(() -> assertTrue(record.isEnabled()));	// once the worker has listed the sensors
		Thread.sleep(1000);	// the more button's tap counts too: a second must pass
		record.performClick();
		AppHost.await(() -> assertTrue(activity.isRecording()));
		Thread.sleep(1000);	// the button ignores a second tap within a second
		record.performClick();
		AppHost.await(() -> {
			assertFalse(activity.isRecording());
			// The recording must land under local_recording in the chosen folder, as a single
			// session folder holding at least one file.
			final File[] recordings = new File(dir, "local_recording").listFiles();
			assertNotNull(recordings);
			assertEquals(1, recordings.length);
			assertTrue(recordings[0].list().length > 0);
		});
	}

	@Test
	public void linksOpenTheirPagesAndLicencesTheAsset() throws Exception {
		launch();
		final View page = openSettings();
		page.findViewById(R.id.issue_textview).performClick();
		// The issue link starts an activity whose data is the issue URL string resource.
		assertEquals(activity.getString(R.string.app_url_hithub_issue), shadowOf(activity).getNextStartedActivity().getDataString());
		page.findViewById(R.id.link_to_pupil_textview).performClick();
		final Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(activity.getString(R.string.app_url_pupil_labs), view.getDataString());
		// The licence link replaces the settings page with LicenseFragment, whose WebView loads
		// the bundled asset.
		page.findViewById(R.id.lisence_textview).performClick();
		AppHost.run(300);
		assertTrue(PreviewTest.shown(activity) instanceof LicenseFragment);
		final WebView web = PreviewTest.shown(activity).requireView().findViewById(R.id.webview);
		assertEquals("file:///android_asset/license.html", shadowOf(web).getLastLoadedUrl());
		// Opening and closing the asset proves that license.html exists among the app's assets; a
		// missing asset throws IOException and fails the test.
		app.getAssets().open("license.html").close();
	}

	@Test
	public void terminateStopsTheServiceAndFinishes() {
		launch();
		final List<IBaseSensor> sensors = new ArrayList<>();
		AppHost.await(() -> {	// the sensors are listed on the worker
			// Cleared on every attempt, so a retried await does not count sensors twice.
			sensors.clear();
			for (final SensorType type : SensorType.values()) {
				sensors.addAll(activity.getSensors(type));
			}
			// At least one sensor must be active before terminating, or the final noneMatch check
			// would pass without proving anything.
			assertTrue(sensors.stream().anyMatch(s -> s.getStatus().isActive()));
		});
		openSettings().findViewById(R.id.terminate_textview).performClick();
		AppHost.run(300);
		confirm();
		// The stopped service must be MySensorService.
		assertEquals(MySensorService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
		assertTrue(activity.isFinishing());
		controller.pause().stop().destroy();	// as Android ends a finishing activity: the last client unbinds
		// The same sensor objects gathered before terminating are checked, so they must have gone
		// inactive, not merely dropped out of the activity's lists.
		AppHost.await(() -> assertTrue(sensors.stream().noneMatch(s -> s.getStatus().isActive())));
	}

	/** A finger swipe from fromX to toX in 30 ms, low on the page where no row or button is. */
	private void swipe(final float fromX, final float toX) {
		final View view = activity.findViewById(R.id.flickable);
		final long t = SystemClock.uptimeMillis();
		final float y = view.getHeight() - 5;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, y, 0));
		// All three events share the down time t; one middle move halfway gives the gesture a
		// speed, so 20 to 300 covers 280 pixels in 30 ms, about 9.3 pixels per millisecond.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 15, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, toX, y, 0));
		AppHost.run(500);
	}

	/**
	 * Collects each row's title in child order, so a comparison with List.of also checks the
	 * order.
	 */
	private List<String> listed() {
		final ViewGroup list = activity.findViewById(R.id.list);
		final List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			names.add(text(list.getChildAt(i), R.id.title));
		}
		return names;
	}

	private View row(final String name) {
		final ViewGroup list = activity.findViewById(R.id.list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (name.equals(text(list.getChildAt(i), R.id.title))) {
				return list.getChildAt(i);
			}
		}
		// The error names what is shown; inside await, a row that is not there yet keeps the check
		// failing until it appears.
		throw new AssertionError(name + " not in " + listed());
	}

	@Test
	public void fileBrowserListsEntersOpensDeletesAndFlingsBack() throws Exception {
		// Write access is denied first, so the first swipe meets the permission prompt instead of
		// opening the browser.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		launch();
		swipe(20, 300);	// left to right: the file browser, once storage may be read
		assertNotNull(MainActivityTest.dialog(activity, PermissionDialogFragment.class));
		assertTrue(String.valueOf(PreviewTest.shown(activity)), PreviewTest.shown(activity) instanceof HomeFragment);
		// Declining the prompt and then granting the permission directly lets the next swipe open
		// the browser without a prompt.
		MainActivityTest.dialog(activity, PermissionDialogFragment.class).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		final File root = StorageUtils.getDirectory(app, Environment.DIRECTORY_MOVIES, 0);
		for (final String path : new String[] {"one/a.mp4", "walk/b.mp4", "walk/c.imu"}) {
			final File file = new File(root, path);
			file.getParentFile().mkdirs();
			// Each test file holds one byte, written after its parent folder is made; the root
			// listing must then show only the two folders.
			Files.write(file.toPath(), new byte[] {1});
		}
		AppHost.run(300);
		swipe(20, 300);
		assertTrue(PreviewTest.shown(activity) instanceof FilerFragment);
		AppHost.await(() -> assertEquals(List.of("one", "walk"), listed()));	// listed on the worker
		row("one").performClick();
		AppHost.run(500);
		// Tapping a folder row replaces the listing with that folder's contents.
		AppHost.await(() -> assertEquals(List.of("a.mp4"), listed()));
		swipe(300, 20);	// right to left: back to Home
		assertTrue(PreviewTest.shown(activity) instanceof HomeFragment);
		swipe(20, 300);
		// After going to Home and back, the root listing shows again, so walk must appear before
		// it is tapped.
		AppHost.await(() -> row("walk"));
		row("walk").performClick();
		AppHost.run(500);
		AppHost.await(() -> assertEquals(List.of("b.mp4", "c.imu"), listed()));
		row("b.mp4").performClick();
		final Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("video/*", open.getType());
		// The row's action view deletes the file after confirmation; the file must then be gone
		// from both the list and the disk.
		row("c.imu").findViewById(R.id.action).performClick();
		AppHost.run(300);
		confirm();
		AppHost.await(() -> {
			assertEquals(List.of("b.mp4"), listed());
			assertFalse(new File(root, "walk/c.imu").exists());
		});
	}

	/**
	 * Android's external storage documents provider, where the Storage Access Framework picker's
	 * trees come from: document ids "primary:path" below the shared storage folder, queried,
	 * created ("android:createDocument") and opened as DocumentsContract asks.
	 */
	public static class StorageProvider extends ContentProvider {
		static final String AUTHORITY = "com.android.externalstorage.documents";
		/**
		 * The columns returned when the caller gives no projection.
		 */
		private static final String[] COLUMNS = {Document.COLUMN_DOCUMENT_ID, Document.COLUMN_DISPLAY_NAME,
			Document.COLUMN_MIME_TYPE, Document.COLUMN_FLAGS, Document.COLUMN_SIZE, Document.COLUMN_LAST_MODIFIED};

		private static File file(final Uri uri) {
			final String id = DocumentsContract.getDocumentId(uri);
			// Drops the document id up to its first colon and resolves the rest against shared
			// storage, so primary:SD/recorder becomes <storage>/SD/recorder; an id without a colon
			// is taken whole, since indexOf gives -1 and substring starts at 0.
			return new File(Environment.getExternalStorageDirectory(), id.substring(id.indexOf(':') + 1));
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(final Uri uri, final String[] projection, final String selection, final String[] args,
			final String sortOrder) {
			// Rows fill only the projected columns, because MatrixCursor's RowBuilder.add(column,
			// value) skips columns that are not in the cursor.
			final MatrixCursor cursor = new MatrixCursor(projection != null ? projection : COLUMNS);
			final File file = file(uri);
			final String root = Environment.getExternalStorageDirectory().getPath();
			// A URI ending in /children lists the folder's entries; any other URI gives one row
			// for the file if it exists, otherwise no rows.
			for (final File f : uri.getPath().endsWith("/children") ? file.listFiles() : file.exists() ? new File[] {file} : new File[0]) {
				// The id is rebuilt relative to shared storage, so <storage>/SD/recorder gives
				// primary:SD/recorder, the reverse of file().
				cursor.newRow().add(Document.COLUMN_DOCUMENT_ID, "primary:" + f.getPath().substring(root.length() + 1))
					.add(Document.COLUMN_DISPLAY_NAME, f.getName())
					.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream")
					.add(Document.COLUMN_FLAGS, Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE | Document.FLAG_DIR_SUPPORTS_CREATE)
					.add(Document.COLUMN_SIZE, f.length()).add(Document.COLUMN_LAST_MODIFIED, f.lastModified());
			}
			return cursor;
		}

		@Override
		public Bundle call(final String method, final String arg, final Bundle extras) {
			// Only createDocument is handled here; every other method goes to ContentProvider's
			// default.
			if (!"android:createDocument".equals(method)) {
				return super.call(method, arg, extras);
			}
			final Uri parent = extras.getParcelable("uri", Uri.class);
			final File f = new File(file(parent), extras.getString(Document.COLUMN_DISPLAY_NAME));
			try {
				// A directory MIME type makes a folder and any other type an empty file; an
				// existing name makes mkdir or createNewFile return false, and the call then
				// answers null, as it does on IOException.
				if (Document.MIME_TYPE_DIR.equals(extras.getString(Document.COLUMN_MIME_TYPE)) ? !f.mkdir() : !f.createNewFile()) {
					return null;
				}
			} catch (final IOException e) {
				return null;
			}
			final Bundle out = new Bundle();
			// The new id is the parent id plus "/" and the name, so primary:SD and recorder give
			// primary:SD/recorder, built under the parent's tree.
			out.putParcelable("uri", DocumentsContract.buildDocumentUriUsingTree(parent,
				DocumentsContract.getDocumentId(parent) + "/" + f.getName()));
			return out;
		}

		@Override
		public ParcelFileDescriptor openFile(final Uri uri, final String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}

		/**
		 * The remaining provider methods answer null or 0; only query, call and openFile do real
		 * work.
		 */
		@Override
		public String getType(final Uri uri) {
			return null;
		}

		@Override
		public Uri insert(final Uri uri, final ContentValues values) {
			return null;
		}

		@Override
		public int delete(final Uri uri, final String selection, final String[] args) {
			return 0;
		}

		@Override
		public int update(final Uri uri, final ContentValues values, final String selection, final String[] args) {
			return 0;
		}
	}
}
