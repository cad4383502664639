/*
 * Turns a Profile into UTF-8 JSON text on an output stream, with a "meta" part followed by a
 * "profile" part. write() stores the profile in a field that every build method then reads, so
 * write() must run before any of them. Controls and page components go through the two visitor
 * classes, which call back into the outer builders and each other, and the outer methods walk
 * sections, rooms, layouts, addresses and connections directly. Ids cross-reference each other in
 * the output: rooms list page names, write actions name address keys, and control components name
 * control ids. Visitor methods cannot throw the checked c, so they wrap it in
 * JsonRuntimeException, and write() unwraps it again.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.ActionList.Action;
import com.dalrovia.droidcontrol.config.ActionList.PauseAction;
import com.dalrovia.droidcontrol.config.ActionList.WriteAction;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.Connection.ConnectionType;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.DeviceOrientation;
import com.dalrovia.droidcontrol.config.DriverParameter;
import com.dalrovia.droidcontrol.config.IrAddress;
import com.dalrovia.droidcontrol.config.JavascriptAddress;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.JavascriptDriverData;
import com.dalrovia.droidcontrol.config.KnxAddress;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.MediaAction;
import com.dalrovia.droidcontrol.config.MultiValueDriver;
import com.dalrovia.droidcontrol.config.MultiValueDriver.NamedValue;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.SipServer;
import com.dalrovia.droidcontrol.config.SipServer.SipTransport;
import com.dalrovia.droidcontrol.config.SonosAction;
import com.dalrovia.droidcontrol.config.SonosAction.SonosArgument;
import com.dalrovia.droidcontrol.config.UrlConnection;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlLayout;
import com.dalrovia.droidcontrol.config.control.ControlVisitor;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SqueezeBoxRemoteConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig.DisplayText;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.util.LocalizedJson;
import com.dalrovia.droidcontrol.config.layout.BackgroundStyle;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.GridComponent;
import com.dalrovia.droidcontrol.config.layout.GridComponent.GridExtent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutConstraints;
import com.dalrovia.droidcontrol.config.layout.LayoutEntry;
import com.dalrovia.droidcontrol.config.layout.LayoutVisitor;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.layout.SqueezeComponent;
import com.dalrovia.util.StringUtils;
import org.b.b;
import org.b.c;
import org.b.d;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * The two visitor classes implement their interfaces raw and return Object, so assigning them to
 * LayoutVisitor<d> and ControlVisitor<d> is an unchecked conversion; this annotation silences that
 * warning.
 */
@SuppressWarnings("unchecked")
public class ProfileJsonWriter {

  /**
   * The OutputStreamWriter in write() encodes with this charset, whatever the platform default is.
   */
  private static final Charset UTF8 = Charset.forName("UTF-8");

  /**
   * Shared by every page and, through accept(this), by every nested component;
   * ComponentJsonVisitor has no fields of its own, so reuse across pages carries no state.
   */
  private final LayoutVisitor<d> componentVisitor = new ComponentJsonVisitor();
  /**
   * Converts each ControlConfig through double dispatch: control.accept(controlVisitor) calls the
   * matching visit overload, which forwards to a write method.
   */
  private final ControlVisitor<d> controlVisitor = new ControlJsonVisitor();

  /**
   * Copied into meta as "editorVersion" without change; nothing in this class assigns it.
   */
  private String editorVersion;
  /**
   * Set at the start of write() and read by every build method, so one instance should not write
   * two profiles at the same time.
   */
  private Profile profile;
  /**
   * A value of 0 or more picks root.a(indentFactor) for the text, and a negative value picks
   * root.toString().
   */
  private int indentFactor = 3;
  /**
   * -1 is the sentinel for "not set"; buildMeta then uses the current clock instead.
   */
  private long lastModified = -1;

  /**
   * Builds the whole tree in memory first, so nothing is written to the stream if building fails.
   * The stream is always closed, whether writing succeeds or fails.
   */
  public void write( Profile profile, OutputStream stream ) throws IOException {
    this.profile = profile;
    try {
      d root = buildRoot();
      Writer writer = new OutputStreamWriter( stream, UTF8 );
      String jsonText = indentFactor >= 0 ? root.a( indentFactor ) : root.toString();
      // The pattern matches a backslash followed by a slash anywhere in the finished text,
      // including inside string values, and drops the backslash.
      jsonText = jsonText.replaceAll( "\\\\/", "/"); //avoid escaping of '/'
      writer.write( jsonText );
      writer.flush();
    } catch( c exception ) {
      throw new IOException( "Error building JSON representation", exception );
    } catch( JsonRuntimeException exception ) {
      Throwable cause = exception.getCause();
      throw new IOException( "Error building JSON representation", cause );
    } finally {
      // The writer is only flushed, never closed, because closing the stream here ends its use.
      // Callers must not reuse the stream after write() returns.
      stream.close();
    }
  }

  /**
   * "meta" is built before "profile", so meta reads profile.getOptions() before any section, room
   * or control is visited.
   */
  private d buildRoot() throws c {
    d root = new d();
    root.a( "meta", buildMeta() );
    root.a( "profile", buildProfile() );
    return root;
  }

  private d buildMeta() {
    d meta = new d();
    meta.a( "version", 8 );
    meta.a( "editorVersion", ( Object )editorVersion );
    // For example, with the field left at -1 the value is System.currentTimeMillis() at build
    // time, so two writes of the same profile differ here. Any other stored value, including 0, is
    // written as is.
    long lastModified = this.lastModified == -1
      ? System.currentTimeMillis()
      : this.lastModified;
    meta.a( "lastModified", lastModified );
    meta.a( "revision", profile.getOptions().getVersion() );
    return meta;
  }

