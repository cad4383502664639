/*
 * String helpers for null-or-empty checks, UTF-8 encoding and decoding, and joining a collection
 * with a separator.
 */
package com.dalrovia.util;

import java.io.UnsupportedEncodingException;
import java.util.Collection;

public class StringUtils
{
	public static boolean isEmpty(String s)
	{
		return s == null || s.length() == 0;
	}

	public static byte[] getUtf8Bytes(String string)
	{
		try
		{
			return string.getBytes("utf-8");
		}
		catch(UnsupportedEncodingException e)
		{
			// Every Java platform must support UTF-8, so this exception is not expected.
			throw new IllegalStateException(e.toString());
		}
	}

	public static String fromUtf8Bytes(byte[] bytes)
	{
		try
		{
			return new String(bytes, "utf-8");
		}
		catch(UnsupportedEncodingException e)
		{
			throw new IllegalStateException(e.toString());
		}
	}

	public static String join(Collection<String> strings, String separator)
	{
		StringBuilder result = new StringBuilder();
		// The separator goes before every element but the first, so an empty collection yields an
		// empty string.
		boolean first = true;
		for(String string : strings)
		{
			if(!first)
			{
				result.append(separator);
			}
			result.append(string);
			first = false;
		}
		return result.toString();
	}

}
