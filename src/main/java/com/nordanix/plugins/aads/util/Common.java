package com.nordanix.plugins.aads.util;

import java.util.Map;

public class Common {

	public static <K,V> V get(Map<? extends K, ? extends V> map, K key, V defaultValue) {
		V ret = defaultValue;
		if (map != null && key != null) {
			V v = map.get(key);
			// A key present with a null value returns null; only an absent key falls back.
			if (v != null || map.containsKey(key)) {
				ret = v;
			}
		}
		return ret;
	}

	public static <T> T or(T v, T dv) {
		return v != null ? v : dv;
	}

	public static void require(boolean condition, String errorMessage) {
		if (!condition) throw new IllegalArgumentException(errorMessage);
	}

	public static String str(Object v) {
		return v != null ? v.toString() : "";
	}
}
