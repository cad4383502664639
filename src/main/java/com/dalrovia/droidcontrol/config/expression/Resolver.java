package com.dalrovia.droidcontrol.config.expression;

/**
 * A simple interface: Resolves variables.
 */
public interface Resolver {
    
    /**
     * Resolves the given variable reference.
     * 
     * @param var A key.
     * @return Resolved value, or {@code null} if the variable is unknown
     */
    public Value<?>
    resolve(VariableRef var);
    
    
    // Static
    
    /**
     * An empty resolver.
     */
    public static final Resolver EMPTY = new Resolver() {
        // Every lookup returns null, so any variable evaluated against this resolver throws
        // VARIABLE_RESOLUTION.
        @Override public Value<Object> 
        resolve(VariableRef var) {
            return null;
        }
    };
}
