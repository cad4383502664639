package com.dalrovia.droidcontrol.config.expression;

/**
 * An exception thrown when an expression cannot be evaluated.
 */
public class EvaluationException extends Exception {

    // Types
    
    public enum ErrorCode {
        /**
         * Each code becomes the exception message through name(), for example "DIVISION_BY_ZERO".
         */
        UNSPECIFIED,
        VARIABLE_RESOLUTION,
        TYPE_CONVERSION,
        DIVISION_BY_ZERO,
        MODULO_DIVISION_BY_ZERO,
        INVALID_RETURN_VALUE,
        INVALID_ARGUMENT_TYPE,
    }
    
    
    // Public
    
    public final ErrorCode error;


    // Construction
    
    /**
     * Utility constructor.
     */
    public EvaluationException(ErrorCode error) {
        super(error.name());
        this.error = error;
    }
}
