/*
 * Sends every level method through log, either directly or via formatAndLog once the {}
 * placeholders are filled, and log writes the line to android.util.Log (or System.err once the
 * native side turns out to be missing) and then appends it to the file if fileLogging is on. The
 * file state is static and shared by all loggers: initializeContext must run first, since until
 * then there is no context, no file is written and the preference reads as off. Reads, appends,
 * rotation and deletion all hold fileLock, so a reader never sees a half-rotated pair of files.
 */
package org.slf4j.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MarkerIgnoringBase;
import org.slf4j.helpers.MessageFormatter;

/**
 * The app's slf4j logger: every line goes to android.util.Log and, while logging is enabled in
 * the settings, also to a log file in the app's files directory, from which the log screen reads
 * the last lines back. Reached through {@link StaticLoggerBinder}.
 */
public class AndroidLogger extends MarkerIgnoringBase {

	private static final long serialVersionUID = 1L;

	/** Preference (default shared preferences) holding whether lines are written to the file. */
	private static final String LOGGING_PREFERENCE = "loggingEnabled";
	private static final String LOG_DIR = "logs";
	private static final String LOG_FILE = "app.log";
	/** The previous file, kept when the current one reaches MAX_FILE_SIZE. */
	private static final String OLD_LOG_FILE = "app.1.log";
	/**
	 * 512 * 1024 = 524288 bytes; the size is checked before each append, so the file can pass this
	 * by one entry before it is rotated.
	 */
	private static final long MAX_FILE_SIZE = 512 * 1024;
	/** Android log tags are limited to 23 characters. */
	private static final int MAX_TAG_LENGTH = 23;

	private static final Object fileLock = new Object();
	private static Context context;
	/**
	 * Volatile so that a change made by setLoggingPreference on one thread reaches loggers on
	 * other threads without locking.
	 */
	private static volatile boolean fileLogging;
	/** Off on a plain JVM (the stand-ins' start), where android.util.Log has no native side. */
	private static volatile boolean androidLog = true;

	private final String tag;

	/**
	 * The tag is the part after the last dot, cut to MAX_TAG_LENGTH: "com.dalrovia.util.Cipher2"
	 * gives "Cipher2", while a name with no dot, or one ending in a dot, is kept whole.
	 */
	AndroidLogger(String name) {
		this.name = name;
		String shortName = name;
		int dot = name.lastIndexOf('.');
		if (dot >= 0 && dot < name.length() - 1) {
			shortName = name.substring(dot + 1);
		}
		this.tag = shortName.length() > MAX_TAG_LENGTH ? shortName.substring(0, MAX_TAG_LENGTH) : shortName;
	}

	/**
	 * Hands the logger the application context, so that it can read the logging preference and
	 * find the log file.
	 */
	public static void initializeContext(Context appContext) {
		// Keeping the application context rather than an activity means this static field holds no
		// screen alive; the given context is used only when it returns none.
		context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
		fileLogging = getPreferences().getBoolean(LOGGING_PREFERENCE, false);
	}

	/**
	 * Reads the stored value, not the cached flag, so this reports false before initializeContext
	 * even after setLoggingPreference(true).
	 */
	public static boolean getLoggingPreference() {
		if (context == null) {
			return false;
		}
		return getPreferences().getBoolean(LOGGING_PREFERENCE, false);
	}

	/**
	 * Without a context the choice is not persisted, but only the in-memory flag changes, and
	 * getLogDir then returns null, so no file is written either.
	 */
	public static void setLoggingPreference(boolean enabled) {
		if (context != null) {
			getPreferences().edit().putBoolean(LOGGING_PREFERENCE, enabled).apply();
		}
		fileLogging = enabled;
	}

	/**
	 * The last lines of the log files, oldest first; at most maxEntries. An empty list when nothing
	 * was logged yet.
	 */
	public static List<String> getLastLogEntries(int maxEntries) throws IOException {
		LinkedList<String> lines = new LinkedList<String>();
		synchronized (fileLock) {
			File dir = getLogDir();
			if (dir != null) {
				// The old file is read first so the lines come out oldest first, and trimming runs
				// across both files: with maxEntries 3, old lines a, b and current lines c, d give
				// b, c, d. Each line of a stack trace counts as one entry, and a maxEntries of
				// zero or below yields an empty list.
				readLines(new File(dir, OLD_LOG_FILE), lines, maxEntries);
				readLines(new File(dir, LOG_FILE), lines, maxEntries);
			}
		}
		return new ArrayList<String>(lines);
	}

	public static void deleteLogFiles() {
		synchronized (fileLock) {
			File dir = getLogDir();
			if (dir != null) {
				new File(dir, LOG_FILE).delete();
				new File(dir, OLD_LOG_FILE).delete();
			}
		}
	}

	private static SharedPreferences getPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	private static File getLogDir() {
		if (context == null) {
			return null;
		}
		return new File(context.getFilesDir(), LOG_DIR);
	}

