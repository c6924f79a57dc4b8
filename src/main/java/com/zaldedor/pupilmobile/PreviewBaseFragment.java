/*
 * Shared behaviour for the per-device preview screens: toolbar header, settings side menu, swipe
 * navigation between devices, recording-time display and an idle timer. startTimeout schedules
 * idleTimeoutRunnable on a worker and listens to the child back stack. Opening a setting, opening
 * the drawer, any back-stack change or a paused sensor cancels that timer. Closing the drawer with
 * an empty back stack schedules it again, and so does returning from a setting through
 * showSetting(null). Subclasses supply stopSensor and set sensor. cancelTimeout stops the sensor,
 * unregisters the listener and cancels the timer before the parent class runs its own teardown.
 */
package com.zaldedor.pupilmobile;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.zaldedor.sensor.DeviceInfo;
import com.zaldedor.sensor.ISensor;
import com.zaldedor.sensor.RecordingHelper;
import com.zaldedor.sensor.SensorStatus;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.widget.CustomRecycleViewListener;
import com.zaldedor.widget.RecycleViewWithEmptyView;
import com.zaldedor.widget.SideMenuDeviceSettingAdapter;

/**
 * Base class for per-device previews. If left idle, the preview is cleared by idleTimeoutRunnable
 * after 20 s. Opening a setting, the drawer or a back stack change cancels that timer, and it is
 * rescheduled once the user returns to the plain preview.
 */
public abstract class PreviewBaseFragment extends SideMenuFragment {

    /**
     * The timer fires on a worker thread, so it hands clearPreviewBackstack to the main thread
     * rather than touching fragments directly.
     */
    private final Runnable idleTimeoutRunnable = new Runnable() {
        @Override
        public final void run() {
            runOnMain(PreviewBaseFragment.this::clearPreviewBackstack);
        }
    };
    /**
     * Filled in by each subclass with the sensor type it can show. It stays null when the device
     * has no matching sensor.
     */
    protected ISensor sensor;
    protected ImageView iconView;
    protected TextView nameView;
    protected View recordingPanel;
    private RecycleViewWithEmptyView sideMenuView;
    @Nullable
    private TextView recordingTimeView;
    @Nullable
    private SideMenuDeviceSettingAdapter settingsAdapter;
    /**
     * A tap opens the tapped setting. A long press returns false, so the event is not consumed.
     */
    private final CustomRecycleViewListener<DeviceSetting<?>> settingListener = new CustomRecycleViewListener<DeviceSetting<?>>() {
        @Override
        public final void onItemClick(final RecyclerView.Adapter<?> adapter, final View itemView, final int position, final DeviceSetting<?> item) {
            showSetting(item);
        }

        @Override
        public final boolean onItemLongClick(final RecyclerView.Adapter<?> adapter, final View itemView, final int position, final DeviceSetting<?> item) {
            return false;
        }
    };
    /**
     * Any push or pop of a setting cancels the idle timer. When the stack drops to empty,
     * showSetting(null) brings the recording panel back and schedules the timer again.
     */
    private final FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
        @Override
        public void onBackStackChanged() {
            cancelWorkerTask(idleTimeoutRunnable);

            if (getChildFragmentManager().getBackStackEntryCount() < 1) {
                showSetting(null);
            }
        }
    };
    /**
     * Refreshes the recording time once a second by re-posting itself. The loop ends by itself
     * once the elapsed time is 0 or the view is gone.
     */
    private final Runnable timeUpdater = new Runnable() {
        @Override
        public final void run() {
            final long elapsedTime = getElapsedTime();
            if (elapsedTime > 0 && recordingTimeView != null) {
                recordingTimeView.setText(RecordingHelper.formatDuration(elapsedTime));
                postToMainDelayed(this, 1000L);
            }
        }
    };

    /**
     * Returns 0 when there is no device, which also stops timeUpdater.
     */
    private long getElapsedTime() {
        return this.deviceInfo != null ? this.deviceInfo.getElapsedMillis() : 0L;
    }

    /**
     * 20000 ms of idle time before the preview back stack is cleared. Callers cancel any pending
     * run before posting a new one.
     */
    protected void scheduleTimeout() {
        this.postToWorkerDelayed(this.idleTimeoutRunnable, 20000L);
    }

    protected abstract void stopSensor();

