/*
 * Request actions with numeric ids and wire labels, parsed from a JSON object's action field.
 */
package com.zaldedor.sensor;

import androidx.annotation.NonNull;

import lib.common.utils.JsonUtils;

import org.json.JSONObject;

public enum RequestType implements JsonUtils.IdLabel {
	UNKNOWN(0, "unknown"),
	REFRESH_CONTROLS(1, "refresh_controls"),
	SET_CONTROL_VALUE(2, "set_control_value"),
	;

	private final int id;
	private final String label;

	RequestType(final int id, final String label) {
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

	/**
	 * A missing action reaches parseEnum as an empty string, because optString defaults to it.
	 */
	public static RequestType fromJson(@NonNull final JSONObject jsonObject) {
		return JsonUtils.parseEnum(RequestType.class, jsonObject.optString("action"));
	}
}
