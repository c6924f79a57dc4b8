/*
 * Presents the app itself as a sensor whose only controls are the recording name and the recording
 * on/off flag. Controller requests reach dispatchControl, which routes the two control ids to
 * handleRecordingName and handleRecordingToggle. Actual starting and stopping go to the
 * AppSensorListener as tasks on the async handler, and each change is echoed back with
 * sendRecordingName and sendRecordingFlag. The session name comes from the stored preference
 * unless one is held in recordingName under lock. Several controller hooks such as addController,
 * prepare and attachController do nothing here.
 */
package com.zaldedor.sensor;

import androidx.documentfile.provider.DocumentFile;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.zaldedor.exceptions.RecordingException;
import com.zaldedor.pupilmobile.AppConst;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * this class does not need whole mechanism of Sensor/Controller
 * only for controlling recording
 */
public class AppSensor extends BaseSensor {

    private static final String TAG = AppSensor.class.getSimpleName();
    /**
     * Generated once per process at class load and shared by every instance; it serves as the
     * sensor name, the status id and, through hashCode, the priority and preferences key.
     */
    private static final String uuid = UUID.randomUUID().toString();

    interface AppSensorListener {
        public String beginRecording(final String sessionName) throws RecordingException;
        public boolean isReady();
        public void endRecording();
        public boolean isActive();
    }

    private final SensorStatus status;
    private final AppSensorListener listener;
    private String recordingName;
    private volatile boolean wasEnabled;

    public AppSensor(final Context context, final AppSensorListener listener) {
        super(context);
        this.listener = listener;
        status = new SensorStatus(SensorType.APP, uuid, uuid.hashCode(), null, null);
        status.setStatus(3);
    }

    private boolean isRecordingActive() {
        return this.listener.isActive();
    }

    private boolean isListenerReady() {
        return this.listener.isReady();
    }

    @Override
    protected String getSensorName() {
        // The literal is kept only when the context has been collected; otherwise the node name
        // preference is used, and both a missing and an empty value fall back to the device name.
        String result = "Pupil Mobile";
        final Context context = getContext();
        if (context != null) {
            final SharedPreferences pref = AppConst.getDefaultPrefs(context);
            result = pref.getString("app_key_node_name", AppConst.getDeviceName());
            if (TextUtils.isEmpty(result)) {
                result = AppConst.getDeviceName();
            }
        }
        return result;
    }

    @Override
    protected void onReleased() {
        // Called by BaseSensor.release under its lock, before the released flag is set, so the
        // current controller is still reachable and is asked to remove this sensor.
        notifyController();
    }

    public void startRecording() {
        // Runs on the async handler thread. recordingName is set only after beginRecording
        // returns, so a failure leaves it unchanged and is reported wrapped in a
        // RecordingException.
        postTask(() -> {
            try {
                final String session_name = getRecordingName();
                listener.beginRecording(session_name);
                synchronized (lock) {
                    this.recordingName = session_name;
                }
                sendRecordingName(session_name, true);
                sendRecordingFlag(isListenerReady(), !isRecordingActive());
            } catch (final Exception e) {
                reportError(0, -9999, new RecordingException(e));
            }
        });
    }

    public void stopRecording() {
        postTask(() -> {
            // endRecording is always invoked, but recordingName is swapped to null under lock, so
            // updates are sent only when a name was held from a successful startRecording.
            listener.endRecording();
            String session_name = null;
            synchronized (lock) {
                session_name = this.recordingName;
                this.recordingName = null;
            }
            if (!TextUtils.isEmpty(session_name)) {
                try {
                    sendRecordingName(session_name, !isRecordingActive());
                    sendRecordingFlag(isListenerReady(), !isRecordingActive());
                } catch (final Exception e) {
                    reportError(0, -9999, e);
                }
            }
        });
    }

    @Override
    protected boolean dispatchControl(final int control_id, final JSONObject request) {
        boolean result = false;
        switch (control_id) {
            case -16777215:    // recording name
                result = handleRecordingName(request);
                break;
            case -16777214:    // recording on/off
                result = handleRecordingToggle(request);
                break;
        }
        return result;
    }

    @Override
    public String getName() {
        return uuid;
    }

    @Override
    public SensorType getType() {
        return SensorType.APP;
    }

    @Override
    public SensorStatus getStatus() {
        return this.status;
    }

    @Override
    public boolean isConnected() {
        // always true
        return true;
    }

    @Override
    public void addController(IController controller) {
        // do nothing
    }

    @Override
    public void prepare() {
        // do nothing
    }

    @Override
    public int getPriority() {
        return uuid.hashCode();
    }

    @Override
    public boolean isPaused() {
        return true;
    }

    @Override
    public void attachController(IController controller, int type_filter) {
        // do nothing
    }

    @Override
    public void pause() {
        // Acts only when wasEnabled differs from the listener's active state. Clearing wasEnabled
        // makes the next non-forced refreshState send the recording state again.
        if (this.wasEnabled != isRecordingActive()) {
            this.wasEnabled = false;
            if (isListenerReady() && !isRecordingActive()) {
                stopRecording();
            }
            if (isConnected()) {
                try {
                    refreshState(false);
                } catch (Exception e) {
                    reportError(0, -9999, e);
                }
            }
        }
    }