//region lifecycle/UI related

    @Override
    protected void onTimeout() {
        super.onTimeout();
        // Without a device there is nothing to show, so only the parent's timeout handling runs.
        if (this.deviceInfo == null) {
            return;
        }
        this.nameView.setText(this.deviceInfo.getDeviceName());

        if (iconView != null) {
            if (this.deviceInfo.isOpen()) {
                this.iconView.setVisibility(View.VISIBLE);
                final int connectStatus = this.deviceInfo.getStatus();
                ImageView localImageView = null;
                int level;
                // The two status bits select the icon level: both set gives 3, only 0x40 gives 2,
                // only 0x80 gives 1, and neither gives 0.
                if (((connectStatus & 0x80) != 0) && ((connectStatus & 0x40) != 0)) {
                    localImageView = this.iconView;
                    level = 3;
                } else if ((connectStatus & 0x40) != 0) {
                    localImageView = this.iconView;
                    level = 2;
                } else if ((connectStatus & 0x80) != 0) {
                    localImageView = this.iconView;
                    level = 1;
                } else {
                    localImageView = this.iconView;
                    level = 0;
                }
                localImageView.setImageLevel(level);
            } else {
                this.iconView.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onToolbarReady(final Toolbar toolbar) {
        super.onToolbarReady(toolbar);
        toolbar.setNavigationIcon(R.mipmap.ic_drawer);
        toolbar.setTitle(null);
        // The header view is inflated with the preview theme and attached to the toolbar in place
        // of the cleared title. nameView and iconView point into it.
        final View customTitleList = this.createThemedInflater(LayoutInflater.from(this.getActivity()), R.style.AppTheme_Preview)
                .inflate(R.layout.preview_header, toolbar, false);
        this.nameView = customTitleList.findViewById(R.id.name);
        this.iconView = customTitleList.findViewById(R.id.icon);
        toolbar.addView(customTitleList);

        // The timeout cycle starts only once the toolbar exists, because onTimeout writes to
        // nameView.
        this.restartTimeout();
    }

    @Override
    protected void onDeviceSettingChanged(final DeviceInfo deviceInfo, final DeviceSetting<?> setting) {
        super.onDeviceSettingChanged(deviceInfo, setting);
        if (this.settingsAdapter != null) {
            this.settingsAdapter.notifyDataSetChanged();
        }
    }

    protected void showSetting(@Nullable final DeviceSetting<?> setting) {
        // The idle timer is cancelled on every path. Only the no-setting branch schedules it
        // again.
        this.cancelWorkerTask(this.idleTimeoutRunnable);
        // A disabled setting is handled like null, so it returns to the plain preview instead of
        // opening an editor.
        if (setting != null && setting.isEnabled()) {
            if (this.recordingPanel != null) {
                this.recordingPanel.setVisibility(View.INVISIBLE);
            }
            final FragmentTransaction tx = this.getChildFragmentManager().beginTransaction();
            // Adding the setting to the back stack means a back press pops it, and
            // backStackListener then restores the preview.
            tx.addToBackStack("backstack_setting");
            tx.replace(R.id.setting_frame, FragmentDeviceSettingOne.newInstance(setting));
            tx.commit();
            this.closeDrawer();
        } else {
            if (this.recordingPanel != null) {
                this.recordingPanel.setVisibility(View.VISIBLE);
            }
            // Back on the plain preview, the idle countdown starts again from 20 s.
            this.scheduleTimeout();
        }
        // Runs on both branches, after the idle timer has been handled.
        this.restartTimeout();
    }

    @Override
    protected void onSensorStatus(final Context context, final SensorStatus sensorStatus) {
        // Status messages for other sensors are ignored. Only the matching device's info is
        // updated.
        if (sensorStatus.isSameSensor(this.deviceInfo)) {
            this.deviceInfo.updateFromStatus(sensorStatus);
        }
    }

    @Override
    protected void bindMoreButton(final View view) {
        super.bindMoreButton(view);
        // The more button is hidden on preview screens.
        if (this.moreButton != null) {
            this.moreButton.setVisibility(View.GONE);
        }
        this.recordingPanel = view.findViewById(R.id.recording_panel);
        this.recordingTimeView = view.findViewById(R.id.recordingtime_textview);
        if (this.recordingTimeView != null) {
            this.recordingTimeView.setVisibility(View.INVISIBLE);
            this.recordingTimeView = view.findViewById(R.id.recordingtime_textview);
        }

        if (this.deviceInfo != null) {
            final long startTime = this.deviceInfo.getStartTime();
            // The timer text is shown only when the sensor is connected and a start time is
            // recorded. runOnMain starts timeUpdater, which then keeps re-posting itself.
            if (isSensorConnected() && startTime != 0L) {
                if (this.recordingTimeView != null) {
                    this.recordingTimeView.setText("");
                    this.recordingTimeView.setVisibility(View.VISIBLE);
                    this.runOnMain(this.timeUpdater);
                }
            }
        }
    }

    //endregion

//region lifecycle
    //region handle gesture
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2, final float velocityX, final float velocityY) {
        // A fast horizontal fling in either direction moves to the neighbouring device. Slower
        // flings fall through to the parent.
        if (velocityX > AppConst.timeoutMillis) {
            // flick to right
            final DeviceInfo previousDevice = this.requireMainActivity().getPreviousDevice(this.deviceInfo);
            if (previousDevice != null) {
                if (previousDevice.isOpen()) {
                    // An open device gets its preview directly. A closed one goes through device
                    // selection instead.
                    this.openDevicePreview(previousDevice);
                } else {
                    this.handleDeviceSelection(previousDevice);
                }
            } else {
                // Flag 1 is FragmentManager.POP_BACK_STACK_INCLUSIVE, so this pops back past the
                // "backstack_preview" entry itself, leaving the preview when there is no
                // neighbour.
                requireFragmentManager().popBackStack("backstack_preview", 1);
            }
            return true;
        } else if (velocityX < -AppConst.timeoutMillis) {
            // flick to left
            final DeviceInfo nextDevice = this.requireMainActivity().getNextDevice(this.deviceInfo);
            if (nextDevice != null) {
                if (nextDevice.isOpen()) {
                    this.openDevicePreview(nextDevice);
                } else {
                    this.handleDeviceSelection(nextDevice);
                }
            } else {
                requireFragmentManager().popBackStack("backstack_preview", 1);
            }
            return true;
        }
        return super.onFling(e1, e2, velocityX, velocityY);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A preview cannot work without a device, so it leaves at once. Flinging is still enabled
        // below.
        if (this.deviceInfo == null) {
            this.popBackStack();
        }
        this.setFlickEnabled(true);
    }

    @Override
    protected void onSensorPaused(final Context context, final SensorStatus sensorStatus) {
        // When this device's sensor pauses, the preview back stack is cleared right away, and the
        // pending timer is cancelled so it does not clear it a second time.
        if (sensorStatus.isSameSensor(this.deviceInfo)) {
            this.cancelWorkerTask(this.idleTimeoutRunnable);
            this.clearPreviewBackstack();
        }
    }

    @Override
    protected void onDrawerClosed(final View drawerView) {
        super.onDrawerClosed(drawerView);
        this.cancelWorkerTask(this.idleTimeoutRunnable);
        // The countdown resumes only if no setting is open. With a setting open, leaving the
        // setting schedules it instead.
        if (this.getChildFragmentManager().getBackStackEntryCount() < 1) {
            this.scheduleTimeout();
        }
    }

    @Override
    protected void onDrawerOpened(final View drawerView) {
        super.onDrawerOpened(drawerView);
        // The drawer stays open without a countdown, and the setting list is refreshed so it shows
        // current values.
        this.cancelWorkerTask(this.idleTimeoutRunnable);
        if (this.settingsAdapter != null) {
            this.settingsAdapter.notifyDataSetChanged();
        }
    }

    //endregion

    @Override
    protected void onFreespaceRateChanged(final float hz) {
        if (this.deviceInfo != null) {
            this.deviceInfo.notifyChangedSoon();
        }
    }

    @Override
    protected boolean setupSideMenu(final Toolbar toolbar,
                                    final DrawerLayout drawerLayout, final View view,
                                    final int navOpenRes, final int navCloseRes) {
        super.setupSideMenu(toolbar, drawerLayout, view, navOpenRes, navCloseRes);
        if (view instanceof RecycleViewWithEmptyView) {
            this.sideMenuView = (RecycleViewWithEmptyView) view;
        } else {
            this.sideMenuView = view.findViewById(R.id.side_menu);
        }
        // A settings adapter is created only for a device that has at least one setting. With no
        // settings, the side menu gets no adapter or empty view.
        if ((this.sideMenuView != null) && (this.deviceInfo != null) && (this.deviceInfo.getSettingCount() > 0)) {
            this.sideMenuView.setEmptyView(view.findViewById(android.R.id.empty));
            this.sideMenuView.addOnScrollListener(this.scrollListener);
            this.settingsAdapter = new SideMenuDeviceSettingAdapter(0, this.deviceInfo.getSettings());
            this.settingsAdapter.setListener(this.settingListener);
            this.sideMenuView.setAdapter(this.settingsAdapter);
            this.setNavigationMode(true, false);
        }
        if (this.deviceInfo != null) {
            // Settings are refreshed for any device, even one that has no side-menu adapter.
            this.deviceInfo.refreshSettings();
        }

        // Returns true no matter what the parent call returned.
        return true;
    }

    @Override
    protected void onDeviceChanged(final DeviceInfo deviceInfo) {
        super.onDeviceChanged(deviceInfo);
        if (this.settingsAdapter != null) {
            this.settingsAdapter.notifyDataSetChanged();
        }
    }

    @CallSuper
    @Override
    protected void cancelTimeout() {
        // The order is: stop the sensor, detach the listener so the teardown raises no back-stack
        // callbacks, cancel the timer, notify the activity, then run the parent's teardown.
        this.stopSensor();
        this.getChildFragmentManager().removeOnBackStackChangedListener(backStackListener);
        this.cancelWorkerTask(this.idleTimeoutRunnable);
        this.notifyMainActivity();
        super.cancelTimeout();
    }

    @Override
    @CallSuper
    protected void startTimeout() {
        // The parent starts first, then the idle timer is scheduled and back-stack changes are
        // watched until cancelTimeout.
        super.startTimeout();
        this.scheduleTimeout();
        this.getChildFragmentManager().addOnBackStackChangedListener(backStackListener);
    }
    //endregion
}
