/*
 * Stores pushed bytes in a file supplied by the subclass and hands the file over only when exactly
 * the announced number of bytes arrived. append writes and counts the bytes. finish closes the
 * stream and checks the count before calling onFileReceived. dispose closes the stream again and
 * deletes the file unless deleteOnDispose was false.
 */
package com.dalrovia.command.server;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class FilePushDataReceiver implements DataReceiver {

  private static final Logger log = LoggerFactory.getLogger( "FilePushDataReceiver" );

  private final int expectedSize;
  private final File file;
  private final OutputStream output;
  private final boolean deleteOnDispose;

  private int written = 0;

  public FilePushDataReceiver( int expectedSize ) throws FileNotFoundException {
    this( expectedSize, true );
  }

  public FilePushDataReceiver( int expectedSize, boolean deleteOnDispose ) throws FileNotFoundException {
    this.expectedSize = expectedSize;
    this.deleteOnDispose = deleteOnDispose;
    // createFile runs inside this constructor, before any subclass field initializers, so it can
    // rely only on its argument and on state set up earlier.
    file = createFile( expectedSize );
    output = new FileOutputStream( file );
  }

  @Override
  public final boolean append( byte[] data, int length ) throws IOException {
    log.trace( "append {}", Integer.valueOf( length ) );
    output.write( data, 0, length );
    output.flush();
    written += length;
    // Bytes are written even past the limit; for example, with 100 expected, appends of 60 and 50
    // reach 110 and the second returns false.
    return written <= expectedSize;
  }

  @Override
  public final boolean finish() {
    boolean result = false;
    log.trace( "importData: {}", Integer.valueOf( written ) );
    try {
      output.close();
    } catch( IOException exception ) {
      log.warn( "Error closing output stream", exception );
      discard();
      return false;
    }
    // Any mismatch, short or long, calls discard and makes finish return false.
    if( written != expectedSize ) {
      log.warn( "Unexpected file size; expected: {}, actual: {}", Integer.valueOf( expectedSize ), Integer.valueOf( written ) );
      discard();
    } else {
      result = onFileReceived( file );
    }
    return result;
  }

  protected void discard() {
    // do nothing
  }

  @Override
  public void dispose() {
    log.trace( "dispose" );
    try {
      output.close();
    } catch( IOException exception ) {
      // ignore
    }
    if( deleteOnDispose ) {
      file.delete();
    }
  }

  protected abstract File createFile( int expectedSize );

  protected abstract boolean onFileReceived( File file );

}
