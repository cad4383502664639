package com.dalrovia.droidcontrol.config.qualifier;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * An immutable, complete resource name, with name and qualifiers. 
 */
public class ResourceName {

    private final String name;
    private final Map<QualifierType, Qualifier<?>> qualifiers;
    private transient String cachedFullName;
    /**
     * Zero means not yet computed; a hash that really is 0 is recomputed on every call.
     */
    private transient int cachedHash = 0;


    /**
     * Parses the name and qualifier list of a resource name.
     *
     * @return the new resource name
     * @throws java.text.ParseException
     */
    public static ResourceName parse(String fullName) throws ParseException {
        return QualifierParser.parse(fullName);
    }


    /**
     * Creates a new ResourceName for the defined name and qualifiers.
     *
     * @param name the resource name without any qualifiers
     * @param qualifiers an optional map of qualifiers.
     */
    private ResourceName(String name, Map<QualifierType, Qualifier<?>> qualifiers) {
        this.name = name;
        // A null map becomes an empty one, so lookups below need no null checks.
        this.qualifiers = qualifiers == null ? Collections.<QualifierType, Qualifier<?>> emptyMap() : qualifiers;
    }

    /**
     * @return the name part of the resource, without any qualifiers.
     */
    public String getName() {
        return name;
    }

    /**
     * @return the full resource name, including all qualifiers
     * */
    public String getFullName() {
        if (cachedFullName == null) {
            cachedFullName = buildFullName();
        }
        return cachedFullName;
    }

    /**
     * @return the full name of the resource name, including all qualifiers.
     */
    private String buildFullName() {
        StringBuilder builder = new StringBuilder(name);
        // Walking QualifierType in declaration order gives the canonical text, e.g. name "values"
        // with LANGUAGE "de" and DISPLAY_ORIENTATION "land" gives "values-de-land".
        for (QualifierType type : QualifierType.values()) {
            Qualifier<?> qualifier = qualifiers.get(type);
            if (qualifier != null) {
                builder.append('-');
                builder.append(qualifier.getName());
            }
        }
        return builder.toString();
    }

    /**
     * @return true if a qualifier is defined for the given type.
     */
    public boolean hasQualifier(QualifierType type) {
        return qualifiers.containsKey(type);
    }

    /**
     * @return the defined qualifier of the given qualifier type
     * or null if no qualifier has been set for the given type.
     */
    public Qualifier<?> getQualifier(QualifierType type) {
        return qualifiers.get(type);
    }

    /**
     * Creates a hash code based on the name and qualifiers. Two resource names
     * with same name and defines the same set of qualifiers create the same
     * hash.
     *
     * @see java.lang.Object#hashCode()
     */
    public int hashCode() {
        if (cachedHash == 0) {
            // The map hash sums its entries, and Qualifier hashes by name, so equal names and
            // qualifier sets give equal hashes.
            cachedHash = name.hashCode() * 9901 + qualifiers.hashCode();
        }
        return cachedHash;
    }

    /**
     * Two resource names are equals if both have the same name and the same
     * set of defined qualifiers.
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    public boolean equals(Object o) {
        boolean result = false;
        if (o instanceof ResourceName) {
            ResourceName other = (ResourceName) o;
            // Map equality uses Qualifier.equals, which compares type and value.
            result = name.equals(other.name) && qualifiers.equals(other.qualifiers);
        }
        return result;
    }

    /**
     * The string representation of the java data structure. For
     * output the #getFullName() method should be used.
     *
     * @see java.lang.Object#toString()
     */
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append('{');
        builder.append("name=");
        builder.append(name);
        for (QualifierType type : QualifierType.values()) {
            Qualifier<?> qualifier = qualifiers.get(type);
            if (qualifier != null) {
                builder.append(", ");
                builder.append(qualifier.getType());
                builder.append('=');
                builder.append(qualifier.getValue());
            }
        }
        builder.append('}');
        return builder.toString();
    }


    /**
     * Parses file name with optional resource qualifiers. The parser
     * attempts to determine the resource name and all available qualifiers and
     * creates a representing resource name.
     */
    private static final class QualifierParser {

        /* Explicit order to check qualifiers is required to optimized parsing */
        private static final List<QualifierType> qualifierOrder;

        static {
            // Reversed because the parser reads segments from the end of the name, so the last
            // type in a name is tried first.
            qualifierOrder = new ArrayList<QualifierType>(Arrays.asList(QualifierType.values()));
            Collections.reverse(qualifierOrder);
        }

        /**
         * Parses the name and qualifier list of a resource name.
         *
         * @return the parsed resource name
         * @throws java.text.ParseException
         */
        public static ResourceName parse(String fullName) throws ParseException {
            Iterator<QualifierType> qualifierTypes = qualifierOrder.iterator();
            Map<QualifierType, Qualifier<?>> qualifiers = new HashMap<QualifierType, Qualifier<?>>();
            QualifierType type = null;
            int nameEndIndex = fullName.length();
            for ( ; ; ) {
                // Searches left of the current segment, so each pass strips one trailing
                // "-qualifier".
                int separator = fullName.lastIndexOf('-', nameEndIndex - 1);
                if (separator == -1) {
                    // For "values-de-land": "land" fails DISPLAY_DENSITY and DISPLAY_SIZE, then
                    // matches orientation; "de" then matches LANGUAGE, and "values" is the name.
                    return new ResourceName(fullName.substring(0, nameEndIndex), qualifiers); // no more separator, first part
                }
                // A leading '-' would leave an empty name.
                if (separator == 0) { // "-" not allowed in resource name
                    throw new ParseException(fullName, 0);
                }
                String qualifierString = fullName.substring(separator + 1, nameEndIndex);
                Qualifier<?> qualifier = null;
                // ID is tried last and accepts anything, so an unknown segment becomes the id. In
                // "values-foo-bar", "bar" is the id, and "foo" then finds no types left.
                while (qualifierTypes.hasNext()) { // qualifiers must appear in type order, so the iterator is never reset
                    type = qualifierTypes.next();
                    qualifier = type.parse(qualifierString);
                    if (qualifier != null) {
                        qualifiers.put(type, qualifier);
                        break;
                    }
                }
                // Also reached when the types are used up before this segment, since the iterator
                // is shared across segments.
                if (qualifier == null) { // still null means unexpected qualifier after optimization
                    throw new ParseException(fullName, separator + 1);
                }
                nameEndIndex = separator;
            }
        }
    }

}
