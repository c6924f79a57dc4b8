/*
 * Base for sensors that talk to a controller through JSON notification messages.
 * setNotificationController installs a controller, records its ports and calls pushControls. That
 * posts one onSensorStatus round to the registered callbacks on a private async handler thread and
 * marks a notification pending until clearNotify turns it into onSensorAttached calls. Incoming
 * requests flow from applyConfig through handleRequest to dispatchControl or refreshControls, and
 * failures go to reportError, which notifies the controller and the callbacks. Outgoing updates
 * take a sequence number, go to the controller as NotifyData and roll the number back if sending
 * throws. release(), also reached from finalize, tears down the handlers once, after which
 * postTask and requireContext throw.
 */
package com.zaldedor.sensor;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import b.b.d.b_2;
import lib.common.utils.HandlerFactory;
import lib.common.utils.JsonUtils;
import lib.common.utils.LockedHolder;
import b.b.f.v;

import com.zaldedor.common.R;
import com.zaldedor.pupilmobile.AppConst;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

abstract class BaseSensor implements IBaseSensor {

    /**
     * Combines base and subclass names so log lines show which sensor wrote them.
     */
    private final String logTag = BaseSensor.class.getSimpleName() + ":" + getClass().getSimpleName();

    protected final Object lock = new Object();
    /**
     * Holds the current controller; getController, isControllerReady and sendNotify all read it
     * from here.
     */
    protected final LockedHolder<ICommandNotificationController> listeners = new LockedHolder<ICommandNotificationController>();

    private final Object handlerLock = new Object();
    /** Handler for the main thread */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Captured once so isMainThread is a plain reference comparison.
     */
    private final Thread mainThread = Looper.getMainLooper().getThread();

    private volatile boolean released;
    /**
     * Guarded by handlerLock and set to null by release; postTaskDelayed and getAsyncHandler treat
     * null as released and throw.
     */
    private Handler asyncHandler;

    /**
     * 送信メッセージのシーケンス番号
     */
    private volatile long sequence;
    /** コールバックオブジェクトに送信済みかどうか */
    private volatile boolean notifyPending;
    /** for IBaseSensorCallbacks */
    protected final Set<IBaseSensorCallback> callbacks = new CopyOnWriteArraySet<IBaseSensorCallback>();


    /** コマンドリクエスト待受用Socketのポート番号 */
    protected int commandPort = 0;
    /** ステータス通知用Socketのポート番号 */
    protected int notifyPort = 0;
    /** データ受信用Socketのポート番号 */
    protected int dataPort = 0;

    /**
     * Held weakly so the sensor does not keep the Context alive; getContext may therefore return
     * null.
     */
    private final WeakReference<Context> contextRef;

    public BaseSensor(final Context context) {
        contextRef = new WeakReference<Context>(context);
        // ハンドラスレッド生成
        asyncHandler = HandlerFactory.createHandler("SensorAsync:");
        asyncHandler.getLooper().getThread();
    }

    /**
     * name of this sensor
     */
    protected abstract String getSensorName();

    /**
     * Subclass hook run inside release under lock, before released becomes true, so
     * checkNotReleased still passes inside it.
     */
    protected abstract void onReleased();

    /**
     * コントローラへこのセンサーを渡す
     */
    public void notifyController() {
        final ICommandNotificationController controller = getController();
        if (controller != null) {
            // Despite the method name, this asks the current controller to remove this sensor;
            // without a controller nothing happens.
            controller.removeSensor(this);
        }
    }

    protected boolean isControllerReady() {
        final IController controller = getController();
        // Most send paths check this first, so with no controller or an inactive one their
        // messages are skipped.
        return (controller != null) && controller.isActive();
    }

    protected boolean isReleased() {
        return released;
    }

    protected boolean isMainThread() {
        return Thread.currentThread() == mainThread;
    }

    /**
     * Contextを取得できなかった時IllegalStateException
     */
    protected Context requireContext() {
        // Throws both after release and when the weakly held Context has been collected.
        checkNotReleased();
        final Context context = contextRef.get();
        if (context == null)
            throw new IllegalStateException("already released");
        return context;
    }

    /**
     * requireContextを使って取得できなくてもいい時
     */
    protected Context getContext() {
        return contextRef.get();
    }

