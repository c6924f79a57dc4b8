/*
 * Base fragment that ties a shown device to a left navigation drawer and to the device preview
 * screens. setupSideMenu builds the drawer toggle in a locked state and setNavigationMode unlocks
 * it. Opening the drawer and stopping a scroll both schedule the same close task 10 seconds later
 * on the main thread. deviceInfo comes from saved state or arguments in onCreate, and its change
 * callback is registered in startTimeout and removed in cancelTimeout. openDevicePreview chooses a
 * preview fragment by sensor type and pushes it onto a named back stack entry, which
 * clearPreviewBackstack removes.
 */
package com.zaldedor.pupilmobile;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.settings.DeviceSetting;

/**
 * サイドメニュー表示のベースフラグメント
 *
 */
public abstract class SideMenuFragment extends BaseFragment {
	private final static String TAG = SideMenuFragment.class.getSimpleName();

// MARK: Fields

	/** 表示対象のデバイス */
	protected DeviceInfo deviceInfo;
	/** 'more'ボタン */
	protected View moreButton;

	/** デバイスの状態変更コールバック */
	private final DeviceInfo.DeviceInfoCallback deviceInfoCallback = new DeviceInfo.DeviceInfoCallback() {
		@Override
		public void onChanged(final DeviceInfo deviceInfo) {
			// Device and setting notifications are forwarded to overridable hooks, and the setting
			// hook is empty in this class.
			onDeviceChanged(deviceInfo);
		}

		@Override
		public void onSettingChanged(final DeviceInfo deviceInfo, final DeviceSetting<?> setting) {
			onDeviceSettingChanged(deviceInfo, setting);
		}
	};
// MARK: Fields for side menu control

	private ActionBarDrawerToggle drawerToggle;

	protected void onDeviceChanged(final DeviceInfo deviceInfo) {
		// 基底クラスではタイムアウトをリセットするだけ
		restartTimeout();
	}

	protected void onDeviceSettingChanged(final DeviceInfo deviceInfo, final DeviceSetting<?> setting) {
	}

	protected boolean isSensorConnected() {
		// A null deviceInfo counts as not connected.
		return deviceInfo != null && deviceInfo.isOpen();
	}

// MARK: DrawerLayout customization

