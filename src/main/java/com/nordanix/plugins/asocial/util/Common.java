/*
 * Static helpers that accept null as ordinary input. They cover map and array lookups that fall
 * back to a default instead of throwing, null-to-empty string building and joining, list chunking,
 * argument checks, unchecked rethrowing, and posting work to the main thread.
 */
package com.nordanix.plugins.asocial.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Common {

	/**
	 * Returns the runtime class, or null for a null object.
	 */
	public static Class cls(Object obj) {
		return obj != null ? obj.getClass() : null;
	}

	public static <K,V> V get(Map<K, V> map, K key) {
		return get(map, key, null);
	}

	/**
	 * A null map or null key returns defaultValue. A key that is present but mapped to null
	 * returns null, not the default. containsKey runs only when get returned null, which separates
	 * "absent" from "mapped to null".
	 */
	public static <K,V> V get(Map<? extends K, ? extends V> map, K key, V defaultValue) {
		V ret = defaultValue;
		if (map != null && key != null) {
			V v = map.get(key);
			if (v != null || map.containsKey(key)) {
				ret = v;
			}
		}
		return ret;
	}

	public static <T> T get(T[] array, int i) {
		// An index outside 0..length-1 or a null array yields null instead of an exception.
		return array != null && i >= 0 && i < array.length ? array[i] : null;
	}

	public static <T> T or(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}

	/**
	 * Chunks are subList views of the input, so a later structural change to the input makes them
	 * unusable. A list of 5 with chunkSize 2 yields ranges [0,2), [2,4) and [4,5). Null, empty or
	 * a non-positive size yields an immutable empty list.
	 */
	public static <T> List<List<T>> partition(List<T> list, int chunkSize) {
		List<List<T>> ret;
		if (list == null || list.isEmpty() || chunkSize <= 0) {
			ret = Collections.emptyList();
		} else {
			ret = new ArrayList<List<T>>();
			for (int i = 0; i < list.size(); i += chunkSize) {
				ret.add(list.subList(i, Math.min(i + chunkSize, list.size())));
			}
		}
		return ret;
	}

	/**
	 * Never returns; it always throws. The return type lets callers write "throw propagate(e)".
	 * Errors and RuntimeExceptions are rethrown as they are, and checked throwables are wrapped.
	 */
	public static RuntimeException propagate(Throwable ex) {
		if (ex instanceof Error) {
			throw (Error) ex;
		} else {
			if (ex instanceof RuntimeException) {
				throw (RuntimeException) ex;
			} else {
				throw new RuntimeException(ex);
			}
		}
	}

	public static void require(boolean condition) {
		if (!condition) throw new IllegalArgumentException();
	}

	public static void require(boolean condition, String errorMessage) {
		if (!condition) throw errorMessage != null ? new IllegalArgumentException(errorMessage) : new IllegalArgumentException();
	}

	public static void runOnUIThread(Runnable r) {
		require(r != null, "runnable == null");
		// The runnable is queued even when already on the main thread, so it always runs later,
		// not inline. post returns false when the main looper is quitting.
		if (! new Handler(Looper.getMainLooper()).post(r)) {
			throw new IllegalStateException("Failed to post runnable");
		}
	}

	public static String str(Object v) {
		return v != null ? v.toString() : "";
	}

	/**
	 * Null values add nothing, so str("a", null, 1) gives "a1".
	 */
	public static String str(Object ...values) {
		StringBuilder sb = new StringBuilder();
		for (Object value : values) {
			sb.append(str(value));
		}
		return sb.toString();
	}
	/**
	 * A null iterable gives "", a null separator joins with nothing, and null elements become "".
	 * For example, ",", [a, null, b] gives "a,,b".
	 */
	public static <T> String stringJoin(Object separator, Iterable<T> elements) {
		String ret = "";
		if (elements != null) {
			StringBuilder sb = new StringBuilder();
			String sep = str(separator);
			boolean first = true;
			for (T e : elements) {
				if (! first) {
					sb.append(sep);
				}
				first = false;
				sb.append(str(e));
			}
			ret = sb.toString();
		}
		return ret;
	}

	@SafeVarargs
	public static <T> String stringJoin(Object separator, T ... elements) {
		return stringJoin(separator, Arrays.asList(elements));
	}
}
