/*
 * Static helpers shared by the plugin: null-tolerant string conversion and joining, list
 * partitioning, argument checks, rethrowing checked exceptions as unchecked, and posting work to
 * the main thread through one handler.
 */
package com.nordanix.plugins.ainapppurchase.util;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class Common {
	
	/**
	 * Created when the class initializes and bound to the main looper, so runOnUIThread works from
	 * any thread.
	 */
	private static final Handler MAIN_THREAD_HANDLER = new Handler(Looper.getMainLooper());
	
	public static <T> T call(Callable<T> callable) {
		try {
			return callable.call();
		} catch (Exception ex) {
			// propagate throws in each branch, so this rethrows unchecked exceptions as they are
			// and wraps checked ones in a RuntimeException.
			throw propagate(ex);
		}
	}
	
	public static <K, V> Map<K, V> createMap() {
		return new HashMap<K, V>();
	}
	
	public static <T> T or(T v, T orElse) {
		return v != null ? v : orElse;
	}
	
	/**
	 * Splits into consecutive chunks of count items, the last possibly shorter: 5 items with count
	 * 2 give [0,2), [2,4), [4,5).
	 */
	public static <T> List<List<T>> partition(List<T> items, int count) {
		List<List<T>> output;
		
		if (items != null && !items.isEmpty() && count > 0) {
			output = new ArrayList<List<T>>();
			
			for (int start = 0; start < items.size(); start += count) {
				int end = Math.min(start + count, items.size());
				// subList returns views backed by items, so changing items later affects the
				// chunks.
				output.add(items.subList(start, end));
			}
		} else {
			// Null or empty input, or count of zero or less, gives an immutable empty list.
			output = Collections.emptyList();
		}
		
		return output;
	}
	
	/**
	 * Errors and RuntimeExceptions are rethrown unchanged; anything else is wrapped as its cause.
	 */
	public static RuntimeException propagate(Throwable t) {
		if (t instanceof Error) {
			throw (Error) t;
		} else if (t instanceof RuntimeException) {
			throw (RuntimeException) t;
		} else {
			throw new RuntimeException(t);
		}
	}
	
	public static void require(boolean condition) {
		if (!condition) {
			throw new IllegalArgumentException();
		}
	}
	
	public static void require(boolean condition, String message) {
		if (!condition) {
			throw message != null 
				? new IllegalArgumentException(message) : 
					new IllegalArgumentException();
		}
	}
	
	public static void runOnUIThread(Runnable runnable) {
		require(runnable != null, "runnable == null");
		
		// post returns false when the main looper is exiting, which is reported instead of
		// dropping the runnable silently.
		if (!MAIN_THREAD_HANDLER.post(runnable)) {
			throw new IllegalStateException("Failed to post runnable");
		}
	}
	
	public static String str(Object obj) {
		return obj != null ? obj.toString() : "";
	}
	
	public static String str(Object... items) {
		StringBuilder sb = new StringBuilder();
		
		for (Object item : items) {
			sb.append(str(item));
		}
		
		return sb.toString();
	}
	
	/**
	 * Joins the string forms of the items with the separator; null items
	 * become empty strings and a null iterable gives an empty string.
	 */
	public static <T> String stringJoin(Object separator, Iterable<T> items) {
		String output;
		
		if (items != null) {
			StringBuilder sb = new StringBuilder();
			boolean first = true;
			String sep = str(separator);
			
			for (T item : items) {
				if (!first) {
					sb.append(sep);
				} else {
					first = false;
				}
				
				sb.append(str(item));
			}
			
			output = sb.toString();
		} else {
			output = "";
		}
		
		return output;
	}
	
	@SafeVarargs
	public static <T> String stringJoin(Object separator, T... items) {
		return stringJoin(separator, Arrays.asList(items));
	}
	
}