    /**
     * 送信に失敗した時にシーケンス番号を戻す
     */
    protected synchronized void decrementSent() {
        // The 32-bit mask makes 0 step back to 0xffffffff, for example 0 - 1 becomes 4294967295.
        sequence = (sequence - 1) & 0xffffffffL;
    }

//----------

    protected Handler getAsyncHandler() {
        synchronized (handlerLock) {
            if (asyncHandler == null)
                throw new IllegalStateException("already released");
            return asyncHandler;
        }
    }

//--------------------------------------------------------------------------------
    /**
     * 通常の保存先SharedPreferencesを取得する
     */
    public SharedPreferences getPreferences() {
        // Each sensor gets its own preferences, keyed by its priority value.
        return AppConst.getPrefsById(getContext(), getPriority());
    }

    public String getRecordingName() {
        final SharedPreferences pref = AppConst.getDefaultPrefs(requireContext());
        // A missing or empty stored name both yield "local_recording"; requireContext makes this
        // throw after release.
        String recordingName = pref.getString("app_key_recording_name", "local_recording");
        if (TextUtils.isEmpty(recordingName)) {
            recordingName = "local_recording";
        }
        return recordingName;
    }

    protected Looper getAsyncLooper() {
        synchronized (handlerLock) {
            // Null after release rather than throwing, unlike getAsyncHandler.
            return asyncHandler != null ? asyncHandler.getLooper() : null;
        }
    }

    protected void checkNotReleased() {
        if (released) {
            v.a();
            throw new IllegalStateException("already released");
        }
    }

//================================================================================
    /**
     * 現在のコントローラを取得する
     */
    protected ICommandNotificationController getController() {
        return listeners.get();
    }

    /**
     * 設定値の変更要求を受け取った時の処理
     *
     * @return 正常に処理できたらtrue
     */
    protected abstract boolean dispatchControl(int control_id, JSONObject request);

    /**
     * 次のIDへ
     *
     * @throws JSONException
     */
    protected synchronized JSONObject nextMessage() throws JSONException {
        final JSONObject result = new JSONObject();
        result.put("seq", sequence);
        // The counter stays in 32 bits: 0xfffffffe advances to 0xffffffff % 0xffffffff, which is
        // 0. Synchronized on this, which also orders it with decrementSent.
        sequence = (sequence + 1) % 0xffffffffL;
        return result;
    }

    protected JSONObject newMessage(final SubjectType subject) throws JSONException {
        final JSONObject result = nextMessage();
        JsonUtils.put(result, "subject", subject);
        return result;
    }

    /**
     * Attach要求用のJSONObjectを生成
     *
     * @throws JSONException
     */
    protected JSONObject buildAttachMessage(final int command_port, final int state_port, final int data_port) throws JSONException {
        final Context context = getContext();
        // Returns null when not connected or when the Context is gone, and getInfoJson passes that
        // null on.
        if (isConnected() && (context != null)) {
            final String local_ip = b_2.a();
            final JSONObject msg = new JSONObject();
            SubjectType.ZRE_ATTACH.putInto("subject", msg);
            msg.put("sensor_name", getSensorName());
            msg.put("sensor_uuid", getName());
            getType().putInto("sensor_type", msg);
            // Locale.US keeps the port digits ASCII; data_endpoint is added only for a nonzero
            // data port, so a data_port of 0 omits it.
            msg.put("notify_endpoint", String.format(Locale.US, "tcp://%s:%d", local_ip, state_port));
            msg.put("command_endpoint", String.format(Locale.US, "tcp://%s:%d", local_ip, command_port));
            if (data_port != 0) {
                msg.put("data_endpoint", String.format(Locale.US, "tcp://%s:%d", local_ip, data_port));
            }
            return msg;
        }
        return null;
    }

    @Override
    public JSONObject getInfoJson() throws JSONException {
        IController controller = getController();
        if (controller != null) {
            // Uses whatever ports setPorts or setNotificationController stored last; dataPort
            // stays 0 unless a subclass sets it.
            return buildAttachMessage(commandPort, notifyPort, dataPort);
        }
        throw new IllegalStateException("controller not ready");
    }

//--------------------------------------------------------------------------------