  /**
   * Key order here is insertion order only. Sections carry room ids, rooms carry page ids, and
   * pages, controls, addresses and connections are each built in their own pass from the profile.
   */
  private d buildProfile() throws c {
    d json = new d();
    json.a( "id", ( Object )profile.getName() );
    json.a( "defaultLanguage", ( Object )profile.getDefaultLanguage().getCode() );
    json.a( "layoutConfigurations", buildScreenConfigs( profile.getPlacements() ) );
    json.a( "label", buildText( profile.getTitle() ) );
    LocalizedString welcomeMessage = profile.getWelcomeMessage();
    // A null or blank welcome message leaves the key out instead of writing an empty text; the
    // short message that follows works the same way.
    if( welcomeMessage != null && !welcomeMessage.isBlank() ) {
      json.a( "welcomeMessage", buildText( welcomeMessage ) );
    }
    LocalizedString widgetWelcomeMessage = profile.getShortWelcomeMessage();
    if( widgetWelcomeMessage != null && !widgetWelcomeMessage.isBlank() ) {
      json.a( "shortWelcomeMessage", buildText( widgetWelcomeMessage ) );
    }
    // buildStringArray yields null for an empty set, so the "allowedThemes" value is null in that
    // case.
    json.a( "allowedThemes", buildStringArray( profile.getAllowedThemes() ) );
    json.a( "navigationMode", ( Object )profile.getLayoutStyle().name() );
    // A profile with no default room passes null here.
    json.a( "defaultRoomId", ( Object )buildDefaultRoomId() );
    json.a( "sections", buildSections() );
    json.a( "rooms", buildRooms() );
    json.a( "pages", buildPages() );
    json.a( "controls", buildControls() );
    json.a( "addresses", buildAddresses() );
    json.a( "connections", buildConnections() );
    return json;
  }

  /**
   * The set is a HashSet, so the order of the screen configurations follows hash iteration and is
   * not stable between runs.
   */
  private b buildScreenConfigs( HashSet<DeviceOrientation> themes ) {
    b array = new b();
    for( DeviceOrientation theme : themes ) {
      array.a( buildScreenConfig( theme ) );
    }
    return array;
  }

  private d buildScreenConfig( DeviceOrientation screenConfig ) {
    d json = new d();
    json.a( "displaySize", screenConfig.getDevice() );
    json.a( "orientation", screenConfig.getOrientation() );
    return json;
  }

  /**
   * Empty sets give null. Otherwise the TreeSet sorts the strings, so {"dark", "classic"} is
   * written as classic, dark whatever order the set held them in.
   */
  private b buildStringArray( Set<String> set ) {
    return set.isEmpty() ? null : new b( new TreeSet<String>( set ) );
  }

  private String buildDefaultRoomId() {
    Room defaultRoom = profile.getDefaultRoom();
    return defaultRoom == null ? null : defaultRoom.getName();
  }

  private b buildSections() {
    b sections = new b();
    for( Section section : profile.getSections() ) {
      sections.a( buildSection( section ) );
    }
    return sections;
  }

  private d buildSection( Section section ) {
    d json = new d();
    json.a( "id", ( Object )section.getName() );
    json.a( "label", buildText( section.getLabel() ) );
    json.a( "roomIds", buildSectionRoomIds( section ) );
    return json;
  }

  /**
   * Room names are used as ids; they must match the "id" that buildRoom writes for the same room.
   */
  private b buildSectionRoomIds( Section section ) {
    b roomIds = new b();
    for( Room room : section.getRoomList() ) {
      roomIds.a( room.getName() );
    }
    return roomIds;
  }

  /**
   * Walks every section's rooms in order and fails when a room name has already been seen. For
   * example, room "kitchen" listed in sections A and B throws IllegalStateException on its second
   * occurrence.
   */
  private b buildRooms() {
    HashSet<String> roomIdSet = new HashSet<String>();
    b rooms = new b();
    for( Section section : profile.getSections() ) {
      for( Room room : section.getRoomList() ) {
        // HashSet.add returns false when the name is already present, which is what detects the
        // repeat.
        if( !roomIdSet.add( room.getName() ) ) {
          String message = "room referenced in multiple sections";
          throw new IllegalStateException( message );
        }
        rooms.a( buildRoom( room ) );
      }
    }
    return rooms;
  }

  private d buildRoom( Room room ) {
    d json = new d();
    json.a( "id", ( Object )room.getName() );
    json.a( "label", buildText( room.getLabel() ) );
    json.a( "symbol", ( Object )room.getIcon().name() );
    // The room description goes out under the key "pin", and only when it is not empty.
    if( !StringUtils.isEmpty( room.getDescription() ) ) {
      json.a( "pin", ( Object )room.getDescription() );
    }
    json.a( "layouts", buildRoomLayouts( room ) );
    return json;
  }

  private b buildRoomLayouts( Room room ) {
    b layouts = new b();
    for( RoomLayout layout : room.getLayoutList() ) {
      layouts.a( buildLayout( layout ) );
    }
    return layouts;
  }

  private d buildLayout( RoomLayout layout ) {
    d json = new d();
    json.a( "compatibility", buildLayoutCompatibility( layout ) );
    json.a( "pageIds", buildLayoutPageIds( layout ) );
    return json;
  }

  private d buildLayoutCompatibility( RoomLayout layout ) {
    d json = new d();
    json.a( "orientation", ( Object )layout.getOrientation().name() );
    json.a( "displaySize", ( Object )layout.getDevice().name() );
    return json;
  }