    public void updateRecording(final boolean start_recording, final DocumentFile record) {
        String recording_name = null;
        if (record != null) {
            // A given document supplies the session name from its path; otherwise the stored
            // preference name is used. An empty name sends nothing.
            recording_name = RecordingHelper.getSessionNameFromPath(requireContext(), record);
        } else {
            recording_name = getRecordingName();
        }
        if (!TextUtils.isEmpty(recording_name)) {
            final String session_name = recording_name;
            postTask(() -> {
                try {
                    sendRecordingName(session_name, start_recording);
                    // Failures here are only logged, not reported to the controller.
                    sendRecordingFlag(start_recording, !isRecordingActive());
                } catch (final Exception e) {
                    Log.w(TAG, e);
                }
            });
        }
    }

    @Override
    protected int setStatus(int status) {
        this.status.setStatus(status);
        return this.status.getStatus();
    }

    @Override
    protected int setValueAndCheck(int status, int prevStatus) {
        this.status.updateStatus(status, prevStatus);
        return this.status.getStatus();
    }

    @Override
    protected void handleError(int control_id, int error_no, Exception e) {
        // error should not received for this class...
    }

//================================================================================

    @Override
    protected void refreshState(final boolean force) throws JSONException {
        // Returns before touching wasEnabled, so a call made while no controller is ready does not
        // suppress a later one.
        if (!isControllerReady()) return;
        if (force || !this.wasEnabled) {
            String name;
            synchronized (lock) {
                // The held session name wins; otherwise the preference name is sent.
                name = TextUtils.isEmpty(recordingName) ? getRecordingName() : recordingName;
            }
            sendRecordingName(name, !isRecordingActive() || isListenerReady());
            sendRecordingFlag(isListenerReady(), !isRecordingActive());
        }
        // After one send, non-forced calls send nothing until pause clears the flag.
        this.wasEnabled = true;
    }

    /**
     * 録画スタート/ストップのオンオフ
     * @param request
     */
    protected boolean handleRecordingToggle(final JSONObject request) {
        boolean result;
        try {
            // Recording starts only when value is true, the listener is not ready and recording is
            // active; every other case, including value false, posts a stop. A missing value key
            // throws JSONException and yields false.
            if (request.getBoolean("value") && !isListenerReady() && isRecordingActive()) {
                startRecording();
            } else {
                stopRecording();
            }
            result = true;
        } catch (final Exception e) {
            Log.w(TAG, e);
            reportError(-16777214, -9999, e);
            result = false;
        }
        return result;
    }

    /**
     * 録画ファイルで用いるセッション名
     * 設定値をSharedPreferencesへ保存してコントローラへ通知する
     * @param request
     */
    protected boolean handleRecordingName(final JSONObject request) {
        // Names are accepted only in the same state that allows starting. Otherwise an
        // IllegalStateException is reported but true is returned, so handleRequest adds no second
        // error.
        if (!isListenerReady() && isRecordingActive()) {
            final SharedPreferences pref = AppConst.getDefaultPrefs(requireContext());
            boolean result = false;
            try {
                String session_name = request.getString("value").trim();
                if (TextUtils.isEmpty(session_name)) {
                    final IllegalArgumentException e = new IllegalArgumentException("capture name is empty");
                    reportError(-16777215, -9999, e);
                    pref.edit().remove("app_key_recording_name").apply();
                    return false;
                }
                // Example: "  trial/1/ " trims to "trial/1/", becomes "trial_1_" after replacing
                // slashes, and loses the trailing underscore to give "trial_1"; "///" ends up
                // empty and is rejected below.
                session_name = session_name.trim().replace("/", "_");
                if (!TextUtils.isEmpty(session_name) && (session_name.length() > 64)) {
                    session_name = session_name.substring(0, 64);
                }
                while (!TextUtils.isEmpty(session_name) && session_name.endsWith("_")) {
                    session_name = session_name.substring(0, session_name.length() - 1);
                }
                if (TextUtils.isEmpty(session_name)) {
                    final IllegalArgumentException e = new IllegalArgumentException("capture name is empty");
                    reportError(-16777215, -9999, e);
                    pref.edit().remove("app_key_recording_name").apply();
                    return false;
                }
                // キャッシュに保存
                pref.edit().putString("app_key_recording_name", session_name).apply();
                // The preference is already saved here, so a failed send is reported but result
                // stays true and the stored name is kept.
                try {
                    sendRecordingName(session_name, !isRecordingActive() || isListenerReady());
                } catch (final Exception e) {
                    reportError(-16777215, -9999, e);
                }
                result = true;
            } catch (final JSONException e) {
                reportError(-16777215, -9999, e);
            }
            // 保存失敗時はキャッシュクリア
            if (!result) {
                // Reached after a JSONException, typically a missing or non-string value, so a
                // half-applied name is not left in preferences.
                pref.edit().remove("app_key_recording_name").apply();
            }
            return result;
        } else {
            reportError(-16777215, -9999, new IllegalStateException());
        }
        return true;
    }
}
