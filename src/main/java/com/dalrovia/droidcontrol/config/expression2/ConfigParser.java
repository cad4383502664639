/*
 * Builds a Profile from a UTF-8 document read from a stream. The text is first copied into a
 * string, then parsed in a fixed order: meta, default language, profile id and label, layout
 * configurations, connections, addresses, controls, pages, rooms, sections and the remaining
 * settings. Each stage resolves ids against maps that earlier stages filled: addresses look up
 * connections, sequences and expressions look up addresses, components look up controls, room
 * layouts look up pages, and sections look up rooms. That order in parseProfile has to be kept.
 * Per-parse state lives in mutable fields, so every call to parse overwrites the state of the
 * previous call.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.ByteArrayAddress;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.DeviceClass;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.DeviceOrientation;
import com.dalrovia.droidcontrol.config.DriverParameter;
import com.dalrovia.droidcontrol.config.HttpAddress;
import com.dalrovia.droidcontrol.config.MultiValueDriver;
import com.dalrovia.droidcontrol.config.IrAddress;
import com.dalrovia.droidcontrol.config.JavascriptAddress;
import com.dalrovia.droidcontrol.config.JavascriptDriver;
import com.dalrovia.droidcontrol.config.JavascriptDriverData;
import com.dalrovia.droidcontrol.config.KnxAddress;
import com.dalrovia.droidcontrol.config.KnxDevice;
import com.dalrovia.droidcontrol.config.Language;
import com.dalrovia.droidcontrol.config.LocaleProvider;
import com.dalrovia.droidcontrol.config.LocalizedString;
import com.dalrovia.droidcontrol.config.MediaAction;
import com.dalrovia.droidcontrol.config.MediaCommand;
import com.dalrovia.droidcontrol.config.Orientation;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.ProfileOptions;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomIcon;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.SheetStyle;
import com.dalrovia.droidcontrol.config.SipServer;
import com.dalrovia.droidcontrol.config.SonosAction;
import com.dalrovia.droidcontrol.config.StringAddress;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlLayout;
import com.dalrovia.droidcontrol.config.control.IndicatorType;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RemoteKey;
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
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.config.util.LocalizedJson;
import com.dalrovia.droidcontrol.config.layout.BackgroundStyle;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.GridComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutComponent;
import com.dalrovia.droidcontrol.config.layout.LayoutConstraints;
import com.dalrovia.droidcontrol.config.layout.PageComponent;
import com.dalrovia.droidcontrol.config.layout.SqueezeComponent;
import com.dalrovia.droidcontrol.util.NameSanitizer;
import com.dalrovia.knx.DataPointType;
import com.dalrovia.knx.GroupAddress;
import com.dalrovia.knx.KnxException;
import org.b.b;
import org.b.c;
import org.b.d;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ConfigParser {

	/**
	 * Passed both to the Profile and to every LocalizedJson label call, so all labels are built
	 * against the same provider.
	 */
	private final LocaleProvider context;
	/**
	 * Set in parseProfile before the first label is parsed. Every parseLabel and
	 * parseOptionalLabel call passes it on, and parsePage uses it to choose the default page
	 * label.
	 */
	private Language defaultLanguage;
	/**
	 * Recreated at the start of each parseProfile. addLabelLanguages adds every language found in
	 * any parsed label, and the finished set is stored on the ProfileOptions just before the
	 * profile is returned.
	 */
	private EnumSet<Language> languages;
	/**
	 * Keyed by Connection.getId(). It is filled before parseAddresses runs, because findConnection
	 * reads it while each address is parsed.
	 */
	private HashMap<String, Connection> connections;
	/**
	 * Keyed by DeviceControl.getKey() after sanitizing. parseAddressName scans it while it is
	 * still being filled, and parseExpression offers its key set as the valid address ids.
	 */
	private HashMap<String, DeviceControl> addresses;
	/**
	 * Keyed by ControlConfig.getId(). It is complete before checkSceneTargets runs and before any
	 * page component calls findControl.
	 */
	private HashMap<String, ControlConfig> controls;
	/**
	 * Keyed by PageComponent.getName(), which holds the page's "id" value. It is read by findPage
	 * while room layouts are parsed.
	 */
	private HashMap<String, PageComponent> pages;
	/**
	 * Keyed by Room.getName(). Sections and defaultRoomId resolve against it through findRoom.
	 */
	private HashMap<String, Room> rooms;
	/**
	 * Format version from meta; parseMeta rejects anything above 8. Lower values switch on legacy
	 * reading: 1 for old KNX type names and a fixed send interval, below 3 for no single-label
	 * blinds, below 4 for a single button sequence, below 5 for one KNX address, and below 8 for
	 * plain-string JS configuration.
	 */
	private int version;

	public ConfigParser(LocaleProvider context) {
		this.context = context;
	}
	
	/**
	 * Reads the whole stream into memory before parsing. copyStream closes the reader in a finally
	 * block, and closing an InputStreamReader also closes the stream that was handed in.
	 */
	public Profile parse(InputStream stream) throws ExpressionException, IOException {
		InputStreamReader reader = new InputStreamReader(stream, charset);
		StringWriter writer = new StringWriter();
		copyStream(reader, writer);
		return parseString(writer.toString());
	}

	/**
	 * The only point where the whole text is handed to the d constructor. Any c raised there or
	 * during parseRoot comes out as an ExpressionException.
	 */
	private Profile parseString(String json) throws ExpressionException {
		try {
			return parseRoot(new d(json));
		} catch (c exception) {
			throw new ExpressionException(exception);
		}
	}

	/**
	 * Meta must be parsed before the profile so that version is set before any version-dependent
	 * branch runs.
	 */
	private Profile parseRoot(d root) throws ExpressionException, c {
		ProfileOptions options = parseMeta(root.o("meta"));
		return parseProfile(root.o("profile"), options);
	}

	/**
	 * Only the upper bound is checked. For example, version 9 throws UNSUPPORTED_VERSION, while 1
	 * through 8 pass, and so do 0 and negative values.
	 */
	private ProfileOptions parseMeta(d meta) throws ExpressionException {
		version = meta.h("version");
		if (version > 8) {
			throw new ExpressionException(ExpressionException.ErrorKind.UNSUPPORTED_VERSION, "Version <= 8 expected");
		}
		ProfileOptions options = new ProfileOptions();
		options.setTimestamp(meta.b("lastModified", 0L));
		options.setVersion(meta.b("revision", 0));
		return options;
	}
	
	private Profile parseProfile(d json, ProfileOptions options) throws ExpressionException, c {
		// default language
		String defaultLanguageName = json.k("defaultLanguage");
		// An unknown code makes fromCode return null, and parsing stops here. This must happen
		// before parseLabel at the profile label, because every label needs defaultLanguage.
		defaultLanguage = Language.fromCode(defaultLanguageName);
		if (defaultLanguage == null) {
			throw new ExpressionException("no such default language: " + defaultLanguageName);
		}
		
		// Reset before the first label so that languages from an earlier parse do not leak into
		// this profile's options.
		languages = EnumSet.noneOf(Language.class);
		
		// profile
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		Profile profile = new Profile(id, label, options, context);
		
		// layouts
		b configs = json.n("layoutConfigurations");
		// Layout placements are registered on the profile before any mappings are parsed. Room
		// layouts later build their own DeviceOrientation values rather than reading this set.
		addLayouts(profile, parseLayoutConfigurations(configs));
		
		// mappings
		connections = parseConnections(json.m("connections"));
		parseAddresses(json.m("addresses"));
		parseControls(json.m("controls"));
		pages = parsePages(json.m("pages"));
		rooms = parseRooms(json.m("rooms"));
		
		// Values are taken from HashMaps, so addresses, connections and controls reach the profile
		// in hash order, not in document order.
		addAddresses(profile, addresses.values());
		addConnections(profile, connections.values());
		addControls(profile, controls.values());
		
		// sections
		addSections(profile, json.m("sections"));

		// other data
		profile.setWelcomeMessage(parseOptionalLabel(json, "welcomeMessage"));
		profile.setShortWelcomeMessage(parseOptionalLabel(json, "shortWelcomeMessage"));
		profile.setAllowedThemes(parseStringSet(json.n("allowedThemes")));
		// navigationMode must name a SheetStyle constant exactly, or parseEnum throws.
		profile.setLayoutStyle(parseEnum(SheetStyle.class, json.k("navigationMode")));
		
		// The room id is looked up only when non-null. A non-null id that names no parsed room
		// throws "No such room".
		String defaultRoomId = json.a("defaultRoomId", null);
		if (defaultRoomId != null) {
			profile.setDefaultRoom(findRoom(defaultRoomId));
		}

		// update options
		options.setLanguages(languages);
		
		// By this point every label, including both welcome messages, has been parsed, so the
		// languages set stored on options is complete.
		return profile;
	}

	/**
	 * A null array yields an empty set. Entries that DeviceOrientation treats as equal collapse
	 * into one element of the HashSet.
	 */
	private HashSet<DeviceOrientation> parseLayoutConfigurations(b array) throws ExpressionException {
		HashSet<DeviceOrientation> result = new HashSet<DeviceOrientation>();
		if (array != null) {
			for (int i = 0; i < array.a(); ++i) {
				d json = array.e(i);
				result.add(parseLayoutConfiguration(json));
			}
		}
		return result;
	}

	/**
	 * Both displaySize and orientation must match enum constant names exactly, or parseEnum
	 * throws.
	 */
	private DeviceOrientation parseLayoutConfiguration(d json) throws ExpressionException {
		DeviceClass size = parseEnum(DeviceClass.class, json.k("displaySize"));
		Orientation orientation = parseEnum(Orientation.class, json.k("orientation"));
		return new DeviceOrientation(size, orientation);
	}

	/**
	 * put returns the previous mapping, so a second connection with the same id is detected and
	 * aborts the parse with its id in the message.
	 */
	private HashMap<String, Connection> parseConnections(b array) throws ExpressionException, c {
		HashMap<String, Connection> connections = new HashMap<String, Connection>();
		for (int i = 0, count = array.a(); i < count; ++i) {
			Connection connection = parseConnection(array.e(i));
			if (connections.put(connection.getId(), connection) != null) {
				throw new ExpressionException("Duplicate connection id " + connection.getId());
			}
		}
		return connections;
	}

	/**
	 * An unknown protocol string fails in parseEnum before the switch is reached. The default
	 * branch is hit only by a ConnectionType constant that has no case here.
	 */
	private Connection parseConnection(d json) throws ExpressionException, c {
		String id = json.k("id");
		String name = json.k("name");
		Connection.ConnectionType type = parseEnum(Connection.ConnectionType.class, json.k("protocol"));
		Connection connection;
		switch (type) {
		case HTTP: 
			connection = parseHttpConnection(json, id, name);
			break;
		case IR: 
			connection = parseIrConnection(json, id, name);
			break;
		case KNX:
			connection = parseKnxConnection(json, id, name);
			break;
		case SONOS:
			connection = parseSonosConnection(json, id, name);
			break;
		case JS:
			connection = parseJsConnection(json, id, name);
			break;
		default:
			throw new IllegalStateException();
		}
		return connection;
	}
	
	/**
	 * A malformed URL string is wrapped as an ExpressionException, so callers only handle one
	 * parse error type.
	 */
	private HttpAddress parseHttpConnection(d json, String id, String name) throws ExpressionException {
		try {
			URL url = new URL(json.k("url"));
			return new HttpAddress(id, name, url);
		} catch (MalformedURLException exception) {
			throw new ExpressionException(exception);
		}
	}
	
	/**
	 * A type value that is not an IrTransType constant is swallowed, and type stays IRTRANS. For
	 * example, "type": "FOO" yields an IRTRANS connection instead of an error.
	 */
	private IrAddress parseIrConnection(d json, String id, String name) {
		String host = json.k("address");
		int port = json.h("port");
		IrAddress.IrTransType type = IrAddress.IrTransType.IRTRANS;
		try {
			 type = parseEnum(IrAddress.IrTransType.class, json.a("type", IrAddress.IrTransType.IRTRANS.name()));
		} catch (ExpressionException exception) {
			// ignore
		}
		int hwVersion = json.b("version", 1);
		return new IrAddress(id, name, host, port, type, hwVersion);
	}
	
	/**
	 * Before version 5 the host and port sit directly on the connection object and give exactly
	 * one entry. From version 5 on, an "addresses" array is read, and an empty one throws c.
	 */
	private KnxDevice parseKnxConnection(d json, String id, String name) throws c {
		ArrayList<MultiValueDriver.NamedValue> addresses = new ArrayList<MultiValueDriver.NamedValue>();
		if (version < 5) {
			MultiValueDriver.NamedValue address = parseKnxAddressEntry(json);
			addresses.add(address);
		} else {
			b jsonAddresses = json.m("addresses");
			if (jsonAddresses.a() == 0) {
				throw new c("KnxConnection must have at least one address!");
			}
			for (int i = 0; i < jsonAddresses.a(); i++) {
				MultiValueDriver.NamedValue address = parseKnxAddressEntry(jsonAddresses.e(i));
				addresses.add(address);
			}
		}
		return new KnxDevice(id, name, addresses);
	}
	
	/**
	 * Unlike KNX, there is no legacy single-address form: every version needs a non-empty
	 * addresses array, otherwise c is thrown.
	 */
	private SonosAction parseSonosConnection(d json, String id, String name) throws c {
		ArrayList<SonosAction.SonosArgument> addresses = new ArrayList<SonosAction.SonosArgument>();
		b jsonAddresses = json.m("addresses");
		if (jsonAddresses.a() == 0) {
			throw new c("SonosConnection must have at least one address!");
		}
		for (int i = 0; i < jsonAddresses.a(); i++) {
			SonosAction.SonosArgument address = parseSonosDeviceRef(jsonAddresses.e(i));
			addresses.add(address);
		}
		return new SonosAction(id, name, addresses);
	}

	/**
	 * The configuration map is keyed by the key names iterated from jsonConfig, not by the "key"
	 * field inside each property object. Before version 8 each value is a plain string, wrapped as
	 * a non-mandatory DriverParameter with null display name and description. From version 8 each
	 * value is an object passed to parseJsProperty.
	 */
	private JavascriptDriver parseJsConnection(d json, String id, String name) throws c {
		String jsCode = json.l("jsCode");
		HashMap<String, DriverParameter> configuration = new HashMap<String, DriverParameter>();
		d jsonConfig = json.p("configuration");
		if (jsonConfig != null) {
			Iterator iter = jsonConfig.b();
			while (iter.hasNext()) {
				String key = (String) iter.next();
				if (version < 8) {
					String value = jsonConfig.k(key);
					configuration.put(key, new DriverParameter(key, value, false, null, null));
				} else {
					configuration.put(key, parseJsProperty(jsonConfig.o(key)));
				}
			}
		}
		String dataJson = json.a("driverData", null);
		// driverData is itself a string, handed to the same d constructor that parses the whole
		// document. A null value leaves the driver without data.
		JavascriptDriverData driverData = dataJson == null ? null : new JavascriptDriverData(new d(dataJson));
		return new JavascriptDriver(id, name, jsCode, configuration, driverData);
	}

	/**
	 * The descriptive labels go through LocalizedJson directly, not through parseLabel, so their
	 * languages are not added to the profile's languages set.
	 */
	private DriverParameter parseJsProperty(d json) {
		String key = json.k("key");
		String value = json.l("value");
		boolean mandatory = json.e("mandatory");
		LocalizedString displayName = LocalizedJson.parseLabel(json, "displayname");
		LocalizedString description = LocalizedJson.parseLabel(json, "description");
		return new DriverParameter(key, value, mandatory, displayName, description);
	}

	private MultiValueDriver.NamedValue parseKnxAddressEntry(d json) {
		String hostAddress = json.k("address");
		int port = json.h("port");
		return new MultiValueDriver.NamedValue(hostAddress, port);
	}

	private SonosAction.SonosArgument parseSonosDeviceRef(d json) {
		String hostAddress = json.l("address");
		int port = json.i("port");
		String serialNumber = json.l("serialNumber");
		return new SonosAction.SonosArgument(hostAddress, port, serialNumber);
	}

	/**
	 * Each address is sanitized before its key is used, so the duplicate check and all later
	 * lookups use the sanitized key. Names are checked for uniqueness in parseAddressName against
	 * the addresses stored so far.
	 */
	private void parseAddresses(b array) throws ExpressionException {
		addresses = new HashMap<String, DeviceControl>();
		for (int i = 0, length = array.a(); i < length; ++i) {
			DeviceControl address = parseAddress(array.e(i));
			NameSanitizer.sanitize(address);
			if (addresses.put(address.getKey(), address) != null) {
				throw new ExpressionException("Duplicate address id " + address.getKey());
			}
		}
	}

	/**
	 * The connection found by connectionId decides which DeviceControl subclass is built. Each
	 * cast matches the class parseConnection creates for that protocol.
	 */
	private DeviceControl parseAddress(d json) throws ExpressionException {
		String id = json.k("id");
		String name = parseAddressName(json);
		int refreshInterval = json.i("refreshInterval");
		String connectionId = json.k("connectionId");
		Connection connection = findConnection(connectionId);
		
		final DeviceControl address;
		switch (connection.getType()) {
		case HTTP:
			address = new StringAddress(id, (HttpAddress) connection, name);
			break;
		case IR:
			address = new ByteArrayAddress(id, (IrAddress) connection, name);
			break;
		case SONOS:
			// Two layouts exist. When commandType is empty, "type" holds the MediaCommand and the
			// value type is VOID. Otherwise commandType holds the command and "type" holds the
			// MediaValueType. For example, commandType "" with type X gives command X and VOID.
			String commandTypeName = json.l("commandType");
			if (commandTypeName.isEmpty()) {
				// legacy without type
				MediaCommand command = parseEnum(MediaCommand.class, json.k("type"));
				address = new MediaAction(id, (SonosAction) connection, name, command, MediaAction.MediaValueType.VOID);
			} else {
				// new with multiple command types
				MediaCommand command = parseEnum(MediaCommand.class, commandTypeName);
				MediaAction.MediaValueType type = parseEnum(MediaAction.MediaValueType.class, json.k("type"));
				address = new MediaAction(id, (SonosAction) connection, name, command, type);
			}
			break;
		case KNX:
			// The data type goes through parseDataType, so version 1 profiles use the legacy
			// names. At least one of the two group addresses must be present, or the address is
			// rejected with its JSON in the message.
			DataPointType type = parseDataType(json.k("type"));
			GroupAddress readAddress = parseOptionalGroupAddress(json, "readAddress");
			GroupAddress writeAddress = parseOptionalGroupAddress(json, "writeAddress");
			if (readAddress == null && writeAddress == null) {
				throw new ExpressionException("KNX address is missing both read and write addresses: " + json);
			}
			address = new KnxAddress(id, (KnxDevice) connection, type, name, readAddress, writeAddress);
			break;
		case JS:
			boolean canRead = json.e("canRead");
			boolean canWrite = json.e("canWrite");
			String propertyName = json.k("propertyName");
			String jsType = json.l("type");
			// An empty type falls back to STRING, so older JS addresses without a type still
			// parse.
			if (jsType.isEmpty()) {
				jsType = JavascriptAddress.JavascriptDataType.STRING.name();
			}
			JavascriptAddress.JavascriptDataType jsDatatype = parseEnum(JavascriptAddress.JavascriptDataType.class, jsType);
			// Icon and range values are set after construction. The declared type of address is
			// DeviceControl, hence the casts.
			address = new JavascriptAddress(id, (JavascriptDriver) connection, name, propertyName, jsDatatype, canRead, canWrite);
			((JavascriptAddress) address).setIconName(json.l("iconName"));
			((JavascriptAddress) address).setIconId(json.b("iconId", -1));
			((JavascriptAddress) address).setMinValue(json.b("rangeFrom", -1.0d));
			((JavascriptAddress) address).setMaxValue(json.b("rangeTo", -1.0d));
			break;
		default:
			throw new IllegalStateException("Unhandled connection type: " + connection.getType());
		}
		
		// refreshInterval is stored as the address refreshInterval.
		address.setRefreshInterval(refreshInterval);
		return address;
	}

	/**
	 * Rejects an empty name, and any name exactly equal (case-sensitive) to one already stored.
	 * Each call scans all earlier addresses, so total work grows quadratically with the address
	 * count.
	 */
	private String parseAddressName(d json) throws ExpressionException {
		String name = json.k("name");
		if (name.isEmpty()) {
			throw new ExpressionException("Empty address name: " + json.toString());
		}
		for (DeviceControl address : addresses.values()) {
			if (address.getName().equals(name)) {
				throw new ExpressionException("Duplicate address name: " + name);
			}
		}
		return name;
	}

	/**
	 * Only version 1 uses the legacy spelling table. Every other accepted version expects
	 * DataPointType constant names as written.
	 */
	private DataPointType parseDataType(String text) throws ExpressionException {
		switch (version) {
		case 1:
			return parseKnxDataType(text);
		default:
			return parseEnum(DataPointType.class, text);
		}
	}

	/**
	 * Legacy names mostly match the constants, except that KNX_CONTROLLED_3 maps to CONTROLLED_3
	 * and KNX_FLOAT_16 maps to FLOAT_16. Any other string throws "Unexpected data type".
	 */
	private DataPointType parseKnxDataType(String text) throws ExpressionException {
		if (text.equals("BOOLEAN")) {
			return DataPointType.BOOLEAN;
		}
		if (text.equals("SIGNED_8")) {
			return DataPointType.SIGNED_8;
		}
		if (text.equals("UNSIGNED_8")) {
			return DataPointType.UNSIGNED_8;
		}
		if (text.equals("SIGNED_16")) {
			return DataPointType.SIGNED_16;
		}
		if (text.equals("UNSIGNED_16")) {
			return DataPointType.UNSIGNED_16;
		}
		if (text.equals("KNX_CONTROLLED_3")) {
			return DataPointType.CONTROLLED_3;
		}
		if (text.equals("KNX_FLOAT_16")) {
			return DataPointType.FLOAT_16;
		}
		throw new ExpressionException("Unexpected data type: " + text);
	}

	/**
	 * Returns null when the lookup gives null. A present but invalid group address string raises
	 * KnxException, which is rethrown as ExpressionException.
	 */
	private GroupAddress parseOptionalGroupAddress(d json, String key) throws ExpressionException {
		GroupAddress result = null;
		String value = json.a(key, null);
		if (value != null) {
			try {
				result = GroupAddress.parse(value);
			} catch (KnxException exception) {
				throw new ExpressionException(exception);
			}
		}
		return result;
	}

	/**
	 * The scene check runs only after every control is stored, because a scene button may name
	 * controls that appear later in the array.
	 */
	private void parseControls(b array) throws ExpressionException {
		controls = new HashMap<String, ControlConfig>();
		for (int i = 0, count = array.a(); i < count; ++i) {
			ControlConfig config = parseControlEntry(array.e(i));
			if (controls.put(config.getId(), config) != null) {
				throw new ExpressionException("Duplicate control id " + config.getId());
			}
		}
		checkSceneTargets(controls);
	}

	/**
	 * The note is applied after type-specific parsing, so every control kind carries it, whatever
	 * its type.
	 */
	private ControlConfig parseControlEntry(d json) throws ExpressionException {
		ControlConfig config = parseControlByType(json);
		config.setNote(json.l("note"));
		return config;
	}

	/**
	 * Type strings are compared exactly, including spaces, for example "slider switch". Anything
	 * else is rejected with the type in the message.
	 */
	private ControlConfig parseControlByType(d json) throws ExpressionException {
		final ControlConfig config;
		String type = json.k("type");
		if (type.equals("label")) {
			config = parseLabelControl(json);
		} else if (type.equals("value display")) {
			config = parseValueDisplayControl(json);
		} else if (type.equals("button")) {
			config = parseButtonControl(json);
		} else if (type.equals("media button")) {
			config = parseMediaButtonControl(json);
		} else if (type.equals("switch")) {
			config = parseSwitchControl(json);
		} else if (type.equals("slider")) {
			config = parseSliderControl(json);
		} else if (type.equals("slider switch")) {
			config = parseSliderSwitchControl(json);
		} else if (type.equals("snapper")) {
			config = parseSnapperControl(json);
		} else if (type.equals("snapper switch")) {
			config = parseSnapperSwitchControl(json);
		} else if (type.equals("blinds")) {
			config = parseBlindsControl(json);
		} else if (type.equals("webcam")) {
			config = parseWebcamControl(json);
		} else if (type.equals("rgb")) {
			config = parseRgbControl(json);
		} else if (type.equals("squeeze box")) {
			config = parseSqueezeBoxControl(json);
		} else if (type.equals("sip")) {
			config = parseSipControl(json);
		} else if (type.equals("scene button")) {
			config = parseSceneButtonControl(json);
		} else {
			throw new ExpressionException("Invalid control type: " + type);
		}
		return config;
	}
	
	/**
	 * The style is optional. When present it is stored on the label itself, not on the
	 * LabelConfig.
	 */
	private LabelConfig parseLabelControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		ControlLayout style = parseControlStyle(json);
		if (style != null) {
			label.setStyle(style);
		}
		return new LabelConfig(id, label);
	}

	/**
	 * Returns null when no style object is found. When one is present, size and both alignments
	 * must be valid constants.
	 */
	private ControlLayout parseControlStyle(d json) throws ExpressionException {
		d styleJson = json.p("style");
		final ControlLayout style;
		if (styleJson == null) {
			style = null;
		} else {
			ControlLayout.Size size = parseEnum(ControlLayout.Size.class, styleJson.k("size"));
			ControlLayout.HorizontalAlign horizontalAlign = parseEnum(ControlLayout.HorizontalAlign.class, styleJson.k("horizontalAlignment"));
			ControlLayout.VerticalAlign verticalAlign = parseEnum(ControlLayout.VerticalAlign.class, styleJson.k("verticalAlignment"));
			boolean isBold = styleJson.e("bold");
			boolean isItalic = styleJson.e("italic");
			style = new ControlLayout(horizontalAlign, verticalAlign, size, isBold, isItalic);
		}
		return style;
	}

	/**
	 * valueExpression may reference any known address but no variables, because it goes through
	 * parseExpression.
	 */
	private ValueDisplayConfig parseValueDisplayControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		boolean visibleLabel = json.e("visibleLabel");
		Expression valueExpression = parseExpression(json.k("valueExpression"));
		LocalizedString valueDescription = parseOptionalLabel(json, "valueDescription");
		LocalizedString unitString = parseOptionalLabel(json, "unitString");
		int precision = json.h("precision");
		List<ValueDisplayConfig.DisplayText> displayTexts = parseDisplayTexts(json.n("displayTexts"));
		return new ValueDisplayConfig(id, label, visibleLabel, valueExpression, valueDescription, unitString, precision, displayTexts);
	}

	/**
	 * Display-text expressions get an empty address-id set, so they can only use
	 * ValueDisplayConfig.VARIABLES, not address references. A null array yields an empty list.
	 */
	private List<ValueDisplayConfig.DisplayText> parseDisplayTexts(b array) throws ExpressionException {
		ArrayList<ValueDisplayConfig.DisplayText> result = new ArrayList<ValueDisplayConfig.DisplayText>();
		if (array != null) {
			for (int i = 0, count = array.a(); i < count; ++i) {
				d json = array.e(i);
				Expression expression = parseAddressExpression(json.k("expression"), Collections.<String> emptySet(), ValueDisplayConfig.VARIABLES);
				LocalizedString text = parseLabel(json, "label");
				result.add(new ValueDisplayConfig.DisplayText(expression, text));
			}
		}
		return result;
	}

	/**
	 * Before version 4 only "buttonSequence" exists and pressButtonSequence stays null. From
	 * version 4 the release and press sequences are read separately.
	 */
	private ButtonConfig parseButtonControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		ActionList buttonSequence = null;
		ActionList pressButtonSequence = null;
		if (version < 4) {
			buttonSequence = parseSequence(json.m("buttonSequence"));
		} else {
			buttonSequence = parseSequence(json.m("releaseButtonSequence"));
			pressButtonSequence = parseSequence(json.m("pressButtonSequence"));
		}
		return new ButtonConfig(id, label, buttonSequence, pressButtonSequence);
	}

	/**
	 * The symbol is read from "note", the same key that parseControlEntry later stores as the
	 * control's note.
	 */
	private MediaButtonConfig parseMediaButtonControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		String symbol = json.l("note");
		RemoteKey buttonType = parseEnum(RemoteKey.class, json.k("buttonType"));
		ActionList buttonSequence = parseSequence(json.m("buttonSequence"));
		return new MediaButtonConfig(id, label, symbol, buttonType, buttonSequence);
	}

	/**
	 * The sequence may use SwitchConfig.VARIABLES, but switchExpression goes through
	 * parseExpression and may reference only addresses.
	 */
	private SwitchConfig parseSwitchControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		Set<VariableRef> variables = SwitchConfig.VARIABLES;
		ActionList switchSequence = parseSwitchSequence(json.m("switchSequence"), variables);
		Expression switchExpression = parseExpression(json.k("switchExpression"));
		return new SwitchConfig(id, label, switchSequence, switchExpression);
	}

	/**
	 * The slider sequence may use SliderConfig.VARIABLES, while sliderExpression accepts address
	 * references only.
	 */
	private SliderConfig parseSliderControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		Set<VariableRef> variables = SliderConfig.VARIABLES;
		IndicatorType style = parseEnum(IndicatorType.class, json.k("symbols"));
		ActionList sliderSequence = parseVariableSequence(json.m("sliderSequence"), variables);
		Expression sliderExpression = parseExpression(json.k("sliderExpression"));
		int sliderSendInterval = json.h("sliderSendInterval");
		return new SliderConfig(id, label, style, sliderSequence, sliderExpression, sliderSendInterval);
	}

	private SliderSwitchConfig parseSliderSwitchControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		// One variable set serves both the slider and the switch sequences of this control.
		Set<VariableRef> variables = SliderSwitchConfig.VARIABLES;
		IndicatorType style = parseEnum(IndicatorType.class, json.k("symbols"));
		ActionList sliderSequence = parseVariableSequence(json.m("sliderSequence"), variables);
		Expression sliderExpression = parseExpression(json.k("sliderExpression"));
		int sliderSendInterval = json.h("sliderSendInterval");
		ActionList switchSequence = parseSwitchSequence(json.m("switchSequence"), variables);
		Expression switchExpression = parseExpression(json.k("switchExpression"));
		return new SliderSwitchConfig(id, label, style, sliderSequence, sliderExpression, sliderSendInterval, switchSequence, switchExpression);
	}

	private SnapperConfig parseSnapperControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		IndicatorType style = parseEnum(IndicatorType.class, json.k("symbols"));
		ActionList snapperPositiveSequence = parseSequence(json.m("snapperPositiveSequence"));
		ActionList snapperNegativeSequence = parseSequence(json.m("snapperNegativeSequence"));
		// Version 1 ignores the stored value and uses 200, as parseSendInterval shows.
		int snapperSendInterval = parseSendInterval(json, "snapperSendInterval");
		return new SnapperConfig(id, label, style, snapperPositiveSequence, snapperNegativeSequence, snapperSendInterval);
	}

	private SnapperSwitchConfig parseSnapperSwitchControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		Set<VariableRef> variables = SnapperSwitchConfig.VARIABLES;
		IndicatorType style = parseEnum(IndicatorType.class, json.k("symbols"));
		ActionList snapperPositiveSequence = parseSequence(json.m("snapperPositiveSequence"));
		ActionList snapperNegativeSequence = parseSequence(json.m("snapperNegativeSequence"));
		int snapperSendInterval = parseSendInterval(json, "snapperSendInterval");
		ActionList switchSequence = parseSwitchSequence(json.m("switchSequence"), variables);
		Expression switchExpression = parseExpression(json.k("switchExpression"));
		return new SnapperSwitchConfig(id, label, style, snapperPositiveSequence, snapperNegativeSequence, snapperSendInterval, switchSequence, switchExpression);
	}

	// version 1 profiles use a fixed send interval
	private int parseSendInterval(d json, String key) {
		switch (version) {
		case 1:
			return 200;
		default:
			return json.h(key);
		}
	}

	private BlindsConfig parseBlindsControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		// Depends on version: before version 3 it is always false and the key is not read.
		boolean useSingleLabel = parseUseSingleLabel(json);
		IndicatorType style = parseEnum(IndicatorType.class, json.k("symbols"));
		LocalizedString downLabel = parseOptionalLabel(json, "downLabel");
		ActionList downClickSequence = parseSequence(json.m("downClickSequence"));
		ActionList downLongPressSequence = parseSequence(json.m("downLongPressSequence"));
		LocalizedString upLabel = parseOptionalLabel(json, "upLabel");
		ActionList upClickSequence = parseSequence(json.m("upClickSequence"));
		ActionList upLongPressSequence = parseSequence(json.m("upLongPressSequence"));
		return new BlindsConfig(id, label, useSingleLabel, style, downLabel, downClickSequence, downLongPressSequence, upLabel, upClickSequence, upLongPressSequence);
	}

	private boolean parseUseSingleLabel(d json) {
		return version < 3 ? false : json.e("useSingleLabel");
	}

	/**
	 * Has no label, so a webcam control contributes no languages to the profile.
	 */
	private WebcamViewerConfig parseWebcamControl(d json) {
		String id = json.k("id");
		String url = json.k("url");
		int refreshInterval = json.h("refreshInterval");
		boolean motionJpeg = json.e("motionJpeg");
		return new WebcamViewerConfig(id, url, refreshInterval, motionJpeg);
	}

	/**
	 * The colour has three separate expressions. The send interval is read from
	 * "sliderSendInterval", and one variable set covers both the rgb and the switch sequences.
	 */
	private RgbConfig parseRgbControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		Set<VariableRef> variables = RgbConfig.VARIABLES;
		ActionList rgbSequence = parseVariableSequence(json.m("rgbSequence"), variables);
		Expression redExpression = parseExpression(json.k("redExpression"));
		Expression greenExpression = parseExpression(json.k("greenExpression"));
		Expression blueExpression = parseExpression(json.k("blueExpression"));
		int redSendInterval = json.h("sliderSendInterval");
		ActionList switchSequence = parseSwitchSequence(json.m("switchSequence"), variables);
		Expression switchExpression = parseExpression(json.k("switchExpression"));
		boolean showColorIndicator = json.b("showColorIndicator", true);
		boolean showColorPresets = json.b("showColorPresets", true);
		return new RgbConfig(id, label, rgbSequence, redExpression, greenExpression, blueExpression, redSendInterval, switchSequence, switchExpression, showColorIndicator, showColorPresets);
	}

	private SqueezeBoxRemoteConfig parseSqueezeBoxControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		String host = json.k("host");
		int port = json.h("port");
		String userName = json.k("userName");
		String password = json.k("password");
		return new SqueezeBoxRemoteConfig(id, label, host, port, userName, password);
	}

	/**
	 * The local profile is read strictly, and the peer is read with fallback set, so the peer's
	 * user name, password and domain may come back null.
	 */
	private SipCallConfig parseSipControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		SipServer local = parseLocalSipProfile(json.o("localSipProfile"));
		SipServer peer = parseSipProfile(json.o("peerSipProfile"), true);
		String tones = json.k("dtmfTones");
		return new SipCallConfig(id, label, local, peer, tones);
	}
	
	private SipServer parseLocalSipProfile(d json) throws ExpressionException {
		return parseSipProfile(json, false);
	}
	
	/**
	 * With fallback true, userName, password and sipDomain are read through the two-argument form
	 * with null, like the other optional fields. With fallback false they use the one-argument
	 * form. The protocol must still name a SipTransport constant.
	 */
	private SipServer parseSipProfile(d json, boolean fallback) throws ExpressionException {
		String userName = fallback ? json.a("userName", null) : json.k("userName");
		String password = fallback ? json.a("password", null) : json.k("password");
		String authUserName = json.a("authUserName", null);
		String domain = fallback ? json.a("sipDomain", null) : json.k("sipDomain");
		int port = json.b("port", 5060);
		SipServer.SipTransport transport = parseEnum(SipServer.SipTransport.class, json.a("protocol", SipServer.SipTransport.UDP.name()));
		String proxyAddress = json.a("proxyAddress", null);
		boolean sendKeepAlive = json.b("sendKeepAlive", false);
		
		// Optional values are applied only when non-null, so SipServer keeps whatever it holds for
		// fields left unset.
		SipServer profile = new SipServer(userName, domain, port);
		if (password != null) {
			profile.setPassword(password);
		}
		if (authUserName != null) {
			profile.setAuthUser(authUserName);
		}
		profile.setTransport(transport);
		if (proxyAddress != null) {
			profile.setProxy(proxyAddress);
		}
		profile.setSendKeepAlive(sendKeepAlive);
		return profile;
	}

	/**
	 * Target ids are stored unchecked here. checkSceneTargets validates them once all controls are
	 * parsed.
	 */
	private SceneButtonConfig parseSceneButtonControl(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		SceneButtonConfig config = new SceneButtonConfig(id, label);
		config.setTargetControlIds(parseTargetControlIds(json.n("targetControlIds")));
		return config;
	}
	
	/**
	 * A null array gives an immutable empty set. Duplicate ids collapse in the HashSet.
	 */
	private Set<String> parseTargetControlIds(b array) {
		Set<String> result;
		if (array == null) {
			result = Collections.emptySet();
		} else {
			HashSet<String> ids = new HashSet<String>();
			result = ids;
			for (int i = 0, count = array.a(); i < count; ++i) {
				ids.add(array.d(i));
			}
		}
		return result;
	}

	/**
	 * Allows references to any parsed address but no variables. This is why all addresses must be
	 * parsed before any control.
	 */
	private Expression parseExpression(String query) throws ExpressionException {
		return parseAddressExpression(query, addresses.keySet(), Collections.<VariableRef> emptySet());
	}

	private Expression parseVariableExpression(String query, final Set<VariableRef> variables) throws ExpressionException {
		return parseAddressExpression(query, addresses.keySet(), variables);
	}

	/**
	 * Null or empty text is rejected up front. The resolver accepts a name if it parses to the
	 * "addr" namespace with a known address id, or if it equals one of the allowed variables.
	 * Otherwise it returns null, and DefaultExpressionParser decides what follows. With an empty
	 * addressIds set, as for display texts, no address reference resolves.
	 */
	private Expression parseAddressExpression(String query, final Set<String> addressIds, final Set<VariableRef> variables) throws ExpressionException {
		if (query == null || query.length() == 0) {
			throw new ExpressionException("missing expression");
		}
		VariableResolver resolver = new VariableResolver() {
			@Override
			public VariableRef resolve(String name) {
				VariableRef variableName = VariableRef.parse(name);
				if (variableName.namespace.equals("addr") && addressIds.contains(variableName.name)) {
					return variableName;
				}
				if (variables.contains(variableName)) {
					return variableName;
				}
				return null;
			}
		};
		DefaultExpressionParser parser = new DefaultExpressionParser(resolver);
		return parser.parse(query);
	}

	/**
	 * The three sequence entry points all delegate to parseSequenceItems. This one allows no
	 * variables, so its write expressions may only reference addresses.
	 */
	private ActionList parseSequence(b array) throws ExpressionException {
		return parseSequenceItems(array, Collections.<VariableRef> emptySet());
	}

	private ActionList parseVariableSequence(b array, Set<VariableRef> variables) throws ExpressionException {
		return parseSequenceItems(array, variables);
	}
	
	private ActionList parseSwitchSequence(b array, Set<VariableRef> variables) throws ExpressionException {
		return parseSequenceItems(array, variables);
	}

	/**
	 * Actions keep document order. Entries whose action is neither "write" nor "pause" are skipped
	 * silently, and a null array yields an empty list.
	 */
	private ActionList parseSequenceItems(b array, Set<VariableRef> variables) throws ExpressionException {
		ActionList result = new ActionList();
		if (array != null) {
			for (int i = 0, count = array.a(); i < count; ++i) {
				d json = array.e(i);
				String action = json.k("action");
				if (action.equals("write")) {
					result.add(parseWriteAction(json, variables));
				} else if (action.equals("pause")) {
					result.add(parsePauseAction(json));
				}
			}
		}
		return result;
	}
	
	/**
	 * The target address must exist. The value expression may use both addresses and the variables
	 * of the owning control.
	 */
	private ActionList.WriteAction parseWriteAction(d json, Set<VariableRef> variables) throws ExpressionException {
		DeviceControl address = findAddress(json.k("addressId"));
		Expression expression = parseVariableExpression(json.k("expression"), variables);
		return new ActionList.WriteAction(address, expression);
	}					
	
	/**
	 * Zero is accepted as a pause. Only negative delays are rejected.
	 */
	private ActionList.PauseAction parsePauseAction(d json) throws ExpressionException {
		int delay = json.h("pause");
		if (delay < 0) {
			throw new ExpressionException("delay < 0: " + delay);
		}
		return new ActionList.PauseAction(delay);
	}

	private void checkSceneTargets(HashMap<String, ControlConfig> controls) throws ExpressionException {
		for (ControlConfig config : controls.values()) {
			if (config instanceof SceneButtonConfig) {
				checkSceneTarget(controls, (SceneButtonConfig) config);
			}
		}
	}
	
	/**
	 * Each target id must name a parsed control whose isSceneCapable() is true. The error message
	 * names the scene button by its label.
	 */
	private void checkSceneTarget(HashMap<String, ControlConfig> controls, SceneButtonConfig config) throws ExpressionException {
		for (String id : config.getTargetControlIds()) {
			ControlConfig target = controls.get(id);
			if (target == null) {
				throw new ExpressionException("Scene Button " + config.getLabel() + ": no such target: " + id);
			}
			if (!target.isSceneCapable()) {
				throw new ExpressionException("Scene Button " + config.getLabel() + ": target " + id + " is not scene capable");
			}
		}
	}
	
	/**
	 * Pages are keyed by getName(), which parsePage fills from "id". Duplicate ids throw.
	 */
	private HashMap<String, PageComponent> parsePages(b array) throws ExpressionException, c {
		HashMap<String, PageComponent> pages = new HashMap<String, PageComponent>();
		for (int i = 0, count = array.a(); i < count; ++i) {
			PageComponent page = parsePage(array.e(i));
			if (pages.put(page.getName(), page) != null) {
				throw new ExpressionException("Duplicate page id " + page.getName());
			}
		}
		return pages;
	}

	/**
	 * An empty type means a nested page, so pages can contain pages. The methods recurse through
	 * parsePage, parseGridComponent and parseSqueezeComponent, with depth set by the document.
	 */
	private LayoutComponent parseComponent(d json) throws ExpressionException, c {
		String type = json.l("type");
		LayoutComponent component;
		if (type.isEmpty()) {
			component = parsePage(json);
		} else if (type.equals("grid")) {
			component = parseGridComponent(json);
		} else if (type.equals("squeeze")) {
			component = parseSqueezeComponent(json);
		} else if (type.equals("control")) {
			component = parseControlComponent(json);
		} else {
			throw new ExpressionException("Unexpected component type: " + type);
		}
		return component;
	}

	/**
	 * The check on "type" throws "page expected" with that type value. A page with no name gets
	 * "Seite" when the default language is German and "Page" otherwise.
	 */
	private PageComponent parsePage(d json) throws ExpressionException, c {
		String name = json.k("id");
		if (json.b("type")) {
			throw new ExpressionException("page expected: " + json.c("type"));
		}
		String label = json.l("name");
		if (label == null || label.isEmpty()) {
			label = defaultLanguage == Language.GERMAN ? "Seite" : "Page";
		}
		d componentJson = json.o("component");
		LayoutComponent child = parseComponent(componentJson);
		PageComponent.PageConstraints constraints = new PageComponent.PageConstraints();
		parseMargins(json.p("margins"), constraints);
		return new PageComponent(name, label, child, constraints);
	}
		
	/**
	 * Name, size and spacing sit in "params", while backgroundStyle sits on the component itself,
	 * with NONE as the fallback name. Each child entry wraps a component, an extent and optional
	 * margins, and the margins are stored on the extent.
	 */
	private GridComponent parseGridComponent(d json) throws ExpressionException, c {
		d params = json.o("params");
		
		// read spec
		String label = params.l("name");
		int rows = params.h("rows");
		int columns = params.h("columns");
		int rowSpacing = params.i("rowSpacing");
		int columnSpacing = params.i("colSpacing");
		BackgroundStyle backgroundStyle = parseEnum(BackgroundStyle.class, json.a("backgroundStyle", BackgroundStyle.NONE.name()));

		// create component
		GridComponent grid = new GridComponent(label, rows, columns);
		grid.setSpacing(rowSpacing, columnSpacing);
		grid.setBackgroundStyle(backgroundStyle);

		// add components
		b components = json.m("components");
		for (int i = 0, length = components.a(); i < length; ++i) {
			d child = components.e(i);
			d componentJson = child.o("component");
			LayoutComponent component = parseComponent(componentJson);
			GridComponent.GridExtent extent = parseGridExtent(child.o("extent"));
			parseMargins(child.p("margins"), extent);
			grid.addComponent(component, extent);
		}
		return grid;
	}
	
	private GridComponent.GridExtent parseGridExtent(d json) {
		int row = json.h("row");
		int column = json.h("col");
		int rowSpan = json.b("rowSpan", 1);
		int columnSpan = json.b("colSpan", 1);
		return new GridComponent.GridExtent(row, column, rowSpan, columnSpan);
	}

	/**
	 * Scaling factors, aspect bounds and maximum sizes come from "params" with the fallbacks
	 * shown. setMaxSize takes height before width.
	 */
	private SqueezeComponent parseSqueezeComponent(d json) throws ExpressionException, c {
		d params = json.o("params");
		float widthScalingFactor = parseFloat(params, "widthScalingFactor", 1.0f);
		float heightScalingFactor = parseFloat(params, "heightScalingFactor", 1.0f);
		float minAspectRatio = parseFloat(params, "minAspectRatio", 0.0f);
		float maxAspectRatio = parseFloat(params, "maxAspectRatio", Float.MAX_VALUE);
		int maxWidth = params.b("maxWidth", Integer.MAX_VALUE);
		int maxHeight = params.b("maxHeight", Integer.MAX_VALUE);
		d componentJson = json.o("component");
		LayoutComponent child = parseComponent(componentJson);
		SqueezeComponent.SqueezeConstraints constraints = new SqueezeComponent.SqueezeConstraints();
		parseMargins(json.p("margins"), constraints);
		SqueezeComponent squeeze = new SqueezeComponent(child, constraints);
		squeeze.setWeight(widthScalingFactor, heightScalingFactor);
		squeeze.setWeightRange(minAspectRatio, maxAspectRatio);
		squeeze.setMaxSize(maxHeight, maxWidth);
		return squeeze;
	}

	/**
	 * The control must exist in the controls map. The same control may be placed by several
	 * components, each with its own optional label.
	 */
	private ControlComponent parseControlComponent(d json) throws ExpressionException {
		ControlConfig control = findControl(json.k("controlId"));
		LocalizedString label = parseOptionalLabel(json, "label");
		return new ControlComponent(control, label);
	}
	
	private HashMap<String, Room> parseRooms(b array) throws ExpressionException {
		HashMap<String, Room> rooms = new HashMap<String, Room>();
		for (int i = 0, count = array.a(); i < count; i++) {
			Room room = parseRoom(array.e(i));
			if (rooms.put(room.getName(), room) != null) {
				throw new ExpressionException("Duplicate room id " + room.getName());
			}
		}
		return rooms;
	}

	/**
	 * The pin is optional. Layouts are appended to the room's own list in document order.
	 */
	private Room parseRoom(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		RoomIcon icon = parseEnum(RoomIcon.class, json.k("symbol"));
		String pin = json.a("pin", null);
		Room room = new Room(id, label, icon, pin);
		ArrayList<RoomLayout> layouts = room.getLayoutList();
		b jsonLayouts = json.m("layouts");
		for (int i = 0, count = jsonLayouts.a(); i < count; i++) {
			d jsonLayout = jsonLayouts.e(i);
			layouts.add(parseRoomLayout(jsonLayout));
		}
		return room;
	}
	
	/**
	 * The compatibility pair picks the device class and orientation. Each page id must resolve,
	 * and one page may appear in several layouts or rooms.
	 */
	private RoomLayout parseRoomLayout(d json) throws ExpressionException {
		d jsonCompatibility = json.o("compatibility");
		DeviceClass deviceClass = parseEnum(DeviceClass.class, jsonCompatibility.k("displaySize"));
		Orientation orientation = parseEnum(Orientation.class, jsonCompatibility.k("orientation"));
		RoomLayout layout = new RoomLayout(new DeviceOrientation(deviceClass, orientation));
		ArrayList<PageComponent> pages = layout.getItems();
		b pageIds = json.m("pageIds");
		for (int i = 0, count = pageIds.a(); i < count; i++) {
			String pageId = pageIds.d(i);
			pages.add(findPage(pageId));
		}
		return layout;
	}
	
	private Section parseSection(d json) throws ExpressionException {
		String id = json.k("id");
		LocalizedString label = parseLabel(json, "label");
		Section section = new Section(id, label);
		ArrayList<Room> roomList = section.getRoomList();
		b roomIds = json.m("roomIds");
		for (int i = 0, count = roomIds.a(); i < count; i++) {
			String roomId = roomIds.d(i);
			roomList.add(findRoom(roomId));
		}
		return section;
	}

	private void addLayouts(Profile config, HashSet<DeviceOrientation> layouts) {
		for (DeviceOrientation layout : layouts) {
			config.addPlacement(layout);
		}
		
	}

	private void addAddresses(Profile config, Collection<DeviceControl> addresses) {
		for (DeviceControl address : addresses) {
			config.addAction(address);
		}
	}
	
	private void addConnections(Profile config, Collection<Connection> connections) {
		for (Connection connection : connections) {
			config.addConnection(connection);
		}
	}
	
	private void addControls(Profile config, Collection<ControlConfig> controls) {
		for (ControlConfig control : controls) {
			config.addControl(control);
		}
	}

	/**
	 * Across all sections, each room may be referenced only once. This is checked before the
	 * section id, so a repeated room is reported even if the id is also repeated. Sections are
	 * appended in document order.
	 */
	private void addSections(Profile config, b array) throws ExpressionException {
		ArrayList<Section> sections = config.getSections();
		HashSet<String> roomIds = new HashSet<String>();
		HashSet<String> sectionIds = new HashSet<String>();
		for (int i = 0, count = array.a(); i < count; i++) {
			Section section = parseSection(array.e(i));
			for (Room room : section.getRoomList()) {
				if (!roomIds.add(room.getName())) {
					throw new ExpressionException("Rooms cannot be references multiple times: " + room.getName());
				}
			}
			if (!sectionIds.add(section.getName())) {
				throw new ExpressionException("Duplicate section id " + section.getName());
			}
			sections.add(section);
		}
	}

	/**
	 * A null array yields an empty set, and repeated strings collapse.
	 */
	private Set<String> parseStringSet(b array) {
		HashSet<String> result = new HashSet<String>();
		if (array != null) {
			for (int i = 0, count = array.a(); i < count; ++i) {
				result.add(array.d(i));
			}
		}
		return result;
	}
	
	/**
	 * Each find method looks up an id and throws "No such …" when it is absent. They are only
	 * called once the matching map has been filled.
	 */
	private Connection findConnection(String connectionId) throws ExpressionException {
		Connection connection = connections.get(connectionId);
		if (connection == null) {
			throw new ExpressionException("No such connection: " + connectionId);
		}
		return connection;
	}
	
	private DeviceControl findAddress(String addressId) throws ExpressionException {
		DeviceControl address = addresses.get(addressId);
		if (address == null) {
			throw new ExpressionException("No such address: " + addressId);
		}
		return address;
	}
	
	private ControlConfig findControl(String controlId) throws ExpressionException {
		ControlConfig control = controls.get(controlId);
		if (control == null) {
			throw new ExpressionException("No such control: " + controlId);
		}
		return control;
	}
	
	private PageComponent findPage(String pageId) throws ExpressionException {
		PageComponent page = pages.get(pageId);
		if (page == null) {
			throw new ExpressionException("No such page: " + pageId);
		}
		return page;
	}
	
	private Room findRoom(String roomId) throws ExpressionException {
		Room room = rooms.get(roomId);
		if (room == null) {
			throw new ExpressionException("No such room: " + roomId);
		}
		return room;
	}

	/**
	 * Both label helpers record every language in the returned label. They differ only in which
	 * LocalizedJson method reads the key.
	 */
	private LocalizedString parseLabel(d json, String key) throws ExpressionException {
		LocalizedString label = LocalizedJson.parseLocalizedObject(json, key, defaultLanguage, context);
		addLabelLanguages(label);
		return label;
	}

	private LocalizedString parseOptionalLabel(d json, String key) throws ExpressionException {
		LocalizedString label = LocalizedJson.parseLocalizedArray(json, key, defaultLanguage, context);
		addLabelLanguages(label);
		return label;
	}
	
	/**
	 * LocalizedString iterates as language-to-text entries. Only the keys are used here.
	 */
	private void addLabelLanguages(LocalizedString label) {
		for (Map.Entry<Language, String> entry : label) {
			Language language = entry.getKey();
			languages.add(language);
		}
	}

	/**
	 * When the key check fails, defaultValue is returned. For example, a missing
	 * widthScalingFactor gives 1.0f and a missing maxAspectRatio gives Float.MAX_VALUE.
	 */
	private float parseFloat(d json, String key, float defaultValue) {
		return json.b(key) ? (float) json.g(key) : defaultValue;
	}
	
	/**
	 * A null margins object leaves the constraints as they were constructed. Otherwise all four
	 * sides are set together.
	 */
	private void parseMargins(d marginsJson, LayoutConstraints constraints) {
		if (marginsJson != null) {
			constraints.setMargins(
				marginsJson.i("left"),
				marginsJson.i("top"),
				marginsJson.i("right"),
				marginsJson.i("bottom")
			);
		}
	}

	/**
	 * Matching is exact and case-sensitive. An unknown name is wrapped with the enum's simple
	 * name, while a null value makes Enum.valueOf throw NullPointerException, which is not caught
	 * here.
	 */
	private <T extends Enum<T>> T parseEnum(Class<T> enumType, String value) throws ExpressionException
	{
		try {
			return Enum.valueOf(enumType, value);
		} catch (IllegalArgumentException exception) {
			throw new ExpressionException("No such enum constant in " + enumType.getSimpleName() + ": " + value, exception);
		}
	}

	/**
	 * Copies in 512-char chunks until read returns a negative count. The finally block closes both
	 * reader and writer even when reading fails.
	 */
	private static void copyStream(Reader reader, Writer writer) throws IOException {
		try {
			char[] buffer = new char[512];
			for (;;) {
				int length = reader.read(buffer);
				if (length < 0) {
					break;
				}
				writer.write(buffer, 0, length);
			}
		} finally {
			reader.close();
			writer.close();
		}
	}

	/**
	 * Every stream is decoded as UTF-8, whatever the platform default charset.
	 */
	private static final Charset charset = Charset.forName("UTF-8");
}