	/** サイドメニューを一定時間自動的に閉じるためのタスク */
	private final Runnable closeDrawerTask = new Runnable() {
		@Override
		public void run() {
			// 既に閉じていたとしても丸投げで実行する
			if (drawerLayout != null) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			}
		}
	};

	/**
	 * サイドメニューの表示を閉じる
	 */
	public void closeDrawer() {
		// Pending open and close tasks are cancelled so that a queued open cannot reopen the
		// drawer just after it closes.
		if (drawerLayout != null) {
			cancelMainTask(openDrawerTask);
			cancelMainTask(closeDrawerTask);
			drawerLayout.closeDrawers();
		}
	}

	private final Runnable openDrawerTask = new Runnable() {
		@Override
		public void run() {
			if (drawerLayout != null) {
				drawerLayout.openDrawer(Gravity.LEFT);
				// 無操作なら10秒後にサイドメニューを閉じる
				postToMainDelayed(closeDrawerTask, 10000L);
			}
		}
	};

	/**
	 * サイドメニューの表示をメインスレッド経由で開く
	 */
	public void openDrawer() {
		if (drawerLayout != null) {
			cancelMainTask(openDrawerTask);
			cancelMainTask(closeDrawerTask);
			// Gravity.NO_GRAVITY is 0, the same value as DrawerLayout.LOCK_MODE_UNLOCKED, so the
			// drawer opens only after setNavigationMode has unlocked it.
			if (drawerLayout.getDrawerLockMode(Gravity.LEFT) == Gravity.NO_GRAVITY) {
				runOnMain(openDrawerTask);
			}
		}
	}

	/**
	 * サイドメニュー表示のモードを変更する
	 */
	public void setNavigationMode(final boolean use, final boolean openNow) {
		if (drawerLayout != null) {
			// With use false, the indicator resource is 0 and the drawer is locked closed, so
			// neither the icon nor a swipe opens it. syncState runs last so that the toggle shows
			// the new settings.
			drawerToggle.setHomeAsUpIndicator(use ? R.mipmap.ic_drawer : 0);
			drawerToggle.setDrawerIndicatorEnabled(use);
			drawerLayout.setDrawerLockMode(use ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			if (use && openNow) {
				openDrawer();
			}
			drawerToggle.syncState();
		}
	}

	/**
	 * レイアウトでサイドメニューを有効にするかどうかをオーバーライドして見極める
	 */
	@Override
	protected boolean setupSideMenu(final Toolbar toolbar,
		final DrawerLayout drawerLayout, final View scrollContainer,
		final int drawerOpen, final int drawerClose) {

		// The toggle is created before setNavigationMode is called below, because that method
		// dereferences drawerToggle.
		drawerToggle = new ActionBarDrawerToggle(
			getActivity(), drawerLayout, toolbar, drawerOpen, drawerClose) {
			// Open and close events reach the fragment only while isAdded() returns true.
			@Override
			public void onDrawerOpened(final View drawerView) {
				super.onDrawerOpened(drawerView);
				if (!SideMenuFragment.this.isAdded()) return;
				SideMenuFragment.this.onDrawerOpened(drawerView);
			}

			@Override
			public void onDrawerClosed(final View drawerView) {
				super.onDrawerClosed(drawerView);
				if (!SideMenuFragment.this.isAdded()) return;
				SideMenuFragment.this.onDrawerClosed(drawerView);
			}
		};
		drawerLayout.addDrawerListener(drawerToggle);
		// 0x4C is 76 of 255 alpha, about 30 percent, over black.
		drawerLayout.setScrimColor(0x4C000000);	//30% 黒

		drawerLayout.setDrawerLockMode(
			DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		drawerToggle.setDrawerIndicatorEnabled(false);	//ActionBarDrawerToggle.onOptionsItemSelectedで毎回呼び出されて矢印とハンバーガーアイコンを切替えてしまうのを抑制
		drawerToggle.syncState();
		// ドロアーのスワイプ可否設定
		setNavigationMode(false, false);

		return true;
	}

	protected void onDrawerOpened(final View drawerView) {
		// Cancelling before posting keeps a single close task pending, so the 10000 ms count
		// restarts each time the drawer opens.
		cancelMainTask(closeDrawerTask);
		postToMainDelayed(closeDrawerTask, 10000L);
	}

	protected void onDrawerClosed(final View drawerView) {
	}

	protected final RecyclerView.OnScrollListener scrollListener
		= new RecyclerView.OnScrollListener() {

		@Override
		public void onScrollStateChanged(
			final RecyclerView recyclerView, final int newState) {

			SideMenuFragment.this.onScrollStateChanged(recyclerView, newState);
		}
	};

	/*
	 * RecyclerViewのスクロール状態変化で呼ばれるコールバック
	 * @param recyclerView
	 * @param newState
	 */
	protected void onScrollStateChanged(
		final RecyclerView recyclerView, final int newState) {

		// スクロール中は自動的にドロアーを閉じるのを抑制する
		cancelMainTask(closeDrawerTask);
		// Every state change cancels the pending close, and idle or settling posts it again. The
		// 10 seconds therefore count from when dragging ends, and the drawer stays open while the
		// user drags.
		if (newState == RecyclerView.SCROLL_STATE_IDLE
			|| newState == RecyclerView.SCROLL_STATE_SETTLING) {

			//アイドル状態か停止状態になったら一定時間後にドロアーを閉じる
			postToMainDelayed(closeDrawerTask, 10000L);
		} //それ以外の状態はスクロール中なのでスクロールが終わるのを待つ
	}

	/**
	 * デバイスの接続状態チェックと切り替え実処理
	 * @return trueなら選択対象
	 */
	protected boolean handleDeviceSelection(final DeviceInfo deviceInfo) {
		// For an inactive device this only requests activation: USB selection for video, and
		// permission checks for audio and location. It then returns isActive as it reads right
		// after that request, and other sensor types just return their current state.
		if (deviceInfo == null) {
			return false;
		}
		if (!deviceInfo.isActive()) {
			switch (deviceInfo.getSensorType()) {
			case VIDEO:
				final MainActivity mainActivity = (MainActivity) getMainActivity();
				if (mainActivity != null) {
					try {
						mainActivity.selectUsbDevice(deviceInfo.getDeviceKey());
					} catch (final Exception e) {
						Log.w(TAG, e);
					}
				}
				break;
			case AUDIO:
				checkAudioPermission();
				break;
			case LOCATION:
				checkLocationPermission();
				break;
			default:
				break;
			}
		}
		return deviceInfo.isActive();
	}

	/**
	 * bundle argumentsに詳細デバイス情報を設定する
	 */
	protected Bundle buildArguments(final DeviceInfo deviceInfo) {
		// An existing arguments bundle is reused so other entries stay. The field is set here too;
		// onCreate() later replaces it with the result of findDeviceInfo.
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putParcelable("app_arg_key_device_info", deviceInfo);
		setArguments(args);
		this.deviceInfo = deviceInfo;
		return args;
	}

	/**
	 * Pops the "backstack_preview" entry pushed by openDevicePreview, together with every entry
	 * above it.
	 */
	protected void clearPreviewBackstack() {
		// 1: バックスタックのエントリ自体も取り除く
		requireFragmentManager()
			.popBackStack("backstack_preview", 1);
	}

	protected boolean openDevicePreview(final DeviceInfo deviceInfo) {
		boolean result = false;
		// The result is false for a null device, a type with no preview, or a failed audio or
		// location permission check. Otherwise the preview replaces the container content under
		// the "backstack_preview" name.
		if (deviceInfo == null) {
			return false;
		}
		// デバイス種別毎のプレビュー表示処理
		FragmentTransaction transaction = null;
		PreviewBaseFragment fragment = null;
		switch (deviceInfo.getSensorType()) {
			case VIDEO:
				fragment = PreviewUVCFragment.newInstance(deviceInfo);
				break;
			case AUDIO:
				if (checkAudioPermission()) {
					fragment = PreviewAudioFragment.newInstance(deviceInfo);
				}
				break;
			case IMU:
				fragment = Preview6DOFFragment.newInstance(deviceInfo);
				break;
			case KEY:
				fragment = PreviewKeyFragment.newInstance(deviceInfo);
				break;
			case LOCATION:
				if (checkLocationPermission()) {
					fragment = PreviewLocationFragment.newInstance(deviceInfo);
				}
				break;
			default:
				break;
		}
		if (fragment != null) {
			transaction = requireFragmentManager().beginTransaction();
			transaction.addToBackStack("backstack_preview");
			transaction.replace(R.id.container, fragment);
		}
		if (transaction != null) {
			transaction.commit();
			result = true;
		}
		return result;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// The toggle sees the item first so the home button can work the drawer, and any other
		// item goes to the base class.
		if ((drawerToggle != null) && drawerToggle.onOptionsItemSelected(item)) {
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Saved state takes precedence over arguments. The stored Parcelable is swapped for the
		// instance that MainActivity's findDeviceInfo returns, replacing the object that
		// buildArguments set.
		Bundle args = savedInstanceState;
		if (args == null)
			args = getArguments();
		if (args != null) {
			deviceInfo = requireMainActivity().findDeviceInfo((DeviceInfo) args.getParcelable("app_arg_key_device_info"));
		}
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		bindMoreButton(view);
	}

	protected void bindMoreButton(final View view) {
		// Layouts without a more_button are allowed, and the listeners are set only when the
		// button exists.
		moreButton = view.findViewById(R.id.more_button);
		if (moreButton != null) {
			moreButton.setOnClickListener(navigationClickListener);
			moreButton.setOnLongClickListener(longClickListener);
		}
	}

	@Override
	protected void onNavigationClick(final View view) {
		switch (view.getId()) {
			case R.id.more_button:
				// The settings screen is added over the current content with an unnamed back stack
				// entry, so pressing back removes just that screen.
				final FragmentTransaction transaction = requireFragmentManager().beginTransaction();
				transaction.addToBackStack((String)null);
				transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
				transaction.add(R.id.container, GeneralSettingFragment.newInstance());
				transaction.commit();
				break;
		}
	}

	@Override
	protected boolean onViewLongClick(final View view) {
		boolean result = false;
		switch (view.getId()) {
			case R.id.more_button:
				// A long press counts as device activity: it calls onDeviceChanged, which in this
				// class restarts the timeout.
				onDeviceChanged(deviceInfo);
				result = true;
				break;
		}
		return result;
	}

	@Override
	public void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (drawerToggle != null) {
			drawerToggle.onConfigurationChanged(newConfig);
		}
	}

	/**
	 * デバイスの状態変更コールバックを解除する
	 */
	@Override
	protected void cancelTimeout() {
		if (deviceInfo != null) {
			// The callback is removed before the base class cancels the timeout and added after
			// startTimeout starts it, so device notifications are received between those two
			// calls.
			deviceInfo.removeCallback(deviceInfoCallback);
		}
		super.cancelTimeout();
	}

	/**
	 * デバイスの状態変更コールバックを設定する
	 */
	@Override
	protected void startTimeout() {
		super.startTimeout();
		if (deviceInfo != null) {
			deviceInfo.addCallback(deviceInfoCallback);
		}
	}
}
