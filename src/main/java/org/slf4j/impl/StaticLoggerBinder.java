/*
 * Gives slf4j's LoggerFactory one shared factory that creates an AndroidLogger on the first
 * request for a name and returns that same logger afterwards.
 */
package org.slf4j.impl;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.ILoggerFactory;
import org.slf4j.Logger;
import org.slf4j.spi.LoggerFactoryBinder;

/**
 * slf4j 1.7 binding: LoggerFactory finds this class and obtains {@link AndroidLogger}s from it.
 */
public class StaticLoggerBinder implements LoggerFactoryBinder {

	/** The slf4j API version this binding is compiled against. */
	public static String REQUESTED_API_VERSION = "1.6.99";

	private static final StaticLoggerBinder SINGLETON = new StaticLoggerBinder();

	private final ILoggerFactory loggerFactory = new AndroidLoggerFactory();

	private StaticLoggerBinder() {
	}

	public static StaticLoggerBinder getSingleton() {
		return SINGLETON;
	}

	@Override
	public ILoggerFactory getLoggerFactory() {
		return loggerFactory;
	}

	@Override
	public String getLoggerFactoryClassStr() {
		return AndroidLoggerFactory.class.getName();
	}

	/**
	 * One logger per name.
	 */
	static final class AndroidLoggerFactory implements ILoggerFactory {

		/**
		 * Never shrinks: each distinct name keeps its logger for the life of the process.
		 */
		private final ConcurrentMap<String, Logger> loggers = new ConcurrentHashMap<String, Logger>();

		@Override
		public Logger getLogger(String name) {
			Logger logger = loggers.get(name);
			// When two threads miss at once, putIfAbsent admits only the first logger created; the
			// other thread gets that one back and drops its own, so a name always maps to a single
			// instance.
			if (logger == null) {
				Logger created = new AndroidLogger(name);
				logger = loggers.putIfAbsent(name, created);
				if (logger == null) {
					logger = created;
				}
			}
			return logger;
		}
	}
}
