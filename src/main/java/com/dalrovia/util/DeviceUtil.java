/*
 * Classifies the device display into a DeviceClass from its smallest width in dp and, for handsets
 * and large tablets, its aspect ratio. The first call to getDisplaySize computes the class, logs
 * it and caches it statically. It also builds a device name from manufacturer and model.
 */
package com.dalrovia.util;

import android.os.Build;
import android.util.DisplayMetrics;

import com.dalrovia.app.AppContext;
import com.dalrovia.droidcontrol.config.DeviceClass;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Android device properties. */
public class DeviceUtil
{
	private static final Logger log = LoggerFactory.getLogger("DeviceUtil");
	/**
	 * Null until the first getDisplaySize call and never reset here, so later calls return the
	 * first result.
	 */
	private static DeviceClass cachedDisplaySize;


	/** Get device display size class, computed once and cached. */
	@SuppressWarnings("SuspiciousNameCombination")
	public static DeviceClass getDisplaySize()
	{
		if (cachedDisplaySize == null)
		{
			cachedDisplaySize = computeDisplaySize();
			log.info("Device display size: {}", cachedDisplaySize);
		}
		return cachedDisplaySize;
	}

	private static DeviceClass computeDisplaySize()
	{
		DeviceClass screenSize;
		int shortSideDp = AppContext.getSmallestScreenWidthDp();
		// Example: 360dp with 1080x1920 pixels (ratio 1.78) gives HANDSET_16_9. At 600dp the
		// result is TABLET_7IN_16_9 with no ratio check. At 800dp with 1600x2560 pixels (ratio
		// 1.6) the result is TABLET_10IN_16_9.
		if (shortSideDp < 533)
		{
			screenSize = isWideScreen() ? DeviceClass.HANDSET_16_9 : DeviceClass.HANDSET_3_2;
		}
		else if (shortSideDp < 720)
		{
			screenSize = DeviceClass.TABLET_7IN_16_9;
		}
		else
		{
			screenSize = isWideScreen() ? DeviceClass.TABLET_10IN_16_9 : DeviceClass.TABLET_10IN_4_3;
		}
		return screenSize;
	}

	/** Check if display aspect ratio is >= 1.5. Used for computing display size. */
	private static boolean isWideScreen()
	{
		DisplayMetrics metrics = AppContext.getResources().getDisplayMetrics();
		int displayLongSidePixels = Math.max(metrics.widthPixels, metrics.heightPixels);
		int displayShortSidePixels = Math.min(metrics.widthPixels, metrics.heightPixels);
		// Long over short side makes the ratio independent of orientation; the float cast avoids
		// integer division, so 1920/1080 gives 1.78 instead of 1.
		float aspectRatio = displayLongSidePixels / (float) displayShortSidePixels;
		log.trace("Display long side: {}px, short side: {}px, aspect ratio: {}",
				displayLongSidePixels,
				displayShortSidePixels,
				aspectRatio);
		return aspectRatio >= 1.5F;
	}

	/** Get device name made of manufacturer and model. */
	public static String getDeviceName()
	{
		return android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL;
	}
}
