/*
 * Splits a string into a list, or a list of lists, using separators that are regular expressions
 * for String.split.
 */
package com.nordanix.plugins.ainapppurchase.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class StringUtils {
	
	public static List<List<String>> parseJaggedList(String serialized,
			String sep1, String sep2) {
		List<List<String>> output;
		
		// Null or blank input gives an immutable empty list; otherwise sep1 splits outer items and
		// sep2 each of them, so "a,b;c" gives [[a,b],[c]].
		if (Common.str(serialized).trim().length() > 0) {
			List<String> oneLevel = parseList(serialized, sep1);
			output = new ArrayList<List<String>>();
			for (String item : oneLevel) {
				output.add(parseList(item, sep2));
			}
		} else {
			output = Collections.emptyList();
		}
		
		return output;
	}
	
	public static List<String> parseList(String serialized) {
		// The pipe is escaped because split takes a regex.
		return parseList(serialized, "\\|");
	}
	
	public static List<String> parseList(String serialized, String sep) {
		serialized = Common.str(serialized).trim();
		// Input is trimmed first, and split drops trailing empty parts: "a|b||" gives [a, b].
		return serialized.length() > 0 
			? Arrays.asList(serialized.split(sep)) 
				: Collections.<String>emptyList();
	}
	
}
