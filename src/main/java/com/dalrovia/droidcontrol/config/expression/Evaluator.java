/*
 * Turns an expression tree into a Value by visiting it depth-first, with the Resolver as its only
 * state. Each static entry point builds a fresh Evaluator and hands it to the root node's accept
 * method. Every visit returns a Value whose constant flag is true only when each operand actually
 * evaluated was constant. Arithmetic is done in double, + also joins strings or byte arrays, the
 * comparisons share compareValues, and && and || skip their right side when the left side decides
 * the result. Failed conversions, null function results and unknown variables become
 * EvaluationExceptions with a matching error code.
 */
package com.dalrovia.droidcontrol.config.expression;

/**
 * Evaluates an expression tree.
 */
public class Evaluator implements ExpressionVisitor<Value<?>, EvaluationException> {

    /**
     * Evaluate the given expression into a double value.
     */
    public static Value<Double>
    evaluateAsDouble(Expression expression, Resolver resolver) 
        throws EvaluationException {
        Value<?> value = Evaluator.evaluate(expression, resolver);
        // A Double result is returned unchanged. Any other result is converted and rewrapped with
        // the same constant flag: Integer 3 becomes 3.0 and Boolean true becomes 1.0, while a
        // String fails with TYPE_CONVERSION.
        if (!(value.value instanceof Double)) {
            double dvalue = Evaluator.toDouble(value);
            value = new Value<>(dvalue, value.constant);
        }
        return (Value<Double>)value;
    }
    
    /**
     * Evaluate the given expression into a boolean value.
     */
    public static Value<Boolean>
    evaluateAsBoolean(Expression expression, Resolver resolver) 
        throws EvaluationException {
        Value<?> value = Evaluator.evaluate(expression, resolver);
        // Numbers map to true when nonzero, so Integer 0 becomes false and 2.5 becomes true;
        // strings and byte arrays fail with TYPE_CONVERSION.
        if (!(value.value instanceof Boolean)) {
            boolean bvalue = Evaluator.toBoolean(value);
            value = new Value<>(bvalue, value.constant);
        }
        return (Value<Boolean>)value;
    }
    
    /**
     * Evaluate the given expression into whatever (typed) value it produces.
     */
    public static Value<?>
    evaluate(Expression expression, Resolver resolver) 
        throws EvaluationException {
        // Each call gets its own Evaluator bound to the given resolver, so concurrent evaluations
        // share no evaluator state.
        return (Value<?>)expression.accept(new Evaluator(resolver));
    }
    
    
    // Private
    
    private final Resolver resolver;
    
    
    // Construction
    
    /**
     * Utility constructor.
     */
    private Evaluator(Resolver resolver) {
        this.resolver = resolver;
    }
    
    
    // ExpressionVisitor<Value<?>,EvaluationException>
    
    @Override
    public Value<?>
    visitUnary(UnaryExpression unary) throws EvaluationException {
        switch (unary.operator) {
            case UNARY_MINUS:
                return this.evalUnaryMinus(unary);
            case LOGICAL_NOT:
                return this.evalLogicalNot(unary);
            default :
                // Reached only if UnaryOperator gains a constant that this switch does not handle.
                throw new IllegalStateException();
        }
    }

    private Value<?>
    evalLogicalNot(UnaryExpression unary) throws EvaluationException {
        Value<?> operand = unary.operand.accept(this);
        // The result is constant exactly when the operand is constant.
        return new Value<>(!Evaluator.toBoolean(operand), operand.constant);
    }

    private Value<?>
    evalUnaryMinus(UnaryExpression unary) throws EvaluationException {
        Value<?> operand = unary.operand.accept(this);
        // The operand is widened to double first, so -(true) gives -1.0 and -(5) gives -5.0 rather
        // than an Integer.
        return new Value<>(-Evaluator.toDouble(operand), operand.constant);
    }

    @Override
    public Value<?>
    visitBinary(BinaryExpression binary) throws EvaluationException {
        switch (binary.operator) {
            case ADD:
                return this.evalAdd(binary);
            case SUBTRACT:
                return this.evalSubtract(binary);
            case MULTIPLY:
                return this.evalMultiply(binary);
            case DIVIDE:
                return this.evalDivide(binary);
            case MODULUS:
                return this.evalModulus(binary);
            case LOGICAL_AND:
                return this.evalLogicalAnd(binary);
            case LOGICAL_OR:
                return this.evalLogicalOr(binary);
            case EQUAL_TO:
                return this.evalEqual(binary);
            case NOT_EQUAL_TO:
                return this.evalNotEqual(binary);
            case LESS_THAN:
                return this.evalLessThan(binary);
            case LESS_OR_EQUAL:
                return this.evalLessOrEqual(binary);
            case GREATER_THAN:
                return this.evalGreaterThan(binary);
            case GREATER_OR_EQUAL:
                return this.evalGreaterOrEqual(binary);
            default:
                // Reached only if BinaryOperator gains a constant that this switch does not
                // handle.
                throw new IllegalStateException();
        }
    }

