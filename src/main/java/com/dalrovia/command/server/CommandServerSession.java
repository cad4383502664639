/*
 * Runs one line-based command conversation over a client socket. It greets the client with a 220
 * line naming its address, then reads commands until a 20-second read timeout, end of stream, or
 * "quit". run closes the socket however serve ends. Each non-empty trimmed line goes to the
 * subclass's handleCommand together with a CommandSession, through which the handler reads
 * argument lines or raw bytes and replies on the same socket. A false return produces a 500
 * "Unimplemented" reply.
 */
package com.dalrovia.command.server;

import com.dalrovia.command.ReplyCode;
import com.dalrovia.io.StreamUtils;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class CommandServerSession {

  private static final Logger log = LoggerFactory.getLogger( "CommandServerSession" );

  private static final Charset utf8Charset = Charset.forName( "UTF-8" );

  @SuppressWarnings( "UnusedDeclaration" )
  private static final String[] emptyStrings = new String[0];


  private final SocketSession session;

  public CommandServerSession( Socket socket ) throws IOException {
    session = new SocketSession( socket );
  }

  /**
   * The finally block closes the socket even when serve throws, for example on a timeout while
   * handleCommand is reading.
   */
  public void run() throws IOException {
    try {
      serve();
    } finally {
      session.close();
    }
  }

  private void serve() throws IOException {
    String remoteAddress = session.socket.getInetAddress().getHostAddress();
    session.sendReply( ReplyCode.WELCOME, "Welcome " + remoteAddress + "!" );
    while( true ) {
      String line;
      try {
        line = readLine();
      } catch( SocketTimeoutException exception ) {
        log.debug( "Client timed out." );
        return;
      } catch( EOFException exception ) {
        log.debug( "Client hung up unexpectedly." );
        return;
      }
      if( !line.isEmpty() ) {
        log.debug( "Received command: '{}'", line );
        // The match is case-sensitive and happens after trimming.
        if( line.equals( "quit" ) ) {
          session.sendReply( ReplyCode.GOODBYE, "Adios!" );
          return;
        }
        if( !handleCommand( line, session ) ) {
          session.sendReply( ReplyCode.ERROR_COMMAND_SYNTAX, "Unimplemented: " + line );
        }
      }
    }
  }

  private String readLine() throws IOException {
    String line = session.readLine();
    return line.trim();
  }

  protected abstract boolean handleCommand( String commandLine, CommandSession session ) throws IOException;

  private static final class SocketSession implements CommandSession {

    final Socket socket;
    private final InputStream input;
    private final OutputStream output;

    public SocketSession( Socket socket ) throws IOException {
      this.socket = socket;
      // The 20000 ms limit applies to every blocking read on this socket, including readBytes
      // during data transfers.
      socket.setSoTimeout( 20000 );
      this.input = socket.getInputStream();
      this.output = socket.getOutputStream();
    }

    public synchronized String readLine() throws IOException {
      String line = StreamUtils.readLine( input, 8192 );
      log.trace( "Received: {}", line );
      return line;
    }

    @Override
    public int readIntArgument( String name, int defaultValue ) throws IOException {
      // Consumes the next line whether or not it matches. The line is lowercased with Locale.US
      // and trimmed, then name must be its prefix; for example, with name "total", "TOTAL 512"
      // gives 512, while "size 512" or "total abc" give defaultValue. name therefore has to be
      // lowercase.
      String line = readLine().toLowerCase( Locale.US ).trim();
      int result = defaultValue;
      if( line.startsWith( name ) ) {
        String arg = line.substring( name.length() );
        result = parseIntOrDefault( arg, defaultValue );
      }
      return result;
    }

    private int parseIntOrDefault( String arg, int defaultValue ) {
      int result;
      try {
        result = Integer.parseInt( arg.trim() );
      } catch( NumberFormatException exception ) {
        result = defaultValue;
      }
      return result;
    }

    @Override
    public int readBytes( byte[] buffer, int offset, int length ) throws IOException {
      return input.read( buffer, offset, length );
    }

    @Override
    public void sendReply( ReplyCode code, String message ) throws IOException {
      // %03d zero-pads the code. Each reply is a single UTF-8 line ending in "\n" and is flushed
      // at once, so the client sees it before the server blocks on its next read.
      String line = String.format( Locale.US, "%03d %s", code.getCode(), message );
      log.trace( "Sending: {}", line );
      output.write( ( line + '\n' ).getBytes( utf8Charset ) );
      output.flush();
    }

    synchronized void close() {
      try {
        log.trace( "Closing client socket..." );
        socket.close();
        log.trace( "Client socket closed" );
      } catch( IOException exception ) {
        // A failure to close is only logged, never rethrown.
        log.warn( "Error closing client socket", exception );
      }
    }

  }

}
