/*
 * Gives each installation a stable identifier. The first call reads it from default shared
 * preferences; if it is absent, it generates 40 random lowercase hex characters and stores them.
 * Later calls return the cached static value. AppContext must be registered first.
 */
package com.dalrovia.app;

import android.content.SharedPreferences;

import java.util.Random;

import com.dalrovia.random.FixedSecureRandom;

public class InstallationId {

  private static final String KEY_INSTALLATION_ID = "__my_own_private_installation_id__";

  private static String installationId;

  public static String getInstallationId() {
    if( installationId == null ) {
      installationId = loadOrCreateId();
    }
    return installationId;
  }

  private static String loadOrCreateId() {
    SharedPreferences sharedPreferences = AppContext.getDefaultSharedPreferences();
    String id = sharedPreferences.getString( KEY_INSTALLATION_ID, null );
    if( id == null ) {
      id = generateId();
      // apply persists asynchronously, but the in-memory preferences already hold the value for
      // this process.
      sharedPreferences.edit().putString( KEY_INSTALLATION_ID, id ).apply();
    }
    return id;
  }

  private static String generateId() {
    Random random = new FixedSecureRandom();
    StringBuilder builder = new StringBuilder();
    for( int i = 0; i < 40; i++ ) {
      int value = random.nextInt( 16 );
      char c;
      if( value < 10 ) {
        // 48 is '0', so values 0 to 9 become the digits '0' to '9'.
        c = (char) ( value + 48 );
      } else {
        // 97 is 'a', so values 10 to 15 become 'a' to 'f'; for example 12 gives 'c'.
        c = (char) ( value - 10 + 97 );
      }
      builder.append( c );
    }
    return builder.toString();
  }

}
