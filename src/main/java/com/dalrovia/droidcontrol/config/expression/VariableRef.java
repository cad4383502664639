/*
 * Names a variable, either plain or qualified by a namespace, with the empty string meaning no
 * namespace. parse splits text at its first colon. getQualifiedName and toString rebuild the text,
 * omitting the colon when the namespace is empty. equals and hashCode both use namespace and name,
 * so equal references hash alike in hash-based maps. During evaluation, the Resolver maps a
 * reference to a Value.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * An immutable variable reference.
 */
public class VariableRef extends Expression {
    
    // Public
    
    /**
     * A namespace or an empty string.
     */
    public final String namespace;

    /**
     * The variable name.
     */
    public final String name;
    
    
    // Static
    
    /**
     * @return A variable parsed from a name of the form
     * {@code name} or {@code namespace:name}.
     */
    public static VariableRef
    parse(String qualifiedName) {
        // Only the first colon splits the text. "ns:x" gives namespace "ns" and name "x"; "a:b:c"
        // gives namespace "a" and name "b:c"; text with no colon gets the empty namespace.
        int colon = qualifiedName.indexOf(':');
        VariableRef var = colon == -1
            ? new VariableRef(qualifiedName)
            : new VariableRef(qualifiedName.substring(0, colon), qualifiedName.substring(++colon));
        return var;
    }

    
    // Construction
    
    /**
     * Construct using no namespace.
     */
    public VariableRef(String name) {
        this("", name);
    }
    
    /**
     * Utility constructor.
     */
    public VariableRef(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }
    
    
    // VariableRef
    
    public String 
    getQualifiedName() {
        // An empty namespace prints without a colon, so ":x" parses to namespace "" and name "x"
        // and prints back as "x".
        if (this.namespace.isEmpty()) return this.name;
        return this.namespace + ":" + this.name;
    }
    

    public VariableRef
    copy() {
        return new VariableRef(this.namespace, this.name);
    }


    // Object
    
    @Override
    public int hashCode() {
        // The hash combines the same two fields that equals compares.
        return this.namespace.hashCode() ^ this.name.hashCode();
    }

    @Override
    public boolean equals(Object that) {
        if (that == this) return true;
        if (!(that instanceof VariableRef)) return false;
        VariableRef other = (VariableRef)that;
        return this.namespace.equals(other.namespace)
            && this.name.equals(other.name);
    }

    @Override
    public String toString() {
        return getQualifiedName();
    }
    
    
    // Expression
    
    @Override
    public <T,E extends Exception> T
    accept(ExpressionVisitor<T,E> visitor) throws E {
        return visitor.visitVariable(this);
    }

    @Override
    public Expression
    simplify() {
        return this.copy();
    }
}
