package com.dalrovia.droidcontrol.config.expression;

/**
 * An expression wrapper of a context-assigned value which also includes a 
 * name: Always a constant.
 */
public class Constant extends Expression {

    // Public
    
    public final Object value;
    
    public final String name;

    
    // Construction
    
    public Constant(Object value, String name) {
        // The name is required because toString prints it in place of the value.
        if (name == null || name.isEmpty()) throw new IllegalArgumentException();
        // The value may be null here, but Evaluator wraps it in a Value, which rejects null, so
        // evaluating such a constant throws IllegalArgumentException.
        this.value = value;
        this.name = name;
    }
    
    
    // Constant
    
    public Constant
    copy() {
        // The value object is shared with the copy.
        return new Constant(this.value, this.name);
    }

    
    // Object
    
    @Override
    public String
    toString() {
        return this.name;
    }
    

    // Expression
    
    @Override
    public <T,E extends Exception> T
    accept(ExpressionVisitor<T,E> visitor) throws E {
        return visitor.visitConstant(this);
    }

    @Override
    public Expression
    simplify() {
        return this.copy();
    }
}
