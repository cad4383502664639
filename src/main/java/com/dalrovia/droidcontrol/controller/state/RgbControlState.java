/*
 * Builds the state of an RGB control from its RgbConfig. create wires an RgbColorSource over the
 * red, green and blue variables and, only when the config has a switch, a BooleanAdapter for the
 * switch variable, then hands the adapters to ControlState. Each setter writes its adapter first
 * and then reloads the variables that adapter covers.
 */
package com.dalrovia.droidcontrol.controller.state;

import com.dalrovia.droidcontrol.config.control.RgbConfig;
import com.dalrovia.droidcontrol.config.expression.VariableRef;
import com.dalrovia.droidcontrol.controller.control.ControlState;
import com.dalrovia.droidcontrol.controller.control.BooleanAdapter;
import com.dalrovia.droidcontrol.controller.control.RgbColorSource;
import com.dalrovia.droidcontrol.proto.Realm;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * Controls the presentation of a color variable.
 */
public final class RgbControlState extends ControlState<RgbConfig> {

    /**
     * The three channel variables together, so setColor can reload all of them in one
     * reloadAffected call, since one packed color int sets red, green and blue at once.
     */
    private static final Set<VariableRef> rgbVariables = new HashSet<>(Arrays.asList(
            RgbConfig.VAR_RED_VALUE, RgbConfig.VAR_GREEN_VALUE, RgbConfig.VAR_BLUE_VALUE));

    private final BooleanAdapter switchControl;
    private final RgbColorSource rgbControl;

    public static RgbControlState create(Realm realm, RgbConfig config) {
        RgbColorSource rgbControl = new RgbColorSource(RgbConfig.VAR_RED_VALUE, RgbConfig.VAR_GREEN_VALUE,
                RgbConfig.VAR_BLUE_VALUE, config.getRgbSequence(), config.getRedExpression(), config.getGreenExpression(),
                config.getBlueExpression());
        // Without a switch the other constructor is used and switchControl stays null, so
        // isSwitchOn and setSwitchOn may be called only when hasSwitch is true.
        if (config.hasSwitch()) {
            BooleanAdapter switchControl = new BooleanAdapter(RgbConfig.VAR_SWITCH_VALUE, config.getSwitchSequence(),
                    config.getSwitchExpression());
            return new RgbControlState(realm, config, switchControl, rgbControl);
        } else {
            return new RgbControlState(realm, config, rgbControl);
        }
    }

    private RgbControlState(Realm realm, RgbConfig config, BooleanAdapter switchControl, RgbColorSource rgbControl) {
        super(realm, config, switchControl, rgbControl);
        this.switchControl = switchControl;
        this.rgbControl = rgbControl;
    }

    private RgbControlState(Realm realm, RgbConfig config, RgbColorSource rgbControl) {
        super(realm, config, rgbControl);
        this.rgbControl = rgbControl;
        this.switchControl = null;
    }

    public boolean isSwitchOn() {
        return (Boolean) switchControl.getValue();
    }

    public void setSwitchOn(boolean state) {
        switchControl.setValue(state);
        reloadVariable(RgbConfig.VAR_SWITCH_VALUE);
    }

    public int getColor() {
        return (Integer) rgbControl.getValue();
    }

    public void setColor(int rgb) {
        rgbControl.setValue(rgb);
        reloadAffected(rgbVariables);
    }
}
