/*
 * Lists the value types a sensor field can carry, each with an id and a label, and writes itself
 * into a JSON object under "dtype".
 */
package com.zaldedor.sensor;

import lib.common.utils.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public enum DataType implements JsonUtils.IdLabel {
    UNKNOWN(0, "unknown"),
    STRING(1, "string"),
    INT(2, "integer"),
    FLOAT(3, "float"),
    BOOL(4, "bool"),
    INT_MAP(100, "intmapping");

    private final String label;
    private final int id;

    private DataType(final int id, final String label) {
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

    public void addToJson(final JSONObject json) throws JSONException {
        // Which of id or label ends up in the JSON is decided by JsonUtils.put for IdLabel values.
        JsonUtils.put(json, "dtype", this);
    }
}
