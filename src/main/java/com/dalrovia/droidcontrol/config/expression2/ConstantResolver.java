/*
 * Maps an upper-case constant name to a Constant for the parser. A null result means no such
 * constant, which ExpressionParser.resolveConstant turns into a ParseException.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.Constant;

public interface ConstantResolver
{
    public static final ConstantResolver DEFAULT = new ConstantResolver()
    {
        @Override
        public Constant resolve(String name)
        {
            // The default delegates to the Constants table.
            return Constants.lookup(name);
        }
    };

    public Constant resolve(String name);
}
