/*
 * Boolean adapter for a single variable that reads its binding from the realm as a boolean and
 * serializes as "true" or "false".
 */
package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

public class BooleanAdapter extends AbstractValueAdapter<Boolean> {

    private final VariableRef variable;
    private final Expression binding;

    public BooleanAdapter(VariableRef name, ActionList sequence, Expression binding) {
        // Starts as false and unconfirmed until it is set or read.
        super(name, sequence, false);
        this.variable = name;
        this.binding = binding;
    }

    @Override
    protected final String formatValue(Boolean var) {
        return String.valueOf(var);
    }

    @Override
    protected final Boolean parseValue(String str) {
        // Any text other than "true" in some letter case parses as false, null included.
        return Boolean.valueOf(str);
    }

    @Override
    protected Value<Boolean> readFrom(Realm store) throws EvaluationException {
        return store.readBoolean(this.binding);
    }
    
    @Override
    public Value<Boolean> getVariableState(VariableRef refName) {
        // Only the variable given at construction can be queried; any other reference throws.
        if (!variable.equals(refName)) {
            throw new IllegalArgumentException();
        }

        return new Value<Boolean>(getValue(), isConfirmed());
    }
}
