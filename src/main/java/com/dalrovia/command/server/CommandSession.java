/*
 * Operations a command handler uses during one conversation: read a named integer argument line,
 * read raw bytes, send a coded reply.
 */
package com.dalrovia.command.server;

import com.dalrovia.command.ReplyCode;

import java.io.IOException;

public interface CommandSession {

  int readIntArgument( String name, int defaultValue ) throws IOException;

  int readBytes( byte[] buffer, int offset, int length ) throws IOException;

  void sendReply( ReplyCode code, String line ) throws IOException;

}