  /**
   * Page names written here must equal the "id" that buildComponentItem writes when buildPages
   * visits the same page.
   */
  private b buildLayoutPageIds( RoomLayout layout ) {
    b pageIds = new b();
    for( PageComponent page : layout.getItems() ) {
      pageIds.a( page.getName() );
    }
    return pageIds;
  }

  /**
   * Uses the same section, room, layout and page nesting as buildRooms and buildRoomLayouts, so
   * pages come out in the order their ids appear in the room layouts.
   */
  private b buildPages() {
    b pages = new b();
    for( Section section : profile.getSections() ) {
      for( Room room : section.getRoomList() ) {
        for( RoomLayout layout : room.getLayoutList() ) {
          for( PageComponent page : layout.getItems() ) {
            pages.a( buildPage( page ) );
          }
        }
      }
    }
    return pages;
  }

  private d buildPage( PageComponent page ) {
    return page.accept( componentVisitor );
  }

  /**
   * Copies the controls and sorts the copy by id, so the output order is stable and the profile's
   * own collection is left untouched.
   */
  private b buildControls() {
    ArrayList<ControlConfig> controls = new ArrayList<ControlConfig>( profile.getControls() );
    Collections.sort( controls, new Comparator<ControlConfig>() {

      @Override
      public int compare( ControlConfig control1, ControlConfig control2 ) {
        // Assumes every id is non-null; a null id fails inside compareTo.
        return control1.getId().compareTo( control2.getId() );
      }
    } );
    b array = new b();
    for( ControlConfig control : controls ) {
      array.a( buildControl( control ) );
    }
    return array;
  }

  private d buildControl( ControlConfig control ) {
    return control.accept( controlVisitor );
  }

  /**
   * Sorted by key in the same way as controls and connections. The keys become the "id" values
   * that write actions refer to through "addressId".
   */
  private b buildAddresses() throws c {
    ArrayList<DeviceControl> controls = new ArrayList<DeviceControl>( profile.getActions() );
    Collections.sort( controls, new Comparator<DeviceControl>() {

      @Override
      public int compare( DeviceControl control1, DeviceControl control2 ) {
        return control1.getKey().compareTo( control2.getKey() );
      }
    } );
    b array = new b();
    for( DeviceControl address : controls ) {
      array.a( buildAddress( address ) );
    }
    return array;
  }

  /**
   * Writes the shared fields first, then adds fields for the protocol of the address's connection.
   * The address object is cast to the class for that protocol, so a mismatched pair fails with
   * ClassCastException.
   */
  private d buildAddress( DeviceControl address ) throws c {
    d json = new d();
    json.a( "id", ( Object )address.getKey() );
    json.a( "name", ( Object )address.getName() );
    json.a( "connectionId", ( Object )address.getConnection().getId() );
    // Zero and negative intervals leave the key out.
    int refreshInterval = address.getRefreshInterval();
    if( refreshInterval > 0 ) {
      json.a( "refreshInterval", refreshInterval );
    }
    ConnectionType protocol = address.getConnection().getType();
    switch( protocol ) {
      case KNX: {
        KnxAddress knxAddress = ( KnxAddress )address;
        json.a( "type", ( Object )knxAddress.getDataType().name() );
        boolean hasReadAddress = knxAddress.isReadable();
        boolean hasWriteAddress = knxAddress.isWritable();
        // A KNX address with neither side set is rejected with c, which write() turns into an
        // IOException. If only one side is set, only that key is written.
        if( !hasReadAddress && !hasWriteAddress ) {
          throw new c( "KNX address is missing both read and write addresses: " + knxAddress );
        }
        if( hasReadAddress ) {
          json.a( "readAddress", ( Object )knxAddress.getReadAddress().toString() );
        }
        if( hasWriteAddress ) {
          json.a( "writeAddress", ( Object )knxAddress.getWriteAddress().toString() );
        }
        break;
      }
      // These protocols add nothing beyond the shared id, name, connection and refresh fields.
      case HTTP:
      case IR: {
        // has no parameters
        break;
      }
      case SONOS: {
        MediaAction mediaAction = ( MediaAction )address;
        json.a( "type", mediaAction.getValueKind() );
        json.a( "commandType", mediaAction.getCommand() );
        break;
      }
      case JS: {
        JavascriptAddress jsAddress = ( JavascriptAddress )address;
        json.a( "canRead", jsAddress.isReadable() );
        json.a( "canWrite", jsAddress.isWritable() );
        json.a( "propertyName", ( Object )jsAddress.getPropertyName() );
        json.a( "type", jsAddress.getDataType() );
        String iconName = jsAddress.getIconName();
        if( iconName != null && !iconName.isEmpty() ) {
          json.a( "iconName", ( Object )iconName );
        }
        int iconId = jsAddress.getIconId();
        // A negative iconId leaves the entry out.
        if( iconId >= 0 ) {
          json.a( "iconId", iconId );
        }
        double minValue = jsAddress.getMinValue();
        // -1 is the sentinel for an unset bound. For example, min 0 and max -1 produce
        // "rangeFrom": 0 and no "rangeTo"; a real bound of exactly -1 cannot be written.
        if( minValue != -1d ) {
          json.a( "rangeFrom", minValue );
        }
        double maxValue = jsAddress.getMaxValue();
        if( maxValue != -1d ) {
          json.a( "rangeTo", maxValue );
        }
        break;
      }
      // Any ConnectionType without a case here stops the whole write with IllegalStateException,
      // which write() does not catch.
      default: {
        String message = "Protocol not yet supported: " + protocol;
        throw new IllegalStateException( message );
      }
    }
    return json;
  }

