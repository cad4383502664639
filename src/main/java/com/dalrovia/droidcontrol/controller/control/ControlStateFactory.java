/*
 * Creates the runtime state for a control configuration by double dispatch: createState hands the
 * config to a ControlVisitor, whose matching visit method builds the state with the shared realm.
 * Six kinds get a state: RGB, slider, slider-switch, snapper-switch, switch and value-display. The
 * other nine visits throw IllegalArgumentException, so callers must pass only those six kinds.
 */
package com.dalrovia.droidcontrol.controller.control;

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
import com.dalrovia.droidcontrol.controller.state.RgbControlState;
import com.dalrovia.droidcontrol.controller.state.SliderState;
import com.dalrovia.droidcontrol.controller.state.SliderSwitchState;
import com.dalrovia.droidcontrol.controller.state.SnapperSwitchState;
import com.dalrovia.droidcontrol.controller.state.SwitchState;
import com.dalrovia.droidcontrol.controller.state.ValueDisplayState;
import com.dalrovia.droidcontrol.proto.Realm;

public class ControlStateFactory {

    /**
     * Realm shared by every state this factory creates; each create call receives it.
     */
    private final Realm store;

    public ControlStateFactory(Realm store) {
        this.store = store;
    }

    /**
     * Returns whatever the config's accept method hands back from the visitor; for unsupported
     * kinds the exception reaches the caller.
     */
    public ControlState<?> createState(ControlConfig config) {
        return config.accept(visitor);
    }

    /**
     * Although declared after the constructor, this initializer runs before the constructor body,
     * as field initializers do; store is only read later, when a visit runs.
     */
    private final ControlVisitor<ControlState<?>> visitor = new ControlVisitor<ControlState<?>>() {
        @Override
        public ControlState<BlindsConfig> visit(BlindsConfig config) {
            // Blinds have no state type here, so creation fails.
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<ButtonConfig> visit(ButtonConfig config) {
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<LabelConfig> visit(LabelConfig config) {
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<MediaButtonConfig> visit(MediaButtonConfig config) {
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<RgbConfig> visit(RgbConfig config) {
            // RGB controls get their state from RgbControlState.create with the shared realm.
            return RgbControlState.create(store, config);
        }
        @Override
        public ControlState<SceneButtonConfig> visit(SceneButtonConfig config) {
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<SipCallConfig> visit(SipCallConfig config) {
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<SliderConfig> visit(SliderConfig config) {
            return SliderState.create(store, config);
        }
        @Override
        public ControlState<SliderSwitchConfig> visit(SliderSwitchConfig config) {
            // Slider switches get their own state type rather than the plain slider state.
            return SliderSwitchState.create(store, config);
        }
        @Override
        public ControlState<SnapperConfig> visit(SnapperConfig config) {
            // Plain snappers throw, while snapper switches in the next visit get a state.
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<SnapperSwitchConfig> visit(SnapperSwitchConfig config) {
            return SnapperSwitchState.create(store, config);
        }
        @Override
        public ControlState<SqueezeBoxRemoteConfig> visit(SqueezeBoxRemoteConfig config) {
            throw new IllegalArgumentException();
        }
        @Override
        public ControlState<SwitchConfig> visit(SwitchConfig config) {
            return SwitchState.create(store, config);
        }
        @Override
        public ControlState<ValueDisplayConfig> visit(ValueDisplayConfig config) {
            // ValueDisplayState is the state type that ValueDisplayViewFactory reads its value
            // from.
            return ValueDisplayState.create(store, config);
        }
        @Override
        public ControlState<WebcamViewerConfig> visit(WebcamViewerConfig config) {
            // Webcam viewers have no state; WebcamViewerFactory builds their view from the
            // configuration alone.
            throw new IllegalArgumentException();
        }
    };
}
