/*
 * Stores a value display criterion in this order: the base control fields, the subtype, then
 * either a mappingIndexes entry or an operator and value, and last retriggerable. Reading reads
 * the control id through getControlId with ValueDisplayConfig and then the context. Missing
 * subtype and retriggerable keys fall back to COMPARISON_OPERATOR and false, and one of two
 * factory methods is then chosen by subtype.
 */
package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.model.RuleException;

public class ValueDisplayValueSerializer extends ControlCriterionCodec {
    public static final ValueDisplayValueSerializer INSTANCE = new ValueDisplayValueSerializer();

    @Override
    protected void writeFields(ControlCriterion criterion, org.b.d parent) {
        serializeCriterion((ValueDisplayValueCriterion) criterion, parent);
    }

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((ValueDisplayValueCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) throws RuleException, org.b.c {
        return deserializeCriterion(parent);
    }

    private ValueDisplayValueSerializer() {
        super(CriterionType.VALUE_DISPLAY_VALUE);
    }

    protected void serializeCriterion(ValueDisplayValueCriterion criterion, org.b.d parent) {
        // super selects the base overload that takes a ControlCriterion. An unqualified call would
        // reach this class's override, which calls back into this method without end.
        super.writeFields(criterion, parent);
        putEnum(parent, "subtype", criterion.getSubtype());
        switch (criterion.getSubtype()) {
            case MAPPING_INDEX:
                // Only the criterion's single mapping index is put into the new org.b.b, which is
                // stored under mappingIndexes.
                org.b.b mapping = new org.b.b();
                mapping.a(criterion.getMappingIndex());
                parent.a("mappingIndexes", mapping);
                break;
            case COMPARISON_OPERATOR:
                putEnum(parent, "operator", criterion.getOperator());
                putDouble(parent, "value", criterion.getValue());
                break;
            // Only reached if Subtype gains a constant that is not handled above.
            default:
                throw new IllegalArgumentException("Unhandled subtype: " + criterion.getSubtype());
        }
        putBoolean(parent, "retriggerable", criterion.isRetriggerable());
    }

    protected ValueDisplayValueCriterion deserializeCriterion(org.b.d parent) throws RuleException, org.b.c {
        String control = getControlId(parent, "control", ValueDisplayConfig.class);
        String displayValue = readContext(parent);
        // Data without a subtype key is treated as the comparison form, so it has to carry
        // operator and value entries.
        ValueDisplayValueCriterion.Subtype subtype = (ValueDisplayValueCriterion.Subtype) getEnumOrDefault(parent, "subtype", ValueDisplayValueCriterion.Subtype.class, ValueDisplayValueCriterion.Subtype.COMPARISON_OPERATOR);
        // A missing retriggerable key reads as false.
        boolean retriggerable = optBoolean(parent, "retriggerable", false);

        ValueDisplayValueCriterion result;
        switch (subtype) {
            case MAPPING_INDEX:
                result = createMappingCriterion(parent, control, displayValue, retriggerable);
                break;
            case COMPARISON_OPERATOR:
                result = createComparisonCriterion(parent, control, displayValue, retriggerable);
                break;
            default:
                // Like the writer's default case, this is only reached for a Subtype constant not
                // listed above.
                throw new org.b.c("Unhandled subtype: " + subtype);
        }
        return result;
    }

    private ValueDisplayValueCriterion createComparisonCriterion(org.b.d parent, String control, String displayValue, boolean retriggerable) {
        ComparisonOperator operator = (ComparisonOperator) getEnum(parent, "operator", ComparisonOperator.class);
        double value = getDouble(parent, "value");

        return new ValueDisplayValueCriterion(control, displayValue, retriggerable, operator, value);
    }

    private ValueDisplayValueCriterion createMappingCriterion(org.b.d parent, String control, String displayValue, boolean retriggerable) throws org.b.c {
        // Reads back the mappingIndexes entry that serializeCriterion writes with the criterion's
        // one mapping index.
        int mappingIndex = parent.m("mappingIndexes").c(0);

        return new ValueDisplayValueCriterion(control, displayValue, retriggerable, mappingIndex);
    }
}
