/*
 * Reads and writes an AND criterion as a list of child criteria stored under the key criteria. The
 * private constructor makes INSTANCE the only object. writeFields casts its argument, so passing
 * anything other than an AndCriterion throws ClassCastException.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.List;

public class AndSerializer extends CriterionCodec {
    public static final AndSerializer INSTANCE = new AndSerializer();

    @Override
    protected void writeFields(Object criterion, org.b.d parent) {
        serializeCriterion((AndCriterion) criterion, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeCriterion(parent);
    }

    private AndSerializer() {
        super(CriterionType.AND);
    }

    protected void serializeCriterion(AndCriterion criterion, org.b.d parent) {
        List<Criterion> criteria = criterion.getCriteria();
        putCriteria(parent, "criteria", criteria);
    }

    protected AndCriterion deserializeCriterion(org.b.d parent) {
        List<Criterion> criteria = getCriteria(parent, "criteria");
        return new AndCriterion(criteria);
    }
}
