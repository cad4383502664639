package com.dalrovia.droidcontrol.model;

import java.util.UUID;

import org.b.d;

/**
 * Rule with an identifier, revision, name and enabled state.
 */
public abstract class Rule {

    /**
     * Returns a random UUID as a string, for use as an unique ID.
     */
    protected static String newId() {
        return UUID.randomUUID().toString();
    }

    /**
     * Builds a rule from the given JSON object.
     *
     * @throws RuleException when the rule cannot be read.
     */
    public static Rule deserialize(d rules, ControlValidator validator) throws RuleException {
        return RuleSerializer.deserialize(rules, validator);
    }

    /**
     * enabled starts false for new rules and changes only through setEnabled or copying.
     */
    private final RuleType type;
    private final String id;
    protected int revision;
    protected String name;
    private boolean enabled;

    /**
     * Constructs a rule object.
     */
    protected Rule(RuleType type, String id, int revision, String name) {
        // id and name must be non-empty, and revision must be at least 1.
        if (type == null) {
            throw new IllegalArgumentException();
        }
        if ((id == null) || id.isEmpty()) {
            throw new IllegalArgumentException();
        }
        if (revision < 1) {
            throw new IllegalArgumentException();
        }
        if ((name == null) || name.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.type = type;
        this.id = id;
        this.revision = revision;
        this.name = name;
    }

    /**
     * Copy constructor.
     */
    protected Rule(Rule proto) {
        // No validation is done here because proto already passed it; enabled is copied too.
        this.type = proto.type;
        this.id = proto.id;
        this.revision = proto.revision;
        this.name = proto.name;
        this.enabled = proto.enabled;
    }

    /**
     * Creates a copy of this rule.
     */
    public abstract Rule describe();

    /**
     * Creates a copy of this rule, for next edit revision.
     */
    public final Rule nextRevision() {
        // The copy is made first so this rule keeps its revision: a rule at revision 3 yields a
        // copy at 4 with the same id.
        Rule newRule = this.describe();
        newRule.incrementRevision();
        return newRule;
    }

    public final RuleType getType() {
        return type;
    }

    public String getId() {
        return id;
    }

    public int getRevision() {
        return revision;
    }

    public void incrementRevision() {
        // Revision is only ever increased here, with no upper bound.
        ++revision;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        if ((name == null) || name.isEmpty()) {
            throw new IllegalArgumentException();
        }
        this.name = name;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final d serialize() {
        return RuleSerializer.serialize(this);
    }

    /**
     * Rules are equal when they serialize alike (id, revision, name, state, criteria, actions),
     * so an edited copy equals its original until something is changed.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Rule && serialize().toString().equals(((Rule) o).serialize().toString());
    }

    @Override
    public int hashCode() {
        return serialize().toString().hashCode();
    }
}
