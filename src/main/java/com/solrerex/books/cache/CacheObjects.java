/*
 * A process-wide static map from string keys to any object; put returns the value it replaced, or
 * null.
 */
package com.solrerex.books.cache;

import java.util.HashMap;
import java.util.Map;

public class CacheObjects
{
	private static final Map<String, Object> sObjects = new HashMap<String, Object>();
	public static final String CATEGORY = "category_";	

	public static Object put(String key, Object obj)
	{
		return sObjects.put(key, obj);
	}

	public static Object get(String key)
	{
		return sObjects.get(key);
	}
}
