/*
 * Runs the main screen. It starts the sensor service, binds a SensorClient to it, watches USB
 * devices through usbMonitor, and keeps deviceList, a sorted snapshot of sensor DeviceInfo that
 * the IMainActivity queries read. Sensor, USB and broadcast events end in refreshSensors or
 * refreshDevices. refreshDevices posts deviceListUpdater to the worker, which reads the client's
 * sensors and rebuilds deviceList on the UI thread, then sends a local "app_action_device_list"
 * broadcast. onCreate creates the views, monitor and client; onActive and onInactive resume and
 * pause them; onDestroy tears them down. A bottom message panel shows errors and requested
 * messages and hides on tap or after an optional delay, and key events are re-sent as local
 * broadcasts.
 */
package com.zaldedor.pupilmobile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.ISensorCallback;
import com.zaldedor.sensor.SensorClient;
import com.zaldedor.sensor.SensorStatus;
import com.zaldedor.sensor.SensorType;
import com.zaldedor.sensor.UVCSensor;
import com.zaldedor.settings.DeviceSetting;
import com.serenegiant.usb.DeviceFilter;
import com.serenegiant.usb.c_2;
import com.serenegiant.usb.e;
import lib.common.utils.Bootstrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MainActivity extends BaseActivity implements IMainActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	/**
	 * Created once in initUsbMonitor with usbListener; onDestroy sets it to null, and every other
	 * use checks for null first.
	 */
	private c_2 usbMonitor;
	/**
	 * Created in initSensorClient and set to null in onDestroy; the public query and recording
	 * methods treat null as "no client" and return null, false or nothing.
	 */
	private SensorClient sensorClient;

	private View rootView;
	private View messagePanel;
	private TextView messageText;
	/** 状態通知用メッセージ表示領域へのクリックリスナー */
	private final View.OnClickListener messagePanelClickListener = new View.OnClickListener() {
		@Override
		public void onClick(final View v) {
			// Only taps on R.id.message_panel close the panel, over 300 ms.
			switch (v.getId()) {
			case R.id.message_panel:
				hideMessagePanel(300L);
				break;
			}
		}
	};

	/**
	 * Set by selectUsbDevice when it calls usbMonitor.d(target). forgetDevice clears it when a
	 * usbListener callback names the same device; callback e does not call forgetDevice. While it
	 * is non-null, isLoading returns true.
	 */
	private UsbDevice requestedUsbDevice;