  /**
   * Sorted by id for a stable order. Each id must match the "connectionId" written by
   * buildAddress.
   */
  private b buildConnections() {
    ArrayList<Connection> connections = new ArrayList<Connection>( profile.getConnections() );
    Collections.sort( connections, new Comparator<Connection>() {

      @Override
      public int compare( Connection connection1, Connection connection2 ) {
        return connection1.getId().compareTo( connection2.getId() );
      }
    } );
    b array = new b();
    for( Connection connection : connections ) {
      array.a( buildConnection( connection ) );
    }
    return array;
  }

  private d buildConnection( Connection connection ) {
    d json = new d();
    json.a( "id", ( Object )connection.getId() );
    json.a( "name", ( Object )connection.getName() );
    json.a( "protocol", ( Object )connection.getType().name() );
    switch( connection.getType() ) {
      case KNX: {
        MultiValueDriver knxConnection = ( MultiValueDriver )connection;
        b addressArray = new b();
        // Each named entry becomes one address/port pair, with the entry name as "address" and its
        // value as "port".
        for( NamedValue address : knxConnection.getEntries() ) {
          d addressJson = new d();
          addressJson.a( "address", ( Object )address.getName() );
          addressJson.a( "port", address.getValue() );
          addressArray.a( addressJson );
        }
        json.a( "addresses", addressArray );
        break;
      }
      case IR: {
        IrAddress irConnection = ( IrAddress )connection;
        json.a( "address", ( Object )irConnection.getHost() );
        json.a( "port", irConnection.getPort() );
        json.a( "type", irConnection.getIrType() );
        json.a( "version", irConnection.getHardwareVersion() );
        break;
      }
      case SONOS: {
        SonosAction mediaConnection = ( SonosAction )connection;
        b addressArray = new b();
        for( NamedValue address : mediaConnection.getEntries() ) {
          // Every Sonos entry is assumed to be a SonosArgument; any other NamedValue fails the
          // cast.
          SonosArgument typedAddress = ( SonosArgument )address;
          d addressJson = new d();
          // Without a name, both "address" and "port" are left out. An entry with neither a name
          // nor a serial number still adds an empty element to the array.
          if( typedAddress.getName() != null ) {
            addressJson.a( "address", ( Object )typedAddress.getName() );
            addressJson.a( "port", typedAddress.getValue() );
          }
          if( typedAddress.getSerialNumber() != null ) {
            addressJson.a( "serialNumber", ( Object )typedAddress.getSerialNumber() );
          }
          addressArray.a( addressJson );
        }
        json.a( "addresses", addressArray );
        break;
      }
      case HTTP: {
        UrlConnection httpDriver = ( UrlConnection )connection;
        // getUrl() must not be null here; toExternalForm gives the full URL string.
        String url = httpDriver.getUrl().toExternalForm();
        json.a( "url", ( Object )url );
        break;
      }
      case JS: {
        JavascriptDriver jsDriver = ( JavascriptDriver )connection;
        String jsCode = jsDriver.getJsCode();
        if( jsCode != null && !jsCode.isEmpty() ) {
          json.a( "jsCode", ( Object )jsCode );
        }
        // The driver's timeout value is what goes out under "refreshInterval".
        json.a( "refreshInterval", jsDriver.getTimeout() );
        HashMap<String, DriverParameter> configProperties = jsDriver.getParameters();
        // A null or empty parameter map leaves "configuration" out entirely. Each remaining
        // parameter is written under its map key, with the parameter's own name repeated inside as
        // "key".
        if( configProperties != null && !configProperties.isEmpty() ) {
          d configuration = new d();
          for( String key : configProperties.keySet() ) {
            DriverParameter property = configProperties.get( key );
            d propertyJson = buildConfigProperty( property );
            configuration.a( key, propertyJson );
          }
          json.a( "configuration", configuration );
        }
        JavascriptDriverData data = jsDriver.getDriverData();
        // The driver data is written as its toString() text, not as nested fields.
        if( data != null ) {
          json.a( "driverData", ( Object )data.toString() );
        }
        break;
      }
      default: {
        throw new IllegalStateException();
      }
    }
    return json;
  }

  /**
   * "key", "value" and "mandatory" are always present. The display name and description are added
   * only when they are non-null and not blank.
   */
  private d buildConfigProperty( DriverParameter property ) {
    d json = new d();
    json.a( "key", ( Object )property.getName() );
    json.a( "value", ( Object )property.getValue() );
    json.a( "mandatory", property.isRequired() );
    LocalizedString displayName = property.getDisplayName();
    if( displayName != null && !displayName.isBlank() ) {
      json.a( "displayname", buildText( displayName ) );
    }
    LocalizedString description = property.getDescription();
    if( description != null && !description.isBlank() ) {
      json.a( "description", buildText( description ) );
    }
    return json;
  }

  /**
   * Package-private, so other code in this package can share the same localized-text conversion;
   * it delegates wholly to LocalizedJson.toJson.
   */
  d buildText( LocalizedString string ) {
    return LocalizedJson.toJson( string );
  }

  /**
   * Writes the value only when it is non-null and differs from the default, which keeps defaults
   * out of the output. For example, a SIP port of 5060 is left out and 5061 is written.
   */
  static <V> void putIfChanged( d json,
                                             String key,
                                             V value,
                                             V defaultValue ) {
    // Comparison uses equals, so value and default must be the same boxed type: Integer 0 never
    // equals Long 0, and such a field would always be written.
    if( value != null && !value.equals( defaultValue ) ) {
      json.a( key, value );
    }
  }

  /**
   * Carries a c out of visitor methods whose signatures cannot declare it; write() catches it and
   * rethrows the cause inside an IOException.
   */
  private static final class JsonRuntimeException extends RuntimeException {

