/*
 * Evaluates an expression through the Realm engine and answers every variable reference with the
 * given default. It falls back to that default when no engine is set, when the engine yields null,
 * or when evaluation throws EvaluationException or ClassCastException. The result is an Object:
 * whatever the engine's Value carries, or a boxed Double.
 */
package com.dalrovia.droidcontrol.description;

import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExpressionEvaluator {
    private static final Logger log = LoggerFactory.getLogger("SliderExpressionEvaluator");

    /**
     * May be null, in which case evaluate returns the default without consulting anything.
     */
    private final Realm engine;

    public ExpressionEvaluator(Realm engine) {
        this.engine = engine;
    }


    @SuppressWarnings("UnnecessaryBoxing")
    public Object evaluate(Expression expression, final double defaultValue) {
        Object result = defaultValue;

        if (engine == null) return result;

        Resolver resolver = new Resolver() {
            @Override
            public Value<?> resolve(VariableRef variableRef) {
                // Every variable reference resolves to the default value.
                return new Value<>(defaultValue, true);
            }
        };

        try {
            Value<?> value = engine.evaluateExpression(expression, resolver);
            // Example: with defaultValue 2.5 and a null Value from the engine, the caller gets
            // Double 2.5.
            result = value == null ? Double.valueOf(defaultValue) : value.value;
        } catch (EvaluationException | ClassCastException e) {
            log.warn("Could not evaluate expression {}", expression, e);
        }
        return result;
    }

}
