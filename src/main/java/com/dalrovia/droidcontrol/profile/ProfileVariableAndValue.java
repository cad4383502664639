/*
 * Pairs a ProfileVariable with a value that its type accepts, and serializes the pair as the
 * variable's own object plus the value rendered by the type's format. Reading back runs the stored
 * string through the type's parse, so the two must round-trip; for a LONG, 42 is written as "42"
 * and parsed back to 42L.
 */
package com.dalrovia.droidcontrol.profile;

public class ProfileVariableAndValue {

    private final ProfileVariable variable ;
    private final Object value ;

    public ProfileVariableAndValue ( ProfileVariable variable , Object value ) {
        // Every type's matches is an instanceof test, so a null value, or one of the wrong class
        // such as an Integer for LONG, is refused here.
        if ( ! variable.getType ().matches ( value ) ) {
            throw new IllegalArgumentException () ;
        }
        this.variable = variable ;
        this.value = value ;
    }

    public ProfileVariable getVariable () {
        return this.variable ;
    }

    public Object getValue () {
        return this.value ;
    }

    public org.b.d toJsonObject() {
        try {
            // lets the catch below compile
            if (false) {
                throw (org.b.c) null;
            }
            org.b.d json = new org.b.d();
            json.a("variable", this.variable.toJsonObject());
            json.a("value", (Object) this.variable.getType().format(this.value));
            return json;
        } catch ( org.b.c e ) {
            throw new IllegalStateException ( e ) ; // Shouldn't happen.
        }
    }

    public static ProfileVariableAndValue fromJson ( String jsonString ) {
        try {
            return fromJsonObject ( new org.b.d ( jsonString ) ) ;
        } catch ( org.b.c e ) {
            throw new IllegalStateException ( e ) ; // Shouldn't happen.
        }
    }

    public static ProfileVariableAndValue fromJsonObject ( org.b.d json ) throws org.b.c {
        ProfileVariable variable = ProfileVariable.fromJsonObject ( json.o ( "variable" ) ) ;
        Object value = variable.getType ().parse ( json.k ( "value" ) ) ;
        // parse signals unreadable text with null, which becomes a checked error here instead of
        // reaching the constructor.
        if ( value == null ) {
            throw new org.b.c ( "Missing value: " + json ) ;
        }
        return new ProfileVariableAndValue ( variable , value ) ;
    }

    @Override
    public String toString () {
        return "ProfileVariableAndValue{" +
                "profileVariable=" + this.variable +
                ", value=" + this.value +
                '}' ;
    }
}