    @Override
    public String toString() {
        return String.format(Locale.US, "%s(%s/%s/%s)",
                getClass().getSimpleName(), getStatus().defaultName(), getStatus().getStatusText(), getName());
    }

    @Override
    public JSONObject getStateJson() throws JSONException {
        final JSONObject msg = new JSONObject();
        // A detach message carries only the subject and the sensor uuid.
        SubjectType.ZRE_DETACH.putSubject(msg);
        msg.put("sensor_uuid", getName());
        return msg;
    }

    protected void pushControls() {
        IController controller = getController();
        if ((controller != null) && controller.isActive()) {
            // notifyCallbacks itself coalesces repeated calls while a round is pending.
            notifyCallbacks(commandPort, notifyPort, dataPort);
        }
    }

//--------------------------------------------------------------------------------
// NotifyDataに変更があったときの通知処理

    /**
     * 保留中の通知をなくす
     */
    protected void clearNotify() {
        synchronized (lock) {
            // Only a pending status round is closed; each callback then gets onSensorAttached. The
            // copy-on-write set allows a throwing callback to be removed during the loop.
            if (notifyPending) {
                notifyPending = false;
                for (final IBaseSensorCallback callback: callbacks) {
                    try {
                        callback.onSensorAttached(BaseSensor.this);
                    } catch (final Exception e) {
                        callbacks.remove(callback);
                        reportError(0, -9999, e);
                    }
                }
            }
        }
    }

    @Override
    public void notifyData(final NotifyData data) {
        // A failed notification is only logged; nothing is retried.
        if (!data.sent) {
            // failed to send notification
            Log.w(logTag, "something error occurred when sending notification.");
        }
    }

    /**
     * コマンド要求を処理する
     */
    @Override
    public void applyConfig(final JSONObject request) {
        final RequestType request_type = RequestType.fromJson(request);
        // Requests whose type can't be parsed skip handleRequest and go straight to reportError
        // with control id 0.
        if (request_type != RequestType.UNKNOWN) {
            handleRequest(request_type, request);
        } else {
            reportError(0, -1050,
                    new IllegalArgumentException("unknown request:" + request));
        }
    }

    protected void handleRequest(final RequestType request_type, final JSONObject request) {
        // value for error report
        int control_id = 0;
        // Starts as the unknown-request error so the default branch and any unmatched path report
        // it.
        int error_no = -1050;
        Exception error = null;
        switch (request_type) {
            // コントロールの変更要求
            case SET_CONTROL_VALUE:
                control_id = SensorConst.getControlId(request);
                // A control id of 0 means the request named no known control.
                if (control_id != 0) {
                    // A subclass that reports its own error can return true to avoid a second,
                    // generic report from here.
                    if (dispatchControl(control_id, request)) {
                        // 正常に処理できた時
                        error_no = 0;
                    } else {
                        // 正常に処理できなかったとき
                        error_no = -1030;
                        error = new IllegalArgumentException("illegal argument(s):" + request);
                    }
                } else {
                    error_no = -1070;
                    error = new IllegalArgumentException("unknown control:" + request);
                }
                break;
            // コントロールの状態更新要求
            case REFRESH_CONTROLS:
                if (refreshControls(request)) {
                    // 正常に処理できた時
                    error_no = 0;
                } else {
                    // 正常に処理できなかったとき
                    error_no = -1060;
                    // A null error makes callOnError fall back to the SensorConst message for this
                    // error number.
                    error = null;
                }
                break;
            default:
                error_no = -1050;
                error = new IllegalArgumentException("unknown request:" + request);
        }
        // Zero means success; only nonzero results are reported.
        if (error_no != 0) {
            reportError(control_id, error_no, error);
        }
    }

    /**
     * 設定値要求時の処理
     */
    protected boolean refreshControls(final JSONObject request) {
        boolean result = false;
        if (isConnected() && isControllerReady()) {
            try {
                // Forced, so the subclass sends its full state even if it already did. An
                // exception is reported here, and the false result then makes handleRequest report
                // a second error.
                refreshState(true);
                result = true;
            } catch (final Exception e) {
                reportError(0, -9999, e);
            }
        }
        return result;
    }

