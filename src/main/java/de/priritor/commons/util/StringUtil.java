package de.priritor.commons.util;

/**
 * String helpers for values that come from outside.
 *
 */
public final class StringUtil {

	private StringUtil() {
	}

	/**
	 * Makes an untrusted value safe to log: every line break and other control character becomes '_'.
	 * @param value the untrusted value, may be null
	 * @return the value without control characters, or null for null
	 */
	public static String sanitize(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder result = new StringBuilder(value.length());
		value.codePoints().forEach(c -> result.appendCodePoint(Character.isISOControl(c)
				|| Character.getType(c) == Character.LINE_SEPARATOR
				|| Character.getType(c) == Character.PARAGRAPH_SEPARATOR ? '_' : c));
		return result.toString();
	}

}
