/*
 * Converts one action type's data of type D to and from the d object form, and gives subclasses
 * typed read and write helpers for its fields. toJson lets writeFields fill an empty object and
 * then stamps the constant's name under "type". fromJson checks that "type" first and then hands
 * the object to readFields. The ControlValidator passed to fromJson is kept in a field so that
 * getControlId and getStringChecked can check control ids while readFields runs; each fromJson
 * call replaces it. Most parse failures surface as RuleException, several of them rethrown
 * undeclared through Lombok's @SneakyThrows.
 */
package com.dalrovia.droidcontrol.model;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.criteria.DayOfMonth;
import com.dalrovia.droidcontrol.profile.ProfileVariableReference;
import com.dalrovia.droidcontrol.profile.ProfileVariableType;

import org.b.b;
import org.b.c;
import org.b.d;

import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

import lombok.SneakyThrows;

public abstract class ActionSerializerBase<D> {
	/**
	 * Accepts 00:00 through 23:59 with exactly two digits on each side, so "7:45" and "24:00" both
	 * fail.
	 */
	private static final Pattern TIME_PATTERN = Pattern.compile("([01][0-9]|2[0-3]):[0-5][0-9]");
	/**
	 * Indexed by the DayOfMonth month, 0 for "Jan" through 11 for "Dec"; dayIndex searches it
	 * case-insensitively when reading.
	 */
	private static final String[] MONTH_NAMES = {"Jan", "Feb", "Mar", "Apr", "May",
	                                             "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec"};

	/**
	 * The name of this constant is the only value accepted under "type" on read and the value
	 * written there on write.
	 */
	private final Enum<?> actionType;
	/**
	 * Assigned by fromJson before readFields runs, so helpers that consult it must only be called
	 * from within readFields.
	 */
	protected ControlValidator context;

	protected ActionSerializerBase(Enum<?> actionType) {
		if (actionType == null) {
			throw new IllegalArgumentException();
		}
		this.actionType = actionType;
	}

	public final d toJson(D data) {
		// noinspection ConstantConditions
		try {
			if (false) {
				throw (c) null;
			}
			d o = new d();

			writeFields(data, o);

			// "type" is reserved for the action type name written next, so writeFields must not
			// have put that key itself.
			if (o.b("type")) {
				throw new IllegalStateException();
			}
			o.a("type", (Object) actionType.name());
			return o;
		} catch (c e) {
			throw new IllegalStateException(e);
		}
	}

	protected abstract void writeFields(D data, d o);

	protected abstract D readFields(d o) throws RuleException, c;

	public final D fromJson(d data, ControlValidator context)
			throws RuleException
	{
		// This must come before readFields, because getControlId and getStringChecked call into
		// this context.
		this.context = context;

		try {
			// The stored string must equal the enum constant's name exactly; for example,
			// "SET_SWITCH" handed to the WAIT serializer fails with a message naming both values.
			if (!actionType.name().equals(data.k("type"))) {
				throw new RuleException("Unexpected type; expected " + actionType
						+ ", actual " + data.k("type"));
			}
			return readFields(data);
		} catch (c e) {
			throw new RuleException(e);
		}
	}

	protected static <E extends Enum<E>> E parseEnum(Class<E> type, d data)
			throws RuleException
	{
		// Reads the same "type" key that toJson writes, so an unknown name such as "FOO" becomes a
		// RuleException instead of IllegalArgumentException.
		String name = data.k("type");
		try {
			return Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			throw new RuleException("Unknown " + type.getSimpleName() + " type: " + name);
		}
	}

	/*
	 * Convenience methods which piggy-back on the corresponding JSON object methods
	 */

	protected final void putBoolean(d o, String key, boolean value) {
		o.a(key, value);
	}

	protected final boolean getBoolean(d o, String key) {
		return o.e(key);
	}

	protected final boolean optBoolean(d o, String key, boolean def) {
		return o.b(key, def);
	}

	protected final void putInt(d o, String key, int value) {
		o.a(key, value);
	}

	protected final int getInt(d o, String key) {
		return o.h(key);
	}

	protected final void putLong(d o, String key, long value) {
		o.a(key, value);
	}

	protected final long getLong(d o, String key) {
		return o.j(key);
	}

	protected final void putDouble(d o, String key, double value) {
		o.a(key, value);
	}

	protected final double getDouble(d o, String key) {
		return o.g(key);
	}

	protected final void putString(d o, String key, String value) {
		o.a(key, (Object) value);
	}

	protected final String getString(d o, String key) {
		return o.k(key);
	}

	protected final void putStringSet(d o, String key, Set<String> args) {
		// A null set writes no key at all, which getStringSet turns back into null rather than
		// into an empty set.
		if(args != null){
			final b occ = new b();

			for (String arg : args){
				occ.a(arg);
			}

			o.a(key, occ);
		}
	}

	protected final Set<String> getStringSet(d o, String key) {
		final Set<String> result;
		// A missing key gives null, not an empty set; duplicate strings in the stored array
		// collapse into one entry.
		if(!o.b(key)){
			result = null;
		}
		else
		{
			final b occ = o.m(key);

			result = new HashSet<>(occ.a());
			for (int i=0; i<occ.a(); i++){
				result.add(occ.d(i));
			}
		}

		return result;
	}

	protected final void putRawString(d o, String key, String value) {
		o.a(key, (Object) value);
	}

	protected final String getControlId(d o, String key,
	                                    Class<? extends ControlConfig> type) throws RuleException
	{
		String controlId = getString(o, key);
		// Rejects ids that the context does not accept for the given control class, before the id
		// reaches the action.
		context.requireControlType(controlId, type);
		return controlId;
	}

