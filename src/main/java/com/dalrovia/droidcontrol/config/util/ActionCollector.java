/*
 * Gathers the device controls that a profile's controls refer to into a HashSet supplied by the
 * caller, which each public method fills and returns. References inside expressions go through
 * ActionSetCollector, which walks a control's expressions and has AddressCollector resolve
 * variables in the "addr" namespace through the profile. Action sequences go through SetCollector,
 * which adds the address of each WriteAction. The layout entry points walk a RoomLayout or a page
 * tree and feed each ControlComponent's control to the expression path only. toEntries merges both
 * paths over all profile controls and maps the result to connections, while findValue separately
 * resolves a room name to its localized label.
 */
package com.dalrovia.droidcontrol.config.util;

import com.dalrovia.droidcontrol.config.ActionList;
import com.dalrovia.droidcontrol.config.DeviceControl;
import com.dalrovia.droidcontrol.config.Profile;
import com.dalrovia.droidcontrol.config.Room;
import com.dalrovia.droidcontrol.config.RoomLayout;
import com.dalrovia.droidcontrol.config.Section;
import com.dalrovia.droidcontrol.config.Connection;
import com.dalrovia.droidcontrol.config.control.BlindsConfig;
import com.dalrovia.droidcontrol.config.control.ButtonConfig;
import com.dalrovia.droidcontrol.config.control.ControlConfig;
import com.dalrovia.droidcontrol.config.control.ControlVisitor;
import com.dalrovia.droidcontrol.config.control.LabelConfig;
import com.dalrovia.droidcontrol.config.control.MediaButtonConfig;
import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.control.SceneButtonConfig;
import com.dalrovia.droidcontrol.config.control.SipCallConfig;
import com.dalrovia.droidcontrol.config.control.SliderConfig;
import com.dalrovia.droidcontrol.config.control.SliderSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SnapperConfig;
import com.dalrovia.droidcontrol.config.control.SnapperSwitchConfig;
import com.dalrovia.droidcontrol.config.control.SqueezeBoxRemoteConfig;
import com.dalrovia.droidcontrol.config.control.SwitchConfig;
import com.dalrovia.droidcontrol.config.control.ValueDisplayConfig;
import com.dalrovia.droidcontrol.config.control.WebcamViewerConfig;
import com.dalrovia.droidcontrol.config.expression.AbstractVisitor;
import com.dalrovia.droidcontrol.config.expression.Expression;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.config.layout.BaseLayoutVisitor;
import com.dalrovia.droidcontrol.config.layout.ControlComponent;
import com.dalrovia.droidcontrol.config.layout.PageComponent;

import java.util.HashSet;

public class ActionCollector {

    /**
     * Expression path only: each profile control is walked, and the profile action named by each
     * "addr" variable in its expressions is added, while action sequences are not looked at here.
     * The same set comes back, so several calls can fill one set.
     */
    public static HashSet<DeviceControl> collectActions(Profile profile, HashSet<DeviceControl> set) {
        ActionSetCollector visitor = new ActionSetCollector(profile, set);
        for (ControlConfig cc : profile.getControls()) {
            visitor.visitControl(cc);
        }
        return set;
    }

    /**
     * Sequence path: adds the address of each WriteAction in each control's action sequences. No
     * profile lookup is involved here, because the write action hands back its DeviceControl
     * directly.
     */
    public static HashSet<DeviceControl> collectSequences(Profile profile, HashSet<DeviceControl> set) {
        SetCollector visitor = new SetCollector(set);
        for (ControlConfig cc : profile.getControls()) {
            visitor.visitControl(cc);
        }
        return set;
    }

    /**
     * Unlike collectActions, this visits only the controls placed in the given layout, and only
     * their expressions. A null layout leaves the set untouched.
     */
    public static HashSet<DeviceControl> collectFromConfig(Profile profile, RoomLayout roomLayout, HashSet<DeviceControl> set) {
        final ActionSetCollector collector = new ActionSetCollector(profile, set);
        // Only the ControlComponent case is overridden, so the collector sees only nodes that
        // carry a control.
        BaseLayoutVisitor visitor = new BaseLayoutVisitor() {
            @Override
            public Void visit(ControlComponent node) {
                collector.visitControl(node.getControl());
                return null;
            }
        };

        if (roomLayout != null) {
            for (PageComponent p : roomLayout.getItems()) {
                p.accept(visitor);
            }
        }

        return set;
    }

