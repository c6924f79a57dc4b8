/*
 * Keeps one command/notification controller per manager instance in a locked map, keyed by a
 * random session id made when the manager is constructed. getController either creates it lazily
 * under the write lock or only looks it up. releaseAll tears every stored controller down.
 */
package com.zaldedor.sensor;

import android.util.Log;

import lib.common.utils.LockedMap;

import com.zaldedor.zmq.ZmqContext;

import java.util.UUID;

public class ControllerManager extends LockedMap<String, IController> {
    private static final String TAG = "ControllerManager";

    /**
     * Each manager gets its own id, so every manager holds at most one controller under this key.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public ICommandNotificationController getController(
        final ZmqContext zmqContext,
        final boolean createIfRemoted) {

        // The check and the put both run under one write lock, so concurrent callers cannot create
        // two controllers for the same session.
        ICommandNotificationController result;
        if (createIfRemoted) {
            // 生成する可能性がある時
            writeLock();
            try {
                result = (ICommandNotificationController)getMap().get(sessionId);
                if (result == null) {
                    result = new ZmqSensorController(zmqContext, sessionId, 2);
                    getMap().put(sessionId, result);
                }
            } finally {
                writeUnlock();
            }
        } else {
            // 生成しない場合
            result = (ICommandNotificationController)get(sessionId);
        }
        return result;
    }

    @Override
    public void writeLock() {
        super.writeLock();
    }

    @Override
    public void writeUnlock() {
        super.writeUnlock();
    }

    /**
     * A controller that throws is logged and the rest are still released. The map is emptied, so
     * the next lookup creates new controllers.
     */
    public void releaseAll() {
        for (final IController controller: values()) {
            try {
                controller.release();
            } catch (final Exception e) {
                Log.w(TAG, e);
            }
        }
        clear();
    }
}
