package com.lanteza.util;

import java.util.TreeMap;

/**
 * TreeMap helpers
 */
public class TreeMapUtils
{
	public static <K, V> K ceilingKey(TreeMap<K, V> map, K key)
	{
		return map.ceilingKey(key);
	}

	/**
	 * Copy of the part of the map between the two keys, so that the caller can walk it while the map changes
	 */
	public static <K, V> TreeMap<K, V> subMapCopy(TreeMap<K, V> map, K fromKey, boolean fromInclusive, K toKey, boolean toInclusive)
	{
		return new TreeMap<K, V>(map.subMap(fromKey, fromInclusive, toKey, toInclusive));
	}
}
