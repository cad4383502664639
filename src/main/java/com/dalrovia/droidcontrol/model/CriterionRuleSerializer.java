/*
 * Shared single instance that turns a CriterionRule into its stored form and back. The base class
 * writes and reads id, revision, name and enabled. This class adds the criterion under "criterion"
 * and the actions, in list order, under "actions", and rebuilds the rule through its validating
 * constructor.
 */
package com.dalrovia.droidcontrol.model;

import com.dalrovia.droidcontrol.model.action.Action;
import com.dalrovia.droidcontrol.criteria.Criterion;

import java.util.ArrayList;
import java.util.List;

import org.b.b;
import org.b.d;

/**
 * Presentation/serialization of a criterion rule.
 */
public class CriterionRuleSerializer extends RuleSerializer {

    public static final CriterionRuleSerializer INSTANCE = new CriterionRuleSerializer();

    @Override
    protected void writeRuleBody(Rule rule, d output) {
        // Casts to CriterionRule, so any other rule kind fails with ClassCastException.
        writeRuleBody((CriterionRule) rule, output);
    }

    @Override
    protected Rule readRuleBody(String id, int revision, String name, d input) {
        return readCriterionRule(id, revision, name, input);
    }

    private CriterionRuleSerializer() {
        super(RuleType.CRITERION);
    }

    protected void writeRuleBody(CriterionRule rule, d output) {
        output.a("criterion", rule.getCriterion().toJson());
        writeActions(output, "actions", rule.getActions());
    }

    protected CriterionRule readCriterionRule(String id, int revision, String name, d input) {
        Criterion criterion = Criterion.parse(input.o("criterion"), context);
        List<Action> actions = readActions(input, "actions");
        // The constructor rejects an empty actions array with IllegalArgumentException.
        return new CriterionRule(id, revision, name, criterion, actions);
    }

    private void writeActions(d input, String fieldName, List<Action> source) {
        b output = new b();
        for (Action actionDefinition : source) {
            output.a(actionDefinition.toJson());
        }
        input.a(fieldName, output);
    }

    private List<Action> readActions(d output, String fieldName) {
        List<Action> actions = new ArrayList<>();
        b array = output.m(fieldName);
        // Index order keeps the actions in the order writeActions added them.
        for (int index = 0, size = array.a(); index < size; ++index) {
            Action action = Action.fromJson(array.e(index), context);
            actions.add(action);
        }
        return actions;
    }
}
