/*
 * Maps a variable token such as "dev:temp" to a VariableRef; null means the name is unknown.
 */
package com.dalrovia.droidcontrol.config.expression2;

import com.dalrovia.droidcontrol.config.expression.VariableRef;

public interface VariableResolver
{
    public VariableRef resolve(String name);
}
