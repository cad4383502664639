/*
 * Holds a criterion and its actions on top of the shared rule identity. The public constructor
 * starts a new rule with a fresh random id at revision 1, while the package constructor rebuilds a
 * stored one. Both reject a null criterion and a null or empty action list. copy, and describe
 * through it, build a deep copy that keeps id and revision, which Rule.nextRevision then bumps.
 */
package com.dalrovia.droidcontrol.model;

import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.criteria.Criterion;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Rule with a criterion and a list of actions.
 */
public class CriterionRule extends Rule {

    private static final Logger LOG = LoggerFactory.getLogger("CriterionRule");

    private Criterion criterion;
    private List<Action> actions;

    /**
     * Creates a copy of this rule.
     */
    @Override
    public Rule describe() {
        return copy();
    }

    /**
     * Constructs a new rule using a randomly generated identifier and revision 1.
     */
    public CriterionRule(String name, Criterion criterion, List<Action> actions) {
        this(newId(), 1, name, criterion, actions);
    }

    /**
     * Constructs a rule with the given - pre-existing - fields.
     */
    CriterionRule(String id, int revision, String name, Criterion criterion, List<Action> actions) {
        super(RuleType.CRITERION, id, revision, name);

        if (criterion == null) {
            throw new IllegalArgumentException();
        }
        if ((actions == null) || actions.isEmpty()) {
            throw new IllegalArgumentException();
        }

        this.criterion = criterion;
        // The list is kept as passed, not copied, so later changes by the caller change this rule.
        this.actions = actions;
    }

    /**
     * Copy constructor.
     */
    private CriterionRule(CriterionRule proto) {
        super(proto);
        // The criterion and every action get their own copies, so edits to the copy leave the
        // original untouched.
        criterion = proto.criterion.copyAny();
        // A null action list, reachable only through setActions, becomes an empty list in the
        // copy.
        int count = (proto.actions == null) ? 0 : proto.actions.size();
        actions = new ArrayList<>(count);
        if (proto.actions != null) {
            for (Action action : proto.actions) {
                actions.add(action.copy());
            }
        }
    }

    /**
     * Create a copy of this rule.
     */
    public CriterionRule copy() {
        return new CriterionRule(this);
    }

    public Criterion getCriterion() {
        return criterion;
    }

    public List<Action> getActions() {
        // Returns the live list; changing it changes this rule and its serialized form.
        return actions;
    }

    @Override
    public String toString() {
        return "CriterionRule{" +
                "name: " + name +
                ", rev: " + revision +
                ", criterion: " + criterion +
                ", actions: " + actions +
                '}';
    }

    /**
     * Unlike the constructor, these setters check nothing for null or empty.
     */
    public void setCriterion(Criterion criterion) {
        this.criterion = criterion;
    }

    public void setActions(List<Action> actions) {
        this.actions = actions;
    }
}
