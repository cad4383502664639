/*
 * Fixed table of named constants the expression parser can refer to: NIL, the two booleans, three
 * mathematical numbers and sixteen Direction values. When the class initializes, each public
 * static Constant field is found by reflection and registered by its name. Direction-valued
 * constants are also registered by their Direction. lookup then answers name queries from that
 * table, as used by ConstantResolver.DEFAULT.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.Constant;
import com.dalrovia.transfer.direction.Direction;

import java.lang.reflect.Field;
import java.util.HashMap;

public class Constants
{
    /**
     * Wraps a fresh Object, so its value is distinct from every other value.
     */
    public static final Constant NIL = new Constant(new Object(), "NIL");
    public static final Constant TRUE = new Constant(true, "TRUE");
    public static final Constant FALSE = new Constant(false, "FALSE");
    public static final Constant PI = new Constant(Math.PI, "PI");
    public static final Constant TAU = new Constant(Math.PI * 2.0d, "TAU");
    public static final Constant E = new Constant(Math.E, "E");
    public static final Constant DOWN0 = new Constant(Direction.DOWN_0, "DOWN0");
    public static final Constant DOWN1 = new Constant(Direction.DOWN_1, "DOWN1");
    public static final Constant DOWN2 = new Constant(Direction.DOWN_2, "DOWN2");
    public static final Constant DOWN3 = new Constant(Direction.DOWN_3, "DOWN3");
    public static final Constant DOWN4 = new Constant(Direction.DOWN_4, "DOWN4");
    public static final Constant DOWN5 = new Constant(Direction.DOWN_5, "DOWN5");
    public static final Constant DOWN6 = new Constant(Direction.DOWN_6, "DOWN6");
    public static final Constant DOWN7 = new Constant(Direction.DOWN_7, "DOWN7");
    public static final Constant UP0 = new Constant(Direction.UP_0, "UP0");
    public static final Constant UP1 = new Constant(Direction.UP_1, "UP1");
    public static final Constant UP2 = new Constant(Direction.UP_2, "UP2");
    public static final Constant UP3 = new Constant(Direction.UP_3, "UP3");
    public static final Constant UP4 = new Constant(Direction.UP_4, "UP4");
    public static final Constant UP5 = new Constant(Direction.UP_5, "UP5");
    public static final Constant UP6 = new Constant(Direction.UP_6, "UP6");
    public static final Constant UP7 = new Constant(Direction.UP_7, "UP7");

    /**
     * Filled only by the static block below. Both maps must be declared before that block, since
     * static initializers run in source order and register would otherwise see null maps.
     */
    private static final HashMap<String, Constant> byName = new HashMap<>();
    private static final HashMap<Direction, Constant> byKey = new HashMap<>();

    static
    {
        // getFields returns only public fields, so the private maps are never seen, and fields of
        // any type other than Constant are skipped. By this point every constant above is already
        // initialized, so field.get(null) returns the real object.
        for (Field field : Constants.class.getFields())
        {
            if (field.getType() == Constant.class)
            {
                try
                {
                    register((Constant) field.get(null));
                }
                catch (IllegalAccessException ex)
                {
                    // Not expected for public fields of this same class; if it happens, class
                    // initialization fails with no message or cause.
                    throw new IllegalStateException();
                }
            }
        }
    }

    private Constants()
    {
        // not instantiable
    }

    private static void register(Constant constant)
    {
        // A second constant with the same name would replace the first, and which one wins depends
        // on getFields order, which is unspecified.
        byName.put(constant.name, constant);

        if (constant.value instanceof Direction)
        {
            byKey.put((Direction) constant.value, constant);
        }
    }

    /**
     * Returns null for an unknown name, including other spellings, since keys are the exact names
     * such as "PI" or "UP3".
     */
    public static Constant lookup(String name)
    {
        return byName.get(name);
    }
}
