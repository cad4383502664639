/*
 * Wraps a non-null evaluation result together with a flag that is true when the result was derived
 * only from constants. The constructor refuses null and any value that is itself a Value.
 */
package com.dalrovia.droidcontrol.config.expression;

import java.util.Arrays;

/**
 * A type wrapper.
 * This object is immutable.
 */
public class Value<V> {

    // Public
    
    /**
     * An object.
     */
    public final V value;
    
    /**
     * Whether this value was derived only from constants.
     */
    public final boolean constant;
    
    
    // Construction
    
    public Value(final V value, boolean constant) {
        if (value == null || value instanceof Value<?>) throw new IllegalArgumentException();
        this.value = value;
        this.constant = constant;
    }
    

    // Object
    
    @Override
    public int hashCode() {
        // Byte arrays hash by content so that the hash agrees with equals, which compares them by
        // content.
        int hash = this.value instanceof byte[]
            ? Arrays.hashCode((byte[])this.value)
            : this.value.hashCode();
        int c = 9901;
        // XOR with 9901 gives non-constant values a different hash from constant values that hold
        // the same payload.
        return this.constant ? hash : hash ^ c;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Value<?>)) return false;
        Value<?> that = (Value<?>)obj;
        if ((this.value instanceof byte[]) && (that.value instanceof byte[])) {
            return Arrays.equals((byte[])this.value, (byte[])that.value)
                && (this.constant == that.constant);
        }
        // When only one side holds a byte array, the array's identity-based equals returns false.
        return (this.value.equals(that.value)) && (this.constant == that.constant);
    }

    @Override
    public String toString() {
        String str = this.value instanceof byte[] 
            ? Arrays.toString((byte[])this.value)
            : String.valueOf(this.value);
        // Formats as payload, colon, flag: for example 5:true, or [1, 2]:false for a byte array.
        return str + ":" + this.constant;
    }
}