    private Value<?>
    evalAdd(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        Object value;
        if (a.value instanceof String) {
            if (!(b.value instanceof String)) {
                throw new EvaluationException(EvaluationException.ErrorCode.TYPE_CONVERSION);
            }
            String s1 = this.toStringValue(a);
            String s2 = this.toStringValue(b);
            value = s1 + s2;
        }
        else if (a.value instanceof byte[]) {
            byte[] b1 = this.toBytes(a);
            byte[] b2 = this.toBytes(b);
            value = this.concatBytes(b1, b2);
        }
        else {
            // Numbers and booleans mix freely here: 2 + true gives 3.0.
            double d1 = Evaluator.toDouble(a);
            double d2 = Evaluator.toDouble(b);
            value = d1 + d2;
        }
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private byte[] concatBytes(byte[] a, byte[] b) {
        // Left bytes come first: {1,2} joined with {3} gives {1,2,3}.
        byte[] c = new byte[a.length + b.length];
        System.arraycopy(a, 0, c, 0, a.length);
        System.arraycopy(b, 0, c, a.length, b.length);
        return c;
    }
    
    private Value<?>
    evalSubtract(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        double value = Evaluator.toDouble(a) - Evaluator.toDouble(b);
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalMultiply(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        double value = Evaluator.toDouble(a) * Evaluator.toDouble(b);
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalDivide(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        double d2 = Evaluator.toDouble(b);
        // Both operands are already evaluated, but the left one is only converted after this
        // check. A zero divisor therefore reports DIVISION_BY_ZERO even when the left side is not
        // numeric. Both 0.0 and -0.0 compare equal to 0 and are rejected.
        if (d2 == 0) {
            throw new EvaluationException(EvaluationException.ErrorCode.DIVISION_BY_ZERO);
        }
        double value = Evaluator.toDouble(a) / d2;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalModulus(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        double d2 = Evaluator.toDouble(b);
        if (d2 == 0) {
            throw new EvaluationException(EvaluationException.ErrorCode.MODULO_DIVISION_BY_ZERO);
        }
        // The double % operator keeps the sign of the dividend: -7 % 3 gives -1.0, and 7.5 % 2
        // gives 1.5.
        double value = Evaluator.toDouble(a) % d2;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalLogicalAnd(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        // When the left side is false, the right side is never evaluated, so errors it would
        // raise, such as an unresolved variable, cannot occur, and the constant flag comes from
        // the left side alone.
        if (!Evaluator.toBoolean(a)) {
            return new Value<>(false, a.constant);
        }
        Value<?> b = binary.right.accept(this);
        boolean value = Evaluator.toBoolean(b);
        boolean constant = a.constant && b.constant; 
        return new Value<>(value, constant);
    }

    private Value<?>
    evalLogicalOr(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        // When the left side is true, the right side is skipped, with the same effect on errors
        // and the constant flag as in evalLogicalAnd.
        if (Evaluator.toBoolean(a)) {
            return new Value<>(true, a.constant);
        }
        Value<?> b = binary.right.accept(this);
        boolean value = Evaluator.toBoolean(b);
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalEqual(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        // Equality goes through compareValues, so 1 == 1.0 and true == 1 both hold. 1.0 == "1" is
        // false because the Double formats as "1.0".
        boolean value = this.compareValues(a, b) == 0;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalNotEqual(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        boolean value = this.compareValues(a, b) != 0;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalLessThan(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        boolean value = this.compareValues(a, b) < 0;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalLessOrEqual(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        boolean value = this.compareValues(a, b) <= 0;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalGreaterThan(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        boolean value = this.compareValues(a, b) > 0;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    private Value<?>
    evalGreaterOrEqual(BinaryExpression binary) throws EvaluationException {
        Value<?> a = binary.left.accept(this);
        Value<?> b = binary.right.accept(this);
        boolean value = this.compareValues(a, b) >= 0;
        boolean constant = a.constant && b.constant;
        return new Value<>(value, constant);
    }

    /**
     * Compares two wrapped values as strings, byte arrays or numbers.
     */
    private int
    compareValues(Value<?> x, Value<?> y) throws EvaluationException {
        // A string on either side turns the whole comparison into a string comparison. For
        // example, 10 < "9" is true, because "10" sorts before "9" character by character.
        // Booleans and byte arrays cannot be formatted as strings and fail here.
        if ((x.value instanceof String) || (y.value instanceof String)) {
            String a = this.toStringValue(x);
            String b = this.toStringValue(y);
            return a.compareTo(b);
        }
        // Only the left side is tested; a byte array compared with a number or boolean fails in
        // toBytes.
        if (x.value instanceof byte[]) {
            byte[] a = this.toBytes(x);
            byte[] b = this.toBytes(y);
            return this.compareBytes(a, b);
        }
        double a = Evaluator.toDouble(x);
        double b = Evaluator.toDouble(y);
        // Double.compare treats NaN as equal to itself and greater than every other value, and
        // puts -0.0 below 0.0, so 0.0 == -0.0 evaluates to false here.
        return Double.compare(a, b);
    }

    private int
    compareBytes(byte[] a, byte[] b) {
        int n = Math.min(a.length, b.length);
        for (int i=0; i<n; i++) {
            // Bytes are compared unsigned: 0xFF against 0x01 gives 255 - 1 = 254, so it sorts
            // after 0x01.
            int c = (((int)a[i]) & 0xFF) - (((int)b[i]) & 0xFF);
            if (c != 0) return c;
        }
        // When one array is a prefix of the other, the shorter one sorts first: {1} against {1,2}
        // returns -1.
        return a.length - b.length;
    }
    
    @Override
    public Value<?>
    visitFunction(FunctionCall function) throws EvaluationException {
        // Arity and null arguments are checked again by Function.evaluate.
        Value<?> value = function.function.evaluate(this, function.arguments);
        // The function builds its own Value, including the constant flag, by evaluating its
        // arguments through this visitor as it chooses.
        if (value == null) {
            throw new EvaluationException(EvaluationException.ErrorCode.INVALID_RETURN_VALUE);
        }
        return value;
    }

    @Override
    public Value<?>
    visitLiteral(Literal literal) throws EvaluationException {
        // Literals are always constant; Value's constructor rejects a null literal value with
        // IllegalArgumentException.
        return new Value<>(literal.value, true);
    }

    @Override
    public Value<?>
    visitVariable(VariableRef variable) throws EvaluationException {
        // The resolver's Value is returned as is, so the resolver decides whether a variable
        // counts as constant.
        Value<?> value = this.resolver.resolve(variable);
        if (value == null) {
            throw new EvaluationException(EvaluationException.ErrorCode.VARIABLE_RESOLUTION);
        }
        return value;
    }

    @Override
    public Value<?>
    visitConstant(Constant constant) throws EvaluationException {
        // Constants are always constant, whatever the named value is.
        return new Value<>(constant.value, true);
    }
    
    
    // Evaluator
    
    private String
    toStringValue(Value<?> wrapper) throws EvaluationException {
        String value;
        if (wrapper.value instanceof String) {
            value = (String)wrapper.value;
        }
        else if (wrapper.value instanceof Number) {
            // Any Number is formatted with its own toString, so Integer 5 gives "5" but Double 5.0
            // gives "5.0".
            value = wrapper.value.toString();
        }
        else {
            throw new EvaluationException(EvaluationException.ErrorCode.TYPE_CONVERSION);
        }
        return value;
    }
    
    private byte[]
    toBytes(Value<?> wrapper) throws EvaluationException {
        // No conversion exists into byte arrays; only an actual byte[] passes.
        if (!(wrapper.value instanceof byte[])) {
            throw new EvaluationException(EvaluationException.ErrorCode.TYPE_CONVERSION);
        }
        return (byte[])wrapper.value;
    }
    
    /**
     * @return A wrapped object as a double value.
     */
    private static double
    toDouble(Value<?> wrapper) throws EvaluationException {
        double value;
        if (wrapper.value instanceof Double) {
            value = (Double)wrapper.value;
        }
        else if (wrapper.value instanceof Number) {
            value = ((Number)wrapper.value).doubleValue();
        }
        else if (wrapper.value instanceof Boolean) {
            // Booleans widen to 1.0 or 0.0, which lets true + true evaluate to 2.0.
            value = ((Boolean)wrapper.value).booleanValue() ? 1.0 : 0.0; 
        }
        else {
            throw new EvaluationException(EvaluationException.ErrorCode.TYPE_CONVERSION);
        }
        return value;
    }
    
    /**
     * @return A wrapped object as a boolean value.
     */
    private static boolean
    toBoolean(Value<?> wrapper) throws EvaluationException {
        if (wrapper.value instanceof Double) {
            return ((Double)wrapper.value).doubleValue() != 0.0;
        }
        if (wrapper.value instanceof Number) {
            // NaN is not equal to 0.0, so a NaN operand counts as true.
            return ((Number)wrapper.value).doubleValue() != 0.0;
        }
        if (wrapper.value instanceof Boolean) {
            return ((Boolean)wrapper.value).booleanValue();
        }
        throw new EvaluationException(EvaluationException.ErrorCode.TYPE_CONVERSION);
    }
}
