/*
 * Sink for pushed bytes, called as append, then finish, then dispose.
 */
package com.dalrovia.command.server;

import java.io.IOException;

public interface DataReceiver {

  boolean finish();

  boolean append( byte[] data, int length ) throws IOException;

  void dispose();

}
