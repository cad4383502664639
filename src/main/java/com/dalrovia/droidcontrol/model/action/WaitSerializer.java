/*
 * Stores a wait action as a single int under delay and rebuilds it with the same value.
 */
package com.dalrovia.droidcontrol.model.action;

public class WaitSerializer extends ActionSerializer {
    public static final WaitSerializer INSTANCE = new WaitSerializer();

    @Override
    protected void writeFields(Object action, org.b.d parent) {
        serializeWait((WaitAction) action, parent);
    }

    @Override
    protected Object readFields(org.b.d parent) {
        return deserializeWait(parent);
    }

    /**
     * Unlike the other serializers here, this constructor is public, so instances besides INSTANCE
     * can be created.
     */
    public WaitSerializer() {
        super(ActionType.WAIT);
    }

    protected void serializeWait(WaitAction action, org.b.d parent) {
        putInt(parent, "delay", action.getDelay());
    }

    protected WaitAction deserializeWait(org.b.d parent) {
        int delay = getInt(parent, "delay");
        return new WaitAction(delay);
    }
}