    /**
     * Both paths fill one set first, so a device control reached by an expression and also by a
     * write action counts once. Mapping to connections then folds equal connections together: for
     * example, three device controls on two connections give two entries.
     */
    public static HashSet<Connection> toEntries(Profile profile) {
        HashSet<DeviceControl> set = new HashSet<DeviceControl>();
        collectActions(profile, set);
        collectSequences(profile, set);
        HashSet<Connection> ret = new HashSet<Connection>();
        for (DeviceControl a : set) {
            ret.add(a.getConnection());
        }
        return ret;
    }

    /**
     * Expression path for one control; its action sequences are not collected.
     */
    public static HashSet<DeviceControl> collectFrom(Profile profile, ControlConfig c, HashSet<DeviceControl> set) {
        ActionSetCollector visitor = new ActionSetCollector(profile, set);
        visitor.visitControl(c);
        return set;
    }

    /**
     * Works like collectFromConfig but starts at a single page component; root must not be null,
     * since accept is called on it directly.
     */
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
        // A null profile or key gives null rather than an exception.
        if (profile == null || key == null)
            return null;

        for (Section s : profile.getSections()) {
            Iterable<Room> rooms =  s.getRoomList();
            for (Room r : rooms) {
                // The first matching room in section order wins. getName() is dereferenced, so
                // every room reached here needs a non-null name.
                if (r.getName().equals(key)) {
                    // A room without a label also yields null, so a caller cannot tell that case
                    // apart from no match.
                    return r.getLabel() == null ? null : r.getLabel().getLocalized();
                }
            }
        }

