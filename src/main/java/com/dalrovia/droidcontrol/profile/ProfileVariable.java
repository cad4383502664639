/*
 * Holds an immutable profile variable, identified by a non-empty id and carrying a scope, a name
 * and a ProfileVariableType, and converts it to and from org.b.d objects. The constructor guards
 * every way in, including fromJson and fromJsonObject, so no field is ever null. Sorting goes
 * through compareVariable. Hashing rests on the id alone, and equals also requires matching scope,
 * name and type.
 */
package com.dalrovia.droidcontrol.profile;

public class ProfileVariable implements Comparable {

    private final String scope ;
    private final String name ;
    private final ProfileVariableType type ;
    private final String id;

    @Override
    public int compareTo ( Object o ) {
        // Casts without a check, so comparing against anything that is not a ProfileVariable
        // throws ClassCastException.
        return compareVariable ((ProfileVariable) o) ;
    }

    public ProfileVariable ( String id, String scope , String name , ProfileVariableType type ) {
        if ( id == null || scope == null || name == null || type == null ) {
            throw new IllegalArgumentException () ;
        }
        // An empty id is refused, but an empty scope or name is accepted.
        if ( id.isEmpty () ) {
            throw new IllegalArgumentException () ;
        }
        this.id = id ;
        this.scope = scope ;
        this.name = name ;
        this.type = type ;
    }

    public String getId () {
        return this.id ;
    }

    public String getScope () {
        return this.scope ;
    }

    public String getName () {
        return this.name ;
    }

    public ProfileVariableType getType () {
        return this.type ;
    }

    public org.b.d toJsonObject() {
        try {
            // lets the catch below compile
            if (false) {
                throw (org.b.c) null;
            }
            org.b.d json = new org.b.d();
            json.a("id", (Object) this.id);
            // An empty scope is left out of the output entirely rather than written as an empty
            // value.
            if (!scope.isEmpty()) {
                json.a("scope", (Object) this.scope);
            }
            json.a("name", (Object) this.name);
            json.a("type", (Object) this.type.name());
            return json;
        } catch ( org.b.c e ) {
            throw new IllegalStateException ( e ) ; // Shouldn't happen.
        }
    }

    public static ProfileVariable fromJson ( String jsonString ) {
        try {
            return fromJsonObject ( new org.b.d ( jsonString ) ) ;
        } catch ( org.b.c e ) {
            throw new IllegalStateException ( e ) ; // Shouldn't happen.
        }
    }

    public static ProfileVariable fromJsonObject ( org.b.d json ) throws org.b.c {
        String id = json.k ( "id" ) ;
        // The constructor rejects a null scope, so a document whose scope key was left out by
        // toJsonObject only rebuilds if l yields a non-null value here.
        String scope = json.l ( "scope" ) ;
        String name = json.k ( "name" ) ;
        ProfileVariableType type = ProfileVariableType.fromName ( json.k ( "type" ) ) ;
        if ( type == null ) {
            throw new org.b.c ( "No such type: " + json.k ( "type" ) ) ;
        }
        return new ProfileVariable ( id , scope , name , type ) ;
    }

    /**
     * Orders by scope, then by name ignoring case, then by exact name, then by the enum
     * declaration order of type. For example, "Name" sorts before "name" because 'N' is lower than
     * 'n'. The id is not consulted, so two variables that differ only in id compare as 0.
     */
    public int compareVariable ( ProfileVariable other ) {
        int retval = this.scope.compareTo ( other.scope ) ;
        if ( retval == 0 ) {
            retval = this.name.compareToIgnoreCase ( other.name ) ;
            if ( retval == 0 ) {
                retval = this.name.compareTo ( other.name ) ;
                if ( retval == 0 ) {
                    retval = this.type.compareTo ( other.type ) ;
                }
            }
        }
        return retval ;
    }

    @Override
    public boolean equals ( Object obj ) {
        if ( this == obj ) {
            return true ;
        }
        if ( obj == null || getClass () != obj.getClass () ) {
            return false ;
        }
        ProfileVariable that = ( ProfileVariable ) obj ;
        return this.id.equals(that.id)
                && this.scope.equals (that.scope )
                && this.name.equals ( that.name)
                && this.type == that.type ;
    }

    @Override
    public int hashCode () {
        // Equal instances always share an id, so hashing the id alone stays consistent with
        // equals.
        return this.id.hashCode ();
    }

    @Override
    public String toString () {
        return "ProfileVariable{" +
                "id='" + id + '\'' +
                ", scope='" + scope + '\'' +
                ", name='" + name + '\'' +
                ", type=" + type +
                '}' ;
    }
}
