/*
 * Evaluates an expression against the realm of the profile that is active when the single instance
 * is created, and returns the result as a double. Every variable in the expression resolves to the
 * caller's fallback. A null result or an EvaluationException also returns the fallback itself.
 */
package com.dalrovia.droidcontrol.schedule.b;

import com.dalrovia.droidcontrol.ProfileManager;
import com.dalrovia.droidcontrol.config.expression.EvaluationException;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SliderExpressionEvaluator {

    private static final Logger LOG = LoggerFactory.getLogger(SliderExpressionEvaluator.class.getSimpleName());

    /**
     * Created on the first getInstance call; later calls reuse it.
     */
    private static SliderExpressionEvaluator instance;

    /**
     * Fetched once in the constructor, so this keeps the realm of the profile that was active at
     * that moment.
     */
    private final Realm client;

    public static SliderExpressionEvaluator getInstance() {
        if(instance == null) {
            instance = new SliderExpressionEvaluator();
        }

        return instance;
    }

    private SliderExpressionEvaluator() {
        client = ProfileManager.getRealm(ProfileManager.getActiveProfileUri());
    }

    public double evaluate(Expression expression, final double fallback) {
        double value = fallback;
        Resolver resolver = new Resolver() {
            @Override
            public Value<?> resolve(VariableRef variableRef) {
                // Each variable reference gets the fallback value, whatever variable it names.
                return new Value<Double>(fallback, true);
            }
        };
        try {
            Value<?> result = client.evaluateExpression(expression, resolver);
            if(result != null) {
                Object resultValue = result.value;
                // Whole-number results come back as Long and are widened, and any other non-null
                // result is cast to Double.
                if(resultValue instanceof Long) {
                    value = ((Long) resultValue).doubleValue();
                }
                else {
                    value = (Double) resultValue;
                }
            }
        } catch (EvaluationException e) {
            // After this warning, value still holds the fallback from the first line.
            LOG.warn("Could not evaluate expression {}", expression, e);
        }
        return value;
    }
}
