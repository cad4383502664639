/*
 * Looks up a function by name and argument count for the parser. The default asks
 * FunctionRegistry, and a null result makes applyFunction throw ParseException.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.Function;
import com.dalrovia.droidcontrol.config.functions.FunctionRegistry;

public interface FunctionResolver
{
    public static final FunctionResolver DEFAULT = new FunctionResolver()
    {
        @Override
        public Function resolve(String name, int arity)
        {
            return FunctionRegistry.find(name, arity);
        }
    };

    public Function resolve(String name, int artity);
}
