/*
 * Static text helpers: empty checks, wildcard matching by translation to a regular expression,
 * byte-size formatting, null-safe map lookup and ASCII decoding.
 */
package com.altevia.phone.util;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {
	/**
	 * True for null and for a value whose text is empty.
	 */
	public static boolean isEmpty(Object value) {
		return value == null || value.toString().length() == 0;
	}

	/**
	 * Matches the whole text: '*' stands for any run of characters, '/' included, and '?' for one.
	 */
	public static boolean wildcardMatch(String pattern, String text) {
		StringBuilder regex = new StringBuilder();
		for (char c : pattern.toCharArray()) {
			if (c == '*') {
				regex.append(".*");
			} else if (c == '?') {
				regex.append('.');
			} else {
				// Every other character is quoted, so '.', '+' or '[' in a pattern match only
				// themselves.
				regex.append(Pattern.quote(String.valueOf(c)));
			}
		}
		// DOTALL lets '*' and '?' match line breaks too; matches() needs the whole text, so
		// "*.img" accepts "a/b.img" but not "b.img.bak".
		return Pattern.compile(regex.toString(), Pattern.DOTALL).matcher(text).matches();
	}

	/**
	 * A byte count as short text: 512B, 1.50KB, 2.00MB, 1.00GB.
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = { "KB", "MB", "GB" };
		double value = size;
		int unit = -1;
		// 1536 divides once to 1.5 with unit 0, giving "1.50KB"; the loop stops at GB, so 2 TB
		// prints as "2048.00GB".
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.2f%s", value, units[unit]);
	}

	public static String getDefaultEmpty(Map<String, Object> map, String key) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}

	public static String convertASCIIToString(byte[] bytes) {
		return new String(bytes, StandardCharsets.US_ASCII);
	}
}
