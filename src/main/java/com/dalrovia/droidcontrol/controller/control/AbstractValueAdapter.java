/*
 * Holds one control value bound to one or more variables and tracks whether it matches what the
 * realm last reported. Local edits through setValue or setExpression mark the value unconfirmed.
 * update reads the binding back and confirms the result only when it is constant, while updateWith
 * runs the action sequence against the realm with a resolver. describe and setExpression convert
 * through the subclass's string format.
 */
package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Collections;
import java.util.Set;

public abstract class AbstractValueAdapter<V> implements ControlBinding<V> {

    private final Set<VariableRef> variables;
    private final ActionList sequence;

    private V value;
    /**
     * assigned turns true on any assignment and false after a failed read; isConfirmed needs both
     * flags.
     */
    private boolean assigned;
    private boolean confirmed;
    /**
     * Starts as UNSPECIFIED, becomes null after each assignment, and holds the error code of the
     * last failed read.
     */
    private EvaluationException.ErrorCode status;

    protected AbstractValueAdapter(VariableRef name, ActionList sequence, V val) {
        this(Collections.singleton(name), sequence, val);
    }

    protected AbstractValueAdapter(Set<VariableRef> names, ActionList sequence, V val) {
        this.variables = names;
        this.sequence = sequence;
        this.value = val;
        this.assigned = false;
        this.confirmed = false;
        this.status = EvaluationException.ErrorCode.UNSPECIFIED;
    }

    @Override
    public Set<VariableRef> getVariables() {
        return variables;
    }

    public boolean isConfirmed() {
        return assigned && confirmed;
    }

    public V getValue() {
        return value;
    }

    public void setValue(V val) {
        if (val == null) {
            throw new IllegalArgumentException();
        }

        // do not reset if is same and confirmed
        if (!isConfirmed() || !value.equals(val)) {
            value = val;
            assigned = true;
            confirmed = false;
            status = null;
        }
    }

    @Override
    public final String describe() {
        return formatValue(value);
    }

    protected abstract String formatValue(V val);

    @Override
    public final void setExpression(String description) {
        setValue(parseValue(description));
    }

    protected abstract V parseValue(String description);

    @Override
    public final void updateWith(Realm realm, Resolver resolver) {
        realm.processEventsWithResolver(sequence, resolver);
    }

    @Override
    public final void update(Realm realm) {
        try {
            applyResult(readFrom(realm));
        } catch (EvaluationException e) {
            // A failed read keeps the previous value but clears both flags, so isConfirmed turns
            // false.
            setStatus(e.error);
        }
    }

    private void applyResult(Value<V> res) {
        this.value = res.value;
        this.assigned = true;
        this.confirmed = res.constant;
        this.status = null;
    }

    private void setStatus(EvaluationException.ErrorCode error) {
        this.assigned = false;
        this.confirmed = false;
        this.status = error;
    }

    protected abstract Value<V> readFrom(Realm realm) throws EvaluationException;
}
