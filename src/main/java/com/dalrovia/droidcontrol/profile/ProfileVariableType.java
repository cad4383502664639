/*
 * Lists the value kinds a profile variable may hold. For each kind it defines which comparison
 * operators apply, which Java objects count as a value, and how a value turns into a string and
 * back. format expects an object that matches has already accepted, and parse reports unreadable
 * text with null, which parseOrThrow turns into an exception. LONG and TIMESTAMP both use Long, so
 * any Long matches either type.
 */
package com.dalrovia.droidcontrol.profile;

import com.dalrovia.droidcontrol.criteria.ComparisonOperator;

public enum ProfileVariableType {

    BOOLEAN {
        @Override
        public boolean supportsOperator(ComparisonOperator operator) {
            // Only equality tests apply to booleans; every other type accepts all operators.
            return operator == ComparisonOperator.EQUAL_TO || operator == ComparisonOperator.NOT_EQUAL_TO;
        }

        @Override
        public boolean matches(Object value) {
            return value instanceof Boolean;
        }

        @Override
        public String format(Object value) {
            return String.valueOf(((Boolean) value).booleanValue());
        }

        @Override
        public Object parse(String str) {
            // Matching is exact and case-sensitive, so "True" or "1" yields null.
            if ("true".equals(str)) {
                return true;
            }
            if ("false".equals(str)) {
                return false;
            }
            return null;
        }
    },
    LONG {
        @Override
        public boolean supportsOperator(ComparisonOperator operator) {
            return true;
        }

        @Override
        public boolean matches(Object value) {
            return value instanceof Long;
        }

        @Override
        public String format(Object value) {
            return String.valueOf(((Long) value).longValue());
        }

        @Override
        public Object parse(String str) {
            // Text outside the long range, such as "9223372036854775808", fails to parse and
            // yields null, as does null input.
            Long result = null;
            try {
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
            }
            return result;
        }
    },
    DOUBLE {
        @Override
        public boolean supportsOperator(ComparisonOperator operator) {
            return true;
        }

        @Override
        public boolean matches(Object value) {
            return value instanceof Double;
        }

        @Override
        public String format(Object value) {
            return String.valueOf(((Double) value).doubleValue());
        }

        @Override
        public Object parse(String str) {
            Double result = null;
            try {
                // Double.parseDouble also accepts forms such as "1e3", "NaN" and "Infinity".
                result = Double.parseDouble(str);
            } catch (NumberFormatException e) {
            }
            return result;
        }
    },
    STRING {
        @Override
        public boolean supportsOperator(ComparisonOperator operator) {
            return true;
        }

        @Override
        public boolean matches(Object value) {
            return value instanceof String;
        }

        @Override
        public String format(Object value) {
            return (String) value;
        }

        @Override
        public Object parse(String str) {
            // Any string, including an empty one, is returned as is, so this parse yields null
            // only for null input.
            return str;
        }
    },
    TIMESTAMP {
        @Override
        public boolean supportsOperator(ComparisonOperator operator) {
            return true;
        }

        @Override
        public boolean matches(Object value) {
            return value instanceof Long;
        }

        @Override
        public String format(Object value) {
            return String.valueOf(((Long) value).longValue());
        }

        @Override
        public Object parse(String str) {
            Long result = null;
            try {
                result = Long.parseLong(str);
            } catch (NumberFormatException e) {
            }
            return result;
        }
    };

    public abstract boolean supportsOperator(ComparisonOperator comparisonOperator);

    public abstract boolean matches(Object obj);

    public abstract String format(Object obj);

    public abstract Object parse(String str);

    /**
     * Turns a null parse result into an IllegalStateException, so a returned value is never null.
     */
    public final Object parseOrThrow(String str) {
        Object result = parse(str);
        if (result == null) {
            throw new IllegalStateException();
        }
        return result;
    }

    /**
     * valueOf is case-sensitive, so "long" yields null rather than LONG, and unknown names
     * likewise give null instead of an exception.
     */
    public static ProfileVariableType fromName(String name) {
        ProfileVariableType type = null;
        try {
            type = valueOf(name);
        } catch (IllegalArgumentException e) {
        }
        return type;
    }
}
