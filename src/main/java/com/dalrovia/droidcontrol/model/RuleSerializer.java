/*
 * Base for per-type rule serializers and holder of their static entry points. serialize and
 * deserialize choose the serializer from the rule's RuleType. The inherited writeFields and
 * readFields hooks forward to writeRuleFields and readRuleFields, which put the shared id,
 * revision, name and enabled beside the type-specific body that subclasses supply.
 */
package com.dalrovia.droidcontrol.model;

import java.util.Collection;

import org.b.b;
import org.b.c;
import org.b.d;

/**
 * Presentation of a type of rule.
 */
public abstract class RuleSerializer<R extends Rule> extends ActionSerializerBase {

    /**
     * Serializes the given rules as a JSON array.
     */
    public static b serializeRules(Collection<Rule> rules) {
        b output = new b();
        for (Rule rule : rules) {
            output.a(rule.serialize());
        }
        return output;
    }

    /**
     * Serializes the given rule as a JSON object.
     */
    public static d serialize(Rule rule) {
        // The unchecked cast holds because each type's serializer handles that type's rules.
        RuleSerializer<Rule> serializer = (RuleSerializer<Rule>) rule.getType().getSerializer();
        return serializer.toJson(rule);
    }

    /**
     * Builds a rule from the given JSON object.
     *
     * @throws RuleException when the rule cannot be read.
     */
    static Rule deserialize(d rule, ControlValidator validator) throws RuleException {
        try {
            // The type is read first to pick the serializer.
            RuleType ruleType = parseEnum(RuleType.class, rule);
            return (Rule) ruleType.getSerializer().fromJson(rule, validator);
        } catch (c exception) {
            throw new RuleException(exception);
        }
    }

    protected RuleSerializer(RuleType type) {
        super(type);
    }

    protected final void writeRuleFields(R rule, d output) {
        // The body goes first, then each shared key; a true output.b for that key throws
        // IllegalStateException rather than let the shared field replace a body entry.
        writeRuleBody(rule, output);
        if (output.b("id")) {
            throw new IllegalStateException();
        }
        output.a("id", (Object) rule.getId());
        if (output.b("revision")) {
            throw new IllegalStateException();
        }
        output.a("revision", rule.getRevision());
        if (output.b("name")) {
            throw new IllegalStateException();
        }
        output.a("name", (Object) rule.getName());
        if (output.b("enabled")) {
            throw new IllegalStateException();
        }
        output.a("enabled", rule.isEnabled());
    }

    protected abstract void writeRuleBody(R rule, d output);

    protected final R readRuleFields(d input) {
        String id = input.k("id");
        int revision = input.h("revision");
        String name = input.k("name");
        boolean enabled = input.e("enabled");
        // The body reader gets id, revision and name and must build the rule with exactly those,
        // as checked below.
        R rule = readRuleBody(id, revision, name, input);
        if (!id.equals(rule.getId())) {
            throw new IllegalStateException();
        }
        if (rule.getRevision() != revision) {
            throw new IllegalStateException();
        }
        if (!name.equals(rule.getName())) {
            throw new IllegalStateException();
        }

        // Set last because the rule constructors take no enabled flag and leave it false.
        rule.setEnabled(enabled);
        return rule;
    }

    protected abstract R readRuleBody(String id, int revision, String name, d input);

    @Override
    protected void writeFields(Object rule, d output) {
        writeRuleFields((R) rule, output);
    }

    @Override
    protected Object readFields(d input) {
        return readRuleFields(input);
    }
}
