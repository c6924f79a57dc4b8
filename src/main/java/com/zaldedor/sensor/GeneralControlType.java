/*
 * Enumerates general controls, each with a fixed numeric id and a label exposed through
 * JsonUtils.IdLabel. Labels can differ from the constant names; for example, RECORDING's label is
 * "local_capture".
 */
package com.zaldedor.sensor;

import lib.common.utils.JsonUtils;

public enum GeneralControlType implements JsonUtils.IdLabel {
	/**
	 * unknown type
	 */
	UNKNOWN(0, "unknown"),
	/**
	 * streaming
	 */
	PUBLISHING(10, "streaming"),
	/**
	 * recording
	 */
	RECORDING(20, "local_capture"),
	/**
	 * session_name
	 */
	SESSION_NAME(30, "capture_session_name");
	
	private final int id;
	private final String label;
	
	GeneralControlType(final int id, final String label) {
		this.id = id;
		this.label = label;
	}
	
	@Override
	public String getLabel() {
		return label;
	}
	
	@Override
	public int getId() {
		return id;
	}
}
