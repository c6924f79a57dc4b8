/*
 * Home screen with the device list, a record button, an elapsed-recording-time label and a stats
 * line. The list is the host MainActivity's own deviceList. Sensor events and list changes trigger
 * a debounced redraw, which may auto-connect the first device that is neither open nor connecting.
 * A record click checks storage and free space, then posts startRecordingTask to the worker
 * thread, which calls IMainActivity.startRecording. Stopping updates the UI first and stops on the
 * worker. updateRecordingState derives recordStartTime and starts a once-per-second elapsed-time
 * loop. startTimeout starts the periodic tasks and cancelTimeout cancels them. Horizontal flings
 * open the file browser or the first device.
 */
package com.zaldedor.pupilmobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingUtil;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import lib.common.utils.Clock;
import lib.common.utils.PermissionUtils;
import com.common.utils.SafUtils;
import com.common.utils.StatsCounter;
import com.zaldedor.exceptions.HasNoFreespaceException;
import com.zaldedor.exceptions.StorageFullException;
import com.zaldedor.pupilmobile.databinding.FragmentHomeBinding;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.SensorStatus;
import com.zaldedor.widget.CustomRecycleViewAdapter;
import com.zaldedor.widget.CustomRecycleViewListener;
import com.zaldedor.widget.DeviceInfoAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class HomeFragment extends SideMenuFragment {
	private static final String TAG = HomeFragment.class.getSimpleName();
	// request code for SAF(Storage Access Framework)
	private static final int REQUEST_SAF_WRITE = 12345;

	private FragmentHomeBinding binding;
	/**
	 * 未接続のデバイスを自動選択できるかどうか
	 */
	private boolean canAutoStart() {
		// False when the host is missing, loading, in a permission flow, recording
		// (isSensorConnected) or paused (isBusy). An exception from any check also yields false.
		boolean result = false;
		final IMainActivity mActivity = getMainActivity();
		if (mActivity != null) {
			try {
				// ロード中は選択しない
				if (mActivity.isLoading()) {
					return false;
				}
				result = !isPermissionFlowActive()
					&& !isSensorConnected() && !isBusy();
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
		return result;
	}

	/**
	 * 自動選択可能であれば自動選択タスクをworker thread上で実行する
	 */
	private void scheduleAutoSelect() {
		if (canAutoStart()) {
			// autoSelectTask checks canAutoStart again when it runs, since the state can change
			// during the 500 ms delay.
			postToWorkerDelayed(autoSelectTask, 500);
		}
	}

	/**
	 * 録画を開始してからの経過時間[ミリ秒]を取得
	 * 未録画時は0を返す
	 */
	private long getElapsedMillis() {
		// Example: recordStartTime 10,000 and current time 13,500 give 3,500. Any recordStartTime
		// of 0 or less gives 0, which makes elapsedUpdateTask hide the label.
		return recordStartTime > 0 ? System.currentTimeMillis() - recordStartTime : 0;
	}

	/**
	 * 録画に必要なパーミッションを持っているかどうかを確認
	 */
	private boolean hasRecordPermissions() {

		// Either a SAF grant or the ordinary storage permission is enough; false while detached or
		// finishing.
		final Activity activity = getActivity();
		return (activity != null) && !activity.isFinishing()
			&& (SafUtils.hasPermission(activity, REQUEST_SAF_WRITE)
				|| PermissionUtils.hasStoragePermission(activity));
	}

	/**
	 * 録画ボタンの処理中フラグ
	 */
	private boolean recordBusy;
	/**
	 * Reports the host's paused-recording state; false when detached or when the host is not an
	 * IMainActivity.
	 */
	private boolean isBusy() {
		FragmentActivity mActivity = getActivity();
		return ((mActivity != null) && (mActivity instanceof IMainActivity)) ?
			((IMainActivity) mActivity).isRecordingPaused() : false;
	}
	/**
	 * The record button's enabled state follows the host's isReadyToRecord.
	 */
	protected boolean isRecordEnabled() {
		FragmentActivity mActivity = getActivity();
		return ((mActivity != null) && (mActivity instanceof IMainActivity)) ?
			((IMainActivity) mActivity).isReadyToRecord() : false;
	}

	/**
	 * ストレージのパーミッションがあって録画出来るかどうかを確認
	 */
	protected boolean canStartRecording() {
		// Delegates to the base class's storage permission check.
		return checkStoragePermission();
	}


	public static HomeFragment newInstance() {
		final HomeFragment fragment = new HomeFragment();
		Bundle bundle = new Bundle();
		fragment.setArguments(bundle);
		return fragment;
	}

	/**
	 * Updated and read by the stats loop below.
	 */
	private final StatsCounter statsCounter = new StatsCounter();
	/**
	 * countsUpdateTask reschedules itself only while this is non-null.
	 */
	private TextView countTextView;
	/**
	 * Milliseconds value set by updateRecordingState; the subtraction base for getElapsedMillis.
	 */
	private long recordStartTime;
	/**
	 * In Clock.nanoTime units; -1 before the first accepted click.
	 */
	private long lastClickTime = -1;


    /**
     * Holds the same list object as MainActivity.deviceList, and the adapter gets that same
     * reference, so changes made by the activity show up after notifyDataSetChanged. Stays null if
     * the host is not a MainActivity.
     */
    private ArrayList<DeviceInfo> deviceInfos;
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        if (context instanceof MainActivity) {
            deviceInfos = ((MainActivity)context).deviceList;
        }
    }

	/** 統計値を1秒毎に更新する */
	private final Runnable countsUpdateTask = new Runnable() {
		@Override
		public void run() {
			// Runs on the worker thread. Each pass updates the counters, posts the text update to
			// main, and reposts itself after 1000 ms. The loop ends when countTextView is null,
			// when posting throws, or when cancelTimeout removes it.
			statsCounter.update();
			if (countTextView != null) {
				try {
					postToMainDelayed(displayCounts, 0);
					postToWorkerDelayed(this, 1000);
				} catch (final Exception e) {
					Log.w(TAG, e);
				}
			}
		}
	};

	/**
	 * 統計値の表示を更新
	 */
	private final Runnable displayCounts = new Runnable() {
		@Override
		public void run() {
			if (countTextView != null) {
				// Each value is right-aligned to width 3, e.g. 5, 12, 340 becomes "  5/ 12/340";
				// Locale.US fixes the digit format.
				countTextView.setText(
					String.format(Locale.US, "%3d/%3d/%3d",
					statsCounter.getCurrent(), statsCounter.getAverage(), statsCounter.getTotal()));
			}
		}
	};

	/** 録画を開始する */
	private void startRecording() throws StorageFullException {
    	// Does nothing while detached or finishing. checkStorageSpace throws StorageFullException
    	// before anything is posted, and onNavigationClick handles that exception.
    	final Activity mActivity = getActivity();
		if ((mActivity != null) && !mActivity.isFinishing()) {
			// Checking the free space will raise an exception
			RecordingHelper.checkStorageSpace(mActivity);

			int delay = 0;
			// Manufacturer starting with MOTOROLA, or a model containing MOTO (e.g. "moto g"
			// upper-cased to "MOTO G"), gets a 500 ms delay before recording starts; all others
			// start at once.
			if ((!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toUpperCase().startsWith("MOTOROLA")
					|| (!TextUtils.isEmpty(Build.MODEL) && Build.MODEL.toUpperCase().contains("MOTO")))) {
				Log.i(TAG,Build.MODEL + " will be a buggy device");
				delay = 500;
			}
			postToWorkerDelayed(startRecordingTask, delay);
		}
	}

	private final Runnable startRecordingTask = new Runnable() {
		@Override
		public void run() {

			// Runs on the worker thread. On failure the button is unchecked on main and the
			// recording display is turned off.
			final IMainActivity mainActivity = getMainActivity();
			if ((mainActivity != null) && !mainActivity.isFinishing()) {
				try {
					mainActivity.startRecording();
					updateRecordingState(true);
				} catch (final Exception e) {
					Log.w(TAG, e);
					runOnMain(new Runnable() {
						@Override
						public void run() {
							binding.recordButton.setChecked(false);
						}
					});
					updateRecordingState(false);
				}
			}
		}
	};

	/**
	 * 録画を停止する
	 */
	private void stopRecording() {
		// The display is switched off immediately; the host's stopRecording runs on the worker and
		// its exceptions are only logged.
		final IMainActivity mainActivity = getMainActivity();
		if ((mainActivity != null) && !mainActivity.isFinishing()) {
			try {
				updateRecordingState(false);
				postToWorker(new Runnable() {
					@Override
					public void run() {
						try {
							mainActivity.stopRecording();
						} catch (final Exception e) {
							Log.w(TAG, e);
						}
					}
				});
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	/** 録画状態の更新 */
	private void updateRecordingState(final boolean recording) {
		// Cancelling first keeps repeated calls from stacking several elapsed-time loops.
		cancelMainTask(elapsedUpdateTask);
		final IMainActivity mainActivity = getMainActivity();
		if ((mainActivity != null) && !mainActivity.isFinishing()) {
			final SharedPreferences prefs = AppConst.getDefaultPrefs(getActivity());
			final long lastRecordStart = prefs.getLong("app_key_local_record_start", 0);
			final long startAt = mainActivity.getRecordingDuration();
			// Uses the earlier of the stored local start and the host value when a start is
			// stored, e.g. 1,000 and 1,500 give 1,000. A stored 0 means the host value alone.
			recordStartTime = lastRecordStart != 0
				? Math.min(lastRecordStart, startAt) : startAt;
			runOnMain(() -> {
				// Clears leftover text while the label is hidden, so an old time is not briefly
				// shown when it becomes visible.
				if (binding.recordingTimeText.getVisibility() != View.VISIBLE) {
					binding.recordingTimeText.setText("");
				}
				binding.recordingTimeText.setVisibility(recording ? View.VISIBLE : View.INVISIBLE);
				if (recording) {
					// First tick after 100 ms; the task then repeats every second on its own.
					postToMainDelayed(elapsedUpdateTask, 100);
				}
			});
		}
	}

	/** 録画中の経過時間表示更新用 */
	private final Runnable elapsedUpdateTask = new Runnable() {
		@Override
		public void run() {
			// Reposts itself every 1000 ms while elapsed is positive; a zero elapsed value hides
			// the label and ends the loop.
			if (binding.recordingTimeText != null) {
				final long elapsed = getElapsedMillis();
				if (elapsed > 0) {
					binding.recordingTimeText.setText(RecordingHelper.formatDuration(elapsed));
					postToMainDelayed(this, 1000);
				} else {
					binding.recordingTimeText.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	@Override
	protected void updateViews() {
		super.updateViews();
		// The image and checked state depend on permissions: checked mirrors isSensorConnected
		// only when recording is permitted, otherwise the disabled icon is shown and the button
		// unchecked.
		binding.recordButton.setEnabled(isRecordEnabled());
		if (hasRecordPermissions()) {
			binding.recordButton.setImageResource(R.drawable.ic_record);
			binding.recordButton.setChecked(isSensorConnected());
		} else {
			binding.recordButton.setImageResource(R.mipmap.ic_record_disabled);
			binding.recordButton.setChecked(false);
		}
	}

	@Override
	public View onCreateView(
		final LayoutInflater inflater, final ViewGroup container,
		final Bundle savedInstanceState) {

		final LayoutInflater themedInflater = createThemedInflater(inflater, R.style.AppTheme_Home);
		binding = DataBindingUtil.inflate(themedInflater, R.layout.fragment_home, container, false);
		binding.list.setEmptyView(binding.emptyView);
		final CustomRecycleViewAdapter<DeviceInfo> adapter
			= new DeviceInfoAdapter(R.layout.list_item_device, deviceInfos);
		adapter.setListener(deviceListener);
		binding.list.setAdapter(adapter);
        // Enables flick detection so onFling below receives gestures.
        setFlickEnabled(true);
		return binding.getRoot();
	}

    @Override
    protected void onFreespaceRateChanged(final float freeRate) {
        final RecyclerView.Adapter adapter = binding.list.getAdapter();
        if (adapter != null) {
            // Redraws all rows 100 ms later on main.
            postToMainDelayed(() -> adapter.notifyDataSetChanged(), 100);
        }
    }

    private final CustomRecycleViewListener<DeviceInfo> deviceListener
        = new CustomRecycleViewListener<DeviceInfo>() {
		@Override
		public void onItemClick(final RecyclerView.Adapter<?> parent,
								final View clickView, final int position,
								final DeviceInfo item) {

			// Only taps on the row's device_info_view act: an open device opens its preview, any
			// other starts a connection.
			if (clickView.getId() == R.id.device_info_view) {
				if (item.isOpen()) {
					// 接続済みならプレビューを開く
					openDevicePreview(item);
				} else {
					// 未接続なら接続する
					handleDeviceSelection(item);
				}
			}
		}

		@Override
		public boolean onItemLongClick(final RecyclerView.Adapter<?> parent,
									   final View clickView, final int position,
									   final DeviceInfo item) {
			// Long clicks are not consumed.
			return false;
	    }
    };

    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            final DeviceInfoAdapter adapter
                    = (DeviceInfoAdapter) binding.list.getAdapter();
            if (adapter != null) {
                // Notifies while holding the adapter's monitor, then tries auto-selection.
                synchronized (adapter) {
                    adapter.notifyDataSetChanged();
                }
            }
            // 自動的に未接続端末を選択する
            scheduleAutoSelect();
        }
    };

	private void scheduleRefresh() {
		// Debounce: cancel then repost, so a burst of calls yields one refresh 200 ms after the
		// last, e.g. three events 50 ms apart give one refresh.
		cancelMainTask(refreshTask);
		postToMainDelayed(refreshTask, 200);
	}

	@Override
	protected void onSensorStatus(
		final Context context,
		final SensorStatus status) {

		super.onSensorStatus(context, status);
		scheduleRefresh();
	}

    @Override
    protected void cancelTimeout() {
		// Hides the elapsed label and removes every repeating task before the base timeout cancel,
		// so none keeps running while the screen is idle.
		updateRecordingState(false);
		cancelWorkerTask(countsUpdateTask);
    	cancelMainTask(displayCounts);
    	cancelWorkerTask(autoSelectTask);
    	cancelMainTask(refreshTask);
        super.cancelTimeout();
    }

    @Override
    protected void startTimeout() {

        super.startTimeout();
        notifyMainActivity();
        // The stats loop starts 1 s later; the recording display is synced to the current state
        // after 200 ms.
        postToWorkerDelayed(countsUpdateTask, 1000);
        // 接続状態によって録画状態表示を更新する
        postToMainDelayed(() -> updateRecordingState(isSensorConnected()), 200);
	}

	@Override
	protected boolean isSensorConnected() {
		// Reports the host's isRecording, so "connected" in this class means recording; false when
		// detached.
		FragmentActivity mActivity = getActivity();
		return ((mActivity != null) && (mActivity instanceof IMainActivity)) ?
			((IMainActivity) mActivity).isRecording() : false;
	}

	/**
	 * 接続可能な機器を自動的に選択するためのタスク
	 */
	private final Runnable autoSelectTask = new Runnable() {
		@Override
		public void run() {
			// 未接続の機器を自動的に接続する
			if (canAutoStart()) {
				// The unmodifiable wrapper is a view of the shared list, not a copy. The first
				// device neither open nor connecting is selected on the main thread, and break
				// limits each run to one device.
				for (final DeviceInfo sensor: Collections.unmodifiableList(deviceInfos)) {
					if (!sensor.isOpen() && !sensor.isConnecting()) {
						runOnMain(() -> handleDeviceSelection(sensor));
						break;
					}
				}
			}
		}
	};

	@Override
	protected void onNavigationClick(final View v) {
		super.onNavigationClick(v);
		// Clicks within 1 s (1,000,000,000 ns) of the last accepted one are dropped after the base
		// handler has already run; lastClickTime moves only on accepted clicks.
		if (Clock.nanoTime() - lastClickTime < 1000000000L) {
			// 前回のクリックから1秒経っていない
			return;
		}
		lastClickTime = Clock.nanoTime();
		switch (v.getId()) {
			case R.id.record_button:
				// recordBusy blocks re-entry while one record toggle is being processed.
				if (!recordBusy && isRecordEnabled()) {
					recordBusy = true;
					try {
						// A press while recording, or without storage permission, stops recording;
						// otherwise recording starts.
						if (isSensorConnected() || !canStartRecording()) {
							binding.recordButton.setChecked(false);
							stopRecording();
						} else {
							binding.recordButton.setChecked(true);
							try {
								startRecording();
							} catch (final StorageFullException e) {
								updateRecordingState(false);
								showError(new HasNoFreespaceException(e), 0L);
								// Rethrown after the error is shown, so the outer catch unchecks
								// the button and calls stopRecording; finally then clears
								// recordBusy.
								throw e;
							} catch (final Exception e) {
								updateRecordingState(false);
								showError(e, 0L);
								throw e;
							}
						}
					} catch (final Exception e) {
						binding.recordButton.setChecked(false);
						stopRecording();
					} finally {
						recordBusy = false;
					}
					restartTimeout();
				}
				break;
		}
	}

	@Override
	public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {

		// velocityX is compared with AppConst.timeoutMillis as the threshold. A positive fling
		// beyond it opens FilerFragment in place of this screen, with the back-stack entry
		// "backstack_filer", but only with a SAF grant or storage permission.
		if (velocityX > AppConst.timeoutMillis) {
			if (SafUtils.hasPermission(requireActivity(), REQUEST_SAF_WRITE)
				|| checkStoragePermission()) {

				final BaseFragment fragment
					= FilerFragment.newInstance();
				final FragmentTransaction ft = requireFragmentManager().beginTransaction();
				ft.addToBackStack("backstack_filer");
				ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				ft.replace(R.id.container, fragment);
				ft.commit();
				return true;
			}
		} else if (velocityX < -AppConst.timeoutMillis) {
			// right to left
			final DeviceInfoAdapter adapter
				= (DeviceInfoAdapter) binding.list.getAdapter();
			if (adapter != null) {
				if (adapter.getItemCount() > 0) {
					// A negative fling acts on the first list entry: an open one opens its
					// preview, otherwise it is passed to handleDeviceSelection.
					final DeviceInfo entry = adapter.getItem(0);
					if (entry != null && entry.isOpen()) {
						return openDevicePreview(entry);
					} else {
						// 未接続なら接続する
						return handleDeviceSelection(entry);
					}
				}
			}
		}
		return super.onFling(e1, e2, velocityX, velocityY);
	}

	@Override
	protected void notifyMainActivity() {
		// Auto-selection is scheduled before the base notification.
		scheduleAutoSelect();
		super.notifyMainActivity();
	}

	/**
	 * ブロードキャストされてきたIntentを処理する
	 * @param context
	 * @param intent
     */
	@Override
	protected void handleBroadcast(final Context context, final Intent intent) {

		super.handleBroadcast(context, intent);
		final String action = intent.getAction();
		if (!TextUtils.isEmpty(action)) {
			switch (action) {
			case "app_action_update_recording_state":
				final int state = intent.getIntExtra("app_extra_recording_state", 0);
				// The extra is 1 for recording; any other value, including a missing extra
				// (default 0), turns the display off.
				if (state == 1) {
					updateRecordingState(true);
				} else {
					updateRecordingState(false);
				}
				break;
			}
		}
	}

	@Override
	protected void onToolbarReady(final Toolbar toolbar) {
		super.onToolbarReady(toolbar);
		restartTimeout();
	}

	@Override
	protected void onSensorSuspended(
		final Context context,
		final SensorStatus status) {

		// The display is turned off only when recording has actually stopped.
		if (!isSensorConnected()) {
			updateRecordingState(false);
		}
		super.onSensorSuspended(context, status);
	}

	@Override
	protected void onSensorConnecting(
		final Context context,
		final SensorStatus status) {

		super.onSensorConnecting(context, status);
		// A connecting sensor shows the recording label and starts the elapsed loop.
		updateRecordingState(true);
	}

	@Override
	protected void bindMoreButton(final View view) {
		super.bindMoreButton(view);
		binding.setClickListener(navigationClickListener);
		restartTimeout();
		// The label starts hidden and is shown again only when recording is already in progress.
		binding.recordingTimeText.setVisibility(View.INVISIBLE);
		if (isSensorConnected()) {
			updateRecordingState(true);
		}
	}

    @Override
    protected void onDeviceListChanged() {
        super.onDeviceListChanged();
        scheduleRefresh();
    }

	@Override
	protected IntentFilter createDeviceFilter() {
		// Adds the recording-state action so handleBroadcast receives it, plus a key-event action.
		final IntentFilter filter = super.createDeviceFilter();
		filter.addAction("APP_ACTION_ON_KEY_EVENT");
		filter.addAction("app_action_update_recording_state");
		return filter;
	}

}
