/*
 * Declares an empty interface, with no methods, in the widget package.
 */
package com.zaldedor.widget;

public interface DeviceSettingPrefCallback {
}