    /**
     * エラー発生時のコールバックを呼び出す
     *
     * @param error_no
     * @param error
     * @return 常にtrue
     */
    @Override
    public boolean reportError(final int control_id, final int error_no, final Exception error) {
        try {
            // The controller hears about the error only when ready, but handleError and the
            // callbacks are always invoked; exceptions from the first two are only logged.
            if (isControllerReady()) {
                callOnError(control_id, error_no, error);
            }
            handleError(control_id, error_no, error);
        } catch (final Exception e) {
            Log.w(logTag, String.format(Locale.US, "callOnError:func=%d,err=%d", control_id, error_no), e);
        }
        return notifyCallbacksError(error);
    }

    private boolean notifyCallbacksError(final Exception error) {
        for (final IBaseSensorCallback callback: callbacks) {
            try {
                callback.onSensorError(BaseSensor.this, error);
            } catch (final Exception e) {
                // A callback that throws while being told about an error is dropped and only
                // logged, which avoids reporting recursively.
                callbacks.remove(callback);
                Log.w(logTag, e);
            }
        }
        return true;
    }

    /**
     * エラーを受け取ったときの処理
     *
     * @param error_no
     * @param error
     */
    protected abstract void handleError(int control_id, int error_no, Exception error);

    /**
     * ステータスを設定して現在のステータスを返す
     */
    protected abstract int setStatus(int status);

    /**
     * ステータスを更新して現在のステータスを返す
     */
    protected abstract int setValueAndCheck(int status, int prevStatus);

//================================================================================
// ペンディングされた状態通知の送信発生させるための処理

    /**
     * 状態通知を送らせるためのパブリックメソッド
     *
     * @param commandPort
     * @param notifyPort
     */
    @Override
    public void setPorts(final int commandPort, final int notifyPort) {
        // dataPort is left as it was; only the command and notify ports change here.
        this.commandPort = commandPort;
        this.notifyPort = notifyPort;
        pushControls();
    }

    @Override
    public void setNotificationController(final ICommandNotificationController callback) {
        // Ports fall back to 0 when the controller is cleared.
        commandPort = callback != null ? callback.getCommandPort() : 0;
        notifyPort = callback != null ? callback.getNotifyPort() : 0;
        // Closes any pending status round with onSensorAttached calls before the old controller is
        // dropped.
        clearNotify();
        listeners.remove();
        if (callback != null) {
            // Passing null leaves the sensor with no controller, so isControllerReady is false
            // afterwards.
            listeners.set(callback);
            pushControls();
        }
    }

    @Override
    public void addCallback(final IBaseSensorCallback callback) {
        if (callback != null) {
            // Null is ignored, and the Set keeps a callback only once even if added repeatedly.
            this.callbacks.add(callback);
        }
    }

    @Override
    public void removeCallback(final IBaseSensorCallback callback) {
        this.callbacks.remove(callback);
    }

    /**
     * Notify callbacks
     */
    protected void notifyCallbacks(final int commandPort, final int notifyPort, final int dataPort) {
        synchronized (lock) {
            // Only one status round is queued until clearNotify resets the flag. The sequence
            // restarts at 0, so the first message after a new round carries seq 0.
            if (!notifyPending) {
                notifyPending = true;
                sequence = 0;
                try {
                    postTask(new Runnable() {
                        @Override
                        public void run() {
                            for (final IBaseSensorCallback callback: callbacks) {
                                try {
                                    // Runs later on the async thread, with the ports captured when
                                    // notifyCallbacks was called.
                                    callback.onSensorStatus(BaseSensor.this, commandPort, notifyPort, dataPort);
                                } catch (final Exception e) {
                                    callbacks.remove(callback);
                                    reportError(0, -9999, e);
                                }
                            }
                        }
                    });
                } catch (final Exception e) {
                    // postTask throws after release; the exception is only logged here.
                    Log.w(logTag, e);
                }
            }
        }
    }

//================================================================================
// NotifyDataで送信するJSONメッセージ生成ヘルパーメソッド

