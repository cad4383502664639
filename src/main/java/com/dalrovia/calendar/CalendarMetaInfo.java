/*
 * Value object holding a calendar's id, display name and set of event names. It converts to and
 * from the org.b types under the keys "id", "displayName" and "events". Identity is the id alone,
 * because equals and hashCode ignore the name and the events. Checked c exceptions raised during
 * conversion are rethrown as IllegalStateException.
 */
package com.dalrovia.calendar;

import java.util.HashSet;
import java.util.Set;

import org.b.b;
import org.b.c;
import org.b.d;

public final class CalendarMetaInfo {

  private final String calendarId;

  private final String displayName;

  private final Set<String> eventNames;


  /**
   * The set is stored as given, not copied, and getEventNames returns that same instance, so
   * changes made through either side show in this object.
   */
  CalendarMetaInfo( String calendarId, String displayName, Set<String> eventNames ) {
    this.calendarId = calendarId;
    this.displayName = displayName;
    this.eventNames = eventNames;
  }

  public String getCalendarId() {
    return calendarId;
  }

  public String getDisplayName() {
    return displayName;
  }

  public Set<String> getEventNames() {
    return eventNames;
  }
  
  public d toJson() {
    try {
      d object = new d();
      object.a( "id", (Object) calendarId );
      object.a( "displayName", (Object) displayName );
      object.a( "events", eventsToJson() );
      return object;
    } catch( c e ) {
      throw new IllegalStateException( e );
    }
  }

  private b eventsToJson() {
    b array = new b();
    // Iteration order follows the Set; for the HashSet built by parseEventNames that order is
    // unspecified.
    for( String event : eventNames ) {
      array.a( event );
    }
    return array;
  }


  public static CalendarMetaInfo fromJson( String string ) {
    try {
      return fromJson( new d( string ) );
    } catch( c e ) {
      throw new IllegalStateException( e );
    }
  }
  
  public static CalendarMetaInfo fromJson( d object ) {
    String calendarId = object.k( "id" );
    String displayName = object.k( "displayName" );
    Set<String> eventNames = parseEventNames( object.m( "events" ) );
    return new CalendarMetaInfo( calendarId, displayName, eventNames );
  }

  private static Set<String> parseEventNames( b array ) {
    int length = array.a();
    // Capacity matches the element count, and duplicate names collapse into one entry.
    Set<String> eventNames = new HashSet<String>( length );
    for( int i = 0; i < length; i++ ) {
      eventNames.add( array.d( i ) );
    }
    return eventNames;
  }

  @Override
  public boolean equals( Object obj ) {
    boolean result;
    if( this == obj ) {
      result = true;
    } else if( obj == null || getClass() != obj.getClass() ) {
      result = false;
    } else {
      CalendarMetaInfo other = (CalendarMetaInfo)obj;
      // Only calendarId is compared, so two objects with the same id but different names or events
      // are equal. A null calendarId throws NullPointerException here and in hashCode.
      result = calendarId.equals( other.calendarId );
    }
    return result;
  }
  
  @Override
  public int hashCode() {
    return calendarId.hashCode();
  }

  @Override
  public String toString() {
    return "CalendarMetaInfo{id='" + calendarId + "', displayName='" + displayName + "'}";
  }

}
