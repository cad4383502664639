/*
 * Three-digit numeric reply codes for the command protocol; fromCode maps a number back to its
 * constant.
 */
package com.dalrovia.command;

public enum ReplyCode {

  OK( 200 ),
  WELCOME( 220 ),
  GOODBYE( 221 ),
  COMPLETION( 250 ),
  GO_AHEAD( 354 ),
  ACTION_ABORTED( 451 ),
  INSUFFICIENT_STORAGE( 452 ),
  ERROR_COMMAND_SYNTAX( 500 ),
  ERROR_PARAMETER_SYNTAX( 501 ),
  ERROR_REJECTED( 550 ),
  ERROR_ALREADY_IMPORTED( 551 ),
  ERROR_NOT_FOUND( 552 ),
  ERROR_NOT_ALLOWED( 553 ),
  ERROR_INTERNAL_ERROR( 554 ),
  ERROR_LICENSE( 555 ),
  ERROR_PROFILE_OUTDATED( 556 ),
  ERROR_IMPORT_FAILED( 557 );
  
  private final int code;
  
  private ReplyCode( int code ) {
    this.code = code;
  }

  public int getCode() {
    return code;
  }
  
  /**
   * Scans every constant in turn. A number that matches none, such as 300, returns null instead of
   * throwing.
   */
  public static ReplyCode fromCode( int code ) {
    for( ReplyCode replyCode : values() ) {
      if( replyCode.getCode() == code ) {
        return replyCode;
      }
    }
    return null;
   }

}