    /**
     * エラーを通知するためのJSONメッセージを生成して送信
     *
     * @param control_id
     * @param error_no
     * @throws JSONException
     */
    protected void sendError(final int control_id, final int error_no, final String error_str) throws JSONException {
        // A zero error number is not an error, so nothing is sent.
        if (error_no == 0) return;
        // An explicit message wins; otherwise the text for the error number is looked up.
        final String msg = TextUtils.isEmpty(error_str) ? SensorConst.getErrorMessage(getContext(), error_no) : error_str;
        if (isControllerReady()) {
            // newMessage has already consumed a sequence number at this point.
            final JSONObject args = newMessage(SubjectType.NOTIFY_ERROR);
            boolean result = false;
            try {
                args.put("control_id", SensorConst.getControlName(control_id));
                args.put("error_no", error_no);
                if (!TextUtils.isEmpty(msg)) {
                    args.put("error_str", msg);
                }
                sendNotify(args.toString());
                result = true;
            } finally {
                if (!result) {
                    // Example: seq 5 goes into the message and sending throws, so the sequence
                    // returns to 5 and the next message reuses it.
                    decrementSent();
                }
            }
        }
    }

    /**
     * コントロールの値を更新するためのJSONメッセージを生成して送信
     *
     * @param control_id コントロールID
     * @param new_value  変更内容を格納したJSONObject
     * @throws JSONException
     */
    protected void sendUpdate(final int control_id, final JSONObject new_value) throws JSONException {
        if (isControllerReady()) {
            // Same consume-then-roll-back sequence pattern as sendError.
            final JSONObject args = newMessage(SubjectType.NOTIFY_UPDATE);
            boolean result = false;
            try {
                args.put("control_id", SensorConst.getControlName(control_id));
                args.put("changes", new_value);
                sendNotify(args.toString());
                result = true;
            } finally {
                if (!result) {
                    decrementSent();
                }
            }
        }
    }

//--------------------------------------------------------------------------------
    /**
     * コントロールを削除するためのJSONメッセージを生成して送信
     *
     * @throws JSONException
     */
    protected void sendRemove(final int control_id) throws JSONException {
        if (isControllerReady()) {
            // Same sequence roll-back pattern; only the control name is sent.
            final JSONObject args = newMessage(SubjectType.NOTIFY_REMOVE);
            boolean result = false;
            try {
                args.put("control_id", SensorConst.getControlName(control_id));
                sendNotify(args.toString());
                result = true;
            } finally {
                if (!result) {
                    decrementSent();
                }
            }
        }
    }

//--------------------------------------------------------------------------------
// JSONメッセージ生成ヘルパーメソッドの共通のコントロール更新処理

    /**
     * 録画ファイル名を更新するためのJSONメッセージを生成
     *
     * @param recording_name
     * @throws JSONException
     */
    protected void sendRecordingName(final String recording_name, final boolean readonly) throws JSONException {
        if (isControllerReady()) {
            final JSONObject changes = new JSONObject();
            changes.put("value", recording_name);
            DataType.STRING.addToJson(changes);
            // requireContext throws after release, so this cannot run on a released sensor.
            changes.put("caption", requireContext().getString(R.string.COMMON_FUNC_RECORDING_NAME));
            // readonly tells the controller whether the name may be edited.
            changes.put("readonly", readonly);
            sendUpdate(-16777215, changes);
        }
    }

    /**
     * 録画のオンオフ状態を更新するためのJSONメッセージを生成
     *
     * @param isRecording
     * @throws JSONException
     */
    protected void sendRecordingFlag(final boolean isRecording, final boolean readonly) throws JSONException {
        if (isControllerReady()) {
            final JSONObject changes = new JSONObject();
            changes.put("value", isRecording);
            DataType.BOOL.addToJson(changes);
            // def gives the controller a default of off for the switch.
            changes.put("def", false);
            changes.put("caption", requireContext().getString(R.string.COMMON_FUNC_RECORDING));
            changes.put("readonly", readonly);
            sendUpdate(-16777214, changes);
        }
    }

    /**
     * NotifyDataを実際に送信する時の共通部分
     *
     * @param msg
     */
    protected void sendNotify(final String msg) {
        final IController controller = getController();
        // Checked again because the controller may change between the caller's check and this
        // send; otherwise the message is dropped with a debug log.
        if ((controller != null) && controller.isActive()) {
            final NotifyData data = new NotifyData(this, getName());
            data.label = msg;
            controller.setConfig(data);
        } else {
            Log.d(logTag, "controller not ready");
        }
    }

//--------------------------------------------------------------------------------
// 非同期実行/メインスレッド実行用ヘルパーメソッド

