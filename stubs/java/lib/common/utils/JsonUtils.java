/*
 * Stand-in for the maker's JSON helpers for enums (lib.common.utils.JsonUtils): an enum constant
 * carries an id and a label, and goes into JSON by its label.
 */
package lib.common.utils;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonUtils {
	private JsonUtils() {
	}

	/** An enum constant with a numeric id and a text label. */
	public interface IdLabel {
		int getId();
		String getLabel();
	}

	/** An enum constant with a name and a numeric value (the ZeroMQ option enums). */
	public interface NamedValue {
		String getName();
		int getValue();
	}

	/** Writes the label of value under key. */
	public static void put(final JSONObject json, final String key, final IdLabel value)
		throws JSONException {

		json.put(key, value.getLabel());
	}

	/** The constant with this label, else the first constant (UNKNOWN in each caller's enum). */
	public static <E extends Enum<E> & IdLabel> E parseEnum(final Class<E> type, final String label) {
		final E[] values = type.getEnumConstants();
		for (final E value : values) {
			if (value.getLabel().equals(label)) {
				return value;
			}
		}
		return values[0];
	}

	/** The constant with this id, else the first constant (UNKNOWN in each caller's enum). */
	public static <E extends Enum<E> & IdLabel> E fromId(final Class<E> type, final int id) {
		final E[] values = type.getEnumConstants();
		for (final E value : values) {
			if (value.getId() == id) {
				return value;
			}
		}
		return values[0];
	}
}
