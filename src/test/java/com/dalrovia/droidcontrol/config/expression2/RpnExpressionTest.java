/*
 * Parses postfix expressions with DefaultExpressionParser and runs them through Evaluator. eval
 * gives every variable the same number, and test evaluates a boolean expression with no variables.
 * The tests cover slider scaling, operand order and input the parser must refuse.
 */
package com.dalrovia.droidcontrol.config.expression2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.dalrovia.droidcontrol.config.expression.Evaluator;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;

import org.junit.Test;

/** The RPN expressions of profiles: operand order, functions, variables, and malformed input. */
public class RpnExpressionTest {

    private static double eval(String expression, double variable) throws Exception {
        // The resolver ignores which variable is asked for and gives every one the same number.
        Resolver resolver = var -> new Value<>(variable, false);
        return Evaluator.evaluateAsDouble(new DefaultExpressionParser(VariableRef::parse).parse(expression), resolver).value;
    }

    private static boolean test(String expression) throws Exception {
        return Evaluator.evaluateAsBoolean(new DefaultExpressionParser(VariableRef::parse).parse(expression), Resolver.EMPTY).value;
    }

    @Test
    public void theDemoProfilesSliderExpressionsScaleBetweenTheControlAndAByte() throws Exception {
        // 0.5 × 255 = 127.5, and the expected 128 shows that the rounding goes up at .5.
        assertEquals(128, eval("ctrl:slider 255 * round{1}", 0.5), 0);
        assertEquals(255, eval("ctrl:slider 255 * round{1}", 1), 0);
        // 51 / 255 = 0.2.
        assertEquals(0.2, eval("addr:kitchen_dimmer 255 /", 51), 1e-9);
    }

    @Test
    public void binaryOperatorsTakeTheirOperandsInWrittenOrder() throws Exception {
        // The first written operand is the left one: 10 − 4 = 6, 10 / 4 = 2.5 and 10 % 4 = 2.
        assertEquals(6, eval("10 4 -", 0), 0);
        assertEquals(2.5, eval("10 4 /", 0), 0);
        assertEquals(2, eval("10 4 %", 0), 0);
        // "_" takes one operand and negates it; "!" twice on 0 gives false.
        assertEquals(-3, eval("3 _", 0), 0);
        assertEquals(true, test("1 2 <"));
        assertEquals(false, test("1 2 >="));
        assertEquals(true, test("1 2 < 3 3 == &&"));
        assertEquals(false, test("0 ! !"));
    }

    @Test
    public void malformedExpressionsAreRefused() {
        // "1 2" leaves two values and no operator, and "1 +" gives a binary operator only one
        // operand; the third input must be refused too.
        assertThrows(ParseException.class, () -> new DefaultExpressionParser(VariableRef::parse).parse("1 2"));
        assertThrows(ParseException.class, () -> new DefaultExpressionParser(VariableRef::parse).parse("1 +"));
        assertThrows(ParseException.class, () -> new DefaultExpressionParser(VariableRef::parse).parse("1 2 max{3}"));
    }
}