    /**
     * 非同期実行
     *
     * @param req
     */
    protected void postTask(final Runnable req) {
        if (req == null) return;
        postTaskDelayed(req, 0);
    }

    /**
     * 遅延実行 (ミリ秒)
     *
     * @param req
     * @param delayMS
     */
    protected void postTaskDelayed(final Runnable req, final long delayMS) {
        if (req == null) return;
        synchronized (handlerLock) {
            if (asyncHandler != null) {
                // Removing first means posting the same Runnable instance again replaces its
                // pending run instead of queuing it twice.
                asyncHandler.removeCallbacks(req);
                if (delayMS > 0) {
                    asyncHandler.postDelayed(req, delayMS);
                } else {
                    asyncHandler.post(req);
                }
            } else throw new IllegalStateException("already released");
        }
    }

    protected void cancelTask(final Runnable req) {
        synchronized (handlerLock) {
            if (asyncHandler != null) {
                // After release this quietly does nothing instead of throwing.
                asyncHandler.removeCallbacks(req);
            }
        }
    }

    protected void runOnMain(Runnable req) {
        if (req == null) return;
        // Unlike the async path, this checks the released flag because mainHandler is never
        // nulled.
        checkNotReleased();
        postMainTask(req, 0);
    }

    protected void postMainTask(final Runnable req, final long delayMs) {
        if (req == null) return;
        checkNotReleased();
        try {
            // Same replace-instead-of-duplicate behavior as postTaskDelayed; exceptions from
            // posting are logged, not thrown.
            mainHandler.removeCallbacks(req);
            if (delayMs > 0) {
                mainHandler.postDelayed(req, delayMs);
            } else {
                mainHandler.post(req);
            }
        } catch (final Exception e) {
            Log.w(logTag, e);
        }
    }

//--------------------------------------------------------------------------------
    /**
     * 全てのコントロール値の状態をコントローラへ通知する
     *
     * @throws JSONException
     */
    protected abstract void refreshState(final boolean force) throws JSONException;

    /**
     * エラーをコントローラへ通知する
     *
     * @param control_id
     * @param error
     * @throws JSONException
     */
    protected void callOnError(final int control_id, final int error_no, final Exception error) throws JSONException {
        String msg;
        if (error == null) {
            // With no exception, the message comes from the text for the error number.
            msg = SensorConst.getErrorMessage(getContext(), error_no);
        } else {
            msg = error.getMessage() + "\n" + v.a(error);
        }
        if (TextUtils.isEmpty(msg)) {
            // Example: with no text available, error -1050 gives "ERROR_fffffbe6", because %08x
            // prints the int as 32-bit hex.
            msg = String.format(Locale.US, "ERROR_%08x", error_no);
        }
        // sendError checks controller readiness again before sending.
        sendError(control_id, error_no, msg);
    }

//--------------------------------------------------------------------------------
// finalizerも含めたリソース解放

    @Override
    protected void finalize() throws Throwable {
        try {
            // This may run after an explicit release; the isReleased check skips the teardown, and
            // only the final setStatus repeats.
            release();
        } finally {
            super.finalize();
        }
    }

    @Override
    public void release() {
        // Teardown runs once. The status is updated and onReleased runs under lock before released
        // is set, so release holds off concurrent callers of lock such as clearNotify.
        if (!isReleased()) {
            synchronized (lock) {
                setValueAndCheck(2048, -2050);
                onReleased();
                released = true;
            }
            // Drops every callback queued on the main thread, including those posted by runOnMain.
            mainHandler.removeCallbacksAndMessages(null);
            synchronized (handlerLock) {
                if (asyncHandler != null) {
                    try {
                        // Quitting the looper ends the async thread; nulling the handler makes
                        // later postTask and getAsyncHandler calls throw.
                        asyncHandler.getLooper().quit();
                    } catch (Exception e) {
                        // ignore
                    }
                    asyncHandler = null;
                }
            }
        }
        // Runs on every call, including repeated ones and the finalizer.
        setStatus(4099);
    }
}
