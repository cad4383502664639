/*
 * Holds a criterion on a value display control in one of two forms, and which public constructor
 * is called fixes the form. Both forms carry the retriggerable flag. duplicate copies operator,
 * value and mappingIndex regardless of subtype, so the copy keeps the same defaults in the unused
 * fields.
 */
package com.dalrovia.droidcontrol.criteria;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Has two forms chosen by subtype. COMPARISON_OPERATOR uses operator and value, and MAPPING_INDEX
 * uses mappingIndex. The fields of the unused form keep Java defaults: null, 0.0 or 0.
 */
public class ValueDisplayValueCriterion extends ControlCriterion {
    @SuppressWarnings("unused")
    private final static Logger LOGGER = LoggerFactory.getLogger(ValueDisplayValueCriterion.class.getSimpleName());

    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    public enum Subtype {
        COMPARISON_OPERATOR,
        MAPPING_INDEX
    }

    private final boolean retriggerable;
    private final Subtype subtype;
    /**
     * operator, value and mappingIndex are not final because each constructor sets only the fields
     * of its own form.
     */
    private ComparisonOperator operator;
    private double value;
    private int mappingIndex;

    private long lastTriggerTime = -1;

    public ValueDisplayValueCriterion(String control, String context, boolean retriggerable, int mappingIndex) {
        super(CriterionType.VALUE_DISPLAY_VALUE, control, context);
        this.retriggerable = retriggerable;
        // The constructor sets the subtype itself, so a caller can't pair MAPPING_INDEX with an
        // operator and value.
        this.subtype = Subtype.MAPPING_INDEX;
        this.mappingIndex = mappingIndex;
    }

    public ValueDisplayValueCriterion(String control, String context, boolean retriggerable, ComparisonOperator operator, double value) {
        super(CriterionType.VALUE_DISPLAY_VALUE, control, context);
        this.retriggerable = retriggerable;
        this.subtype = Subtype.COMPARISON_OPERATOR;
        this.operator = operator;
        this.value = value;
    }

    private ValueDisplayValueCriterion(ValueDisplayValueCriterion other) {
        super(other);
        this.retriggerable = other.retriggerable;
        this.subtype = other.subtype;
        this.operator = other.operator;
        this.value = other.value;
        this.mappingIndex = other.mappingIndex;
    }

    public ValueDisplayValueCriterion duplicate() {
        return new ValueDisplayValueCriterion(this);
    }

    public boolean isRetriggerable() {
        return retriggerable;
    }

    public ComparisonOperator getOperator() {
        return operator;
    }

    public double getValue() {
        return value;
    }

    @Override
    public String toString() {
        // The comparison form prints control, then the operator's symbol, then value, e.g.
        // ValueDisplayValue{c1>5.0} when the symbol is >. The mapping form prints control=index,
        // e.g. ValueDisplayValue{c1=2}. In both forms ,retriggerable is added before the closing
        // brace when the flag is set.
        return "ValueDisplayValue{"
                + (subtype == Subtype.COMPARISON_OPERATOR ? control + operator.getSymbol() + value : control + "=" + mappingIndex)
                + (retriggerable ? ",retriggerable" : "") + "}";
    }

    public Subtype getSubtype() {
        return subtype;
    }

    public int getMappingIndex() {
        return mappingIndex;
    }
}
