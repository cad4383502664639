package com.dalrovia.droidcontrol.config.util;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.layout.BaseLayoutVisitor;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;

import java.util.HashSet;

/**
 * Fills a caller-supplied set with the DeviceControl entries a profile's controls refer to. Every
 * collect method returns the same set it was given, so calls can be chained into one set.
 */
public class ActionCollector {

    /**
     * Only expressions reached through ExpressionVisitor are scanned here. Addresses of write
     * actions inside sequences are gathered by collectSequences.
     */
    public static HashSet<DeviceControl> collectActions(Profile profile, HashSet<DeviceControl> set) {
        ActionSetCollector visitor = new ActionSetCollector(profile, set);
        for (ControlConfig cc : profile.getControls()) {
            visitor.visitControl(cc);
        }
        return set;
    }

    public static HashSet<DeviceControl> collectSequences(Profile profile, HashSet<DeviceControl> set) {
        SetCollector visitor = new SetCollector(set);
        for (ControlConfig cc : profile.getControls()) {
            visitor.visitControl(cc);
        }
        return set;
    }

    public static HashSet<DeviceControl> collectFromConfig(Profile profile, RoomLayout roomLayout, HashSet<DeviceControl> set) {
        final ActionSetCollector collector = new ActionSetCollector(profile, set);
        BaseLayoutVisitor visitor = new BaseLayoutVisitor() {
            @Override
            public Void visit(ControlComponent node) {
                collector.visitControl(node.getControl());
                return null;
            }
        };

        // A null roomLayout leaves the set unchanged.
        if (roomLayout != null) {
            for (PageComponent p : roomLayout.getPages()) {
                p.accept(visitor);
            }
        }

        return set;
    }

    public static HashSet<Connection> toEntries(Profile profile) {
        HashSet<DeviceControl> set = new HashSet<DeviceControl>();
        // Both passes write into one set, so an entry found both in an expression and in a write
        // action is kept once, deduplicated by equals.
        collectActions(profile, set);
        collectSequences(profile, set);
        HashSet<Connection> ret = new HashSet<Connection>();
        // Controls that share a connection yield a single Connection, because the result is a set.
        for (DeviceControl a : set) {
            ret.add(a.getConnection());
        }
        return ret;
    }

    public static HashSet<DeviceControl> collectFrom(Profile profile, ControlConfig c, HashSet<DeviceControl> set) {
        ActionSetCollector visitor = new ActionSetCollector(profile, set);
        visitor.visitControl(c);
        return set;
    }

    public static HashSet<DeviceControl> collectFromNode(Profile profile, PageComponent root, HashSet<DeviceControl> set) {
        final ActionSetCollector collector = new ActionSetCollector(profile, set);
        BaseLayoutVisitor visitor = new BaseLayoutVisitor() {
            @Override
            public Void visit(ControlComponent node) {
                collector.visitControl(node.getControl());
                return null;
            }
        };
        root.accept(visitor);
        return set;
    }

    // Looks up the room with the given name in all sections
    public static String findValue(Profile profile, String key) {
        // Returns null for a null argument, when no room matches, or when the matching room has no
        // profile settings. The first match across all sections wins.
        if (profile == null || key == null)
            return null;

        for (Section s : profile.getSections()) {
            Iterable<Room> rooms =  s.getRooms();
            for (Room r : rooms) {
                if (r.getName().equals(key)) {
                    return r.getProfileSettings() == null ? null : r.getProfileSettings().getLocalized();
                }
            }
        }

        return null;
    }

    private final static class ActionSetCollector extends ExpressionVisitor {
        private final AddressCollector addressCollector;

        public ActionSetCollector(Profile profile, HashSet<DeviceControl> set) {
            this.addressCollector = new AddressCollector(profile, set);
        }

        @Override
        protected void visitExpression(Expression value) {
            // Null expressions are skipped, so controls without a value expression add nothing.
            if (value != null) {
                value.accept(addressCollector);
            }
        }
    }

    private final static class SetCollector extends SequenceVisitor {
        private final HashSet<DeviceControl> set;

        public SetCollector(HashSet<DeviceControl> set) {
            this.set = set;
        }

        @Override
        protected void visitSequence(ActionList seq) {
            for (ActionList.Action action : seq) {
                // Only write actions carry a target address; all other action kinds are ignored.
                if (action instanceof ActionList.WriteAction) {
                    set.add(((ActionList.WriteAction)action).getAddress());
                }
            }
        }
    }
}
