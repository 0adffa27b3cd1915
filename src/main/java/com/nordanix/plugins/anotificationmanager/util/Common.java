/*
 * Static helpers that build mutable collections, read maps with a fallback value, and turn objects
 * into text with null mapped to an empty string. The Collection and varargs overloads of mutlist
 * and mutset copy their input into a new ArrayList or HashSet, so callers can change the result
 * without affecting the source. stringJoin and str(Object...) pass every element through
 * str(Object), so null elements become empty text rather than "null". The class holds no state.
 */
package com.nordanix.plugins.anotificationmanager.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Common {
    /**
     * Private so the class cannot be instantiated; all members are static.
     */
    private Common()
    {
    }
    
    //**************************************************************************
    //  Map utils
    //**************************************************************************
    
    public static <T, V> V get(Map<T, V> map, T key) {
        // A missing key and a key mapped to null both give null here.
        return get(map, key, null);
    }
    
    public static <T, V> V get(Map<T, V> map, T key, V defaultValue) {
        if (map != null && key != null) {
            V res = map.get(key);
            // The containsKey check keeps an explicit null mapping apart from an absent key: with
            // {"a"=null}, get(map, "a", "x") returns null, but get(map, "b", "x") returns "x".
            return res != null || map.containsKey(key) ? res : defaultValue;
        }
        // A null map or a null key returns the default without touching the map.
        return defaultValue;
    }
        
    //**************************************************************************
    //  List utils
    //**************************************************************************

    /**
     * @return empty mutable list
     */
    public static <T> List<T> mutlist()
    {
        return new ArrayList<T>();
    }
    
    public static <T> List<T> mutlist(Collection<? extends T> c)
    {
        // A null collection gives a new empty list instead of throwing. The type witness keeps T
        // for that branch.
        return c != null ? new ArrayList<T>(c) : Common.<T> mutlist();
    }
    
    @SafeVarargs
    public static <T> List<T> mutlist(T... items)
    {
        // Arrays.asList only wraps the array, so the copy made by the Collection overload is what
        // makes the result resizable.
        return mutlist(Arrays.asList(items));
    }

    //**************************************************************************
    //  MAP UTILS
    //**************************************************************************

    /**
     * @return empty mutable map
     */
    public static <T, V> Map<T, V> mutmap()
    {
        return new HashMap<T, V>();
    }
    
    /**
     * @return map with keys and values
     */
    @SafeVarargs
    public static <T> Map<T, T> mutmap(T... arr)
    {
        // Keys and values alternate, so the length must be even; testing the low bit rejects, for
        // example, a length of 5.
        if ((arr.length & 1) != 0) {
            throw new IllegalArgumentException("arr.length must be even");
        }
        Map<T, T> res = mutmap();
        // Pairs are read as (arr[0], arr[1]), (arr[2], arr[3]) and so on. A repeated key keeps its
        // last value: mutmap("a", "1", "a", "2") gives {a=2}.
        for (int i = 0; i < arr.length; i += 2) {
            res.put(arr[i], arr[i + 1]);
        }
        return res;
    }

    //**************************************************************************
    //  SET UTILS
    //**************************************************************************
    
    /**
     * @return empty mutable set
     */
    public static <T> Set<T> mutset()
    {
        return new HashSet<T>();
    }
    
    public static <T> Set<T> mutset(Collection<? extends T> c)
    {
        // A null collection yields an empty set, as mutlist does.
        return c != null ? new HashSet<T>(c) : Common.<T> mutset();
    }
    
    @SafeVarargs
    public static <T> Set<T> mutset(T... items)
    {
        // Duplicate items collapse, so mutset(1, 1, 2) has two elements.
        return new HashSet<T>(Arrays.asList(items));
    }
        
    //**************************************************************************
    //  OBJECT UTILS
    //**************************************************************************
    
    public static <T> T or(T value, T defaultValue)
    {
        // Only null is replaced; empty strings and zero are returned unchanged.
        return value == null ? defaultValue : value;
    }

    //**************************************************************************
    //  STRING UTILS
    //**************************************************************************

    public static String str(Object val)
    {
        // Null becomes "" rather than the "null" that String.valueOf would produce.
        return val != null ? val.toString() : "";
    }

    public static String str(Object... values)
    {
        // Concatenates with no separator: str("a", null, 3) gives "a3".
        StringBuilder res = new StringBuilder();
        for (Object value : values) {
            res.append(str(value));
        }
        return res.toString();
    }

    public static <T> String stringJoin(Object delimiter, Iterable<T> coll)
    {
        if (coll != null) {
            StringBuilder sb = new StringBuilder();
            String sval = str(delimiter);
            // The first flag puts the delimiter only between items. Items [1, null, 3] with ","
            // give "1,,3".
            boolean first = true;
            for (T item: coll) {
                if (!first) {
                    sb.append(sval);
                }
                first = false;
                sb.append(str(item));
            }
            return sb.toString();
        }
        // A null collection gives "", the same result as an empty one.
        return "";
    }
    
    @SafeVarargs
    public static <T> String stringJoin(Object delimiter, T... arr)
    {
        return stringJoin(delimiter, Arrays.asList(arr));
    }
}
