/*
 * A base fragment that receives device, device-list, setting and free-space broadcasts through a
 * LocalBroadcastManager and passes each one to an overridable hook. After each broadcast it
 * refreshes the views and rearms a short main-thread timeout. It owns a main-thread handler and a
 * worker handler of its own, and the lock guards both the broadcast manager and the worker
 * handler. onAttach must run before any receiver is registered or any broadcast is sent, and once
 * onDestroy has run, posting to the worker throws. It also runs the permission-request flow and
 * sets up the toolbar, drawer and fling view once the view exists.
 */
package com.zaldedor.pupilmobile;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.permission.PermissionDialogFragment;
import lib.common.utils.Bootstrap;
import lib.common.utils.HandlerFactory;
import lib.common.utils.PermissionUtils;

import com.zaldedor.common.R;
import com.zaldedor.sensor.IBaseSensor;
import com.zaldedor.sensor.LocSensor;
import com.zaldedor.sensor.MicSensor;
import com.zaldedor.sensor.SensorStatus;
import com.zaldedor.sensor.SensorType;
import com.zaldedor.settings.DeviceSetting;
import com.zaldedor.widget.Flickable;
import com.zaldedor.widget.OnFlingListener;

import java.util.Collection;

public abstract class BaseFragment extends Fragment implements PermissionDialogFragment.PermissionCallback, OnFlingListener {
    private static final String TAG = BaseFragment.class.getSimpleName();
    /**
     * Monitor for localBroadcastManager and workerHandler; every method here that reads or
     * replaces either field enters it first.
     */
    protected final Object lock = new Object();
    /**
     * A single fixed instance, so the removeCallbacks call in cancelMainTask can find and drop a
     * timeout that is still pending; Handler matches callbacks by identity.
     */
    private final Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            onTimeout();
        }
    };
    /**
     * Set in onViewCreated and nulled there again when the layout has no side menu, so a non-null
     * value means a drawer with a side menu was found.
     */
    protected DrawerLayout drawerLayout;
    /**
     * Forwards toolbar navigation clicks to onNavigationClick, which does nothing unless
     * overridden.
     */
    protected final OnClickListener navigationClickListener = new OnClickListener() {

        @Override
        public void onClick(final View v) {
            onNavigationClick(v);
        }
    };
    /**
     * Returns what onViewLongClick returns, which is false by default, so the long click is not
     * consumed.
     */
    protected final OnLongClickListener longClickListener = new OnLongClickListener() {

        @Override
        public boolean onLongClick(final View v) {
            return onViewLongClick(v);
        }
    };
    /**
     * Attached to the toolbar in onViewCreated; the result of onMenuItemSelected, false by
     * default, tells the toolbar whether the item was handled.
     */
    private final Toolbar.OnMenuItemClickListener menuItemClickListener = new Toolbar.OnMenuItemClickListener() {

        @Override
        public boolean onMenuItemClick(final MenuItem item) {
            return onMenuItemSelected(item);
        }
    };
    /**
     * Null until onAttach; registerReceiver and sendLocalBroadcast throw while it is null, and
     * unregisterReceiver does nothing.
     */
    private LocalBroadcastManager localBroadcastManager;
    private Flickable flickable;
    /**
     * May be changed before the view exists; onViewCreated applies the stored value once flickable
     * is found.
     */
    private boolean flickEnabled;
    private Toolbar toolbar;
    /**
     * Set to true by each check*Permission method when it has to ask, and cleared once results are
     * reported through onPermissionResult or onRequestPermissionsResult.
     */
    private boolean permissionPending;
    /**
     * Registered in onAttach with the filter from createDeviceFilter, and unregistered in
     * onDetach.
     */
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            // Broadcasts are dropped when getActivity() is null or finishing, or the intent is null.
            // Exceptions thrown by handleBroadcast or a subclass hook are logged and not rethrown,
            // so one failing handler cannot break the receiver.
            final Activity activity = getActivity();
            if (activity != null && !activity.isFinishing()
                    && intent != null) {
                try {
                    handleBroadcast(context, intent);
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            }
        }
    };
    /**
     * Bound to the main looper whatever thread builds the fragment, so timeout and runOnMain work
     * always land on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * runOnMain compares the calling thread's id with this to choose between running inline and
     * posting.
     */
    private final long mainThreadId = mainHandler.getLooper().getThread().getId();
    private Handler workerHandler;

    /**
     * Each instance creates its own worker handler. It stays usable until onDestroy() clears it.
     */
    public BaseFragment() {
        // The handler name is TAG plus ":async"; onDestroy later quits its looper and clears this
        // field.
        workerHandler = HandlerFactory.createHandler(TAG + ":async");
    }

    /**
     * dispatches the device status of the intent by its action type
     */
    private void handleDeviceIntent(final Context context, final Intent intent) {
        // A missing action type reads as -1, which matches no case and so reaches onSensorStatus.
        // A missing or null status drops the intent without calling any hook.
        final int actionType = intent.getIntExtra("app_extra_device_action_type", -1);
        final SensorStatus status = (SensorStatus) intent.getParcelableExtra("app_extra_device_status");
        if (status != null) {
            // Each listed code goes to its own hook, and each of those hooks calls onSensorStatus
            // by default. A subclass can therefore override onSensorStatus alone to see every
            // status, or override one hook for one transition.
            switch (actionType) {
                case 1:
                    onSensorStarted(context, status);
                    break;
                case 2:
                    onSensorError(context, status);
                    break;
                case 3:
                    onSensorStopped(context, status);
                    break;
                case 4:
                    onSensorPaused(context, status);
                    break;
                case 1000:
                    onSensorDataReceived(context, status);
                    break;
                case 1010:
                    onSensorConnected(context, status);
                    break;
                case 1100:
                    onSensorCalibrated(context, status);
                    break;
                case 1110:
                    onSensorDisconnected(context, status);
                    break;
                case 1200:
                    onSensorConnecting(context, status);
                    break;
                case 1210:
                    onSensorSuspended(context, status);
                    break;
                case 1300:
                    onSensorReady(context, status);
                    break;
                case 1310:
                    onSensorFailed(context, status);
                    break;
                case 9999:
                    onSensorReset(context, status);
                    break;
                // Any unlisted code, for example 5, goes straight to the common sink.
                default:
                    onSensorStatus(context, status);
                    break;
            }
        }
    }

    /**
     * Drops the pending timeout before posting again, so at most one is queued and onTimeout fires
     * 20 ms after the latest call. With no activity, or a finishing one, the timeout stays
     * cancelled.
     */
    protected final void restartTimeout() {
        cancelMainTask(timeoutRunnable);
        final Activity activity = getActivity();
        if (activity != null && !activity.isFinishing()) {
            postToMainDelayed(timeoutRunnable, 20L);
        }
    }

    /**
     * Runs on the main thread through mainHandler; it does nothing here.
     */
    protected void onTimeout() {
    }

    /**
     * Both queues are cleared under the lock, so a concurrent postToWorkerDelayed either lands
     * before the clear or sees null and throws.
     */
    @Override
    public void onDestroy() {
        synchronized (lock) {
            // A null token removes every callback and message this handler posted, including a
            // pending timeout; other handlers on the main looper are unaffected.
            mainHandler.removeCallbacksAndMessages(null);
            if (workerHandler != null) {
                workerHandler.removeCallbacksAndMessages(null);
                try {
                    // A failure to quit is ignored so that the handler is still nulled and
                    // super.onDestroy() still runs.
                    workerHandler.getLooper().quit();
                } catch (final Exception e) {
                    // ignore
                }
                // Once this is null, postToWorker throws and cancelWorkerTask does nothing.
                workerHandler = null;
            }
        }
        super.onDestroy();
    }

    /**
     * Mirrors the registration in onAttach; unregisterReceiver swallows any error from the
     * manager.
     */
    @Override
    public void onDetach() {
        unregisterReceiver(broadcastReceiver);
        super.onDetach();
    }

    @Override
    public final void onPause() {
        // Only one of the onPause/onResume or onStart/onStop pairs arms and cancels the timeout, chosen by
        // useStartStopLifecycle(), so it is never armed twice. Cancel runs before super and start
        // runs after it.
        if (!Bootstrap.useStartStopLifecycle()) {
            cancelTimeout();
        }
        super.onPause();
    }

    /**
     * onPause, onResume, onStart and onStop are final, so subclasses cannot bypass the timeout
     * handling; they hook in by overriding startTimeout and cancelTimeout instead.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (!Bootstrap.useStartStopLifecycle()) {
            startTimeout();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        if (Bootstrap.useStartStopLifecycle()) {
            startTimeout();
        }
    }

    @Override
    public final void onStop() {
        if (Bootstrap.useStartStopLifecycle()) {
            cancelTimeout();
        }
        super.onStop();
    }

    /**
     * Clones the given inflater on a ContextThemeWrapper, so views it inflates use the given theme
     * over the activity's. getActivity() is passed in unchecked, so call this only while attached.
     */
    protected LayoutInflater createThemedInflater(final LayoutInflater inflater, final int theme) {
        final FragmentActivity activity = getActivity();
        final ContextThemeWrapper wrapper = new ContextThemeWrapper(
                activity, theme);
        return (inflater.cloneInContext(wrapper));
    }

    /**
     * Receives 0 when the broadcast carries no rate extra; it does nothing here.
     */
    protected void onFreespaceRateChanged(final float rate) {
    }

    /**
     * Sends APP_ACTION_SHOW_MESSAGE with a string resource id and an auto-hide time, an action
     * that the default filter from createDeviceFilter does not include. Any failure is logged
     * rather than thrown, including the not-ready state before onAttach.
     */
    protected void showMessageResource(final int resId, final long autoHideMs) {
        final Intent intent = new Intent("APP_ACTION_SHOW_MESSAGE");
        intent.putExtra("APP_EXTRA_KEY_MESSAGE_AUTO_HIDE", autoHideMs);
        intent.putExtra("APP_EXTRA_KEY_MESSAGE_ID", resId);
        try {
            sendLocalBroadcast(intent);
        } catch (final Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Each permission string is tested against each group in turn, and only one group can match.
     * For a denial the hook runs first and then a message is shown for 2500 ms. Both location
     * permissions share one hook, so the two-permission request in checkLocationPermission can
     * call onLocationPermissionChanged twice. Unlisted permissions do nothing.
     */
    protected void handlePermissionResult(final int requestCode, final String permission, final boolean result) {
        if (Manifest.permission.RECORD_AUDIO.equals(permission)) {
            onAudioPermissionChanged(result);
            if (!result) {
                showMessageResource(R.string.permission_audio, 2500L);
            }
        }
        if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(permission)) {
            onStoragePermissionChanged(result);
            if (!result) {
                showMessageResource(R.string.permission_ext_storage, 2500L);
            }
        }
        if (Manifest.permission.INTERNET.equals(permission)) {
            onNetworkPermissionChanged(result);
            if (!result) {
                showMessageResource(R.string.permission_network, 2500L);
            }
        }
        if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)
                || Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)) {
            onLocationPermissionChanged(result);
            if (!result) {
                showMessageResource(R.string.permission_location, 2500L);
            }
        }
    }

    /**
     * Walks only the shorter of the two arrays, so mismatched lengths never index out of range;
     * two permissions with one result handle just the first. An empty result reports nothing but
     * still clears permissionPending.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                               final String[] permissions,
                               final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final int n = Math.min(permissions.length, grantResults.length);
        for (int i = 0; i < n; i++) {
            final boolean result = grantResults[i] == PackageManager.PERMISSION_GRANTED;
            handlePermissionResult(requestCode, permissions[i], result);
        }
        permissionPending = false;
    }

    /**
     * Does nothing before onAttach or with a null receiver; exceptions from the manager are
     * swallowed.
     */
    protected void unregisterReceiver(final BroadcastReceiver receiver) {
        synchronized (lock) {
            if (localBroadcastManager != null) {
                if (receiver != null) {
                    try {
                        localBroadcastManager.unregisterReceiver(receiver);
                    } catch (final Exception e) {
                        // ignore
                    }
                }
            }
        }
    }

    /**
     * This throws until onAttach(Context) has set the manager. A null receiver is silently ignored.
     */
    protected void registerReceiver(final BroadcastReceiver receiver, final IntentFilter filter) {
        synchronized (lock) {
            if (localBroadcastManager == null) {
                throw new IllegalStateException(
                        "local broadcast manager is not ready");
            } else {
                if (receiver != null) {
                    localBroadcastManager.registerReceiver(receiver, filter);
                }
            }
        }
    }

    /**
     * Flick is turned off on every attach, before any view exists. The manager is set before
     * registering, inside the same lock, so registerReceiver's not-ready check passes; its nested
     * synchronized block is allowed because Java monitors are reentrant. A null filter from an
     * overriding createDeviceFilter skips registration.
     */
    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);

        // default is disable flick
        setFlickEnabled(false);

        synchronized (lock) {
            localBroadcastManager = LocalBroadcastManager.getInstance(context);

            final IntentFilter filter = createDeviceFilter();
            if (filter != null) {
                registerReceiver(broadcastReceiver, filter);
            }
        }
    }

    /**
     * Empty or unknown actions skip the switch but still refresh the views and restart the
     * timeout, so any broadcast the filter lets through counts as activity. updateViews runs only
     * while the fragment has a view.
     */
    protected void handleBroadcast(final Context context, final Intent intent) {
        final String action = intent.getAction();
        if (!TextUtils.isEmpty(action)) {
            switch (action) {
                case "app_action_device_changed":
                    handleDeviceIntent(context, intent);
                    break;
                case "app_action_device_list":
                    onDeviceListChanged();
                    break;
                case "app_action_setting_changed":
                    handleSettingChanged(context, intent);
                    break;
                case "app_action_freespace_changed":
                    onFreespaceRateChanged(intent.getFloatExtra("app_extra_freespace_rate", 0f));
                    break;
            }
        }
        if (getView() != null) {
            updateViews();
        }
        restartTimeout();
    }

    /**
     * Like the other sensor hooks, this passes through to onSensorStatus unless overridden.
     */
    protected void onSensorStarted(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * The toolbar, drawer, side menu and flick view are looked up by fixed ids, and any that are
     * absent are skipped.
     */
    @Override
    public void onViewCreated(final View view, final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.app_name);
            // The hook sees the toolbar after its title is set and before the menu and navigation
            // listeners are attached.
            onToolbarReady(toolbar);
            toolbar.setOnMenuItemClickListener(menuItemClickListener);
            toolbar.setNavigationOnClickListener(navigationClickListener);
        }
        final View flickableView = view.findViewById(R.id.flickable);
        // A flickable view that is itself a DrawerLayout serves as both drawer and fling target;
        // otherwise the drawer id is tried.
        drawerLayout = flickableView instanceof DrawerLayout ? (DrawerLayout) flickableView : (DrawerLayout) view.findViewById(R.id.drawer);
        final View sideMenu = view.findViewById(R.id.side_menu);
        if (sideMenu != null && drawerLayout != null) {
            final int resId = R.string.app_name;
            // The same resource id is passed for open and close. setupSideMenu returns true by
            // default, and a false return locks the drawer closed.
            if (!setupSideMenu(toolbar, drawerLayout, sideMenu, resId, resId)) {
                drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        } else {
            // Without a side menu the drawer reference is dropped even when a drawer was found.
            drawerLayout = null;
        }
        if (flickableView instanceof Flickable) {
            flickable = (Flickable) flickableView;
        }
        // Applies a setFlickEnabled(true) made before the view existed; when flick is disabled,
        // nothing is set on the view here.
        if (flickEnabled && (flickable != null)) {
            flickable.setOnFlingListener(this);
            flickable.setFlingEnabled(flickEnabled);
        }
        updateViews();
    }

    protected void onToolbarReady(final Toolbar toolbar) {
    }

    /**
     * Brings the views up to the current state: after the view is created and on each broadcast.
     */
    protected void updateViews() {
    }

    @Override
    public void onPermissionResult(final PermissionDialogFragment dialog,
            final int requestCode, final String[] permissions, final boolean finish) {
        // When the flow is not finishing, or requests are not allowed, the current grant state of
        // each permission is reported. Otherwise the request is passed to requestPermissions() and
        // permissionPending stays true until a result arrives.
        if (!finish || !Bootstrap.isMarshmallow()) {
            final FragmentActivity activity = getActivity();
            for (final String permission : permissions) {
                final boolean result = PermissionUtils.hasPermission(activity, permission);
                handlePermissionResult(requestCode, permission, result);
            }
            permissionPending = false;
        } else {
            requestPermissions(permissions, requestCode);
        }
    }

    protected void onDeviceSettingChanged(final DeviceSetting<?> setting) {
    }

    /**
     * When the send fails, both the error being reported and the send failure are logged, so the
     * original exception still shows up.
     */
    protected void showError(final Exception e, final long autoHideMs) {
        final Intent intent = new Intent("APP_ACTION_SHOW_MESSAGE");
        intent.putExtra("APP_EXTRA_KEY_MESSAGE_AUTO_HIDE", autoHideMs);
        intent.putExtra("APP_EXTRA_KEY_EXCEPTION", e);
        try {
            sendLocalBroadcast(intent);
        } catch (final Exception e1) {
            Log.w(TAG, e);
            Log.w(TAG, e1);
        }
    }

    /**
     * A zero delay makes postToWorkerDelayed use a plain post.
     */
    protected void postToWorker(final Runnable runnable) {
        if (runnable != null) {
            postToWorkerDelayed(runnable, 0);
        }
    }

    protected void postToWorkerDelayed(final Runnable runnable, final long delayMS) {
        if (runnable != null) {
            synchronized (lock) {
                // This throws after onDestroy() has run, or if the factory returned no handler.
                if (workerHandler == null) {
                    throw new IllegalStateException(
                            "worker thread is not ready");
                } else {
                    // Removing first means an instance already queued is replaced rather than
                    // duplicated: posting the same runnable twice runs it once, at the later time.
                    workerHandler.removeCallbacks(runnable);
                    // Zero or negative delays post at once.
                    if (delayMS > 0) {
                        workerHandler.postDelayed(runnable, delayMS);
                    } else {
                        workerHandler.post(runnable);
                    }
                }
            }
        }
    }

    /**
     * Same as showMessageResource, but carries literal text instead of a resource id.
     */
    protected void showMessage(final String message, final long autoHideMs) {
        final Intent intent = new Intent("APP_ACTION_SHOW_MESSAGE");
        intent.putExtra("APP_EXTRA_KEY_MESSAGE_AUTO_HIDE", autoHideMs);
        intent.putExtra("APP_EXTRA_KEY_MESSAGE", message);
        try {
            sendLocalBroadcast(intent);
        } catch (final Exception e) {
            Log.w(TAG, e);
        }
    }

    /**
     * Returns true by default; returning false makes onViewCreated lock the drawer closed.
     */
    protected boolean setupSideMenu(final Toolbar toolbar, final DrawerLayout drawerLayout,
                                    final View sideMenu, final int openResourceId, final int closeResourceId) {
        return true;
    }

    protected void onContextAvailable(final Context context) {
    }

    /**
     * Missing or null settings are ignored. The raw DeviceSetting cast makes whatever type the
     * broadcast carries go through as is.
     */
    protected void handleSettingChanged(final Context context, final Intent intent) {
        if (intent.hasExtra("app_extra_setting_device_setting")) {
            final DeviceSetting setting =
                    (DeviceSetting) intent.getParcelableExtra("app_extra_setting_device_setting");
            if (setting != null) {
                onDeviceSettingChanged(setting);
            }
        }
    }

    protected void onSensorStopped(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * Throws before onAttach; the show* helpers catch this and log it.
     */
    protected void sendLocalBroadcast(final Intent intent) {
        synchronized (lock) {
            if (localBroadcastManager == null) {
                throw new IllegalStateException(
                        "local broadcast manager is not ready");
            } else {
                localBroadcastManager.sendBroadcast(intent);
            }
        }
    }

    protected void onNavigationClick(final View view) {
    }

    /**
     * Does nothing after onDestroy has cleared the worker handler.
     */
    protected void cancelWorkerTask(final Runnable runnable) {
        synchronized (lock) {
            if (workerHandler != null) {
                workerHandler.removeCallbacks(runnable);
            }
        }
    }

    /**
     * mainHandler is final and never cleared, so this needs no lock; like the worker version, it
     * replaces a queued copy of the same runnable.
     */
    protected void postToMainDelayed(final Runnable runnable, final long delayMS) {
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
            if (delayMS > 0) {
                mainHandler.postDelayed(runnable, delayMS);
            } else {
                mainHandler.post(runnable);
            }
        }
    }

    /**
     * A null or empty url returns false without parsing. A failure from startActivity() is logged and also
     * returns false.
     */
    protected boolean openUrl(final String url) {
        if (!TextUtils.isEmpty(url)) {
            final Uri uri = Uri.parse(url);
            final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
        return false;
    }

    protected void onSensorError(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * Removes only this exact instance from the main queue.
     */
    protected void cancelMainTask(final Runnable runnable) {
        mainHandler.removeCallbacks(runnable);
    }

    protected boolean onViewLongClick(final View view) {
        return false;
    }

    protected void onSensorPaused(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * On the main thread the runnable runs synchronously, after any queued copy is removed, so it
     * does not run a second time later; from any other thread it is queued.
     */
    protected void runOnMain(final Runnable runnable) {
        if (runnable != null) {
            mainHandler.removeCallbacks(runnable);
            if (Thread.currentThread().getId() == mainThreadId) {
                runnable.run();
            } else {
                mainHandler.post(runnable);
            }
        }
    }

    protected void onSensorReset(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    protected boolean onMenuItemSelected(final MenuItem item) {
        return false;
    }

    protected void onSensorDataReceived(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    protected void onSensorCalibrated(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    protected void onSensorReady(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    protected void onSensorConnecting(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * Acts only on a change, so repeating the same value does nothing. The fragment installs
     * itself as fling listener only when none is set, which keeps one set elsewhere, and disabling
     * leaves the listener in place. Before the view exists only the flag is stored.
     */
    public void setFlickEnabled(final boolean enabled) {
        if (flickEnabled != enabled) {
            flickEnabled = enabled;
            if (flickable != null) {
                if (enabled && flickable.getOnFlingListener() == null) {
                    flickable.setOnFlingListener(this);
                }
                flickable.setFlingEnabled(enabled);
            }
        }
    }

    protected void onSensorConnected(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * On denial, each MicSensor among the audio sensors gets setValueAndCheck with fixed values,
     * and other sensor types are skipped. That path throws through requireMainActivity if the
     * activity is not an IMainActivity or is finishing. Grant or deny, notifyMainActivity then
     * queues refreshSensors.
     */
    protected void onAudioPermissionChanged(final boolean granted) {
        if (!granted) {
            final IMainActivity activity = requireMainActivity();
            final Collection<IBaseSensor> sensors = activity.getSensors(SensorType.AUDIO);
            if (sensors != null) {
                for (final IBaseSensor sensor : sensors) {
                    if (sensor instanceof MicSensor) {
                        ((MicSensor) sensor).setValueAndCheck(Integer.MIN_VALUE,
                                Integer.MAX_VALUE - 2);
                    }
                }
            }
        }
        notifyMainActivity();
    }

    protected void onSensorDisconnected(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * Only queues a sensor refresh through notifyMainActivity, whatever the result.
     */
    protected void onStoragePermissionChanged(final boolean granted) {
        notifyMainActivity();
    }

    protected void onSensorFailed(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    /**
     * Mirrors onAudioPermissionChanged for LocSensor instances among the location sensors.
     */
    protected void onLocationPermissionChanged(final boolean granted) {
        if (!granted) {
            final IMainActivity activity = requireMainActivity();
            final Collection<IBaseSensor> sensors = activity.getSensors(SensorType.LOCATION);
            if (sensors != null) {
                for (final IBaseSensor sensor : sensors) {
                    if (sensor instanceof LocSensor) {
                        ((LocSensor) sensor).setValueAndCheck(Integer.MIN_VALUE,
                                Integer.MAX_VALUE - 2);
                    }
                }
            }
        }
        notifyMainActivity();
    }

    /**
     * Returns true at once when audio permission is held. Otherwise it marks the flow pending,
     * passes request code 2 and RECORD_AUDIO to newInstanceFor and returns false, so the caller
     * must treat false as not yet allowed.
     */
    protected boolean checkAudioPermission() {
        if (!PermissionUtils.hasAudioPermission(getActivity())) {
            permissionPending = true;
            PermissionDialogFragment.newInstanceFor(this,
                    2, R.string.permission_title,
                    R.string.permission_audio_recording_request,
                    new String[]{Manifest.permission.RECORD_AUDIO});
            return false;
        }
        return true;
    }

    protected void onSensorSuspended(final Context context, final SensorStatus status) {
        onSensorStatus(context, status);
    }

    protected void onNetworkPermissionChanged(final boolean granted) {
        notifyMainActivity();
    }

    /**
     * Asks for fine and coarse location together under request code 4; a result for either one
     * routes to onLocationPermissionChanged.
     */
    protected boolean checkLocationPermission() {
        if (!PermissionUtils.hasLocationPermission(getActivity())) {
            permissionPending = true;
            PermissionDialogFragment.newInstanceFor(this,
                    4, R.string.permission_title,
                    R.string.permission_location_request,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION});
            return false;
        }
        return true;
    }

    /**
     * Same pattern with request code 1 and WRITE_EXTERNAL_STORAGE.
     */
    protected boolean checkStoragePermission() {
        if (!PermissionUtils.hasStoragePermission(getActivity())) {
            permissionPending = true;
            PermissionDialogFragment.newInstanceFor(this,
                    1, R.string.permission_title,
                    R.string.permission_ext_storage_request,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE});
            return false;
        }
        return true;
    }

    /**
     * These are the four actions handleBroadcast switches on. An override may add actions, which
     * then only refresh the views and restart the timeout, or return null to skip registration.
     */
    protected IntentFilter createDeviceFilter() {
        final IntentFilter result = new IntentFilter();
        result.addAction("app_action_device_changed");
        result.addAction("app_action_device_list");
        result.addAction("app_action_freespace_changed");
        result.addAction("app_action_setting_changed");
        return result;
    }

    /**
     * Returns false by default; subclasses override it to react to flings once flick is enabled.
     */
    @Override
    public boolean onFling(final MotionEvent e1, final MotionEvent e2,
            final float velocityX, final float velocityY) {
        return false;
    }

    /**
     * Null-returning counterpart to requireMainActivity, with the same instanceof and finishing
     * checks.
     */
    protected IMainActivity getMainActivity() {
        final Activity activity = getActivity();
        if (activity instanceof IMainActivity && !activity.isFinishing()) {
            return (IMainActivity) activity;
        }
        return null;
    }

    /**
     * Null while detached; requirePreferences turns that into an exception.
     */
    protected SharedPreferences getPreferences() {
        final FragmentActivity activity = getActivity();
        return activity != null ? AppConst.getDefaultPrefs(activity) : null;
    }

    protected Toolbar getToolbar() {
        return toolbar;
    }

    /**
     * Overridable pair used by the final lifecycle methods; startTimeout simply restarts, so
     * resuming reschedules from now.
     */
    protected void cancelTimeout() {
        cancelMainTask(timeoutRunnable);
    }

    protected void startTimeout() {
        restartTimeout();
    }

    /**
     * This is true while a request is pending, or when fm.findFragmentByTag() returns non-null for the
     * PermissionDialogFragment simple class name.
     */
    protected boolean isPermissionFlowActive() {
        if (permissionPending) {
            return true;
        }

        final FragmentManager fm = getFragmentManager();
        return (fm != null ? fm.findFragmentByTag(PermissionDialogFragment.class.getSimpleName()) : null) != null;
    }

    protected void onDeviceListChanged() {
    }

    /**
     * Does nothing without a FragmentManager, and logs any failure from popBackStack instead of
     * throwing.
     */
    protected void popBackStack() {
        final FragmentManager fm = getFragmentManager();
        if (fm != null) {
            try {
                fm.popBackStack();
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
    }

    /**
     * Captures the activity now and calls refreshSensors later on the worker thread; with no
     * usable activity nothing is queued. After onDestroy, postToWorker throws
     * IllegalStateException and this method does not catch it.
     */
    protected void notifyMainActivity() {
        final IMainActivity activity = getMainActivity();
        if (activity != null) {
            postToWorker(() -> {
                try {
                    activity.refreshSensors();
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            });
        }
    }

    /**
     * This throws without a message when getActivity() is not an IMainActivity or is finishing.
     */
    protected IMainActivity requireMainActivity() {
        final Activity activity = getActivity();
        if (activity instanceof IMainActivity && !activity.isFinishing()) {
            return (IMainActivity) activity;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * This throws when getActivity() is null.
     */
    protected SharedPreferences requirePreferences() {
        final SharedPreferences result = getPreferences();
        if (result != null) {
            return result;
        } else {
            throw new IllegalStateException();
        }
    }

    /**
     * Common sink for every sensor hook and for unknown action codes; it does nothing here.
     */
    protected void onSensorStatus(final Context context, final SensorStatus status) {
    }
}
