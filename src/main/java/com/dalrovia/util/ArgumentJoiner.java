package com.dalrovia.util;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

public class ArgumentJoiner
{
	private static final Pattern quotedPattern = Pattern.compile("\"(([^\\\\\"]|\\\\\"|\\\\(?!\"))*)\"");

	/** Join space-separated arguments, adding quotes only where necessary. */
	public static String joinArgs(String... args)
	{
		return joinArgs(Arrays.asList(args));
	}

	/** Join space-separated arguments, adding quotes only where necessary. */
	public static String joinArgs(List<String> args)
	{
		StringBuilder builder = new StringBuilder();
		boolean first = true;
		for (String arg : args)
		{
			if (!first)
				builder.append(' ');
			// Plain arguments are appended as they are, so ["a", "b"] joins to "a b". Empty
			// arguments and those with whitespace or quotes go through StringQuoting.quote.
			if (needsQuoting(arg))
				builder.append(StringQuoting.quote(arg));
			else
				builder.append(arg);
			first = false;
		}
		return builder.toString();
	}

	/** Return true if the given string is empty or contains spaces, tabs, CR, LF or quotes. */
	private static boolean needsQuoting(String arg)
	{
		int len = arg.length();
		// Empty arguments are quoted so they are not lost between separators.
		if (len == 0)
			return true;
		for (int i = 0; i < len; i++)
		{
			char c = arg.charAt(i);
			if (c == ' ' || c == '\r' || c == '\n' || c == '\t' || c == '\"')
				return true;
		}
		return false;
	}
}
