/*
 * Lists the files of the recording save directory in a RecyclerView. The user can browse into
 * folders, open media files in an external viewer, and delete an item after a confirmation dialog.
 * Two FileInfoRecycleAdapter instances take turns: a folder loads into secondaryAdapter, and when
 * its listener reports a finished load the two adapters are swapped, so the list changes only once
 * the new listing is ready. Progress, list updates and back-stack pops are posted to the main
 * thread with delays, and tasks are cancelled before being reposted so that only the latest
 * request runs. The item picked for deletion is held in pendingItem from the click until
 * onConfirmResult.
 */
package com.zaldedor.pupilmobile;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldedor.dialog.ConfirmDialogFragmentV4;
import com.zaldedor.pupilmobile.databinding.FragmentFilerBinding;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.widget.FileInfoRecycleAdapter;

import java.io.File;
import java.io.IOException;

import library.utils.files.FileItem;
import lib.common.utils.UriUtils;

public class FilerFragment extends BaseFragment
	implements ConfirmDialogFragmentV4.ConfirmDialogListener {
//============================================================================================================================================
// constants
	private static final String TAG = FilerFragment.class.getSimpleName();
	/**
	 * Identifies the delete confirmation. onConfirmResult ignores results that carry any other
	 * code.
	 */
	private static final int REQUEST_CODE_DELETE_SELECTED_FILES = 1584598;
	/**
	 * Bundle key for the Uri of the item to delete. The Uri travels through the dialog and is
	 * compared with pendingItem when the result comes back.
	 */
	private static final String FILER_KEY_ARGS = "filer_key_args";
	private static final String BACKSTACK_FILER_NAME = "backstack_filer";

//============================================================================================================================================
// member variables
	private FragmentFilerBinding binding;
	/**
	 * The adapter currently attached to the list. It is null if the save directory could not be
	 * listed.
	 */
	private FileInfoRecycleAdapter adapter;
	/**
	 * Off-screen adapter that loads the next folder. It is created on the first folder click and
	 * then reused after every swap.
	 */
	private FileInfoRecycleAdapter secondaryAdapter;

	private final FileInfoRecycleAdapter.FileInfoRecyclerAdapterListener adapterListener
		= new FileInfoRecycleAdapter.FileInfoRecyclerAdapterListener() {

		@Override
		public boolean onItemLongClick(RecyclerView.Adapter<?> adapter, View view, FileItem item) {
			return false;
		}

		@Override
		public void onItemChanged(RecyclerView.Adapter<?> adapter, int itemCount) {
			// A negative count (a listing has started) only shows progress (after 150 ms). Any
			// other count is a finished load.
			if (itemCount < 0) {
				showProgress(150);
			}else {
				if (adapter == secondaryAdapter) {
					// swap the two adapters so that the newly loaded one is shown
					FileInfoRecycleAdapter temp = FilerFragment.this.adapter;
					FilerFragment.this.adapter = secondaryAdapter;
					secondaryAdapter = temp;
					binding.list.swapAdapter(FilerFragment.this.adapter, false);
					// The old listing, now held in secondaryAdapter, is cleared 100 ms after the
					// list has moved to the new adapter rather than at once.
					postToMainDelayed(new Runnable() {
						@Override
						public void run() {
							secondaryAdapter.clear();
						}
					}, 100);
				}
				// A count from the shown adapter skips the swap and only ends progress and
				// refreshes the title.
				hideProgress();
				updateToolbarTitle();
			}
		}

		@Override
		public void onItemClick(RecyclerView.Adapter<?> adapter, View view, FileItem item) {
			switch (view.getId()) {
			case R.id.action:
				// Deleting is offered only outside selection mode and only for unlocked items.
				if (!isSelectionMode() && !item.isLocked()) {
					Bundle args = new Bundle();
					args.putParcelable(FILER_KEY_ARGS, item.getUri());
					// Kept so that onConfirmResult can check the confirmed Uri still belongs to
					// this item.
					pendingItem	 = item;
					ConfirmDialogFragmentV4.newInstance(FilerFragment.this,
						REQUEST_CODE_DELETE_SELECTED_FILES,
						R.string.confirm_title_delete_selected_files,
						item.isDirectory()
							? R.string.confirm_delete_selected_directory
							: R.string.confirm_delete_selected_files,
						args);
				}
				break;
			default:
				if (item.isDirectory()) {
					try {
						showProgress(150);
						// Created lazily with the same root directory as the shown adapter.
						if (secondaryAdapter == null) {
							secondaryAdapter
								= new FileInfoRecycleAdapter(getActivity(),
									R.layout.list_item_filer, R.id.title,
									FilerFragment.this.adapter.getRoot());
							secondaryAdapter
								.setListener(adapterListener);
						}
						secondaryAdapter.setSelectionMode(isSelectionMode());
						// The swap happens later in onItemChanged, once this load reports its
						// count. On IOException the progress is hidden and the current listing
						// stays.
						secondaryAdapter.changeDirectory(item.getFile());
					} catch (IOException e) {
						Log.w(TAG, e);
						hideProgress();
					}
				} else if (!isSelectionMode() && !item.isLocked()) {
					// Files open only outside selection mode and only when unlocked.
					openFile(item.getFile());
				}
				break;
			}
		}
	};
	private FileItem pendingItem;
	private final Runnable popBackstackTask = new Runnable() {
		@Override
		public void run() {
			try {
				// pops the back stack inclusive of the filer entry
				requireFragmentManager().popBackStack(BACKSTACK_FILER_NAME, 1);
			}catch (Exception e) {
				Log.w(TAG, e);
			}
		}
	};
	/**
	 * A single reusable task: scheduleFileListUpdate changes its flag and reposts it.
	 */
	private FilerFragment.UpdateFileListTask updateTask = new UpdateFileListTask();
	private final Runnable showProgressTask = new Runnable() {
		@Override
		public void run() {
			binding.progressBar.setVisibility(View.VISIBLE);
		}
	};
	private final Runnable hideProgressTask = new Runnable() {
		@Override
		public void run() {
			// Re-enables the list that showProgress disabled.
			binding.list.setEnabled(true);
			binding.progressBar.setVisibility(View.GONE);
		}
	};

//============================================================================================================================================
// static factory method
	public static FilerFragment newInstance() {
		FilerFragment fragment = new FilerFragment();
		Bundle args = new Bundle();
		fragment.setArguments(args);
		return fragment;
	}

//============================================================================================================================================
// methods
	protected boolean isSelectionMode() {
		final FragmentActivity context = getActivity();
		// Returns false when there is no activity or the activity does not implement
		// IMainActivity.
		return context instanceof IMainActivity
			&& ((IMainActivity)context).isSelectionMode();
	}

	private void updateToolbarTitle() {
		final Toolbar toolbar = getToolbar();
		if (toolbar != null) {
			// A missing adapter is treated like the root folder, so the plain title is shown.
			final boolean flat = (adapter == null) || adapter.isRoot();
			if (flat) {
				toolbar.setTitle(R.string.title_filer);
			} else {
				toolbar.setTitle(getString(R.string.title_filer_with_path,
					adapter.getCurrentPath()));
			}
		}
	}

	private void openFile(DocumentFile document) {
		// Nothing happens at all when the Uri yields no path.
		final String rootFolder = UriUtils.getPath(requireContext(), document.getUri());
		if (!TextUtils.isEmpty(rootFolder)) {
			boolean _video = false;
			// A path ending in any entry of AppConst.mediaExtensions counts as media. Every other
			// path gets the unsupported-type message.
			for (int ix = AppConst.mediaExtensions.length - 1; ix >= 0; ix--) {
				if (rootFolder.endsWith(AppConst.mediaExtensions[ix])) {
					_video = true;
					break;
				}
			}
			if (_video) {
				File file = new File(rootFolder);
				String folder = Environment.getExternalStorageDirectory().getAbsolutePath();
				// A file that cannot be read, or that lies outside the primary external storage
				// directory, is refused with a message instead of a viewer being launched.
				if (!file.canRead() || !rootFolder.startsWith(folder)) {
					showMessageResource(R.string.error_can_not_open_file_on_secondary_storage, 2500);
					return;
				}
				final Intent intent = new Intent();
				intent.setAction(Intent.ACTION_VIEW);
				intent.setDataAndType(document.getUri(), "video/*");
				try {
					startActivity(intent);
				} catch (Exception e) {
					Log.w(TAG, e);
				}
			} else {
				showMessageResource(R.string.error_not_supported_file_type, 2500);
			}
		}
	}
	
	private void popBackstackDelayed(long delayMillis) {
		// A zero or negative delay pops the back stack at once on the calling thread.
		if (delayMillis > 0) {
			postToMainDelayed(popBackstackTask, delayMillis);
		} else {
			popBackstackTask.run();
		}
	}


	private void scheduleFileListUpdate(boolean selectionEnabled) {
		// Cancel, then repost: calls made within 100 ms of each other collapse into one run that
		// uses the last flag.
		cancelMainTask(updateTask);
		updateTask.selectionEnabled = selectionEnabled;
		postToMainDelayed(updateTask, 100);
	}

	protected void hideProgress() {
		// Cancelling the pending show means a load that finishes within showProgress's delay never
		// shows the progress bar.
		cancelMainTask(showProgressTask);
		postToMainDelayed(hideProgressTask, 0);
	}

//============================================================================================================================================
// ライフサイクルメソッドのオーバーライド
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
		binding = DataBindingUtil.inflate(
			createThemedInflater(inflater,
				R.style.AppTheme_Filer), R.layout.fragment_filer, container, false);
		final FragmentActivity context = getActivity();
		binding.list.setEmptyView(binding.getRoot().findViewById(android.R.id.empty));
		binding.list.setLayoutManager(new LinearLayoutManager(context));
		// If the save directory is missing or unreadable, the path is shown in a message and the
		// fragment leaves after 500 ms.
		DocumentFile outputDir = RecordingHelper.findSaveDirectory(context);
		if (outputDir != null && outputDir.canRead()) {
			try {
				adapter = new FileInfoRecycleAdapter(context,
					R.layout.list_item_filer, R.id.title, outputDir);
			} catch (IOException e) {
				// On failure the adapter stays null, so the list gets no adapter and the title
				// stays plain.
				Log.w(TAG, e);
			}
			if (adapter != null) {
				adapter.setSelectionMode(isSelectionMode());
				adapter.setListener(adapterListener);
				binding.list.setAdapter(adapter);
			}
		} else {
			showMessage("can not read directory:path=" + outputDir, 5000L);
			popBackstackDelayed(500);
		}
		// The instance is retained, so the adapters and pendingItem survive a configuration
		// change.
		setRetainInstance(true);
		setFlickEnabled(true);


		return binding.getRoot();
	}

	@Override
	protected void onToolbarReady(Toolbar toolbar) {
		super.onToolbarReady(toolbar);
		updateToolbarTitle();
	}

	@Override
	public void onConfirmResult(ConfirmDialogFragmentV4 dialog,
		int requestCode, boolean result, Bundle args) {
		// Only a positive result for the delete request, outside selection mode and with arguments
		// present, is acted on.
		if (!isSelectionMode() && (requestCode == REQUEST_CODE_DELETE_SELECTED_FILES) && result && (args != null)) {
			try {
				final Uri pendingParcelable = (Uri) args.getParcelable(FILER_KEY_ARGS);
				final FileItem item = pendingItem;
				// Cleared before the check, so a second result for the same dialog finds no item.
				pendingItem	 = null;
				// The Uri returned from the dialog must equal pendingItem's Uri before anything is
				// deleted.
				if (pendingParcelable != null && item != null && adapter != null && pendingParcelable.equals(item.getUri())) {
					showProgress(150);
					adapter.delete(item);
				}
			} catch (Exception e) {
				Log.w(TAG, e);
				// A failed delete ends the progress and shows an error message.
				hideProgress();
				showMessageResource(R.string.error_delete, 2500);
			}
		}
	}

	@Override
	protected void handleSettingChanged(Context context, Intent intent) {
		super.handleSettingChanged(context, intent);
		scheduleFileListUpdate(isSelectionMode());
	}

	@Override
	protected void onStoragePermissionChanged(boolean _storagePermission) {
		super.onStoragePermissionChanged(_storagePermission);
		// Selection stays enabled only while selection mode is on and storage permission is
		// absent. For example, with selection mode on and permission granted, the flag passed is
		// false.
		scheduleFileListUpdate(isSelectionMode() && !_storagePermission);
	}

	protected void showProgress(long delayMillis) {
		cancelMainTask(hideProgressTask);
		postToMainDelayed(new Runnable() {
			@Override
			public void run() {
				// The list is disabled at once while the progress bar appears only after
				// delayMillis. For example, with 150 ms, a load that ends after 100 ms blocks taps
				// but never shows the bar.
				binding.list.setEnabled(false);
			}
		}, 0);
		postToMainDelayed(showProgressTask, delayMillis);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A leftward fling faster than the negated AppConst.timeoutMillis leaves the filer. Other
		// flings go to the base class.
		if (velocityX < -AppConst.timeoutMillis) {
			popBackStack();
			return true;
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	protected void cancelTimeout() {
		// The main activity is notified before the base class cancels its timeout.
		notifyMainActivity();
		super.cancelTimeout();
	}

//============================================================================================================================================
// inner class
	private final class UpdateFileListTask implements Runnable {
		/**
		 * Written by scheduleFileListUpdate before each post and read when the task runs.
		 */
		private boolean selectionEnabled;

		@Override
		public void run() {
			if (adapter != null) {
				adapter.setSelectionMode(selectionEnabled);
			}
			if (secondaryAdapter != null) {
				secondaryAdapter.setSelectionMode(selectionEnabled);
			}
		}
	}

}
