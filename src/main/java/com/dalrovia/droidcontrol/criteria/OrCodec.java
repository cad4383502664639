/*
 * Serializes an OrCriterion as its list of child criteria under the key criteria; each child is
 * written and read by its own codec through putCriteria and getCriteria.
 */
package com.dalrovia.droidcontrol.criteria;

import org.b.d;

import java.util.List;

public class OrCodec extends CriterionCodec<OrCriterion> {
    public static final OrCodec instance = new OrCodec();
    private OrCodec() {
        super(CriterionType.OR);
    }
    
    @Override
    protected void writeFields(OrCriterion criterion, d json) {
        // criteria
        putCriteria(json, "criteria", criterion.getCriteria());
    }
    
    @Override
    protected OrCriterion readFields(d json) {
        List<Criterion> criteria = getCriteria(json, "criteria");
        return new OrCriterion(criteria);
    }
}
