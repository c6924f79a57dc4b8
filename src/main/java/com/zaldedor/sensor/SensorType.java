/*
 * Lists the sensor kinds, each with a numeric id, which SensorStatus parcels, and a label, which
 * makeKey and JSON use. Lookup by id and JSON writing go to JsonUtils through the IdLabel
 * interface.
 */
package com.zaldedor.sensor;

import lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/** センサーの種類を規定 */
public enum SensorType implements JsonUtils.IdLabel {
	UNKNOWN(-1, "unknown"),
	APP(0, "hardware"),
	VIDEO(100, "video"),
	AUDIO(200, "audio"),
	IMU(300, "imu"),
	KEY(400, "key"),
	LOCATION(500, "location");

//--------------------------------------------------------------------------------
	private final String label;
	private final int id;

	/**
	 * SensorStatus's Parcel constructor relies on this to map the written id back to a constant.
	 */
	public static SensorType fromId(final int id) {
		return JsonUtils.fromId(SensorType.class, id);
	}

	SensorType(final int id, final String label) {
		this.id = id;
		this.label = label;
	}

	@Override
	public int getId() {
		return id;
	}

	@Override
	public String getLabel() {
		return label;
	}

	public void putInto(final String key, final JSONObject json)
			throws JSONException {
		JsonUtils.put(json, key, this);
	}
}
