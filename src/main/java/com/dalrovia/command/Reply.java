/*
 * Pairs a ReplyCode with one or more text lines. toString renders them in a multi-line status
 * style, where every line except the last has a hyphen after the code.
 */
package com.dalrovia.command;

import java.util.Collections;
import java.util.List;

public class Reply {

  private final ReplyCode code;

  private final List<String> lines;


  public Reply( ReplyCode code, String line ) {
    this( code, Collections.singletonList( line ) );
  }

  /**
   * An empty list is rejected with IllegalArgumentException; a non-empty list is kept by
   * reference.
   */
  public Reply( ReplyCode code, List<String> lines ) {
    if( lines.isEmpty() ) {
      throw new IllegalArgumentException();
    }
    this.code = code;
    this.lines = lines;
  }

  public ReplyCode getCode() {
    return code;
  }

  public List<String> getLines() {
    return lines;
  }

  @Override
  public String toString() {
    int lineCount = lines.size();
    String result;
    if( lineCount == 1 ) {
      result = code.getCode() + " " + lines.get( 0 );
    } else {
      StringBuilder builder = new StringBuilder();
      int lineNumber = 0;
      for( String line : lines ) {
        // The pre-increment makes lineNumber 1-based, so lastLine is true only for the final
        // element. For example, code 250 with lines "a" and "b" renders "250-a\n250 b" with no
        // trailing newline.
        boolean lastLine = ++lineNumber == lineCount;
        builder.append( code.getCode() );
        builder.append( lastLine ? ' ' : '-' );
        builder.append( line );
        if( !lastLine ) {
          builder.append( '\n' );
        }
      }
      result = builder.toString();
    }
    return result;
  }

}
