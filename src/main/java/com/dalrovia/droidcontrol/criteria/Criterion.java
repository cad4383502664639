package com.dalrovia.droidcontrol.criteria;

import com.dalrovia.droidcontrol.model.ControlValidator;

import org.b.d;

/**
 * An object that stores a description of a criterion that must be met
 * in order for a rule to be satisfied.
 */
public abstract class Criterion {
    /**
     * Fixed at construction. It selects the codec that toJson uses, so it must be the type whose
     * codec handles this subclass.
     */
    private final CriterionType type;
    
    // --------------------------------------------------------------------------------------------
    // PARSING
    // --------------------------------------------------------------------------------------------
    public static Criterion parse(d json, ControlValidator controlValidator) {
        // Dispatches on the stored type to that type's codec; decoding failures surface as
        // RuleException.
        return CriterionCodec.decode(json, controlValidator);
    }
    
    // --------------------------------------------------------------------------------------------
    // CONSTRUCTORS
    // --------------------------------------------------------------------------------------------
    
    /** Constructor used internally by subclasses to set the criterion type. */
    protected Criterion(CriterionType type) {
        this.type = type;
    }
    protected Criterion(Criterion copyFrom) {
        // Copies keep the source's type, so a copy encodes with the same codec.
        this.type = copyFrom.type;
    }
    /** Creates a copy of this criterion. */
    public abstract Criterion copyAny();
    
    // --------------------------------------------------------------------------------------------
    // GETTERS
    // --------------------------------------------------------------------------------------------
    
    /** Identifies the type of criterion represented by this object. */
    public CriterionType getType() {
        return type;
    }
    
    // --------------------------------------------------------------------------------------------
    // CONVERSION
    // --------------------------------------------------------------------------------------------
    
    public d toJson() {
        // Encoding is routed through the codec registered for getType(), not through the subclass
        // itself.
        return CriterionCodec.encode(this);
    }
    
}
