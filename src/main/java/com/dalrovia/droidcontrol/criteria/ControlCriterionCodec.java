/*
 * Base for codecs of criteria tied to a control: writeFields always hands the control id to
 * putRawString, and passes the context on only when it is non-null and non-empty. Subclasses call
 * super.writeFields before their own fields and use readContext when reading.
 */
package com.dalrovia.droidcontrol.criteria;

import org.b.d;

public abstract class ControlCriterionCodec<C extends ControlCriterion> extends CriterionCodec<C> {
    public ControlCriterionCodec(CriterionType type) {
        super(type);
    }
    @Override
    protected void writeFields(C criterion, d json) {
        // control
        String control = criterion.getControl();
        putRawString(json, "control", control);
        
        // context
        String context = criterion.getContext();
        if (context != null && !context.isEmpty()) {
            json.a("context", (Object) context);
        }
    }
    protected String readContext(d json) {
        return json.l("context");
    }
}
