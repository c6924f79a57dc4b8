/*
 * Mutable holder that copies action, key code, meta state, event time and device id from an
 * Android KeyEvent. update ignores null and keeps the old values, and toString prints the meta
 * state as eight hex digits.
 */
package com.zaldedor.sensor;

import android.view.KeyEvent;

import java.util.Locale;

public class KeyData {
	public int action, keyCode;
	public long eventTime;
	public int deviceId;
	public int metaState;

	public void update(final KeyEvent event) {
		if (event != null) {
			this.action = event.getAction();
			this.keyCode = event.getKeyCode();
			this.metaState = event.getMetaState();
			this.eventTime = event.getEventTime();
			this.deviceId = event.getDeviceId();
		}
	}

	@Override
	public String toString() {
		return String.format(Locale.US,
			"KeyData(action=%d,keyCode=%d,metaState=%08x)",
			action, keyCode, metaState);
	}
}
