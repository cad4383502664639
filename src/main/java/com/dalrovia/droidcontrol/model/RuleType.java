package com.dalrovia.droidcontrol.model;

/**
 * Type of rule.
 */
public enum RuleType {

    /** Rule with a criterion and a list of actions. */
    CRITERION {
        // Each type supplies the serializer that writes and reads its rules.
        @Override
        public RuleSerializer<?> getSerializer() {
            return CriterionRuleSerializer.INSTANCE;
        }
    };

    public abstract RuleSerializer<?> getSerializer();
}
