package com.dalrovia.util;

public class NameIncrementer
{

	/**
	 * "Draft (2)" becomes "Draft (3)"; a name without a numeric suffix gains " (1)", e.g. "Draft"
	 * becomes "Draft (1)".
	 */
	public static String incrementSuffix(String name)
	{
		int suffixNumber = 1;

		int startIndex = name.lastIndexOf("(");
		int endIndex = name.lastIndexOf(")");
		if(startIndex != -1 && endIndex == name.length() - 1)
		{
			String numStr = name.substring(startIndex + 1, endIndex);
			try
			{
				suffixNumber = Integer.parseInt(numStr) + 1;
				name = name.substring(0, startIndex);
			}
			catch(NumberFormatException e)
			{
				// Ignore this because a non-matching pattern just means that the numbering has to start
				// at the default of 1.
			}
		}

		if(!name.endsWith(" "))
		{
			name = name + " ";
		}
		return name + "(" + suffixNumber + ")";
	}
}
