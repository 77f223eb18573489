/*
 * Small helpers for a map lookup with an optional fallback and for joining strings with a
 * one-character separator.
 */
package com.nordanix.plugins.anotificationmanager.util;

import java.util.Map;

public class Common {

	/**
	 * The value for the key, or null when the map holds none.
	 */
	public static <K, V> V get(Map<K, V> map, K key) {
		return map.get(key);
	}

	/**
	 * The value for the key, or the default when the map holds none.
	 */
	public static <K, V> V get(Map<K, V> map, K key, V defaultValue) {
		V value = map.get(key);
		// A key mapped to null counts as absent, so it also yields the default.
		return (value != null) ? value : defaultValue;
	}

	/**
	 * Joins the parts with the separator: '|' and {"a", "b"} give "a|b".
	 */
	public static String stringJoin(char separator, String[] parts) {
		StringBuilder sb = new StringBuilder();
		// An empty array gives an empty string.
		for (int i = 0; i < parts.length; i++) {
			if (i > 0) {
				sb.append(separator);
			}
			sb.append(parts[i]);
		}
		return sb.toString();
	}
}