	protected final String getStringChecked(d o, String key,
	                                        Class<?>... type) throws RuleException
	{
		String controlId = o.k(key);
		// Unlike getControlId, any one of several classes is accepted here.
		context.requireAnyControlType(controlId, type);
		return controlId;
	}

	protected final void putProfileVariableRef(d o, String key,
	                                           ProfileVariableReference value)
	{
		o.a(key, value.toJsonObject());
	}

	protected final ProfileVariableReference getProfileVariable(d o, String key)
	{
		return ProfileVariableReference.fromJsonObject(o.o(key));
	}

	protected final void putTypedValue(d o, String key, ProfileVariableType type,
	                                   Object value)
	{
		o.a(key, (Object) type.format(value));
	}

	@SneakyThrows
	protected final Object getTypedValue(d o, String key, ProfileVariableType type)
	{
		String s = o.k(key);
		Object value = type.parse(s);
		// A value that the type cannot parse is raised as c, including the whole object in the
		// message, through @SneakyThrows.
		if (value == null) {
			throw new c("Missing value: " + o);
		}
		return value;
	}

	protected final void putTimeOfDay(d o, String key, int hour, int minute) {
		// Locale.US keeps the digits ASCII; (7, 5) gives "07:05". No range check happens here,
		// only on read.
		o.a(key, (Object) String.format(Locale.US, "%02d:%02d", hour, minute));
	}

	@SneakyThrows
	protected final int[] getTimeOfDay(d o, String key) {
		String time = o.k(key);
		// A match guarantees five characters with the colon at index 3, so the fixed substrings
		// below are safe; "07:45" yields {7, 45}.
		if (!TIME_PATTERN.matcher(time).matches()) {
			throw new RuleException("Invalid time of day: " + time);
		}
		int hour = Integer.parseInt(time.substring(0, 2));
		int minute = Integer.parseInt(time.substring(3, 5));
		return new int[] {hour, minute};
	}

	protected final void putEnum(d o, String key, Enum<?> value) {
		o.a(key, (Object) value.name());
	}

	protected final <T extends Enum<T>> T getEnum(d o, String key,
	                                              Class<T> enumClass)
	{
		return enumValueOf(enumClass, o.k(key));
	}

	protected final <T extends Enum<T>> T getEnumOrDefault(d o, String key,
	                                                       Class<T> enumClass, T def)
	{
		String name = o.l(key);
		// Only a null from o.l falls back to def; a present but unknown name still throws
		// RuleException.
		return name != null? enumValueOf(enumClass, name) : def;
	}

	protected final void putEnumSet(d p, String key, Set<? extends Enum<?>> values) {
		b o = new b();

		// Names are written in the set's iteration order, which is declaration order when the set
		// is an EnumSet.
		for (Enum<?> value : values) {
			o.a(value.name());
		}

		p.a(key, o);
	}

	protected final <T extends Enum<T>> EnumSet<T> getEnumSet(d o, String key,
	                                                   Class<T> enumClass)
	{
		EnumSet<T> enumSet = EnumSet.noneOf(enumClass);

		b a = o.m(key);

		// An empty array yields an empty set, and every name must be a constant of enumClass.
		for (int i = 0; i < a.a(); i++) {
			enumSet.add(enumValueOf(enumClass, a.d(i)));
		}

		return enumSet;
	}

	@SneakyThrows
	private <T extends Enum<T>> T enumValueOf(Class<T> enumClass, String value) {
		try {
			return Enum.valueOf(enumClass, value);
		} catch (IllegalArgumentException e) {
			throw new RuleException("No such enum constant in "
					+ enumClass.getSimpleName() + ": " + value, e);
		}
	}

	protected final void putWeekdayTime(d o, String key, DayOfMonth time) {
		o.a(key, (Object) formatWeekdayTime(time));
	}

	protected final DayOfMonth getWeekdayTime(d o, String key) {
		return parseWeekdayTime(o.k(key));
	}

	protected final void putWeekdayTimes(d o, String key, List<DayOfMonth> times) {
		b a = new b();

		for (DayOfMonth dom : times) {
			a.a(formatWeekdayTime(dom));
		}

		o.a(key, a);
	}

	protected final Set<DayOfMonth> getWeekdayTimeSet(d o, String key) {
		Set<DayOfMonth> times = new HashSet<>();

		b a = o.m(key);

		// The length is read once into n because the array is not changed inside the loop.
		for (int i = 0, n = a.a(); i < n; ++i) {
			times.add(parseWeekdayTime(a.d(i)));
		}

		return times;
	}

	private String formatWeekdayTime(DayOfMonth time) {
		// The month is used as a 0-based index, so month 2 with day 14 gives "Mar 14"; a month
		// outside 0..11 throws ArrayIndexOutOfBoundsException.
		return String.format(Locale.US, "%s %d",
		                     MONTH_NAMES[time.getMonth()], time.getDay());
	}

	private DayOfMonth parseWeekdayTime(String text) {
		// Expects a three-letter month, one separator at index 3, then the day digits; "mar 14"
		// gives month 2 and day 14. A bad month or day throws IllegalArgumentException or
		// NumberFormatException, not RuleException.
		int month = dayIndex(text.substring(0, 3));
		int day = Integer.parseInt(text.substring(4));
		// The DayOfMonth constructor takes the day first and the month second.
		return new DayOfMonth(day, month);
	}

	private int dayIndex(String text) {
		int index = 0;
		for (String s : MONTH_NAMES) {
			if (text.equalsIgnoreCase(s)) {
				return index;
			}
			++index;
		}
		// Reached only when none of the twelve abbreviations match, ignoring case.
		throw new IllegalArgumentException(text);
	}
}
