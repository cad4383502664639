package com.dalrovia.droidcontrol.config.qualifier;

/** 
 * An immutable qualifier item.
 *
 */
public abstract class Qualifier<T> {
	
	/* The type and value of the qualifier: each qualifier sets all details */
	private final QualifierType type;
	private final String name;
	private final T value;
	
	
	/** 
	 * Creates a new qualifier for the given type with given name and value.
	 *
	 * @param name the name of the qualifier as part of the resource name
	 * @param value the actual qualifier value
	 */
	public Qualifier(QualifierType type, String name, T value) {
		this.type = type;
		this.name = name;
		this.value = value;
	}
	
	public final QualifierType getType() {
		return type;
	}

	public final String getName() {
		return name;
	}

	public final T getValue() {
		return value;
	}

	@Override
	public int hashCode() {
		// Consistent with equals only while equal type and value imply an equal name; each
		// subclass derives the name from the value.
		return name.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof Qualifier) {
			Qualifier<?> other = (Qualifier<?>) o;
			// A null value throws here.
			result = type == other.type && value.equals(other.value);
		}
		return result;
	}

	@Override
	public String toString() {
		return value.toString();
	}
}
