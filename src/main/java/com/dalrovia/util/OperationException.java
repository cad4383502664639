/*
 * Checked exception that carries only a message string.
 */
package com.dalrovia.util;

public class OperationException extends Exception
{
	public OperationException(String message)
	{
		super(message);
	}
}
