/*
 * Holds the adapters of one control, answers variable lookups for them as a Resolver, and notifies
 * registered listeners. The reload methods run each relevant adapter's action sequence against the
 * realm with this state as resolver, then notify listeners with remote false. push has every
 * adapter read its binding back from the realm. serialize and deserialize turn the adapter values
 * into a semicolon-separated string in adapter order.
 */
package com.dalrovia.droidcontrol.controller.control;

import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.expression.Resolver;
import com.dalrovia.droidcontrol.config.expression.Value;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Collections;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ControlState<C extends ControlConfig> implements Resolver {

    private static final Logger logger = LoggerFactory.getLogger("ControlState");

    /**
     * Maps each variable to the adapter that owns it; when two adapters name the same variable,
     * the later one in the array wins.
     */
    private final HashMap<VariableRef, ControlBinding<?>> bindings;
    /**
     * Copy-on-write, so listeners can add or remove themselves during notification, and adding the
     * same listener twice has no effect.
     */
    private final Set<StateListener> listeners;
    protected final C config;
    private final ControlBinding<?>[] adapters;
    private Realm store;
    private boolean updating;
    /**
     * -1 until the first remote notification, then the time in milliseconds of the latest one.
     */
    private long lastUpdated;

    public ControlState(Realm store, C config, ControlBinding<?>... adapters) {
        this.bindings = new HashMap<VariableRef, ControlBinding<?>>();
        this.listeners = new CopyOnWriteArraySet<StateListener>();
        this.lastUpdated = -1L;

        this.store = store;
        this.config = config;

        this.adapters = adapters;
        for (ControlBinding<?> adapter : adapters) {
            for (VariableRef name : adapter.getVariables()) {
                bindings.put(name, adapter);
            }
        }
    }

    public String serialize() {
        StringBuilder res = new StringBuilder();
        for (ControlBinding<?> adapter : adapters) {
            if (res.length() != 0) {
                // A double adapter holding 1.0 followed by a boolean adapter holding true give
                // "3ff0000000000000;true".
                res.append(';');
            }
            res.append(adapter.describe());
        }
        return res.toString();
    }

    public void deserialize(String data) {
        int i = 0;
        for (ControlBinding<?> adapter : adapters) {
            int j = data.indexOf(';', i);
            // Segments are taken in adapter order; when no further ';' is found, the segment runs
            // to the end of the string.
            String expr = (j == -1 ? data.substring(i) : data.substring(i, j));
            adapter.setExpression(expr);
            i = j + 1;
        }
    }

    public void reloadAll() {
        // While updating is set, push returns at once, so pushes made during a reload loop do
        // nothing.
        updating = true;
        for (ControlBinding<?> adapter : adapters) {
            adapter.updateWith(store, this);
        }
        updating = false;
        notifyListeners(false);
    }

    public void reloadVariable(VariableRef name) {
        updating = true;
        boolean f = false;
        for (ControlBinding<?> adapter : adapters) {
            if (adapter.getVariables().contains(name)) {
                adapter.updateWith(store, this);
                f = true;
            }
        }
        updating = false;

        // Listeners are told only when at least one adapter uses the variable.
        if (f) {
            notifyListeners(false);
        }
    }

    public void reloadAffected(Set<VariableRef> names) {
        updating = true;
        boolean f = false;
        for (ControlBinding<?> adapter : adapters) {
            if (!Collections.disjoint(adapter.getVariables(), names)) {
                adapter.updateWith(store, this);
                f = true;
            }
        }
        updating = false;

        if (f) {
            notifyListeners(false);
        }
    }

    public void push() {
        if (updating) {
            return;
        }

        for (ControlBinding<?> adapter : adapters) {
            adapter.update(store);
        }
    }

    @Override
    public Value<?> resolve(VariableRef name) {
        ControlBinding<?> adapter = bindings.get(name);
        // Unknown variables resolve to null; known ones give the adapter's value together with its
        // confirmed flag.
        return (adapter == null ? null : adapter.getVariableState(name));
    }

    public void addListener(StateListener listener) {
        listeners.add(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.remove(listener);
    }

    public void notifyListeners(boolean remote) {
        if (remote) {
            this.lastUpdated = System.currentTimeMillis();
        }

        for (StateListener listener : listeners) {
            logger.trace("Notifying listener: {}", listener);
            listener.onStateChanged(this, remote);
        }
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder();
        out.append("{cfg:").append(config).append('}');
        return out.toString();
    }
}
