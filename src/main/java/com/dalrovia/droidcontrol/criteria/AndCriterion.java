/*
 * Combines a list of child criteria under the AND type. The public constructor keeps the caller's
 * list as it is, while duplicate builds a new list in which each child is replaced by that child's
 * own copyAny result.
 */
package com.dalrovia.droidcontrol.criteria;

import java.util.ArrayList;
import java.util.List;

public class AndCriterion extends Criterion {
    @Override
    public Criterion copyAny() {
        return duplicate();
    }

    private final List<Criterion> criteria;

    public AndCriterion(List<Criterion> criteria) {
        super(CriterionType.AND);
        // The list is kept by reference, so later changes the caller makes to it show through
        // getCriteria.
        this.criteria = criteria;
    }

    private AndCriterion(AndCriterion other) {
        super(other);
        // The new list is presized to the source count, and each child is copied through copyAny
        // rather than shared.
        criteria = new ArrayList<Criterion>(other.criteria.size());
        for (Criterion criterion : other.criteria) {
            criteria.add(criterion.copyAny());
        }
    }

    public AndCriterion duplicate() {
        return new AndCriterion(this);
    }

    public List<Criterion> getCriteria() {
        return criteria;
    }

    @Override
    public String toString() {
        return "And{" + criteria + "}";
    }
}
