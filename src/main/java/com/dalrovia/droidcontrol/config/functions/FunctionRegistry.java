/*
 * Static lookup table of the built-in expression functions, keyed first by arity and then by name,
 * so one name can exist at several arities. The static initializer fills it once when the class
 * loads, and find only reads it afterwards.
 */
package com.dalrovia.droidcontrol.config.functions;

import com.dalrovia.droidcontrol.config.expression.Function;
import java.util.HashMap;

public class FunctionRegistry {
    /**
     * The outer key is the argument count; the inner map goes from function name to its single
     * shared instance.
     */
    private static final HashMap<Integer, HashMap<String, Function>> functionsByArity
            = new HashMap<Integer, HashMap<String, Function>>();

    static {
        register(new RandomFunction());
        register(new SinFunction());
        register(new CosFunction());
        register(new TanFunction());
        register(new AsinFunction());
        register(new AcosFunction());
        register(new AtanFunction());
        register(new PowFunction());
        register(new MinFunction());
        register(new MaxFunction());
        register(new AbsFunction());
        register(new IfFunction());
        register(new LengthFunction());
        register(new RoundFunction());
        register(new UrlEncodeFunction());
    }

    /**
     * Creates the inner map for a new arity on demand; a later function with the same name and
     * arity replaces the earlier one.
     */
    private static void register(Function fun) {
        int arity = fun.getArity();

        HashMap<String, Function> funsForArity = functionsByArity.get(arity);
        if (funsForArity == null) {
            funsForArity = new HashMap<String, Function>();
            functionsByArity.put(arity, funsForArity);
        }

        funsForArity.put(fun.getName(), fun);
    }

    /**
     * Returns null when no function has this arity or none of that arity has this name, e.g.
     * find("pow", 1) is null because pow is registered with arity 2.
     */
    public static Function find(String name, int arity) {
        HashMap<String, Function> funsForArity = functionsByArity.get(arity);
        return funsForArity == null ? null : funsForArity.get(name);
    }
}
