/*
 * Converts between dp and pixels by multiplying or dividing by the display density, which
 * getDensity reads lazily from app resources and caches.
 */
package com.dalrovia.util;

import com.dalrovia.app.AppContext;

public class DensityUtils
{
	private static float cachedDensity = 0f;

	public static int dpToPixelsRounded(float dp)
	{
		return Math.round(dpToPixels(dp));
	}

	public static float dpToPixels(float dp)
	{
		float density = getDensity();
		return dp * density;
	}

	public static float pixelsToDp(float pixels)
	{
		return pixels / getDensity();
	}

	private static float getDensity()
	{
		// Zero marks the cache as unset, so a density of zero would be read again on every call.
		if(cachedDensity == 0f)
		{
			cachedDensity = AppContext.getResources().getDisplayMetrics().density;
		}
		return cachedDensity;
	}

}
