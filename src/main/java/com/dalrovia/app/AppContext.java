/*
 * Holds one process-wide Context set by register and hands out its resources, configuration,
 * assets, system services, default preferences and package version. register must run before the
 * other accessors, since most of them throw IllegalStateException while no context is stored.
 * register also passes the same context to the logging backend. getSmallestScreenWidthDp and
 * isChromium have no registration check.
 */
package com.dalrovia.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;

import java.lang.reflect.Field;

import org.slf4j.impl.AndroidLogger;

public class AppContext {

  /**
   * Static and unsynchronized; only register writes it, and a later register call replaces the
   * context for every caller.
   */
  private static Context context;


  /**
   * Keeps a static reference to the given context for the life of the process.
   */
  public static void register( Context context ) {
    AppContext.context = context;
    AndroidLogger.initializeContext( context );
  }

  public static Context getContext() {
    if( context == null ) {
      throw new IllegalStateException( "application has not been registered yet" );
    }
    return context;
  }

  public static Resources getResources() {
    if( context == null ) {
      throw new IllegalStateException( "application has not been registered yet" );
    }
    return context.getResources();
  }

  public static Configuration getConfiguration() {
    if( context == null ) {
      throw new IllegalStateException( "application has not been registered yet" );
    }
    return context.getResources().getConfiguration();
  }

  public static AssetManager getAssets() {
    if( context == null ) {
      throw new IllegalStateException( "application has not been registered yet" );
    }
    return context.getAssets();
  }

  /**
   * The cast to the caller's T is unchecked, so a wrong type fails with ClassCastException at the
   * call site, not here.
   */
  @SuppressWarnings( "unchecked" )
  public static <T> T getSystemService( String name ) {
    if( context == null ) {
      throw new IllegalStateException( "application has not been registered yet" );
    }
    return (T) context.getSystemService( name );
  }

  public static SharedPreferences getDefaultSharedPreferences() {
    if( context == null ) {
      throw new IllegalStateException( "application has not been registered yet" );
    }
    return PreferenceManager.getDefaultSharedPreferences( context );
  }

  /**
   * Needs register to have run first; unlike the accessors above there is no guard here.
   */
  public static int getSmallestScreenWidthDp() {
    Resources resources = context.getResources();
    int result;
    try {
      // Read via reflection; falls back to the display metrics if the field is not available.
      Field field = Configuration.class.getDeclaredField( "smallestScreenWidthDp" );
      Configuration configuration = resources.getConfiguration();
      result = (Integer) field.get( configuration );
    } catch( Exception e ) {
      // Fallback takes the shorter pixel side divided by density, rounded; for example 720x1280
      // pixels at density 2.0 gives 360.
      DisplayMetrics metrics = resources.getDisplayMetrics();
      int widthPixels = Math.min( metrics.widthPixels, metrics.heightPixels );
      result = Math.round( widthPixels / metrics.density );
    }
    return result;
  }

  public static String getVersionName() {
    return getPackageInfo().versionName;
  }

  public static boolean isChromium() {
    // Exact, case-sensitive match on the manufacturer string.
    return "chromium".equals( Build.MANUFACTURER );
  }

  private static PackageInfo getPackageInfo() {
    try {
      Context context = getContext();
      PackageManager packageManager = context.getPackageManager();
      // Flags 0 requests no optional details. A NameNotFoundException for the app's own package is
      // rethrown unchecked as IllegalStateException.
      return packageManager.getPackageInfo( context.getPackageName(), 0 );
    } catch( PackageManager.NameNotFoundException e ) {
      throw new IllegalStateException( e );
    }
  }

}
