/*
 * Converts strings to and from a double-quoted, backslash-escaped text form, and parses
 * dollar-delimited hex byte arrays. quote passes each char through appendEscaped, which writes a
 * named escape or a three-digit octal escape for other control chars. unquote strips the quotes
 * and hands the body to unescape, which copies the runs between backslashes and lets
 * unescapeSequence decode each escape and report where to resume. Malformed input raises
 * OperationException.
 */
package com.dalrovia.util;

import java.util.Arrays;

/**
 * Quoting and unquoting of strings.
 *
 */
public final class StringQuoting
{
	public static String quote(String value)
	{
		if(value == null)
		{
			return null;
		}
		int length = value.length();
		if(length == 0)
		{
			return "\"\"";
		}

		// Sized for two output chars per input char; the builder grows when octal escapes need
		// four.
		StringBuilder sb = new StringBuilder(2 * length);

		sb.append('"');
		for(int i = 0; i < length; i++)
		{
			appendEscaped(sb, value.charAt(i));
		}
		sb.append('"');

		return sb.toString();
	}

	public static String unquote(String value) throws OperationException
	{
		if(value == null)
		{
			return null;
		}
		int length = value.length();
		// A lone quote fails because the length must be at least 2, while two quotes unquote to an
		// empty string.
		if(length < 2 || value.charAt(0) != '\"' || value.charAt(length - 1) != '\"')
		{
			throw new OperationException("Not a quoted string: " + value);
		}

		return unescape(value.substring(1, length - 1));
	}

	private static void appendEscaped(StringBuilder sb, char c)
	{
		switch(c)
		{
		case '\\':
			sb.append("\\\\");
			return;
		case '\b':
			sb.append("\\b");
			return;
		case '\f':
			sb.append("\\f");
			return;
		case '\n':
			sb.append("\\n");
			return;
		case '\r':
			sb.append("\\r");
			return;
		case '\t':
			sb.append("\\t");
			return;
		case '"':
			sb.append("\\\"");
			return;
		case '\'':
			sb.append("\\'");
			return;
		default:
			// Remaining control chars become a backslash and three octal digits, e.g. 0x1B (27)
			// gives \033 since 27>>6=0, 27>>3=3 and 27&7=3.
			if(c < 0x20)
			{
				sb.append("\\").append(octalDigit(c >> 6));
				sb.append(octalDigit(c >> 3));
				sb.append(octalDigit(c));
			}
			else
			{
				sb.append(c);
			}
		}
	}

	private static char octalDigit(int x)
	{
		return (char)('0' + (x & 7));
	}

	public static String unescape(String s) throws OperationException
	{
		if(s == null || s.length() == 0)
		{
			return s;
		}
		int index = s.indexOf('\\');
		if(index == -1)
		{
			return s;
		}
		int length = s.length();

		StringBuilder sb = new StringBuilder(length);
		sb.append(s.substring(0, index));

		while(true)
		{
			// index points at a backslash; unescapeSequence decodes from the char after it and
			// returns the index just past the escape.
			index = unescapeSequence(sb, s, index + 1);
			if(index == length)
			{
				return sb.toString();
			}
			int nextSlash = s.indexOf('\\', index);
			if(nextSlash == -1)
			{
				return sb.append(s.substring(index)).toString();
			}

			if(nextSlash > index)
			{
				sb.append(s.substring(index, nextSlash));
			}
			index = nextSlash;
		}
	}

	private static int unescapeSequence(StringBuilder sb, String s, int index) throws OperationException
	{
		int length = s.length();
		if(index == length)
		{
			throw new OperationException("Backslash at end of string.");
		}
		char c = s.charAt(index++);

		switch(c)
		{
		case 'b':
			sb.append('\b');
			break;
		case 'f':
			sb.append('\f');
			break;
		case 'n':
			sb.append('\n');
			break;
		case 'r':
			sb.append('\r');
			break;
		case 't':
			sb.append('\t');
			break;
		case '\\':
			sb.append('\\');
			break;
		case '"':
			sb.append('\"');
			break;
		case '\'':
			sb.append('\'');
			break;
		case '0':
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
			int octal = c - '0';
			// A leading digit 0-3 allows up to three octal digits, keeping the value within 0377,
			// while 4-7 allows two, e.g. \477 decodes to \47 followed by a literal '7'.
			int digits = (c <= '3') ? 3 : 2;
			for(int i = 1; i < digits; i++)
			{
				if(index == length)
				{
					break;
				}
				c = s.charAt(index++);
				if('0' <= c && c <= '7')
				{
					octal = octal * 8 + (c - '0');
				}
				else
				{
					// Step back so the non-octal char is copied as ordinary text by the caller.
					index--;
					break;
				}
			}
			sb.append((char)octal);
			break;
		default:
			throw new OperationException("Invalid escape sequence \\" + c);
		}
		return index;
	}

	public static byte[] parseByteArray(String value) throws OperationException
	{
		if(value == null)
		{
			return null;
		}
		int length = value.length();
		if(length < 2 || value.charAt(0) != '$' || value.charAt(length - 1) != '$')
		{
			throw new OperationException("Not a quoted byte array: " + value);
		}
		// Two hex digits per byte gives the largest possible size; skipped whitespace leaves it
		// shorter, and it is trimmed below.
		byte[] result = new byte[(length - 2) / 2];

		int index = 0;
		for(int i = 1; i < length - 1; i++)
		{
			char c = value.charAt(i);
			if(c == ' ' || c == '\r' || c == '\n' || c == '\t')
			{
				continue;
			}
			int high = hexDigitValue(c);
			// The low digit must follow the high one directly, so whitespace between them or an
			// odd digit count fails in hexDigitValue.
			c = value.charAt(++i);
			result[index++] = (byte)((high << 4) | hexDigitValue(c));
		}
		if(result.length != index)
		{
			result = Arrays.copyOf(result, index);
		}

		return result;
	}

	private static int hexDigitValue(char c) throws OperationException
	{
		if('0' <= c && c <= '9')
		{
			return c - '0';
		}
		else
		{
			if('a' <= c && c <= 'f')
			{
				return c - 'a' + 10;
			}
			else
			{
				if('A' <= c && c <= 'F')
				{
					return c - 'A' + 10;
				}
				else
				{
					throw new OperationException("Invalid hex char: " + c);
				}
			}
		}
	}

}
