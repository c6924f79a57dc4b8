/*
 * Stand-in for the maker's lenient value casts (lib.common.utils.ValueHelper): a setting or
 * preference value may come as a Number, a Boolean or a String; anything else gives the default.
 */
package lib.common.utils;

public final class ValueHelper {
	private ValueHelper() {
	}

	public static int asInt(final Object value, final int defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).intValue();
		} else if (value instanceof Boolean) {
			return (Boolean) value ? 1 : 0;
		} else if (value instanceof CharSequence) {
			try {
				return Integer.parseInt(value.toString().trim());
			} catch (final NumberFormatException e) {
				// falls through to the default
			}
		}
		return defaultValue;
	}

	public static boolean asBoolean(final Object value, final boolean defaultValue) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		} else if (value instanceof Number) {
			return ((Number) value).intValue() != 0;
		} else if (value instanceof CharSequence) {
			final String s = value.toString().trim();
			if ("true".equalsIgnoreCase(s) || "false".equalsIgnoreCase(s)) {
				return Boolean.parseBoolean(s);
			}
			return asInt(s, defaultValue ? 1 : 0) != 0;
		}
		return defaultValue;
	}
}