    public JsonRuntimeException( c cause ) {
      super( cause );
    }
  }

  ///////////////////////////////////
  // to be triggered by the visitor

  private final class ControlJsonVisitor implements ControlVisitor {

    /**
     * Each visit overload only forwards to the write method for that control class. Adding a
     * control type needs both a visit here and a matching write method.
     */
    @Override
    public Object visit( LabelConfig label ) {
      return writeLabel( label );
    }

    @Override
    public Object visit( ValueDisplayConfig valueDisplay ) {
      return writeValueDisplay( valueDisplay );
    }

    @Override
    public Object visit( SliderConfig slider ) {
      return writeSlider( slider );
    }

    @Override
    public Object visit( SliderSwitchConfig sliderButton ) {
      return writeSliderSwitch( sliderButton );
    }

    @Override
    public Object visit( SnapperConfig snapper ) {
      return writeSnapper( snapper );
    }

    @Override
    public Object visit( SnapperSwitchConfig snapper ) {
      return writeSnapperSwitch( snapper );
    }

    @Override
    public Object visit( BlindsConfig blindsButton ) {
      return writeBlinds( blindsButton );
    }

    @Override
    public Object visit( WebcamViewerConfig webcam ) {
      return writeWebcam( webcam );
    }

    @Override
    public Object visit( SwitchConfig switchButton ) {
      return writeSwitch( switchButton );
    }

    @Override
    public Object visit( RgbConfig rgbButton ) {
      return writeRgb( rgbButton );
    }

    @Override
    public Object visit( ButtonConfig button ) {
      return writeButton( button );
    }

    @Override
    public Object visit( SqueezeBoxRemoteConfig squeezeBoxRemote ) {
      return writeSqueezeBox( squeezeBoxRemote );
    }

    @Override
    public Object visit( SipCallConfig sipCall ) {
      return writeSipCall( sipCall );
    }

    @Override
    public Object visit( SceneButtonConfig sceneButton ) {
      return writeSceneButton( sceneButton );
    }

    @Override
    public Object visit( MediaButtonConfig mediaButton ) {
      return writeMediaButton( mediaButton );
    }

