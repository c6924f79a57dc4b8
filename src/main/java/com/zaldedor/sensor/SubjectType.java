/*
 * Names the kinds of event a sensor notification can carry, each with a numeric id and a label for
 * JSON. Attach and detach use ids 1 and 2, update, remove and error use 101 to 103.
 */
package com.zaldedor.sensor;

import lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * センサーにイベントが発生したときに通知内容
 */
public enum SubjectType implements JsonUtils.IdLabel {
	UNKNOWN(0, "unknown"),
	ZRE_ATTACH(1, "attach"),
	ZRE_DETACH(2, "detach"),

	NOTIFY_UPDATE(101, "update"),
	NOTIFY_REMOVE(102, "remove"),
	NOTIFY_ERROR(103, "error");

//--------------------------------------------------------------------------------

	private final String label;
	private final int id;

	SubjectType(final int id, final String label) {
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

	/**
	 * Writes this constant under the fixed key "subject" through JsonUtils.put.
	 */
	public void putSubject(final JSONObject json) throws JSONException {
		JsonUtils.put(json, "subject", this);
	}
}
