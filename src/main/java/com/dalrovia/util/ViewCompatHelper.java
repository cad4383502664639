/*
 * Looks up View methods by reflection once, at class load, and calls them through invokeSafely.
 * When the running platform lacks a method, its field stays null and the wrapper does nothing.
 * Getters then fall back to defaults, such as 0 for translation.
 */
package com.dalrovia.util;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Build;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/** Contains methods from {@link android.view.View} and {@link android.os.Build} which are not present on some
 * devices or platform versions.
 * When calling these methods, checking whether target platform is compatible is handled by this class. */
public class ViewCompatHelper
{
	/**
	 * Each field is null when the running View class has no public method with that name and
	 * signature.
	 */
	private static final Method translationXGetter = findMethod(View.class, "getTranslationX");
	private static final Method translationXSetter = findMethod(View.class, "setTranslationX", float.class);
	private static final Method alphaSetter = findMethod(View.class, "setAlpha", float.class);
	private static final Method layerTypeSetter = findMethod(View.class, "setLayerType", int.class, Paint.class);
	private static final Method systemUiVisibilitySetter = findMethod(View.class, "setSystemUiVisibility", int.class);

	private static Method findMethod(Class<View> cls, String methodName, Class<?>... parameterTypes)
	{
		Method method = null;
		try
		{
			method = cls.getMethod(methodName, parameterTypes);
		}
		catch (NoSuchMethodException ignore) {}
		return method;
	}

	public static float getTranslationX(View view)
	{
		Object result = invokeSafely(translationXGetter, view);
		// Returns 0 when the getter is absent or the call fails; otherwise the Float result is
		// unboxed.
		return result == null ? 0 : ((Float) result).floatValue();
	}

	public static void setTranslationX(View view, float translationX)
	{
		invokeSafely(translationXSetter, view, translationX);
	}

	public static boolean isBelowJellyBean()
	{
		return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN;
	}

	public static void setLayerTypeSoftware(View view)
	{
		// The varargs array holds the boxed layer constant and a null Paint, matching
		// setLayerType(int, Paint).
		invokeSafely(layerTypeSetter, view, View.LAYER_TYPE_SOFTWARE, null);
	}

	public static void setLayerTypeHardware(View view)
	{
		invokeSafely(layerTypeSetter, view, View.LAYER_TYPE_HARDWARE, null);
	}

	public static void setLowProfileMode(Activity activity)
	{
		View decorView = activity.getWindow().getDecorView();
		// Only the low-profile flag is passed, so setSystemUiVisibility replaces any flags
		// previously set on the decor view with this one.
		int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE;
		invokeSafely(systemUiVisibilitySetter, decorView, uiOptions);
	}

	private static Object invokeSafely(Method method, Object object, Object... parameters)
	{
		if (method != null)
		{
			try
			{
				// Access and invocation failures are swallowed, so null comes back both for
				// missing methods and for calls that threw.
				return method.invoke(object, parameters);
			}
			catch (IllegalAccessException e)
			{
			}
			catch (InvocationTargetException e)
			{
			}
		}
		return null;
	}
}
