/*
 * Server side of a chunked upload. handle asks for a "total N" line and checks that N is between 1
 * and maxSize. It then gets a receiver from the subclass, and receiveAll repeatedly asks for
 * "chunk N" lines and that many raw bytes until the total is covered. finish decides between a 200
 * and a 557 reply, and the finally block disposes the receiver on every path once it exists.
 * importCount counts successful imports for the handler's lifetime.
 */
package com.dalrovia.command.server;

import com.dalrovia.command.ReplyCode;

import java.io.EOFException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PushDataCommandHandler {

  private static final Logger log = LoggerFactory.getLogger( "PushDataCommandHandler" );

  /**
   * This buffer is shared by every call, so one handler instance can serve only one transfer at a
   * time.
   */
  private final byte[] buffer = new byte[1024];
  private final int maxSize;

  private int importCount = 0;

  public PushDataCommandHandler( int maxSize ) {
    this.maxSize = maxSize;
  }

  public void handle( CommandSession session, String[] args ) throws IOException {
    session.sendReply( ReplyCode.GO_AHEAD, "OK send total size" );
    int totalBytes = session.readIntArgument( "total", -1 );
    // A missing or unparsable argument defaults to -1 and is rejected the same way as 0.
    if( totalBytes <= 0 || totalBytes > maxSize ) {
      session.sendReply( ReplyCode.ERROR_PARAMETER_SYNTAX, "Invalid total number of bytes" );
    } else {
      DataReceiver receiver = createReceiver( totalBytes );
      if( receiver == null ) {
        session.sendReply( ReplyCode.INSUFFICIENT_STORAGE, "Error opening target receiver" );
      } else {
        try {
          // On false, receiveAll has already sent the failure reply, so nothing more is sent here.
          if( receiveAll( session, totalBytes, receiver ) ) {
            if( receiver.finish() )
            {
              onImported();
              session.sendReply( ReplyCode.OK, "Data imported successfully" );
              importCount++;
            } else {
              session.sendReply( ReplyCode.ERROR_IMPORT_FAILED, "Import failed" );
            }
          }
        } finally {
          receiver.dispose();
        }
      }
    }
  }

  private boolean receiveAll( CommandSession session, int totalBytes, DataReceiver receiver ) throws IOException {
    int remainingBytes = totalBytes;
    while( remainingBytes > 0 ) {
      session.sendReply( ReplyCode.GO_AHEAD, "OK send chunk; remaining: " + remainingBytes );
      // 0 means the client aborted, and -1 also covers a missing or unparsable line. For example,
      // with a total of 3000, chunks of 2000 and then 1000 bring the remaining count to 1000 and
      // then 0, while a 1500 chunk in the second step is rejected.
      int chunkSize = session.readIntArgument( "chunk", -1 );
      if( chunkSize == 0 ) {
        session.sendReply( ReplyCode.ACTION_ABORTED, "Transfer aborted by client" );
        return false;
      }
      if( chunkSize < 0 || chunkSize > remainingBytes ) {
        session.sendReply( ReplyCode.ERROR_PARAMETER_SYNTAX, "Invalid chunk size" );
        return false;
      }
      session.sendReply( ReplyCode.GO_AHEAD, "OK send data" );
      if( !receiveChunk( session, chunkSize, receiver ) ) {
        return false;
      }
      remainingBytes -= chunkSize;
    }
    return true;
  }

  private boolean receiveChunk( CommandSession session, int chunkSize, DataReceiver receiver ) throws IOException {
    boolean writeError = false;
    boolean appendFailed = false;
    int receivedBytes = 0;
    while( receivedBytes < chunkSize ){
      // Each read asks for at most the buffer size and never more than the rest of the chunk, so
      // bytes of the next command line are not consumed. For example, a 2000-byte chunk is read as
      // 1024 and then 976 when each read fills its request.
      int read = session.readBytes( buffer, 0, Math.min( chunkSize - receivedBytes, buffer.length ) );
      if( read < 0 ) {
        // End of stream in the middle of a chunk propagates as EOFException; handle's finally
        // still disposes the receiver.
        throw new EOFException();
      }
      // After a failure the loop keeps reading and dropping the rest of the chunk, so the stream
      // stays aligned with the protocol before the error reply is sent.
      if( !writeError && !appendFailed ) {
        try {
          if( !receiver.append( buffer, read ) ) {
            appendFailed = true;
          }
        } catch( IOException exception ) {
          log.warn( "Error writing to target receiver", exception );
          writeError = true;
        }
      }
      receivedBytes += read;
    }
    if( writeError ) {
      session.sendReply( ReplyCode.INSUFFICIENT_STORAGE, "Error writing to target receiver" );
      return false;
    }
    if( appendFailed ) {
      session.sendReply( ReplyCode.ACTION_ABORTED, "Transfer aborted by server" );
      return false;
    }
    return true;
  }

  protected void onImported() {
    // do nothing
  }

  protected abstract DataReceiver createReceiver( int totalSize );

  public int getImportCount() {
    return importCount;
  }

}
