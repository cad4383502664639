package com.dalrovia.droidcontrol.config.expression;

/**
 * A function has a name and an arity and can, when invoked, evaluate an 
 * expression tree.
 */
public abstract class Function {

    public Function(String name, int arity) {
        this.name = name;
        this.arity = arity;
    }

    /**
     * @return The name of this function
     */
    public String
    getName() {
        return this.name;
    }

    /**
     * @return The expected number of arguments
     */
    public int
    getArity() {
        return this.arity;
    }
    
    /**
     * Invokes this function with the given arguments.
     */
    public final Value<?>
    evaluate(ExpressionVisitor<Value<?>,EvaluationException> evaluator, Expression... arguments) 
        throws EvaluationException {
        // A wrong argument count or a null argument is an unchecked IllegalArgumentException, not
        // an EvaluationException. An example message is "f: arguments=1, expected=2".
        if (arguments.length != this.arity) 
            throw new IllegalArgumentException(this.name 
                + ": arguments=" + arguments.length + ", expected=" + this.arity);
        for (int i=0; i<arguments.length; i++) {
            if (arguments[i] == null) 
                throw new IllegalArgumentException(this.name + ": argument "
                    + i + " is null");
        }
        // Arguments arrive unevaluated; the implementation decides which to evaluate and when,
        // using the given visitor.
        return this.invoke(evaluator, arguments);
    }
    
    /**
     * Evaluates this function with arguments already checked for count and null.
     * @see #evaluate
     */
    protected abstract Value<?>
    invoke(ExpressionVisitor<Value<?>,EvaluationException> evaluator, Expression[] arguments) 
        throws EvaluationException;
    
    // Object
    
    @Override
    public String
    toString() {
        return this.name;
    }
    
    
    // Private
    
    private final String name;
    private final int arity;
}
