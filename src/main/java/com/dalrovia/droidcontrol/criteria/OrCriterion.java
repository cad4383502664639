/*
 * Groups child criteria under an OR node; copying walks the whole subtree.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.ArrayList;
import java.util.List;

public class OrCriterion extends Criterion {
    private final List<Criterion> criteria;
    
    public OrCriterion(List<Criterion> criteria) {
        super(CriterionType.OR);
        // The list passed in is kept as it is, so it stays shared with the caller.
        this.criteria = criteria;
    }
    
    private OrCriterion(OrCriterion copyFrom) {
        super(copyFrom);
        // Each child is copied through copyAny, so nested nodes are deep-copied recursively and
        // the copy shares no child objects with the original.
        this.criteria = new ArrayList<>(copyFrom.criteria.size());
        for (Criterion criterion : copyFrom.criteria) {
            this.criteria.add(criterion.copyAny());
        }
    }
    
    @Override
    public Criterion copyAny() {
        return copy();
    }
    
    public OrCriterion copy() {
        return new OrCriterion(this);
    }
    
    public List<Criterion> getCriteria() {
        return criteria;
    }
    
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Or").append("{").append(criteria).append('}');
        return sb.toString();
    }
}
