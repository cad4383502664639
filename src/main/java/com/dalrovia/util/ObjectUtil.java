package com.dalrovia.util;

public class ObjectUtil
{
	/** Null-safe equality check: two nulls are equal, otherwise equals of the first value is used. */
	public static boolean equalsSafe(Object value1, Object value2)
	{
		// Never throws on null arguments; a null value2 just yields false.
		return value1 == null ? value2 == null : value1.equals(value2);
	}
}