        return null;
    }

    /**
     * Joins the expression walk to an AddressCollector that writes into the shared set.
     */
    private final static class ActionSetCollector extends ExpressionVisitor {
        private final AddressCollector addressCollector;

        public ActionSetCollector(Profile profile, HashSet<DeviceControl> set) {
            this.addressCollector = new AddressCollector(profile, set);
        }

        @Override
        protected void visitExpression(Expression value) {
            // Controls can hand back null for an expression they lack, so null is skipped before
            // accept is called.
            if (value != null) {
                value.accept(addressCollector);
            }
        }
    }

    /**
     * Sequence walker that keeps only WriteAction addresses; every other action kind is ignored.
     */
    private final static class SetCollector extends SequenceVisitor {
        private final HashSet<DeviceControl> set;

        public SetCollector(HashSet<DeviceControl> set) {
            this.set = set;
        }

        @Override
        protected void visitSequence(ActionList seq) {
            // Order plays no part, since every result goes into a set.
            for (ActionList.Action action : seq) {
                if (action instanceof ActionList.WriteAction) {
                    set.add(((ActionList.WriteAction)action).getAddress());
                }
            }
        }
    }

    /**
     * Hands every expression of a control to visitExpression; the display texts of a value
     * display count too.
     */
    private abstract static class ExpressionVisitor {

        protected abstract void visitExpression(Expression value);

        /**
         * Controls with no expressions, such as buttons or blinds, fall through to the do-nothing
         * cases of ControlParts.
         */
        void visitControl(ControlConfig control) {
            control.accept(new ControlParts() {
                @Override
                public Void visit(RgbConfig config) {
                    visitExpression(config.getRedExpression());
                    visitExpression(config.getGreenExpression());
                    visitExpression(config.getBlueExpression());
                    visitExpression(config.getSwitchExpression());
                    return null;
                }

                @Override
                public Void visit(SliderConfig config) {
                    visitExpression(config.getSliderExpression());
                    return null;
                }

                @Override
                public Void visit(SliderSwitchConfig config) {
                    visitExpression(config.getSliderExpression());
                    visitExpression(config.getSwitchExpression());
                    return null;
                }

                @Override
                public Void visit(SnapperSwitchConfig config) {
                    visitExpression(config.getSwitchExpression());
                    return null;
                }

                @Override
                public Void visit(SwitchConfig config) {
                    visitExpression(config.getSwitchExpression());
                    return null;
                }

                @Override
                public Void visit(ValueDisplayConfig config) {
                    visitExpression(config.getValueExpression());
                    for (ValueDisplayConfig.DisplayText text : config.getDisplayTexts()) {
                        visitExpression(text.getExpression());
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Hands every action sequence of a control to visitSequence; null sequences are skipped.
     */
    private abstract static class SequenceVisitor {

        protected abstract void visitSequence(ActionList seq);

        private void visit(ActionList seq) {
            if (seq != null) {
                visitSequence(seq);
            }
        }

        /**
         * A value display has expressions but no sequences, so it falls through to ControlParts
         * here and adds nothing.
         */
        void visitControl(ControlConfig control) {
            control.accept(new ControlParts() {
                @Override
                public Void visit(BlindsConfig config) {
                    // The outer visit is named with SequenceVisitor.this because the anonymous
                    // ControlParts has its own visit overloads, which would otherwise be chosen.
                    SequenceVisitor.this.visit(config.getDownClickSequence());
                    SequenceVisitor.this.visit(config.getDownLongPressSequence());
                    SequenceVisitor.this.visit(config.getUpClickSequence());
                    SequenceVisitor.this.visit(config.getUpLongPressSequence());
                    return null;
                }

                @Override
                public Void visit(ButtonConfig config) {
                    SequenceVisitor.this.visit(config.getButtonUpSequence());
                    SequenceVisitor.this.visit(config.getButtonDownSequence());
                    return null;
                }

                @Override
                public Void visit(MediaButtonConfig config) {
                    SequenceVisitor.this.visit(config.getButtonUpSequence());
                    SequenceVisitor.this.visit(config.getButtonDownSequence());
                    return null;
                }

                @Override
                public Void visit(RgbConfig config) {
                    SequenceVisitor.this.visit(config.getRgbSequence());
                    SequenceVisitor.this.visit(config.getSwitchSequence());
                    return null;
                }

                @Override
                public Void visit(SliderConfig config) {
                    SequenceVisitor.this.visit(config.getSliderSequence());
                    return null;
                }

                @Override
                public Void visit(SliderSwitchConfig config) {
                    SequenceVisitor.this.visit(config.getSliderSequence());
                    SequenceVisitor.this.visit(config.getSwitchSequence());
                    return null;
                }

                @Override
                public Void visit(SnapperConfig config) {
                    SequenceVisitor.this.visit(config.getSnapperPositiveSequence());
                    SequenceVisitor.this.visit(config.getSnapperNegativeSequence());
                    return null;
                }

                @Override
                public Void visit(SnapperSwitchConfig config) {
                    SequenceVisitor.this.visit(config.getSnapperPositiveSequence());
                    SequenceVisitor.this.visit(config.getSnapperNegativeSequence());
                    SequenceVisitor.this.visit(config.getSwitchSequence());
                    return null;
                }

                @Override
                public Void visit(SwitchConfig config) {
                    SequenceVisitor.this.visit(config.getSwitchSequence());
                    return null;
                }
            });
        }
    }

    /**
     * A control visitor that does nothing for any control; subclasses pick the ones they need.
     */
    private static class ControlParts implements ControlVisitor<Void> {
        public Void visit(BlindsConfig config) { return null; }
        public Void visit(ButtonConfig config) { return null; }
        public Void visit(LabelConfig config) { return null; }
        public Void visit(MediaButtonConfig config) { return null; }
        public Void visit(RgbConfig config) { return null; }
        public Void visit(SceneButtonConfig config) { return null; }
        public Void visit(SipCallConfig config) { return null; }
        public Void visit(SliderConfig config) { return null; }
        public Void visit(SliderSwitchConfig config) { return null; }
        public Void visit(SnapperConfig config) { return null; }
        public Void visit(SnapperSwitchConfig config) { return null; }
        public Void visit(SqueezeBoxRemoteConfig config) { return null; }
        public Void visit(SwitchConfig config) { return null; }
        public Void visit(ValueDisplayConfig config) { return null; }
        public Void visit(WebcamViewerConfig config) { return null; }
    }

    /**
     * Adds the profile address behind every "addr" variable of an expression to the set.
     */
    private static final class AddressCollector extends AbstractVisitor<Void, RuntimeException> {
        private final Profile profile;
        private final HashSet<DeviceControl> set;

        AddressCollector(Profile profile, HashSet<DeviceControl> set) {
            this.profile = profile;
            this.set = set;
        }

        @Override
        public Void visitVariable(VariableRef variable) {
            // Only the "addr" namespace names profile actions; variables in any other namespace
            // add nothing.
            if ("addr".equals(variable.namespace)) {
                // A name with no matching profile action is dropped silently, so null never enters
                // the set.
                DeviceControl address = profile.getAction(variable.name);
                if (address != null) {
                    set.add(address);
                }
            }
            return null;
        }
    }
}
