/*
 * Saves text or bytes to a file and returns that file. External storage is tried first, but only
 * when write permission is granted; the file then goes in a folder named after the app's label. If
 * external storage is unmounted or that folder cannot be created, the file goes to the app's
 * private internal files directory instead. saveText encodes to UTF-8 in memory and hands the
 * bytes to saveBytes, which cleans the file name before either path uses it.
 */
package com.dalrovia.util;

import android.content.Context;
import android.os.Environment;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.util.FileUtils;
import com.dalrovia.io.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** App internal/external storage manager. */
public class AppStorageUtil
{
	private static final Logger log = LoggerFactory.getLogger("AppStorageUtil");

	public static File saveText(String fileName, String text) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		Writer writer = new OutputStreamWriter(os, Charset.forName("UTF-8"));
		writer.write(text);
		// Closing flushes the writer's buffered characters into os; calling toByteArray before
		// this could return incomplete bytes.
		writer.close();
		return saveBytes(fileName, os.toByteArray());
	}

	public static File saveBytes(String fileName, byte[] bytes) throws IOException
	{
		// Characters that FileUtils.replaceIllegalChars rejects become '.', so both storage paths
		// get the same name.
		fileName = FileUtils.replaceIllegalChars(fileName, '.');

		File file = null;

		if (PermissionHandler.hasPermission(Permission.WRITE_EXTERNAL_STORAGE))
		{
			file = saveToExternalStorage(fileName, bytes);
			// A null result (unmounted storage or failed mkdirs) falls through to internal
			// storage, but an IOException thrown while writing externally propagates with no
			// fallback.
			if (file != null)
				return file;
		}

		return saveToInternalStorage(fileName, bytes);
	}

	private static File saveToExternalStorage(String fileName, byte[] bytes) throws IOException
	{
		File file = null;
		String state = Environment.getExternalStorageState();
		if (!Environment.MEDIA_MOUNTED.equals(state))
		{
			log.warn("External storage not mounted.");
		}
		else
		{
			File externalRoot = Environment.getExternalStorageDirectory();
			Context context = AppContext.getContext();
			String appLabel = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
			// The folder under the external root takes the app label as its name, for example
			// "<label>/<fileName>".
			File storageDir = new File(externalRoot, appLabel);
			if (!storageDir.isDirectory())
			{
				if (!storageDir.mkdirs())
				{
					log.warn("Error creating output directory {}.", storageDir);
					return null;
				}
			}
			FileOutputStream outputStream = new FileOutputStream(new File(storageDir, fileName));
			StreamUtils.copy(new ByteArrayInputStream(bytes), outputStream);
			file = new File(storageDir, fileName);
		}

		return file;
	}

	private static File saveToInternalStorage(String fileName, byte[] bytes) throws IOException
	{
		Context context = AppContext.getContext();
		// MODE_PRIVATE replaces any existing file of that name; the returned File is rebuilt from
		// getFilesDir because openFileOutput writes there.
		FileOutputStream outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		StreamUtils.copy(new ByteArrayInputStream(bytes), outputStream);
		return new File(context.getFilesDir(), fileName);
	}
}