//================================================================================
	/** 排他制御用 */
	private final Object clientLock = new Object();
	/**
	 * Holds the DeviceInfo of ISensor entries only, sorted by DeviceInfo.COMPARATOR. It is guarded
	 * by its own monitor, not clientLock, and every reader below locks it.
	 */
	final ArrayList<DeviceInfo> deviceList = new ArrayList<>();
	/**
	 * Created on first use and reused for every device-list broadcast; onDestroy nulls it, so any
	 * later update builds a new one.
	 */
	private Intent deviceListIntent;

	// デバイスリスト更新用Runnable
	private final Runnable deviceListUpdater = new Runnable() {
		@Override
		public void run() {
			// The client reference is copied under clientLock, and getAllSensors then runs on the
			// worker thread outside that lock.
			final SensorClient client;
			synchronized (clientLock) {
				client = sensorClient;
			}
			final Collection<IBaseSensor> sensors = client != null ? client.getAllSensors() : null;
			// With no client, or a null collection, the list is neither rebuilt nor broadcast.
			if (sensors != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Clear, fill and sort all happen under the deviceList monitor, so readers
						// see either the old list or the complete new one.
						synchronized (deviceList) {
							deviceList.clear();
							for (final IBaseSensor sensor : sensors) {
								// IBaseSensor entries that are not ISensor are skipped, so the
								// list holds only entries that have a DeviceInfo.
								if (sensor instanceof ISensor) {
									deviceList.add(((ISensor)sensor).getDeviceInfo());
								}
							}
							// Sorting fixes the neighbour order used by getPreviousDevice and
							// getNextDevice.
							Collections.sort(deviceList, DeviceInfo.COMPARATOR);
						}
						if (deviceListIntent == null) {
							deviceListIntent = new Intent("app_action_device_list");
						}
						// The broadcast goes out after the lock is released, so receivers that
						// query the list see the rebuilt contents.
						MainActivity.this.sendLocalBroadcast(deviceListIntent);
						updateUi();
					}
				});
			}
		}
	};

	private void updateUi() {}

	/**
	 * Posting can throw; the exception is logged and not rethrown, so sensor and broadcast
	 * callbacks that call this are not interrupted.
	 */
	private void refreshDevices() {
		try {
			postToWorker(deviceListUpdater);
		} catch (final Exception e) {
			Log.w(TAG, e);
		}
	}

	/**
	 * UVCデバイス接続・切断イベントコールバックリスナー
	 */
	private final c_2.h usbListener = new c_2.h() {
		@Override
		public void a(@NonNull final UsbDevice device) {
			// Every callback except e drops a pending request for this device through forgetDevice
			// and then asks the client to refresh.
			forgetDevice(device);
			refreshSensors();
		}

		@Override
		public void a(@NonNull final UsbDevice device,
			@NonNull final c_2.i dev) {
			forgetDevice(device);
			refreshSensors();
		}

		@Override
		public void b(@NonNull final UsbDevice device) {
			forgetDevice(device);
			refreshSensors();
		}

		@Override
		public void c(@NonNull final UsbDevice device) {
			forgetDevice(device);
			refreshSensors();
		}

		@Override
		public void d(@NonNull final UsbDevice device) {
			forgetDevice(device);
			// d also pushes fixed values to the client's sensor for this device, if the client has
			// one, before refreshing.
			final UVCSensor sensor = sensorClient.getSensor(device);
			if (sensor != null) {
				sensor.setValueAndCheck(Integer.MIN_VALUE, -3);
			}
			refreshSensors();
		}

		@Override
		public void e(@NonNull final UsbDevice device) {
			final UVCSensor sensor = sensorClient.getSensor(device);
			if (sensor != null) {
				// state is 2 when the monitor exists and usbMonitor.b(device) returns true,
				// otherwise 0.
				final int state = (usbMonitor != null) && usbMonitor.b(device) ? 2 : 0;
				sensor.setValueAndCheck(state, 2147483645);
			}
			refreshSensors();
		}
	};

	private void forgetDevice(@NonNull final UsbDevice device) {
		if ((requestedUsbDevice != null) && requestedUsbDevice.equals(device)) {
			requestedUsbDevice = null;
		}
	}

	/** デバイスの許可要求。クラス指定が一致したデバイス(0なら最初のデバイス)へ許可要求 */
	protected void selectUsbDevice(final int ifType) {
		// Throws when the monitor is missing or usbMonitor.d() returns false. Otherwise it takes
		// the first device from usbMonitor.c() whose e.a(d, true) equals ifType, or simply the
		// first device when ifType is 0. Example: ifType 7 with devices A (e.a gives 3) and B
		// (gives 7) selects B.
		if ((usbMonitor == null) || !usbMonitor.d()) throw new IllegalStateException("no USBMonitor");
		final List<UsbDevice> found = usbMonitor.c();
		UsbDevice target = null;
		for (final UsbDevice d : found) {
			if ((ifType == 0) || (e.a(d, true) == ifType)) {
				target = d;
				break;
			}
		}
		// A request is made only when a device matched and usbMonitor.b(target) is false; if
		// nothing matches, nothing changes.
		if ((target != null) && !usbMonitor.b(target)) {
			requestedUsbDevice = target;
			usbMonitor.d(target);
		}
	}

	/**
	 * The client field is read under clientLock, the lock onDestroy holds while releasing it. The
	 * posted task then uses that captured reference and does nothing when it was null.
	 */
	private final SensorClient.Callback sensorClient2Callback = new SensorClient.Callback() {
		@Override
		public void onDisconnected() {
			final SensorClient client;
			synchronized (clientLock) {
				client = sensorClient;
			}
			// Unregistering runs on the worker with the reference captured above, not the field.
			postToWorker(() -> {
				if (client != null) {
					client.unregisterCallback(sensorEventCallback);
				}
			});
		}

		@Override
		public void onConnected() {
			final SensorClient client;
			synchronized (clientLock) {
				client = sensorClient;
			}
			postToWorker(() -> {
				if (client != null) {
					// The event callback is registered before resume and refreshDevices, so events
					// the client reports during resume reach sensorEventCallback.
					client.registerCallback(sensorEventCallback);
					client.resume();
					refreshDevices();
					updateUi();
				}
			});
		}
	};

	/**
	 * Attach and status events rebuild the device list, errors open the message panel, and every
	 * other event only calls updateUi.
	 */
	private final ISensorCallback sensorEventCallback = new ISensorCallback() {

		@Override
		public void onSensorAttached(@NonNull final IBaseSensor sensor) {
			refreshDevices();
			updateUi();
		}

		@Override
		public void onSensorStatus(final IBaseSensor sensor,
			final int state, final int status, final int what) {

			refreshDevices();
			updateUi();
		}

		@Override
		public boolean onSensorError(final IBaseSensor sensor, final Throwable t) {
			Log.w(TAG, "ISensorCallback#onError:" + sensor + ",t=" + t);
			// A duration of 0 leaves the panel open, because onAnimationEnd schedules a hide only
			// when the delay is above 0.
			showError(t, 0L);
			updateUi();
			return false;
		}

		@Override
		public void onSensorStarted(final ISensor sensor) {

			updateUi();
		}

		@Override
		public void onDataWritten(final int type, final ISensor sensor,
			final androidx.documentfile.provider.DocumentFile output, final long timestamp,
			final long bytes, final long duration_ms) {

			updateUi();
		}

		@Override
		public void onSensorStopped(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onSensorFailed(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onSensorReleased(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onSensorPaused(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onSensorResumed(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onRecordingStarted(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onRecordingStopped(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onStreamingStarted(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onStreamingStopped(final ISensor sensor) {
			updateUi();
		}

		@Override
		public void onFrameDropped(final int controllerId, final ISensor sensor, final long count) {
			updateUi();
		}
	};


	@SuppressLint("NewApi")
	private void startSensorService() {
		final Intent service = new Intent(this, MySensorService.class);
		// startForegroundService is only reached when Bootstrap.supportsChannels() is true. The SuppressLint
		// silences the API-level lint check for that call.
		if (Bootstrap.supportsChannels()) {
			startForegroundService(service);
		} else {
			startService(service);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startSensorService();

		final Intent intent = getIntent();
		if (intent != null) {
			final String action = intent.getAction();
            // When the activity is launched by a USB attach intent with none of the 0x3000000 flag
            // bits set, it finishes before setContentView and before the views, monitor and client
            // are created. That is why later lifecycle methods check these fields for null.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            	// USBデバイス接続で起動され、0x3000000のフラグがどれも指定されていない場合
            	final int flags = intent.getFlags();
				if ((flags & 0x3000000) == 0) {
					// translucent にしてすぐ終了
					setTheme(android.R.style.Theme_Translucent_NoTitleBar);
					finish();
					return;
				}
			}
		}
		// UIのセットアップ
		setContentView(R.layout.activity_main);
		initViews();
		// 各種の初期化
		initUsbMonitor();
		initSensorClient();
		// Only a fresh start adds HomeFragment. On recreation the fragment manager restores the
		// existing fragment, and adding another would stack a duplicate in R.id.container.
		if (savedInstanceState == null) {
			final HomeFragment fragment = HomeFragment.newInstance();
			final FragmentTransaction tr = getSupportFragmentManager().beginTransaction();
			tr.add(R.id.container, fragment);
			tr.commit();
		}
	}

//--------------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// The client callback is unregistered before release. All teardown runs under clientLock, so
		// the connection callbacks capture either the live client or null.
		synchronized (clientLock) {
			if (usbMonitor != null) {
				// a() is called before the field is cleared, and both happen inside clientLock.
				usbMonitor.a();
				usbMonitor = null;
			}
			if (sensorClient != null) {
				sensorClient.unregisterCallback(sensorEventCallback);
				sensorClient.release();
				sensorClient = null;
			}
			// Clearing the intent under the same lock makes a later deviceListUpdater create a new
			// one.
			deviceListIntent = null;
		}
		super.onDestroy();
	}

	@Override
	protected void onActive() {
		super.onActive();
		// Resume order is monitor, then client, then refresh, and onInactive reverses it. The
		// null checks cover the USB-attach finish path.
		if (usbMonitor != null) {
			// Each object is resumed only if it exists. refreshDevices is always posted, and it
			// rebuilds nothing when there is no client.
			usbMonitor.e();
		}
		if (sensorClient != null) {
			sensorClient.resume();
		}
		refreshDevices();
	}

	@Override
	protected void onInactive() {
		if (sensorClient != null) {
			sensorClient.pause();
		}
		if (usbMonitor != null) {
			usbMonitor.f();
		}
		super.onInactive();
	}

	/**
	 * USBデバイスの監視を初期化する
	 */
	private void initUsbMonitor() {
		// The null guard makes repeated calls harmless. The filters are read from
		// R.xml.device_filter_uvc and passed to usbMonitor.a.
		if (usbMonitor == null) {
			usbMonitor = new c_2(this, usbListener);
			final List<DeviceFilter> filters = DeviceFilter.getDeviceFilters(this, R.xml.device_filter_uvc);
			usbMonitor.a(filters);
		}
	}

	private void initSensorClient() {
		if (sensorClient == null) {
			// The client receives the service class and sensorClient2Callback. The connection
			// callbacks read the field later, under clientLock.
			sensorClient = new SensorClient(this,
				MySensorService.class, sensorClient2Callback);
		}
	}

	private void initViews() {
		rootView = findViewById(R.id.root);
		messagePanel = findViewById(R.id.message_panel);
		messageText = (TextView)findViewById(R.id.message);
		// When there is no R.id.message view but the panel itself is a TextView, the panel holds
		// the text.
		if ((messageText == null) && (messagePanel instanceof TextView)) {
			messageText = (TextView)messagePanel;
		}
		if (messagePanel != null) {
			messagePanel.setOnClickListener(messagePanelClickListener);
		}
		// A 1 ms hide closes the panel at startup if the layout shows it; when it is not VISIBLE
		// this does nothing.
		hideMessagePanel(1L);

	}

	@Override
	public void onBackPressed() {
		final FragmentManager fm = getSupportFragmentManager();
		final Fragment fragment = fm.findFragmentById(R.id.container);
		// In a PreviewBaseFragment, back first pops the child stack back to and including
		// "backstack_setting"; if the child stack is empty, it pops the activity stack to and
		// including "backstack_preview". In a HomeFragment it pops one child entry at once, and
		// falls back to default handling only when the child stack is empty.
		if (fragment instanceof PreviewBaseFragment) {
			final FragmentManager childFm = fragment.getChildFragmentManager();
			if (childFm.getBackStackEntryCount() > 0) {
				childFm.popBackStack("backstack_setting", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			} else {
				fm.popBackStack("backstack_preview", FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else if (fragment instanceof HomeFragment) {
			final FragmentManager childFm = fragment.getChildFragmentManager();
			if (childFm.getBackStackEntryCount() > 0) {
				childFm.popBackStackImmediate();
			} else {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected IntentFilter createReceiverFilter() {
		// These four actions are added to the base filter, and onBroadcast dispatches each of
		// them.
		final IntentFilter filter = super.createReceiverFilter();
		filter.addAction("app_action_device_changed");
		filter.addAction("app_action_freespace_changed");
		filter.addAction("app_action_setting_changed");
		filter.addAction("APP_ACTION_SHOW_MESSAGE");
		return filter;
	}

	/**
	 * ブロードキャスト受信時の処理
	 * @param context
	 * @param intent
	 */
	@Override
	protected void onBroadcast(final Context context, final Intent intent) {
		super.onBroadcast(context, intent);
		final String action = intent.getAction();
		// A null or empty action is ignored after the base handling.
		if (!TextUtils.isEmpty(action)) {
			switch (action) {
			case "app_action_device_changed":
				handleDeviceAction(context, intent);
				break;
			case "app_action_setting_changed":
				handleSettingChanged(context, intent);
				break;
			case "app_action_freespace_changed":
				// A missing extra gives a rate of 0.0f.
				setFreespaceRate(intent.getFloatExtra("app_extra_freespace_rate", 0.0f));
				break;
			case "APP_ACTION_SHOW_MESSAGE":
				handleShowMessageIntent(intent);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Called for each non-null setting found by handleSettingChanged; the body here is empty.
	 */
	protected void applyDeviceSetting(@NonNull final DeviceSetting<?> setting) {
	}

	protected void handleSettingChanged(final Context context, final Intent intent) {
		if (intent.hasExtra("app_extra_setting_device_setting")) {
			final DeviceSetting<?> setting = intent.getParcelableExtra("app_extra_setting_device_setting");
			if (setting != null) {
				applyDeviceSetting(setting);
			}
		}
	}

	private void handleDeviceAction(final Context context, final Intent intent) {
		// A missing type gives -1, which matches no case. A missing status skips the switch
		// entirely, and so does any type not listed. Every listed type leads to
		// onSensorStatusChanged through its own overridable handler.
		final int action = intent.getIntExtra("app_extra_device_action_type", -1);
		final SensorStatus status = intent.getParcelableExtra("app_extra_device_status");
		if (status != null) {
			switch (action) {
			case 1: handleStatusType1(context, status); break;
			case 2: handleStatusType2(context, status); break;
			case 3: handleStatusType3(context, status); break;
			case 4: handleStatusType4(context, status); break;
			case 1000: handleStatusType1000(context, status); break;
			case 1010: handleStatusType1010(context, status); break;
			case 1100: handleStatusType1100(context, status); break;
			case 1110: handleStatusType1110(context, status); break;
			case 1200: handleStatusType1200(context, status); break;
			case 1210: handleStatusType1210(context, status); break;
			case 1300: handleStatusType1300(context, status); break;
			case 1310: handleStatusType1310(context, status); break;
			case 9999: handleStatusType9999(context, status); break;
			}
		}
	}

	/**
	 * ステータス更新時のハンドラ
	 * @param context
	 * @param status
	 */
	protected void onSensorStatusChanged(final Context context, final SensorStatus status) {
		// Each handled status change rebuilds the device list through the worker.
		refreshDevices();
	}

	protected void handleStatusType1(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType2(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType3(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType4(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1000(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1010(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1100(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1110(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1200(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1210(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1300(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType1310(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	protected void handleStatusType9999(final Context context, final SensorStatus status) {
		onSensorStatusChanged(context, status);
	}

	/** 空き容量の割合 */
	protected void setFreespaceRate(final float rate) {
	}

//--------------------------------------------------------------------------------
	/** リスト内で指定したデバイスの一つ前のデバイスを返す */
	@Override
	public DeviceInfo getPreviousDevice(final DeviceInfo deviceInfo) {
		// indexOf matches with equals. Index 0 or -1 gives null. Example: list [A, B, C] with B
		// returns A.
		if (deviceInfo == null) return null;
		synchronized (deviceList) {
			final int index = deviceList.indexOf(deviceInfo);
			if (index > 0) {
				return deviceList.get(index - 1);
			}
		}
		return null;
	}

	/** リスト内で指定したデバイスの一つ後のデバイスを返す */
	@Override
	public DeviceInfo getNextDevice(final DeviceInfo deviceInfo) {
		if (deviceInfo == null) return null;
		synchronized (deviceList) {
			// The last entry has no successor. With [A, B, C], C gives index 2, which equals size
			// - 1, so the result is null.
			final int index = deviceList.indexOf(deviceInfo);
			if ((index >= 0) && (index < deviceList.size() - 1)) {
				return deviceList.get(index + 1);
			}
		}
		return null;
	}

	@Override
	public DeviceInfo findDeviceInfo(final DeviceInfo deviceInfo) {
		// Returns the first entry in sort order for which isSameSensor holds, or null.
		synchronized (deviceList) {
			for (final DeviceInfo info : deviceList) {
				if (info.isSameSensor(deviceInfo)) {
					return info;
				}
			}
		}
		return null;
	}

	@Override
	public Collection<IBaseSensor> getSensors(@NonNull final SensorType type) {
		// Returns null, not an empty collection, when no client exists.
		return sensorClient != null ? sensorClient.getSensors(type) : null;
	}

	public IBaseSensor getSensorFor(@NonNull final DeviceInfo deviceInfo) {
		// The lookup uses the DeviceInfo's device key.
		return sensorClient != null ? sensorClient.getSensor(deviceInfo.getDeviceKey()) : null;
	}

	@Override
	public boolean isReadyToRecord() {
		// True when any non-null entry is ready, and false for an empty list. The
		// non-short-circuit | still visits every entry.
		boolean result = false;
		synchronized (deviceList) {
			for (final DeviceInfo info: deviceList) {
				final boolean prev = result;
				result = prev | ((info != null) && info.isReady());
			}
		}
		return result;
	}

	@Override
	public void refreshSensors() {
		if (sensorClient != null) {
			sensorClient.refresh();
		}
	}

	@Override
	public void startRecording() throws RecordingException {
		if (sensorClient != null) {
			sensorClient.startRecording();
		} else {
			throw new RecordingException("SensorClient is not ready or already released.");
		}
	}

	@Override
	public void stopRecording() {
		if (sensorClient != null) {
			sensorClient.stopRecording();
		}
	}

	@Override
	public boolean isRecording() {
		// Same scheme as isReadyToRecord, but with isCapturing.
		synchronized (deviceList) {
			boolean result = false;
			for (final DeviceInfo info: deviceList) {
				final boolean prev = result;
				result = prev | ((info != null) && info.isCapturing());
			}
			return result;
		}
	}

	@Override
	public long getRecordingDuration() {
		// The first entry whose elapsed time is not 0 sets the result whether or not it is
		// capturing. After that, only capturing entries can lower it. Example: [4000 not
		// capturing, 2500 capturing, 1000 not capturing] gives 4000, then min(4000, 2500) = 2500,
		// and the third entry is skipped. An empty list gives 0.
		long result = 0;
		synchronized (deviceList) {
			for (final DeviceInfo info: deviceList) {
				if (result == 0) {
					result = info.getElapsedMillis();
				} else if (info.isCapturing()) {
					result = Math.min(result, info.getElapsedMillis());
				}
			}
		}
		return result;
	}

	@Override
	public boolean isRecordingPaused() {
		// True when any non-null entry reports isInactive.
		boolean result = false;
		synchronized (deviceList) {
			for (final DeviceInfo info: deviceList) {
				final boolean prev = result;
				result = prev | ((info != null) && info.isInactive());
			}
		}
		return result;
	}

	@Override
	public boolean isSelectionMode() {
		return false;
	}

	@SuppressWarnings("BooleanMethodIsAlwaysInverted")
	@Override
	public boolean isLoading() {
		// True between selectUsbDevice's request and a usbListener callback that forgets that
		// device.
		return requestedUsbDevice != null;
	}

//--------------------------------------------------------------------------------
	@Override
	public boolean dispatchKeyEvent(final KeyEvent event) {
		final int keyCode  = event.getKeyCode();
		// Every known key is broadcast locally first, each in an Intent of its own. Only home,
		// back, escape and the power keys go on to normal dispatch; all other keys are consumed
		// by returning true. KEYCODE_UNKNOWN skips the broadcast.
		if (keyCode != KeyEvent.KEYCODE_UNKNOWN) {
			final Intent keyEventIntent = new Intent("APP_ACTION_ON_KEY_EVENT");
			keyEventIntent.putExtra("APP_EXTRA_KEY_EVENT", event);
			sendLocalBroadcast(keyEventIntent);
			switch (keyCode) {
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_BACK:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_ESCAPE:
			case KeyEvent.KEYCODE_TV_POWER:
			case KeyEvent.KEYCODE_STB_POWER:
			case KeyEvent.KEYCODE_AVR_POWER:
				return super.dispatchKeyEvent(event);
			}
		} else {
			return super.dispatchKeyEvent(event);
		}

		return true;
	}

	protected void hideMessagePanel(final long duration) {
		// Only a visible panel is animated. Tag R.id.visibility set to 0 tells onAnimationEnd to
		// set the panel to GONE once the animation ends.
		if (messagePanel == null) return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (messagePanel.getVisibility() == View.VISIBLE) {
					messagePanel.clearAnimation();
					final Animation messagePanelAnim = new b.b.g.a.a_2(messagePanel,
						rootView.getWidth(), messagePanel.getHeight(),
						rootView.getWidth(), 0);
					messagePanelAnim.setDuration(duration);
					messagePanelAnim.setAnimationListener(animationListener);
					messagePanel.setTag(R.id.visibility, 0);
					messagePanel.startAnimation(messagePanelAnim);
				}
			}
		});
	}

	private void showError(final Throwable t, final long duration) {
		// When ErrorConst yields an empty message, nothing is shown.
		final String message = ErrorConst.getErrorMessage(this, t);
		if (!TextUtils.isEmpty(message)) {
			showMessage(message, duration);
		}
	}

	/**
	 * Intentで要求されたメッセージを表示する
	 * @param intent
	 */
	private void handleShowMessageIntent(@NonNull final Intent intent) {
		if (messagePanel == null) return;
		// The resource id wins when it is non-zero, then non-empty text, then a serialized
		// exception. A missing auto-hide extra gives 0, so the panel stays open.
		final long duration = intent.getLongExtra("APP_EXTRA_KEY_MESSAGE_AUTO_HIDE", 0L);
		final int resId = intent.getIntExtra("APP_EXTRA_KEY_MESSAGE_ID", 0);
		final String message = intent.getStringExtra("APP_EXTRA_KEY_MESSAGE");
		if (resId != 0) {
			showMessageById(resId, duration);
		} else if (!TextUtils.isEmpty(message)) {
			showMessage(message, duration);
		} else {
			try {
				// A serialized value that is not an Exception throws on the cast; the catch below
				// logs it and shows nothing.
				final Exception e = (Exception)intent.getSerializableExtra("APP_EXTRA_KEY_EXCEPTION");
				if (e != null) {
					showError(e, duration);
				}
			} catch (final Exception e) {
				Log.w(TAG, e);
			}
		}
	}

	private void showMessageById(final int resId, final long duration) {
		showMessage(getString(resId), duration);
	}

	protected void showMessage(final String message, final long duration) {
		// The text and the animation are both set on the UI thread. The panel grows to
		// R.dimen.bottom_message_panel_height over 300 ms.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				messageText.setText(message);
				messagePanel.clearAnimation();
				final Animation messagePanelAnim = new b.b.g.a.a_2(messagePanel,
					rootView.getWidth(), 0,
					rootView.getWidth(), getResources().getDimensionPixelSize(R.dimen.bottom_message_panel_height));
				messagePanelAnim.setDuration(300L);
				messagePanelAnim.setAnimationListener(animationListener);
				// onAnimationEnd reads both tags back: visibility 1 selects the shown branch, and
				// the boxed long duration sets the auto-hide delay.
				messagePanel.setTag(R.id.visibility, 1);
				messagePanel.setTag(R.id.auto_hide_duration, duration);
				messagePanel.setVisibility(View.VISIBLE);
				messagePanel.startAnimation(messagePanelAnim);
			}
		});
	}

	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		/**
		 * メッセージパネル表示／非表示処理完了時のコールバック
		 * @param animation
		 */
		@Override
		public void onAnimationEnd(final Animation animation) {
			// Example: an auto-hide of 3000 opens the panel over 300 ms, waits 3000 ms on the
			// worker, and then hideMessagePanel closes it over 300 ms on the UI thread. Any tag
			// other than 1 means a hide just finished.
			final Object tag = messagePanel.getTag(R.id.visibility);
			if ((tag instanceof Integer) && (((Integer)tag).intValue() == 1)) {
				// メッセージパネル表示した時
				final Object duration = messagePanel.getTag(R.id.auto_hide_duration);
				// showMessage stores the duration as a boxed Long, so any other tag type counts as
				// 0, which means no auto-hide.
				final long autoHide = duration instanceof Long ? (long)duration : 0L;
				if (autoHide > 0) {
					postToWorkerDelayed(new Runnable() {
						@Override
						public void run() {
							hideMessagePanel(300L);
						}
					}, autoHide);
				}
			} else {
				// メッセージパネルを非表示にした時
				messagePanel.setVisibility(View.GONE);
			}
		}

		@Override
		public void onAnimationRepeat(final Animation animation){
		}

		@Override
		public void onAnimationStart(final Animation animation){
		}
	};
}
