/*
 * Holds one control's identity and state: a numeric code, a control id, a caption given either as
 * a string resource id or as literal text, a data type, integer min, max, default and current
 * values, and a map of named integer choices. Constructors fix the identity fields; setLimits,
 * setValue, setValues and set then update the mutable values. asJsonValue renders the control to a
 * JSON object whose keys depend on dtype. set copies values only from an instance that isEquals
 * judges to be the same control.
 */
package com.zaldedor.sensor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.SparseArray;

import com.zaldedor.settings.IntValueInfo;
import com.serenegiant.camera.FuncMaxMinDef;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncInfo {
	public final int code;
	public final String controlId;
	public final int caption_id;
	public final DataType dtype;
	/**
	 * Literal caption text, read by getCaption(Context) only when caption_id is 0; the String
	 * constructors set caption_id to 0 so this text is used.
	 */
	private String caption;
	
	/**
	 * Every constructor except the copy constructor starts these at 0; none of the setters clamp
	 * current into min..max.
	 */
	public int min, max, def;
	public int current;
	@SuppressLint("UseSparseArrays")
	public final Map<Integer, IntValueInfo> values = new HashMap<>();
	
	FuncInfo(final int code, final DataType dtype, final String controlId, final int caption_id) {
		this.code = code;
		this.controlId = controlId;
		this.caption_id = caption_id;
		this.dtype = dtype;
		min = max = def = current = 0;
	}
	
	FuncInfo(final int code, final DataType dtype, final String controlId, final int caption_id,
		final SparseArray<IntValueInfo> _values) {
		this.code = code;
		this.controlId = controlId;
		this.caption_id = caption_id;
		this.dtype = dtype;
		min = max = def = current = 0;
		putAll(_values);
	}
	
	FuncInfo(final int code, final DataType dtype, final String controlId, final String caption) {
		this.code = code;
		this.controlId = controlId;
		this.caption_id = 0;
		this.caption = caption;
		this.dtype = dtype;
		min = max = def = current = 0;
	}
	
	FuncInfo(final int code, final DataType dtype, final String controlId, final String caption,
		final SparseArray<IntValueInfo> _values) {
		
		this.code = code;
		this.controlId = controlId;
		this.caption_id = 0;
		this.caption = caption;
		this.dtype = dtype;
		min = max = def = current = 0;
		putAll(_values);
	}
	
	/**
	 * Copies every field; the values map gets the same IntValueInfo references, because Map.putAll
	 * copies entries, not the objects they point to.
	 */
	public FuncInfo(final FuncInfo other) {
		this.code = other.code;
		this.controlId = other.controlId;
		this.caption_id = other.caption_id;
		this.caption = other.caption;
		this.dtype = other.dtype;
		this.min = other.min;
		this.max = other.max;
		this.def = other.def;
		this.current = other.current;
		putAll(other.values);
	}
	
	/**
	 * Always writes control_id, whatever dtype.addToJson adds, and caption before switching on
	 * dtype. STRING and FLOAT throw UnsupportedOperationException after those fields are built,
	 * and any type not listed gets only the common fields.
	 */
	public JSONObject asJsonValue(final Context context) throws JSONException {
		final JSONObject result = new JSONObject();
		result.put("control_id", controlId);
		dtype.addToJson(result);
		result.put("caption", getCaption(context));
		switch (dtype) {
		case STRING -> throw new UnsupportedOperationException("does not support DataType.STRING");
		case INT -> {
			result.put("value", current);
			result.put("max", max);
			result.put("min", min);
			result.put("def", def);
		}
		case FLOAT -> throw new UnsupportedOperationException("does not support DataType.FLOAT");
		case BOOL -> {
			// Booleans are stored as ints, so any nonzero value is true: current 2 gives "value":
			// true. Min and max are not written for this type.
			result.put("value", current != 0);
			result.put("def", def != 0);
		}
		// Writes the current and default value plus one object per choice, each holding its
		// integer and its resolved caption. Min and max are not written.
		case INT_MAP -> {
			result.put("value", current);
			result.put("def", def);
			final JSONArray map = new JSONArray();
			for (final IntValueInfo value : values.values()) {
				final JSONObject obj = new JSONObject();
				obj.put("value", value.value);
				obj.put("caption", value.getCaption(context));
				map.put(obj);
			}
			result.put("map", map);
		}
		default -> {
			// do nothing
		}
		}
		return result;
	}
	/**
	 * Returns the resource id as decimal text, not the literal caption: a control built with a
	 * String caption gives "0". toString uses this form.
	 */
	public String getCaption() {
		return Integer.toString(caption_id);
	}
	/**
	 * The literal caption wins only when caption_id is 0 and the text is non-null. In every other
	 * case the id is looked up as a string resource, including id 0 with a null caption.
	 */
	public String getCaption(final Context context) {
		if ((caption_id == 0) && (caption != null)) {
			return caption;
		}
		return context.getString(caption_id);
	}
	public String getStringValue() {
		return Integer.toString(current);
	}
	
	public int getValue() {
		return current;
	}
	
	public final Map<Integer, IntValueInfo> getValues() {
		return values;
	}
	
	/**
	 * True when code and dtype match and the control ids are equal ignoring case, or both are
	 * null. For example, code 5 with "Brightness" matches code 5 with "brightness". For a
	 * non-FuncInfo argument, including null, Object.equals compares identity, so the result is
	 * false.
	 */
	public boolean isEquals(final Object other) {
		if (other instanceof FuncInfo) {
			final FuncInfo o = (FuncInfo) other;
			return (this.code == o.code) && (this.dtype == o.dtype)
				&& ((this.controlId != null && this.controlId.equalsIgnoreCase(o.controlId))
					|| ((this.controlId == null) && (o.controlId == null)));
			
		} else {
			return super.equals(other);
		}
	}
	
	/**
	 * Copies only the mutable values, never code, controlId, dtype or caption. A null or
	 * non-matching argument throws IllegalArgumentException.
	 */
	public FuncInfo set(final FuncInfo other) {
		if (isEquals(other)) {
			min = other.min;
			max = other.max;
			def = other.def;
			current = other.current;
			putAll(other.values);
			
		} else {
			throw new IllegalArgumentException("other is not equal FuncInfo:" + other);
		}
		return this;
	}
	
	/**
	 * Replaces min, max and def and leaves current untouched, even if it now falls outside the
	 * range.
	 */
	public void setLimits(final FuncMaxMinDef limits) {
		min = limits.minValue;
		max = limits.maxValue;
		def = limits.defValue;
	}
	
	public void setValue(final int value) {
		this.current = value;
	}
	
	/**
	 * Replaces the whole choice map; passing null leaves it empty.
	 */
	public void setValues(final SparseArray<IntValueInfo> _values) {
		putAll(_values);
	}
	
	/**
	 * {@link IntValueInfo}の配列をコピー
	 * クリアしてから同じエントリを追加
	 */
	private void putAll(final SparseArray<IntValueInfo> _values) {
		final Map<Integer, IntValueInfo> dst = this.values;
		dst.clear();
		// A null array counts as size 0, so the map is just cleared.
		final int n = _values != null ? _values.size() : 0;
		for (int i = 0; i < n; i++) {
			dst.put(_values.keyAt(i), _values.valueAt(i));
		}
	}
	
	private void putAll(final Map<Integer, IntValueInfo> _values) {
		final Map<Integer, IntValueInfo> dst = this.values;
		// Without this identity check, set(this) would clear the map and then copy from the now
		// empty map, losing every entry.
		if (dst != _values) {
			dst.clear();
			dst.putAll(_values);
		}
	}
	
	@Override
	public String toString() {
		// Locale.US keeps the digits ASCII whatever the device locale.
		return (String.format(Locale.US, "FuncInfo(code=%d,dType=%s,caption=%s,current=%d)", code, dtype.getLabel(), getCaption(), current));
	}
}
