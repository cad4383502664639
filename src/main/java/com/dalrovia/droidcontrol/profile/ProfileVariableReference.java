/*
 * Points at a profile variable by id and type alone, validated the same way as ProfileVariable,
 * and converts to and from org.b.d objects. Equality covers both fields while the hash uses only
 * the id, which keeps the two consistent.
 */
package com.dalrovia.droidcontrol.profile;

public class ProfileVariableReference {

    private final String id;
    private final ProfileVariableType type;

    public ProfileVariableReference ( String id , ProfileVariableType type ) {
        if ( id == null || type == null ) {
            throw new IllegalArgumentException () ;
        }
        if ( id.isEmpty () ) {
            throw new IllegalArgumentException () ;
        }
        this.id = id ;
        this.type = type ;
    }

    public String getId () {
        return this.id ;
    }

    public ProfileVariableType getType () {
        return this.type ;
    }

    public org.b.d toJsonObject() {
        org.b.d json = new org.b.d();
        json.a("id", (Object) id);
        json.a("type", (Object) type.name());
        return json;
    }

    /**
     * Any failure, including the unknown-type error thrown below, is rethrown unchanged through
     * sneakyThrow, so checked exceptions escape even though the method declares none. A caller's
     * catch of org.b.c around this call alone would therefore not compile.
     */
    public static ProfileVariableReference fromJsonObject(org.b.d jsonObject ) {
        try {
            // The value read from the id key becomes the reference's id.
            String scope = jsonObject.k("id");
            ProfileVariableType type = ProfileVariableType.fromName(jsonObject.k("type"));
            if (type == null) {
                throw new org.b.c("No such type: " + jsonObject.k("type"));
            }
            return new ProfileVariableReference( scope , type ) ;
        } catch ( Throwable e ) {
            // sneakyThrow never returns; the throw here only satisfies the compiler's need for a
            // returned or thrown value.
            throw sneakyThrow ( e ) ;
        }
    }

    @Override
    public boolean equals ( Object obj ) {
        if ( this == obj ) {
            return true ;
        }
        if ( obj == null || getClass () != obj.getClass () ) {
            return false ;
        }
        ProfileVariableReference that = ( ProfileVariableReference ) obj ;
        return this.id.equals ( that.id ) && this.type == that.type ;
    }

    @Override
    public int hashCode () {
        return this.id.hashCode () ;
    }

    @Override
    public String toString () {
        return "ProfileVariableReference{" +
                "id='" + id + '\'' +
                ", type=" + type +
                '}' ;
    }

    // Rethrows any throwable unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow ( Throwable thrown ) throws T {
        throw ( T ) thrown ;
    }
}
