package com.dalrovia.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * relaxStrictMode can be called freely, since it leaves every StrictMode policy unchanged.
 */
public class StrictModeUtil
{
	/**
	 * Logger for this class.
	 */
	private static final Logger log = LoggerFactory.getLogger("StrictModeUtil");

	/** Does nothing. */
	public static void relaxStrictMode()
	{
	}
}