	private static void readLines(File file, LinkedList<String> lines, int maxEntries) throws IOException {
		if (!file.isFile()) {
			return;
		}
		BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				lines.add(line);
				if (lines.size() > maxEntries) {
					lines.removeFirst();
				}
			}
		} finally {
			reader.close();
		}
	}

	private static void writeToFile(String level, String tag, String message, Throwable t) {
		synchronized (fileLock) {
			File dir = getLogDir();
			if (dir == null || (!dir.isDirectory() && !dir.mkdirs())) {
				return;
			}
			File file = new File(dir, LOG_FILE);
			// Rotation keeps at most two files: the previous old file is deleted first so that
			// renameTo has a free target, and the append below then starts a fresh current file.
			if (file.length() > MAX_FILE_SIZE) {
				File old = new File(dir, OLD_LOG_FILE);
				old.delete();
				file.renameTo(old);
			}
			// Locale.US keeps the digits of the timestamp ASCII whatever the device's locale.
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
			try {
				// Opened in append mode for one line and closed at once, so no handle stays open
				// for a later rotation or delete.
				Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
				try {
					out.write(time + " " + level + "/" + tag + ": " + message + "\n");
					if (t != null) {
						StringWriter trace = new StringWriter();
						t.printStackTrace(new PrintWriter(trace));
						out.write(trace.toString());
					}
				} finally {
					out.close();
				}
			} catch (IOException e) {
				// A failed write is only reported to android.util.Log; the caller's logging call
				// does not fail because of the file.
				Log.w("AndroidLogger", "Could not write log file", e);
			}
		}
	}

	private void log(int priority, String message, Throwable t) {
		String line = t == null ? message : message + '\n' + Log.getStackTraceString(t);
		if (androidLog) {
			try {
				Log.println(priority, tag, line);
			} catch (UnsatisfiedLinkError e) {
				androidLog = false;
			}
		}
		if (!androidLog) {
			System.err.println(levelName(priority) + "/" + tag + ": " + line);
		}
		if (fileLogging) {
			writeToFile(levelName(priority), tag, message, t);
		}
	}

	private void formatAndLog(int priority, String format, Object... arguments) {
		// arrayFormat fills the placeholders in order and, when the last argument is a Throwable
		// that no placeholder used, returns it separately: debug("x {}", 5, e) logs "x 5" with e's
		// stack trace.
		FormattingTuple tuple = MessageFormatter.arrayFormat(format, arguments);
		log(priority, tuple.getMessage(), tuple.getThrowable());
	}

	/**
	 * Any priority other than the four listed, Log.ERROR and Log.ASSERT included, is written as
	 * "E".
	 */
	private static String levelName(int priority) {
		switch (priority) {
			case Log.VERBOSE:
				return "V";
			case Log.DEBUG:
				return "D";
			case Log.INFO:
				return "I";
			case Log.WARN:
				return "W";
			default:
				return "E";
		}
	}

	@Override
	public boolean isTraceEnabled() {
		// All levels report enabled, so callers' guard checks never skip a message; only the file
		// side is switched, by fileLogging.
		return true;
	}

	@Override
	public void trace(String msg) {
		log(Log.VERBOSE, msg, null);
	}

	@Override
	public void trace(String format, Object arg) {
		formatAndLog(Log.VERBOSE, format, arg);
	}

	@Override
	public void trace(String format, Object arg1, Object arg2) {
		formatAndLog(Log.VERBOSE, format, arg1, arg2);
	}

	@Override
	public void trace(String format, Object... arguments) {
		formatAndLog(Log.VERBOSE, format, arguments);
	}

	@Override
	public void trace(String msg, Throwable t) {
		log(Log.VERBOSE, msg, t);
	}

	@Override
	public boolean isDebugEnabled() {
		return true;
	}

	@Override
	public void debug(String msg) {
		log(Log.DEBUG, msg, null);
	}

	@Override
	public void debug(String format, Object arg) {
		formatAndLog(Log.DEBUG, format, arg);
	}

	@Override
	public void debug(String format, Object arg1, Object arg2) {
		formatAndLog(Log.DEBUG, format, arg1, arg2);
	}

	@Override
	public void debug(String format, Object... arguments) {
		formatAndLog(Log.DEBUG, format, arguments);
	}

	@Override
	public void debug(String msg, Throwable t) {
		log(Log.DEBUG, msg, t);
	}

	@Override
	public boolean isInfoEnabled() {
		return true;
	}

	@Override
	public void info(String msg) {
		log(Log.INFO, msg, null);
	}

	@Override
	public void info(String format, Object arg) {
		formatAndLog(Log.INFO, format, arg);
	}

	@Override
	public void info(String format, Object arg1, Object arg2) {
		formatAndLog(Log.INFO, format, arg1, arg2);
	}

	@Override
	public void info(String format, Object... arguments) {
		formatAndLog(Log.INFO, format, arguments);
	}

	@Override
	public void info(String msg, Throwable t) {
		log(Log.INFO, msg, t);
	}

	@Override
	public boolean isWarnEnabled() {
		return true;
	}

	@Override
	public void warn(String msg) {
		log(Log.WARN, msg, null);
	}

	@Override
	public void warn(String format, Object arg) {
		formatAndLog(Log.WARN, format, arg);
	}

	@Override
	public void warn(String format, Object arg1, Object arg2) {
		formatAndLog(Log.WARN, format, arg1, arg2);
	}

	@Override
	public void warn(String format, Object... arguments) {
		formatAndLog(Log.WARN, format, arguments);
	}

	@Override
	public void warn(String msg, Throwable t) {
		log(Log.WARN, msg, t);
	}

	@Override
	public boolean isErrorEnabled() {
		return true;
	}

	@Override
	public void error(String msg) {
		log(Log.ERROR, msg, null);
	}

	@Override
	public void error(String format, Object arg) {
		formatAndLog(Log.ERROR, format, arg);
	}

	@Override
	public void error(String format, Object arg1, Object arg2) {
		formatAndLog(Log.ERROR, format, arg1, arg2);
	}

	@Override
	public void error(String format, Object... arguments) {
		formatAndLog(Log.ERROR, format, arguments);
	}

	@Override
	public void error(String msg, Throwable t) {
		log(Log.ERROR, msg, t);
	}
}