    /**
     * The "style" part is added only when the label text has a style; otherwise only the shared
     * base fields are written.
     */
    public d writeLabel( LabelConfig label ) {
      try {
        d json = buildControlBase( "label", label );
        ControlLayout visual = label.getLabel().getStyle();
        if( visual != null ) {
          d styleJson = new d();
          styleJson.a( "size", visual.getSize() );
          styleJson.a( "horizontalAlignment", visual.getHorizontal() );
          styleJson.a( "verticalAlignment", visual.getVertical() );
          styleJson.a( "bold", visual.isBold() );
          styleJson.a( "italic", visual.isItalic() );
          json.a( "style", styleJson );
        }
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Expressions are written as printed text, not as structure. "displayTexts" gets null when the
     * list is empty.
     */
    public d writeValueDisplay( ValueDisplayConfig valueDisplay ) {
      try {
        d json = buildControlBase( "value display", valueDisplay );
        json.a( "visibleLabel", valueDisplay.isVisibleLabel() );
        json.a( "valueExpression", ( Object )formatExpression( valueDisplay.getValueExpression() ) );
        json.a( "valueDescription", buildText( valueDisplay.getValueDescription() ) );
        json.a( "unitString", buildText( valueDisplay.getUnitString() ) );
        json.a( "precision", valueDisplay.getPrecision() );
        json.a( "displayTexts", buildDisplayTexts( valueDisplay.getDisplayTexts() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Each display text pairs a printed expression with its localized label; the list order is
     * kept.
     */
    private b buildDisplayTexts( List<DisplayText> displayTexts ) {
      b array;
      if( displayTexts.isEmpty() ) {
        array = null;
      } else {
        array = new b();
        for( DisplayText displayText : displayTexts ) {
          d textJson = new d();
          textJson.a( "expression", ( Object )formatExpression( displayText.getExpression() ) );
          textJson.a( "label", buildText( displayText.getDescription() ) );
          array.a( textJson );
        }
      }
      return array;
    }

    /**
     * A plain button writes both press and release sequences, each converted action by action in
     * list order.
     */
    public d writeButton( ButtonConfig button ) {
      try {
        d json = buildControlBase( "button", button );
        json.a( "releaseButtonSequence",
                               buildActionSequence( button.getButtonUpSequence() ) );
        json.a( "pressButtonSequence",
                               buildActionSequence( button.getButtonDownSequence() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Only the button-up sequence is written, under "buttonSequence", alongside the media button
     * type name.
     */
    public d writeMediaButton( MediaButtonConfig button ) {
      try {
        d json = buildControlBase( "media button", button );
        json.a( "buttonType", ( Object )button.getMediaButtonType().name() );
        json.a( "buttonSequence", buildActionSequence( button.getButtonUpSequence() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Both switch fields are always present, even when the sequence is empty.
     */
    public d writeSwitch( SwitchConfig switchButton ) {
      try {
        d json = buildControlBase( "switch", switchButton );
        json.a( "switchSequence", buildActionSequence( switchButton.getSwitchSequence() ) );
        json.a( "switchExpression", ( Object )formatExpression( switchButton.getSwitchExpression() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * The slider symbol set goes out by enum name; the send interval is written without any
     * default check.
     */
    public d writeSlider( SliderConfig slider ) {
      try {
        d json = buildControlBase( "slider", slider );
        json.a( "symbols", ( Object )slider.getSliderSymbols().name() );
        json.a( "sliderSequence", buildActionSequence( slider.getSliderSequence() ) );
        json.a( "sliderExpression", ( Object )formatExpression( slider.getSliderExpression() ) );
        json.a( "sliderSendInterval", slider.getSliderSendInterval() );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Writes the slider fields and the switch fields together in one control.
     */
    public d writeSliderSwitch( SliderSwitchConfig sliderButton ) {
      try {
        d json = buildControlBase( "slider switch", sliderButton );
        json.a( "symbols", ( Object )sliderButton.getSliderSymbols().name() );
        json.a( "sliderSequence",
                               buildActionSequence( sliderButton.getSliderSequence() ) );
        json.a( "sliderExpression",
                               formatExpression( sliderButton.getSliderExpression() ) );
        json.a( "sliderSendInterval",
                               sliderButton.getSliderSendInterval() );
        json.a( "switchSequence",
                               buildActionSequence( sliderButton.getSwitchSequence() ) );
        json.a( "switchExpression",
                               formatExpression( sliderButton.getSwitchExpression() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Positive and negative sequences are written separately, along with their shared send
     * interval.
     */
    public d writeSnapper( SnapperConfig snapper ) {
      try {
        d json = buildControlBase( "snapper", snapper );
        json.a( "symbols", ( Object )snapper.getSliderSymbols().name() );
        json.a( "snapperPositiveSequence",
                               buildActionSequence( snapper.getSnapperPositiveSequence() ) );
        json.a( "snapperNegativeSequence",
                               buildActionSequence( snapper.getSnapperNegativeSequence() ) );
        json.a( "snapperSendInterval", snapper.getSnapperSendInterval() );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Combines the snapper fields with a switch sequence and switch expression.
     */
    public d writeSnapperSwitch( SnapperSwitchConfig snapperButton ) {
      try {
        d json = buildControlBase( "snapper switch", snapperButton );
        json.a( "symbols", ( Object )snapperButton.getSliderSymbols().name() );
        json.a( "snapperPositiveSequence",
                               buildActionSequence( snapperButton.getSnapperPositiveSequence() ) );
        json.a( "snapperNegativeSequence",
                               buildActionSequence( snapperButton.getSnapperNegativeSequence() ) );
        json.a( "snapperSendInterval", snapperButton.getSnapperSendInterval() );
        json.a( "switchSequence",
                               buildActionSequence( snapperButton.getSwitchSequence() ) );
        json.a( "switchExpression",
                               formatExpression( snapperButton.getSwitchExpression() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * The down and up sides each carry a label plus a click sequence and a long-press sequence.
     */
    public d writeBlinds( BlindsConfig blindsButton ) {
      try {
        d json = buildControlBase( "blinds", blindsButton );
        json.a( "useSingleLabel", blindsButton.isUseSingleLabel() );
        json.a( "symbols", ( Object )blindsButton.getSymbols().name() );
        json.a( "downLabel", buildText( blindsButton.getDownLabel() ) );
        json.a( "downClickSequence",
                               buildActionSequence( blindsButton.getDownClickSequence() ) );
        json.a( "downLongPressSequence",
                               buildActionSequence( blindsButton.getDownLongPressSequence() ) );
        json.a( "upLabel", buildText( blindsButton.getUpLabel() ) );
        json.a( "upClickSequence", buildActionSequence( blindsButton.getUpClickSequence() ) );
        json.a( "upLongPressSequence",
                               buildActionSequence( blindsButton.getUpLongPressSequence() ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * The URL, refresh interval and motion-JPEG flag are copied as they are.
     */
    public d writeWebcam( WebcamViewerConfig webcam ) {
      try {
        d json = buildControlBase( "webcam", webcam );
        json.a( "url", ( Object )webcam.getUrl() );
        json.a( "refreshInterval", webcam.getRefreshInterval() );
        json.a( "motionJpeg", webcam.isMotionJpeg() );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * The three colour channels each get their own printed expression and share one rgbSequence
     * and one send interval.
     */
    public d writeRgb( RgbConfig rgbButton ) {
      try {
        d json = buildControlBase( "rgb", rgbButton );
        json.a( "rgbSequence", buildActionSequence( rgbButton.getRgbSequence() ) );
        json.a( "redExpression", ( Object )formatExpression( rgbButton.getRedExpression() ) );
        json.a( "greenExpression", ( Object )formatExpression( rgbButton.getGreenExpression() ) );
        json.a( "blueExpression", ( Object )formatExpression( rgbButton.getBlueExpression() ) );
        json.a( "sliderSendInterval", rgbButton.getSliderSendInterval() );
        json.a( "switchSequence", buildActionSequence( rgbButton.getSwitchSequence() ) );
        json.a( "switchExpression", ( Object )formatExpression( rgbButton.getSwitchExpression() ) );
        json.a( "showColorIndicator", rgbButton.isShowColorIndicator() );
        json.a( "showColorPresets", rgbButton.isShowColorPresets() );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Host, port, user name and password are copied as they are.
     */
    public d writeSqueezeBox( SqueezeBoxRemoteConfig squeezeBox ) {
      try {
        d json = buildControlBase( "squeeze box", squeezeBox );
        json.a( "host", ( Object )squeezeBox.getHost() );
        json.a( "port", squeezeBox.getPort() );
        json.a( "userName", ( Object )squeezeBox.getUserName() );
        json.a( "password", ( Object )squeezeBox.getPassword() );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Builds the local and peer accounts the same way through buildSipAccount, then adds the DTMF
     * tone string.
     */
    public d writeSipCall( SipCallConfig sipCall ) {
      try {
        d json = buildControlBase( "sip", sipCall );
        json.a( "localSipProfile", buildSipAccount( sipCall.getLocalSipProfile() ) );
        json.a( "peerSipProfile", buildSipAccount( sipCall.getPeerSipProfile() ) );
        json.a( "dtmfTones", ( Object )sipCall.getDtmfTones() );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    private d buildSipAccount( SipServer sipServer ) {
      d json = new d();
      json.a( "userName", ( Object )sipServer.getUserName() );
      json.a( "password", ( Object )sipServer.getPassword() );
      // The auth user is written only when it is non-empty and differs from the user name. For
      // example, auth "user1" with user name "user1" leaves the key out.
      if( !StringUtils.isEmpty( sipServer.getAuthUser() ) ) {
        putIfChanged( json,
                                     "authUserName",
                                     sipServer.getAuthUser(),
                                     sipServer.getUserName() );
      }
      json.a( "sipDomain", ( Object )sipServer.getDomain() );
      // Port 5060, UDP transport and keep-alive off are the defaults left out of the output.
      putIfChanged( json,
                                   "port",
                                   Integer.valueOf( sipServer.getPort() ),
                                   Integer.valueOf( 5060 ) );
      putIfChanged( json,
                                   "protocol",
                                   sipServer.getTransport().name(),
                                   SipTransport.UDP.name() );
      json.a( "proxyAddress", ( Object )sipServer.getProxy() );
      putIfChanged( json,
                                   "sendKeepAlive",
                                   Boolean.valueOf( sipServer.isSendKeepAlive() ),
                                   Boolean.FALSE );
      return json;
    }

    /**
     * The target ids go through buildTargetIds, so an empty set is written as null.
     */
    public d writeSceneButton( SceneButtonConfig sceneButton ) {
      try {
        d json = buildControlBase( "scene button", sceneButton );
        Set<String> targetIds = sceneButton.getTargetControlIds();
        json.a( "targetControlIds", buildTargetIds( targetIds ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Sorts a copy of the ids, so {"b2","a1"} becomes a1, b2, and the output does not depend on
     * the set's iteration order.
     */
    private b buildTargetIds( Set<String> targetIds ) {
      b array;
      if( targetIds.isEmpty() ) {
        array = null;
      } else {
        List<String> sortedTargetIds = new ArrayList<String>( targetIds );
        Collections.sort( sortedTargetIds );
        array = new b();
        for( String controlId : sortedTargetIds ) {
          array.a( controlId );
        }
      }
      return array;
    }

    /**
     * The type string is the tag that names the kind of control, such as "slider switch". The
     * label is added only when buildText returns non-null, and the note only when non-empty.
     */
    private d buildControlBase( String type, ControlConfig control ) {
      d json = new d();
      json.a( "id", ( Object )control.getId() );
      json.a( "type", ( Object )type );
      d text = buildText( control.getLabel() );
      if( text != null ) {
        json.a( "label", text );
      }
      String note = control.getNote();
      if( note != null && !note.isEmpty() ) {
        json.a( "note", ( Object )note );
      }
      return json;
    }

    /**
     * The list must not be null. Each Action becomes one element, in the list's own order.
     */
    private b buildActionSequence( ActionList actionList ) {
      b array = new b();
      for( Action action : actionList ) {
        array.a( buildAction( action ) );
      }
      return array;
    }

    /**
     * Only PAUSE and WRITE are handled; any other action type stops the write with
     * IllegalStateException.
     */
    private d buildAction( Action action ) {
      d actionJson;
      switch( action.getType() ) {
        case PAUSE:
          actionJson = buildPauseAction( ( PauseAction )action );
          break;
        case WRITE:
          actionJson = buildWriteAction( ( WriteAction )action );
          break;
        default:
          throw new IllegalStateException();
      }
      return actionJson;
    }

    /**
     * "addressId" holds the address key, which must match an "id" written by buildAddresses.
     */
    private d buildWriteAction( WriteAction action ) {
      d json = new d();
      json.a( "action", ( Object )"write" );
      json.a( "addressId", ( Object )action.getAddress().getKey() );
      json.a( "expression", ( Object )formatExpression( action.getOperation() ) );
      return json;
    }

    /**
     * The pause length goes out in milliseconds under "pause".
     */
    private d buildPauseAction( PauseAction action ) {
      d json = new d();
      json.a( "action", ( Object )"pause" );
      json.a( "pause", action.getPauseMillis() );
      return json;
    }

    /**
     * A new ExpressionPrinter is created on each call, so no printer state is carried from one
     * expression to the next.
     */
    private String formatExpression( Expression expression ) {
      return new ExpressionPrinter().print( expression );
    }
  }

  /**
   * Walks the page component tree recursively. Each container visits its child with accept(this),
   * so nesting depth in the output follows the layout tree.
   */
  private final class ComponentJsonVisitor implements LayoutVisitor {

    @Override
    public Object visit( GridComponent component ) {
      return buildGrid( component );
    }

    @Override
    public Object visit( SqueezeComponent component ) {
      return buildSqueezeBox( component );
    }

    @Override
    public Object visit( ControlComponent component ) {
      return buildControlComponent( component );
    }

    @Override
    public Object visit( PageComponent component ) {
      return buildComponentItem( component );
    }

    /**
     * Writes the page name as "id", which must match the page ids written into room layouts, then
     * recurses into the single root component.
     */
    public d buildComponentItem( PageComponent page ) {
      try {
        d json = new d();
        json.a( "id", ( Object )page.getName() );
        json.a( "name", ( Object )page.getTitle() );
        json.a( "margins", buildMargins( page.getConstraints() ) );
        json.a( "component", page.getComponent().accept( this ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * The background style is left out when NONE, the name when null or empty, and row and column
     * spacing when they are 0.
     */
    public d buildGrid( GridComponent grid ) {
      try {
        d json = new d();
        json.a( "type", ( Object )"grid" );
        BackgroundStyle background = grid.getBackgroundStyle();
        if( background != BackgroundStyle.NONE ) {
          json.a( "backgroundStyle", ( Object )background.name() );
        }
        d paramsJson = new d();
        String name = grid.getName();
        if( name != null && !name.isEmpty() ) {
          paramsJson.a( "name", ( Object )name );
        }
        paramsJson.a( "rows", grid.getWidth() );
        paramsJson.a( "columns", grid.getHeight() );
        putIfChanged( paramsJson,
                                     "rowSpacing",
                                     Integer.valueOf( grid.getRowSpacing() ),
                                     Integer.valueOf( 0 ) );
        putIfChanged( paramsJson,
                                     "colSpacing",
                                     Integer.valueOf( grid.getColSpacing() ),
                                     Integer.valueOf( 0 ) );
        json.a( "params", paramsJson );
        b children = new b();
        // Each entry becomes an item with margins, a grid cell extent and the recursively built
        // child component, in entry order.
        for( LayoutEntry entry : grid.getEntries() ) {
          LayoutComponent component = entry.getComponent();
          // Every grid entry's constraints must be a GridExtent; the same object supplies both the
          // margins and the cell position.
          GridExtent constraints = (GridExtent)entry.getConstraints();
          d itemJson = new d();
          d constraintsJson = buildMargins( ( LayoutConstraints )constraints );
          itemJson.a( "margins", constraintsJson );
          d extentJson = buildGridCell( constraints );
          itemJson.a( "extent", extentJson );
          itemJson.a( "component", component.accept( this ) );
          children.a( itemJson );
        }
        json.a( "components", children );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Defaults that are left out: scaling factors of 1, a minimum aspect ratio of 0, and
     * Float.MAX_VALUE or Integer.MAX_VALUE for the upper limits.
     */
    public d buildSqueezeBox( SqueezeComponent squeeze ) {
      try {
        d json = new d();
        json.a( "type", ( Object )"squeeze" );
        d paramsJson = new d();
        putIfChanged( paramsJson,
                                     "widthScalingFactor",
                                     Float.valueOf( squeeze.getWeightX() ),
                                     Float.valueOf( 1f ) );
        putIfChanged( paramsJson,
                                     "heightScalingFactor",
                                     Float.valueOf( squeeze.getWeightY() ),
                                     Float.valueOf( 1f ) );
        putIfChanged( paramsJson,
                                     "minAspectRatio",
                                     Float.valueOf( squeeze.getMinWeight() ),
                                     Float.valueOf( 0f ) );
        putIfChanged( paramsJson,
                                     "maxAspectRatio",
                                     Float.valueOf( squeeze.getMaxWeight() ),
                                     Float.valueOf( Float.MAX_VALUE ) );
        putIfChanged( paramsJson,
                                     "maxWidth",
                                     Integer.valueOf( squeeze.getMaxWidth() ),
                                     Integer.valueOf( Integer.MAX_VALUE ) );
        putIfChanged( paramsJson,
                                     "maxHeight",
                                     Integer.valueOf( squeeze.getMaxHeight() ),
                                     Integer.valueOf( Integer.MAX_VALUE ) );
        json.a( "params", paramsJson );
        json.a( "margins", buildMargins( squeeze.getConstraints() ) );
        json.a( "component", squeeze.getComponent().accept( this ) );
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Refers to the control only by id, so the full control appears once in the top-level controls
     * list.
     */
    public d buildControlComponent( ControlComponent component ) {
      try {
        d json = new d();
        json.a( "type", ( Object )"control" );
        json.a( "controlId", ( Object )component.getControl().getId() );
        LocalizedString label = component.getLabel();
        // The label must be non-null, since isBlank() is called on it directly; a blank label
        // leaves the key out.
        if( !label.isBlank() ) {
          json.a( "label", buildText( label ) );
        }
        return json;
      } catch( c exception ) {
        throw new JsonRuntimeException( exception );
      }
    }

    /**
     * Row and column are always written, while spans equal to 1 are left out.
     */
    private d buildGridCell( GridExtent constraints ) {
      d extentJson = new d();
      extentJson.a( "row", constraints.getRow() );
      extentJson.a( "col", constraints.getColumn() );
      putIfChanged( extentJson,
                                   "rowSpan",
                                   Integer.valueOf( constraints.getRowSpan() ),
                                   Integer.valueOf( 1 ) );
      putIfChanged( extentJson,
                                   "colSpan",
                                   Integer.valueOf( constraints.getColumnSpan() ),
                                   Integer.valueOf( 1 ) );
      return extentJson;
    }

    // returns null when all margins are zero
    private d buildMargins( LayoutConstraints constraints ) {
      // Each side equal to 0 is skipped. For example, margins of top 4, right 0, bottom 0 and left
      // 2 give only "top" and "left".
      d json = new d();
      putIfChanged( json,
                                   "top",
                                   Integer.valueOf( constraints.getMarginTop() ),
                                   Integer.valueOf( 0 ) );
      putIfChanged( json,
                                   "right",
                                   Integer.valueOf( constraints.getMarginRight() ),
                                   Integer.valueOf( 0 ) );
      putIfChanged( json,
                                   "bottom",
                                   Integer.valueOf( constraints.getMarginBottom() ),
                                   Integer.valueOf( 0 ) );
      putIfChanged( json,
                                   "left",
                                   Integer.valueOf( constraints.getMarginLeft() ),
                                   Integer.valueOf( 0 ) );
      return json.a() == 0 ? null : json;
    }
  }
}
