package com.dalrovia.connection;

import com.dalrovia.knx.ErrorCode;

import java.io.IOException;

/**
 * An IOException carrying a KNX error code.
 */
public class ConnectionException extends IOException
{
	/**
	 * This may be null and is stored as given. toString appends it after the message.
	 */
	private final ErrorCode error;

	public ConnectionException(final String message, final ErrorCode errorCode)
	{
		super(message);
		error = errorCode;
	}

	/**
	 * The KNX error code.
	 *
	 * @return the error code
	 */
	public ErrorCode getError()
	{
		return error;
	}

	@Override
	public String toString()
	{
		return super.toString() + " (" + error + ")";
	}
}
